/*
 * Runs the app's real startup under Robolectric against a test server serving stubs/server/www,
 * playing the user's part until MainActivity's curView is an ApplicationActivity or 100 rounds
 * pass. Each round advances the main looper 100 ms, sleeps 50 ms of real time so worker threads
 * can post, then taps a visible agree or OK button in a showing dialog. Ten more rounds follow. It
 * then prints the visible view tree, any showing dialogs and the server's requests, and renders
 * the decor view to a PNG. main runs the same test through JUnitCore so it starts as a program.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on its host (Robolectric): the Application that the manifest names, then the
 * LAUNCHER activity with its launch intent; the main looper runs, and what is on screen is printed
 * and saved as target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDeviceContext.class, qualifiers = "zh-rCN-land")
public class Start {

    public static void main(String[] args) {
        // Exit code 0 only when every test in Start passed, so a script can check the outcome of
        // the start.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block so a failed start does not leave it running.
        StandInServer server = AppTest.serve(new File("stubs/server/www"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            System.out.println("[start] application: " + app.getClass().getName());
            // Done before the launcher activity is built, so the whole start runs with the
            // supplied device.
            ShadowDeviceContext.supplyDevice(app);
            // Resolving the launcher from the manifest's LAUNCHER intent, rather than naming a
            // class, starts whatever the manifest marks; a package without one gives null here and
            // the getComponent call below throws.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("[start] launch intent: " + launch);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() drives create, start, resume and visible in order, as the system does on
            // launch.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // The user's part: "Agree" in the policy dialog, "OK" when asked to download.
            for (int i = 0; i < 100 && !(view(activity) instanceof ApplicationActivity); i++) {
                // idleFor moves the paused main looper's clock forward and runs tasks due within
                // those 100 ms; the real sleep gives background threads time to post more.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // Agree is tried before OK on each dialog, and the inner scan stops after one
                    // tap so the next round sees the dialogs that tap produced.
                    if (dialog.isShowing() && (tap(dialog, "btnPolicyAgree") || tap(dialog, "btnOk"))) {
                        break;
                    }
                }
            }
            // About another second of looper time lets work posted after the switch to the game
            // view run before the screen is printed and saved.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("[start] on screen: " + activity.getClass().getName() + " showing " + view(activity));
            print(activity.getWindow().getDecorView(), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("[start] dialog:");
                    print(dialog.getWindow().getDecorView(), "  ");
                }
            }
            System.out.println("[start] server requests: " + server.requests);
            save(activity.getWindow().getDecorView(), new File("target/start.png"));
        } finally {
            server.stop();
        }
    }

    /** The view that MainActivity shows now, or null. */
    static Object view(Activity activity) throws Exception {
        // curView is private, so it is read by reflection; a rename of that field shows as
        // NoSuchFieldException here.
        Field field = MainActivity.class.getDeclaredField("curView");
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Taps the dialog's button of this id name, as a user does, if it is there. */
    static boolean tap(Dialog dialog, String idName) {
        Context context = dialog.getContext();
        // The id is looked up by its name in the dialog's own package resources at run time.
        View button = dialog.findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
        // A button that is present but not shown is skipped, since a user could not tap it either.
        if (button == null || !button.isShown()) {
            return false;
        }
        // Logs the label when the button is a TextView (Button is one), otherwise the id name.
        System.out.println("[start] tap \"" + (button instanceof TextView ? ((TextView) button).getText() : idName) + "\"");
        button.performClick();
        return true;
    }

    /**
     * Prints the visible views depth first, one line per view with its class name and, for text
     * views, its quoted text, indenting two more spaces per level. An invisible or gone view hides
     * its whole subtree.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * A view not yet laid out is 0 by 0, and createBitmap refuses a zero side, so each side is
     * raised to at least 1 pixel. The target directory must already exist, since FileOutputStream
     * does not create it.
     */
    static void save(View view, File file) throws Exception {
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + file);
    }
}
