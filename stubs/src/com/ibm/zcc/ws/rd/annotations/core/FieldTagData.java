/*
 * Stand-in for the annotation processor's FieldTagData, which is served nowhere: a tag in the
 * Javadoc of a field.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.dom.FieldDeclaration;

public class FieldTagData extends TagData {

	private final FieldDeclaration fieldDeclaration;

	public FieldTagData(String name, IFile sourceFile, int tagStart, FieldDeclaration fieldDeclaration) {
		super(name, sourceFile, tagStart);
		this.fieldDeclaration = fieldDeclaration;
	}

	public FieldDeclaration getFieldDeclaration() {
		return fieldDeclaration;
	}
}
