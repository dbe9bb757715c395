/*
 * Uploads the cropped head image, then deletes an old one, through the object store client pointed
 * at the local server. Before the upload the test writes the crop file, an empty JSON credential
 * answer at cos/sts and an object at cos/old-head. uploadImageToQcloud shows the waiting view at
 * once and asks cos/sts with the user id and a signature. It then posts the bytes under a key made
 * of the user id, a dash and digits, and tells native the object's URL and key.
 * deletePhotoFromQclude takes the key of the object to delete from slot 0.
 */
package com.misarel.happyfish.clipimage;

import android.content.DialogInterface;

import com.misarel.happyfish.utils.JniUtils;
import com.tencent.cos.xml.CosXmlService;

import org.junit.Test;

import server.StandInServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 9, job 3: the cropped head image is uploaded with credentials from the host in slot 3 (the
 * stand-in server, asked with the user id and the signed key), the game hears the object's URL and
 * key; then the game has an old head image deleted.
 */
public class HeadImageUploadTest extends HeadImageGame {
    @Test
    public void headImageIsUploadedThenDeleted() throws Exception {
        // The crop file the upload reads is written directly rather than produced by a picker.
        gameAsksForHeadImage().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        head.getParentFile().mkdirs();
        byte[] image = {1, 2, 3};
        Files.write(new File(head + ".temp.jpg").toPath(), image);
        new File(www, "cos").mkdirs();
        Files.write(new File(www, "cos/sts").toPath(), "{}".getBytes());
        Files.write(new File(www, "cos/old-head").toPath(), image);
        CosXmlService.setTestEndpoint("http://127.0.0.1:18080/cos");

        HeadClipImageController.getInstance().uploadImageToQcloud();
        // The waiting view is requested synchronously, before the upload completes.
        assertEquals(1, nativeCalls("nativeShowWaiting").size());
        waitLate("nativeUploadPhoto", () -> !nativeCalls("nativeUploadPhoto").isEmpty());
        String key = upload().path.substring("/cos/".length());
        // The key is user id 42 from slot 1, a dash, then digits.
        assertTrue(key.matches("42-\\d+"));
        assertArrayEquals(image, upload().body);
        assertEquals("[native] HeadClipImageController.nativeUploadPhoto(1, http://127.0.0.1:18080/cos/" + key + ", " + key + ")",
                nativeCalls("nativeUploadPhoto").get(0));
        // The expected signature is the MD5 of the URL-encoded "userId=42&key=k" built from slots
        // 1 and 2, in hex zero-padded to 32 digits.
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("userId%3D42%26key%3Dk".getBytes())));
        assertTrue(server.requests.contains("GET /cos/sts?userId=42&sign=" + sign));

        JniUtils.setValue(0, "old-head");
        HeadClipImageController.deletePhotoFromQclude();
        waitFor("the delete", () -> server.requests.contains("DELETE /cos/old-head"));
    }

    /**
     * Returns the first POST under /cos/, or null if none reached the server.
     */
    private StandInServer.Post upload() {
        for (StandInServer.Post post : server.posts) {
            if (post.path.startsWith("/cos/")) {
                return post;
            }
        }
        return null;
    }
}
