/*
 * Stand-in for the annotation processor's TypeTagData, which is served nowhere: a tag in the
 * Javadoc of a type.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class TypeTagData extends TagData {

	private final TypeDeclaration typeDeclaration;

	public TypeTagData(String name, IFile sourceFile, int tagStart, TypeDeclaration typeDeclaration) {
		super(name, sourceFile, tagStart);
		this.typeDeclaration = typeDeclaration;
	}

	public TypeDeclaration getTypeDeclaration() {
		return typeDeclaration;
	}

	public String getTagName() {
		return getName();
	}
}
