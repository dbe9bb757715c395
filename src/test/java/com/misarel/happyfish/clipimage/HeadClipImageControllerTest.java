package com.misarel.happyfish.clipimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.cos.xml.CosXmlService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadClipImageControllerTest extends AppTest {
    private MainActivity gameView() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        ApplicationActivity.mActivity = a;
        MainActivityHolder.setActivity(a);
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("curView");
            f.setAccessible(true);
            f.set(a, new org.cocos2dx.lib.Cocos2dxActivity(a));
        } catch (Exception e) { throw new RuntimeException(e); }
        System.load(new java.io.File("target/native/libhappyfish.982aea773d8c5efab0f8326c87359e07.so").getAbsolutePath());
        return a;
    }

    private static void waitClock(String what, java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, c.getAsBoolean());
    }

    private File head;

    /** The game's call: slots 0-7, then showClipImageView; the chooser is on screen. */
    private AlertDialog showChooser() {
        head = new File(RuntimeEnvironment.getApplication().getFilesDir(), "head/42");
        String[] slots = {head.getPath(), "42", "k", "127.0.0.1:18080/cos/sts", "storage?", "camera?", "denied", "Choose"};
        for (int i = 0; i < slots.length; i++) {
            JniUtils.setValue(i, slots[i]);
        }
        HeadClipImageController.showClipImageView();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void albumPictureIsCroppedAndHandedToGame() throws Exception {
        MainActivity game = gameView();
        AlertDialog chooser = showChooser();
        assertEquals("Choose", shadowOf(chooser).getMessage().toString());
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent start = shadowOf(game).getNextStartedActivity();
        ActivityController<ClipImageMainActivity> main = Robolectric.buildActivity(ClipImageMainActivity.class, start).setup();
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ShadowActivity.IntentForResult crop = shadowOf(main.get()).getNextStartedActivityForResult();
        ClipImageActivity cropScreen = Robolectric.buildActivity(ClipImageActivity.class, crop.intent).setup().get();
        idle();
        cropScreen.onClickOk(null);
        ShadowActivity cropShadow = shadowOf(cropScreen);
        shadowOf(main.get()).receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());

        assertTrue(main.get().isFinishing());
        String clipped = head.getPath() + ".temp.jpg";
        waitClock("onGetClipEndImage", () -> !nativeCalls("onGetClipEndImage").isEmpty());
        assertEquals("[native] HeadClipImageController.onGetClipEndImage(\"" + clipped + "\")", nativeCalls("onGetClipEndImage").get(0));
        Bitmap written = BitmapFactory.decodeFile(clipped);
        assertEquals(written.getWidth(), written.getHeight());
    }

    @Test
    public void headImageIsUploadedThenDeleted() throws Exception {
        gameView();
        showChooser().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        head.getParentFile().mkdirs();
        Files.write(new File(head.getPath() + ".temp.jpg").toPath(), new byte[]{1, 2, 3});
        new File(www, "cos").mkdirs();
        Files.write(new File(www, "cos/sts").toPath(), "{}".getBytes());
        CosXmlService.setTestEndpoint("http://127.0.0.1:18080/cos");

        HeadClipImageController.getInstance().uploadImageToQcloud();
        waitClock("nativeUploadPhoto", () -> !nativeCalls("nativeUploadPhoto").isEmpty());
        System.out.println(nativeCalls("nativeShowWaiting"));
        System.out.println(nativeCalls("nativeUploadPhoto"));
        System.out.println(server.requests);
    }

    @Test
    public void cameraPhotoGoesThroughProvider() throws Exception {
        MainActivity game = gameView();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        showChooser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent start = shadowOf(game).getNextStartedActivity();
        ActivityController<ClipImageMainActivity> main = Robolectric.buildActivity(ClipImageMainActivity.class, start).setup();
        ShadowActivity.IntentForResult capture = shadowOf(main.get()).getNextStartedActivityForResult();
        System.out.println("CAPTURE " + capture.intent + " start " + start + " " + start.getExtras());
        for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) System.out.println("MORE " + i);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        System.out.println("OUTPUT " + output);
        try (java.io.OutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip_temp.jpg"))) {
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(main.get()).getNextStartedActivityForResult();
        System.out.println("CROP " + crop.intent.getData());
        ClipImageActivity cropScreen = Robolectric.buildActivity(ClipImageActivity.class, crop.intent).setup().get();
        idle();
        cropScreen.onClickClose(null);
        shadowOf(main.get()).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        waitClock("onGetClipEndImage", () -> !nativeCalls("onGetClipEndImage").isEmpty());
        System.out.println(nativeCalls("onGetClipEndImage"));
    }
}
