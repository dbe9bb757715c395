/*
 * Starts the game with a HE_Test_ feature string in the launch extras while the test server does
 * not approve the stage check. It then checks three things: the check request went out with uid
 * and time, the feature string stayed empty, and nothing listens on port 2100.
 */
package com.misarel.happyfish;

import android.os.Bundle;

import com.misarel.happyfish.config.StartupConfig;

import org.junit.Test;

import java.net.ConnectException;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Issues 16, 19: a HE_Test_ launch setting (the intent parcelled) is not applied when the stage server does not sign,
 *  and no FTP server starts; the game still starts. */
public class StageRefusedTest extends AppTest {
    @Test
    public void settingsWaitForTheStageServer() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("HE_Test_GameFeatureLaunchStr", "pond_debug");
        startGame(extras);

        assertTrue(server.posts.stream().anyMatch(post -> post.path.startsWith("/stage/toolCheck.jsp?uid=test.user&time=")));
        assertEquals("", StartupConfig.getGameFeatureLaunchStr());
        // Connecting is the probe: a refused connection is the pass, and any accepted socket fails
        // the test.
        try (Socket socket = new Socket("127.0.0.1", 2100)) {
            fail("an FTP server answers on port 2100");
        } catch (ConnectException expected) {
            // no FTP server started
        }
    }
}
