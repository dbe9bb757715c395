/*
 * Seeds the external .sys/.device file with a serialized map that holds another project's id, sets
 * the secure ANDROID_ID, then starts the game. It then checks LuaHelper: initLuaEnv must log
 * success, the array makers return zero-filled arrays of the asked length, and checkPermission
 * returns 1 for a permission the manifest asks for and 0 for one it does not. AndroidIdUtils must
 * return the set id and read the seeded entry back, and the file's map must keep the old entry
 * beside the new fishbowl one.
 */
package com.misarel.happyfish;

import android.Manifest;
import android.os.Environment;
import android.provider.Settings;

import com.misarel.android.AndroidIdUtils;
import com.misarel.android.LuaHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6, the helpers the game's scripts call: LuaHelper (Lua state, arrays, permission check: only
 * what the manifest asks for is granted) and AndroidIdUtils (the id is added to the map kept in the
 * device file, other projects' ids stay).
 */
public class ScriptHelpersTest extends GameCallTest {
    @Test
    public void luaHelpersAndStoredIds() throws Exception {
        // another project's id is in the device file before the game starts, whose threads use the file too
        File device = new File(Environment.getExternalStorageDirectory(), ".sys/.device");
        device.getParentFile().mkdirs();
        HashMap<String, String> stored = new HashMap<>();
        stored.put("animal", "a-77");
        // The file holds a Java-serialized HashMap, the same form the reader at the end of the
        // test expects.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(device))) {
            out.writeObject(stored);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "f00d");
        // The game starts only once the file and the setting exist, since its threads may read or
        // write the file.
        game();
        LuaHelper.initLuaEnv();
        assertTrue(ShadowLog.getLogsForTag(LuaHelper.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("initLuaEnv successfully")));
        // New Java arrays are zero- or null-filled, so equality with fresh arrays checks length
        // and emptiness.
        assertArrayEquals(new int[3], LuaHelper.createIntArray(3));
        assertArrayEquals(new String[2], LuaHelper.createStringArray(2));
        assertEquals(1, LuaHelper.checkPermission(Manifest.permission.CAMERA));
        assertEquals(0, LuaHelper.checkPermission(Manifest.permission.READ_CONTACTS));

        assertEquals("f00d", AndroidIdUtils.getAndroidId(game));
        assertEquals("a-77", AndroidIdUtils.getAndroidIdReadOnly("animal"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(device))) {
            Map<?, ?> saved = (Map<?, ?>) in.readObject();
            assertEquals("a-77", saved.get("animal"));
            // The new id is stored under fishbowl; the animal entry surviving shows the map was
            // added to, not replaced.
            assertEquals("f00d", saved.get("fishbowl"));
        }
    }
}
