/*
 * Drives the photo screen through one slot. The test writes a real PNG, builds the screen, clicks
 * slot 1 to start a content picker, and feeds the picker's answer back. It then checks the row,
 * rebinds that row to an empty slot, and presses return. The outcome is read from the AttachCaches
 * singleton, which outlives the screen.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.atlassian.jconnect.droid.R;
import com.misarel.happyfish.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo feedback screen: a photo picked for a slot is shown, ticked, and kept when the screen
 * returns; a row reused for an empty slot shows no photo.
 */
public class SendPhotoActivityTest extends AppTest {
    @Test
    public void pickedPhotoIsKeptAndReturned() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real, decodable 40 by 30 PNG, so the screen can load a bitmap from the returned
            // file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SendPhotoActivity screen = Robolectric.buildActivity(SendPhotoActivity.class).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.lvImageList);
        assertEquals(5, list.getAdapter().getCount());
        // Row 1 is the slot that is checked again later through selectedImgs.get(1).
        View row = list.getChildAt(1);
        CheckedTextView check = row.findViewById(R.id.itemChkImageInfo);
        assertFalse(check.isChecked());

        row.findViewById(R.id.itemImgImageInfo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result carries a file Uri for the written PNG, in the form a picker would return it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(check.isChecked());
        assertEquals(photo.getPath(), check.getText().toString());
        // the row reused for an empty slot while scrolling shows no photo
        ImageView image = list.getAdapter().getView(0, row, list).findViewById(R.id.itemImgImageInfo);
        // Slot 0 is bound into row 1's views, and the reused ImageView must not keep the photo's
        // cached bitmap.
        assertNotSame(AttachCaches.getInstance().keySource.get(photo.getPath()), ((BitmapDrawable) image.getDrawable()).getBitmap());

        screen.findViewById(R.id.return_button).performClick();
        assertTrue(screen.isFinishing());
        ItemRenderVo chosen = AttachCaches.getInstance().selectedImgs.get(1);
        // isSelected is stored as the text "true", not as a boolean.
        assertEquals("true", chosen.isSelected);
        assertEquals(photo.getPath(), chosen.imageName);
        assertNotNull(AttachCaches.getInstance().getShowBitmap());
    }
}
