package com.ibm.zcc.etools.wrd.extensions.transform;

/**
 *  Class holding fields reporting the build as well as the WSA build.
 *  
 */
public class BuildInfo {
	/*
	 * The official copyright notice.
	 */
	public final static String copyright =
		"Licensed Materials -- Property of Example Corp\n"+ //$NON-NLS-1$
		"(c) Copyright Example Corporation, 2001,2017\n"+ //$NON-NLS-1$
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	/**
	  * The build level constant.
	  * 
	  */
	public static final String fgBuildLevel = "20041111_1100-WB300-AD-V60D-R5"; //$NON-NLS-1$
	
	/**
	  * Answer the build level
	  * 
	  */
	public static String level() {
		// level() and getWSABuildLevel() both return fgBuildLevel, so the two levels never differ.
		// Because it is a compile-time constant, other classes may have the value inlined.
		return fgBuildLevel;
	}

	/**
	  * Answer the WSA build level
	  * 
	  */
	public static String getWSABuildLevel() {
		return fgBuildLevel;
	}
	
}
