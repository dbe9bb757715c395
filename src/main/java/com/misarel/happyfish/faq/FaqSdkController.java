package com.misarel.happyfish.faq;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.R;
import com.misarel.happyfish.utils.JniUtils;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;
import com.misarel.webview.EntryActivity;
import com.misarel.webview.Sdk_config;
import com.misarel.webview.Tab_config;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaqSdkController {
	private static final String TAG = "FaqSdkController";
    //使用 Intent启动FAQ页
	private static String bindUrl = "";
	public static void initScheme(Intent intent) {
        // Intents without data, such as a plain launcher start, leave bindUrl unchanged.
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        Log.d(TAG, "scheme:" + intent.getScheme());
        Log.d(TAG, "scheme:" + uri.getScheme());
        Log.d(TAG, "host:" + uri.getHost());
        Log.d(TAG, "port:" + uri.getPort());
        Log.d(TAG, "path:" + uri.getPath());
        Log.d(TAG, "queryString:" + uri.getQuery());
        Log.d(TAG, "queryParameter:" + uri.getQueryParameter("key"));
        Log.d(TAG, "url:" + uri.getQueryParameter("url"));
        if (uri.getScheme() == null || uri.getHost() == null || !uri.getScheme().equals("happyfish") || !uri.getHost().equals("fc.app")) {
        	return;
        }
        String url = uri.getQueryParameter("url");
        bindUrl = url == null ? "" : url;
        Log.d(TAG, "bindUrl:" + bindUrl);
	}
    public static boolean checkBindSdk() {
    	Log.d(TAG, "checkBindSdk:" + bindUrl);
    	// True while a deep-link URL is waiting; show clears it once used.
    	return !bindUrl.equals("");
    }
    public static void showFaqSdk() {
    	// Checks ApplicationActivity.mActivity but posts to MainActivityHolder.ACTIVITY, and show
    	// itself starts from MainActivity.getCurActivity().
    	if (ApplicationActivity.mActivity == null) {
		    return;
    	}
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
		    public void run() {
		    	show();
		    }
		});
    }
    public static void showTestFC() {
		// Slot numbers match the reads in show: 0 uid, 1 name, 2 level, 3 lang, 4 Facebook flag, 5
		// community flag, 6 avatar URL, 7 push token, 8 extra info. Slot 9 keeps whatever it held.
		JniUtils.setValue(0, "1000000000");
		JniUtils.setValue(1, "1000000000");
		JniUtils.setValue(2, "21");
		JniUtils.setValue(3, "zh-hans");
		JniUtils.setValue(4, "0");
		JniUtils.setValue(5, "1");
		JniUtils.setValue(6, "http://thirdqq.qlogo.cn/qqapp/1000000000/00000000000000000000000000000000/140");
		JniUtils.setValue(7, "");
		JniUtils.setValue(8, "");
		// Unlike showFaqSdk, this calls show directly on the current thread.
		show();
    }
    private static void show() {
    	// 基础字段
    	Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("pt", MetaInfo.getNetOperatorName());
		userInfo.put("uuid", MetaInfo.getUuid());
		userInfo.put("mac", MetaInfo.getMacAddress());
		userInfo.put("osver", MetaInfo.getOsVersion());
		userInfo.put("model", MetaInfo.getDeviceModel());
		userInfo.put("udid", MetaInfo.getAndroidId());
		userInfo.put("pf", DCProcessor.getPlatformDCName());
		userInfo.put("network", MetaInfo.getPhoneNetworkType());
		userInfo.put("ver", MetaInfo.getApkVersion());

		// 必要字段，确保存在
		userInfo.put("os", "android");
		userInfo.put("src", "client");
		// body指定data值
		String uid = JniUtils.getString(0);
		String name = JniUtils.getString(1);
		String level = JniUtils.getString(2);
		String lang = JniUtils.getString(3);
		int isFacebook = JniUtils.getInt(4);
		int isCloseCommunity = JniUtils.getInt(5);
		String headUrl = JniUtils.getString(6);
		String pushToken = JniUtils.getString(7);
		String extraInfo = JniUtils.getString(8);
		String cbUrl = JniUtils.getString(9);
		// uid是我们自己得用户id，如果玩家有多个角色，则需要给roleid，roleid是角色id，用于区分角色
		userInfo.put("roleid", uid); // 用户id
		userInfo.put("uid", uid);
		userInfo.put("name", name); // uid对应的名称
		userInfo.put("level", level);// 角色等级
		userInfo.put("lang", lang); // 客户端语言
		userInfo.put("roleavatar", headUrl); // 用户头像
		// ct and ext are added only when non-empty, so the SDK sees those keys only when they have
		// values.
		if (!TextUtils.isEmpty(cbUrl)) {
			userInfo.put("ct", cbUrl);
		}
		if (!pushToken.equals("")) {
			try {
				// URL-encoded as UTF-8, e.g. a:b becomes a%3Ab; if encoding fails, the error is
				// only logged and cb is left out.
				userInfo.put("cb", URLEncoder.encode(pushToken, "UTF-8"));
			} catch (Exception e) {
				Log.d(TAG, TAG + e);
			}
		}
		if (!TextUtils.isEmpty(extraInfo)) {
			userInfo.put("ext", extraInfo);
		}
		Log.d(TAG, TAG + " uid=" + uid);
		Log.d(TAG, TAG + " name=" + name);
		Log.d(TAG, TAG + " level=" + level);
		Log.d(TAG, TAG + " lang=" + lang);
		Log.d(TAG, TAG + " isFacebook=" + isFacebook);
		Log.d(TAG, TAG + " isCloseCommunity=" + isCloseCommunity);
		Log.d(TAG, TAG + " headUrl=" + headUrl);
		Log.d(TAG, TAG + " cbUrl=" + pushToken);
		Log.d(TAG, TAG + " extInfo=" + extraInfo);

		Sdk_config sdk_config = new Sdk_config();
		sdk_config.setLang(lang);
		List<Tab_config> tab_configs = new ArrayList<Tab_config>();
		// A Facebook flag of 1 switches the base URL used by the community and service tabs.
		String marketUrl = StartupConfig.getFansClubUrl();
		if (isFacebook==1) {
			marketUrl = StartupConfig.getFansClubFacebookUrl();
		}
		Tab_config fans = new Tab_config();
		fans.setNoselect_bgm(R.drawable.fc_fans_normal);
		fans.setSelected_bgm(R.drawable.fc_fans_selected);
		fans.setTab_top_bgm(R.drawable.fc_fans_top);
		fans.setTab_url(StartupConfig.getFansClubFacebookPage());
		Tab_config community = new Tab_config();
		community.setNoselect_bgm(R.drawable.fc_community_normal);
		community.setSelected_bgm(R.drawable.fc_community_selected);
		community.setTab_top_bgm(R.drawable.fc_community_top);
		// The community tab is built in every case but added only when the Facebook flag is off
		// and the community is not closed.
		community.setTab_url(marketUrl+"/fans/ff.php");

		Tab_config service = new Tab_config();
		service.setNoselect_bgm(R.drawable.fc_service_normal);
		service.setSelected_bgm(R.drawable.fc_service_selected);
		service.setTab_top_bgm(R.drawable.fc_service_top);
		service.setTab_url(marketUrl+"/fans/faq.php");
		// Example: isFacebook 1 gives the tabs fans then service, with app 5001. isFacebook 0 with
		// isCloseCommunity 0 gives community then service, with app 5002. With isCloseCommunity 1,
		// only service remains.
		if (isFacebook==1) {
			userInfo.put("app", "5001");
			userInfo.put("secret", "YOUR_FC_SECRET_1");
			tab_configs.add(fans);
			tab_configs.add(service);
		}else {
        	if(isCloseCommunity==0){
        		tab_configs.add(community);
			}
			tab_configs.add(service);

			userInfo.put("app", "5002");
			userInfo.put("secret", "YOUR_FC_SECRET_2");
		}
		sdk_config.setTab_configs(tab_configs);
		sdk_config.setIs_post(true);
		sdk_config.setBack_btn_id(R.drawable.faq_return);
		sdk_config.setClose_btn_id(R.drawable.faq_close);
		sdk_config.setTop_bar_bg(R.drawable.fc_background);
		sdk_config.setUse_https(false);
		if (!bindUrl.equals("")) {
			sdk_config.setBind_url(bindUrl);
		}
		// The deep-link URL is used once: it is cleared after going into this config, so a later
		// open without a new link has no bind URL.
		bindUrl = "";
		
        // 错误日志的本地化，可以通过语言来实现
		Map<String, String> locales = new HashMap<String, String>();
		// Error messages shown by the SDK, keyed by error name; the text stays fixed whatever lang
		// is.
		locales.put("upload_file_error", "上传图片出错, 请打开存储权限！");
		locales.put("no_network_error", "无法访问网络！");
		locales.put("poor_network_error", "网络有点慢哦，请耐心等待~");
		locales.put("premission_miss_error", "PREMISSION_MISS");
		locales.put("default_error", "无法访问网络！");
		Intent intent = new Intent(MainActivity.getCurActivity(), EntryActivity.class);
		// The maps are HashMaps, which are Serializable, so the casts let them travel as intent
		// extras.
		intent.putExtra("userInfo", (Serializable)userInfo);
		intent.putExtra("sdk_config", sdk_config);
		intent.putExtra("locales", (Serializable)locales);
		MainActivity.getCurActivity().startActivity(intent);
    }
}
