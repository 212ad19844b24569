package com.ibm.zcc.etools.wrd.extensions.codegen.util;

/**
 * Build information.
 */
public class BuildInfo {
    public static final String copyright = "Licensed Materials -- Property of Sample Vendor\n" + //$NON-NLS-1$
            "(c) Copyright Sample Vendor, 2001,2017\n" + //$NON-NLS-1$
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor."; //$NON-NLS-1$

    /**
     * Both level() and getWSABuildLevel() return this value, so changing it changes both.
     */
    public static final String fgBuildLevel = "20041111_1100-WB300-AD-V60D-R5"; //$NON-NLS-1$
    


    /** 
     * @return the build level
     */
    public static String level() {
        return fgBuildLevel;
    }


    /** 
     * @return the workspace build level, which is always the default build level
     */
    public static String getWSABuildLevel() {
        return fgBuildLevel; // always use default level.
    }
}
