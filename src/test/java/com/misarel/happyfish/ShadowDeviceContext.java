/*
 * Robolectric shadow of ContextImpl that replaces getClassLoader, so native libraries load from
 * target/native. A static helper adds storage figures and signing data to the app's package info.
 * The loader is built once and then shared by every context.
 */
package com.misarel.happyfish;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import dalvik.system.PathClassLoader;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of what a device supplies: every context answers a PathClassLoader whose native
 * library folder holds the native stand-in (target/native, built by stubs/native/build.sh).
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDeviceContext extends ShadowContextImpl {
    /**
     * Static, so every shadowed context returns the same loader; it is built on the first call.
     */
    private static ClassLoader loader;

    @Implementation
    protected ClassLoader getClassLoader() {
        if (loader == null) {
            // The parent is this test class's loader, so app and test classes resolve as they do
            // in the tests.
            loader = new PathClassLoader("", new File("target/native").getAbsolutePath(), ShadowDeviceContext.class.getClassLoader());
        }
        return loader;
    }

    /**
     * The rest of what a device has and the host lacks: free space in the app's storage, and an
     * installed package that carries its signing certificate (a placeholder one here).
     */
    public static void supplyDevice(Context app) {
        // Registers 1,048,576 blocks for the files directory, half of them free and half
        // available.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The signature bytes are the UTF-8 of a fixed phrase, so code reading the certificate
        // always gets the same value.
        info.signatures = new Signature[]{new Signature("local build certificate".getBytes(StandardCharsets.UTF_8))};
    }
}
