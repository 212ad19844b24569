/*
 * Checks operations that write tags into Java source. AddTags is an AbstractAnnotationOperation
 * that supplies a type-level tag and a method-level adapter for each method named, and can switch
 * the type-level adapter to a merging one. The execute helper runs an operation, reads the file
 * back, and checks that the new text parses without problems. The first test compares the exact
 * Javadoc produced, checks that undo and redo report cancel, reads the resulting tags from the
 * model, and checks how a failing tag factory is reported. The second test merges into an existing
 * tag by key, adds a second tag when the key differs, and applies a merge to an unsaved working
 * copy.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelProvider;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.annotations.gen.AbstractAnnotationOperation;
import com.ibm.zcc.etools.annotations.gen.Annotation;
import com.ibm.zcc.etools.annotations.gen.AnnotationAdapter;
import com.ibm.zcc.etools.annotations.gen.AnnotationAdapterImpl;
import com.ibm.zcc.etools.annotations.gen.MergingAnnotationAdapter;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;

/** Adding tags through an operation; merging a tag into an existing one. */
class AnnotationOperationTest {

	static class Handler extends TestHandler {
	}

	/** Adds a type tag, and a method tag to each method named, to the unit of the file. */
	static class AddTags extends AbstractAnnotationOperation {
		final IFile file;
		final Annotation typeTag;
		/**
		 * Name of the attribute that identifies the tag to merge into; only used when merge is
		 * set.
		 */
		final String mergeKey;
		final List<String> methods = new ArrayList<>();
		/**
		 * Selects the merging adapter for the type-level tag in place of the base adapter.
		 */
		boolean merge;

		AddTags(IFile file, Annotation typeTag, String mergeKey) {
			// An empty data model provider is enough for the base operation's constructor.
			super(DataModelFactory.createDataModel(new AbstractDataModelProvider() {
			}));
			this.file = file;
			this.typeTag = typeTag;
			this.mergeKey = mergeKey;
		}

		protected Annotation createPrimaryTypeAnnotation() {
			return typeTag;
		}

		protected ICompilationUnit getCompilationUnit() {
			return JavaCore.createCompilationUnitFrom(file);
		}

		protected AnnotationAdapter createPrimaryTypeLevelAdapter(ISourceReference member) {
			// workingCopy comes from the base operation; the merging adapter gets the same tag
			// that createPrimaryTypeAnnotation supplies.
			return merge ? new MergingAnnotationAdapter(member, workingCopy, createPrimaryTypeAnnotation(), mergeKey)
					: super.createPrimaryTypeLevelAdapter(member);
		}

		/**
		 * The raw List return type matches the base method; each element is an adapter for one
		 * method.
		 */
		protected List getMethodLevelAnnotationAdapters() {
			List<AnnotationAdapter> adapters = new ArrayList<>();
			for (String method : methods) {
				Annotation tag = tag("o2.method", "name", method);
				// Methods are looked up with an empty parameter list, so only methods with no
				// parameters can be named.
				adapters.add(new AnnotationAdapterImpl(workingCopy.findPrimaryType().getMethod(method, new String[0]), workingCopy, tag));
			}
			return adapters;
		}
	}

	/**
	 * Handler and project are shared by both tests, which therefore write different files into the
	 * same project.
	 */
	static Handler handler;
	static IProject project;

