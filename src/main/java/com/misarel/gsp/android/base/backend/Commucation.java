/*
 * Sends GET, POST, PUT and DELETE requests through a new HttpHelper per call and routes every
 * reply through parseResponse. parseResponse requires HTTP 200, Base64-decodes and decrypts the
 * body with the shared key, and parses it as a JSON object. It accepts the reply only when "ret"
 * is 0 and "checkRandomString" equals the random string the caller supplied. POST and PUT can
 * instead send the form-encoded parameters as one encrypted Base64 body made with the same key.
 */
package com.misarel.gsp.android.base.backend;

import android.util.Log;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.http.HttpHelper;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.poseidon.FormUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Deprecated
public class Commucation {
	
	public static final String LOG_TAG = "GSP_Commucation";

	/**
	 * Every failure, including a GspException from parseResponse, is rethrown as a new
	 * GspException with the same message. Callers therefore only need to handle GspException.
	 */
	public static JSONObject doGetRequest(String url,Map<String, String> params/*请求参数*/, String key/*密钥*/,
			String randomString/*随机字符串*/) throws GspException {
		HttpHelper helper = new HttpHelper();
		try {
		    Log.d(LOG_TAG, "request url:" + url);
			DataResult<String> res = helper.get(url,params);
			return Commucation.parseResponse(res, key, randomString);
			
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		} catch (GspException e){
			throw new GspException(e.getMessage(), e);
		} catch (JSONException e){
			throw new GspException(e.getMessage(), e);
		}
	}
	
	public static JSONObject doPostRequest(String url,Map<String, String> params/*请求参数*/, String key/*密钥*/,
			String randomString/*随机字符串*/,boolean isStreamEncrypt/*是否使用流加密*/) throws GspException, JSONException {
		
		HttpHelper helper = new HttpHelper();
		DataResult<String> res;
		try {
			// In stream mode the parameters travel only inside the encrypted form-data body, so
			// the server must hold the same key to read them.
			if(isStreamEncrypt){
				String data = FormUtils.buildFormData(FormUtils.createParams(params));

	
				res = helper.postAsStream(url, null, SecretUtils.encryptb64(key, data.getBytes()));
			}else{
				res = helper.post(url, params);
			}
			// JSONException from parseResponse is not caught here; it reaches the caller, as the
			// throws clause declares.
			return Commucation.parseResponse(res, key, randomString);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		} 
	}
	
	public static JSONObject doPutRequest(String url,Map<String,String> params,String key,
			String checkRandomString,boolean stream) throws GspException, JSONException{
		HttpHelper helper = new HttpHelper();
		try {
			DataResult<String> result;
			if(stream){
				String data = FormUtils.buildFormData(FormUtils.createParams(params));
				result = helper.putAsStream(url, null, SecretUtils.encryptb64(key, data.getBytes()));
			}else{
				result = helper.put(url, params);
			}
			return Commucation.parseResponse(result, key, checkRandomString);
		} catch (IOException e) {
			throw new GspException(e.getMessage(),e);
		}
	}
	
	public static JSONObject doDeleteRequest(String url,Map<String,String> params,String key,String checkRandomString) throws GspException{
		HttpHelper helper = new HttpHelper();
		try {
			DataResult<String> result = helper.delete(url, params);
			return Commucation.parseResponse(result, key, checkRandomString);
		} catch (IOException e) {
			throw new GspException(e.getMessage(),e);
		} catch (GspException e){
			throw new GspException(e.getMessage(),e);
		} catch (JSONException e){
			throw new GspException(e.getMessage(),e);
		}
	}

	/**
	 * A successful HTTP reply with null data returns null without decryption or any
	 * ret/random-string check.
	 */
	public static JSONObject parseResponse(DataResult<String> res,
				String key,String randomString) throws GspException, JSONException,
			IOException {
		if(res.getRcode() != 200){//不为200即为错误码
			throw new GspException("remote server response http code is :"+res.getRcode()+",the response message:"+res.getMessage());
		}
		
		String result = res.getData();
		Log.d(LOG_TAG, "from rest api server response:" + result);
		if(result == null){
			return null;
		}
		// decryptb64 returns null both when decryption fails and when the embedded digest does not
		// match.
		String decodeResult = SecretUtils.decryptb64(key, result.getBytes());
		Log.d(LOG_TAG, "decodeResult=" + decodeResult);
		if (decodeResult == null) { // 解密或MD5校验失败
			throw new GspException("decrypt response error");
		}
		JSONTokener json = new JSONTokener(decodeResult);
		JSONObject jsobj = null;
		
		// Both GspExceptions raised inside this block are replaced by one whose message is the
		// whole decrypted response. A missing "ret" or "checkRandomString" field throws
		// JSONException instead.
		try {
			jsobj = (JSONObject) json.nextValue();
			if (jsobj.getInt("ret") != 0) { // 返回值不为0，出现未知异常
				throw new GspException(jsobj.toString());
			} else {
				// randomString must not be null here, since equals is called on it.
				if (randomString.equals(jsobj.getString("checkRandomString"))) { // 比对checkRandomString
					return jsobj;
				} else {
					throw new GspException("check random string error");
				}
			}
		} catch (GspException e) {
			// 以解密后的完整响应作为异常信息
			throw new GspException(decodeResult);
		}
	}
}
