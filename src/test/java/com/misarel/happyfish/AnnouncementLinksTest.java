/*
 * Opens the announcement on an activity page, then calls the WebView client's handlers directly to
 * check each link rule in turn. Loads happen on the page's own schedule, so each check waits
 * briefly before reading the last loaded URL. Native calls are counted only after glDone. Finally
 * the test reopens the dialog to show that the back key closes it.
 */
package com.misarel.happyfish;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The announcement's link rules: happyfishurl:// links load as http://; other sites' links open in
 * the browser; a result link goes to the game once and the page returns to the activity's main.jsp;
 * a load error closes the announcement and asks the game for its network error dialog; back closes it.
 */
public class AnnouncementLinksTest extends GameCallTest {
    private static final String MAIN = "http://127.0.0.1:18080/activity/main.jsp?uid=7";

    @Test
    public void linksAreRewrittenAndResultsReachTheGameOnce() throws Exception {
        game();
        ApplicationActivity.showAnnouncementView(MAIN);
        idle();
        WebView web = (WebView) inDialog("webViewAD");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        later(100);
        assertEquals(MAIN, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "happyfishurl://127.0.0.1:18080/activity/detail.html"));
        later(100);
        assertEquals("http://127.0.0.1:18080/activity/detail.html", shadowOf(web).getLastLoadedUrl());
        // The client also handles links to other sites itself: the web view stays on the detail
        // page and the link leaves as an activity intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/news.html"));
        later(100);
        assertEquals("http://127.0.0.1:18080/activity/detail.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://www.example.com/news.html", shadowOf(game).getNextStartedActivity().getDataString());

        String result = "happyfishurl://127.0.0.1:18080/activity/result.jsp?isResult=1&reward=gold%20x2";
        // These are two distinct String objects with the same text, so the single native call
        // shows that duplicates are detected by content, not by reference.
        client.shouldOverrideUrlLoading(web, new String(result));
        client.shouldOverrideUrlLoading(web, new String(result));
        later(100);
        assertEquals(MAIN, shadowOf(web).getLastLoadedUrl());
        glDone();
        assertEquals(1, nativeCalls("willAnnouncementDialogLoadUrl").size());
        String line = nativeCalls("willAnnouncementDialogLoadUrl").get(0);
        // The parameters reach the game decoded ("gold x2"), while fullurl keeps the link in its
        // encoded form.
        assertTrue(line, line.contains("isResult=1") && line.contains("reward=gold x2")
                && line.contains("fullurl=http://127.0.0.1:18080/activity/result.jsp?isResult=1&reward=gold%20x2"));

        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", MAIN);
        // The dialog closes some time after the error, so the test waits for the flag instead of
        // going idle once.
        waitFor("closed on the error", () -> !ApplicationActivity.isAnnouncementViewRunning());
        glDone();
        assertEquals(1, nativeCalls("showNetErrorDialog").size());

        ApplicationActivity.showAnnouncementView(MAIN);
        idle();
        assertTrue(ApplicationActivity.isAnnouncementViewRunning());
        // The back key is delivered to the dialog itself.
        ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(ApplicationActivity.isAnnouncementViewRunning());
    }
}
