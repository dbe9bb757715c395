/*
 * Keeps the login state for the WEIXIN platform behind the ISDKMethod interface. login and logout
 * hand off to SDKWeiXinController, and the token that comes back through setLoginAccessToken is
 * stored and reported to native code via SDKJniController. isLogin reads the token and its expiry
 * time from MetaInfo and caches the token for getAccessToken. onCreate must run before
 * static_clearToken, which posts clearToken onto that activity's UI thread. The remaining
 * lifecycle, share, invite and pay methods have empty bodies.
 */
package com.misarel.happyfish.sdkweixin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdk.SDKJniController;
import com.misarel.happyfish.sdkwxwb.SDKMultiPlatformCtl;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;

public class SDKWeinXinLoginController implements ISDKMethod
{
    private final String TAG = "SDKWeinXinLoginCtl";

    private static SDKWeinXinLoginController instance = null;
    /**
     * Lazily creates the shared instance on first call; SDKMultiPlatformCtl reaches it
     * reflectively through this method.
     */
    public static SDKWeinXinLoginController getInstance() {
        if(instance == null) {
            instance = new SDKWeinXinLoginController();
        }
        return instance;
    }
    public SDKWeinXinLoginController(){

    }

    private Activity m_Activity = null;
    private String m_accessToken = "";
    /**
     * The stored activity is the one whose UI thread static_clearToken uses.
     */
    public void onCreate(Activity activity) {
        Log.d(TAG, "SDKWeinXinLoginCtl init weixin" );
        m_Activity = activity;
    }
    public void login()
    {
        SDKWeiXinController.getInstance().sendAuth();
    }

    public void guestLogin() {

    }
    public void getSnsFriends() {
    }
    /**
     * Unlike clearToken, this also reports the logout to native code.
     */
    public void logout()
    {
        m_accessToken = "";
        SDKWeiXinController.getInstance().logout();
        SDKJniController.nativeOnLogout(true);
    }
    /**
     * The token is cached into m_accessToken whenever it is non-empty, even if the expiry check
     * then returns false.
     */
    public boolean isLogin()
    {
        String accessToken = MetaInfo.getWeiXinAccessToken();
        if(accessToken == null || "".equals(accessToken) )
        {
            return false;
        }
        else {
            m_accessToken = accessToken;
            String expires_in_str = MetaInfo.getWeiXinAccessTokenExpireTime();
            if(expires_in_str == null || "".equals(expires_in_str) )
            {
                return false;
            }
            //判断是否过期
            long expire_in_time = Long.parseLong(expires_in_str) - 1000*60;
            if(System.currentTimeMillis() > expire_in_time )
                return false;
        }
        return true;
    }
    public String getAccessToken()
    {
        return m_accessToken;
    }

    public String getSnsId() {
        return SDKWeiXinController.getInstance().getOpenId();
    }
    public void setSnsId(String snsId) {

    }
    public void onPause(Activity activity) {
    }
    public void onResume(Activity activity) {
    }
    public void onDestroy(Activity activity) {
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    public void share(String text) {
    }
    public void showInvite(String inviteInfo) {
    }
    public void showPayUI(String productId) {

    }
    /**
     * An empty or null token reports failure to native code and resets SDKMultiPlatformCtl to its
     * default platform. Any other token reports success and posts a login event.
     */
    public void setLoginAccessToken(String token) {
        m_accessToken = token;
        Log.d(TAG, "SDKWeinXinLoginCtl m_accessToken："+m_accessToken);
        if(TextUtils.isEmpty(m_accessToken)) {
            SDKJniController.nativeOnLogin(false);
            SDKMultiPlatformCtl.getInstance().reset();
        } else {
            SDKJniController.nativeOnLogin(true);
            DCProcessor.postMatrixInfoToDC101("weixinlogin", "weixin_login", null, null);
        }
    }

    /**
     * onCreate must have run first, since this posts the work through the stored activity's UI
     * thread.
     */
    public static void static_clearToken() {
        SDKWeinXinLoginController controller = getInstance();
        controller.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().clearToken();
            }
        });
    }

    /**
     * Clears the cached token and the SDKWeiXinController session without notifying native code.
     */
    public void clearToken() {
        Log.d(TAG, "SDKWeinXinLoginCtl weixin clear token" );
        m_accessToken = "";
        SDKWeiXinController.getInstance().logout();
    }

}
