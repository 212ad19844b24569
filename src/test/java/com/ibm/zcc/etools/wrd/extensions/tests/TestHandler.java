/*
 * A tag handler whose hooks read fields that a test sets: doValidateTag asks validator, doEndBuild
 * passes the project to endBuild, and the marker type, meta URI, proxy flag and unique feature
 * come back as stored. register and transform open the protected registerTags and transformAll to
 * tests in this package, and preClean only counts its calls in preCleans.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandler;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelTagSetRegistrationOptions;
import com.ibm.zcc.etools.wrd.extensions.transform.ModelContentHandler;
import com.ibm.zcc.ws.rd.annotations.core.TagData;

/**
 * A tag handler of a plug-in built on the framework; its annotation source is its class name, so a
 * test declares a subclass of its own.
 */
class TestHandler extends DynamicModelAnnotationTagHandler {

	/**
	 * Accepts every tag until a test replaces it.
	 */
	Predicate<TagData> validator = tagData -> true;
	/**
	 * Does nothing by default; a test can set it to call transform, so the model transform runs as
	 * each build ends.
	 */
	Consumer<IProject> endBuild = project -> {};
	EStructuralFeature uniqueFeature;
	String markerType = ANNOT_PROB_MARKER;
	URI metaURI;
	int preCleans;
	boolean resolveProxies;

	void register(DynamicModelTagSetRegistrationOptions options) {
		registerTags(options);
	}

	void transform(ModelContentHandler handler) {
		transformAll(handler);
	}

	protected String getEAnnotationSource() {
		// Built from the runtime class, so each subclass gets its own source, such as "urn:"
		// followed by a nested class's binary name.
		return "urn:" + getClass().getName();
	}

	protected boolean doValidateTag(TagData tagData) {
		return validator.test(tagData);
	}

	protected void doEndBuild(IProject project) {
		endBuild.accept(project);
	}

	protected EStructuralFeature getUniqueStructuralFeature(EClassifier docletType) {
		// The feature counts only for the class that contains it, compared by identity; for any
		// other doclet type, or when no feature is set, the answer is null.
		return uniqueFeature != null && uniqueFeature.getEContainingClass() == docletType ? uniqueFeature : null;
	}

	protected String getMarkerTypeID() {
		return markerType;
	}

	protected URI getMetaURI() {
		return metaURI;
	}

	protected boolean shouldResolveAnnotationProxies() {
		return resolveProxies;
	}

	protected String getMetaBundleName() {
		return "com.ibm.zcc.etools.wrd.extensions";
	}

	public void preClean(IProject project) {
		preCleans++;
	}

	public void errorMarker(TagData tagData, String message) {
		createErrorMarker(tagData, message);
	}

	public void warningMarker(TagData tagData, String message) {
		createWarningMarker(tagData, message);
	}
}
