/*
 * Registers a dynamic tag set with a handler and checks what reaches the annotation tag
 * registries. These are the tag set descriptor with its parent, the handler under the tag set's
 * name, and one tag spec per tag. Each spec carries scope, multiplicity, help keys, attribute
 * types, valid values, uniqueness and the required flag, taken from the Ecore package and the
 * registration options. The second test plugs in a values helper subclass. It shows that the
 * helper picks an answer by the kind of Java element (type, method or field), passes the
 * attribute's feature ID, and answers empty for a compilation unit.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagRegistry;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagsetRegistry;
import org.eclipse.jst.common.internal.annotations.registry.AttributeValueProposalHelper;
import org.eclipse.jst.common.internal.annotations.registry.AttributeValuesHelper;
import org.eclipse.jst.common.internal.annotations.registry.TagAttribSpec;
import org.eclipse.jst.common.internal.annotations.registry.TagSpec;
import org.eclipse.jst.common.internal.annotations.registry.TagsetDescriptor;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IMethod;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAttributeValuesHelper;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;

/** Registering a tag set; attribute value help. */
class TagSetRegistrationTest {

	static class Handler extends TestHandler {
	}

	static class Handler13 extends TestHandler {
	}

	static List<TagSpec> specs(String tagSet) {
		// The registry returns a raw list; specs are cast and kept only when their name starts
		// with the tag set name and a dot, which leaves out the tag sets of other tests.
		return ((List<?>) AnnotationTagRegistry.getAllTagSpecs()).stream().map(TagSpec.class::cast)
				.filter(spec -> spec.getTagName().startsWith(tagSet + ".")).collect(Collectors.toList());
	}

	static TagAttribSpec attribute(TagSpec spec, String name) {
		// orElseThrow fails the test with NoSuchElementException when the spec has no attribute of
		// that name.
		return ((List<?>) spec.getAttributes()).stream().map(TagAttribSpec.class::cast)
				.filter(a -> a.getAttribName().equals(name)).findFirst().orElseThrow();
	}

	static EStructuralFeature feature(EPackage tags, String tagClass, String name) {
		return ((EClass) tags.getEClassifier(tagClass)).getEStructuralFeature(name);
	}

