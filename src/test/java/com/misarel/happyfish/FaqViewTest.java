package com.misarel.happyfish;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the game's FAQ and web pages (faq.FaqDialog). Links load in the dialog, back steps back,
 * weixin:// links go out to WeChat (with no app for them, nothing happens), Contact Us reaches the
 * game and closes; the web page has no FAQ header, and close closes it.
 */
public class FaqViewTest extends GameCallTest {
    private static final String FAQ = "http://127.0.0.1:18080/faq/index.html";
    private static final String Q1 = "http://127.0.0.1:18080/faq/q1.html";

    @Test
    public void faqAndWebPagesOpenStepBackAndClose() throws Exception {
        game();
        ApplicationActivity.showFaqView(FAQ);
        idle();
        WebView web = (WebView) inDialog("webViewFaq");
        assertEquals(FAQ, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(FAQ);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the link itself by loading it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, Q1));
        assertEquals(Q1, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(Q1);
        inDialog("btnFaqBack").performClick();
        assertEquals(FAQ, web.getUrl());
        client.shouldOverrideUrlLoading(web, "weixin://dl/chat");
        // game() already drained what the launch started, so this next started intent is the one
        // for the weixin link.
        Intent out = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://dl/chat", out.getDataString());
        // With activity checking on, an intent no app resolves cannot be started; the sinaweibo
        // link still returns true with nothing thrown. Checking is turned off again afterwards.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "sinaweibo://share"));
        shadowOf(game.getApplication()).checkActivities(false);
        // textView1 belongs to the FAQ header: visible here, INVISIBLE in the web view below.
        assertEquals(View.VISIBLE, inDialog("textView1").getVisibility());

        inDialog("btnFaqContactUs").performClick();
        idle();
        assertEquals(1, nativeCalls("onContactUsClicked").size());
        assertNull(inDialog("webViewFaq"));

        ApplicationActivity.showWebView("http://127.0.0.1:18080/event/page.html");
        idle();
        assertEquals("http://127.0.0.1:18080/event/page.html", shadowOf((WebView) inDialog("webViewFaq")).getLastLoadedUrl());
        // The id is the assertion message, so a failure names the view that is still visible.
        for (String id : new String[] {"textView1", "textView2", "textView3", "btnFaqBack", "btnFaqContactUs"}) {
            assertEquals(id, View.INVISIBLE, inDialog(id).getVisibility());
        }
        inDialog("btnFaqClose").performClick();
        idle();
        assertNull(inDialog("webViewFaq"));
    }
}
