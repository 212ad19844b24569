package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.eclipse.core.internal.boot.PlatformURLHandler;
import org.eclipse.core.internal.runtime.PlatformURLMetaConnection;

/**
 * The platform:/meta/&lt;bundle&gt;/&lt;path&gt; connection of the runtime, which resolves under
 * the bundle's state location, made writable: the runtime's own connection has no resolved URL to
 * write to until it was read, so writing resolves first and creates the missing folders.
 */
public class PlatformURLMetaPluginConnection extends PlatformURLMetaConnection
{
    private static boolean isRegistered;

    public PlatformURLMetaPluginConnection(URL url)
    {
        super(url);
    }

    public static void startup()
    {
        // register connection type for platform:/meta handling
        if (isRegistered)
            return;
        PlatformURLHandler.register(META, PlatformURLMetaPluginConnection.class);
        isRegistered = true;
    }

    public OutputStream getOutputStream() throws IOException
    {
        File file = new File(resolve().getFile());
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
