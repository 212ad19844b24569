/*
 * Checks that AnnotationWriter turns recorded model edits back into Javadoc text. A change
 * recorder watches the annotations of a built class while tags are added, removed and changed, and
 * the model's tags are captured as text lines before the writer runs. After writing, the source
 * must parse cleanly, and a rebuild from that text must give the same lines, so the writer and the
 * builder must agree. The test also covers a second tag set built with attribute metadata,
 * removing two of three tags of one name, and finding the fragment written for one attribute.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeDescription;

import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TagElement;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal.AnnotationWriter;
import com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal.AnnotationWriterUtils;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationChangeRecorder;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

/** Model edits written back into the Javadoc. */
class AnnotationWriterTest {

	static class Handler extends TestHandler {
	}

	/**
	 * Values come as feature name/value pairs and are set as strings, so only string-typed
	 * features can be given; create(w6, "RefTag", "name", "r3", "target", "u") makes a ref named
	 * r3.
	 */
	static EObject create(EPackage tags, String className, String... values) {
		EClass eClass = (EClass) tags.getEClassifier(className);
		EObject object = tags.getEFactoryInstance().create(eClass);
		for (int i = 0; i < values.length; i += 2)
			object.eSet(eClass.getEStructuralFeature(values[i]), values[i + 1]);
		return object;
	}

	static void set(EObject object, String feature, Object value) {
		object.eSet(object.eClass().getEStructuralFeature(feature), value);
	}

	/** The tags of the built model, as "element: tag attribute=value ..." lines. */
	static List<String> tagsOf(IProject project, EClass javaClass, String source) {
		List<String> lines = new ArrayList<>();
		List<org.eclipse.emf.ecore.EModelElement> elements = new ArrayList<>();
		elements.add(javaClass);
		elements.addAll(javaClass.getEOperations());
		elements.addAll(javaClass.getEAttributes());
		for (org.eclipse.emf.ecore.EModelElement element : elements) {
			EAnnotation annotation = element.getEAnnotation(source);
			if (annotation == null)
				continue;
			for (EObject tags : annotation.getContents()) {
				for (EObject tag : tags.eContents()) {
					StringBuilder line = new StringBuilder(((org.eclipse.emf.ecore.ENamedElement) element).getName() + ": "
							+ tags.eClass().getEPackage().getNsPrefix() + "." + tag.eContainingFeature().getName());
					for (EStructuralFeature attribute : tag.eClass().getEAllAttributes()) {
						if (tag.eIsSet(attribute))
							line.append(' ').append(attribute.getName()).append('=').append(tag.eGet(attribute));
					}
					lines.add(line.toString());
				}
			}
		}
		return lines;
	}

