/*
 * Follows two uploads on the isFacebook "0" portal through an ACTION_OPEN_DOCUMENT picker. Each
 * time the result Intent comes back with a content URI that the shadow ContentResolver serves. A
 * readable document reaches the page as one cache file with the same bytes and the name's
 * extension. A stream that throws on read gets the page null.
 */
package com.misarel.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: a page's upload field opens the document picker; the picked file is copied into the
 * app's cache and handed to the page; a file that cannot be read gives the page none.
 */
public class PortalUploadTest extends PortalHost {
    @Test
    public void uploadFieldHandsTheChosenFileToThePage() throws Exception {
        EntryActivity portal = openPortal(gameView(launcherIntent()), "0");
        WebView page = page(portal);
        // A one-slot array lets the lambda store the answer, since a captured local must be
        // effectively final.
        Uri[][] received = new Uri[1][];
        // true tells the WebView that the portal owns this request and will answer the callback.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> received[0] = uris, accept("image/*")));
        ShadowActivity.IntentForResult chooser = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());

        Uri photo = Uri.parse("content://picker/photo/7");
        ShadowContentResolver picker = shadowOf(portal.getContentResolver());
        picker.registerInputStream(photo, new ByteArrayInputStream("photo bytes".getBytes()));
        // The .jpg checked below can only come from this display name, because the content URI has
        // no extension.
        picker.setCursor(photo, named("photo.jpg"));
        shadowOf(portal).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, received[0].length);
        // The answered URI's path opens as a local file, so the page is handed the cached copy and
        // not the content URI.
        File copy = new File(received[0][0].getPath());
        assertTrue(copy.getName().endsWith(".jpg"));
        assertEquals("photo bytes", new String(Files.readAllBytes(copy.toPath())));

        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> received[0] = uris, accept("image/*"));
        chooser = shadowOf(portal).getNextStartedActivityForResult();
        Uri lost = Uri.parse("content://picker/photo/8");
        picker.registerInputStream(lost, new InputStream() {
            public int read() throws IOException { throw new IOException("unreadable"); }
        });
        picker.setCursor(lost, named("lost.jpg"));
        shadowOf(portal).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(lost));
        // null here means the callback ran again with null, overwriting the first upload's answer.
        assertNull(received[0]);
    }

    /** The document provider's answer for a picked document's display name. */
    private static BaseCursor named(String name) {
        return new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public boolean isNull(int column) { return false; }
            public String getString(int column) { return name; }
            public void close() { }
        };
    }
}
