package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

public class BuildInfo
{
    public static final String fgBuildLevel = "20041111_1100-WB300-AD-V60D-R5";
    public static final String copyright = "Licensed Materials -- Property of IBM\n" //$NON-NLS-1$
            + "(c) Copyright International Business Machines Corporation, 2001,2017\n" //$NON-NLS-1$
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    /**
     * Returns the same constant as getWSABuildLevel; neither method computes anything.
     */
    public static String level()
    {
        return fgBuildLevel;
    }

    public static String getWSABuildLevel()
    {
        return fgBuildLevel;
    }


}
