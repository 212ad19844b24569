/*
 * Holds fixed build metadata as static constants, a notice string and a build level string, and
 * both static accessors return the same build level.
 */
package com.ibm.zcc.etools.annotations.gen;

/**
 * Contains information about the build
 * 
 *
 */
public class BuildInfo {
   public final static String copyright = "Licensed Materials -- Property of IBM\n(c) Copyright International Business Machines Corporation, 2001,2017\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
   public static final String fgBuildLevel =
      "20041111_1100-WB300-AD-V60D-R5"; 

   public static String level() {
      return fgBuildLevel;
   }

   public static String getWSABuildLevel()
   {
      return fgBuildLevel;
   }
}
