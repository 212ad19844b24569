/*
 * Stand-in for the annotation processor's IAnnotationProcessor, which is served nowhere: what
 * drives the registered tag handlers through a build.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public interface IAnnotationProcessor {

	/** Runs the registered handlers over the given files of the project. */
	void build(IProject project, IResource[] files) throws TagProcessingException;

	/** Lets the registered handlers clean the project. */
	void clean(IProject project) throws TagProcessingException;
}
