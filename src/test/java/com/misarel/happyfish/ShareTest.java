/*
 * Calls the static share, rate and mail entry points of ApplicationActivity, Mail and
 * MailSendActivity after a game start, and inspects each resulting started intent. chosen unwraps
 * the intents that open a chooser to the intent they offer. showGoogleMarket and
 * startCustomActivity start their targets directly, and with checkActivities on, an unresolvable
 * custom action starts nothing. Each read consumes one queued intent, so calls and reads must stay
 * in step.
 */
package com.misarel.happyfish;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, what the game hands to other apps: mail and SMS sharing (SMS only offered when an app
 * takes it), rating in the market, the market page, a custom action, and the support mails.
 */
public class ShareTest extends GameCallTest {
    @Test
    public void sharingRatingAndMailGoToOtherApps() throws Exception {
        game();
        ApplicationActivity.shareByEmail("来玩钓鱼");
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("来玩钓鱼", mail.getStringExtra(Intent.EXTRA_TEXT));

        // SMS counts as unavailable until a handler for SENDTO smsto: is registered.
        assertFalse(ApplicationActivity.isSMSEnable());
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "Compose";
        // Registering this handler is what turns isSMSEnable true on the next check.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        assertTrue(ApplicationActivity.isSMSEnable());
        ApplicationActivity.shareBySMS("来玩钓鱼");
        assertEquals("来玩钓鱼", chosen().getStringExtra("sms_body"));

        ApplicationActivity.goToRate();
        assertEquals("market://details?id=" + game.getPackageName(), chosen().getDataString());
        ApplicationActivity.showGoogleMarket();
        // Unlike goToRate, the market page opens without a chooser, so the intent is read as it
        // is.
        assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
        ApplicationActivity.startCustomActivity("com.example.action.OPEN");
        assertEquals("com.example.action.OPEN", shadowOf(game).getNextStartedActivity().getAction());
        // With checking on, starting an activity no one handles fails instead of being recorded;
        // the null read shows the call absorbed that failure and started nothing.
        shadowOf(game.getApplication()).checkActivities(true);
        ApplicationActivity.startCustomActivity("com.example.action.NOBODY");
        assertNull(shadowOf(game).getNextStartedActivity());
        // Turned off again so later starts need no matching handler.
        shadowOf(game.getApplication()).checkActivities(false);

        Mail.sendMail();
        assertArrayEquals(new String[] {"support@mail.example"}, chosen().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Throws unless the manifest declares MailSendActivity.
        game.getPackageManager().getActivityInfo(new ComponentName(game, MailSendActivity.class), 0);
        Robolectric.buildActivity(MailSendActivity.class).setup();
        MailSendActivity.sendMail();
        // The subject checked here comes from the send made through the set-up MailSendActivity.
        assertEquals("subject here", chosen().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The intent that the last chooser the game opened offers. */
    private Intent chosen() {
        // Fails if the next started activity is not a chooser; an empty queue makes this line
        // throw instead.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the offered intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
