/*
 * Drives a view link through package manager resolution into MainActivity and checks
 * FaqSdkController's pending-bind flag before and after the portal opens. It then reads the bind
 * request from the server's log and confirms that a later tab still loads its own page.
 */
package com.misarel.webview;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TabWidget;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.faq.FaqSdkController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: a happyfish://fc.app link with a bind address starts the program; the game learns that a
 * bind is pending, and the portal opens the bind page first (a WeChat bind page by GET, with the
 * signed query), once: the next tab loads its own page.
 */
public class BindLinkTest extends PortalHost {
    @Test
    public void bindLinkOpensTheBindPageFirst() throws Exception {
        String bindPage = "http://127.0.0.1:18080/index.php/bind/wx?code=7";
        // Uri.encode keeps the bind address's own '?' and '=' inside the outer link's url value.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("happyfish://fc.app?url=" + Uri.encode(bindPage)));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        // The resolved component is set on the intent, so exactly the activity the filter chose is
        // built.
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        MainActivity game = gameView(link);
        assertTrue(FaqSdkController.checkBindSdk());

        EntryActivity portal = openPortal(game, "0");
        // Opening the portal clears the flag, and that is what limits the bind page to one load.
        assertFalse(FaqSdkController.checkBindSdk());
        String request = server.requests.stream().filter(r -> r.contains("/bind/")).findFirst().get();
        assertTrue(request, request.startsWith("GET /index.php/bind/wx?code=7&"));
        assertEquals(0, posted("/fans/ff.php").size());
        // The fields start after the first '&', past code=7, so only the appended signed fields
        // are parsed.
        Map<String, String> sent = fields(request.substring(request.indexOf('&') + 1));
        assertEquals("1001", sent.get("uid"));
        assertTrue(sent.containsKey("sig"));

        ((TabWidget) portal.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        idle();
        assertEquals(1, posted("/fans/faq.php").size());
    }
}
