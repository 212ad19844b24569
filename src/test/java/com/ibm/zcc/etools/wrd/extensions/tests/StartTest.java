/*
 * Checks the plug-in after start-up: its bundle is active under its id, resource factories are
 * registered for the .dyn_annotModel and .wrd_linkers extensions, and the model package is in the
 * global package registry. The test then saves the annotation resource through the platform:/meta
 * mapping. The file must land under the plug-in's state location in a folder named after the
 * project, and a fresh resource set must load it back. A linkers resource is saved the same way.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.wst.common.internal.emfworkbench.WorkbenchResourceHelper;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationLinkerResource;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationLinkersResourceFactoryImpl;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationResourceFactory;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandlerRegistry;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;

/** The plug-in starts, its registrations are live and its meta area is usable. */
class StartTest {

	@Test
	void pluginStartsWithItsRegistrations() throws Exception {
		WRDExtensionPlugin plugin = WRDExtensionPlugin.getDefault();
		IProject project = Fixtures.javaProject("start");
		// the registry's meta resources are created through the registered factories
		Resource annotations = DynamicModelAnnotationTagHandlerRegistry.INSTANCE.getAnnotationState(project);
		assertSame(plugin, WRDExtensionPlugin.getDefault());
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
		assertEquals(WRDExtensionPlugin.PLUGIN_ID, plugin.getBundle().getSymbolicName());
		// The factories are found by file extension alone, with a URI that has no scheme.
		assertInstanceOf(AnnotationResourceFactory.class,
				Resource.Factory.Registry.INSTANCE.getFactory(URI.createURI("x.dyn_annotModel")));
		assertInstanceOf(AnnotationLinkersResourceFactoryImpl.class,
				Resource.Factory.Registry.INSTANCE.getFactory(URI.createURI("x.wrd_linkers")));
		assertSame(WRDExtensionsPackage.eINSTANCE, EPackage.Registry.INSTANCE.getEPackage(WRDExtensionsPackage.eNS_URI));

		// a meta resource under platform:/meta is written below the state location and read back
		annotations.getContents().add(EcoreFactory.eINSTANCE.createEPackage());
		AnnotationUtil.INSTANCE.saveResourceToMetaLocation(DynamicModelAnnotationTagHandlerRegistry.ANNOTATION_RES_URI,
				project, plugin.getBundle(), WorkbenchResourceHelper.getResourceSet(project));
		assertTrue(plugin.getStateLocation().append("start/annotations.dyn_annotModel").toFile().isFile());
		// A new resource set loads the same URI, so the content comes from the saved file and not
		// from the resource already in memory.
		Resource back = new ResourceSetImpl().getResource(annotations.getURI(), true);
		assertEquals(1, back.getContents().size());
		// "platform:/meta/", then the plug-in id, then the project folder: the check below shows
		// that this lands below the state location.
		Resource linkers = new ResourceSetImpl().createResource(URI.createURI("platform:/meta/"
				+ WRDExtensionPlugin.PLUGIN_ID + "/start/annotations.wrd_linkers"));
		assertInstanceOf(AnnotationLinkerResource.class, linkers);
		// Saving the empty linkers resource is enough to create its file.
		linkers.save(Collections.emptyMap());
		assertTrue(plugin.getStateLocation().append("start/annotations.wrd_linkers").toFile().isFile());
	}
}
