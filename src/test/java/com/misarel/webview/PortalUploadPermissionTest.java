/*
 * Runs the upload field of the isFacebook "1" portal through three outcomes in order: refusal,
 * grant followed by a cancelled picker, and a rationale case that shows a notice. Every
 * onShowFileChooser call appends the page's answer to answers, so answers.get(n) is the reply to
 * the nth upload and null means no file. The second test checks PremissionHelper on its own.
 */
package com.misarel.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.misarel.webview.utils.Constants;
import com.misarel.webview.utils.PremissionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook build's portal (app 5001): its first tab is the Facebook page, and an upload needs
 * the storage permission first. Refused, the page gets no file; granted, the picker opens for
 * images, and cancelling it gives the page no file; refused for good, a notice leads to the app's
 * settings.
 */
public class PortalUploadPermissionTest extends PortalHost {
    @Test
    public void uploadWaitsForTheStoragePermission() throws Exception {
        EntryActivity portal = openPortal(gameView(launcherIntent()), "1");
        assertEquals(1, posted("/facebook/page.html").size());
        WebView page = page(portal);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

        chrome.onShowFileChooser(page, answers::add, accept("image/*"));
        // The permission is requested before any picker opens, and its request code routes the
        // result back to the waiting upload.
        ShadowActivity.PermissionsRequest request = shadowOf(portal).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        // Robolectric shows no permission dialog, so the result is delivered by hand.
        portal.onRequestPermissionsResult(request.requestCode, storage, refused);
        assertNull(answers.get(0));
        assertEquals(Constants.ALERT_PERMISSION_REFUSED_TIPS, ShadowToast.getTextOfLatestToast());

        chrome.onShowFileChooser(page, answers::add, accept("image/*"));
        portal.onRequestPermissionsResult(shadowOf(portal).getLastRequestedPermission().requestCode, storage, granted);
        // Once granted, this portal's picker is ACTION_GET_CONTENT, whereas the isFacebook "0"
        // portal in PortalUploadTest uses ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult picker = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // A cancel brings no data Intent, and the page is still answered, with null, as the second
        // answer.
        shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // Flagging only the write permission is enough: the page gets null at once, and a notice
        // appears before any button is pressed.
        shadowOf(portal.getPackageManager()).setShouldShowRequestPermissionRationale(storage[1], true);
        chrome.onShowFileChooser(page, answers::add, accept("image/*"));
        assertNull(answers.get(2));
        // Earlier starts are cleared, so the next started activity is the one the notice's button
        // sends.
        shadowOf(portal).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(portal).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + portal.getPackageName(), settings.getDataString());
    }

    /** The permission check asks again for a permission that the user refused once. */
    @Test
    public void checkAsksAgainAfterARefusal() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(read[0], true);
        // checkPremission returns 0 and still requests the permission, even though the rationale
        // flag is set.
        assertEquals(0, PremissionHelper.checkPremission(screen, read));
        assertArrayEquals(read, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
