/*
 * Lets a consented launch run until statistics are posted, then reads the first /dc/collect batch.
 * It checks the batch for the app id, the first_open event with load steps 1 and 10, the install
 * key held in meta_info and the screen resolution. Finally it waits until the install is marked as
 * reported in the same preferences.
 */
package com.misarel.happyfish;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Job 1, process start: ShellApplication hands over to MainApplicationWrapper, which reads the
 * settings, gathers the device facts, makes the HTTP client ready and records first_open with load
 * steps 1 and 10; the statistics reach the server once the game runs, and the install is marked.
 */
public class ProcessStartTest extends AppTest {
    @Test
    public void firstOpenIsRecordedWithTheDeviceFacts() throws Exception {
        // Gives the config request an answer, so the start can get past the update step to the
        // game.
        Files.write(new File(www, "resloc/config").toPath(), "{\"url\":\"none\",\"silence\":false,\"maxLv\":130}".getBytes());
        consentStored();
        launch();
        waitFor("statistics posted", () -> !server.posts.isEmpty());
        // Only the first batch is checked; the facts from the first start are expected in it.
        String batch = posted("/dc/collect").get(0);

        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences meta = app.getSharedPreferences("meta_info", Context.MODE_PRIVATE);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertTrue(batch, batch.startsWith("appid=happyfish_cn&"));
        assertTrue(batch, batch.contains("\"_ac_type\":\"11\",\"category\":\"first_open\""));
        assertTrue(batch, batch.contains("\"step\":\"1\"") && batch.contains("\"step\":\"10\""));
        assertTrue(batch, batch.contains("\"install_key\":\"" + meta.getString("install_key", "?") + "\""));
        // The resolution is written long side first whatever the orientation: a 720 by 1280 screen
        // gives 1280x720.
        assertTrue(batch, batch.contains("\"resolution\":\"" + Math.max(screen.widthPixels, screen.heightPixels)
                + "x" + Math.min(screen.widthPixels, screen.heightPixels) + "\""));
        waitFor("the install marked as reported", () -> meta.getBoolean("install_dc_success", false));
    }
}
