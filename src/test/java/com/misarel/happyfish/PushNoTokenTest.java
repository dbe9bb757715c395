/*
 * Runs a game start with the EMUI level set but no test token and waits until PushChannelHonor has
 * been tried. It then hands the Honor PushService a token directly and checks that nothing lands
 * in push_info. The second half drives PushChannelMiPermissionActivity by itself. With the
 * permission missing, it must request exactly the one passed and finish on the answer. With the
 * permission already granted, it must finish during setup.
 */
package com.misarel.happyfish;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.misarel.happyfish.push.channel.honor.PushChannelHonor;
import com.misarel.happyfish.push.channel.honor.PushService;
import com.misarel.happyfish.push.channel.mi.PushChannelMiPermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 without a token: HMS Core unreachable, so PushCtl goes on through the Mi and Honor
 * channels, which do not fit this package, and stores nothing; a token that the Honor service
 * hands on while no Honor channel is being tried is dropped; the Mi permission screen asks for
 * what MiPush lacks and closes on the answer, or at once when nothing is lacking.
 */
public class PushNoTokenTest extends InGameHost {
    @Test
    public void noChannelGivesATokenHere() throws Exception {
        // The same property as in PushTokenTest, but with no test token the first channel yields
        // nothing and PushCtl moves on.
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        startGame();
        // A non-null instance shows that PushCtl reached this channel; waiting keeps the stray
        // token below from arriving before then.
        waitFor("the Honor channel tried", () -> PushChannelHonor.instance != null);
        Robolectric.buildService(PushService.class).create().get().onNewToken("stray-token");
        // An absent token key shows that the service's token was not stored.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("push_info", 0).contains("token"));

        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        PushChannelMiPermissionActivity screen = Robolectric.buildActivity(PushChannelMiPermissionActivity.class,
                new Intent().putExtra("permissions", phone)).setup().get();
        assertArrayEquals(phone, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Answers with the request code the screen itself used, so its own result handler takes
        // the grant.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, phone,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        // Granting at the app level makes the next screen find nothing lacking, so it finishes
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        assertTrue(Robolectric.buildActivity(PushChannelMiPermissionActivity.class,
                new Intent().putExtra("permissions", phone)).setup().get().isFinishing());
    }
}
