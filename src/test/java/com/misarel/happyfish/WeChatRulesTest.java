/*
 * Walks the failure cases of WeChat sign-in and share through the game's SDK controller, setting
 * JniUtils slot 0 before each call. Before a supported WeChat API level is set, login only shows a
 * toast, and share answers 1 with no request sent. Slot value 2 gives a failed nativeOnLogin. With
 * a supported level and a cancel reply, login fails again, leaves the token preference empty and
 * sets the platform back to WEIBO's value. A cancelled share shows a toast but adds no second
 * onShare.
 */
package com.misarel.happyfish;

import android.content.Context;

import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdkweixin.SDKWeiXinController;
import com.misarel.happyfish.sdkwxwb.SDKMultiPlatformCtl;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in and share when they do not go through: WeChat missing (a toast, nothing asked; a share
 * answers 1), a platform this build lacks (not signed in), and the player cancelling in WeChat
 * (not signed in, nothing stored, the default platform again; a cancelled share is not reported).
 */
public class WeChatRulesTest extends SdkTest {
    @Test
    public void signInAndShareThatDoNotGoThrough() throws Exception {
        game();
        ISDKMethod login = AppActivityManager.getInstance().getSDKControllerInstance();
        JniUtils.setValue(0, "1");
        login.login();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        JniUtils.setValue(0, "1");
        JniUtils.setValue(1, "http://127.0.0.1:18080/event.html");
        JniUtils.setValue(2, "0");
        JniUtils.setValue(3, "");
        JniUtils.setValue(4, "Come and see");
        SDKWeiXinController.share("my aquarium");
        assertEquals("[native] SDKWeiXinController.onShare(1)", awaitNative("onShare", 1).get(0));
        // No request at all means the share stopped before reaching WeChat, as it did for login.
        assertNull(WXAPIFactory.getLastReq());

        JniUtils.setValue(0, "2");
        login.login();
        assertEquals("[native] SDKJniController.nativeOnLogin(false)", awaitNative("nativeOnLogin", 1).get(0));

        WXAPIFactory.setWXAppSupportAPI(0x22000001);
        WXAPIFactory.setRespErrCode(BaseResp.ErrCode.ERR_USER_CANCEL);
        JniUtils.setValue(0, "1");
        login.login();
        startNext();
        // Index 1 is the second nativeOnLogin; the first came from the platform this build lacks.
        assertEquals("[native] SDKJniController.nativeOnLogin(false)", awaitNative("nativeOnLogin", 2).get(1));
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("weixin_login_access_token", Context.MODE_PRIVATE).getString("token", ""));
        assertEquals(SDKMultiPlatformCtl.PlatformType.WEIBO.getValue(), SDKMultiPlatformCtl.getLoginPlatform());

        JniUtils.setValue(0, "1");
        SDKWeiXinController.share("my aquarium");
        // Type 2 tells the share request apart from the login request sent before it.
        waitFor("the share sent", () -> WXAPIFactory.getLastReq() != null && WXAPIFactory.getLastReq().getType() == 2);
        startNext();
        assertEquals("发送取消", ShadowToast.getTextOfLatestToast());
        // pass(1000) gives a late onShare time to arrive, so a count of 1 shows the cancelled
        // share was not reported.
        pass(1000);
        assertEquals(1, nativeCalls("onShare").size());
    }
}
