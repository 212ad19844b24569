/*
 * Stand-in for the annotations controller manager of WTP's annotation support, which is served
 * nowhere: it hands out the annotations controller of a Java project.
 */
package org.eclipse.jst.common.internal.annotations.controller;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

public class AnnotationsControllerManager {

	public static final AnnotationsControllerManager INSTANCE = new AnnotationsControllerManager();

	private AnnotationsControllerManager() {
	}

	/** The controller of the project, or null when it is not an open Java project. */
	public AnnotationsController getAnnotationsController(IProject project) {
		try {
			return project.isOpen() && project.hasNature(JavaCore.NATURE_ID) ? new AnnotationsController(project) : null;
		} catch (CoreException e) {
			return null;
		}
	}
}
