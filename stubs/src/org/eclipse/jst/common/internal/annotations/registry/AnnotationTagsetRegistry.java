/*
 * Stand-in for the tag set registry of WTP's annotation registry, which is served nowhere: the
 * registered tag set descriptors by name.
 */
package org.eclipse.jst.common.internal.annotations.registry;

import java.util.HashMap;
import java.util.Map;

public class AnnotationTagsetRegistry {

	public static final AnnotationTagsetRegistry INSTANCE = new AnnotationTagsetRegistry();

	private final Map<String, TagsetDescriptor> tagsets = new HashMap<>();

	private AnnotationTagsetRegistry() {
	}

	public void registerTagset(TagsetDescriptor descriptor) {
		tagsets.put(descriptor.getName(), descriptor);
	}

	public TagsetDescriptor getDescriptor(String name) {
		return tagsets.get(name);
	}
}
