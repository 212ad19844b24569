/*
 * Stand-in for TagAttribSpec of WTP's annotation registry, which is served nowhere: the description
 * of a tag attribute, kept so that it can be read back. Types: 0 string, 1 boolean, 2 java type,
 * 3 enumeration.
 */
package org.eclipse.jst.common.internal.annotations.registry;

public class TagAttribSpec {

	/** The scope within which an attribute value must be unique. */
	public static class Unique {
		private int scope;

		public int getScope() {
			return scope;
		}

		public void setScope(int scope) {
			this.scope = scope;
		}
	}

	private final String attribName;
	private int type;
	private boolean required;
	private String helpKey;
	private String[] validValues;
	private Unique unique;

	public TagAttribSpec(String attribName) {
		this.attribName = attribName;
	}

	public String getAttribName() {
		return attribName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired() {
		required = true;
	}

	public String getHelpKey() {
		return helpKey;
	}

	public void setHelpKey(String helpKey) {
		this.helpKey = helpKey;
	}

	public String[] getValidValues() {
		return validValues;
	}

	public void setValidValues(String[] validValues) {
		this.validValues = validValues;
	}

	public void setUnique() {
		unique = new Unique();
	}

	/** Null unless setUnique was called. */
	public Unique getUnique() {
		return unique;
	}
}
