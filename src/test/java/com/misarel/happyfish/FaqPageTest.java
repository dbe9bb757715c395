/*
 * Opens FaqDialog.showDialog with zh_CN after a launch and checks the FAQ address it loads. A link
 * followed through its WebViewClient must load in the same WebView. Contact Us must dismiss the
 * dialog and produce one native onContactUs call.
 */
package com.misarel.happyfish;

import android.webkit.WebView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, the other FAQ dialog (FaqDialog.showDialog): the FAQ address built from the server host,
 * the platform and the language; links stay in the dialog; Contact Us closes it and reaches the game.
 */
public class FaqPageTest extends GameCallTest {
    @Test
    public void faqPageOpensFromTheSettings() throws Exception {
        game();
        FaqDialog.showDialog("zh_CN");
        idle();
        WebView web = (WebView) inDialog("webViewFAQ");
        assertEquals("http://127.0.0.1:18080/faq/faq.jsp?platform=cnsa&language=zh_CN", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/faq/q1.html");
        assertEquals("http://127.0.0.1:18080/faq/q1.html", shadowOf(web).getLastLoadedUrl());

        inDialog("btnContactUs").performClick();
        // glDone lets anything the click queued on the GL thread run before the dialog and the
        // native lines are checked.
        glDone();
        assertNull(inDialog("webViewFAQ"));
        assertEquals(1, nativeCalls("onContactUs").size());
    }
}
