/*
 * Collects analytics events for a data-collection server and sends them in batches from a
 * background loop. Java callers queue events through postToDC into a shared list guarded by
 * DC_BATCH_LOCK and capped at 200 entries. DCThread is started by startService or resume; on each
 * pass it calls the native process step and then flushDCBatch, which drains the list and posts it
 * as one form-encoded request. A successful post fires the queued callbacks, and a failed one puts
 * the entries back. startService must run first so the native side is initialised and sendInterval
 * is set before the loop runs; postADToDC, the matrix calls and the DAU call do not use the queue.
 */
package com.misarel.poseidon;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.android.CommonCallback;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.BuglyManager;
import com.misarel.happyfish.jira.MainApplicationWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCProcessor {

    private static final String TAG = "DCProcessor";

    private static native void init(String serverUrl, String uniq_key, String gamename, String platform);

    /**
     * Called on every pass of DCThread with the value of MetaInfo.getNetworkInfo(), just before
     * the Java batch is flushed.
     */
    private static native void process(int networkType);

    /**
     * Reached only through postMatrixInfoToDCThreadSafe, which runs it on the GL thread; datakes
     * and values are parallel arrays and may both be null.
     */
    private static native void postMatrixInfoToDC(int actionType, String category, String subCategory, String[] datakes, String[] values);

    private static native void tryToPostDAUInfoToDC();

    /**
     * Current send loop, or null while paused; each resume builds a fresh thread because a Thread
     * object can be started only once.
     */
    private static DCThread thread;

    /**
     * Seconds between passes of the send loop; DCThread multiplies it by 1000 for Thread.sleep.
     */
    private static int sendInterval;

    /**
     * Set when load step 1 is posted, before that step's own interval is computed, so step 1
     * reports roughly 0 ms and later steps report the time since it.
     */
    private static long loadStartTime;

    /**
     * Ordered load milestones; postAppLoadStepToDC walks them in sequence, and any step it is
     * given must be one of these values or above the last one.
     */
    private static final int[] totalSteps = new int[]{1,10,15,17,20,25,30,35,40,45,50,55,60,65,70,75,80,85,90,95,96};

    /**
     * Index into totalSteps of the last milestone posted, -1 before any; it only moves forward, so
     * each milestone is posted at most once.
     */
    private static int lastStepIndex = -1;

    public static boolean stop = true;

    /**
     * Cached session key; empty means getDCSessionKey builds a new one on its next call, which
     * clearSessionKey forces.
     */
    private static String sessionKey = "";

    /**
     * Signals the loop to end and drops the reference at once. The old thread is not interrupted,
     * so it finishes its current sleep before seeing stop, and a resume in that gap runs a new
     * thread beside it until then.
     */
    public static void pause() {
        if (thread != null) {
            thread.stop = true;
            thread = null;
        }
    }

    /**
     * Does nothing while a loop is running; the new thread is a daemon, so it never keeps the
     * process alive on its own.
     */
    public static void resume() {
        if (thread == null) {
            thread = new DCThread();
            thread.stop = false;
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Native init runs before the interval is stored and the loop starts, so the first native
     * process pass finds the native side ready and the first sleep uses the given interval.
     */
    public static void startService(String serverUrl, String uniq_key, String gamename, String platform,
            int interval) {
        DCProcessor.init(serverUrl, uniq_key, gamename, platform);
        DCProcessor.sendInterval = interval;
        DCProcessor.resume();
    }

    public static void clearSessionKey() {
        sessionKey = "";
    }

    public static long getLoadStartTime() {
        return DCProcessor.loadStartTime;
    }

    /**
     * Builds the key once and returns the cached value until clearSessionKey empties it. The key
     * is (current milliseconds + available memory bytes) modulo 100000000, so it has at most eight
     * digits; e.g. 250000000 plus 30000000 gives 280000000, which becomes 80000000.
     */
    public static String getDCSessionKey(){
        if(TextUtils.isEmpty(sessionKey)){
            long currentTime = System.currentTimeMillis();
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // If the memory query throws, the exception is only printed and availMem keeps its
            // default of 0, so the key comes from the time alone.
            try {
                ActivityManager activityManager = (ActivityManager) MainApplicationWrapper.application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memoryInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sessionKey = String.valueOf((currentTime + memoryInfo.availMem) % 100000000L);
        }

        return sessionKey;
    }

    /**
     * Maps the installed package name to the key sent as _uniq_key; a StartupConfig flag splits
     * two of the packages into two keys each. Any unlisted package gets the QQ game key when that
     * flag is set and the cn key otherwise, and every branch assigns a value, so the starting
     * value is always overwritten.
     */
    public static String getDCUniqKey() {
        String dcUniqKey = "androidfish_cn_prod";
        String packageName = MetaInfo.getPackageName();
        if (packageName.equals("com.misarel.happyfish")) {
            if (StartupConfig.isStandaloneTWEnabled()) { //twsa
                dcUniqKey = "androidfish_twsa_prod";
            } else {
                dcUniqKey = "androidfish_tw_prod";
            }
        } else if (packageName.equals("com.misarel.happyfishml")) {
            dcUniqKey = "androidfish_ml_prod";
        } else if (packageName.equals("com.misarel.happyfishml.huawei")) {
            dcUniqKey = "androidfish_mlhuawei_prod";
        } else if (packageName.equals("com.misarel.happyfish.mi.overseas")) {
            dcUniqKey = "androidfish_miml_prod";
        } else if (packageName.equals("com.misarel.happyfishkr")) {
            dcUniqKey = "androidfish_kr_prod";
        } else if (packageName.equals("com.beetalk.game.fishfamily")) {
            if (StartupConfig.isSDKBeetalkSAEnabled()) {
                dcUniqKey = "androidfish_thsa_prod";
            } else {
                dcUniqKey = "androidfish_th_prod";
            }
        } else {
            if (StartupConfig.isQQGameEnabled()) {
                dcUniqKey = "androidfish_qqgame_prod";
            } else {
                dcUniqKey = "androidfish_cn_prod";
            }
        }

        return dcUniqKey;
    }

    /**
     * The first enabled SDK flag in this chain decides the name, so the order matters when several
     * flags are on. With none enabled the result is the empty string, which flushDCBatch still
     * sends as the platform parameter.
     */
    public static String getPlatformDCName() {
        String dcName = "";

        if (StartupConfig.isSDK360Enabled()) {
            dcName = "cn360";
        } else if (StartupConfig.isSDK91Enabled()) {
            dcName = "cn91";
        } else if (StartupConfig.isSDKxiaomiEnabled()) {
            dcName = "cnmi";
        } else if (StartupConfig.isSDKBaiDuEnabled()) {
            dcName = "cnbaidu";
        }  else if (StartupConfig.isSDKUCEnabled()) {
            dcName = "cnuc";
        } else if (StartupConfig.isSDKWanDouJiaEnabled()) {
            dcName = "cnwdj";
        } else if (StartupConfig.isSDKCNEnabled()) {
            // For the generic CN SDK the channel name is used as it is, except that a plain cn
            // channel becomes cnsa.
            if (StartupConfig.getPlatformChannel().equals("cn")) {
                dcName = "cnsa";
            } else {
                dcName = StartupConfig.getPlatformChannel();
            }
        } else if (StartupConfig.isSDKCMMMEnabled()) {
            dcName = "cnmm";
        } else if (StartupConfig.isSDKUnipayEnabled()) {
            dcName = "cnwo";
        } else if (StartupConfig.isSDKOppoEnabled()) {
            dcName = "cnoppo";
        } else if (StartupConfig.isSDKGioneeEnabled()) {
            dcName = "cngionee";
        } else if (StartupConfig.isSDKLenovoEnabled()) {
            dcName = "cnlenovo";
        } else if (StartupConfig.isSDKEOEEnabled()) {
            dcName = "cneoe";
        } else if (StartupConfig.isSDKAppChinaEnabled()) {
            dcName = "cnappchina";
        } else if (StartupConfig.isSDKBBKEnabled()) {
            dcName = "cnbbk";
        } else if (StartupConfig.isSDKGFanEnabled()) {
            dcName = "cngfan";
        } else if (StartupConfig.isSDKHLGEnabled()) {
            dcName = "cnhlg";
        } else if(StartupConfig.isSDKNDuoAEnabled()) {
            dcName = "cnnduoa";
        } else if(StartupConfig.isSDKAZEnabled()) {
            dcName = "cnanzhi";
        } else if(StartupConfig.isSDKJinShanEnabled()) {
            dcName = "cnijinshan";
        } else if(StartupConfig.isSDKEGameEnabled()) {
            dcName = "cnegame";
        } else if(StartupConfig.isSDKGooglePlayCNEnabled()) {
            dcName = "cngoogle";
        } else if (StartupConfig.isSDKAliEnabled()) {
            dcName = "cnali";
        } else if(StartupConfig.isSDKHuaweiEnabled()){
            dcName = "cnhuawei";
        } else if(StartupConfig.isSDKCoolpadEnabled()){
            dcName = "cncoolpad";
        } else if(StartupConfig.isSDKYYEnabled()){
            dcName = "cnyy";
        } else if(StartupConfig.isSDKCMGAMEEnabled()){
            dcName = "cncmgame";
        } else if(StartupConfig.isSDKMOTUEnabled()){
            dcName = "cnmotu";
        } else if(StartupConfig.isSDKSamsungEnabled()){
            dcName = "cnsamsung";
        } else if(StartupConfig.isSDKPPEnabled()){
            dcName = "cnpp";
        } else if(StartupConfig.isSDKTencentEnabled()){
            dcName = "cntencent";
        } else if(StartupConfig.isSDKMeiZuEnabled()){
            dcName = "cnmeizu";
        } else if(StartupConfig.isSDKTencentJingpinEnabled()){
            dcName = "cnjingping";
        }else if (StartupConfig.isSDKMiguEnabled()){
            dcName = "cnmigu";
        } else if(StartupConfig.isSDKTikTokEnabled()){
            dcName = "cntiktok";
        } else if (StartupConfig.isSDKHonorEnabled()) {
            dcName = "cnhonor";
        } else if(StartupConfig.isSDKBilibiliEnabled()) {
            dcName = "cnbilibili";
        }

        return dcName;
    }

    /**
     * post 安装数据
     *
     * @param sn 主渠道
     * @param pn 次级渠道
     */
    public static void postInstallToDC(String sn, String pn) {
        Log.d(TAG, "post install to dc start");
        final Map<String, String> dcData = new HashMap<String, String>();
        dcData.put("src", pn);
        // Queued with ac type 11 and sn as category. The callback runs on DCThread only after a
        // batch holding this event is posted, so installDCSuccess waits for a successful flush. A
        // failed post keeps the entry queued for a later flush, unless the 200-entry cap drops it.
        postToDC("11", sn, null, dcData, new CommonCallback() {
            @Override
            public void onComplete(int callbackId, String jsonResult) {
                Log.d(TAG, "post install to dc:" + callbackId);
                if (callbackId == 0) {
                    MetaInfo.installDCSuccess();
                }
            }
        });
    }

    /**
     * Adds the elapsed time since loadStartTime under two keys with the same value and queues the
     * event as ac type 5, category user_load. A null map is replaced so the puts cannot fail, and
     * a map passed in is changed in place.
     */
    private static void postAppLoadToDC(String subCategory, Map<String, String> data) {
        data = (data == null) ? new HashMap<String, String>() : data;
        data.put("keyword_interval", (System.currentTimeMillis() - DCProcessor.loadStartTime) + "");
        data.put("interval", "" + (System.currentTimeMillis() - DCProcessor.loadStartTime));
        Log.d(TAG, "postAppLoadToDC:" + subCategory + ",data=" + ((data != null) ? data.toString() : "null"));
        postToDC("5", "user_load", subCategory, data, null);
    }

    /**
     * Posts every milestone from the one after the last posted up to step, so skipped milestones
     * are filled in; e.g. with nothing posted and step 15, steps 1, 10 and 15 are posted in order.
     * A step at or below the last posted one is logged and ignored. A step between milestones,
     * such as 12 after 10, is reported through BuglyManager and throws, leaving lastStepIndex at
     * 10's index.
     */
    public static void postAppLoadStepToDC(int step) {
        if(lastStepIndex>=0&&totalSteps[lastStepIndex]>=step){
            Log.e(TAG, "postAppLoadStepToDC step error ,lastStep:"+totalSteps[lastStepIndex]+",step:"+step);
            return;
        }
        // A step above 96 posts all remaining milestones and returns without error, because the
        // loop simply runs out.
        for (int i=lastStepIndex+1;i<totalSteps.length;i++ ) {
            if(totalSteps[i]>step){
                BuglyManager.reportCustomError("error step not in totalSteps ,step:"+step);
                throw new RuntimeException("error step not in totalSteps ,step:"+step);
            }
            if (totalSteps[i] == 1) {
                DCProcessor.loadStartTime = System.currentTimeMillis();
            }
            Map<String, String> data = new HashMap<String, String>();
            // Every step carries the same session key, so the server can link the steps of one
            // load.
            data.put("viral_id", getDCSessionKey());
            data.put("install_key", MetaInfo.getInstallKey());
            data.put("step", "" + totalSteps[i]);
            postAppLoadToDC("load_step", data);

            // Recorded after each post, so a throw at a later milestone keeps the ones already
            // sent from being posted again.
            lastStepIndex = i;
            if(totalSteps[i] == step){
                break;
            }
        }
    }

    /**
     * post DC服务器的统计数据
     *
     * @param acType service_2的ac_type
     * @param category  service_2的参数category
     * @param subCategory service_2的参数sub_category
     * @param data service_2发送的参数，将作为batch_value发送
     * @param cb 发送结果回调，可以为空
     */
    private static void postToDC(String acType, String category, String subCategory, Map<String, String> data,
            CommonCallback cb) {

        // 把统计数据先缓存，等待批处理。
        DCCacheInfo dcCacheInfo = new DCCacheInfo();
        dcCacheInfo.acType = acType;
        dcCacheInfo.category = category;
        dcCacheInfo.subCategory = subCategory;
        // The map is copied so later changes by the caller do not alter the queued event; null
        // stays null and buildDCBatchItem then adds no extra fields.
        dcCacheInfo.data = data == null ? null : new HashMap<String, String>(data);
        dcCacheInfo.cb = cb;

        // Nothing is sent here; the event waits for DCThread's next flushDCBatch, which takes the
        // same lock.
        synchronized (DC_BATCH_LOCK) {
            if (_cacheDCInfos.size() >= DC_BATCH_MAX_COUNT) {
                // 移除最早发送的DC数据，确保缓存中最多的只有最新的DC数据。
                _cacheDCInfos.remove(0);
            }
            _cacheDCInfos.add(dcCacheInfo);
        }
    }

    /**
     * Applied both when adding an event and when failed entries are put back.
     */
    private static final int DC_BATCH_MAX_COUNT = 200;

    /**
     * Guards _cacheDCInfos, which callers on any thread append to and DCThread drains.
     */
    private static final Object DC_BATCH_LOCK = new Object();
    private static final List<DCCacheInfo> _cacheDCInfos = new ArrayList<DCCacheInfo>();

    /**
     * Builds one element of the _batch_value array: ac type, optional category and sub category,
     * then device and install fields read from MetaInfo at flush time rather than at queue time,
     * then the event's own data. The data goes in last, so a data key named like a common field,
     * e.g. install_key, replaces the common value.
     */
    private static JSONObject buildDCBatchItem(DCCacheInfo dcCacheInfo) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_ac_type", dcCacheInfo.acType);
        if (dcCacheInfo.category != null) {
            jsonObject.put("category", dcCacheInfo.category);
        }
        if (dcCacheInfo.subCategory != null) {
            jsonObject.put("sub_category", dcCacheInfo.subCategory);
        }
        jsonObject.put("_user_id", AppLifeTimeMgr.getInstance().geCurUserId());
        jsonObject.put("install_key", MetaInfo.getInstallKey());
        jsonObject.put("lang", MetaInfo.getLanguage());
        jsonObject.put("mac", MetaInfo.getMacAddress());
        jsonObject.put("equipment", MetaInfo.isJailbreak() ? "1" : "0");
        jsonObject.put("location", MetaInfo.getCountry());
        jsonObject.put("clienttype", MetaInfo.getDeviceModel());
        jsonObject.put("clientversion", MetaInfo.getOsVersion());
        jsonObject.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        jsonObject.put("resolution", MetaInfo.getResolution());
        jsonObject.put("google_aid", MetaInfo.getGoogleId());
        jsonObject.put("udid", MetaInfo.getAndroidId());
        jsonObject.put("sub_platform", MetaInfo.getSubplatform());
        jsonObject.put("track_id", MetaInfo.getTraceId());
        jsonObject.put("t9", MetaInfo.getApkVersion());


        if (dcCacheInfo.data != null) {
            for (Map.Entry<String, String> entry : dcCacheInfo.data.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        }

        return jsonObject;
    }

    /**
     * Runs on DCThread after each native pass. Until both MetaInfo checks pass it returns with the
     * queue untouched, so events keep piling up to the cap in the meantime.
     */
    private static void flushDCBatch() {

        if(!MetaInfo.getHasAgreePolicy()){
            return;
        }

        if (!MetaInfo.isOkHttpEnabled()) {
            return;
        }

        List<DCCacheInfo> batchDCInfos;
        synchronized (DC_BATCH_LOCK) {
            if (_cacheDCInfos.isEmpty()) {
                return;
            }

            // The queue is copied and cleared under the lock while the network post happens
            // outside it, so callers can keep queueing during the request.
            batchDCInfos = new ArrayList<DCCacheInfo>(_cacheDCInfos);
            _cacheDCInfos.clear();
        }

        boolean isSuccess = false;
        try {
            JSONArray jsonArray = new JSONArray();
            for (DCCacheInfo dcCacheInfo : batchDCInfos) {
                // Building an item can throw; a failure here or in the post sends the whole batch
                // down the failure path.
                jsonArray.put(buildDCBatchItem(dcCacheInfo));
            }

            // Form-encoded body: device fields as separate parameters, then the entire batch as
            // one URL-encoded JSON array in _batch_value.
            StringBuilder sb = new StringBuilder(2048);
            sb.append("appid").append('=').append(URLEncoder.encode(StartupConfig.getAppID(), "UTF-8"));
            sb.append('&').append("mac").append('=').append(URLEncoder.encode(MetaInfo.getMacAddress(), "UTF-8"));
            sb.append('&').append("language").append('=').append(URLEncoder.encode(MetaInfo.getLanguage(), "UTF-8"));
            sb.append('&').append("clientversion").append('=').append(URLEncoder.encode(MetaInfo.getOsVersion(), "UTF-8"));
            sb.append('&').append("devicemodel").append('=').append(URLEncoder.encode(MetaInfo.getDeviceModel(), "UTF-8"));
            sb.append('&').append("jailbreak").append('=').append(MetaInfo.isJailbreak() ? "1" : "0");
            sb.append('&').append("gameversion").append('=').append(MetaInfo.getApkVersionCode());
            sb.append('&').append("ud").append('=').append("null");
            sb.append('&').append("location").append('=').append(URLEncoder.encode(MetaInfo.getCountry(), "UTF-8"));
            sb.append('&').append("appname").append('=').append(URLEncoder.encode(StartupConfig.getAppID(), "UTF-8"));
            sb.append('&').append("_uniq_key").append('=').append(URLEncoder.encode(DCProcessor.getDCUniqKey(), "UTF-8"));
            sb.append('&').append("platform").append('=').append(URLEncoder.encode(DCProcessor.getPlatformDCName(), "UTF-8"));
            sb.append('&').append("nw").append('=').append(URLEncoder.encode(MetaInfo.getPhoneNetworkType(), "UTF-8"));

            sb.append('&').append("_batch_value").append('=').append(URLEncoder.encode(jsonArray.toString(), "UTF-8"));

            // The returned bytes are not read; any exception counts as failure, and reaching the
            // next line counts as success.
            HttpUtils.bytesFromPost(StartupConfig.getDCServerHost(), sb.toString().getBytes("UTF-8"));
            isSuccess = true;
            Log.d(TAG, "Success to post DC batch, count=" + batchDCInfos.size());
        } catch (Exception e) {
            Log.e(TAG, "Unable to post DC batch, count=" + batchDCInfos.size(), e);
        }

        if (!isSuccess) {
            // 处理失败，把发送失败的统计数据放回缓存池。
            synchronized (DC_BATCH_LOCK) {
                // Failed entries go back ahead of those queued during the request, then the list
                // is cut to 200 from the front; e.g. 200 failed plus 30 new gives 230, and the 30
                // newest are dropped.
                List<DCCacheInfo> failureCacheDCInfos = new ArrayList<DCCacheInfo>(batchDCInfos);
                failureCacheDCInfos.addAll(_cacheDCInfos);

                _cacheDCInfos.clear();

                failureCacheDCInfos = failureCacheDCInfos.subList(0, Math.min(failureCacheDCInfos.size(), DC_BATCH_MAX_COUNT));
                _cacheDCInfos.addAll(failureCacheDCInfos);
            }
        } else {
            // 处理成功，通知回调。
            for (DCCacheInfo dcCacheInfo : batchDCInfos) {
                // Callbacks run on DCThread with id 0 and a null result; entries from a failed
                // post get no call and wait for a later flush.
                if (dcCacheInfo.cb != null) {
                    dcCacheInfo.cb.onComplete(0, null);
                }
            }
        }
    }

    /**
     * Sends one event directly as a GET URL on its own daemon thread instead of through the batch
     * queue. All parameters are read now, on the calling thread; level, dcsession_id and seq_id
     * are always -1.
     */
    public static void postADToDC(String acType, String channelId) {
        final String installKey = MetaInfo.getInstallKey();
        String url = StartupConfig.getDCServerHost();

        URLBuilder builder = new URLBuilder(url);
        builder.put("_ac_type", acType);
        builder.put("_uniq_key", DCProcessor.getDCUniqKey());
        builder.put("_user_id", AppLifeTimeMgr.getInstance().geCurUserId());
        builder.put("platform", StartupConfig.getPlatformChannel());
        builder.put("udid", MetaInfo.getAndroidId());
        builder.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        builder.put("channel_id", channelId);
        builder.put("install_key", installKey);
        builder.put("mac", MetaInfo.getMacAddress());
        builder.put("serial_number", MetaInfo.getDeviceSerialNumber());
        builder.put("android_id", MetaInfo.getAndroidId());
        builder.put("imei", MetaInfo.getImei());
        builder.put("google_aid", MetaInfo.getGoogleId());
        builder.put("level", "-1");
        builder.put("dcsession_id", "-1");
        builder.put("seq_id", "-1");

        final String uriStr = builder.toString();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to ten attempts. After each failure, the last included, it sleeps ten
                // seconds, so ten failures take at least 100 seconds; an interrupt only cuts one
                // sleep short.
                for (int i = 0; i < 10; i++) {
                    try {
                        HttpUtils.bytesFromUrl(uriStr, -1);
                        Log.d(TAG, "Success to post postADToDC :" + uriStr);
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to post to dc:" + uriStr, e);

                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e1) {
                            // ignore.
                        }
                        continue;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queues a Java-side event with ac type 101; param is copied by postToDC and may be null.
     */
    public static void sendDCForJava(String category,String subCategory,Map<String, String> param){
        DCProcessor.postToDC("101" ,category, subCategory, param, null);
    }

    /**
     * Notification: client_send
     * @param text_key 代号
     */
    public static void sendNotificationDC(String text_key) {
        // A null or empty key queues nothing.
        if(text_key == null || text_key.isEmpty()) {
            return;
        }
        Map<String,String> dcDataTimer = new HashMap<String, String>();
        dcDataTimer.put("text_key",text_key);
        DCProcessor.postToDC("101" , "notification", "client_send", dcDataTimer, null);
    }

    /**
     * jira反馈 点击进入与发送
     * @param sendKeyInt -1 时为记录点击进入，其他值为记录发送
     */
    public static void postJiraSendToDc(Integer sendKeyInt){
        // The Integer is unboxed for this comparison, so a null argument throws
        // NullPointerException. -1 records a click with no fields, and any other value is sent
        // under send_test.
        if(sendKeyInt == -1) {
            DCProcessor.postMatrixInfoToDC101("feedback", "click", null, null);
        } else {
            DCProcessor.postMatrixInfoToDC101("feedback", "send", new String[]{"send_test"}, new String[]{sendKeyInt + ""});
        }
    }

    public static void postDAUToDC() {
        // Calls native code directly on the calling thread, unlike the matrix calls, which are
        // moved to the GL thread.
        DCProcessor.tryToPostDAUInfoToDC();
    }

    public static void postMatrixInfoToDC1000(String key, String category, String sub_category) {
        // Sends ac type 1000 with no data fields through the GL-thread path.
        DCProcessor.postMatrixInfoToDCThreadSafe(1000, category, sub_category, null, null);
    }

    public static void postMatrixInfoToDC101(String category, String sub_category, String[] datakeys, String[] values) {
        DCProcessor.postMatrixInfoToDCThreadSafe(101, category, sub_category, datakeys, values);
    }

    /**
     * Hands the native matrix call to the GL thread. Before ApplicationActivity.mActivity is set,
     * the event is only logged and then lost rather than queued.
     */
    private static void postMatrixInfoToDCThreadSafe(final int actType, final String category,
            final String sub_category, final String[] datakeys,
            final String[] values) {
        // C++加载之前无法在GLThread中执行上报。
        if (ApplicationActivity.mActivity == null) {
            Log.e(TAG, "can't run postMatrixInfoToDCThreadSafe before c++ load, " +
                    "actType:" + actType + ",category:" + category + ",sub_category:" + sub_category);
            return;
        }
        // The arrays are captured by reference, so changes the caller makes before the GL thread
        // runs this are what gets sent.
        ApplicationActivity.mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                postMatrixInfoToDC(actType, category, sub_category, datakeys, values);
            }
        });
    }

    /**
     * One pass is native process, then a Java batch flush, then a sleep of sendInterval seconds.
     * stop is volatile so the value set by pause on another thread is seen, but it is read only at
     * the top of each pass.
     */
    static class DCThread extends Thread {
        public volatile boolean stop = true;

        @Override
        public void run() {
            while (!stop) {
                DCProcessor.process(MetaInfo.getNetworkInfo());
                flushDCBatch();

                try {
                    // If the sleep throws, e.g. IllegalArgumentException for a negative interval,
                    // it is logged and the next pass starts without waiting.
                    Thread.sleep(sendInterval * 1000);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
            // The thread was built without a Runnable, so the inherited run adds nothing after the
            // loop.
            super.run();
        }
    }

    /**
     * One queued event as passed to postToDC; cb may be null and is called only after a successful
     * flush.
     */
    static class DCCacheInfo {
        String acType;
        String category;
        String subCategory;
        Map<String, String> data;
        CommonCallback cb;
    }
}
