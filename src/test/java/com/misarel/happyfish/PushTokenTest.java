/*
 * Sets the EMUI level property and a test token in HmsInstanceId, starts the game, and waits until
 * PushCtl's walk through the channels stores that token in push_info under token, with huawei as
 * tokenType.
 */
package com.misarel.happyfish;

import android.content.SharedPreferences;

import com.huawei.hms.aaid.HmsInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;

/**
 * Job 3, push token: on a Huawei device (EMUI API level 21) where HMS Core hands out a token, the
 * game start's PushCtl tries its channels in order; the Huawei one fits this package, gets the
 * token and PushCtl stores it with its channel's name.
 */
public class PushTokenTest extends InGameHost {
    @Test
    public void huaweiChannelGetsTheTokenAndItIsStored() throws Exception {
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        HmsInstanceId.setTestToken("hms-token-1");
        startGame();
        SharedPreferences pushInfo = RuntimeEnvironment.getApplication().getSharedPreferences("push_info", 0);
        // The token is stored off the test's own path, so the test polls for the key before
        // reading both values.
        waitFor("the token stored", () -> pushInfo.contains("token"));
        assertEquals("hms-token-1", pushInfo.getString("token", null));
        assertEquals("huawei", pushInfo.getString("tokenType", null));
    }
}
