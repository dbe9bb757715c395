/*
 * Walks one portal through its toolbar. A link the page follows is fetched through
 * ShadowPageWebView and enters the history, which shows the back button, and back returns to the
 * first entry without finishing. An apk link is passed to an outside activity, and close finishes
 * the portal.
 */
package com.misarel.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.misarel.happyfish.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: a link followed inside a page shows the back button, which goes back; a link to an apk
 * opens in a browser; close leaves.
 */
public class PortalBackTest extends PortalHost {
    @Test
    public void backGoesBackInThePageAndCloseLeaves() throws Exception {
        EntryActivity portal = openPortal(gameView(launcherIntent()), "0");
        WebView page = page(portal);
        View back = portal.findViewById(R.id.btn_back);
        assertEquals(View.INVISIBLE, back.getVisibility());
        // Calling the client directly plays the part of the page following a link, so the portal's
        // own override logic decides how it loads.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/fans/topic.html");
        idle();
        assertTrue(server.requests.contains("GET /fans/topic.html"));
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // Index 0 is the first tab's page, and the followed link was entry 1.
        assertEquals(0, page.copyBackForwardList().getCurrentIndex());
        assertFalse(portal.isFinishing());
        String apk = "http://127.0.0.1:18080/fish.apk"; // no stock browser here: another one opens it
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browse";
        // With checkActivities on, Robolectric throws on an intent that nothing resolves, so a
        // browser must be registered for the apk URI first.
        shadowOf(portal.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
        shadowOf(portal.getApplication()).checkActivities(true);
        // true means the portal took the apk link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, apk));
        assertEquals(apk, shadowOf(portal).getNextStartedActivity().getDataString());
        portal.findViewById(R.id.btn_close).performClick();
        assertTrue(portal.isFinishing());
    }
}
