package com.misarel.happyfish;

import android.os.Bundle;

import com.misarel.happyfish.config.StartupConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 16: a HE_Test_ launch setting is not applied when the stage server does not sign; the game still starts. */
public class StageRefusedTest extends AppTest {
    @Test
    public void settingsWaitForTheStageServer() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("HE_Test_GameFeatureLaunchStr", "pond_debug");
        startGame(extras);

        assertTrue(server.posts.stream().anyMatch(post -> post.path.startsWith("/stage/toolCheck.jsp?uid=test.user&time=")));
        assertEquals("", StartupConfig.getGameFeatureLaunchStr());
    }
}
