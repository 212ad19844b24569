package com.ibm.zcc.etools.wrd.example;

import org.eclipse.emf.common.util.URI;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandler;

/**
 * The handler of the example's tag set: it mirrors the tags into the annotation model and keeps no
 * model of its own.
 */
public class ExampleTagHandler extends DynamicModelAnnotationTagHandler {

	public static final String SOURCE = "http://www.ibm.com/zcc/etools/wrd/example"; //$NON-NLS-1$

	public ExampleTagHandler() {
		registerTagEPackage(ExampleTags.PACKAGE);
	}

	protected String getEAnnotationSource() {
		return SOURCE;
	}

	protected URI getMetaURI() {
		return null;
	}

	protected String getMetaBundleName() {
		return "com.ibm.zcc.etools.wrd.example"; //$NON-NLS-1$
	}
}
