/*
 * Stand-in for the annotations controller of WTP's annotation support, which is served nowhere:
 * the controller of a Java project runs the annotation processor over the files it is given.
 */
package org.eclipse.jst.common.internal.annotations.controller;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.TagProcessingException;

public class AnnotationsController {

	private final IProject project;
	private final AnnotationProcessor processor = new AnnotationProcessor();

	AnnotationsController(IProject project) {
		this.project = project;
	}

	public void process(IResource[] resources) throws CoreException {
		try {
			processor.build(project, resources);
		} catch (TagProcessingException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.jst.common.annotations.controller", e.getMessage(), e)); //$NON-NLS-1$
		}
	}
}
