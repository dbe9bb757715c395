/*
 * Checks the portal's tabs and GspProxy's signing. Opening shows two tabs and POSTs the first page
 * once, and a click on tab 1 POSTs the second page once with an identical body. The last two tests
 * call GspProxy directly, init and then build_param, to pin down the key order, null values,
 * repeat builds and URL encoding.
 */
package com.misarel.webview;

import android.widget.TabWidget;

import org.junit.Test;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 1: the game opens the portal; it shows a tab per page, loads the first, and a tab switch
 * loads the other (POSTed with the signed user facts, the secret left out).
 */
public class PortalTabsTest extends PortalHost {
    @Test
    public void portalOpensWithTwoTabsAndSwitches() throws Exception {
        EntryActivity portal = openPortal(gameView(launcherIntent()), "0");
        assertFalse(ShadowPageWebView.debugging); // not a debuggable build
        TabWidget tabs = portal.findViewById(android.R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        tabs.getChildTabViewAt(1).performClick();
        idle();
        // Both are counted after the click: the first page was posted once on opening, and the
        // click must not post it again.
        List<String> first = posted("/fans/ff.php");
        List<String> second = posted("/fans/faq.php");
        assertEquals(1, first.size());
        assertEquals(1, second.size());
        Map<String, String> sent = fields(second.get(0));
        assertEquals("1001", sent.get("uid"));
        assertEquals("5002", sent.get("app"));
        assertFalse(sent.containsKey("secret"));
        // Signed afresh for the second tab: the first sig is not signed into it.
        assertEquals(first, second);
    }

    /** The sig: the values in key order (null as ""), then the secret; an earlier sig is not signed again. */
    @Test
    public void paramsAreSignedInKeyOrderWithTheSecret() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", null);
        GspProxy.getInstance().init("5002", "s", "1001", params);
        Map<String, String> sent = fields(GspProxy.getInstance().build_param());
        assertEquals("d084dd881a190aa5ffdf0ce21cff9509", sent.get("sig")); // MD5 of "12s"
        assertEquals("", sent.get("c"));
        assertEquals(sent, fields(GspProxy.getInstance().build_param()));
    }

    /** Values go out URL-encoded, so a name with '&', '=' or a space stays one field. */
    @Test
    public void valuesAreEncoded() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "Tom & Jerry=1");
        GspProxy.getInstance().init("5002", "s", "1001", params);
        Map<String, String> sent = fields(GspProxy.getInstance().build_param());
        // Decoding restores the whole value, which shows that fields saw one name field and no
        // split at '&' or '='.
        assertEquals("Tom & Jerry=1", URLDecoder.decode(sent.get("name"), "UTF-8"));
    }
}
