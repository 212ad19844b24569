package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.jst.common.internal.annotations.registry.TagSpec;

/**
 * An implementation of TagSpec built from a structural feature of the model.
 * getFeatureKey() returns the feature id of that feature.
 */
public class DynamicModelTagSpec extends TagSpec {
	
	private int featureKey;

	/**
	 * The tag name is the prefix followed by the feature's extended-metadata name. Multiplicity is
	 * 1 only when the upper bound is exactly 1, so an unbounded bound (-1) or a bound of 3 gives
	 * 2.
	 */
	DynamicModelTagSpec( EStructuralFeature feature, String namespaceNamePrefix, int scope) {
		// multiplicity: 1 for single-valued features, 2 otherwise
		super(namespaceNamePrefix + ExtendedMetaData.INSTANCE.getName(feature), scope, (feature.getUpperBound() == 1 ? 1 : 2));
		this.featureKey = feature.getFeatureID();
		setHelpKey( computeHelpKey( feature, namespaceNamePrefix ));
	}

	public int getFeatureKey() {
		return featureKey;
	}
		
	/**
	 * Drops the prefix the constructor put on the tag name. For prefix "x.", tag "x.bar" in class
	 * Foo, the key is "Foo.bar". The feature's container must be an EClass.
	 */
	private String computeHelpKey( EStructuralFeature feature, String namespaceNamePrefix) {
		StringBuffer b = new StringBuffer();
		b.append(((EClass)feature.eContainer()).getName());
		b.append('.');
		b.append(getTagName().substring(namespaceNamePrefix.length()));
		return b.toString();
	}
	
}
