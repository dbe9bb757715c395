/*
 * Background task that uploads crash files from one directory to the log upload URL taken from
 * StartupConfig. The caller fills the public fields, then executes the task with file names.
 * doInBackground posts each file's bytes in turn and deletes a file only after a successful
 * response, so files that fail stay on disk.
 */
package com.misarel.happyfish.jira;

import android.os.AsyncTask;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.File;

import okhttp3.OkHttpClient;

public class SendCrashAsyncTask extends AsyncTask<String, Void, String> {
    public String path = "";
    public String bundle_name = "com.misarel.happyfish";
    public String cpuabi = "";
    public String lang = "";
    public String version = "0.0.0";
    public long uid = 0;
    public String udid = "";
    public String macaddr = "FFFFFFFFFFFFFF";
    public String osversion = "0.0.0";

    public SendCrashAsyncTask() {
        super();
    }

    protected String doInBackground(String... files) {
        final String url = StartupConfig.getHeDcLogUploadURL();
        // The query ends with "file=" so that each request can append "crash." plus the file name.
        // Example: path "/x" and file "a.dmp" read /x/a.dmp and end the URL with file=crash.a.dmp.
        String params = "?bundle_name=" + bundle_name + "&version=" + version + "&lang=" + lang + "&uid=" + Long.toString(uid) + "&udid=" + udid + "&file=";
        String finalUrl = url + params;
        LogUtils.log(finalUrl);
        OkHttpClient okHttpClient = HttpUtils.getHttpClient(-1, -1, false);

        for (String file : files) {
            String filePath = path + "/" + file;
            String furl = finalUrl + "crash." + file;
            File f = new File(filePath);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), f);

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(furl)
                    .post(body)
                    .header("User-Agent", "happyfish/" + MetaInfo.getApkVersionCode())
                    .build();
            // execute blocks, which is fine on the AsyncTask worker thread. try-with-resources
            // closes each response, and any exception is logged so the loop goes on to the next
            // file.
            try (okhttp3.Response response = okHttpClient.newCall(request).execute()) {
                // 发送成功，删掉文件
                if (response.isSuccessful()) {
                    f.delete();
                    LogUtils.log("File" + file + "uploaded successfully");
                } else {
                    LogUtils.log("Upload failed for: " + file + ", code: " + response.code());
                }
            } catch (Exception e) {
                LogUtils.e("Sending file failed: " + file, e);
            }
        }
        // Returns null in every case, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
