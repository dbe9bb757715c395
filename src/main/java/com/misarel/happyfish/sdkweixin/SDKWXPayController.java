/*
 * Starts WeChat app payments from a server-made order JSON and routes the response back either to
 * a Lua callback or to IPayManagerProxy. init (which calls onCreate) must run first: it creates
 * the IWXAPI with the fixed app id and passes the launching intent to handleIntent with this
 * object as handler, so responses reach onResp, and onNewIntent does the same for later intents.
 * pay reads the order JSON from JniUtils slot 0 and remembers the product id, while payForLua
 * takes the JSON as an argument; both build the same PayReq. In onResp, a set luaCallback wins;
 * otherwise onPay passes status 0 for success and 1 for any error to the proxy.
 */
package com.misarel.happyfish.sdkweixin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.misarel.happyfish.IPayManager;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.utils.InvokeCallback;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKWXPayController implements IWXAPIEventHandler, IPayManager{

    private static final String TAG = SDKWXPayController.class.getSimpleName();
    private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
    
    /**
     * Created eagerly when the class loads, so the null check in getInstance does not trigger in
     * normal use.
     */
    private static SDKWXPayController mInsatnce = new SDKWXPayController();
    private IWXAPI api;
    private Activity mActivity;
    private String mProductId = "";
    private InvokeCallback luaCallback;

    public static SDKWXPayController getInstance()
    {
        if(mInsatnce == null)
            mInsatnce = new SDKWXPayController();
        return mInsatnce;
    }
    
    public void onCreate(Activity act)
    {
        mActivity = act;
        Log.d(TAG,TAG + " onCreate " + mActivity);
        api = WXAPIFactory.createWXAPI(act,APP_ID);
        // Handling the launch intent lets a response that started this activity reach onResp.
        api.handleIntent(act.getIntent(), this);
    }
    
    public void onNewIntent(Intent intent)
    {
        Log.d(TAG,TAG + " onNewIntent " + intent);
        if(api!=null)
            api.handleIntent(intent, this);
    }

    @Override
    public void initWhenApp(Context app) {
        
    }

    @Override
    public void init(Activity act) {
        onCreate(act);
    }

    @Override
    public void initWithUserId(String userId) {
        
    }

    @Override
    public void pay(String productId, String productIndex) {
        
        try {
            // isPaySupported dereferences api, so init must already have run. The toast tells the
            // user that WeChat is missing or too old.
            if(!isPaySupported())
            {
                Toast.makeText(mActivity, "设备未检测到微信或微信版本过低", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Kept for onResp, which reports under this id when no Lua callback is set;
            // productIndex is not used.
            mProductId = productId;
            
			// the order slot carries the server's prepay parameters as JSON
			String orderJson = JniUtils.getString(0);
			Log.d(TAG, TAG + " startPay:"+productId +" orderId:"+orderJson);

			JSONObject json = new JSONObject(orderJson);
			PayReq req = new PayReq();
			// Each key must be present. A missing key throws JSONException, which is logged with
			// the product id, and no request is sent.
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.packageValue = json.getString("package");
			req.sign = json.getString("sign");

			// sendReq only hands the request to WeChat; the outcome arrives later in onResp.
			api.sendReq(req);
		} catch (JSONException e) {
		    Log.e(TAG,TAG+" error:"+productId);
			e.printStackTrace();
		}
    }
    
    @Override
    public void onPay(String productId, int status, String message)
    {
        Log.d(TAG,TAG+" onPay:" + productId + " errorCode:" + status + " errorMessage:" + message);
        IPayManagerProxy.getInstance().onPay(productId, status, message);
    }

    @Override
    public String getName() {
        return "weixin";
    }

    /**
     * This four-argument overload is empty; only the three-argument onPay forwards results to the
     * proxy.
     */
    @Override
    public void onPay(String productId, String orderId, int status, String message) {
        
        
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG,TAG+" onPayFinish, onReq");
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG,TAG+" onPayFinish, errCode = " + resp.errCode );
        
        // 5 is the pay response type
        if( resp.getType() == 5 ){
        	// For example, errCode 0 with a callback calls onSuccess with resp's string form.
        	// errCode -1 calls onError(-1, ""), or without a callback onPay(mProductId, 1, "").
        	if( luaCallback != null ){        		
        		if( resp.errCode == 0 )
        			luaCallback.onSuccess(resp.toString());
        		else 
        			luaCallback.onError(resp.errCode,"");
        	}else
        		onPay(mProductId, (resp.errCode) == 0? 0:1, "");
        }

    }
    
    public String getAppId()
    {
        return APP_ID;
    }
    
    private boolean isPaySupported()
    {
        // lowest WeChat API level that supports pay
        return api.getWXAppSupportAPI() >= 570425345;
    }
    
    /**
     * Builds the same request as pay, but from the JSON argument. It stores no product id and only
     * prints JSON errors. Set a Lua callback first, or onResp reports the result under whatever
     * mProductId an earlier pay left.
     */
    public void payForLua(String orderJson) {
        
        try {
            if(!isPaySupported())
            {
                Toast.makeText(mActivity, "设备未检测到微信或微信版本过低", Toast.LENGTH_SHORT).show();
                return;
            }
            
            Log.d(TAG,TAG+" payForLua:" + orderJson);

            JSONObject json = new JSONObject(orderJson);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");

            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Once set, the callback is never cleared, so every later pay result, including results from
	 * pay(), goes to it instead of IPayManagerProxy.
	 */
	public void setLuaCallback(InvokeCallback callback) {
		luaCallback = callback;
	}
}
