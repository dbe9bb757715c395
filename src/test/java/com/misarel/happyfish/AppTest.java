/*
 * Gives every Robolectric test class of the app a shared host. Before each test it copies
 * stubs/server/www into a fresh temporary folder and starts a StandInServer on that copy. It also
 * prepares the device context, tees System.out into an in-memory buffer and installs a
 * SecurityManager that turns System.exit into ExitException. Subclasses drive the app with launch,
 * startGame and waitFor, then inspect results through screen, inDialog, posted and nativeCalls,
 * which read the server's recorded posts and the captured output. stopHost undoes the stdout and
 * security manager swaps and stops the server, so each test begins from its own copy of the pages.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test of the program needs from its host: the device's class loader (native stand-in),
 * the stand-in server on this machine serving a copy of stubs/server/www, the lines that the
 * native stand-in prints, and System.exit seen instead of ending the JVM. Surefire gives each test
 * class a JVM of its own, as a device gives each launch a process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceContext.class, qualifiers = "zh-rCN-land")
public abstract class AppTest {
    /** Thrown in place of System.exit. */
    public static class ExitException extends SecurityException {
        /**
         * Extends SecurityException so it leaves System.exit the way a veto from checkExit does;
         * the message carries the status, e.g. "exit 0".
         */
        ExitException(int status) {
            super("exit " + status);
        }
    }

    protected StandInServer server;
    protected File www;
    protected ActivityController<MainActivity> controller;
    /**
     * Everything written to System.out since startHost; nativeCalls scans it, and TeeStream writes
     * to it from whatever thread prints.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The console stream as it was before startHost, kept so stopHost can restore it and so
     * printed output still reaches the console.
     */
    private PrintStream stdout;

    @Before
    public void startHost() throws Exception {
        // A fresh temporary copy per test, so tests that write files into www (startGame, page)
        // never change stubs/server/www itself.
        www = Files.createTempDirectory("www").toFile();
        copy(new File("stubs/server/www"), www);
        server = serve(www);
        // Done before any launch, because launch builds MainActivity on this same application.
        ShadowDeviceContext.supplyDevice(RuntimeEnvironment.getApplication());
        stdout = System.out;
        // Autoflush true pushes each println through TeeStream at once, so printed is current
        // whenever nativeCalls reads it.
        System.setOut(new PrintStream(new TeeStream(stdout, printed), true));
        // checkExit vetoes every System.exit by throwing ExitException, so code that ends the
        // process hands control back to the test. checkPermission is left empty so the manager
        // denies nothing else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    /** Starts the stand-in server on this folder, waiting while another run still holds the port. */
    static StandInServer serve(File root) throws Exception {
        // Retries on BindException every 100 ms; once i reaches 600 the last failure is rethrown,
        // so the wait is about 600 × 100 ms = 60 s. Any other exception from the constructor
        // propagates at once.
        for (int i = 0; ; i++) {
            try {
                return new StandInServer(root);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopHost() {
        // Puts back the default security manager and the console stream before stopping the
        // server, so later test classes run with normal exit behaviour.
        System.setSecurityManager(null);
        System.setOut(stdout);
        server.stop();
    }

    /** Starts MainActivity with the launch intent, as the launcher does, and lets the main looper run. */
    protected MainActivity launch() {
        return launch(null);
    }

    /** The same, with these extras in the launch intent (launch settings, see StartupConfig.update),
     *  the intent parcelled as from another process. */
    protected MainActivity launch(Bundle extras) {
        // Resolves the package's MAIN/LAUNCHER activity from the manifest, giving the same intent
        // the launcher fires.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        Parcel parcel = Parcel.obtain(); // as the system delivers it from another process
        launch.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the parcel back yields a new Intent built from its bytes, so MainActivity never
        // shares the test's Bundle objects, and an extra that cannot be parcelled fails here.
        launch = Intent.CREATOR.createFromParcel(parcel);
        // Recycled only after createFromParcel has read everything it needs.
        parcel.recycle();
        // setup drives create, start, postCreate, resume and visible; idle then runs what those
        // steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    /** Launches with these extras into the game view: the consent stored, no update due. */
    protected MainActivity startGame(Bundle extras) throws Exception {
        // Overwrites resloc/config in this test's www copy before the launch reads it; this is
        // what the method's doc calls no update due.
        Files.write(new File(www, "resloc/config").toPath(), "{\"url\":\"none\",\"silence\":false,\"maxLv\":130}".getBytes());
        consentStored();
        MainActivity activity = launch(extras);
        waitForGame();
        return activity;
    }

    /** The privacy consent as an earlier launch's "Agree" stored it. */
    protected static void consentStored() {
        com.misarel.happyfish.permission.AccountPrivacyMgr.getInstance().setAgreePolicy();
    }

    /** Waits until MainActivity shows the game view. */
    protected void waitForGame() throws InterruptedException {
        waitFor("the game view", () -> screen() instanceof ApplicationActivity);
    }

    /** The screen that MainActivity shows now (its current ActivityViewBase), or null. */
    protected Object screen() {
        try {
            // Read reflectively because curView is private to MainActivity; a renamed field fails
            // the test with AssertionError instead of returning null.
            Field field = MainActivity.class.getDeclaredField("curView");
            field.setAccessible(true);
            return field.get(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view of this id name in the latest shown dialog that has one, or null. */
    protected static View inDialog(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the most recently shown dialog backwards and skips dismissed ones, so once a
        // dialog closes its views are no longer found and the result is null.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The bodies, URL-decoded, of what was posted to this path of the stand-in server. */
    protected List<String> posted(String path) throws Exception {
        List<String> bodies = new ArrayList<>();
        for (StandInServer.Post post : server.posts) {
            // Matches the exact path or the path followed by a query string, so posted("/a") takes
            // "/a?x=1" but not "/ab".
            if (post.path.equals(path) || post.path.startsWith(path + "?")) {
                // The body is first read as UTF-8 text, then form-URL-decoded, e.g. "a%3D1+b"
                // becomes "a=1 b".
                bodies.add(URLDecoder.decode(new String(post.body, "UTF-8"), "UTF-8"));
            }
        }
        return bodies;
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 20 s of wall time, idling the main looper on each 20 ms turn so
        // callbacks posted from background threads run. fail throws, so the method returns
        // normally only when the condition held.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The lines that the native stand-in printed for calls of this name. */
    protected List<String> nativeCalls(String name) {
        List<String> calls = new ArrayList<>();
        // Keeps lines starting "[native] " that contain "." + name + "(", so
        // nativeCalls("quitGame") matches "ApplicationActivity.quitGame()" but not
        // "ApplicationActivity.willQuitGame(". trim also drops a trailing carriage return.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("[native] ") && line.contains("." + name + "(")) {
                calls.add(line.trim());
            }
        }
        return calls;
    }

    private static void copy(File from, File to) throws Exception {
        // listFiles returns null when from is missing or is not a folder; then nothing is copied.
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    /**
     * Sends every byte both to the original console stream and to the capture buffer. The buffer
     * write holds b's lock for the whole call, so the bytes of one write call stay together when
     * several threads print.
     */
    private static class TeeStream extends java.io.OutputStream {
        private final PrintStream a;
        private final ByteArrayOutputStream b;

        TeeStream(PrintStream a, ByteArrayOutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) {
            a.write(c);
            synchronized (b) {
                b.write(c);
            }
        }

        @Override
        public void write(byte[] bytes, int off, int len) {
            // Overridden so whole arrays pass through in one call instead of OutputStream's
            // byte-by-byte default.
            a.write(bytes, off, len);
            synchronized (b) {
                b.write(bytes, off, len);
            }
        }
    }
}
