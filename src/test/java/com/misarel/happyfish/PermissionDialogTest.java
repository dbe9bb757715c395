/*
 * Drives HePermissionManager's explained permission request three times in one game session and
 * checks each outcome through the recorded native calls. askAndAnswer shows the note, taps one of
 * its buttons, then feeds the system's answer. pass lets delayed posts run so the native report
 * arrives. settingsOpened drains the activity's queue of started intents. The native-call list
 * only grows during the test, so each check reads the next index: the first denial gives entry 0,
 * the second adds entry 1 and a settings launch, and the grant adds entry 2.
 */
package com.misarel.happyfish;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.misarel.happyfish.permission.HePermissionManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4 with the explanation first (custom style, layout account_permission): a first denial
 * without further prompts goes back to native afterCheckPermissionShowSystemDlg(false); the second
 * is counted (native DC), goes back false too and opens the app's settings; through the close button a grant comes back true.
 */
public class PermissionDialogTest extends InGameHost {
    /**
     * The same one-element array is the permission list for every request in this test.
     */
    private final String[] camera = {Manifest.permission.CAMERA};
    /**
     * Set at the start of the test; settingsOpened reads started activities from this activity.
     */
    private MainActivity game;

    @Test
    public void deniedTwiceLeadsToTheSettings() throws Exception {
        game = startGame();
        askAndAnswer("btnPermissionConfirm", PackageManager.PERMISSION_DENIED);
        // Gives the delayed report to native 200 ms of device time before the wait below polls for
        // it.
        pass(200);
        waitFor("native told", () -> nativeCalls("afterCheckPermissionShowSystemDlg").size() == 1);
        assertEquals("[native] HePermissionManager.afterCheckPermissionShowSystemDlg(false)",
                nativeCalls("afterCheckPermissionShowSystemDlg").get(0));
        // Besides checking, this drains the queue, so the check after the second denial sees only
        // activities started since this point.
        assertFalse(settingsOpened());

        askAndAnswer("btnPermissionConfirm", PackageManager.PERMISSION_DENIED);
        assertTrue(settingsOpened());
        waitFor("the denial counted", () -> nativeCalls("postMatrixInfoToDC").toString().contains("permission_open, open_in_system"));
        pass(200);
        waitFor("native told", () -> nativeCalls("afterCheckPermissionShowSystemDlg").size() == 2);
        assertEquals("[native] HePermissionManager.afterCheckPermissionShowSystemDlg(false)",
                nativeCalls("afterCheckPermissionShowSystemDlg").get(1));

        askAndAnswer("btnPermissionClose", PackageManager.PERMISSION_GRANTED);
        pass(200);
        waitFor("native told", () -> nativeCalls("afterCheckPermissionShowSystemDlg").size() == 3);
        assertEquals("[native] HePermissionManager.afterCheckPermissionShowSystemDlg(true)",
                nativeCalls("afterCheckPermissionShowSystemDlg").get(2));
    }

    private boolean settingsOpened() {
        boolean opened = false;
        // Pops queued started intents until none is left, so each call consumes them; the result
        // is true if any one of them carried the app-details settings action.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            opened |= "android.settings.APPLICATION_DETAILS_SETTINGS".equals(started.getAction());
        }
        return opened;
    }

    /** The game asks with a note; the player taps a button of the note, the system answers. */
    private void askAndAnswer(String button, int answer) {
        HePermissionManager.checkPermissionAndShowSystemDlgThenRequest("The camera takes your head photo", camera);
        // Runs the main looper so the posted dialog exists before inDialog looks it up.
        idle();
        assertEquals("The camera takes your head photo", ((TextView) inDialog("lblPermissionContent")).getText().toString());
        inDialog(button).performClick();
        idle();
        // The answer is fed only after the tap has been idled, so the request that the tap starts
        // is already pending when it is answered.
        answerPermissions(game, answer);
        idle();
    }
}
