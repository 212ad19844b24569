/*
 * Stand-in for the annotation processor's handler registry, which is served nowhere: the tag
 * handler registered for each tag set, and the parent tag set it was registered under.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationHandlerRegistry {

	public static final AnnotationHandlerRegistry INSTANCE = new AnnotationHandlerRegistry();

	private final Map<String, AnnotationTagHandler> handlers = new LinkedHashMap<>();
	private final Map<String, String> parentTagSets = new HashMap<>();

	private AnnotationHandlerRegistry() {
	}

	public void registerTagHandler(AnnotationTagHandler handler, String tagSet, String parentTagSet,
			boolean disableWithParent) {
		handlers.put(tagSet, handler);
		parentTagSets.put(tagSet, parentTagSet);
	}

	public AnnotationTagHandler getTagHandler(String tagSet) {
		return handlers.get(tagSet);
	}

	public String getParentTagSet(String tagSet) {
		return parentTagSets.get(tagSet);
	}

	/** The registered handlers, each once. */
	public List<AnnotationTagHandler> getTagHandlers() {
		List<AnnotationTagHandler> result = new ArrayList<>();
		for (AnnotationTagHandler handler : handlers.values()) {
			if (!result.contains(handler))
				result.add(handler);
		}
		return result;
	}
}
