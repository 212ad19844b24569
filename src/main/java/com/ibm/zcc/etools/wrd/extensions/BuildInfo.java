package com.ibm.zcc.etools.wrd.extensions;

/**
 * BuildInfo
 */
public class BuildInfo {
	/** fgBuildLevel */
	public static final String	fgBuildLevel	= "20041111_1100-WB300-AD-V60D-R5";	//$NON-NLS-1$

	/** copyright */
	public static final String	copyright	= "Licensed Materials -- Property of IBM\n" +	//$NON-NLS-1$
											"(c) Copyright International Business Machines Corporation, 2001,2017\n" +	//$NON-NLS-1$
											"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";	//$NON-NLS-1$

    /**
     * getWSABuildLevel(), returns the build level
     */
    public static String getWSABuildLevel() {
        return fgBuildLevel;
    }

    /**
     * level(), returns the build level
     */
    public static String level() {
        return fgBuildLevel;
    }

}
