/*
 * Connects the game to the WeiXin SDK for login and sharing. Static entry points forward to a
 * singleton created on first use. onCreate must run first, because it creates the IWXAPI handle
 * that every other call checks or uses. Login takes one of three paths: it reuses a stored access
 * token, refreshes it through a background HTTP call that the caller waits for, or sends a
 * SendAuth request whose code processLogin later exchanges for a token. Each path ends by handing
 * a token, empty on failure, to SDKWeinXinLoginController. Shares build messages on worker
 * threads, and their outcomes reach the native onShare callback on the GL thread through
 * postShareResult.
 */
package com.misarel.happyfish.sdkweixin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.JniUtils;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.happyfishandroidcns.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

public class SDKWeiXinController implements IWXAPIEventHandler {
    private static final String TAG = "SDKWeiXinController";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SDKWeiXinController instance = null;
    /**
     * Static, so the static getWeiXinRefreshToken can read it. onCreate sets it, and until then
     * preferences are neither written nor read.
     */
    private static Activity activity = null;

    private IWXAPI api = null;
    /**
     * Holds the last SendAuth response that carried a code. processLogin reads its code for the
     * token exchange, and getOpenId prefers its openId.
     */
    private SendAuth.Resp respInfoResp = null;
    /**
     * Open id parsed from the latest token or refresh response. Every saveToken call writes it,
     * and it is the last fallback of getOpenId.
     */
    private String m_openId = "";
    /**
     * Both base URLs end in '?', so query parameters are appended to them directly.
     */
    private String m_accessTokenUrl = StartupConfig.getWeiXinApiHost() + "/sns/oauth2/access_token?";
    private String m_refreshTokenUrl = StartupConfig.getWeiXinApiHost() + "/sns/oauth2/refresh_token?";
    /**
     * The refresh thread writes this result flag, and _refreshAccessToken reads it after join.
     */
    private boolean isRefresh = false;

    /**
     * Implemented in native code. It receives ON_SHARE_OK, ON_SHARE_ERROR or ON_SHARE_EXCEPTION,
     * always through postShareResult.
     */
    private native void onShare(int state);

    public static SDKWeiXinController getInstance() {
        if (instance == null) {
            instance = new SDKWeiXinController();
        }
        return instance;
    }

    /**
     * Registers the app id with the SDK and passes the launching intent through handleIntent, so a
     * response carried by that intent reaches onReq or onResp. It must come before login and share
     * calls, which do nothing or fail while api is null.
     */
    public void onCreate(Activity activity) {
    	String appId = "YOUR_WEIXIN_APP_ID";
    	Log.d(TAG, "SDKWeiXinController appId:" + appId);
        api = WXAPIFactory.createWXAPI(activity, appId,true);
        api.registerApp(appId);
        api.handleIntent(activity.getIntent(), this);
        this.activity = activity;
    }

    /**
     * Used for later intents. It is ignored until onCreate has created api.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (api != null) {
            api.handleIntent(intent, handler);
        }
    }

    /**
     * Static entry points that forward to the instance methods of the singleton.
     */
    public static void jump() {
        getInstance().openWXApp();
    }

    public static void sendAuthRequest() {
        getInstance().sendAuth();
    }

    /**
     * Apart from desc, the parameters come from JniUtils slots 0 to 4. Share type 0 sends the
     * local image at the path in slot 3. Any other type sends a webpage at slot 1, using slot 3 as
     * the thumbnail URL. Slot 2 equal to 1 picks the timeline scene; any other value picks the
     * chat session.
     */
    public static void share(String desc) {
        int shareType = JniUtils.getInt(0);
        String openUrl = JniUtils.getString(1);
        boolean isTimeline = (JniUtils.getInt(2) == 1);
        String extra = JniUtils.getString(3);
        String title = JniUtils.getString(4);

        Log.d(TAG, "SDKWeiXinController share:" + shareType + " msg:" + desc + " openUrl:" + openUrl + " extra:" + extra + " isTimeline:" + isTimeline);
        if (shareType == 0) {
            getInstance().setImageReq(isTimeline, desc, extra);
        } else {
            getInstance().setUrlReq(isTimeline, desc, title, extra, openUrl);
        }
    }

    /**
     * Overwrites the stored token and refresh token with empty strings. token_time becomes the
     * current time, because expireTime is 0.
     */
    public void logout() {
        saveToken("", 0, "");
    }