	@BeforeAll
	static void tagSet() throws Exception {
		handler = new Handler();
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("o2")));
		project = Fixtures.javaProject("operations2");
	}

	/**
	 * Attributes come as name/value pairs: tag("o2.bean", "name", "a") sets name to "a"; an odd
	 * count runs past the array and throws.
	 */
	static Annotation tag(String name, String... attributes) {
		Annotation annotation = new Annotation(name);
		for (int i = 0; i < attributes.length; i += 2)
			annotation.setAttribute(attributes[i], attributes[i + 1]);
		return annotation;
	}

	static String execute(AddTags operation) throws Exception {
		// Both the progress monitor and the info argument are null; success must be exactly
		// OK_STATUS.
		assertSame(Status.OK_STATUS, operation.execute(null, null));
		String text = Fixtures.read(operation.file);
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(text.toCharArray());
		// On failure the message is the whole file text.
		assertEquals(0, ((CompilationUnit) parser.createAST(null)).getProblems().length, text);
		return text;
	}

	@Test
	void addsTagsToTypesAndMethods() throws Exception {
		IFile a = Fixtures.write(project, "A", "package p;\n\n/**\n * Doc.\n */\npublic class A {\n    /**\n     * Runs.\n     */\n"
				+ "    public void run() {}\n\n    public void stop() {}\n}\n");
		AddTags addA = new AddTags(a, tag("o2.bean", "name", "a", "cached", "true"), null);
		addA.methods.addAll(List.of("run", "stop"));
		// Tags are placed before the existing Javadoc text with one tab-indented attribute per
		// line, while stop, which had no Javadoc, gets a new comment without indentation and with
		// the method on the same line.
		assertEquals("package p;\n\n/**\n * @o2.bean\n * \tname=\"a\"\n * \tcached=\"true\"\n * Doc.\n */\npublic class A {\n"
				+ "    /**\n     * @o2.method\n     * \tname=\"run\"\n     * Runs.\n     */\n    public void run() {}\n\n"
				+ "    /**\n * @o2.method\n * \tname=\"stop\"*/public void stop() {}\n}\n", execute(addA));
		IFile b = Fixtures.write(project, "B", "package p;\n\npublic class B {\n}\n");
		execute(new AddTags(b, tag("o2.bean", "name", "b"), null));
		// Undo and redo are not supported and report CANCEL_STATUS.
		assertEquals(Status.CANCEL_STATUS, addA.undo(null, null));
		assertEquals(Status.CANCEL_STATUS, addA.redo(null, null));

		// No build is run here; the model read already holds the tags written by the two
		// operations.
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("operations2/p.A");
		String source = handler.getEAnnotationSource();
		assertEquals("a", AnnotationModelTest.value(AnnotationModelTest.tag(javaClass, source, "bean"), "name"));
		assertEquals(Boolean.TRUE, AnnotationModelTest.value(AnnotationModelTest.tag(javaClass, source, "bean"), "cached"));
		// Operation index 1 is stop, the second method declared.
		assertEquals("stop", AnnotationModelTest.value(AnnotationModelTest.tag(javaClass.getEOperations().get(1), source, "method"), "name"));
		EClass classB = (EClass) Fixtures.model(project).getEObject("operations2/p.B");
		assertEquals("b", AnnotationModelTest.value(AnnotationModelTest.tag(classB, source, "bean"), "name"));

		// typeTag is null only because createPrimaryTypeAnnotation throws before it could be used.
		AddTags failing = new AddTags(b, null, null) {
			protected Annotation createPrimaryTypeAnnotation() {
				throw new IllegalStateException("no tag");
			}
		};
		// The thrown exception is wrapped in an ExecutionException whose cause keeps the original
		// message.
		assertEquals("no tag", assertThrows(ExecutionException.class, () -> failing.execute(null, null)).getCause().getMessage());
	}

	@Test
	void mergesIntoAnExistingTag() throws Exception {
		IFile c = Fixtures.write(project, "C", "package p;\n/**\n * @o2.ref name=\"r\" target=\"x y\"\n */\nclass C {}\n");
		// The existing ref has the same name "r", so the tags merge: target "x y" joined with "y
		// z" gives "x y z", with the shared y kept once.
		AddTags merge = new AddTags(c, tag("o2.ref", "name", "r", "target", "y z"), "name");
		merge.merge = true;
		assertEquals("package p;\n/**\n * \n * @o2.ref\n * \tname=\"r\"\n * \ttarget=\"x y z\"\n */\nclass C {}\n", execute(merge));

		// Name "q" matches no existing ref, so a second tag is added instead of a merge.
		AddTags other = new AddTags(c, tag("o2.ref", "name", "q", "target", "w"), "name");
		other.merge = true;
		String text = execute(other);
		// The piece count of split minus one is the number of occurrences, here two refs.
		assertEquals(2, text.split("@o2.ref").length - 1, text);
		// The model lists the new tag q before the merged r.
		assertEquals(List.of("q", "r"), refNames());

		// The working copy is never saved and no file exists on disk for it.
		ICompilationUnit unsaved = JavaCore.createCompilationUnitFrom(project.getFile("src/p/None.java")).getWorkingCopy(null);
		unsaved.getBuffer().setContents("package p;\n/** @o2.ref name=\"n\" */\nclass None {}\n");
		// Reconciling makes the buffer's type visible to findPrimaryType.
		unsaved.reconcile(ICompilationUnit.NO_AST, false, null, null);
		MergingAnnotationAdapter adapter = new MergingAnnotationAdapter(unsaved.findPrimaryType(), unsaved,
				tag("o2.ref", "name", "n"), null);
		// The merge returns 0 and leaves the buffer text exactly as it was.
		assertEquals(0, adapter.injectAnnotation());
		assertEquals("package p;\n/** @o2.ref name=\"n\" */\nclass None {}\n", unsaved.getSource());
		// The working copy is discarded so it does not outlive the test.
		unsaved.discardWorkingCopy();
	}

	/**
	 * Names of the ref tags of class C in model order.
	 */
	static List<Object> refNames() throws Exception {
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("operations2/p.C");
		List<Object> names = new ArrayList<>();
		for (Object ref : (List<?>) AnnotationModelTest.tags(javaClass, handler.getEAnnotationSource(), "ref"))
			names.add(AnnotationModelTest.value((org.eclipse.emf.ecore.EObject) ref, "name"));
		return names;
	}
}
