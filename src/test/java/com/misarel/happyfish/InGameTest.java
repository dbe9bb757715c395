/*
 * Checks that MainActivity forwards lifecycle, focus and key events to the game view, using the
 * controller and the recorded native calls. The DAU count is taken as a baseline after DC starts.
 * A pause, a focus loss and a resume must add one DAU post and leave DC stopped until focus
 * returns. A back press must keep the game on screen, and willQuitGame must reach the engine's
 * quitGame.
 */
package com.misarel.happyfish;

import android.view.KeyEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 6, in the game: MainActivity forwards pause, resume, focus and back to the game view. Paused
 * and without focus, a resume counts the day's use but leaves DC stopped until the focus comes
 * back; back stays with the game, whose quit request ends in the engine's quitGame.
 */
public class InGameTest extends AppTest {
    @Test
    public void lifecycleAndBackAreForwarded() throws Exception {
        MainActivity activity = startGame(null);
        waitFor("DC running", () -> nativeCalls("process").size() == 1);
        // Earlier launches may already have posted DAU, so only the increase is checked.
        int dau = nativeCalls("tryToPostDAUInfoToDC").size();

        controller.pause();
        activity.onWindowFocusChanged(false);
        // Focus is still lost here, so the resume must not restart DC; process stays at 1.
        controller.resume();
        idle();
        assertEquals(dau + 1, nativeCalls("tryToPostDAUInfoToDC").size());
        assertEquals(1, nativeCalls("process").size());
        activity.onWindowFocusChanged(true);
        waitFor("DC resumed", () -> nativeCalls("process").size() == 2);

        // A full down-up pair, as a real back press makes, must not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(screen() instanceof ApplicationActivity);

        ApplicationActivity.willQuitGame(0);
        waitFor("the engine told to quit", () -> nativeCalls("quitGame").size() == 1);
    }
}
