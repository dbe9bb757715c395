/*
 * Holds the per-module configuration maps as a process-wide singleton. GspConfigParseHelper fills
 * the maps through the setters, and GetConfigInfoAsyncTask reads them through the check methods.
 * init only starts that task on the thread-pool executor, and getRestUrl and getConfigFileName
 * build the request target it uses. The notification and DC getters re-parse the cached
 * game_config_info JSON when their map is still null or empty, so they can return data without a
 * fetch in this run. The other getters just return the field.
 */
package com.misarel.gsp.android.config;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置信息管理器，此类是单实例
 */
public class GspConfigManager {

	/**
	 * Created eagerly at class load; the constructor is private, so this is the only instance.
	 */
	private static GspConfigManager instance = new GspConfigManager();

	private Map<String, Object> notificationConfig = null;
	private Map<String, Object> adConfig = null;
	private Map<String, Object> adWallsConfig = null;
	private Map<String, Object> customerServiceConfig = null;
	/**
	 * Unlike the other maps, payment starts as an empty map rather than null; checkPaymentConfig
	 * still returns false until a parsed map replaces it.
	 */
	private Map<String, Object> paymentConfig = new HashMap<String, Object>();
	private Map<String, Object> dcConfig = null;
	private static final String LOG_TAG = GspConfigManager.class.getName();

	/**
	 * Public and mutable: getRestUrl reads it on every call, so changing it changes the path of
	 * every later config request.
	 */
	public static String RESTFUL_API_VERSION = "rest_v3";

	public static GspConfigManager getInstance() {
		return instance;
	}

	public Map<String, Object> getNotificationConfig(Context context) {
		// The parse call fills the field as a side effect through setNotificationConfig. If the
		// cached JSON has no notification node, or is_open is not "true", the field is left
		// unchanged and the method returns it as it is (null or empty).
		if (notificationConfig == null || notificationConfig.isEmpty()) {// 如果当前还没下载json数据或者下载为空
			try {
				// 从本地文件中读取
				String json = GspLocalSetting.getInstance()
						.getStringValueByKey(context,
								GspLocalSetting.KEY.game_config_info_json_fromat);
				if (json == null || json.equals("")) {
					Log.d(LOG_TAG, "从本地取出的json为空");
				} else {
					Log.d(LOG_TAG, "从本地取出的json不为空，json=" + json);
					JSONObject jsonConfigInfo = new JSONObject(json);
					GspConfigParseHelper
							.parseNotificationConfigInfo(jsonConfigInfo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return notificationConfig;
	}

	public Map<String, Object> getAdConfig() {
		return adConfig;
	}

	public Map<String, Object> getAdWallsConfig() {
		return adWallsConfig;
	}

	public Map<String, Object> getCustomerServiceConfig() {
		return customerServiceConfig;
	}

	public Map<String, Object> getPaymentConfig() {
		return paymentConfig;
	}

	public Map<String, Object> getDcConfig(Context context) {
		if (dcConfig == null || dcConfig.isEmpty()) {// 如果当前还没下载json数据或者下载为空
			try {
				// 文件中读取
				String json = GspLocalSetting.getInstance()
						.getStringValueByKey(context,
								GspLocalSetting.KEY.game_config_info_json_fromat);
				// Unlike the notification getter, an empty string is not filtered out here; new
				// JSONObject("") throws JSONException, which is printed, and the current dcConfig
				// is returned.
				if (json != null) {
					JSONObject jsonConfigInfo = new JSONObject(json);
					GspConfigParseHelper.parseDcConfigInfo(jsonConfigInfo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return dcConfig;
	}

	public void setNotificationConfig(Map<String, Object> notificationConfig) {
		this.notificationConfig = notificationConfig;
	}

	public void setAdConfig(Map<String, Object> adConfig) {
		this.adConfig = adConfig;
	}

	public void setAdWallsConfig(Map<String, Object> adWallsConfig) {
		this.adWallsConfig = adWallsConfig;
	}

	public void setCustomerServiceConfig(
			Map<String, Object> customerServiceConfig) {
		this.customerServiceConfig = customerServiceConfig;
	}

	public void setPaymentConfig(Map<String, Object> paymentConfig) {
		this.paymentConfig = paymentConfig;
	}

	public void setDcConfig(Map<String, Object> dcConfig) {
		this.dcConfig = dcConfig;
	}

	private GspConfigManager() {

	}

	/**
	 * Returns at once without waiting; results reach the caller only through the callback. The two
	 * null task params are ignored by doInBackground.
	 */
	public void init(Context context, CallbackGetConfigInfo callback) throws GspException {

		Log.i(LOG_TAG, ">>>>> Begin init Gsp Config Manager >>>>>");
		Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Log.i(LOG_TAG, ">>>>>> RESTful Version >>>>>>>");
		Log.i(LOG_TAG, ">>>>>>>   " + RESTFUL_API_VERSION + "   >>>>>>>>>>");
		Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		// 异步获取远程的config配置
		new GetConfigInfoAsyncTask(context, callback).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, null, null);

	}

	/**
	 * 获取RestUrl
	 * @return
	 * @throws GspException
	 */
	public static String getRestUrl() throws GspException {
		// Builds "<server address>/<RESTFUL_API_VERSION>/app_<appId>/config". For example, appId
		// "42" with the default version gives ".../rest_v3/app_42/config".
		String appId = GspMetaHive.getInstance().getGspAppId();
		StringBuilder restUrlSb = new StringBuilder(GspEnvironment.getInstance()
				.getServerAddress()).append("/")
				.append(RESTFUL_API_VERSION).append("/app").append("_").append(appId).append("/config");
		return restUrlSb.toString();
	}


	/**
	 * 获取远程config文件名字
	 * @param appId
	 * @return
	 */
	public static String getConfigFileName(String appId) {
		// For example, appId "42" gives "App42"; a null appId gives "Appnull".
		return new StringBuilder("App").append(appId).toString();
	}
	/**
	 * 验证广告的config配置项
	 * @return
	 */
	public boolean checkAdConfig() {
		// Each check method treats null and empty alike; readyInitModule uses them to choose
		// between the READY and CANNOT code for a module.
		return !(adConfig == null || adConfig.isEmpty());
	}
	
	/**
	 * 验证Notification的config配置项
	 * @return
	 */
	public boolean checkNotificationConfig() {
		return !(notificationConfig == null || notificationConfig.isEmpty());
	}
	/**
	 * 验证支付的config配置项
	 * @return
	 */
	public boolean checkPaymentConfig() {
		return !(paymentConfig == null || paymentConfig.isEmpty());
	}
	/**
	 * 验证DC 的config配置项
	 * @return
	 */
	public boolean checkDcConfig() {
		return !(dcConfig == null || dcConfig.isEmpty());
	}
	/**
	 * 验证客服的config配置项
	 * @return
	 */
	public boolean checkCustomerServiceConfig() {
		return !(customerServiceConfig == null || customerServiceConfig.isEmpty());
	}
	
	
}
