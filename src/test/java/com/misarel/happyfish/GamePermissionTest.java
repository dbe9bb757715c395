/*
 * Follows one camera permission request from the game's request, through the system's answer, to
 * native and the game's later checks. The request is read back from the activity's shadow. The
 * grant is set on the application and the result is fed back through InGameHost.answerPermissions.
 * The test then waits for native afterCheckPermission(true). The same state then answers the
 * JNI-style check, the multi-permission check and the SMS check. The settings intent opened by
 * toSelfSetting is checked last.
 */
package com.misarel.happyfish;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.misarel.happyfish.permission.HePermissionManager;
import com.misarel.happyfish.utils.JniUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4, permissions in the game: checkPermissionAndRequest asks the system; the answer that
 * MainActivity is given reaches native afterCheckPermission; the game's checks then see it;
 * isSMSPermissionGranted tells the player with a toast; toSelfSetting opens the app's settings.
 */
public class GamePermissionTest extends InGameHost {
    @Test
    public void requestedPermissionReachesTheGame() throws Exception {
        MainActivity game = startGame();
        String[] camera = {Manifest.permission.CAMERA};
        HePermissionManager.checkPermissionAndRequest(camera);
        assertArrayEquals(camera, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // The grant must be in place before the answer is delivered, so the checks that follow see
        // the permission as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermissions(game, PackageManager.PERMISSION_GRANTED);
        // Delayed posts on the main looper come due only when its clock moves, so 200 ms is let
        // pass before waiting for native.
        pass(200);
        waitFor("native told", () -> nativeCalls("afterCheckPermission").size() == 1);
        assertEquals("[native] HePermissionManager.afterCheckPermission(true)", nativeCalls("afterCheckPermission").get(0));

        // The JNI-style check takes no argument, so the permission name is first put in slot 0.
        JniUtils.setValue(0, Manifest.permission.CAMERA);
        assertTrue(HePermissionManager.isPermissionGrantedForJni());
        // Only CAMERA was granted above, so the pair with SEND_SMS answers false.
        assertFalse(HePermissionManager.hasPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.SEND_SMS}));
        assertFalse(HePermissionManager.isSMSPermissionGranted());
        // The toast from the SMS check is posted to the main looper and is seen only after it
        // runs.
        idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());

        HePermissionManager.toSelfSetting();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + game.getPackageName(), settings.getDataString());
    }
}
