/*
 * Turns an EMF package into annotation tags. It registers a tagset descriptor and the tag handler
 * under the package's namespace prefix. Then, for each scope, it builds one tag spec per
 * structural feature of that scope's schema class, with attribute specs taken from the changeable
 * features of the feature's type. Options are stored per package and packages per prefix for later
 * lookup, and a package already registered is skipped, so its handler and tags are added once.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagRegistry;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagsetRegistry;
import org.eclipse.jst.common.internal.annotations.registry.TagAttribSpec;
import org.eclipse.jst.common.internal.annotations.registry.TagSpec;
import org.eclipse.jst.common.internal.annotations.registry.TagsetDescriptor;

public class DynamicModelTagRegistationManager {

	public static final DynamicModelTagRegistationManager INSTANCE = new DynamicModelTagRegistationManager();

	/**
	 * Keyed by namespace prefix; a later package with the same prefix replaces the earlier entry
	 * here.
	 */
	private Map tagEPackages = new HashMap();

	/**
	 * Keyed by EPackage, for lookups through getOptions.
	 */
	private Map tagOptions = new HashMap();

	private DynamicModelTagRegistationManager() {
		// Hide to impose singleton usage.
	}

	public void registerTags(
			DynamicModelTagSetRegistrationOptions options,
			AnnotationTagHandler tagHandler) {
		EPackage ePackage = options.getEPackage();
		// containsValue scans every registered package, so a repeat registration of the same
		// package is ignored entirely.
		if (!tagEPackages.containsValue(ePackage)) {
			tagEPackages.put(ePackage.getNsPrefix(), ePackage);
			tagOptions.put(ePackage, options);
			doRegisterTagsFromEPackage(ePackage, tagHandler, options);
		}
	}

	public DynamicModelTagSetRegistrationOptions getOptions(EPackage ePackage) {
		// Returns null for a package that was never registered.
		return (DynamicModelTagSetRegistrationOptions) tagOptions.get(ePackage);
	}

	public EPackage getEPackage(String tagName) {
		// The argument is matched against namespace prefixes, the keys used in registerTags.
		return (EPackage)tagEPackages.get(tagName);
	}

	protected void doRegisterTagsFromEPackage(EPackage ePackage,
			AnnotationTagHandler tagHandler,
			DynamicModelTagSetRegistrationOptions options) {
		registerTagSet(ePackage, options);
		// The tagset and handler are registered before any tag specs are added.
		registerTagHandler(ePackage, tagHandler, options);
		// Scopes are registered in the order 1, 0, 2.
		registerTags(ePackage, tagHandler, options, 1);
		registerTags(ePackage, tagHandler, options, 0);
		registerTags(ePackage, tagHandler, options, 2);
	}

	private void registerTagSet(EPackage ePackage,
			DynamicModelTagSetRegistrationOptions options) {
		TagsetDescriptor desc = new DynamicTagsetDescriptor(options);
		AnnotationTagsetRegistry.INSTANCE.registerTagset(desc);
	}

	private void registerTagHandler(EPackage ePackage,
			AnnotationTagHandler tagHandler,
			DynamicModelTagSetRegistrationOptions options) {
		AnnotationHandlerRegistry.INSTANCE.registerTagHandler(tagHandler, ePackage.getNsPrefix(), options.getParentTagSet(), options.shouldDisableWithParentTagSet());
	}

	protected void registerTags(EPackage ePackage,
			AnnotationTagHandler tagHandler,
			DynamicModelTagSetRegistrationOptions options, int scope) {
		// A scope whose type name has no classifier in the package is skipped; a classifier that
		// is not an EClass throws ClassCastException.
		EClass schemaClass = (EClass) ePackage.getEClassifier(options
				.getTypeName(scope));
		if (schemaClass != null) {
			String prefix = ePackage.getNsPrefix();
			// An empty prefix stays empty, so tag names get no leading dot; a prefix ws becomes
			// ws. before the feature name.
			if (prefix.length() != 0) {
				prefix = prefix + '.';
			}
			Iterator featureIterator = schemaClass.getEAllStructuralFeatures()
					.iterator();
			while (featureIterator.hasNext()) {
				EStructuralFeature feature = (EStructuralFeature) featureIterator
						.next();
				TagSpec tagSpec = createTagSpec(options, scope, prefix, feature);

				ArrayList attribSpecs = new ArrayList();
				// Each feature of the schema class must be typed by an EClass, whose own features
				// become the tag's attributes.
				EClass tagClass = (EClass) feature.getEType();
				Iterator attribIterator = tagClass.getEAllStructuralFeatures()
						.iterator();
				while (attribIterator.hasNext()) {
					EStructuralFeature attribFeature = (EStructuralFeature) attribIterator
							.next();
					TagAttribSpec attribSpec = null;
					// Attribute features that are not changeable are skipped and get no attribute
					// spec.
					if (attribFeature.isChangeable()) {
						attribSpec = createTagAttribSpec(attribFeature);
						if (attribSpec != null) {
							setFeatureOptions(attribSpec, options.getFeatureOptions(attribFeature));
							attribSpecs.add(attribSpec);
						}
					}
				}
				// A tag with no qualifying attributes keeps the spec's default attribute list.
				if (!attribSpecs.isEmpty()) {
					tagSpec.setAttributes(attribSpecs);
				}
				// Added straight to the global tag spec list; this loop does not check it for
				// duplicates.
				AnnotationTagRegistry.getAllTagSpecs().add(tagSpec);
			}
		}
	}

	private TagSpec createTagSpec(
			DynamicModelTagSetRegistrationOptions options, int scope,
			String prefix, EStructuralFeature feature) {
		// The scope and prefix go into the tag spec; the help bundle and values helper come from
		// the package's options.
		TagSpec tagSpec = new DynamicModelTagSpec(feature, prefix, scope);
		tagSpec.setResourceBundle(options.getHelpBundle());
		tagSpec.setValidValuesHelper(options.getAttributeValuesHelper());
		return tagSpec;
	}

	/**
	 * A null value leaves the defaults in place. The Java-type flag overrides the type chosen by
	 * DynamicModelTagAttribSpec, and valid values set on the options replace the enumeration's.
	 */
	private void setFeatureOptions(TagAttribSpec attribSpec, DynamicModelTagSetRegistrationOptions.FeatureOptions featureOptions) {
		if (featureOptions == null) return;
		if (featureOptions.isJavaType) {
			// 2 = java type value
			attribSpec.setType(2);
		}
		// The unique check is enabled first and then given the scope from the options.
		if (featureOptions.isUnique) {
			attribSpec.setUnique();
			attribSpec.getUnique().setScope(featureOptions.uniqueScope); 
		}
		if (featureOptions.validValues != null) {
			attribSpec.setValidValues(featureOptions.validValues);
		}
	}

	protected TagAttribSpec createTagAttribSpec(EStructuralFeature attribFeature) {
		// Protected factory that subclasses can override; registerTags skips a null result.
		return new DynamicModelTagAttribSpec(attribFeature);
	}

}
