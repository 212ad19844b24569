/*
 * Stand-in for the annotation processor's tag parser, which is served nowhere. It reads the
 * Javadoc of the types, methods and fields of a JDT AST and makes one TagData per tag
 * "@<tagset>.<tag>" (its "@" follows whitespace or the Javadoc's "*"), with the name="value"
 * attributes that follow it on its line or on the next " * " lines, and the tag's source range
 * (from the "@" to the end of its last attribute).
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import com.ibm.zcc.ws.rd.resource.javautil.DisabledTagSets;

public class AnnotationASTVisitor extends ASTVisitor {

	private static final Pattern TAG = Pattern.compile("(?<=[\\s*])@([A-Za-z_]\\w*(?:\\.[\\w-]+)+)"); //$NON-NLS-1$
	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*=\\s*\"([^\"]*)\""); //$NON-NLS-1$

	private final IFile file;
	private final String source;
	private final DisabledTagSets disabledTagSets;
	private final ResourceTagRegistry tagRegistry = new ResourceTagRegistry();

	public AnnotationASTVisitor(IFile file, ICompilationUnit compilationUnit, DisabledTagSets disabledTagSets) {
		this.file = file;
		this.disabledTagSets = disabledTagSets;
		try {
			this.source = compilationUnit.getSource();
		} catch (JavaModelException e) {
			throw new IllegalStateException(e);
		}
	}

	public ResourceTagRegistry getTagRegistry() {
		return tagRegistry;
	}

	public boolean visit(TypeDeclaration node) {
		readTags(node);
		return true;
	}

	public boolean visit(MethodDeclaration node) {
		readTags(node);
		return false;
	}

	public boolean visit(FieldDeclaration node) {
		readTags(node);
		return false;
	}

	private void readTags(BodyDeclaration node) {
		Javadoc javadoc = node.getJavadoc();
		if (javadoc == null)
			return;
		int docStart = javadoc.getStartPosition();
		String text = source.substring(docStart, docStart + javadoc.getLength() - 2); // without "*/"
		Matcher tag = TAG.matcher(text);
		boolean found = tag.find();
		while (found) {
			String name = tag.group(1);
			int start = tag.start();
			int end = tag.end();
			found = tag.find();
			int limit = found ? tag.start() : text.length();
			if (disabledTagSets.isDisabled(name.substring(0, name.lastIndexOf('.'))))
				continue;
			TagData tagData = createTagData(node, name, docStart + start);
			Matcher attribute = ATTRIBUTE.matcher(text).region(end, limit);
			while (attribute.find()) {
				tagData.put(attribute.group(1), attribute.group(2));
				end = attribute.end();
			}
			tagData.setTagEnd(docStart + end);
			tagRegistry.add(tagData);
		}
	}

	private TagData createTagData(BodyDeclaration node, String name, int start) {
		if (node instanceof TypeDeclaration)
			return new TypeTagData(name, file, start, (TypeDeclaration) node);
		if (node instanceof MethodDeclaration)
			return new MethodTagData(name, file, start, (MethodDeclaration) node);
		return new FieldTagData(name, file, start, (FieldDeclaration) node);
	}
}
