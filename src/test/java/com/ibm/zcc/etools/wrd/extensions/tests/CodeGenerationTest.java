/*
 * Drives the compilation unit generator in two ways: from a template object whose generate(Object)
 * returns class text, and from a JET template and merge rules stored as workspace files. The first
 * test generates, edits the result by hand, changes the template and generates again. Regenerated
 * members are expected to replace the old ones, and hand-written members must survive the merge.
 * The last test exercises the adapter that templates receive as their argument: finding the unit's
 * type and methods, giving signatures and resolved types, reading user-code regions and source
 * roots, and the small printing helpers templates use to emit Java text.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.codegen.util.CompilationUnitGenerator;
import com.ibm.zcc.etools.wrd.extensions.codegen.util.CompilationUnitGeneratorAdapter;

/** Generating a Java file from a template; the template helper. */
class CodeGenerationTest {

	@Test
	void generatesAndMergesAJavaFile() throws Exception {
		IProject project = Fixtures.javaProject("generate5");
		// The target file does not exist yet; the unit is a handle for it, and generate is
		// expected to create src/gen/a/Gen.java.
		IFile target = project.getFile("src/gen/a/Gen.java");
		ICompilationUnit unit = JavaCore.createCompilationUnitFrom(target);
		CompilationUnitGeneratorAdapter adapter = new CompilationUnitGeneratorAdapter();
		// The adapter must be bound to the unit before generating, because the template reads the
		// package and class name through it.
		adapter.setCompilationUnit(unit);
		GeneratedClassTemplate template = new GeneratedClassTemplate(1);
		CompilationUnitGenerator generator = new CompilationUnitGenerator(template);
		generator.generate(unit, adapter, new NullProgressMonitor());
		String first = Fixtures.read(target);
		// The package gen.a comes from the unit's folders below src, and the class name comes from
		// the file name.
		assertTrue(first.startsWith("package gen.a;") && first.contains("public class Gen") && first.contains("return 1;"), first);

		// the user adds a member; the template changes
		Fixtures.write(project, "../gen/a/Gen", first.replace("\n}", "\n  public void mine() {}\n}"));
		// value is read each time generate runs, so changing the field changes what the second run
		// emits without building a new generator.
		template.value = 2;
		generator.generate(unit, adapter, new NullProgressMonitor());
		String merged = Fixtures.read(target);
		// value() carries @generated in its Javadoc, and its new body must have replaced the old
		// one: "return 1;" is gone.
		assertTrue(merged.contains("return 2;") && !merged.contains("return 1;"), merged);
		// mine() has no @generated tag, and the assertion requires it to survive the second
		// generation.
		assertTrue(merged.contains("public void mine() {}"), merged);
	}

	@Test
	void compilesAJetTemplateOfTheWorkspace() throws Exception {
		IProject project = Fixtures.javaProject("jet5");
		IFile template = project.getFile("Hello.javajet");
		// The JET directive names the package and class to compile the template into. The body
		// prints the simple class name of the argument, which lets the assertion below see what
		// object the generator passes in.
		template.create(new java.io.ByteArrayInputStream(("<%@ jet package=\"jet5\" class=\"HelloTemplate\" %>\n"
				+ "package p;\n\n/** <%=argument.getClass().getSimpleName()%> */\npublic class Hello {\n}\n").getBytes()), true, null);
		IFile merge = project.getFile("jmerge.xml");
		// The merge rules come from a jmerge.xml resource next to this test class and are copied
		// into the project.
		merge.create(getClass().getResourceAsStream("jmerge.xml"), true, null);
		IFile target = project.getFile("src/p/Hello.java");
		ICompilationUnit unit = JavaCore.createCompilationUnitFrom(target);
		CompilationUnitGeneratorAdapter adapter = new CompilationUnitGeneratorAdapter();
		adapter.setCompilationUnit(unit);
		// This constructor takes the template and merge rules as location URIs, not as an object.
		new CompilationUnitGenerator(template.getLocationURI().toString(), merge.getLocationURI().toString())
				.generate(unit, adapter, new NullProgressMonitor());
		// The expected Javadoc names CompilationUnitGeneratorAdapter, so the argument given to the
		// template is the adapter itself.
		assertTrue(Fixtures.read(target).contains("/** CompilationUnitGeneratorAdapter */"), Fixtures.read(target));
	}

