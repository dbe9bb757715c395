/*
 * Turns sections of the game_config_info JSON object into maps and stores them in GspConfigManager
 * through its setters. Each parser ignores a null input or a missing node and catches its own
 * exceptions. It replaces the module's map only when parsing reaches the setter, so a failed or
 * switched-off section leaves the earlier map in place. getMap4Json flattens values to strings.
 * Payment also nests one map per channel, and notification, DC and customer service are stored
 * only when their is_open value is "true".
 */
package com.misarel.gsp.android.config;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GspConfigParseHelper {

	private static final String LOG_TAG = GspConfigParseHelper.class.getName();

	public static void parseAdConfigInfo(JSONObject jsonGameConfig) {

		if (jsonGameConfig != null) {
			try {
				boolean hasAdConfigJson = jsonGameConfig.has("advertiser");
				Log.d(LOG_TAG, "advertiser config node is " + hasAdConfigJson);
				if (hasAdConfigJson) {
					JSONObject jsonAdConfig = jsonGameConfig
							.getJSONObject("advertiser");
					if (jsonAdConfig != null) {
						HashMap<String, Object> adMap = new HashMap<String, Object>();
						// Only these five names are recognised under "advertiser"; other keys are
						// ignored. There is no is_open switch for ads, and if none of the names is
						// present an empty map is stored, so checkAdConfig returns false.
						String[] ads = new String[] { "youmi", "metaps",
								"tapjoy", "adways", "inmobi" };
						for (String ad : ads) {
							if (jsonAdConfig.has(ad)) {
								JSONObject jsonAdConfigItem = jsonAdConfig
										.getJSONObject(ad);
								if (jsonAdConfigItem != null) {
									// Each network has its own try, so one malformed entry does
									// not drop the others.
									try {
										adMap.put(ad, getMap4Json(
												jsonAdConfigItem, null));
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}
						GspConfigManager.getInstance().setAdConfig(adMap);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 将Json节点下信息包装到Map集合中，值均为String
	 * 
	 * @param jsonObject
	 * @param map
	 * @return
	 */
	private static Map<String, Object> getMap4Json(JSONObject jsonObject,
			Map<String, Object> map) {
		// The map is created before the null check, so callers may pass null for it; a null
		// jsonObject returns null. getString converts non-string values: for example
		// {"is_open":true,"interval":30} becomes {"is_open":"true","interval":"30"}, and nested
		// objects become their JSON text.
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		if (jsonObject == null) {
			return null;
		}
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			try {
				String key = it.next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * 解析通知配置信息
	 * 
	 * @param jsonGameConfig
	 */
	public static void parseNotificationConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean has = jsonGameConfig.has("notification");
				Log.d(LOG_TAG, "notification config node is " + has);
				if (has) {
					JSONObject noticationJson = jsonGameConfig
							.getJSONObject("notification");
					if (noticationJson != null) {
						try {
							// A missing is_open throws here and is caught below, so the stored map
							// is left unchanged. Because getString converts values, both the
							// boolean true and the string "true" enable the section, but "TRUE" or
							// "1" do not.
							String isOpen = noticationJson.getString("is_open");
							if (isOpen == null || (!"true".equals(isOpen))) {
								// 如果开关没有打开，就不解析
							} else {
								// 如果开关打开，才解析
								Map<String, Object> map = new HashMap<String, Object>();
								map = getMap4Json(noticationJson, map);
								GspConfigManager.getInstance()
										.setNotificationConfig(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析支付信息
	 * 
	 * @param jsonGameConfig
	 */
	public static void parsePaymentConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				boolean has = jsonGameConfig.has("payment");
				Log.d(LOG_TAG, "payment config node is " + has);
				if (has) {
					JSONObject jsonPaymentConfig = jsonGameConfig
							.getJSONObject("payment");
					if (jsonPaymentConfig != null) {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// "host" is required: if it is missing the JSONException lands in the
							// outer catch, setPaymentConfig is never called, and the whole payment
							// section is dropped.
							String host = jsonPaymentConfig.getString("host");
							map.put("host", host);
							if (jsonPaymentConfig.has("channels")) {
								JSONObject channelsJson = jsonPaymentConfig
										.getJSONObject("channels");
								if (channelsJson != null) {
									try {
										JSONArray channelNames = channelsJson
												.names();
										// Each channel is stored under "channel_" plus its name;
										// for example, channel "card" becomes key "channel_card"
										// holding a string map. A channel whose value is not an
										// object is logged and skipped. names() returns null for
										// an empty channels object, and the resulting exception is
										// logged by the e3 catch while host is still kept.
										for (int i = 0; i < channelNames
												.length(); i++) {
											String key = (String) channelNames
													.get(i);
											if (channelsJson.has(key)) {
												try {
													JSONObject jsonChannelConfig = channelsJson
															.getJSONObject(key);
													if (jsonChannelConfig == null) {
														continue;
													}
													Map<String, Object> paymentChannelConfigMap = new HashMap<String, Object>();
													paymentChannelConfigMap = getMap4Json(
															jsonChannelConfig,
															paymentChannelConfigMap);
													map.put("channel_" + key,
															paymentChannelConfigMap);
												} catch (Exception e4) {
													Log.e(LOG_TAG,
															"解析"
																	+ key
																	+ "时出现异常，"
																	+ e4.getMessage());
												}

											}

										}
									} catch (Exception e3) {
										Log
												.d(
														LOG_TAG,
														"解析channels节点时出现异常，"
																+ e3
																		.getMessage());
									}

								}
							}
							// The stored map always holds at least "host", so once a payment node
							// with a host is parsed, checkPaymentConfig returns true.
							GspConfigManager.getInstance().setPaymentConfig(map);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析DC信息
	 * 
	 * @param jsonGameConfig
	 */
	public static void parseDcConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				// Same pattern as notification: the whole "dc" node, is_open included, is copied
				// as strings only when is_open is "true".
				boolean has = jsonGameConfig.has("dc");
				Log.d(LOG_TAG, "dc config node is " + has);
				if (has) {
					JSONObject dcJson = jsonGameConfig.getJSONObject("dc");
					if (dcJson != null) {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							String isOpen = dcJson.getString("is_open");

							if (isOpen == null || (!"true".equals(isOpen))) {
								// 如果开关没有打开，就不解析
							} else {
								// 如果打开了
								map = getMap4Json(dcJson, map);
								GspConfigManager.getInstance().setDcConfig(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析Jira配置的信息
	 * 
	 * @param jsonGameConfig
	 */
	public static void parseCustomerServiceConfigInfo(JSONObject jsonGameConfig) {
		if (jsonGameConfig != null) {
			try {
				// Customer-service settings come from the "jira" node and follow the same is_open
				// rule as notification and DC.
				boolean has = jsonGameConfig.has("jira");
				Log.d(LOG_TAG, "jira config node is " + has);
				if (has) {
					JSONObject customerServiceJson = jsonGameConfig
							.getJSONObject("jira");
					if (customerServiceJson != null) {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							String isOpen = customerServiceJson
									.getString("is_open");
							if (isOpen == null || (!"true".equals(isOpen))) {
								// 如果开关没有打开，就不解析
							} else {
								// 如果开关打开
								map = getMap4Json(customerServiceJson, map);
								GspConfigManager.getInstance()
										.setCustomerServiceConfig(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
