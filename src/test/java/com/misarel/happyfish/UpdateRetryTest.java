/*
 * Damages the first of UpdateScreenTest's files on the test CDN while keeping its right bytes in
 * memory, then launches past consent and accepts the download. The test waits for an AlertDialog
 * whose message names the failed URL. It checks that the update screen is still up with some
 * progress and that the bad file was not stored. It then puts the right bytes back and presses
 * yes, after which the game starts and the file is on disk.
 */
package com.misarel.happyfish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4, a failed file: the CDN serves a file whose content does not match the MD5 in its name; it
 * is not kept, and the update screen asks to retry; once the CDN serves it right, "yes" retries and
 * the start goes on to the game.
 */
public class UpdateRetryTest extends AppTest {
    @Test
    public void aFileFailingItsCheckAsksToRetry() throws Exception {
        String bad = UpdateScreenTest.NEW_FILES[0];
        File served = new File(www, "cdn/" + bad);
        // Read before overwriting so the same file can be served correctly for the retry.
        byte[] right = Files.readAllBytes(served.toPath());
        Files.write(served.toPath(), "damaged on the way".getBytes());
        consentStored();
        MainActivity activity = launch();
        waitFor("the download question", () -> inDialog("btnOk") != null);
        inDialog("btnOk").performClick();

        waitFor("the retry question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(retry).getMessage().toString();
        // The message carries the full CDN URL of the damaged file, so the check ties the failure
        // to that file and not to its neighbour.
        assertTrue(message, message.contains("Unable to download http://127.0.0.1:18080/cdn/" + bad));
        assertTrue(screen() instanceof DynamicUpdateActivity);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), bad).exists());
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress() > 0);

        // Restored before the click, since the retry fetches the file from the CDN again.
        Files.write(served.toPath(), right);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForGame();
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), bad).exists());
    }
}
