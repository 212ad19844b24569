/*
 * Checks that a build over Javadoc-tagged Java sources produces an annotation model saved as an
 * XMI resource. In it each compilation unit is an EPackage holding EClasses for its types, with
 * EOperations and EAttributes for methods and fields, and tag values sit in EAnnotations under the
 * handler's source. The main test builds four units, then edits, strips and deletes them and
 * rebuilds, checking that tag objects are updated in place rather than replaced. It then drops the
 * in-memory models, reloads them, and checks that object IDs and references from a separate meta
 * resource still reach the same tags. Smaller tests cover matching repeated tags by a unique
 * feature, recovery after a bad integer, and XML Schema integer types; the static helpers are
 * shared with the other test classes.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.internal.emfworkbench.WorkbenchResourceHelper;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;

/** A build over tagged units gives the annotation model, and later builds keep it in step. */
class AnnotationModelTest {

	/**
	 * Each test declares its own empty handler subclass; the bad-int and schema tests show that
	 * the annotation source is "urn:" plus the handler class name, so tests do not share tags.
	 */
	static class Handler extends TestHandler {
	}

	/**
	 * The later update edits this text with String.replace, so each replaced piece must occur only
	 * once: "20" appears only in size="20", and the r2 ref, n8 bean and field tag lines are each
	 * unique.
	 */
	static final String A = "package p;\n/**\n * @m8.bean name=\"a\" cached=\"true\" size=\"20\" kind=\"remote\"\n"
			+ " * @m8.ref name=\"r1\" target=\"x\"\n * @m8.ref name=\"r2\" target=\"y\"\n * @n8.bean name=\"n\"\n */\npublic class A {\n"
			+ "  /** @m8.field column=\"C\" */\n  int count;\n  /** @m8.method name=\"run\" */\n  public void run() {}\n"
			+ "  /** @m8.bean name=\"in\" */\n  class Inner {\n    /** @m8.field column=\"I\" */\n    int i;\n  }\n}\n";

	/** The tag object, or list of them, of a tag feature of the element's tags. */
	static Object tags(EModelElement element, String source, String feature) {
		// The first content of the annotation is the tag holder of the first tag set registered,
		// and its features are named after the tags. A single-valued feature such as bean yields
		// an EObject, and a repeated one such as ref yields a live list. An element without an
		// annotation for the source makes getEAnnotation return null and fails here.
		EObject tags = element.getEAnnotation(source).getContents().get(0);
		return tags.eGet(tags.eClass().getEStructuralFeature(feature));
	}

	/**
	 * The cast suits only single-valued tag features; a repeated tag such as ref gives a list and
	 * a ClassCastException.
	 */
	static EObject tag(EModelElement element, String source, String feature) {
		return (EObject) tags(element, source, feature);
	}

	static Object value(EObject tag, String attribute) {
		return tag.eGet(tag.eClass().getEStructuralFeature(attribute));
	}

