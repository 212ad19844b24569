/*
 * Stand-in for TagsetDescriptor of WTP's annotation registry, which is served nowhere: the name,
 * display name and parent of a tag set.
 */
package org.eclipse.jst.common.internal.annotations.registry;

public class TagsetDescriptor {

	protected String name;
	protected String displayName;
	protected String parentTagset;

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getParentTagset() {
		return parentTagset;
	}
}
