/*
 * Launches with no stored consent and checks the first-run policy dialog. No resource request may
 * go out before agreement. Every link span must open a VIEW intent for one of the four URLs kept
 * in string resources, and both buttons must lie wholly inside the window. After Agree, the
 * consent flag is read from the account_privacy preferences and the update request is awaited; a
 * second policy check must then show a dialog again.
 */
package com.misarel.happyfish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.misarel.happyfish.permission.PrivacyHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, first launch: the splash shows the policy dialog with its four links and both buttons
 * inside its window on the landscape screen; "Agree" stores the consent and the start goes on; a
 * later check of the policy leaves the finished one alone.
 */
public class PrivacyConsentTest extends AppTest {
    @Test
    public void agreeStoresTheConsentAndTheStartGoesOn() throws Exception {
        MainActivity activity = launch();
        waitFor("the policy dialog", () -> inDialog("btnPolicyAgree") != null);
        // Passing the request list as the message shows what was sent if a /resloc/ request went
        // out before consent.
        assertFalse(server.requests.toString(), server.requests.toString().contains("/resloc/"));

        TextView content = (TextView) inDialog("lblPolicyContent");
        Spanned text = (Spanned) content.getText();
        Set<String> opened = new LinkedHashSet<>();
        // Set equality ignores order, so the spans may come in any order, but a missing or extra
        // URL fails the comparison below.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(content);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getDataString());
        }
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(new LinkedHashSet<>(Arrays.asList(app.getString(R.string.accountAgreementUrl),
                app.getString(R.string.accountPolicyUrl), app.getString(R.string.accountChildUrl),
                app.getString(R.string.accountThirdUrl))), opened);

        for (String id : new String[]{"btnPolicyRefuse", "btnPolicyAgree"}) {
            View button = inDialog(id);
            Rect shown = new Rect();
            // The global visible rect equals the button's own size only when no edge is clipped; a
            // button pushed partly outside the window gives a smaller rect, or false.
            assertTrue(id + " is not wholly inside the dialog's window", button.getGlobalVisibleRect(shown)
                    && shown.width() == button.getWidth() && shown.height() == button.getHeight());
        }
        inDialog("btnPolicyAgree").performClick();
        // Read right after the click with no waiting, so the click itself must have written the
        // consent.
        assertTrue(app.getSharedPreferences("account_privacy", Context.MODE_PRIVATE).getBoolean("isAgreePolicy", false));
        waitFor("the dynamic-update request", () -> server.requests.toString().contains("GET /resloc/config?"));

        // A later check shows its dialog and does not tell the agreed one again (false would quit).
        PrivacyHelper.checkShowPolicyDialogs(activity, Collections.singletonList(PrivacyHelper.PrivacyDialogType.Normal), agreed -> { });
        // The callback ignores its result; the test asserts only that the new dialog is showing.
        assertTrue(inDialog("btnPolicyAgree").isShown());
    }
}
