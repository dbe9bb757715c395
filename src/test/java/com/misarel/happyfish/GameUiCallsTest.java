/*
 * Drives the game's static UI calls from the test thread and the GL thread, then checks the result
 * on the main looper after idle(). changeToast must reuse one Toast object and only change its
 * text. The private showWaitingDlg is reached by reflection and must never stack a second dialog,
 * even when asked twice from the GL thread before the UI thread runs. Network state follows the
 * ConnectivityManager shadow. getUserLevel returns a cached value and asks native for a refresh on
 * the GL thread.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, what the game shows and asks: toasts (changeToast keeps one toast), the waiting dialog
 * (one at a time, not cancelable), the network state and the user level (answered from the last
 * refresh that the game's native side made on its thread).
 */
public class GameUiCallsTest extends GameCallTest {
    @Test
    public void toastsWaitingDialogNetworkAndLevel() throws Exception {
        game();
        ApplicationActivity.showToast("已保存");
        idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        ApplicationActivity.changeToast("下载 10%");
        idle();
        Toast first = ShadowToast.getLatestToast();
        ApplicationActivity.changeToast("下载 20%");
        idle();
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("下载 20%", ShadowToast.getTextOfLatestToast());

        // showWaitingDlg is private, so it is looked up with getDeclaredMethod and made
        // accessible; invoke(null) works because it is static.
        Method showWaiting = ApplicationActivity.class.getDeclaredMethod("showWaitingDlg");
        showWaiting.setAccessible(true);
        showWaiting.invoke(null);
        idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        assertFalse(shadowOf(waiting).isCancelable());
        // A second call while one dialog shows must leave that same dialog as the latest, which
        // assertSame checks.
        showWaiting.invoke(null);
        idle();
        assertSame(waiting, ShadowDialog.getLatestDialog());
        ApplicationActivity.dismissWaitingDlg();
        idle();
        assertFalse(waiting.isShowing());
        // Asked twice on the GL thread before the UI thread runs, it still shows one dialog, which dismiss closes.
        game.runOnGLThread(() -> {
            try {
                showWaiting.invoke(null);
                showWaiting.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // glDone waits for the queued GL runnable; the dismiss after it must close whatever the
        // two calls created.
        glDone();
        ApplicationActivity.dismissWaitingDlg();
        idle();
        // Every dialog ever shown is checked, so a second ProgressDialog left open would fail
        // here.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }

        assertTrue(ApplicationActivity.isNetworkConnected());
        // A null active network is what makes isNetworkConnected answer false.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ApplicationActivity.isNetworkConnected());

        // The first call queues refreshUserDataLevel on the GL thread, and glDone lets it run; the
        // second call then answers 0 from that refresh.
        ApplicationActivity.getUserLevel();
        glDone();
        assertEquals(1, nativeCalls("refreshUserDataLevel").size());
        assertEquals(0, ApplicationActivity.getUserLevel());
    }
}
