/*
 * Stand-in for the annotation processor's MethodTagData, which is served nowhere: a tag in the
 * Javadoc of a method.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class MethodTagData extends TagData {

	private final MethodDeclaration methodDeclaration;

	public MethodTagData(String name, IFile sourceFile, int tagStart, MethodDeclaration methodDeclaration) {
		super(name, sourceFile, tagStart);
		this.methodDeclaration = methodDeclaration;
	}

	public MethodDeclaration getMethodDeclaration() {
		return methodDeclaration;
	}
}
