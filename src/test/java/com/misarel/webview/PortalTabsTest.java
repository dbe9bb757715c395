package com.misarel.webview;

import android.widget.TabWidget;

import org.junit.Test;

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
        TabWidget tabs = portal.findViewById(android.R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        tabs.getChildTabViewAt(1).performClick();
        idle();
        assertEquals(2, server.posts.size());
        assertEquals("/fans/ff.php", server.posts.get(0).path);
        assertEquals("/fans/faq.php", server.posts.get(1).path);
        Map<String, String> sent = fields(body(server.posts.get(1)));
        assertEquals("1001", sent.get("uid"));
        assertEquals("5002", sent.get("app"));
        assertFalse(sent.containsKey("secret"));
        // Signed afresh for the second tab: the first sig is not signed into it.
        assertEquals(body(server.posts.get(0)), body(server.posts.get(1)));
    }
}