	@Test
	@SuppressWarnings("unchecked")
	void writesAddedRemovedAndChangedTags() throws Exception {
		// The a6 tag set is built with the ATTRIBUTE_FEATURE kind of extended metadata, unlike w6.
		EPackage w6 = Fixtures.tagSet("w6"), a6 = Fixtures.tagSet("a6", ExtendedMetaData.ATTRIBUTE_FEATURE);
		Handler handler = new Handler();
		handler.register(new DynamicModelTagSetRegistrationOptions(w6));
		handler.register(new DynamicModelTagSetRegistrationOptions(a6));
		String source = handler.getEAnnotationSource();
		IProject project = Fixtures.javaProject("writer6");
		IFile file = Fixtures.write(project, "W", "package p;\n/**\n * A type.\n * @w6.bean name=\"b\" cached=\"true\"\n"
				+ " * @w6.ref name=\"r1\" target=\"t\"\n * @w6.ref name=\"r2\" target=\"t\"\n */\npublic class W {\n  /**\n   * @w6.field column=\"C\"\n   */\n  int count;\n"
				+ "  /**\n   * Runs.\n   * @w6.method name=\"run\" transaction=\"never\"\n   */\n  void run() {}\n}\n");
		Fixtures.build(project, file);
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("writer6/p.W");
		EObject typeTags = javaClass.getEAnnotation(source).getContents().get(0);
		EObject method = AnnotationModelTest.tag(javaClass.getEOperations().get(0), source, "method");

		// tag objects held by an annotation object: one added, one removed, one changed
		AnnotationChangeRecorder recorder = new AnnotationChangeRecorder(source);
		recorder.beginRecording();
		recorder.add(javaClass.getEAnnotation(source));
		recorder.add(javaClass.getEOperations().get(0).getEAnnotation(source));
		recorder.add(javaClass.getEAttributes().get(0).getEAnnotation(source));
		List<EObject> refs = (List<EObject>) typeTags.eGet(typeTags.eClass().getEStructuralFeature("ref"));
		refs.add(create(w6, "RefTag", "name", "r3", "target", "u"));
		set(refs.get(1), "target", "v");
		EObject bean = AnnotationModelTest.tag(javaClass, source, "bean");
		// simplePreDelete runs before the bean is unset.
		AnnotationUtil.INSTANCE.simplePreDelete(bean);
		set(typeTags, "bean", null);
		set(method, "transaction", "required");
		// an object held by the EAnnotation, with a set reference
		EObject a6Tags = create(a6, "EAttributeTags");
		set(a6Tags, "field", create(a6, "FieldTag", "column", "D"));
		javaClass.getEAttributes().get(0).getEAnnotation(source).getContents().add(a6Tags);
		// one with a set single-valued tag followed by a set many-valued one
		EObject a6ClassTags = create(a6, "EClassTags");
		set(a6ClassTags, "bean", create(a6, "BeanTag", "name", "c"));
		((List<EObject>) a6ClassTags.eGet(a6ClassTags.eClass().getEStructuralFeature("ref"))).add(create(a6, "RefTag", "name", "s"));
		javaClass.getEAnnotation(source).getContents().add(a6ClassTags);
		ChangeDescription changes = recorder.endRecording();
		// Captured after the edits but before writing; the rebuild from the written text must give
		// these same lines.
		List<String> expected = tagsOf(project, javaClass, source);
		AnnotationWriter.getInstance().process(changes, new NullProgressMonitor());

		String text = Fixtures.read(file);
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(text.toCharArray());
		assertEquals(0, ((CompilationUnit) parser.createAST(null)).getProblems().length, text);
		Fixtures.build(project, file);
		assertEquals(expected, tagsOf(project, javaClass, source), text);
		// A split count of 2 means the tag name occurs exactly once.
		assertEquals(2, text.split("@a6.field").length, text);
		assertEquals(2, text.split("@a6.bean").length, text);

		// the second and the third of three tags of one name lose their own tags
		recorder.beginRecording();
		// Removing index 1 twice removes r2 and then r3, leaving only r1; each tag is prepared
		// with simplePreDelete before it leaves the list.
		for (int i = 0; i < 2; i++) {
			AnnotationUtil.INSTANCE.simplePreDelete(refs.get(1));
			refs.remove(1);
		}
		changes = recorder.endRecording();
		expected = tagsOf(project, javaClass, source);
		AnnotationWriter.getInstance().process(changes, new NullProgressMonitor());
		Fixtures.build(project, file);
		assertEquals(expected, tagsOf(project, javaClass, source), Fixtures.read(file));

		// a fragment written for an attribute is found by its name and value
		EAttribute transaction = (EAttribute) method.eClass().getEStructuralFeature("transaction");
		TagElement tag = AnnotationWriterUtils.spitToTagElement(method, (EReference) method.eContainingFeature(), AST.newAST(AST.getJLSLatest(), false));
		// The test expects the fragment written for the transaction attribute at index 1 of the
		// rendered tag.
		assertSame(tag.fragments().get(1), AnnotationWriterUtils.findMatchingFragment(method, transaction, tag));
	}
}
