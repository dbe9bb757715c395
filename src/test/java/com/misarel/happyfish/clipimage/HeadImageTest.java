/*
 * Follows the album path end to end with native graphics, so bitmaps really decode. The chooser's
 * positive button starts ClipImageMainActivity, which sends an ACTION_PICK, and the test returns a
 * 300x200 PNG. It builds the crop screen from the next crop intent, presses 确定, and hands the
 * crop's result back to main. The game must then receive slot 0's path plus ".temp.jpg", and that
 * file must hold a square crop.
 */
package com.misarel.happyfish.clipimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, job 2: the game asks for a head image; the album's picture is cropped square, written
 * where slot 0 says, and its path handed to native onGetClipEndImage.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadImageTest extends HeadImageGame {
    @Test
    public void albumPictureIsCroppedForTheGame() throws Exception {
        AlertDialog chooser = gameAsksForHeadImage();
        // The chooser's message comes from slot 7.
        assertEquals("Choose", shadowOf(chooser).getMessage().toString());
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ClipImageMainActivity main = Robolectric.buildActivity(ClipImageMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        ClipImageActivity cropScreen = Robolectric.buildActivity(ClipImageActivity.class, crop.intent).setup().get();
        // Runs pending main-looper work so the crop screen is ready before its button is looked
        // up.
        idle();
        ArrayList<View> ok = new ArrayList<>();
        // The confirm button is found by its visible text, so this lookup depends on that exact
        // label.
        cropScreen.getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        // main finishes once the crop result arrives. The game's callback comes later, hence
        // waitLate.
        assertTrue(main.isFinishing());
        waitLate("onGetClipEndImage", () -> !nativeCalls("onGetClipEndImage").isEmpty());
        assertEquals("[native] HeadClipImageController.onGetClipEndImage(" + head + ".temp.jpg)", nativeCalls("onGetClipEndImage").get(0));
        byte[] jpeg = Files.readAllBytes(new File(head + ".temp.jpg").toPath());
        Bitmap written = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 300x200 picture cropped square comes out 200x200, the length of its shorter edge.
        assertEquals(200, written.getWidth());
        assertEquals(200, written.getHeight());
    }
}
