/*
 * Serves a page, lets the game open the announcement with an empty address, and checks the
 * dialog's width and loaded content. It then calls the page's bridge methods as script would. The
 * first openFriendsSelector must close the dialog, and every call, including those made after
 * closing, must be recorded once on the native side.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the game opens the announcement (default address from the settings, on the stand-in
 * server); the page's gameInterface bridge reaches the game's natives and closes the announcement.
 */
public class AnnouncementTest extends GameCallTest {
    @Test
    public void pageIsShownAndItsBridgeReachesTheGame() throws Exception {
        page("announce/index.html", "<html><body>公告</body></html>");
        game();
        ApplicationActivity.showAnnouncementView("");
        idle();
        assertTrue(ApplicationActivity.isAnnouncementViewRunning());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog window is sized to getWebViewWidth.
        assertEquals(ApplicationActivity.getWebViewWidth(), dialog.getWindow().getAttributes().width);
        WebView web = (WebView) inDialog("webViewAD");
        later(100);
        // Fetching the loaded URL proves the content came from the served file.
        assertEquals("<html><body>公告</body></html>", fetch(shadowOf(web).getLastLoadedUrl()));

        Object bridge = shadowOf(web).getJavascriptInterface("gameInterface");
        // The last argument is JSON text, and the game receives it as a map, printed as
        // {gift=pearl}.
        js(bridge, "openFriendsSelector", "invite7", "邀请好友", "一起来钓鱼", "{\"gift\":\"pearl\"}");
        waitFor("the announcement closed", () -> !ApplicationActivity.isAnnouncementViewRunning());
        assertFalse(dialog.isShowing());
        // Without the JSON argument, the native receives null in its place.
        js(bridge, "openFriendsSelector", "invite8", "d", "i");
        js(bridge, "share", "标题", "描述", "http://127.0.0.1:18080/share.html");
        js(bridge, "openWeixin");
        glDone();
        assertEquals("[native] AnnouncementDialog.openFriendsSelector(invite7, 邀请好友, 一起来钓鱼, {gift=pearl})", nativeCalls("openFriendsSelector").get(0));
        assertEquals("[native] AnnouncementDialog.openFriendsSelector(invite8, d, i, null)", nativeCalls("openFriendsSelector").get(1));
        assertEquals("[native] AnnouncementDialog.share(标题, 描述, http://127.0.0.1:18080/share.html)", nativeCalls("share").get(0));
        assertEquals(1, nativeCalls("openWeixin").size());
    }
}
