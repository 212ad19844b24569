/*
 * Stand-in for the annotation processor's AnnotationTagHandler, which is served nowhere: the calls
 * the processor makes on a tag handler.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public interface AnnotationTagHandler {

	void beginBuild(IAnnotationProcessor processor, IProject project) throws TagProcessingException;

	void beginResource(IResource res) throws TagProcessingException;

	void handleTag(TypeTagData tagData, IResource res) throws TagProcessingException;

	void handleTag(MethodTagData tagData, IResource res) throws TagProcessingException;

	void handleTag(FieldTagData tagData, IResource res) throws TagProcessingException;

	void endResource(IResource res) throws TagProcessingException;

	void endBuild(IProject project) throws TagProcessingException;

	void clean(IProject project) throws TagProcessingException;
}
