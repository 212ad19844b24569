package com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal;

/**
 * This class provides the build information.
 */
public class BuildInfo {
	public static final String	fgBuildLevel	= "20041111_1100-WB300-AD-V60D-R5";

	/**
	 * Not read anywhere in this class.
	 */
	public static final String	copyright	= "Licensed Materials -- Property of IBM\n" +
											"(c) Copyright International Business Machines Corporation, 2001,2017\n" +
											"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
	 * @return the build level
	 */
	public static String level() {
		// Both accessors read fgBuildLevel, so changing that one constant updates them all.
		return fgBuildLevel;
	}
    
    /**
     * getWSABuildLevel(), returns the build level
     */
    public static String getWSABuildLevel() {
        return fgBuildLevel;
    }

}
