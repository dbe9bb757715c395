/*
 * Makes every page the portal loads a real request to the test server, whose log the tests
 * inspect, before Robolectric's own bookkeeping runs. loadUrl and postUrl both go through request
 * first, and the static flag records the debugging setting across instances.
 */
package com.misarel.webview;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The host's page loading for android.webkit.WebView, which Robolectric leaves out: a page is
 * requested from its server (GET, or POST with the body given to postUrl), enters the history, and
 * the clients hear that it started and finished.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /** What the program last set for web contents debugging. */
    static boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        // The platform call is static, so the value is kept in a static field that PortalTabsTest
        // reads and this class never resets.
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        request(url, null);
        super.loadUrl(url, headers);
    }

    @Implementation
    protected void postUrl(String url, byte[] body) {
        request(url, body);
        super.loadUrl(url, null);
    }

    /** Asks the server for the page, puts it in the history and has its load reported. */
    private void request(String url, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Reading the response code sends the request. Its value is ignored, so a 404 page
            // still counts as loaded.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // An unreachable server fails the test at once instead of leaving a page that never
            // finishes.
            throw new IllegalStateException("page " + url, e);
        }
        pushEntryToHistory(url);
        performSuccessfulPageLoadClientCallbacks();
    }
}
