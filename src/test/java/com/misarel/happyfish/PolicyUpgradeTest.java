/*
 * Checks that a stored consent plus a higher policy version from setPolicyInfo makes the next
 * launch show the upgrade form of the policy dialog. The test records version 1 and then version
 * 2, then launches. It reads the dialog's title and text, clicks each link span and collects the
 * opened URLs. Finally it agrees, waits for the update request, checks the upgrade flag and takes
 * the consent back.
 */
package com.misarel.happyfish;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.misarel.happyfish.permission.AccountPrivacyMgr;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, privacy settings from the server: an earlier run agreed to version 1, then the game was
 * given version 2 by setPolicyInfo. The next start shows the upgrade dialog with the server's text
 * and links; Agree lets the start go on and settles the upgrade; debug_clearAgreePolicy takes the
 * consent back.
 */
public class PolicyUpgradeTest extends AppTest {
    private static final String HOST = "http://127.0.0.1:18080/policy/";

    @Test
    public void higherVersionShowsTheUpgradeDialogAtTheNextStart() throws Exception {
        consentStored();
        // Version 1 is recorded first so that version 2 is a raise over it; only the second set of
        // URLs and text may appear in the dialog.
        AccountPrivacyMgr.setPolicyInfo(HOST + "a1", HOST + "p1", HOST + "c1", HOST + "t1", "Version one: %s", 1);
        AccountPrivacyMgr.setPolicyInfo(HOST + "a2", HOST + "p2", HOST + "c2", HOST + "t2", "Our terms changed: %s", 2);
        MainActivity activity = launch();
        waitFor("the policy dialog", () -> inDialog("btnPolicyAgree") != null);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.privacy_policy_newtitle), ((TextView) inDialog("lblPolicyTitle")).getText().toString());
        TextView content = (TextView) inDialog("lblPolicyContent");
        assertTrue(content.getText().toString().startsWith("Our terms changed: \u300A"));
        Spanned text = (Spanned) content.getText();
        Set<String> opened = new LinkedHashSet<>();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(content);
            // Each click must start an activity; otherwise getNextStartedActivity returns null and
            // this line throws. The ordered set keeps the span order for the string comparison
            // below.
            opened.add(shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Expects exactly the four version-2 URLs in span order; a version-1 URL or a repeated
        // link changes the string.
        assertEquals("[" + HOST + "a2, " + HOST + "p2, " + HOST + "c2, " + HOST + "t2]", opened.toString());

        inDialog("btnPolicyAgree").performClick();
        waitFor("the dynamic-update request", () -> server.requests.toString().contains("GET /resloc/config?"));
        // Agreeing settles the upgrade, so the flag reads false once the start has gone on.
        assertFalse(AccountPrivacyMgr.getInstance().isPolicyUpgrade());
        AccountPrivacyMgr.debug_clearAgreePolicy();
        assertFalse(AccountPrivacyMgr.getInstance().isAgreePolicy());
    }
}
