/*
 * Stand-in for the annotation processor's TagData, which is served nowhere: one tag
 * "@<tagset>.<tag>" of a Javadoc with its name="value" attributes and its source range.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class TagData {

	/** The marker type of the problems that tags report. */
	public static final String PROBLEM_MARKER = "com.ibm.zcc.ws.rapiddeploy.annotations.core.AnnotationProblemMarker"; //$NON-NLS-1$

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final IFile sourceFile;
	private final int tagStart;
	private int tagEnd;
	private final List<String> errors = new ArrayList<>();

	public TagData(String name, IFile sourceFile, int tagStart) {
		this.name = name;
		this.sourceFile = sourceFile;
		this.tagStart = tagStart;
	}

	void setTagEnd(int tagEnd) {
		this.tagEnd = tagEnd;
	}

	void put(String attribute, String value) {
		attributes.put(attribute, value);
	}

	/** The tag name with its tag set, e.g. "ejb.bean". */
	public String getName() {
		return name;
	}

	public String get(String attribute) {
		return attributes.get(attribute);
	}

	/** The names of the attributes, in source order. */
	public Iterator<String> iterator() {
		return attributes.keySet().iterator();
	}

	public boolean isEmpty() {
		return attributes.isEmpty();
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public void addErr(String message) {
		errors.add(message);
		createMarker(message, IMarker.SEVERITY_ERROR);
	}

	public void addWarning(String message) {
		createMarker(message, IMarker.SEVERITY_WARNING);
	}

	private void createMarker(String message, int severity) {
		if (sourceFile == null || !sourceFile.exists())
			return;
		try {
			IMarker marker = sourceFile.createMarker(PROBLEM_MARKER);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.CHAR_START, tagStart);
			marker.setAttribute(IMarker.CHAR_END, tagEnd);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getTagStart() {
		return tagStart;
	}

	public int getTagEnd() {
		return tagEnd;
	}

	public IResource getResource() {
		return sourceFile;
	}

	public IFile getSourceFile() {
		return sourceFile;
	}
}
