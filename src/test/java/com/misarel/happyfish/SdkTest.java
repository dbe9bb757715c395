/*
 * Base for the tests that drive external SDK flows. Its helpers advance the main looper in 100 ms
 * steps while also sleeping briefly in real time, so posts delayed on the device clock and work on
 * background threads can both progress. startNext turns the last recorded start request into a
 * live, set-up activity.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the pay, sign-in, share and certification tests share: the game view, Android's start of
 * the activity that the program (or WeChat on its behalf) asked for, and time passing so that the
 * program's delayed posts to the game thread run.
 */
public abstract class SdkTest extends AppTest {
    /** Launches the app (consent given before, no update due) and waits for the game view. */
    protected MainActivity game() throws Exception {
        return startGame(null);
    }

    /** Starts the activity last asked for, as Android does; null if none was. */
    protected static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent with no component cannot be mapped to a class here, so it counts as none, the
        // same as an empty queue.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets time pass until the native stand-in has printed count calls of this name. */
    protected List<String> awaitNative(String name, int count) throws InterruptedException {
        // Gives up after 20 s of real time and returns whatever was recorded, so callers must
        // check the count themselves.
        long end = System.currentTimeMillis() + 20000;
        while (nativeCalls(name).size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return nativeCalls(name);
    }

    /** Lets this much time pass on the device's clock. */
    protected static void pass(long millis) throws InterruptedException {
        // Rounds up to whole 100 ms steps: 250 runs three steps, 300 ms in all; 0 runs none.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep lets background threads run between looper steps.
            Thread.sleep(10);
        }
    }
}
