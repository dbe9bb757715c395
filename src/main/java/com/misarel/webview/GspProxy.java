/*
 * Keeps one shared set of credentials and request parameters and turns them into signed request
 * data for a help screen opened in EntryActivity. init stores appid, secret, gameUserId and the
 * params map, and must run before build_param or gethelpUrl, which read those fields and write a
 * "sig" entry back into that same map. build_param signs the map through SecretUtils.encryptParam
 * and joins it into a query string with implode, while gethelpUrl builds an MD5 signature from
 * fixed fields. start and showCustomerDiaLog both open EntryActivity; the latter uses the static
 * ACTIVITY and first checks for a user id.
 */
package com.misarel.webview;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.webview.utils.SecretUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class GspProxy {
    static final String TAG = GspProxy.class.getName();
    /**
     * Created eagerly when the class loads, so every getInstance caller shares the same fields.
     */
    private static final GspProxy instance = new GspProxy();
    public String helpUrl;
    public String appid;
    public String secret;
    public Map<String, String> params = new HashMap<String, String>();
    public String gameUserId;
    /**
     * Static and read by showCustomerDiaLog, so it has to be set before that call.
     */
    public static Activity ACTIVITY;

    public static GspProxy getInstance() {
        Log.i(TAG, "Get Instance-----");
        return instance;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, EntryActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Keeps the caller's map itself, so the "sig" entries later written by build_param and
     * gethelpUrl also appear in it.
     */
    public void init(String appid, String secret, String gameUserId, Map<String, String> params) {
        this.appid = appid;
        this.secret = secret;
        this.gameUserId = gameUserId;
        this.params = params;
    }

    /**
     * 展示客服页面
     */
    public void showCustomerDiaLog() {
        // Read once here so the Runnable uses the same activity even if ACTIVITY changes before it
        // runs on the UI thread.
        final Activity activity = ACTIVITY;
        Log.i(TAG, "showCustomerDiaLog Enter.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GspCustomerSupportAgent showJiraFeedbackMainActivity.");
                String uid = HEJiraParams.getInstace().getUid();
                if(uid == null || uid.equals("")){
                    return;
                }

                Intent intent = new Intent(activity, EntryActivity.class);
                activity.startActivity(intent);//显示客服Activity
            }
        });
    }

    public void setExtraParams(Map<String, Object> params) {
    }

    public void setGameUserId(String gameUserId) {
    }

    /**
     * A missing or null entry becomes "", so gethelpUrl appends nothing for it instead of the text
     * "null".
     */
    private String getParamValue(String key){
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /**
     * Builds key=value pairs joined by glue, with null values written as empty. Values are
     * URL-encoded, keys are not. Pair order follows the map's iteration, which a HashMap does not
     * fix. For example, {a=1, b=null} gives "a=1&b=" or "b=&a=1", and {n=a&b} gives "n=a%26b".
     */
    private String implode(String glue, Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        Boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if(!first){
                result.append(glue);
            }
            String value = entry.getValue();
            if(value == null){
                value = "";
            }
            result.append(entry.getKey() + "=" + URLEncoder.encode(value));
            first = false;
        }

        return result.toString();
    }


    public String build_param() {
        // An earlier signature is removed first so it is not signed along with the other
        // parameters.
        params.remove("sig");
        String sign = SecretUtils.encryptParam(params, secret);
        params.put("sig", sign);
        Log.i(TAG, "sign: "+sign);
        HashMap<String, String> paramMap = new HashMap<>();

        for (String key : params.keySet()) {
            String paramsValue = params.get(key);

            // Null values go out as empty, so a key with no value still appears as "key=" in the
            // joined result.
            if(params.get(key) == null) {
                paramsValue = "";
            }
            if(paramsValue == "5001"|| paramsValue == "5002"){
                paramMap.put(key, URLEncoder.encode(paramsValue));
            }else {
                paramMap.put(key, paramsValue);
            }
            System.out.println("key: "+key +" value: "+paramsValue);
        }

        return implode("&", paramMap);
    }

    /**
     * Signs by concatenating appid, then the listed params in alphabetical key order with the
     * literal "client" and gameUserId placed at fixed points, then secret, and hashing the result.
     * With no params set, the input is appid + "client" + gameUserId + secret. The hash is stored
     * as "sig" in params, and the returned value is the helpUrl field as it stands.
     */
    public String gethelpUrl(){
        StringBuilder encryptStr = new StringBuilder();
        encryptStr.append(appid);
        encryptStr.append(getParamValue("ct"));
        encryptStr.append(getParamValue("ext"));
        encryptStr.append(getParamValue("gold"));
        encryptStr.append(getParamValue("lang"));
        encryptStr.append(getParamValue("level"));
        encryptStr.append(getParamValue("lt"));
        encryptStr.append(getParamValue("mac"));
        encryptStr.append(getParamValue("model"));
        encryptStr.append(getParamValue("name"));
        encryptStr.append(getParamValue("network"));
        encryptStr.append(getParamValue("os"));
        encryptStr.append(getParamValue("osver"));
        encryptStr.append(getParamValue("pf"));
        encryptStr.append(getParamValue("pt"));
        encryptStr.append(getParamValue("roleavatar"));
        encryptStr.append(getParamValue("roleid"));
        encryptStr.append(getParamValue("rolesid"));
        encryptStr.append(getParamValue("silver"));
        encryptStr.append("client");
        encryptStr.append(getParamValue("ts"));
        encryptStr.append(getParamValue("udid"));
        encryptStr.append(gameUserId);
        encryptStr.append(getParamValue("uver"));
        encryptStr.append(getParamValue("ver"));
        encryptStr.append(getParamValue("vip"));
        encryptStr.append(secret);

        String sig = SecretUtils.getMD5Str(encryptStr.toString());
        params.put("sig", sig);
        return helpUrl;
    }
}
