package com.ibm.zcc.etools.wrd.extensions.tests;

import com.ibm.zcc.etools.wrd.extensions.codegen.util.CompilationUnitGeneratorAdapter;

/**
 * A template as a compiled JET template has it: generate(Object) gives the text of a class. It has
 * no constructor without arguments, so only the instance the caller made can run.
 */
public class GeneratedClassTemplate {

	/** What value() of the generated class returns. */
	int value;

	GeneratedClassTemplate(int value) {
		this.value = value;
	}

	public String generate(Object argument) {
		CompilationUnitGeneratorAdapter adapter = (CompilationUnitGeneratorAdapter) argument;
		return "package " + adapter.getPackaje().getElementName() + ";\n\npublic class " + adapter.getClazz().getElementName()
				+ " {\n  /**\n   * @generated\n   */\n  public int value() {\n    return " + value + ";\n  }\n}\n";
	}
}