    /**
     * With no stored token, sends a fresh authorization request. With a token past its expiry,
     * tries a refresh and falls back to authorization when the refresh yields nothing. Otherwise
     * hands the stored token over directly. If the WeiXin app is not installed, only a toast is
     * shown.
     */
    public void sendAuth() {
        if (api != null) {
            if (!api.isWXAppInstalled()) {
                Toast.makeText(activity, "未安装微信", Toast.LENGTH_LONG).show();
            } else {
                String _tokenString = MetaInfo.getWeiXinAccessToken();
                if (_tokenString == null || _tokenString.equals("")) {
                    _sendWeinXinAuth();
                } else {
                    String expireTime = MetaInfo.getWeiXinAccessTokenExpireTime();
                    // An empty expiry is parsed as 0, so the token counts as long expired and a
                    // refresh is attempted.
                    if (expireTime.equals("")) {
                        expireTime = "0";
                    }
                    // The expiry is an absolute epoch-millisecond time, as saveToken writes it,
                    // and the token stays in use until one minute after it. Example: a token saved
                    // at time T with expires_in 7200 gets token_time T + 7,200,000, and a refresh
                    // starts only once now exceeds T + 7,260,000.
                    if (System.currentTimeMillis() > (Long.parseLong(expireTime) + 1000 * 60)) {
                        Log.d(TAG, "SDKWeiXinController sendAuth expireTime:" + expireTime);
                        if (!_refreshAccessToken()) {
                            _sendWeinXinAuth();
                        }
                    } else {
                        Log.d(TAG, "SDKWeiXinController *********sendAuth can login in*******");
                        SDKWeinXinLoginController.getInstance().setLoginAccessToken(_tokenString);
                    }
                }
            }
        }
    }

