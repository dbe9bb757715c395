package com.misarel.happyfish;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

import dalvik.system.PathClassLoader;

/**
 * The host's part of what a device supplies: every context answers a PathClassLoader whose native
 * library folder holds the native stand-in (target/native, built by stubs/native/build.sh).
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDeviceContext extends ShadowContextImpl {
    private static ClassLoader loader;

    @Implementation
    protected ClassLoader getClassLoader() {
        if (loader == null) {
            loader = new PathClassLoader("", new File("target/native").getAbsolutePath(), ShadowDeviceContext.class.getClassLoader());
        }
        return loader;
    }
}
