/*
 * Takes the WeChat sign-in controller that AppActivityManager returns through one session. A first
 * login sends a SendAuth request and trades the returned code for a token at
 * sns/oauth2/access_token on the local server. It stores the token in the
 * weixin_login_access_token preferences. A second sign-in reuses that token without a new request,
 * and a token whose stored time is forced to 0 is renewed through sns/oauth2/refresh_token.
 * Clearing the token empties it without telling the game, and only logout reports to native. Each
 * step relies on the preferences the step before left, so the order matters.
 */
package com.misarel.happyfish;

import android.content.Context;
import android.content.SharedPreferences;

import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdkweixin.SDKWeiXinController;
import com.misarel.happyfish.sdkweixin.SDKWeinXinLoginController;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Signing in with WeChat through the login the channel chooses, the stored token, its refresh once expired, and signing out. */
public class WeChatSignInTest extends SdkTest {
    /**
     * Opens the same private preferences file the controller writes, so the assertions see the
     * token it stored.
     */
    private static SharedPreferences token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("weixin_login_access_token", Context.MODE_PRIVATE);
    }

    @Test
    public void signsInReusesTheTokenAndClearsIt() throws Exception {
        // The answer is written under www before game() starts, so the code exchange at
        // sns/oauth2/access_token finds it.
        File answer = new File(www, "sns/oauth2/access_token");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), "{\"access_token\":\"AT-1\",\"refresh_token\":\"RT-1\",\"openid\":\"OPEN-1\",\"expires_in\":7200}"
                .getBytes(StandardCharsets.UTF_8));
        game();
        WXAPIFactory.setWXAppSupportAPI(0x22000001);
        WXAPIFactory.setRespErrCode(0);
        WXAPIFactory.setAuthCode("CODE-1");

        ISDKMethod login = AppActivityManager.getInstance().getSDKControllerInstance();
        JniUtils.setValue(0, "1");
        login.login();
        BaseReq asked = WXAPIFactory.getLastReq();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) asked).scope);
        startNext();
        assertEquals("[native] SDKJniController.nativeOnLogin(true)", awaitNative("nativeOnLogin", 1).get(0));
        // The code from the WeChat reply, CODE-1, must appear as the code query parameter with
        // other parameters on both sides, hence the ampersand before and after it.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /sns/oauth2/access_token?") && r.contains("&code=CODE-1&")));
        assertEquals("AT-1", token().getString("token", ""));
        assertEquals("OPEN-1", login.getSnsId());

        // With a fresh stored token, sign-in succeeds again without a new auth request: the last
        // request is still the very same object.
        SDKWeiXinController.sendAuthRequest();
        assertEquals("[native] SDKJniController.nativeOnLogin(true)", awaitNative("nativeOnLogin", 2).get(1));
        assertSame(asked, WXAPIFactory.getLastReq());

        Files.write(new File(www, "sns/oauth2/refresh_token").toPath(), "{\"access_token\":\"AT-2\",\"refresh_token\":\"RT-2\",\"openid\":\"OPEN-1\",\"expires_in\":7200}"
                .getBytes(StandardCharsets.UTF_8));
        // Setting token_time to "0" makes the stored token look expired. The next sign-in then
        // goes to refresh_token instead of asking WeChat again, and AT-2 replaces AT-1.
        token().edit().putString("token_time", "0").commit();
        SDKWeiXinController.sendAuthRequest();
        assertEquals("[native] SDKJniController.nativeOnLogin(true)", awaitNative("nativeOnLogin", 3).get(2));
        assertEquals("AT-2", token().getString("token", ""));
        assertSame(asked, WXAPIFactory.getLastReq());

        // The "-" default in the assertion below shows the key stays present but blank after
        // clearing. No logout callback is fired; only logout() reports nativeOnLogout.
        SDKWeinXinLoginController.static_clearToken();
        idle();
        assertEquals("", token().getString("token", "-"));
        assertTrue(nativeCalls("nativeOnLogout").isEmpty());

        login.logout();
        assertEquals("[native] SDKJniController.nativeOnLogout(true)", awaitNative("nativeOnLogout", 1).get(0));
    }
}
