/*
 * Holds the settings for registering a tag set built from an EMF package: the package, a tag type
 * name for each scope, the parent tag set, a help bundle, an attribute values helper, a
 * disable-with-parent flag and per-feature options. The setters create per-feature options lazily,
 * keyed on the structural feature, and package code reads them back through getFeatureOptions.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jst.common.internal.annotations.registry.AttributeValuesHelper;

/**
 * Registration options for the dynamic model module.
 */
public class DynamicModelTagSetRegistrationOptions {
	
	/**
	 * Per-feature settings: uniqueScope stays -1 until setUnique stores a scope, and validValues
	 * stays null until setValidValues is called.
	 */
	class FeatureOptions {
		boolean isJavaType = false;
		boolean isUnique = false;
		int uniqueScope = -1;
		String[] validValues;
	}

	private EPackage ePackage;

	/**
	 * Default tag type names for each scope; they stay in use until setTypeName replaces them.
	 */
	private String typeScopeTypeName = "EClassTags"; //$NON-NLS-1$

	private String methodScopeTypeName = "EOperationTags"; //$NON-NLS-1$

	private String fieldScopeTypeName = "EAttributeTags"; //$NON-NLS-1$

	private String				parentTagSet;

	/**
	 * Maps EStructuralFeature to FeatureOptions; it stays null until the first setter with a
	 * non-null feature creates it, so readers check for null.
	 */
	private Map featureOptions;

	private ResourceBundle		helpBundle;
	
	private AttributeValuesHelper attributeValuesHelper;
	
	/**
	 * Whether the tagset is disabled together with its parent tagset. Defaults to "true".
	 */
	private boolean disableWithParentTagSet = true;
	
	public DynamicModelTagSetRegistrationOptions(EPackage ePackage) {
		this.ePackage = ePackage;
	}

	public EPackage getEPackage() {
		return ePackage;
	}

	/**
	 * Maps scope 0, 1 and 2 to the method, type and field names; any other scope, such as 5 or -1,
	 * falls through the switch and yields null.
	 */
	public String getTypeName(int scope) {
		// scope: 0 = method, 1 = type, 2 = field
		switch (scope) {
			case 0 :
				return methodScopeTypeName;
			case 1 :
				return typeScopeTypeName;
			case 2 :
				return fieldScopeTypeName;
		}
		return null;
	}

	/**
	 * An unknown scope changes nothing; the return value is null in every case.
	 */
	public String setTypeName(int scope, String typeName) {
		// scope: 0 = method, 1 = type, 2 = field
		switch (scope) {
			case 0 :
				methodScopeTypeName = typeName;
				break;
			case 1 :
				typeScopeTypeName = typeName;
				break;
			case 2 :
				fieldScopeTypeName = typeName;
				break;
		}
		return null;
	}

	public String getParentTagSet() {
		return parentTagSet;
	}

	public void setParentTagSet(String parentTagSet) {
		this.parentTagSet = parentTagSet;
	}

	/**
	 * Uses the package's namespace prefix as the parent tag set name; a null package leaves the
	 * current parent unchanged.
	 */
	public void setParentPackage(EPackage ePackage) {
		if( ePackage != null ) {
			setParentTagSet(ePackage.getNsPrefix());
		}
	}

	/**
	 * A null feature is ignored, so no map entry is created; the array is stored as given, and a
	 * later call replaces it.
	 */
	public void setValidValues(EStructuralFeature docletFeature, String[] validValues) {
		if( docletFeature == null )
			return;
		FeatureOptions options = getOrCreateFeatureOptions(docletFeature);
		options.validValues = validValues;
	}

	public void setAsJavaType(EStructuralFeature docletFeature) {
		if( docletFeature == null )
			return; 
		FeatureOptions options = getOrCreateFeatureOptions(docletFeature);
		options.isJavaType = true;
	}
	
	/**
	 * Calling again with another scope overwrites the earlier one, since each FeatureOptions holds
	 * a single uniqueScope.
	 */
	public void setUnique(EStructuralFeature docletFeature, int scope) {
		if( docletFeature == null )
			return; 
		FeatureOptions options = getOrCreateFeatureOptions(docletFeature);
		options.isUnique = true;
		options.uniqueScope = scope;		
	}
	
	/**
	 * Looks up the entry first, so repeated setters for the same feature (for example
	 * setAsJavaType, then setUnique) update one shared entry instead of replacing it.
	 */
	private FeatureOptions getOrCreateFeatureOptions(EStructuralFeature docletFeature) {
		FeatureOptions options = getFeatureOptions(docletFeature);
		if( options == null ) {
			options = new FeatureOptions();
			if( featureOptions == null )
				featureOptions = new HashMap();
			featureOptions.put(docletFeature,options);
		}
		return options;
	}
	
	/**
	 * Returns null both when no options exist at all and when this feature has no entry.
	 */
	FeatureOptions getFeatureOptions(EStructuralFeature docletFeature) {
		if( featureOptions == null )
			return null;
		return (FeatureOptions)featureOptions.get(docletFeature);
	}

	public AttributeValuesHelper getAttributeValuesHelper() {
		return attributeValuesHelper;
	}

	public void setAttributeValuesHelper(AttributeValuesHelper attributeValuesHelper) {
		this.attributeValuesHelper = attributeValuesHelper;
	}

	public ResourceBundle getHelpBundle() {
		return helpBundle;
	}

	public void setHelpBundle(ResourceBundle helpBundle) {
		this.helpBundle = helpBundle;
	}
	
	public boolean shouldDisableWithParentTagSet() {
		return disableWithParentTagSet;
	}
	
	public void setDisableWithParentTagSet(boolean aBoolean) {
		this.disableWithParentTagSet = aBoolean;
	}
	
}
