/*
 * Keeps a small JSON record of app launches, APK version history, current and past user ids and a
 * sim-account flag, saved as text in AppLifeTime.txt under the app's files directory. The single
 * instance loads the file once in its constructor. After that every mutator edits the in-memory
 * JSONObject and rewrites the whole file, so reads never touch disk after startup. Histories are
 * kept as comma-joined strings and are split back into lists on each update.
 */
package com.misarel.happyfish.Debug;

import android.text.TextUtils;

import com.misarel.happyfish.jira.BuglyManager;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录用户登录、启动次数等信息
 */
public class AppLifeTimeMgr {
    private static final String TAG = AppLifeTimeMgr.class.getSimpleName();
    private static AppLifeTimeMgr _instance;
    /**
     * Null only if even an empty JSONObject could not be built; most accessors dereference it
     * without a check, so they rely on readData having produced an object.
     */
    private JSONObject _data = null;

    private AppLifeTimeMgr() {
        readData();
    }

    /**
     * The first call reads the file from disk through the constructor; later calls reuse the same
     * in-memory data.
     */
    public static AppLifeTimeMgr getInstance() {
        if (_instance == null) {
            _instance = new AppLifeTimeMgr();
        }
        return _instance;
    }

    /**
     * A missing file, an unreadable file or invalid JSON all end in an empty object rather than an
     * error, so a damaged file resets every counter, and the next save overwrites it.
     */
    private void readData() {
        _data = null;
        try {
            String path = getSaveFilePath();
            if (FileUtils.fileExists(path)) {
                String string_data = FileUtils.readFileToString(path);
                _data = new JSONObject(string_data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (_data == null) {
            try {
                _data = new JSONObject("{}");
            } catch (Exception ex) {
                BuglyManager.Logger.e(TAG, "can't create _data", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the full serialized object each time; a failed write is only logged, so memory and
     * disk can differ until the next successful save.
     */
    private void saveData() {
        String data_string = _data.toString();
        try {
            FileUtils.writeStringToFile(new File(getSaveFilePath()), data_string);
        } catch (IOException ex) {
            BuglyManager.Logger.e(TAG, "can't write to " + getSaveFilePath(), ex);
            ex.printStackTrace();
        }
    }

    private String getSaveFilePath() {
        return MainApplicationWrapper.application.getFilesDir().getAbsolutePath() + "/" + "AppLifeTime.txt";
    }

    public boolean isLastSimAccount() {
        return _data != null && _data.optBoolean("isLastSimAccount", false);
    }

    public static String s_getDebugData() {
        return getInstance().getDebugData();
    }

    private String getDebugData() {
        return _data == null ? "null" : _data.toString();
    }

    public static void s_setIsLastSimAccount(boolean flag) {
        getInstance().setIsLastSimAccount(flag);
    }

    /**
     * Only true is stored; false removes the key, so isLastSimAccount falls back to its false
     * default.
     */
    public void setIsLastSimAccount(boolean flag) {
        if (flag) {
            try {
                _data.put("isLastSimAccount", flag);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            _data.remove("isLastSimAccount");
        }

        saveData();
    }

    public void onAppLaunch() {

        // Example: a stored launchCount of 4 becomes 5; with no key optInt gives 0, so the first
        // launch records 1.
        int launch_count = getAppLaunchCount();
        try {
            _data.put("launchCount", launch_count + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String apk_version = MetaInfo.getApkVersion();
        String old_version_history_string = _data.optString("versionNameHistory");
        // TextUtils.split on an empty string returns an empty array, so the first launch starts
        // with an empty list; the ArrayList wrapper makes the list growable.
        List<String> verHis = new ArrayList<>(Arrays.asList(TextUtils.split(old_version_history_string, ",")));
        boolean needUpdate = true;
        // Only the last entry is compared, so versions 1.0, 1.1 and then 1.0 again give the
        // history 1.0,1.1,1.0, while repeated launches of one version add nothing.
        if(verHis.size() > 0){
            String ver = verHis.get(verHis.size() - 1);
            if(ver.equals(apk_version)){
                needUpdate = false;
            }
        }
        if(needUpdate){
            verHis.add(apk_version);
            String new_version_history_string = TextUtils.join(",", verHis);
            try {
                _data.put("versionNameHistory", new_version_history_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        saveData();
    }

    public int getAppLaunchCount() {
        return _data.optInt("launchCount", 0);
    }

    public String getVersionNameHistory() {
        return _data.optString("versionNameHistory");
    }

    public void onCurUserIdChange(long cur_uid) {
        String uid_string = Long.toString(cur_uid);

        try {
            _data.put("uid", uid_string);
        } catch (JSONException e) {
            // Unlike the other put calls, a failure here is rethrown unchecked.
            throw new RuntimeException(e);
        }

        String old_uid_history_string = _data.optString("uidHistory");
        List<String> uidList = new ArrayList<>(Arrays.asList(TextUtils.split(old_uid_history_string, ",")));
        boolean needUpate = true;
        // Any earlier occurrence blocks the append, so the uid history holds each id once, in
        // first-seen order; switching between users 7, 9 and 7 gives 7,9.
        if(uidList.size() > 0){
            if(uidList.contains(uid_string)){
                needUpate = false;
            }
        }
        if(needUpate){
            uidList.add(uid_string);
            String new_uid_history_string = TextUtils.join(",", uidList);
            try {
                _data.put("uidHistory", new_uid_history_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        saveData();
    }

    public String getUidHistory() {
        return _data.optString("uidHistory");
    }

    public String geCurUserId() {
        // Returns the uid as stored text, or "0" when no user change has been recorded.
        return _data.optString("uid", "0");
    }
}