	@Test
	void adapterAnswersForAUnit() throws Exception {
		IProject project = Fixtures.javaProject("adapter6");
		project.getFolder("src/q").create(true, true, null);
		// Helper and GenError go into src/q through "../q", so that the simple names in G must be
		// resolved through G's imports.
		Fixtures.write(project, "../q/Helper", "package q;\npublic class Helper {}\n");
		Fixtures.write(project, "../q/GenError", "package q;\npublic class GenError extends Exception {}\n");
		// G covers what the adapter must resolve: imported types, a primitive, a nested type used
		// as parameter, return and exception type, a constructor, a void method and a marked
		// user-code region.
		IFile file = Fixtures.write(project, "G", "package p;\nimport q.Helper;\nimport q.GenError;\n"
				+ "public class G implements Runnable, java.io.Serializable {\n"
				+ "  public static Helper make(Helper helper, int count) throws GenError { return helper; }\n"
				+ "  void body() {\n    // user code begin {body}\n    int x = 1;\n    // user code end\n  }\n"
				+ "  public void run() {}\n  public G() {}\n  public static class Inner extends Exception {}\n"
				+ "  Inner inner(Inner in) throws Inner { return in; }\n}\n");
		CompilationUnitGeneratorAdapter adapter = new CompilationUnitGeneratorAdapter();
		adapter.setCompilationUnit(JavaCore.createCompilationUnitFrom(file));
		IType type = adapter.getClazz();
		assertEquals("p.G", type.getFullyQualifiedName());
		assertEquals("p", adapter.getPackaje().getElementName());
		// Interfaces come back as written in the source, simple or qualified, without being
		// resolved.
		assertEquals(List.of("Runnable", "java.io.Serializable"), adapter.getInterfaces());

		// findMethod takes a signature as text without parameter names; the lookup of run further
		// down shows that a bare method name also works.
		IMethod make = adapter.findMethod(type, "public static Helper make(Helper, int)");
		assertEquals("make", make.getElementName());
		// getSignature puts the parameter names from the source back in.
		assertEquals("public static Helper make(Helper helper, int count)", adapter.getSignature(make));
		assertEquals(List.of("helper", "count"), adapter.getParameterNames(make));
		// Parameter, exception and return types are resolved through the imports to qualified
		// names, while int is returned unchanged.
		assertEquals(List.of("q.Helper", "int"), adapter.getParameterTypes(make));
		assertEquals(List.of("q.GenError"), adapter.getExceptionTypes(make));
		assertEquals("q.Helper", adapter.getReturnType(make));
		assertEquals("void", adapter.getReturnType(adapter.findMethod(type, "run")));
		assertEquals("public G()", adapter.getSignature(type.getMethod("G", new String[0])));
		IMethod inner = adapter.findMethod(type, "Inner inner(Inner)");
		// The nested type is qualified with its enclosing type as p.G.Inner, with a dot and not a
		// dollar sign.
		assertEquals(List.of("p.G.Inner"), adapter.getParameterTypes(inner));
		assertEquals(List.of("p.G.Inner"), adapter.getExceptionTypes(inner));
		assertEquals("p.G.Inner", adapter.getReturnType(inner));
		assertEquals("q.Helper", adapter.findType("Helper").getFullyQualifiedName());
		// The user code is the text between the "user code begin {body}" line and the end comment,
		// starting with the newline that follows the begin marker. A method without that region
		// gives the empty string.
		assertEquals("\n    int x = 1;", adapter.getUserCode(type.getMethod("body", new String[0]), "body"));
		assertEquals("", adapter.getUserCode(type.getMethod("run", new String[0]), "body"));
		IPackageFragmentRoot src = JavaCore.create(project).getPackageFragmentRoot(project.getFolder("src"));
		// A file and its project both map to the single source root src that the fixture project
		// has.
		assertArrayEquals(new IPackageFragmentRoot[] { src }, adapter.getPackageFragmentRoots(file));
		assertArrayEquals(new IPackageFragmentRoot[] { src }, adapter.getPackageFragmentRoots(project));

		// printString flattens nested lists and quotes each element; printList joins them
		// unquoted.
		assertEquals("\"a\", \"b\", \"c\"", adapter.printString(List.of("a", List.of("b", "c"))));
		assertEquals("a, b", adapter.printList(List.of("a", "b")));
		assertEquals("setSize(3)", adapter.printSetCall("size", 3));
		assertEquals("setName(\"x\")", adapter.printSetCall("name", "x"));
		assertEquals("Name", adapter.capitalize("name"));
		// printCast(to, from, expression) examples: int from Object unwraps through Integer, int
		// into Integer or Object boxes with new Integer, one reference type to another is a plain
		// cast, and equal types leave the expression unchanged.
		assertEquals("((Integer)e).intValue()", adapter.printCast("int", "Object", "e"));
		assertEquals("new Integer(e)", adapter.printCast("Integer", "int", "e"));
		assertEquals("new Integer(i)", adapter.printCast("Object", "int", "i"));
		assertEquals("(String)e", adapter.printCast("String", "Object", "e"));
		assertEquals("e", adapter.printCast("long", "long", "e"));
	}
}
