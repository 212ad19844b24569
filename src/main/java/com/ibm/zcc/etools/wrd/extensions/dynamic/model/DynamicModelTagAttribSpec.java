/*
 * Builds an annotation attribute spec from an EMF structural feature, taking its extended-metadata
 * name, required flag, type code, enum literals and feature ID. It also builds a help key in the
 * form ContainingClass.attribute.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.jst.common.internal.annotations.registry.TagAttribSpec;

public class DynamicModelTagAttribSpec extends TagAttribSpec {

	private int featureKey;

	public DynamicModelTagAttribSpec(EStructuralFeature feature)
			throws IllegalArgumentException {
		// ExtendedMetaData gives the feature's XML name, which falls back to the feature's own
		// name when no metadata is recorded.
		super(ExtendedMetaData.INSTANCE.getName(feature));
		initialize(feature);
	}

	private void initialize(EStructuralFeature feature) {
		setType(feature);
		if (feature.isRequired()) {
			setRequired();
		}
		// The feature ID is stored so DynamicModelAttributeValuesHelper can switch on it per
		// attribute.
		this.featureKey = feature.getFeatureID();
		setHelpKey(computeHelpKey(feature));
	}

	private String computeHelpKey(EStructuralFeature feature) {
		StringBuffer helpKey = new StringBuffer();
		// Assumes the feature is contained in an EClass. Example: attribute path in EClass Servlet
		// gives the key Servlet.path.
		EClass containerClass = (EClass) feature.eContainer();
		helpKey.append(containerClass.getName());
		helpKey.append('.');
		helpKey.append(getAttribName());
		return helpKey.toString();
	}

	private void setType(EStructuralFeature feature) {
		// -99 marks an unrecognized EMF type; setType is then never called, so the superclass
		// default type stays.
		int type = -99;
		EClassifier attribType = feature.getEType();
		EcorePackage ePack = EcorePackage.eINSTANCE;
		XMLTypePackage xPack = XMLTypePackage.eINSTANCE;

		// 0 = string, 1 = boolean, 3 = enumeration
		if (attribType == xPack.getString() || attribType == ePack.getEString()) {
			type = 0;
		} else {
			if (attribType == ePack.getEBoolean()
					|| attribType == ePack.getEBooleanObject()
					|| attribType == xPack.getBoolean()
					|| attribType == xPack.getBooleanObject()) {
				type = 1;
			} else {
				// The isInstance test matches any EEnum, whatever package defines it.
				if (ePack.getEEnum().isInstance(attribType)) {
					type = 3;
				}
			}
		}
		if (type != -99) {
			setType(type);
			if (type == 3) {
				setEnumValues((EEnum) attribType);
			}
		}
	}

	private void setEnumValues(EEnum eNum) {
		List literals = eNum.getELiterals();
		// Valid values follow the order of the enum's literals, using each literal's toString.
		String[] values = new String[literals.size()];
		for (int i = 0; i < literals.size(); i++) {
			values[i] = literals.get(i).toString();
		}
		setValidValues(values);
	}

	public int getFeatureKey() {
		return this.featureKey;
	}
}
