/*
 * Checks the startup gate for a leftover simulated account. It writes a served config, a stored
 * consent, the sim-account flag and a file in the user data directory, then launches and expects a
 * dialog instead of the game view. Pressing the positive button must end the run by throwing
 * ExitException. After that the data directory and the flag are gone, and AppLifeTime.txt records
 * exactly one launch.
 */
package com.misarel.happyfish;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.jira.MainApplicationWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7, the simulator-account gate: when the last run used a simulated account (AppLifeTimeMgr's
 * isLastSimAccount) the game view is not entered; "clear data and quit" clears the user data and
 * the flag and ends the process.
 */
public class SimAccountGateTest extends AppTest {
    @Test
    public void lastSimAccountMustBeCleared() throws Exception {
        Files.write(new File(www, "resloc/config").toPath(), "{\"url\":\"none\",\"silence\":false,\"maxLv\":130}".getBytes());
        consentStored();
        AppLifeTimeMgr.s_setIsLastSimAccount(true);
        // "../data" is a data directory one level up from filesDir, next to it. sim.dat only makes
        // it non-empty, so the exists check after quitting means the directory was removed with
        // its contents.
        File userData = new File(MainApplicationWrapper.application.getFilesDir(), "../data");
        userData.mkdirs();
        Files.write(new File(userData, "sim.dat").toPath(), "simulated".getBytes());
        launch();
        waitFor("the gate", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上一次有模拟数据，请先清除数据", shadowOf(gate).getMessage().toString());
        assertFalse(screen() instanceof ApplicationActivity);

        try {
            // performClick and idle are expected never to return normally, because the quit path
            // surfaces as ExitException; reaching fail means the process kept going.
            gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            fail("the app went on");
        } catch (ExitException expected) {
        }
        assertFalse(userData.exists());
        assertFalse(AppLifeTimeMgr.getInstance().isLastSimAccount());
        // The lifetime file is read back from disk, so this checks that the cleared state was
        // written out and that this launch was counted once.
        assertTrue(new String(Files.readAllBytes(new File(MainApplicationWrapper.application.getFilesDir(), "AppLifeTime.txt").toPath()))
                .contains("\"launchCount\":1"));
    }
}
