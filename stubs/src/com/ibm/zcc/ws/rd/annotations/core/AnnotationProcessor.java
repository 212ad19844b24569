/*
 * Stand-in for the annotation processor, which is served nowhere. A build runs the registered
 * tag handlers over files: beginBuild on each, then for each file beginResource, handleTag for each
 * tag whose tag set has a registered handler, endResource, and at the end endBuild. The problem
 * markers that tags reported in an earlier build of a file are removed when it is built again.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;

import com.ibm.zcc.ws.rd.resource.javautil.DisabledTagSets;

public class AnnotationProcessor implements IAnnotationProcessor {

	private final DisabledTagSets disabledTagSets = new DisabledTagSets();

	public void build(IProject project, IResource[] files) throws TagProcessingException {
		List<AnnotationTagHandler> handlers = AnnotationHandlerRegistry.INSTANCE.getTagHandlers();
		for (AnnotationTagHandler handler : handlers)
			handler.beginBuild(this, project);
		try {
			for (IResource file : files)
				build(file, handlers);
		} finally {
			for (AnnotationTagHandler handler : handlers)
				handler.endBuild(project);
		}
	}

	private void build(IResource file, List<AnnotationTagHandler> handlers) throws TagProcessingException {
		IJavaElement element = JavaCore.create(file);
		ICompilationUnit unit = element instanceof ICompilationUnit ? (ICompilationUnit) element : null;
		for (AnnotationTagHandler handler : handlers)
			handler.beginResource(file);
		if (unit != null && file.exists()) {
			try {
				file.deleteMarkers(TagData.PROBLEM_MARKER, false, IResource.DEPTH_ZERO);
			} catch (CoreException e) {
				throw new TagProcessingException(e.getMessage(), e);
			}
			for (TagData tagData : parse((IFile) file, unit).getAll()) {
				String name = tagData.getName();
				AnnotationTagHandler handler = AnnotationHandlerRegistry.INSTANCE
						.getTagHandler(name.substring(0, name.lastIndexOf('.')));
				if (handler != null && tagData instanceof TypeTagData)
					handler.handleTag((TypeTagData) tagData, file);
				else if (handler != null && tagData instanceof MethodTagData)
					handler.handleTag((MethodTagData) tagData, file);
				else if (handler != null && tagData instanceof FieldTagData)
					handler.handleTag((FieldTagData) tagData, file);
			}
		}
		for (AnnotationTagHandler handler : handlers)
			handler.endResource(file);
	}

	private ResourceTagRegistry parse(IFile file, ICompilationUnit unit) {
		AnnotationASTVisitor visitor = new AnnotationASTVisitor(file, unit, disabledTagSets);
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(unit);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.createAST(null).accept(visitor);
		return visitor.getTagRegistry();
	}

	public void clean(IProject project) throws TagProcessingException {
		for (AnnotationTagHandler handler : AnnotationHandlerRegistry.INSTANCE.getTagHandlers())
			handler.clean(project);
	}
}
