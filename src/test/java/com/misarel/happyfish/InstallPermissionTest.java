/*
 * Checks HeExPermissionMgr's extra-permission path, with each result recorded as "code message" in
 * call order. CAMERA is not handled and answers at once. REQUEST_INSTALL_PACKAGES opens the
 * unknown-sources settings for this package through startActivityForResult on the game. The
 * install grant is set on the package manager shadow, then the activity result is delivered, and
 * the caller must receive 1.
 */
package com.misarel.happyfish;

import android.Manifest;
import android.app.Activity;

import com.misarel.happyfish.permission.HeExPermissionMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4, installing packages: HeExPermissionMgr opens the unknown-sources screen for this package;
 * when the player comes back having allowed it, the result MainActivity gets reaches the caller
 * as 1 (granted); a permission it does not handle answers 2 at once.
 */
public class InstallPermissionTest extends InGameHost {
    @Test
    public void installPermissionFromTheSettingsReachesTheCaller() throws Exception {
        MainActivity game = startGame();
        List<String> results = new ArrayList<>();
        HeExPermissionMgr.getInstance().checkPermissionAndRequest(Manifest.permission.CAMERA,
                (code, message) -> results.add(code + " " + message));
        HeExPermissionMgr.getInstance().checkPermissionAndRequest(Manifest.permission.REQUEST_INSTALL_PACKAGES,
                (code, message) -> results.add(code + " " + message));
        // Only the install request starts an activity, so it is the next one for result.
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", asked.intent.getAction());
        assertEquals("package:" + game.getPackageName(), asked.intent.getDataString());

        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        // The settings screen hands back RESULT_CANCELED, yet the caller gets 1, so the grant
        // comes from canRequestPackageInstalls set just above.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[2 unsupport ex premission:android.permission.CAMERA, 1 null]", results.toString());
    }
}
