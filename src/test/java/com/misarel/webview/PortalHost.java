/*
 * Shared setup for the portal tests. It installs the WebView and TabHost shadows, keeps the X5 SDK
 * off its servers before each test, and brings MainActivity up to the game view. It then fills the
 * JniUtils slots and calls showFaqSdk, so EntryActivity can be built from the captured intent.
 * Call gameView before openPortal, because openPortal reads the next activity started by that
 * game.
 */
package com.misarel.webview;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.ShadowDeviceContext;
import com.misarel.happyfish.faq.FaqSdkController;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The way into the portal: the game view's call, with the user's facts in JniUtils slots. */
@Config(shadows = {ShadowDeviceContext.class, ShadowPageWebView.class, ShadowPlatformTabHost.class,
        ShadowPlatformTabHost.PlatformTabSpec.class})
public abstract class PortalHost extends AppTest {

    /**
     * The network is this machine's: the X5 SDK is told, as its settings allow a host, to ask its
     * servers for no X5 core and to send them no reports. Without a core it runs on android.webkit.
     */
    @Before
    public void noX5Requests() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("SET_SENDREQUEST_AND_UPLOAD", "false");
        QbSdk.initTbsSettings(settings);
    }

    /** The launcher's start of the program. */
    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the program with this intent (consent given, no update due) and brings it to the game view. */
    protected MainActivity gameView(Intent start) throws Exception {
        // The config is rewritten before each build, so MainActivity never starts with one left by
        // an earlier test.
        Files.write(new File(www, "resloc/config").toPath(), "{\"url\":\"none\",\"silence\":false,\"maxLv\":130}".getBytes());
        consentStored();
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        waitForGame();
        return controller.get();
    }

    /** The game's showFaqSdk for user 1001 (isFacebook "0" or "1"), and the portal it starts. */
    protected EntryActivity openPortal(MainActivity game, String isFacebook) {
        // Slot 0 carries the uid that the tests read back as 1001, and slot 4 carries isFacebook.
        // The last four slots are empty.
        String[] slots = {"1001", "Fish", "21", "en", isFacebook, "0", "", "", "", ""};
        for (int i = 0; i < slots.length; i++) {
            JniUtils.setValue(i, slots[i]);
        }
        FaqSdkController.showFaqSdk();
        idle();
        // Robolectric does not start the portal itself: the intent showFaqSdk sent is captured
        // here and replayed through buildActivity, so its extras reach EntryActivity.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), started.getComponent().getClassName());
        EntryActivity portal = Robolectric.buildActivity(EntryActivity.class, started).setup().get();
        // This idle lets the first tab's load finish, so callers can count its request as soon as
        // this returns.
        idle();
        return portal;
    }

    /** The android.webkit page inside the portal's X5 WebView (the system's WebView, as there is no X5 core). */
    protected static WebView page(EntryActivity portal) {
        ViewGroup container = portal.findViewById(R.id.webViewContainer);
        // The container's first child is the X5 WebView, and its first child is the system WebView
        // it wraps. Any other layout fails here with ClassCastException.
        return (WebView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    /** What a page's upload field asks for. */
    protected static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The form fields of a page request. */
    protected static Map<String, String> fields(String query) {
        Map<String, String> fields = new HashMap<>();
        // The split is on '&' and then on the first '=' only, so "a=b=c" keeps "b=c" and a bare
        // "flag" maps to "". Values stay URL-encoded, and a repeated key keeps its last value.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return fields;
    }
}
