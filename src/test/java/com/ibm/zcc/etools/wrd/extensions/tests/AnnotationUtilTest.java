/*
 * Checks AnnotationUtil's string helpers and its navigation from tag objects of a built model back
 * to JDT elements, files, model classes and the project, including a tag that has been deleted. A
 * second test checks that the generated adapter factory accepts only objects of its own package
 * and dispatches adapter creation by type.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;
import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsFactory;
import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;
import com.ibm.zcc.etools.wrd.model.extensions.util.WRDExtensionsAdapterFactory;

/** The helpers for handlers; the model's adapter factory. */
class AnnotationUtilTest {

	static class Handler extends TestHandler {
	}

	@Test
	void helpersOnABuiltModel() throws Exception {
		AnnotationUtil util = AnnotationUtil.INSTANCE;
		// Camel case becomes upper case with underscores; a run of capitals splits before its last
		// capital, so "URLPath" gives "URL_PATH", and null gives "".
		assertEquals("BEAN_NAME", util.toUpperCaseWordSplit("beanName"));
		assertEquals("URL_PATH", util.toUpperCaseWordSplit("URLPath"));
		assertEquals("", util.toUpperCaseWordSplit(null));
		// Splits on runs of spaces and tabs, ignoring leading and trailing white space.
		assertArrayEquals(new String[] { "a", "b", "c" }, util.parseStringToArray(" a  b\tc "));
		assertEquals(List.of("a", "b"), util.parseStringToList("a b"));
		assertEquals(List.of(), util.parseStringToList(null));

		Handler handler = new Handler();
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("h14")));
		IProject project = Fixtures.javaProject("util14");
		IFile file = Fixtures.write(project, "H", "package p;\n/** @h14.bean name=\"h\" */\nclass H {\n  /** @h14.method name=\"m\" */\n  void m() {}\n}\n");
		Fixtures.build(project, file);
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("util14/p.H");
		EObject bean = AnnotationModelTest.tag(javaClass, handler.getEAnnotationSource(), "bean");
		EObject method = AnnotationModelTest.tag(javaClass.getEOperations().get(0), handler.getEAnnotationSource(), "method");
		IType type = JavaCore.createCompilationUnitFrom(file).getType("H");

		// A tag object maps back to the Java element that carries it, here the type for a class
		// tag and the method for a method tag.
		assertEquals(type, util.getJavaElementFromDoclet(bean));
		assertEquals(type.getMethod("m", new String[0]), util.getJavaElementFromDoclet(method));
		assertEquals(type, util.getJavaType(util.getJavaElementFromDoclet(method)));
		assertEquals(type, util.getJavaElement(javaClass, handler.getEAnnotationSource()));
		assertEquals(file, util.getResourceFromDoclet(method));
		assertEquals(file, util.getFileFromDoclet(bean));
		assertSame(javaClass, util.getJavaClassFromDoclet(method));
		assertEquals("p.H", util.getAnnotationJavaClassQualifiedName(bean));
		assertTrue(util.hasAnyEAnnotationsForDoclet(javaClass, handler.getEAnnotationSource()));
		assertFalse(util.hasAnyEAnnotationsForDoclet(javaClass, "urn:other"));
		assertSame(project, util.getProject(bean));

		// The holder is kept so the deleted tag's former container can be compared after deletion.
		EObject tags = bean.eContainer();
		// Deletion detaches the tag and turns it into a proxy, yet the util still finds its old
		// container, its class, and allows generation for it.
		util.delete(bean);
		assertNull(bean.eContainer());
		assertTrue(bean.eIsProxy());
		assertSame(tags, util.getExistingOrOldContainer(bean));
		assertTrue(util.canGenerate(bean));
		assertSame(javaClass, util.getJavaClassFromDoclet(bean));
		// A bare EClass outside any built model cannot be generated.
		assertFalse(util.canGenerate(EcoreFactory.eINSTANCE.createEClass()));
	}

	@Test
	void adapterFactoryServesTheModelPackage() {
		WsEMFLinker linker = WRDExtensionsFactory.eINSTANCE.createWsEMFLinker();
		Adapter linkerAdapter = new AdapterImpl();
		// Only the linker hook is overridden; the unmodified factory returns null for a linker.
		WRDExtensionsAdapterFactory factory = new WRDExtensionsAdapterFactory() {
			public Adapter createWsEMFLinkerAdapter() {
				return linkerAdapter;
			}
		};
		// The factory accepts its package and that package's objects, and rejects objects of other
		// packages and non-model values such as a string.
		assertTrue(factory.isFactoryForType(WRDExtensionsPackage.eINSTANCE));
		assertTrue(factory.isFactoryForType(linker));
		assertFalse(factory.isFactoryForType(EcoreFactory.eINSTANCE.createEClass()));
		assertFalse(factory.isFactoryForType("linker"));
		assertSame(linkerAdapter, factory.createAdapter(linker));
		assertNull(factory.createAdapter(EcoreFactory.eINSTANCE.createEClass()));
		assertNull(new WRDExtensionsAdapterFactory().createAdapter(linker));
	}
}
