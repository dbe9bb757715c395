/*
 * Base for the tests that run inside the game, built on AppTest's launch and its server. startGame
 * sets the DC interval extra and has the server sign the stage answer, so the setting takes
 * effect. The helpers read what was posted, move the main looper's clock, and hand an activity the
 * system's answer to a permission request in the form Android uses.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the game's calls share: the game entered with the consent stored. */
public abstract class InGameHost extends AppTest {
    /** Launches into the game view (no update due), DC sending every second (a launch setting, signed by the stage server). */
    protected MainActivity startGame() throws Exception {
        Bundle extras = new Bundle();
        // The HE_Test_ prefix marks a launch setting; a value of 1 makes DC send every second.
        extras.putInt("HE_Test_DCSendInterval", 1);
        // Without a signed stage answer the launch setting is not applied.
        server.stageSigns = true;
        return startGame(extras);
    }

    /** Whether what was posted to this path of the stand-in server contains the text. */
    protected boolean postedContains(String path, String text) {
        try {
            // A failed read becomes an AssertionError, so callers can use this in waitFor lambdas.
            return posted(path).toString().contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets this much of the host's clock pass, so that what was posted with a delay comes due. */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The system's answer to the activity's pending permission request, given back as Android does. */
    protected static void answerPermissions(Activity activity, int... results) {
        Intent asked;
        // Other started activities may be queued ahead, so they are drained until the
        // permission-request intent comes up.
        do {
            asked = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction()));
        // Names are those last requested and results are in the same order, e.g. one CAMERA with
        // PERMISSION_GRANTED.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
    }
}
