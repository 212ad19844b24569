package com.ibm.zcc.etools.wrd.extensions.tests;

import com.ibm.zcc.etools.wrd.extensions.codegen.util.CompilationUnitGeneratorAdapter;

/** A template as a compiled JET template has it: generate(Object) gives the text of a class. */
public class GeneratedClassTemplate {

	/** What value() of the generated class returns. */
	static int value = 1;

	public String generate(Object argument) {
		CompilationUnitGeneratorAdapter adapter = (CompilationUnitGeneratorAdapter) argument;
		return "package " + adapter.getPackaje().getElementName() + ";\n\npublic class " + adapter.getClazz().getElementName()
				+ " {\n  /**\n   * @generated\n   */\n  public int value() {\n    return " + value + ";\n  }\n}\n";
	}
}
