/*
 * Drives SDKWeiXinController the way the game does. share reads its arguments from JniUtils value
 * slots that must be filled just before each call. It builds a SendMessageToWX request, which the
 * test reads back from WXAPIFactory. Once startNext lets the reply through, the result reaches
 * native onShare. jump either opens WeChat or reports failure, depending on the support level
 * configured. Each awaited request must be a different object from the one before, so a stale
 * request is never taken for the new one.
 */
package com.misarel.happyfish;

import android.graphics.Bitmap;

import com.misarel.happyfish.sdkweixin.SDKWeiXinController;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing to WeChat (a picture to a chat, a web page to Moments) and opening WeChat, as the game calls them. */
public class WeChatShareTest extends SdkTest {
    /**
     * Writes the values into slots 0, 1, 2 and so on in order, so an argument's position is its
     * slot index; slots past the array keep whatever an earlier call left there.
     */
    private static void slots(String... values) {
        for (int i = 0; i < values.length; i++) {
            JniUtils.setValue(i, values[i]);
        }
    }

    /**
     * Polls until WXAPIFactory's last request is a different object from before. Passing the
     * previous request, or null on the first share, makes the wait skip it. The cast fails if the
     * newest request is not a share.
     */
    private static SendMessageToWX.Req awaitRequest(Object before) throws InterruptedException {
        waitFor("a request to WeChat", () -> WXAPIFactory.getLastReq() != before);
        return (SendMessageToWX.Req) WXAPIFactory.getLastReq();
    }

    @Test
    public void sharesAPictureAndAWebPageAndOpensWeChat() throws Exception {
        game();
        // With the support level at 0x22000001, jump opens WeChat at the end of the test; the
        // 0x21000000 set later makes it refuse.
        WXAPIFactory.setWXAppSupportAPI(0x22000001);
        WXAPIFactory.setRespErrCode(0);
        File picture = new File(www, "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With slots 0 and 2 at "0", the share goes to a chat as an image read from slot 3. With
        // both at "1" (below), it goes to Moments as the web page in slot 1, titled by slot 4.
        slots("0", "", "0", picture.getPath(), "");
        SDKWeiXinController.share("my aquarium");
        SendMessageToWX.Req req = awaitRequest(null);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(picture.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        assertEquals("my aquarium", req.message.description);
        // startNext releases the pending reply; with errCode 0 configured above, the callback
        // carries 0.
        startNext();
        assertEquals("[native] SDKWeiXinController.onShare(0)", awaitNative("onShare", 1).get(0));

        slots("1", "http://127.0.0.1:18080/event.html", "1", "", "Come and see");
        SDKWeiXinController.share("my aquarium");
        req = awaitRequest(req);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://127.0.0.1:18080/event.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Come and see", req.message.title);
        // The web page share carries a non-empty thumbnail even though no picture slot is given.
        assertTrue(req.message.thumbData.length > 0);
        startNext();
        assertEquals("[native] SDKWeiXinController.onShare(0)", awaitNative("onShare", 2).get(1));

        // The first jump opens WeChat once. After the support level is lowered, the second jump
        // reports onShare(1) instead, so the open count stays at 1.
        SDKWeiXinController.jump();
        assertEquals(1, WXAPIFactory.getOpenCount());
        WXAPIFactory.setWXAppSupportAPI(0x21000000);
        SDKWeiXinController.jump();
        assertEquals("[native] SDKWeiXinController.onShare(1)", awaitNative("onShare", 3).get(2));
        assertEquals(1, WXAPIFactory.getOpenCount());
    }
}
