/*
 * Stand-in for the annotation processor's ResourceTagRegistry, which is served nowhere: the tags
 * that the tag parser found in one file, by kind of member, in source order.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.ArrayList;
import java.util.List;

public class ResourceTagRegistry {

	private final List<TagData> all = new ArrayList<>();
	private final List<TypeTagData> types = new ArrayList<>();

	void add(TagData tagData) {
		all.add(tagData);
		if (tagData instanceof TypeTagData)
			types.add((TypeTagData) tagData);
	}

	public List<TypeTagData> getTypes() {
		return types;
	}

	/** Every tag of the file, in source order. */
	public List<TagData> getAll() {
		return all;
	}
}
