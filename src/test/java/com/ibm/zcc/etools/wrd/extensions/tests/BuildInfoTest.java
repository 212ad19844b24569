/*
 * Checks that the BuildInfo classes of seven packages all report the same level string through
 * both level() and getWSABuildLevel().
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Every BuildInfo answers the build level. */
class BuildInfoTest {

	/**
	 * Every BuildInfo listed below must return exactly this string, so a change to the level must
	 * be made here as well.
	 */
	private static final String LEVEL = "20041111_1100-WB300-AD-V60D-R5";

	@Test
	void everyBuildInfoAnswersTheBuildLevel() {
		assertEquals(LEVEL, com.ibm.zcc.etools.annotations.gen.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.annotations.gen.BuildInfo.getWSABuildLevel());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.BuildInfo.getWSABuildLevel());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal.BuildInfo.getWSABuildLevel());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.codegen.util.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.codegen.util.BuildInfo.getWSABuildLevel());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.dynamic.model.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.dynamic.model.BuildInfo.getWSABuildLevel());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.transform.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.extensions.transform.BuildInfo.getWSABuildLevel());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.model.extensions.util.BuildInfo.level());
		assertEquals(LEVEL, com.ibm.zcc.etools.wrd.model.extensions.util.BuildInfo.getWSABuildLevel());
	}
}
