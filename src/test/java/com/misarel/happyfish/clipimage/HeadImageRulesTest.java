/*
 * Covers the camera path, a cancelled crop and a refused credential request in one run. A
 * ResolveInfo registered for ACTION_IMAGE_CAPTURE makes a camera app available. The chooser's
 * negative button starts ClipImageMainActivity, which asks the camera to write into a
 * ClipImageProvider content URI for clip_temp.jpg. The test writes that file itself and returns
 * RESULT_OK, then forwards the crop screen's result after back is pressed. No cos/sts answer is
 * written for the upload step, so the controller reports failure and posts no object.
 */
package com.misarel.happyfish.clipimage;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.tencent.cos.xml.CosXmlService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, head image rules: the camera gets a ClipImageProvider URI for its photo, which then goes
 * to the crop screen; closing the crop hands the game an empty path; an upload whose credential host
 * refuses reports failure (0, "", "") and sends nothing.
 */
public class HeadImageRulesTest extends HeadImageGame {
    @Test
    public void cameraCropCloseAndRefusedUpload() throws Exception {
        // Camera permission is granted up front so the camera path can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity for the capture action so that intent resolution finds a camera
        // app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The negative button is the camera choice; HeadImageTest uses the positive one for the
        // album.
        gameAsksForHeadImage().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        ClipImageMainActivity main = Robolectric.buildActivity(ClipImageMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(Uri.parse("content://com.misarel.happyfishandroidcns.provider/files/clip_temp.jpg"),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Nothing writes the photo in a test, so the file behind the content URI is created here
        // before the result arrives. The crop intent then names it by a file URI.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip_temp.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        ClipImageActivity cropScreen = Robolectric.buildActivity(ClipImageActivity.class, crop.intent).setup().get();
        // Back on the crop screen gives a result that, once forwarded to main, makes the game
        // receive onGetClipEndImage with an empty path.
        cropScreen.onBackPressed();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        waitLate("onGetClipEndImage", () -> !nativeCalls("onGetClipEndImage").isEmpty());
        assertEquals("[native] HeadClipImageController.onGetClipEndImage()", nativeCalls("onGetClipEndImage").get(0));

        head.getParentFile().mkdirs();
        Files.write(new File(head + ".temp.jpg").toPath(), new byte[]{1, 2, 3});
        // Points the object store client at the local server, where this test wrote no cos/sts
        // answer.
        CosXmlService.setTestEndpoint("http://127.0.0.1:18080/cos");
        HeadClipImageController.getInstance().uploadImageToQcloud();
        waitLate("nativeUploadPhoto", () -> !nativeCalls("nativeUploadPhoto").isEmpty());
        // Failure is reported as 0 with an empty URL and key. The checks after it show the
        // credential request was made but nothing was posted under /cos/.
        assertEquals("[native] HeadClipImageController.nativeUploadPhoto(0, , )", nativeCalls("nativeUploadPhoto").get(0));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /cos/sts?")));
        assertTrue(server.posts.stream().noneMatch(p -> p.path.startsWith("/cos/")));
    }
}
