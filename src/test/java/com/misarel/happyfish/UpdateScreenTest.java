/*
 * Launches past consent with two base files missing. It expects DynamicUpdateActivity with its
 * download question and a progress bar at zero, then accepts and waits for the game. At the end
 * the bar is at its maximum and the percent label reads that maximum followed by "%". Each file
 * was requested from /cdn/, and its stored bytes hash to the MD5 written in its name.
 */
package com.misarel.happyfish;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 4, update screen: the answer lists base files the device lacks; DynamicUpdateActivity asks
 * (the device is on a mobile network), downloads them from the CDN with progress, checks each
 * against the MD5 in its name and goes on to the game.
 */
public class UpdateScreenTest extends AppTest {
    /**
     * Shared with UpdateRetryTest, which damages the first entry. In each name the expected MD5 is
     * the part between the first and second dot.
     */
    static final String[] NEW_FILES = {"assets/ui/bg.f3a211999acb737f63e921a30324f8b9.txt",
            "assets/ui/fish.c9070bbfbe83522f7a54ed3ad9267e2b.txt"};

    @Test
    public void missingBaseFilesAreDownloadedAndChecked() throws Exception {
        consentStored();
        MainActivity activity = launch();
        waitFor("the download question", () -> inDialog("btnOk") != null);
        assertTrue(screen() instanceof DynamicUpdateActivity);
        ProgressBar progress = activity.findViewById(R.id.progressBar1);
        TextView percent = activity.findViewById(R.id.txtPercent);
        assertEquals(0, progress.getProgress());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : NEW_FILES) {
            // Checked before the download so the existence checks at the end prove the files came
            // from this run.
            assertTrue(name, !new File(files, name).exists());
        }

        inDialog("btnOk").performClick();
        waitForGame();
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(progress.getMax() + "%", percent.getText().toString());
        for (String name : NEW_FILES) {
            assertTrue(server.requests.contains("GET /cdn/" + name));
            File file = new File(files, name);
            // For assets/ui/bg.<md5>.txt, index 1 of the dot split is the MD5 part; a dot earlier
            // in the path would move it.
            assertEquals(name.split("\\.")[1], ResourceBootstrapTest.md5(Files.readAllBytes(file.toPath())));
        }
    }
}
