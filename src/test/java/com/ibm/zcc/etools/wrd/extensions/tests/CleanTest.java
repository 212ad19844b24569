/*
 * Exercises clean. After a build writes the project's model file under the plug-in's state
 * location, clean must run the handler's pre-clean hook, remove the handler's markers, delete the
 * meta folder and unload the cached model, so a rebuild gives tags fresh IDs. The second test
 * checks that a project's meta folder goes when the project is deleted. It also checks that the
 * first build of a session sweeps away folders whose project no longer exists.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.wst.common.internal.emfworkbench.WorkbenchResourceHelper;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandlerRegistry;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;

/** Cleaning a project, and meta folders of deleted projects. */
class CleanTest {

	static class Handler extends TestHandler {
	}

	/**
	 * A project's meta data lives in a folder named after the project, directly below the
	 * plug-in's state location.
	 */
	static File metaFolder(String project) {
		return WRDExtensionPlugin.getDefault().getStateLocation().append(project).toFile();
	}

	@Test
	void cleanStartsTheNextBuildFromNothing() throws Exception {
		Handler handler = new Handler();
		handler.markerType = "urn:marker12";
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("c12")));
		IProject project = Fixtures.javaProject("clean12");
		IFile file = Fixtures.write(project, "K", "package p;\n/** @c12.bean name=\"k\" */\nclass K {}\n");
		Fixtures.build(project, file);
		XMLResource model = Fixtures.model(project);
		EClass javaClass = (EClass) model.getEObject("clean12/p.K");
		// The bean tag's XML ID is kept for comparison: if the rebuild gave the same ID, the old
		// model would have survived clean.
		String beanID = model.getID(AnnotationModelTest.tag(javaClass, handler.getEAnnotationSource(), "bean"));
		// A marker of the handler's marker type, so the test can see clean remove it.
		file.createMarker("urn:marker12");
		assertTrue(new File(metaFolder("clean12"), "annotations.dyn_annotModel").isFile());

		handler.clean(project);
		assertEquals(1, handler.preCleans);
		assertEquals(0, file.findMarkers("urn:marker12", false, IResource.DEPTH_ZERO).length);
		assertFalse(metaFolder("clean12").exists());
		// With loading turned off, getResource answers null when the model is no longer in the
		// project's resource set, so this checks that the model was unloaded from memory and not
		// only deleted on disk.
		assertNull(WorkbenchResourceHelper.getResourceSet(project).getResource(model.getURI(), false));

		Fixtures.build(project, file);
		XMLResource rebuilt = Fixtures.model(project);
		EClass again = (EClass) rebuilt.getEObject("clean12/p.K");
		assertNotEquals(beanID, rebuilt.getID(AnnotationModelTest.tag(again, handler.getEAnnotationSource(), "bean")));
	}

	@Test
	void metaFoldersOfDeletedProjectsGo() throws Exception {
		Handler handler = new Handler();
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("d12")));
		IProject project = Fixtures.javaProject("deleted12");
		Fixtures.build(project, Fixtures.write(project, "D", "package p;\n/** @d12.bean name=\"d\" */\nclass D {}\n"));
		assertTrue(metaFolder("deleted12").exists());
		project.delete(true, true, null);
		assertFalse(metaFolder("deleted12").exists());

		// at the end of the first build of a session, folders of projects that are gone are deleted
		assertTrue(new File(metaFolder("gone12"), "annotations.dyn_annotModel").getParentFile().mkdirs());
		// isFirstBuild is private state of the registry singleton. Setting it back to true by
		// reflection makes the next build act as the first of the session, which is when stale
		// folders are swept.
		Field firstBuild = DynamicModelAnnotationTagHandlerRegistry.class.getDeclaredField("isFirstBuild");
		firstBuild.setAccessible(true);
		firstBuild.set(DynamicModelAnnotationTagHandlerRegistry.INSTANCE, true);
		// Building an unrelated project triggers the sweep. "gone12" has no workspace project, so
		// its folder must go, while the folder of the project being built must remain.
		IProject other = Fixtures.javaProject("other12");
		Fixtures.build(other, Fixtures.write(other, "O", "package p;\n/** @d12.bean name=\"o\" */\nclass O {}\n"));
		assertFalse(metaFolder("gone12").exists());
		assertTrue(metaFolder("other12").exists());
	}
}
