/*
 * Checks how problem markers follow tags through builds. A handler's validator may add markers and
 * reject a tag, and a rejected tag leaves no class for its type in the model. Markers of the
 * handler's own type must be replaced, not piled up, when a file is built twice. Correcting the
 * tag and rebuilding clears the problem markers. Doclet markers created from a model object land
 * on the tag's stored range and record themselves under a key in the annotation's details.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.Test;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;
import com.ibm.zcc.ws.rd.annotations.core.TagData;

/** Problem markers on tags. */
class MarkersTest {

	static class Handler extends TestHandler {
	}

	static class OwnMarkerHandler extends TestHandler {
	}

	@Test
	void oldMarkersOfTheHandlersTypeAreClearedOnceBeforeTheNewOnes() throws Exception {
		OwnMarkerHandler handler = new OwnMarkerHandler();
		handler.markerType = "urn:own10";
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("n10")));
		// The validator adds two markers through the handler and two of the handler's own type
		// directly; returning false rejects the tag.
		handler.validator = tagData -> {
			handler.errorMarker(tagData, "error");
			AnnotationUtil.INSTANCE.createProblemMarker("urn:own10", IMarker.SEVERITY_ERROR, "own error", tagData);
			handler.warningMarker(tagData, "warning");
			AnnotationUtil.INSTANCE.createProblemMarker("urn:own10", IMarker.SEVERITY_WARNING, "own warning", tagData);
			return false;
		};
		IProject project = Fixtures.javaProject("own10");
		IFile file = Fixtures.write(project, "O", "package p;\n/** @n10.bean name=\"o\" */\nclass O {}\n");
		Fixtures.build(project, file);
		// The file is built twice: if old markers were not cleared, the own type would hold four
		// markers, but exactly the two from the last build are expected.
		Fixtures.build(project, file);
		assertEquals(List.of("own error@15", "own warning@15"), messages(file, "urn:own10"));
	}

	/**
	 * Each marker becomes "message@charStart", where a missing attribute gives "" or -1; subtypes
	 * are not included, and sorting makes the result independent of creation order.
	 */
	static List<String> messages(IFile file, String type) throws Exception {
		return Arrays.stream(file.findMarkers(type, false, IResource.DEPTH_ZERO))
				.map(m -> m.getAttribute(IMarker.MESSAGE, "") + "@" + m.getAttribute(IMarker.CHAR_START, -1)).sorted()
				.collect(Collectors.toList());
	}

	@Test
	void markersOnTheTagUntilItIsFixed() throws Exception {
		Handler handler = new Handler();
		handler.register(new DynamicModelTagSetRegistrationOptions(Fixtures.tagSet("k10")));
		handler.validator = tagData -> {
			// Tags with any other name pass; only name="bad" is rejected.
			if (!"bad".equals(tagData.get("name")))
				return true;
			handler.errorMarker(tagData, "bad name");
			handler.warningMarker(tagData, "check it");
			return false;
		};
		IProject project = Fixtures.javaProject("markers10");
		String text = "package p;\n/** @k10.bean name=\"bad\" */\nclass M {}\n";
		IFile file = Fixtures.write(project, "M", text);
		Fixtures.build(project, file);
		int start = text.indexOf("@k10");
		assertEquals(List.of("bad name@" + start, "check it@" + start), messages(file, TagData.PROBLEM_MARKER));
		assertEquals(2, file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
		// A rejected tag leaves no model class: model IDs are the project name, a slash and the
		// qualified type name.
		assertNull(Fixtures.model(project).getEObject("markers10/p.M"));

		// Rebuilding with a valid name must remove the problem markers and put the class and its
		// bean tag into the model.
		Fixtures.write(project, "M", text.replace("bad", "good"));
		Fixtures.build(project, file);
		assertEquals(List.of(), messages(file, TagData.PROBLEM_MARKER));
		EClass javaClass = (EClass) Fixtures.model(project).getEObject("markers10/p.M");
		EObject bean = AnnotationModelTest.tag(javaClass, handler.getEAnnotationSource(), "bean");
		assertEquals("good", AnnotationModelTest.value(bean, "name"));

		// doclet markers sit on the tag's stored range and are deleted by their ids, else by position
		EAnnotation annotation = javaClass.getEAnnotation(handler.getEAnnotationSource());
		AnnotationUtil.INSTANCE.createDocletErrorMarker("urn:marker10", "doclet error", bean);
		AnnotationUtil.INSTANCE.createDocletWarningMarker("urn:marker10", "doclet warning", bean);
		assertEquals(List.of("doclet error@" + start, "doclet warning@" + start), messages(file, "urn:marker10"));
		// The details key is the bean's XML ID followed by "_MARKER". It is expected to exist
		// after markers are created and to be gone after they are deleted.
		String markerKey = Fixtures.model(project).getID(bean) + "_MARKER";
		assertNotNull(annotation.getDetails().get(markerKey));
		AnnotationUtil.INSTANCE.deleteMarkers("urn:marker10", bean);
		assertEquals(List.of(), messages(file, "urn:marker10"));
		assertNull(annotation.getDetails().get(markerKey));
		// This marker has no recorded id, only a CHAR_START at the tag's offset, so the second
		// delete can reach it only by its position.
		IMarker byHand = file.createMarker("urn:marker10");
		byHand.setAttribute(IMarker.CHAR_START, start);
		AnnotationUtil.INSTANCE.deleteMarkers("urn:marker10", bean);
		assertEquals(List.of(), messages(file, "urn:marker10"));
	}
}
