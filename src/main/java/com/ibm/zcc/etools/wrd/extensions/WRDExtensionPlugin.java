package com.ibm.zcc.etools.wrd.extensions;

import org.eclipse.core.runtime.Plugin;

/**
 * WRDExtensionPlugin class to initialize plugin construct and to get the default instance of plugin.
 * The plugin's singleton instance is cached in the static DEFAULT variable.
 */


public class WRDExtensionPlugin extends Plugin
{

    private static WRDExtensionPlugin DEFAULT;

    public static final String PLUGIN_ID = "com.ibm.zcc.etools.wrd.extensions";

    public static WRDExtensionPlugin getDefault()
    {
        // Returns null until the platform has constructed the plugin.
        return DEFAULT;
    }
    
    
    public WRDExtensionPlugin() {
        super();
        // Each construction overwrites the cached instance, so the most recently built one is
        // returned.
        DEFAULT = this;
    }
    

}
