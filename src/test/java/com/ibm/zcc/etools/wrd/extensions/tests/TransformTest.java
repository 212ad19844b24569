/*
 * Drives the model transform through real builds of a Java project and checks what the transform
 * and the trackers record. The three tests run in their Order sequence and share the project
 * "transform9", its saved state and the singleton registries, so each depends on the tests before
 * it. The first test builds a class with bean, ref and method tags, then rebuilds it with the bean
 * renamed and one ref removed. The second reads the saved links back into fresh resource sets, and
 * the third rebuilds after a restart with the method tag gone.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandlerRegistry;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.etools.wrd.extensions.transform.AbstractModelContentHandlerImpl;
import com.ibm.zcc.etools.wrd.extensions.transform.DeferredLinker;
import com.ibm.zcc.etools.wrd.extensions.transform.ModelDependencyTracker;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TagData;

/** Transforming the annotation model; its links across a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransformTest {

	/**
	 * Empty, so that its annotation source names this nested class and differs from the sources of
	 * other tests' handlers.
	 */
	static class Handler extends TestHandler {
	}

	static final URI MODEL = URI.createURI("model9.xmi");

	static final String REF = " * @x9.ref name=\"r2\" target=\"t\"\n", METHOD = "  /** @x9.method name=\"run\" */\n";

	/**
	 * Source order sets the log order: bean a, then refs r and r2 on class T, then the method tag
	 * run.
	 */
	static final String TEXT = "package p;\n/**\n * @x9.bean name=\"a\"\n * @x9.ref name=\"r\" target=\"t\"\n" + REF
			+ " */\nclass T {\n" + METHOD + "  void run() {}\n}\n";

	/** Counts the changes it is told of, and keeps them. */
	static class CountingTracker extends ModelDependencyTracker {
		/**
		 * Counts DELETE_FLAG notices; the first test expects one, even though the delete path
		 * marks the same object twice.
		 */
		int deletions;

		public void modelChanged(int flag, EObject modelObject) {
			if (flag == DELETE_FLAG)
				deletions++;
			super.modelChanged(flag, modelObject);
		}
	}

	/** Makes a model EClass for each bean or ref tag, and logs what reaches it. */
	static class ContentHandler extends AbstractModelContentHandlerImpl {
		final EPackage tags;
		final List<String> log = new ArrayList<>();

		ContentHandler(IProject project, EPackage tags) {
			super(project);
			this.tags = tags;
			// Only the x9 tag package is of interest, because getInitialInterestingPackages
			// contributes none.
			interestingPackages = Set.of(tags);
		}

		protected Set getInitialInterestingPackages() {
			return Set.of();
		}

		String name(EObject tag) {
			return tag.eClass().getName() + ":" + tag.eGet(tag.eClass().getEStructuralFeature("name"));
		}

		protected Object delegatedDoSwitch(EObject tag) {
			if (tag.eClass().getEStructuralFeature("name") == null)
				return null;
			if (state == DELETE_STATE) {
				// The assertions show this state logged as 1, against 0 for new tags and 2 for
				// updated ones.
				log.add(state + " " + name(tag));
				EObject model = AnnotationUtil.INSTANCE.getModelObject(tag);
				markForDeletion(model);
				// Marking the same object twice must still yield a single delete notice, which
				// CountingTracker.deletions checks.
				markForDeletion(model);
				AnnotationUtil.INSTANCE.preDelete(model);
				EcoreUtil.remove(model);
				return null;
			}
			log.add(state + " " + name(tag) + " in " + currentClass.getName());
			EClass model = create(name(tag));
			// Only ref tags get a deferred linker; the log shows both linkers run after all four
			// tags were handled, in creation order.
			if (tag.eClass().getName().equals("RefTag")) {
				transformer.addDeferredLinker(new DeferredLinker(tag) {
					protected EObject[] doRun() {
						log.add("deferred " + name(getSource()));
						// The returned object is linked to the ref tag, which the first test
						// checks through getDocletObjects.
						return new EObject[] { create("deferred") };
					}
				});
			}
			return model;
		}

		EClass create(String name) {
			try {
				// Every model object goes into the one meta resource MODEL, so content order
				// follows creation: bean, r, r2, run, then the deferred classes at 4 and 5.
				Resource resource = AnnotationUtil.INSTANCE.getOrCreateMetaResource(MODEL, project,
						WRDExtensionPlugin.getDefault().getBundle());
				EClass model = EcoreFactory.eINSTANCE.createEClass();
				model.setName(name);
				resource.getContents().add(model);
				// markNew makes the trackers count the object; four tag models plus two deferred
				// classes give the six new objects asserted.
				markNew(model);
				return model;
			} catch (Exception e) {
				// Wrapped unchecked so that doRun, which declares no checked exception, can call
				// create.
				throw new IllegalStateException(e);
			}
		}

		protected void doProcessUpdatedFeatures(EObject tag, List featureChanges) {
			if (tag.eClass().getEStructuralFeature("name") == null)
				return;
			// Logs the first changed feature, for example "2 BeanTag:b name" after the bean's name
			// goes from a to b.
			log.add(state + " " + name(tag) + " " + ((FeatureChange) featureChanges.get(0)).getFeatureName());
			markDirty(AnnotationUtil.INSTANCE.getModelObject(tag));
			// One error and one warning marker of type urn:marker9 on the tag; these are the two
			// markers the first test counts.
			transformer.createDocletErrorMarker("urn:marker9", "changed", tag);
			transformer.createDocletWarningMarker("urn:marker9", "look", tag);
		}

		protected String getIDValue(EObject eObject) {
			return null;
		}
	}

	@Test
	@Order(1)
	void transformsLinksAndTracksChanges() throws Exception {
		EPackage tags = Fixtures.tagSet("x9");
		CountingTracker before = new CountingTracker(), after = new CountingTracker();
		// Registered from the class alone, before the handler exists; after is registered under
		// the handler's own source, the same string, so both must see the same new objects.
		DynamicModelAnnotationTagHandlerRegistry.INSTANCE.registerDependencyTracker(before, "urn:" + Handler.class.getName());
		Handler handler = new Handler();
		handler.metaURI = MODEL;
		handler.markerType = "urn:marker9";
		handler.register(new DynamicModelTagSetRegistrationOptions(tags));
		DynamicModelAnnotationTagHandlerRegistry.INSTANCE.registerDependencyTracker(after, handler.getEAnnotationSource());
		IProject project = Fixtures.javaProject("transform9");
		ContentHandler content = new ContentHandler(project, tags);
		// The transform runs when the build ends, after every tag of the file has been handled.
		handler.endBuild = p -> handler.transform(content);
		IFile file = Fixtures.write(project, "T", TEXT);
		Fixtures.build(project, file);

		// All four tags come first, with state 0 in source order, then the deferred linkers of r
		// and r2.
		assertEquals(List.of("0 BeanTag:a in p.T", "0 RefTag:r in p.T", "0 RefTag:r2 in p.T", "0 MethodTag:run in p.T",
				"deferred RefTag:r", "deferred RefTag:r2"), content.log);
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("transform9/p.T");
		EObject bean = AnnotationModelTest.tag(javaClass, handler.getEAnnotationSource(), "bean");
		List<?> refs = (List<?>) AnnotationModelTest.tags(javaClass, handler.getEAnnotationSource(), "ref");
		EObject ref = (EObject) refs.get(0), ref2Model = AnnotationUtil.INSTANCE.getModelObject((EObject) refs.get(1));
		EClass beanModel = (EClass) AnnotationUtil.INSTANCE.getModelObject(bean);
		assertEquals("BeanTag:a", beanModel.getName());
		assertEquals(List.of(bean), AnnotationUtil.INSTANCE.getDocletObjects(beanModel));
		// Index 4 is the fifth object created, the deferred class of ref r.
		EClass deferred = (EClass) beanModel.eResource().getContents().get(4);
		assertEquals("deferred", deferred.getName());
		assertEquals(List.of(ref), AnnotationUtil.INSTANCE.getDocletObjects(deferred));
		assertEquals(6, before.getNewObjects().size());
		assertEquals(before.getNewObjects(), after.getNewObjects());
		File stateDir = WRDExtensionPlugin.getDefault().getStateLocation().append("transform9").toFile();
		assertTrue(new File(stateDir, "annotations.wrd_linkers").isFile());
		assertTrue(new File(stateDir, "model9.xmi").isFile());

		content.log.clear();
		Fixtures.write(project, "T", TEXT.replace("\"a\"", "\"b\"").replace(REF, ""));
		Fixtures.build(project, file);
		// Only r2's delete and the bean's update reach the transform; the unchanged r and run log
		// nothing, and no deferred linker runs.
		assertEquals(List.of("1 RefTag:r2", "2 BeanTag:b name"), content.log);
		assertEquals(Set.of(ref2Model), Set.copyOf(after.getDeletedObjects()));
		// One, even though the delete path marks r2's model twice.
		assertEquals(1, before.deletions);
		assertEquals(Set.of(beanModel), Set.copyOf(before.getModifiedObjects()));
		IMarker[] markers = file.findMarkers("urn:marker9", false, IResource.DEPTH_ZERO);
		assertEquals(2, markers.length);
		// The rename and the ref removal both lie after "@x9.bean", so its offset in the original
		// TEXT still holds.
		assertEquals(TEXT.indexOf("@x9.bean"), markers[0].getAttribute(IMarker.CHAR_START, -1));
	}

	@Test
	@Order(2)
	void linksSurviveARestart() throws Exception {
		String linkers = "platform:/meta/" + WRDExtensionPlugin.PLUGIN_ID + "/transform9/annotations.wrd_linkers";
		ResourceSet fresh = new ResourceSetImpl();
		fresh.getResource(URI.createURI(linkers), true);
		// getResource with false does not load, so the model resource must already be in the set
		// from loading the linkers.
		Resource model = fresh.getResource(URI.createURI(linkers).trimSegments(1).appendSegment("model9.xmi"), false);
		EClass beanModel = (EClass) model.getContents().get(0);
		EObject bean = (EObject) AnnotationUtil.INSTANCE.getDocletObjects(beanModel).get(0);
		// The bean keeps the name "b" from the first test's rebuild.
		assertEquals("b", bean.eGet(bean.eClass().getEStructuralFeature("name")));
		assertSame(beanModel, AnnotationUtil.INSTANCE.getModelObject(bean));
		// the linker of the deleted ref names the place that the method's model object now has
		EClass methodModel = (EClass) model.getContents().get(2);
		assertEquals("MethodTag:run", methodModel.getName());
		assertEquals(1, AnnotationUtil.INSTANCE.getDocletObjects(methodModel).size());

		// a linker whose model resource can not be loaded yet is attached once it loads
		File modelFile = WRDExtensionPlugin.getDefault().getStateLocation().append("transform9/model9.xmi").toFile();
		File away = new File(modelFile.getPath() + ".away");
		// With the model file moved away, the linkers load while their model resource cannot.
		assertTrue(modelFile.renameTo(away));
		ResourceSet later = new ResourceSetImpl();
		later.getResource(URI.createURI(linkers), true);
		Resource pending = later.getResource(model.getURI(), false);
		assertNotNull(pending);
		assertTrue(away.renameTo(modelFile));
		pending.unload();
		// Reloading after the file is back attaches the pending links.
		pending.load(null);
		EClass loaded = (EClass) pending.getContents().get(0);
		assertNotNull(AnnotationUtil.INSTANCE.getDocletObjects(loaded));
		// An object with no links gives null, not an empty list.
		assertNull(AnnotationUtil.INSTANCE.getDocletObjects(EcoreFactory.eINSTANCE.createEClass()));
	}

	@Test
	@Order(3)
	void aMethodLosingItsTagAfterARestartReachesTheTransformAsDeleted() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("transform9");
		AnnotationModelTest.restart(project);
		Handler handler = new Handler();
		handler.metaURI = MODEL;
		// After the restart, the handler is registered directly in the processor's registry for
		// tag set x9 with no parent, and the tag package is found by its namespace URI.
		AnnotationHandlerRegistry.INSTANCE.registerTagHandler(handler, "x9", null, true);
		ContentHandler content = new ContentHandler(project, EPackage.Registry.INSTANCE.getEPackage("urn:tags:x9"));
		handler.endBuild = p -> handler.transform(content);
		// Bean b and the missing r2 match the last build, so dropping METHOD is the only change.
		IFile file = Fixtures.write(project, "T", TEXT.replace("\"a\"", "\"b\"").replace(REF, "").replace(METHOD, ""));
		Fixtures.build(project, file);
		// After the restart, the method tag still reaches the transform as deleted, with state 1.
		assertEquals(List.of("1 MethodTag:run"), content.log);
	}
}
