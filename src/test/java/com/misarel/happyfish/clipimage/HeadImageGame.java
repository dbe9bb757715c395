/*
 * Shared start for the head-image tests. gameAsksForHeadImage launches the game, fills JniUtils
 * slots 0-7 and calls showClipImageView. It then returns the chooser dialog that call shows.
 * waitLate is the polling helper for callbacks posted with a delay, since the main looper's clock
 * must advance along with real time.
 */
package com.misarel.happyfish.clipimage;

import android.app.AlertDialog;
import android.os.Looper;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.utils.JniUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The head image tests' start: the game on screen asks for a head image (slots 0-7, showClipImageView). */
abstract class HeadImageGame extends AppTest {
    /** Slot 0: where the game wants the head image (the crop goes to this path + ".temp.jpg"). */
    final File head = new File(RuntimeEnvironment.getApplication().getFilesDir(), "head/42");
    /**
     * Set by gameAsksForHeadImage; subclasses read the activities the game started from it.
     */
    MainActivity game;

    AlertDialog gameAsksForHeadImage() throws Exception {
        game = startGame(null);
        // Slot order matters: 0 is the head path, 1 the user id "42" that appears in upload keys,
        // 2 the key used in the signed credential request, 3 the credential host, and 7 the
        // chooser's message.
        String[] slots = {head.getPath(), "42", "k", "127.0.0.1:18080/cos/sts", "storage?", "camera?", "denied", "Choose"};
        for (int i = 0; i < slots.length; i++) {
            JniUtils.setValue(i, slots[i]);
        }
        HeadClipImageController.showClipImageView();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits as waitFor does, letting the clock run too: the controller calls the game 200 ms late. */
    static void waitLate(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds of 50 ms looper time plus 50 ms real sleep, about 20 s of wall
        // time, before the assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
