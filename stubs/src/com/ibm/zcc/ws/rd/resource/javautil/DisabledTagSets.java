/*
 * Stand-in for DisabledTagSets of the annotation processor, which is served nowhere: the tag sets
 * that the tag parser skips; none by default.
 */
package com.ibm.zcc.ws.rd.resource.javautil;

import java.util.HashSet;
import java.util.Set;

public class DisabledTagSets {

	private final Set<String> disabled = new HashSet<>();

	public void disable(String tagSet) {
		disabled.add(tagSet);
	}

	public boolean isDisabled(String tagSet) {
		return disabled.contains(tagSet);
	}
}
