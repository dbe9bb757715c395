/*
 * Launches with two settings given under bare names. It then checks that no /stage/ request
 * reached the server and that both settings keep their defaults.
 */
package com.misarel.happyfish;

import android.os.Bundle;

import com.misarel.happyfish.config.StartupConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 16: launch extras that name a setting without the HE_Test_ prefix ask no stage server and change nothing. */
public class LaunchSettingsTest extends AppTest {
    @Test
    public void bareNamedSettingsAreNotApplied() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("GameFeatureLaunchStr", "pond_debug");
        extras.putBoolean("SDKCNEnabled", false);
        server.stageSigns = true;
        startGame(extras);

        // stageSigns is on, so a stage request would have been answered; none must have been made.
        assertFalse(server.requests.stream().anyMatch(request -> request.contains("/stage/")));
        assertEquals("", StartupConfig.getGameFeatureLaunchStr());
        assertTrue(StartupConfig.isSDKCNEnabled());
    }
}
