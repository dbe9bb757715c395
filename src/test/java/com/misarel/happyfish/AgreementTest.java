/*
 * Walks the agreement dialog from its first showing to a stored acceptance. The negative button
 * acts as the policy link and dismisses the dialog, and pausing then resuming the game shows a
 * fresh dialog. Pressing OK writes the flag to preferences, and the game's native callback is
 * counted after the delays. A second request is answered from the stored flag alone.
 */
package com.misarel.happyfish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.misarel.happyfish.views.AgreementDialogHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the user agreement. The policy link opens the policy page from the settings and the
 * agreement comes back when the game resumes; OK stores the acceptance and tells the game, and
 * later asks are answered from what is stored.
 */
public class AgreementTest extends GameCallTest {
    @Test
    public void acceptanceIsStoredAndReachesTheGame() throws Exception {
        game();
        AgreementDialogHelper.doUserAgreement();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.SysUAPPContent), shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent policy = shadowOf(game).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/account/policy.html", policy.getDataString());
        assertFalse(first.isShowing());

        controller.pause().resume();
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The flag lives in the "SP" preferences under "AcceptUserAgreement" and stays false until
        // OK is pressed.
        assertTrue(game.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("AcceptUserAgreement", false));
        later(200);
        glDone();
        assertEquals(1, nativeCalls("nativeOnUserAgreementOk").size());

        // With the flag stored, this call reaches the native a second time without showing
        // anything.
        AgreementDialogHelper.doUserAgreement();
        later(200);
        glDone();
        assertEquals(2, nativeCalls("nativeOnUserAgreementOk").size());
        // No new dialog was built: the latest dialog is still the one that was accepted.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }
}
