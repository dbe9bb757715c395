package com.misarel.happyfish.push.channel.mi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class PushChannelMiPermissionActivity extends Activity {
    private static final int PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 23 nothing is requested, and the activity finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The whole array is requested at once as soon as one entry is not granted. If all are
            // granted, nothing is requested and the activity finishes.
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            for (int i=0; i<permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    return;
                }
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            boolean granted = false;
            // A single granted entry out of the set is enough to re-register with Mi push.
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            }
            if (granted) {
                Log.w("PermissionActivity", "Permissions granted:");
                PushChannelMi.reInitPush(this);
            }
            // Finishes whatever the user answered.
            finish();
        }
    }
}
