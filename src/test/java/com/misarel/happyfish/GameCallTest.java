/*
 * Base for tests that need the game view up: game() launches with consent stored and no update due
 * and keeps the activity in game. The helpers let time pass on the main looper, wait for the GL
 * thread's queue, call JavaScript bridge methods the way a page would, and write or fetch pages in
 * the StandInServer's folder.
 */
package com.misarel.happyfish;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tests of what the game calls while its view is up (issue 6): the game view, reached from a cold launch. */
public abstract class GameCallTest extends AppTest {
    protected MainActivity game;

    /** Launches with the consent stored and no update due, and waits for the game view. */
    protected MainActivity game() throws Exception {
        game = startGame(null);
        // Drains every intent the launch started, so a later getNextStartedActivity returns only
        // what the test itself caused.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // what the launch started is not the test's
        }
        return game;
    }

    /** Lets this much of the main looper's time pass. */
    protected static void later(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until what was queued on the game's GL thread so far has run. */
    protected void glDone() throws InterruptedException {
        // The countdown is queued behind what is already on the GL thread; await fails the test
        // after 20 s, and idle then runs any main-thread work those tasks posted.
        CountDownLatch done = new CountDownLatch(1);
        game.runOnGLThread(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        idle();
    }

    /** Calls a method of a JS bridge object as a page's script does: only @JavascriptInterface methods are reachable. */
    protected static void js(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones included. The first with this name,
        // argument count and annotation is invoked, so an unannotated method of the same shape is
        // never reached; when nothing matches, the test fails.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        fail("no JavaScript method " + name + " with " + args.length + " arguments");
    }

    /** Puts a page in the stand-in server's folder. */
    protected void page(String path, String html) throws Exception {
        File file = new File(www, path);
        // Creates missing parent folders so nested paths such as event/page.html can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), html.getBytes("UTF-8"));
    }

    /** What the stand-in server answers for this URL. */
    protected static String fetch(String url) throws Exception {
        // For an HTTP URL, openStream throws on an error status such as 404, so a missing page
        // fails the test instead of returning an error body.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
