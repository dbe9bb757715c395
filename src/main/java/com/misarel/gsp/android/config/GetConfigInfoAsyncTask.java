/*
 * Fetches the game configuration off the UI thread and reports, module by module, whether each can
 * start. doInBackground calls getRemoteGameConfigInfo. That method requests the config through
 * Commucation.doGetRequest and caches the returned version and game_config_info JSON in
 * GspLocalSetting. It reads the cached JSON instead when the request fails or the server answers
 * "nochange". parseJsonConfigInfo2Map hands the object to GspConfigParseHelper, which fills the
 * maps held by the GspConfigManager singleton. readyInitModule then checks those maps and posts
 * one progress code per module, and onProgressUpdate turns each code into a success or failure
 * callback on the main thread.
 */
package com.misarel.gsp.android.config;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigInfoAsyncTask extends
		AsyncTask<Integer, Integer, String> {

	/**
	 * Progress codes come in a READY/CANNOT pair per module, and all ten values are distinct
	 * because onProgressUpdate switches on them; a new module needs two new unique values and
	 * matching cases there.
	 */
	private static final int CANNOT_INIT_CUSTOMERSERVICE_MODULE = 10;
	private static final int READY_INIT_CUSTOMERSERVICE_MODULE = 9;
	private static final int CANNOT_INIT_DC_MODULE = 8;
	private static final int READY_INIT_DC_MODULE = 7;
	private static final String LOG_TAG = GetConfigInfoAsyncTask.class.getName();
	private static final int READY_INIT_AD_MODULE = 1;
	private static final int CANNOT_INIT_AD_MODULE = 2;
	private static final int READY_INIT_NOTIFICATION_MODULE = 3;
	private static final int CANNOT_INIT_NOTIFICATION_MODULE = 4;
	private static final int READY_INIT_PAYMENT_MODULE = 5;
	private static final int CANNOT_INIT_PAYMENT_MODULE = 6;

	/**
	 * The context is used for every GspLocalSetting read and write; the callback is only invoked
	 * from onProgressUpdate, so it always runs on the main thread.
	 */
	Context context;
	CallbackGetConfigInfo callback;

	public GetConfigInfoAsyncTask(Context context, CallbackGetConfigInfo callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Integer... arg0) {
		// Returning here also skips readyInitModule, so on the US node the callback receives
		// neither a success nor a failure for any module.
		if (GspEnvironment.configServerNode == GspEnvironment.ServerNode.US) {
			return null;
		}
		// Failures are only printed. readyInitModule runs after them too, so a module whose config
		// could not be fetched or parsed gets its failure callback.
		try {
			JSONObject jsonObject = getRemoteGameConfigInfo(context);
			parseJsonConfigInfo2Map(jsonObject);
		} catch (GspException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// check module config info
		readyInitModule();
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(LOG_TAG, "异步操作执行结束");
	}

	@Override
	protected void onPreExecute() {
		Log.d(LOG_TAG, "开始执行异步线程");
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {

		// readyInitModule publishes one code per call, so only the first element matters; a code
		// with no case is ignored without any callback.
		switch (progresses[0]) {
		case READY_INIT_AD_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 AD 模块 ");
			this.callback.onSuccessModuleConfig(GspEnvironment.GspModuleId.AD);
			break;
		case CANNOT_INIT_AD_MODULE:
			this.callback.onFailureModuleConfig(GspEnvironment.GspModuleId.AD, GspErrorCode.MODULE_AD_INIT_FAILURE,
					"cannot get module(" + GspEnvironment.GspModuleId.AD
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_NOTIFICATION_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Notification 模块 ");
			this.callback.onSuccessModuleConfig(GspEnvironment.GspModuleId.NOTIFICATION);
			break;
		case CANNOT_INIT_NOTIFICATION_MODULE:
			this.callback.onFailureModuleConfig(GspEnvironment.GspModuleId.NOTIFICATION,
					GspErrorCode.MODULE_NOTIFICATION_INIT_FAILURE, "cannot get module("
							+ GspEnvironment.GspModuleId.NOTIFICATION
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_PAYMENT_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Payment 模块 ");
			this.callback.onSuccessModuleConfig(GspEnvironment.GspModuleId.PAYMENT);
			break;
		case CANNOT_INIT_PAYMENT_MODULE:
			this.callback.onFailureModuleConfig(GspEnvironment.GspModuleId.PAYMENT,
					GspErrorCode.TRANSACTION_INIT_FAILURE, "cannot get module("
							+ GspEnvironment.GspModuleId.PAYMENT
							+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_DC_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 DC 模块 ");
			this.callback.onSuccessModuleConfig(GspEnvironment.GspModuleId.DC);
			break;
		case CANNOT_INIT_DC_MODULE:
			this.callback.onFailureModuleConfig(GspEnvironment.GspModuleId.DC, GspErrorCode.MODULE_DC_INIT_FAILURE,
					"cannot get module("
					+ GspEnvironment.GspModuleId.DC
					+ ") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_CUSTOMERSERVICE_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Customer Support 模块 ");
			this.callback.onSuccessModuleConfig(GspEnvironment.GspModuleId.CUSTOMERSUPPORT);
			break;
		case CANNOT_INIT_CUSTOMERSERVICE_MODULE:
			this.callback.onFailureModuleConfig(GspEnvironment.GspModuleId.CUSTOMERSUPPORT, GspErrorCode.MODULE_CUSTOMER_SUPPORT_INIT_FAILURE, "cannot get module("
					+ GspEnvironment.GspModuleId.CUSTOMERSUPPORT
					+ ") init config info ,please check network or check the module init config info");
			break;
		}

	}

	/**
	 * A GspException from the request is printed and turned into null, which
	 * getRemoteGameConfigInfo reads as "fall back to the local cache".
	 */
	private JSONObject selectJsonObject() {
		JSONObject jsonObject = null;
		try {
			jsonObject = getRemoteJsonObject();
		} catch (GspException e) {
			e.printStackTrace();
		}
		return jsonObject;

	}

	private JSONObject getRemoteJsonObject() throws GspException {

		String appId = GspMetaHive.getInstance().getGspAppId();
		String appSecrte = GspMetaHive.getInstance().getGspAppSecret();
		String packageName = GspEnvironment.getInstance().getAndroidApp().packageName;
		// 随机数
		String random = String.valueOf(Math.abs(new Random().nextInt() + 10));

		Map<String, String> params = new HashMap<String, String>();
		params.put("random", random);
		params.put("game_package", packageName);
		params.put("filename", GspConfigManager.getConfigFileName(appId));
		String configVersion = GspLocalSetting.getInstance().getStringValueByKey(
				context, GspLocalSetting.KEY.config_version);
		// A missing or empty stored version (for example on first run) is sent as an empty value;
		// otherwise the version saved from the last full response is sent, which lets the server
		// answer "nochange".
		if (configVersion == null || "".equals(configVersion)) {
			params.put("version", "");
		} else {
			params.put("version", configVersion);
		}
		return Commucation.doGetRequest(GspConfigManager.getRestUrl(), params, appSecrte, random);
	}

	/**
	 * 获取远程game config info
	 * 
	 * @param context
	 * @return
	 * @throws GspException
	 */
	private JSONObject getRemoteGameConfigInfo(Context context)
			throws GspException {
		// Returns the game_config_info object or null. On a successful full response it also
		// caches that object so later runs and GspConfigManager's lazy getters can use it.
		JSONObject jsonRes = selectJsonObject();
		if (jsonRes == null) {
			// 如果获取远程的资源不行，那么就使用本地
			return getLocalGameConfigInfo(context);
		}

		// 正常情况下，获取远程的json资源
		try {
			Log.d(LOG_TAG, "remoteJsonRes=" + jsonRes.toString(2));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject jsonData = null;
		try {
			// A missing "data", "status", "version", "config", "game_config_info" or
			// "game_package" key throws JSONException, which is caught below and yields null. That
			// null makes parseJsonConfigInfo2Map throw, and modules then pass or fail on whatever
			// the manager already holds.
			jsonData = jsonRes.getJSONObject("data");
			if (jsonData == null) {
				throw new GspException(
						"the jsonData is null ,get json result failure from config api server");
			}
			String status = jsonData.getString("status");
			JSONObject jsonGameConfig;
			// Any status other than exactly "nochange" is treated as a full payload. The version
			// is saved only when it is non-empty, so an empty version never overwrites a good one.
			if (status == null || !("nochange".equals(status))) {
				// 如果status不是nochange
				String version = jsonData.getString("version");
				JSONObject jsonConfig = jsonData.getJSONObject("config");

				jsonGameConfig = jsonConfig.getJSONObject("game_config_info");
				String gamePackage = jsonGameConfig.getString("game_package");

				if (version != null && !"".equals(version)) {
					GspLocalSetting.getInstance().setStringValueByKey(
							context, GspLocalSetting.KEY.config_version, version);
				}
				if (jsonGameConfig != null) {
					GspLocalSetting.getInstance().setStringValueByKey(context,
							GspLocalSetting.KEY.game_config_info_json_fromat,
							jsonGameConfig.toString());
				}

			} else {
				// On "nochange" the copy cached by an earlier full response is used; if that cache
				// is unreadable getLocalGameConfigInfo returns null.
				jsonGameConfig = getLocalGameConfigInfo(context);
			}
			return jsonGameConfig;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Reads the cached game_config_info string and parses it; a JSONException is logged with the
	 * raw string and yields null.
	 */
	private JSONObject getLocalGameConfigInfo(Context context) {
		JSONObject jsonRes;
		String localJsonRes = null;
		try {
			localJsonRes = GspLocalSetting.getInstance().getStringValueByKey(
					context, GspLocalSetting.KEY.game_config_info_json_fromat);
			jsonRes = new JSONObject(localJsonRes);
			Log.d(LOG_TAG, "localGameConfigJsonRes=" + jsonRes.toString(2));
			return jsonRes;
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d(LOG_TAG, "localJsonRes=" + localJsonRes);
		}
		return null;
	}

	/**
	 * 将JSON配置信息存入到内存Map中
	 * 
	 * @param jsonGameConfig
	 */
	private void parseJsonConfigInfo2Map(JSONObject jsonGameConfig)
			throws GspException {
		// Null means neither the remote call nor the cache produced a config. doInBackground
		// catches this exception and still runs readyInitModule.
		if (jsonGameConfig == null) {
			throw new GspException(
					"the jsonGameConfig is null ,get game_config_info node from json data failure ");
		}
		// 解析广告配置信息
		GspConfigParseHelper.parseAdConfigInfo(jsonGameConfig);

		// 解析通知配置信息
		GspConfigParseHelper.parseNotificationConfigInfo(jsonGameConfig);

		// 解析支付配置信息
		GspConfigParseHelper.parsePaymentConfigInfo(jsonGameConfig);
		// 解析数据收集配置信息
		GspConfigParseHelper.parseDcConfigInfo(jsonGameConfig);

		// 解析Jira配置信息
		GspConfigParseHelper.parseCustomerServiceConfigInfo(jsonGameConfig);

	}

	/**
	 * Publishes exactly five codes in a fixed order: AD, notification, payment, DC, customer
	 * support. The callback therefore gets one call per module, and each result depends only on
	 * whether that module's map is non-null and non-empty.
	 */
	private void readyInitModule() {
		if (GspConfigManager.getInstance().checkAdConfig()) {
			publishProgress(READY_INIT_AD_MODULE);
		} else {
			publishProgress(CANNOT_INIT_AD_MODULE);
		}
		
		if (GspConfigManager.getInstance().checkNotificationConfig()) {
			publishProgress(READY_INIT_NOTIFICATION_MODULE);
		} else {
			publishProgress(CANNOT_INIT_NOTIFICATION_MODULE);
		}
		if (GspConfigManager.getInstance().checkPaymentConfig()) {
			publishProgress(READY_INIT_PAYMENT_MODULE);
		} else {
			publishProgress(CANNOT_INIT_PAYMENT_MODULE);
		}
		if (GspConfigManager.getInstance().checkDcConfig()) {
			publishProgress(READY_INIT_DC_MODULE);
		} else {
			publishProgress(CANNOT_INIT_DC_MODULE);
		}
		if (GspConfigManager.getInstance().checkCustomerServiceConfig()) {
			publishProgress(READY_INIT_CUSTOMERSERVICE_MODULE);
		} else {
			publishProgress(CANNOT_INIT_CUSTOMERSERVICE_MODULE);
		}
	}
}
