package com.ibm.zcc.etools.wrd.example;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * The example's tag set "example", as an XML schema would give it: the scope classes EClassTags,
 * EOperationTags and EAttributeTags hold the tags as elements, and the tag classes hold the tag
 * attributes as attributes.
 * <pre>
 *   &#64;example.entity name="..." cached="true|false" size="int" kind="local|remote"   (type)
 *   &#64;example.method name="..." transaction="required|never"                        (method)
 *   &#64;example.field column="..."                                                    (field)
 * </pre>
 */
public class ExampleTags {

	public static final EPackage PACKAGE = createPackage();

	private static EPackage createPackage() {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EcorePackage e = EcorePackage.eINSTANCE;
		EPackage p = f.createEPackage();
		p.setName("example"); //$NON-NLS-1$
		p.setNsPrefix("example"); //$NON-NLS-1$
		p.setNsURI("http://www.ibm.com/zcc/etools/wrd/example/tags"); //$NON-NLS-1$
		EEnum kind = enumeration(p, "Kind", "local", "remote"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EEnum transaction = enumeration(p, "Transaction", "required", "never"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EClass entity = tagClass(p, "EntityTag", new Object[] { "name", e.getEString(), "cached", e.getEBoolean(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"size", e.getEInt(), "kind", kind }); //$NON-NLS-1$ //$NON-NLS-2$
		EClass method = tagClass(p, "MethodTag", new Object[] { "name", e.getEString(), "transaction", transaction }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EClass field = tagClass(p, "FieldTag", new Object[] { "column", e.getEString() }); //$NON-NLS-1$ //$NON-NLS-2$
		scopeClass(p, "EClassTags", "entity", entity); //$NON-NLS-1$ //$NON-NLS-2$
		scopeClass(p, "EOperationTags", "method", method); //$NON-NLS-1$ //$NON-NLS-2$
		scopeClass(p, "EAttributeTags", "field", field); //$NON-NLS-1$ //$NON-NLS-2$
		EPackage.Registry.INSTANCE.put(p.getNsURI(), p);
		return p;
	}

	private static EEnum enumeration(EPackage p, String name, String first, String second) {
		EEnum eEnum = EcoreFactory.eINSTANCE.createEEnum();
		eEnum.setName(name);
		String[] names = { first, second };
		for (int i = 0; i < names.length; i++) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(names[i]);
			literal.setValue(i);
			eEnum.getELiterals().add(literal);
		}
		p.getEClassifiers().add(eEnum);
		return eEnum;
	}

	/** A tag class whose attributes are given as pairs of name and type. */
	private static EClass tagClass(EPackage p, String name, Object[] attributes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		for (int i = 0; i < attributes.length; i += 2) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName((String) attributes[i]);
			attribute.setEType((EClassifier) attributes[i + 1]);
			eClass.getEStructuralFeatures().add(attribute);
			extendedMetaData(attribute, ExtendedMetaData.ATTRIBUTE_FEATURE);
		}
		p.getEClassifiers().add(eClass);
		return eClass;
	}

	private static void scopeClass(EPackage p, String name, String tag, EClass tagClass) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(tag);
		reference.setEType(tagClass);
		reference.setContainment(true);
		eClass.getEStructuralFeatures().add(reference);
		extendedMetaData(reference, ExtendedMetaData.ELEMENT_FEATURE);
		p.getEClassifiers().add(eClass);
	}

	private static void extendedMetaData(EStructuralFeature feature, int kind) {
		ExtendedMetaData.INSTANCE.setName(feature, feature.getName());
		ExtendedMetaData.INSTANCE.setFeatureKind(feature, kind);
	}
}
