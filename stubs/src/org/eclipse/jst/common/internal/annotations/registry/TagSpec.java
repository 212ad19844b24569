/*
 * Stand-in for TagSpec of WTP's annotation registry, which is served nowhere: the description of a
 * tag, kept so that it can be read back.
 */
package org.eclipse.jst.common.internal.annotations.registry;

import java.util.List;
import java.util.ResourceBundle;

public class TagSpec {

	private final String tagName;
	private final int scope;
	private final int multiplicity;
	private ResourceBundle resourceBundle;
	private AttributeValuesHelper validValuesHelper;
	private List attributes;
	private String helpKey;

	public TagSpec(String tagName, int scope, int multiplicity) {
		this.tagName = tagName;
		this.scope = scope;
		this.multiplicity = multiplicity;
	}

	public String getTagName() {
		return tagName;
	}

	public int getScope() {
		return scope;
	}

	public int getMultiplicity() {
		return multiplicity;
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public void setResourceBundle(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public AttributeValuesHelper getValidValuesHelper() {
		return validValuesHelper;
	}

	public void setValidValuesHelper(AttributeValuesHelper validValuesHelper) {
		this.validValuesHelper = validValuesHelper;
	}

	/** The TagAttribSpecs of the tag, or null when it has none. */
	public List getAttributes() {
		return attributes;
	}

	public void setAttributes(List attributes) {
		this.attributes = attributes;
	}

	public String getHelpKey() {
		return helpKey;
	}

	public void setHelpKey(String helpKey) {
		this.helpKey = helpKey;
	}
}
