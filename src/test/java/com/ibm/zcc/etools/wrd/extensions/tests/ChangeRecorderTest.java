/*
 * Checks that the annotation change recorder reports only net changes. A value set and then set
 * back leaves no trace, and so does a touch with no edit, while a real edit is kept. Both objects
 * of the one tag class are in the resource before recording starts, and the test expects neither
 * to count as added.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationChangeRecorder;

/** What the model builds rest on: the recorder keeps real changes only. */
class ChangeRecorderTest {

	@Test
	void toggledValuesAndTouchesAreDropped() {
		EPackage tags = Fixtures.tagSet("rec");
		EClass refClass = (EClass) tags.getEClassifier("RefTag");
		EAttribute name = (EAttribute) refClass.getEStructuralFeature("name");
		EAttribute target = (EAttribute) refClass.getEStructuralFeature("target");
		Resource resource = new XMIResourceImpl(URI.createURI("urn:recorder"));
		EObject changed = tags.getEFactoryInstance().create(refClass);
		EObject touched = tags.getEFactoryInstance().create(refClass);
		changed.eSet(name, "a");
		resource.getContents().add(changed);
		resource.getContents().add(touched);

		AnnotationChangeRecorder recorder = new AnnotationChangeRecorder("urn:source");
		recorder.beginRecording();
		// Both objects are handed to the recorder after beginRecording and before any edit, so the
		// values they hold here are the baseline the later edits are compared with.
		recorder.add(changed);
		recorder.add(touched);
		// name goes "a" to "b" and back to "a", ending where it began, so it must not be reported;
		// only target, set once from unset to "t", is expected as a changed feature.
		changed.eSet(name, "b");
		changed.eSet(name, "a");
		changed.eSet(target, "t");
		recorder.touch(changed);
		recorder.touch(touched);
		recorder.endRecording();

		assertEquals(List.of(target), recorder.getChangedStructuralFeatures(changed));
		assertFalse(recorder.isChanged(touched));
		assertTrue(recorder.getAddedObjects().isEmpty());
		assertTrue(recorder.hasAnyChanges());
	}
}