    private void _sendWeinXinAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "androidfish_oauth";
        api.sendReq(req);
    }

    // The refresh runs on a background thread, waited for; the returned flag tells whether it got a token.
    private boolean _refreshAccessToken() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String accessToken = "";
                String refreshToken = "";
                int expireTime = 0;
                // The refresh token comes from the same preferences file that saveToken writes.
                String oldToken = getWeiXinRefreshToken();
                String accessTokenWeixinURL = m_refreshTokenUrl+ "appid=YOUR_WEIXIN_APP_ID" + "&refresh_token=" + oldToken + "&grant_type=refresh_token";
                try {
                    String jsonString = HttpUtils.stringFromUrl(accessTokenWeixinURL);
                    if (jsonString.contains("errorcode")) {
                        Log.d(TAG, "SDKWeiXinController _refreshAccessToken errorcode:" + jsonString);
                        SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
                        isRefresh = false;
                    }

                    // If a field is missing, getString or getInt throws a JSONException and the
                    // remaining fields are skipped.
                    JSONObject json = new JSONObject(jsonString);
                    accessToken = json.getString("access_token");
                    refreshToken = json.getString("refresh_token");
                    m_openId = json.getString("openid");
                    expireTime = json.getInt("expires_in");
                    Log.d(TAG, "SDKWeiXinController processLogin accessToken received");
                    if (accessToken == null || accessToken == "") {
                        isRefresh = false;
                        Log.d(TAG, "SDKWeiXinController processLogin errorCode:" + Integer.toString(json.getInt("errorcode")));
                        accessToken = "";
                        SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
                }
                // Only a non-empty token counts as success. It is saved with its lifetime, and the
                // login controller then receives it; on failure the controller receives an empty
                // string.
                isRefresh = !"".equals(accessToken);
                if (isRefresh) {
                    saveToken(accessToken, expireTime, refreshToken);
                }
                SDKWeinXinLoginController.getInstance().setLoginAccessToken(accessToken);
            }
        });
        // join makes the caller wait for the HTTP round trip and also makes the thread's write to
        // isRefresh visible afterwards. If the wait is interrupted, the method returns whatever
        // isRefresh holds at that moment.
        thread.setDaemon(false);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isRefresh;
    }

    /**
     * Opens the WeiXin app only when getWXAppSupportAPI reports at least 0x21020001. Otherwise the
     * native code receives ON_SHARE_ERROR.
     */
    public void openWXApp() {
        if (api != null) {
            if (api.getWXAppSupportAPI() < 0x21020001) {
                postShareResult(ON_SHARE_ERROR);
            } else {
                Log.d(TAG, "SDKWeiXinControllerjump start");
                api.openWXApp();
                Log.d(TAG, "SDKWeiXinControllerjump end");
            }
        }
    }

    /**
     * Runs on a new thread because it decodes the image file. A missing file is only logged: no
     * request is sent and no result is posted. The full image is passed by path, a 128x128 scaled
     * copy becomes the thumbnail, and the message title is fixed.
     */
    public void setImageReq(final boolean isTimeline, final String text, final String path) {
        Log.d(TAG, "SDKWeiXinController setImageReq:" + text + " path:" + path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (api != null && api.getWXAppSupportAPI() >= 0x21020001) {
                        File file = new File(path);
                        if (!file.exists()) {
                            Log.d(TAG, "SDKWeiXinControllersetImageReq:" + path + " is not exists!");
                        } else {
                            WXImageObject imgObj = new WXImageObject();
                            imgObj.setImagePath(path);
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            msg.title = "开心水族箱安卓版";
                            msg.description = text;
                            Bitmap bmp = BitmapFactory.decodeFile(path);
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 128, 128, true);
                            bmp.recycle();
                            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("img");
                            req.message = msg;
                            req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(req);
                        }
                    } else {
                        postShareResult(ON_SHARE_ERROR);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    // Any failure, including a file that cannot be decoded into a bitmap, reports
                    // ON_SHARE_EXCEPTION.
                    postShareResult(ON_SHARE_EXCEPTION);
                }
            }
        }).start();
    }


    /**
     * Runs on a new thread because a non-empty thumbUrl is downloaded with URL.openStream, which
     * Android does not allow on the main thread. An empty thumbUrl uses the app icon instead. In
     * both cases the thumbnail is scaled to 64x64. A null thumbUrl throws at the equals call and
     * ends as ON_SHARE_EXCEPTION.
     */
    public void setUrlReq(final boolean isTimeline, final String text, final String title, final String thumbUrl, final String openUrl) {
        Log.d(TAG, "SDKWeiXinController setReq:" + text + " thumbUrl:" + thumbUrl +" openUrl:" + openUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (api.getWXAppSupportAPI() < 0x21020001) {
                        postShareResult(ON_SHARE_ERROR);
                    } else {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = openUrl;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = title;
                        msg.description = text;
                        if (!thumbUrl.equals("")) {
                            Bitmap bmp = BitmapFactory.decodeStream(new URL(thumbUrl).openStream());
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 64, 64, true);
                            bmp.recycle();
                            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                        } else {
                            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
                            msg.thumbData = Util.bmpToByteArray(Bitmap.createScaledBitmap(bmp, 64, 64, true), true);
                            bmp.recycle();
                        }
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                    }
                } catch(Exception e) {
                    Log.d(TAG, "SDKWeiXinController exception:" + e.getMessage());
                    e.printStackTrace();
                    postShareResult(ON_SHARE_EXCEPTION);
                }
            }
        }).start();
    }

    @Override
    public void onReq(BaseReq req) {
        if (req != null) {
            Log.d(TAG, "SDKWeiXinController req:" + req.toString());
        }
    }

    @Override
    public void onResp(final BaseResp resp) {
        if (resp == null) {
            Log.e(TAG, "SDKWeiXinController resp = null");
        } else {
            Log.d(TAG, "SDKWeiXinController resp:" + resp.errCode);
            if (SendAuth.Resp.class.isAssignableFrom(resp.getClass())) {
                processLogin(resp);
            } else  {
                processShare(resp);
            }
        }
    }

    /**
     * Checks three sources in order: the openId on the last SendAuth response that had a code, the
     * id that MetaInfo returns, and m_openId from the latest token exchange.
     */
    public String getOpenId() {
        String openId = "";
        if(respInfoResp != null && respInfoResp.openId != "" && respInfoResp.openId != null) {
            openId = respInfoResp.openId;
        } else {
            openId = MetaInfo.getWeiXinOpenId();
            if (openId == null || openId == "") {
                openId = m_openId;
            }
        }

        return openId;
    }

    /**
     * Only ERR_OK is reported to the native code. Cancel, denial and all other codes only show a
     * toast, so onShare is not called for them.
     */
    private void processShare(BaseResp resp) {
        String result;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "分享成功";
                postShareResult(ON_SHARE_OK);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "发送取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "发送被拒绝";
                break;
            default:
                result = "发送返回";
                break;
        }
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
    }

    /**
     * The toast reflects errCode. The token exchange starts whenever the response carries a
     * non-empty code, and it runs on a thread that is not joined, so the login controller is told
     * later. Without a code, the controller gets an empty token at once.
     */
    private void processLogin(BaseResp resp) {
        String result = "";
        SendAuth.Resp authResp = (SendAuth.Resp)resp;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                result = "登陆成功";
            } break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                result = "取消登陆";
            } break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                result = "认证被否决";
            } break;
            case BaseResp.ErrCode.ERR_UNSUPPORT: {
                result = "不支持错误";
            } break;
            default: {
                result = "一般错误";
            }
        }

        Toast.makeText(activity, result,Toast.LENGTH_LONG).show();
        if (authResp != null && authResp.code != null && !authResp.code.equals("")) {
            Log.d(TAG, "code received");
            respInfoResp = authResp;
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String accessToken = "";
                    String refreshToken = "";
                    int expireTime = 0;
                    String accessTokenWeixinURL = m_accessTokenUrl +
                            "appid=YOUR_WEIXIN_APP_ID" +
                            "&secret=YOUR_WEIXIN_APP_SECRET" +
                            "&code=" + respInfoResp.code + "&grant_type=authorization_code";
                    try {
                        String jsonString = HttpUtils.stringFromUrl(accessTokenWeixinURL);
                        // An error body ends the thread here after the login controller is told,
                        // so nothing is saved.
                        if (jsonString.contains("errorcode")) {
                            Log.d(TAG, "SDKWeiXinController processLogin errorcode:" + jsonString);
                            SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
                            return;
                        }

                        JSONObject json = new JSONObject(jsonString);
                        accessToken = json.getString("access_token");
                        refreshToken = json.getString("refresh_token");
                        m_openId = json.getString("openid");
                        expireTime = json.getInt("expires_in");
                        Log.d(TAG, "SDKWeiXinController processLogin accessToken received");
                        if (accessToken == null || accessToken == "") {
                            Log.d(TAG, "SDKWeiXinController processLogin errorCode:" + Integer.toString(json.getInt("errorcode")));
                            accessToken = "";
                            SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
                    }

                    if (accessToken != "") {
                        saveToken(accessToken, expireTime, refreshToken);
                    }
                    // The token is saved before the login controller receives it.
                    SDKWeinXinLoginController.getInstance().setLoginAccessToken(accessToken);
                }
            });
            thread.setDaemon(false);
            thread.start();
        } else {
            SDKWeinXinLoginController.getInstance().setLoginAccessToken("");
        }
    }

    /**
     * Writes to the 'weixin_login_access_token' preferences with four separate synchronous
     * commits. token_time stores now plus expireTime seconds, converted to milliseconds. The
     * multiplication is done in int, so it fits for expires_in up to 2,147,483 seconds. Without an
     * activity, nothing is stored.
     */
    private void saveToken(String token, int expireTime, String refreshToken) {
        try {
            if (activity == null) {
                Log.d(TAG, "SDKWeiXinController mContext == null");
                return;
            }
            SharedPreferences pref = activity.getSharedPreferences("weixin_login_access_token", Activity.MODE_PRIVATE);
            pref.edit().putString("token", token).commit();
            pref.edit().putString("token_time", Long.toString(System.currentTimeMillis() + expireTime * 1000)).commit();
            pref.edit().putString("openId", m_openId).commit();
            pref.edit().putString("refreshToken", refreshToken).commit();
            Log.d(TAG, "SDKWeiXinController saveToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the refresh token that saveToken stored. It is empty when no token was stored or
     * before onCreate.
     */
    public static String getWeiXinRefreshToken() {
        if (activity == null) return "";
        SharedPreferences pref = activity.getSharedPreferences("weixin_login_access_token", Activity.MODE_PRIVATE);
        String refreshToken = pref.getString("refreshToken", "");
        return refreshToken;
    }

    /**
     * Returns the type followed by the current epoch milliseconds, for example "img" plus those
     * digits. A null type gives only the digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Codes passed to the native onShare: 0 for a confirmed share, 1 when api is missing or the
     * reported support level is too low, and 2 when an exception occurs.
     */
    private static final int ON_SHARE_EXCEPTION = 2;
    private static final int ON_SHARE_ERROR = 1;
    private static final int ON_SHARE_OK = 0;
    /**
     * Queues the callback through MainActivityHolder, so onShare always runs on the GL thread,
     * whichever thread produced the result.
     */
    private void postShareResult(final int state) {
        MainActivityHolder.ACTIVITY.queueEventOnGLThread(new Runnable() {
            @Override
            public void run() {
                onShare(state);
            }
        });
    }
}
