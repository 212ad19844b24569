package com.ibm.zcc.etools.wrd.model.extensions.util;

public class BuildInfo {
    
/**
 * As a compile-time constant, its value is inlined into classes that read this field directly.
 */
public static final String fgBuildLevel = "20041111_1100-WB300-AD-V60D-R5";
                                              
static public final String copyright =
    "Licensed Materials -- Property of Example Vendor\n" +
    "(c) Copyright Example Vendor, 2001,2017\n" +
    "US Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Example Vendor.";                                             

    public static String level()
    {
      return fgBuildLevel;
    }
    
    /**
     * Get the WSA build level.
     */
    public static String getWSABuildLevel()
    {
    	return level();
    }
}
