// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib): only the members this
// project calls. The native method is served by the native stand-in built from stubs/native.
package org.cocos2dx.lib;

import com.android.vending.expansion.zipfile.ZipResourceFile;

public class Cocos2dxHelper {
    /**
     * The opened OBB file, set by FileUtils.initObbFileHandle; null when no OBB is in use.
     */
    public static ZipResourceFile obbAssetManager = null;

    public static native void nativeSetObbPath(String path);

    /**
     * The engine's own accelerometer is switched off while the game resumes. The stand-in engine
     * never turns it on, so there is nothing to switch.
     */
    public static void checkDisableAccelerometer() {
    }

    /**
     * Turns the engine's accelerometer back on if the game had asked for it; the stand-in game
     * never asks.
     */
    public static void checkEnableAccelerometer() {
    }
}