	@Test
	void buildsAndUpdatesTheModel() throws Exception {
		// Registration order fixes the holder order: the test later expects the m8 holder at
		// content index 0 and the n8 holder at index 1.
		Handler handler = new Handler();
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("m8")));
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("n8")));
		String source = handler.getEAnnotationSource();
		// The project name prefixes every object ID, so the class of p.A is "model8/p.A" and its
		// unit is "CU:model8/p.A".
		IProject project = Fixtures.javaProject("model8");
		IFile a = Fixtures.write(project, "A", A);
		IFile b = Fixtures.write(project, "B", "package p;\n/** @m8.bean name=\"b@x.org\" */\nclass B {\n  /** @m8.field column=\"D\" */\n  int d;\n}\n");
		IFile c = Fixtures.write(project, "C", "package p;\n/** @m8.bean name=\"c\" */\nclass C {}\n");
		IFile d = Fixtures.write(project, "D", "package p;\n/**\n * @m8.ref name=\"d1\"\n * @m8.ref name=\"d2\"\n */\nclass D {}\n");
		Fixtures.build(project, a, b, c, d);

		XMLResource model = Fixtures.model(project);
		// One root object per compilation unit, so the four written files give four roots.
		assertEquals(4, model.getContents().size());
		EPackage unit = (EPackage) model.getEObject("CU:model8/p.A");
		EClass javaClass = (EClass) model.getEObject("model8/p.A");
		assertSame(unit, javaClass.getEPackage());
		EAnnotation annotation = javaClass.getEAnnotation(source);
		// The id detail ties the model class to the JDT handle of type A inside the unit's handle.
		assertEquals(JavaCore.create(a).getHandleIdentifier() + "[A", annotation.getDetails().get("id"));
		EObject bean = tag(javaClass, source, "bean");
		assertEquals("a", value(bean, "name"));
		// Attribute text is converted to the feature type: "true" becomes Boolean.TRUE, "20"
		// becomes the Integer 20, and "remote" becomes an enum literal of that name.
		assertEquals(Boolean.TRUE, value(bean, "cached"));
		assertEquals(20, value(bean, "size"));
		assertEquals("remote", ((EEnumLiteral) value(bean, "kind")).getName());
		// Kept as the live list so the update below can show that it shrinks in place rather than
		// being replaced.
		List<?> refs = (List<?>) tags(javaClass, source, "ref");
		assertEquals(2, refs.size());
		assertEquals("r2", value((EObject) refs.get(1), "name"));
		EOperation run = javaClass.getEOperations().get(0);
		assertEquals("run", value(tag(run, source, "method"), "name"));
		assertEquals("C", value(tag(javaClass.getEAttributes().get(0), source, "field"), "column"));
		EObject n8Tags = annotation.getContents().get(1);
		assertEquals("n", value((EObject) n8Tags.eGet(n8Tags.eClass().getEStructuralFeature("bean")), "name"));
		// A nested type's ID joins the outer and inner names with '$', as in Java binary names.
		EClass inner = (EClass) model.getEObject("model8/p.A$Inner");
		assertEquals("in", value(tag(inner, source, "bean"), "name"));
		assertEquals("I", value(tag(inner.getEAttributes().get(0), source, "field"), "column"));
		// The '@' inside a quoted value does not start a new tag; the whole string stays the name.
		assertEquals("b@x.org", value(tag((EClass) model.getEObject("model8/p.B"), source, "bean"), "name"));
		// The build writes the model to disk under the plugin state location, in a folder named
		// after the project.
		assertTrue(WRDExtensionPlugin.getDefault().getStateLocation().append("model8/annotations.dyn_annotModel").toFile().isFile());

		// change a value, drop one tag, the tag of the second tag set and a field's only tag, drop
		// every tag of a unit, delete a file, add a tag before a dropped one
		Fixtures.write(project, "D", "package p;\n/**\n * @m8.bean name=\"d\"\n * @m8.ref name=\"d1\"\n */\nclass D {}\n");
		// Raises size to 30 and removes the r2 ref, the n8 bean and the tag of field count, its
		// only tag.
		Fixtures.write(project, "A", A.replace("20", "30").replace(" * @m8.ref name=\"r2\" target=\"y\"\n", "")
				.replace(" * @n8.bean name=\"n\"\n", "").replace("  /** @m8.field column=\"C\" */\n", ""));
		// B keeps its class and field but loses every tag.
		Fixtures.write(project, "B", "package p;\nclass B {\n  int d;\n}\n");
		// C is deleted, yet it is still passed to the build below so the build sees its removal.
		c.delete(true, null);
		Fixtures.build(project, a, b, c, d);
		// The same bean object is reused and only its changed value is rewritten, so references
		// held elsewhere stay valid.
		assertSame(bean, tag(javaClass, source, "bean"));
		assertEquals(30, value(bean, "size"));
		assertEquals(1, refs.size());
		assertEquals("r1", value((EObject) refs.get(0), "name"));
		// The n8 holder remains but its bean feature is unset.
		assertNull(n8Tags.eGet(n8Tags.eClass().getEStructuralFeature("bean")));
		// A field whose only tag was removed disappears from the class entirely.
		assertEquals(List.of(), javaClass.getEAttributes());
		// A unit left with no tags (B) or deleted (C) is dropped, so two of the four roots remain.
		assertNull(model.getEObject("CU:model8/p.B"));
		assertNull(model.getEObject("CU:model8/p.C"));
		assertEquals(2, model.getContents().size());
		assertEquals(1, ((List<?>) tags((EClass) model.getEObject("model8/p.D"), source, "ref")).size());

		// after a restart, a new handler's first build starts from the saved model and keeps its objects
		String beanID = model.getID(bean);
		String refID = model.getID((EObject) refs.get(0));
		// a meta resource of the handler refers to tag objects of the annotation model
		URI pointers = URI.createURI("pointers8.ecore");
		Resource meta = AnnotationUtil.INSTANCE.getOrCreateMetaResource(pointers, project, WRDExtensionPlugin.getDefault().getBundle());
		EAnnotation pointer = EcoreFactory.eINSTANCE.createEAnnotation();
		pointer.getReferences().addAll(List.of(bean, (EObject) refs.get(0)));
		meta.getContents().add(pointer);
		// Saving the meta resource stores its references to the annotation model across resources,
		// so after the restart they load as proxies.
		meta.save(null);
		XMLResource reloaded = restart(project);
		Handler restarted = new Handler();
		// The new handler is pointed at the saved meta resource and set to resolve proxies before
		// it is registered.
		restarted.metaURI = pointers;
		restarted.resolveProxies = true;
		AnnotationHandlerRegistry.INSTANCE.registerTagHandler(restarted, "m8", null, true);
		AnnotationHandlerRegistry.INSTANCE.registerTagHandler(restarted, "n8", null, true);
		Fixtures.build(project, a);
		EClass restored = (EClass) reloaded.getEObject("model8/p.A");
		// Equal IDs show the build kept the objects read from the saved model instead of creating
		// new ones.
		assertEquals(beanID, reloaded.getID(tag(restored, source, "bean")));
		assertEquals(30, value(tag(restored, source, "bean"), "size"));
		List<?> restoredRefs = (List<?>) tags(restored, source, "ref");
		assertEquals(1, restoredRefs.size());
		assertEquals(refID, reloaded.getID((EObject) restoredRefs.get(0)));
		pointer = (EAnnotation) AnnotationUtil.INSTANCE.getOrCreateMetaResource(pointers, project, WRDExtensionPlugin.getDefault().getBundle()).getContents().get(0);
		// basicGet returns the stored reference without resolving it; index 1 is the ref added
		// after the bean, and its sameness shows the proxy was already resolved to the reloaded
		// tag.
		assertSame(restoredRefs.get(0), ((InternalEList<?>) pointer.getReferences()).basicGet(1));
	}

	static class UniqueHandler extends TestHandler {
	}

	@Test
	void uniqueFeatureMatchesTagsWhateverTheirOrder() throws Exception {
		EPackage tags = Fixtures.tagSet("u8");
		UniqueHandler handler = new UniqueHandler();
		// Repeated ref tags are matched by their name attribute, not by position.
		handler.uniqueFeature = ((EClass) tags.getEClassifier("RefTag")).getEStructuralFeature("name");
		handler.register(new DynamicModelTagSetRegistrationOptions(tags));
		IProject project = Fixtures.javaProject("unique8");
		String text = "package p;\n/**\n * @u8.ref name=\"one\" target=\"1\"\n * @u8.ref name=\"two\" target=\"2\"\n */\nclass U {}\n";
		IFile file = Fixtures.write(project, "U", text);
		Fixtures.build(project, file);
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("unique8/p.U");
		List<?> refs = (List<?>) tags(javaClass, handler.getEAnnotationSource(), "ref");
		EObject one = (EObject) refs.get(0), two = (EObject) refs.get(1);

		// The two refs swap places and "one" changes its target from 1 to 3.
		Fixtures.write(project, "U", "package p;\n/**\n * @u8.ref name=\"two\" target=\"2\"\n * @u8.ref name=\"one\" target=\"3\"\n */\nclass U {}\n");
		Fixtures.build(project, file);
		// The list keeps its objects and order: the object first named "one" is found again by its
		// name and takes target 3, while "two" keeps target 2.
		assertEquals(List.of(one, two), refs);
		assertEquals("3", value(one, "target"));
		assertEquals("2", value(two, "target"));
	}

	static class BadIntHandler extends TestHandler {
	}

	@Test
	void badIntFailsTheBuildAndTheNextBuildRecovers() throws Exception {
		new BadIntHandler().register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("i8")));
		IProject project = Fixtures.javaProject("int8");
		// "many" cannot be parsed as the integer size attribute.
		IFile file = Fixtures.write(project, "I", "package p;\n/** @i8.bean size=\"many\" */\nclass I {}\n");
		// The NumberFormatException leaves the build itself.
		assertThrows(NumberFormatException.class, () -> Fixtures.build(project, file));
		Fixtures.write(project, "I", "package p;\n/** @i8.bean size=\"5\" */\nclass I {}\n");
		// After the text is fixed, the next build succeeds, so the failed build left nothing that
		// blocks it.
		Fixtures.build(project, file);
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("int8/p.I");
		assertEquals(5, value(tag(javaClass, "urn:" + BadIntHandler.class.getName(), "bean"), "size"));
	}

	static class SchemaHandler extends TestHandler {
	}

	@Test
	void schemaIntegerTypesAndATagOfAScopeWithoutAClass() throws Exception {
		// The tag set is changed before registration: size becomes an XML Schema integer, column
		// an XML Schema int, and the tag holder class for operations is removed.
		EPackage tags = Fixtures.tagSet("s8");
		((EClass) tags.getEClassifier("BeanTag")).getEStructuralFeature("size").setEType(XMLTypePackage.eINSTANCE.getInteger());
		((EClass) tags.getEClassifier("FieldTag")).getEStructuralFeature("column").setEType(XMLTypePackage.eINSTANCE.getInt());
		tags.getEClassifiers().remove(tags.getEClassifier("EOperationTags"));
		new SchemaHandler().register(new DynamicModelTagSetRegistrationOptions(tags));
		IProject project = Fixtures.javaProject("schema8");
		IFile file = Fixtures.write(project, "S", "package p;\n/** @s8.bean size=\"12\" */\nclass S {\n  /** @s8.field column=\"3\" */\n  int f;\n"
				+ "  /** @s8.method name=\"m\" */\n  void m() {}\n}\n");
		// The method tag has no holder class in its scope, and the build must still complete.
		Fixtures.build(project, file);
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("schema8/p.S");
		String source = "urn:" + SchemaHandler.class.getName();
		// The schema integer type is backed by BigInteger, so "12" becomes BigInteger 12, while
		// the int type gives the Integer 3.
		assertEquals(BigInteger.valueOf(12), value(tag(javaClass, source, "bean"), "size"));
		assertEquals(3, value(tag(javaClass.getEAttributes().get(0), source, "field"), "column"));
	}

	/** Drops the project's in-memory models, as a restart does, and reads the saved annotation model. */
	static XMLResource restart(IProject project) throws Exception {
		ResourceSet set = WorkbenchResourceHelper.getResourceSet(project);
		// The loop runs over a copy so that unloading cannot disturb the list it walks; clearing
		// the set afterwards makes the next read load the model from disk.
		for (Resource resource : List.copyOf(set.getResources()))
			resource.unload();
		set.getResources().clear();
		return Fixtures.model(project);
	}
}