	@Test
	void registersTagSetHandlerAndTagSpecs() {
		EPackage tags = Fixtures.tagSet("r7");
		// A lower bound of 1 on column is expected to make that attribute required.
		feature(tags, "FieldTag", "column").setLowerBound(1);
		DynamicModelTagSetRegistrationOptions options = new DynamicModelTagSetRegistrationOptions(tags);
		// The parent is another tag set package; its name "parent7" is expected in both the
		// descriptor and the handler registry.
		options.setParentPackage(Fixtures.tagSet("parent7"));
		ResourceBundle help = new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[0][];
			}
		};
		options.setHelpBundle(help);
		AttributeValuesHelper values = new DynamicModelAttributeValuesHelper();
		options.setAttributeValuesHelper(values);
		options.setAsJavaType(feature(tags, "RefTag", "target"));
		// Uniqueness with scope 3 is set on ref's name only, so target must have no uniqueness
		// spec.
		options.setUnique(feature(tags, "RefTag", "name"), 3);
		options.setValidValues(feature(tags, "MethodTag", "transaction"), new String[] { "required", "never" });
		Handler handler = new Handler();
		handler.register(options);
		// Registering the same options twice must not duplicate anything: exactly four r7 specs
		// are expected below.
		handler.register(options);

		TagsetDescriptor descriptor = AnnotationTagsetRegistry.INSTANCE.getDescriptor("r7");
		assertEquals("r7", descriptor.getDisplayName());
		assertEquals("parent7", descriptor.getParentTagset());
		assertSame(handler, AnnotationHandlerRegistry.INSTANCE.getTagHandler("r7"));
		assertEquals("parent7", AnnotationHandlerRegistry.INSTANCE.getParentTagSet("r7"));

		List<TagSpec> specs = specs("r7");
		// Spec order follows the scope classes and their references: bean and ref from EClassTags,
		// then method, then field.
		assertEquals(List.of("r7.bean", "r7.ref", "r7.method", "r7.field"),
				specs.stream().map(TagSpec::getTagName).collect(Collectors.toList()));
		TagSpec bean = specs.get(0), ref = specs.get(1), method = specs.get(2), field = specs.get(3);
		// Scope numbers map EOperationTags to 0, EClassTags to 1 and EAttributeTags to 2.
		assertEquals(1, bean.getScope());
		// Multiplicity comes from the upper bound: bean, bound 1, gives 1, and ref, bound -1,
		// gives 2.
		assertEquals(1, bean.getMultiplicity());
		assertEquals(2, ref.getMultiplicity());
		assertEquals(0, method.getScope());
		assertEquals(2, field.getScope());
		// Help keys are the class name, a dot and the feature name: the scope class and reference
		// for a tag, the tag class and attribute for an attribute.
		assertEquals("EClassTags.bean", bean.getHelpKey());
		assertSame(help, bean.getResourceBundle());
		assertSame(values, field.getValidValuesHelper());

		// Attribute types follow the Ecore type and the options: a String gives 0, a boolean 1, a
		// feature marked by setAsJavaType 2, and an enum 3, with its literal names as valid
		// values.
		assertEquals(0, attribute(bean, "name").getType());
		assertEquals("BeanTag.name", attribute(bean, "name").getHelpKey());
		assertEquals(1, attribute(bean, "cached").getType());
		assertEquals(3, attribute(bean, "kind").getType());
		assertArrayEquals(new String[] { "local", "remote" }, attribute(bean, "kind").getValidValues());
		assertEquals(2, attribute(ref, "target").getType());
		assertEquals(3, attribute(ref, "name").getUnique().getScope());
		assertNull(attribute(ref, "target").getUnique());
		assertArrayEquals(new String[] { "required", "never" }, attribute(method, "transaction").getValidValues());
		assertTrue(attribute(field, "column").isRequired());
		assertTrue(!attribute(bean, "name").isRequired());
	}

	@Test
	void valuesHelperAnswersByElementKindAndFeature() throws Exception {
		EPackage tags = Fixtures.tagSet("v13");
		// Feature IDs are positions in BeanTag, which has no supertypes: name 0, cached 1, size 2,
		// kind 3, so kindID is 3.
		int kindID = feature(tags, "BeanTag", "kind").getFeatureID();
		AttributeValueProposalHelper proposal = new AttributeValueProposalHelper();
		DynamicModelTagSetRegistrationOptions options = new DynamicModelTagSetRegistrationOptions(tags);
		options.setAttributeValuesHelper(new DynamicModelAttributeValuesHelper() {
			protected String[] getValidTypeValues(int featureID, TagAttribSpec tas, IType type) {
				// Only the kind attribute gets a value on a type; every other attribute gets the
				// helper's empty array.
				return featureID == kindID ? new String[] { "type:" + type.getElementName() } : EMPTY_VALUES;
			}

			protected String[] getValidMethodValues(int featureID, TagAttribSpec tas, IMethod method) {
				return new String[] { "method:" + method.getElementName() };
			}

			protected String[] getValidFieldValues(int featureID, TagAttribSpec tas, IField field) {
				return new String[] { "field:" + field.getElementName() };
			}

			protected AttributeValueProposalHelper[] getAttributeValueProposalHelpers(int featureID, TagAttribSpec tas,
					IType type, String partialValue, int valueOffset) {
				// Proposals are returned only for the partial value "re" at value offset 2.
				return partialValue.equals("re") && valueOffset == 2 ? new AttributeValueProposalHelper[] { proposal }
						: EMPTY_PROPOSAL_HELPERS;
			}
		});
		new Handler13().register(options);
		IProject project = Fixtures.javaProject("values13");
		ICompilationUnit unit = JavaCore.createCompilationUnitFrom(
				Fixtures.write(project, "V", "package p;\nclass V {\n  int f;\n  void m() {}\n}\n"));
		IType type = unit.getType("V");

		// get(0) is the bean spec, since specs come back in tag order, as the first test shows.
		TagSpec bean = specs("v13").get(0);
		AttributeValuesHelper helper = bean.getValidValuesHelper();
		// kind on a type reaches getValidTypeValues with kind's feature ID; name on the same type
		// gets the empty array.
		assertArrayEquals(new String[] { "type:V" }, helper.getValidValues(attribute(bean, "kind"), type));
		assertEquals(0, helper.getValidValues(attribute(bean, "name"), type).length);
		// Method and field elements reach their own methods, whichever attribute is asked about.
		assertArrayEquals(new String[] { "method:m" }, helper.getValidValues(attribute(bean, "name"), type.getMethod("m", new String[0])));
		assertArrayEquals(new String[] { "field:f" }, helper.getValidValues(attribute(bean, "name"), type.getField("f")));
		// A compilation unit is neither a type, a method nor a field, and yields no values.
		assertEquals(0, helper.getValidValues(attribute(bean, "name"), unit).length);
		assertArrayEquals(new AttributeValueProposalHelper[] { proposal },
				helper.getAttributeValueProposalHelpers(attribute(bean, "kind"), "re", 2, type));
		// Proposals are asked for on types only; on a field the helper answers empty even with the
		// same text and offset.
		assertEquals(0, helper.getAttributeValueProposalHelpers(attribute(bean, "kind"), "re", 2, type.getField("f")).length);
	}
}
