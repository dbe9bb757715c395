/*
 * Drains the DataQueue to the server in batches for as long as rows remain and the network is up.
 * Each batch is sent as two form fields: the unique key, and the rows joined inside square
 * brackets. Small payloads go through HttpUtils, while larger ones are deflated, Base64-encoded
 * and posted as a plain-text body. A batch is deleted from the queue only after its send returns,
 * so any exception stops the loop and leaves the batch to be sent again on a later call.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.utils.Base64;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.NetworkUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 发送数据到服务器
 */
public class DataSender {

    public static void sendDataToServer(Context context) {
        DataQueue queue = DataQueue.getInstance(context);
        while (queue.hasData() && NetworkUtils.isConnect(context)) {
            String sendData = queue.getSendData();
            try {
                Map<String, String> params = new HashMap<>();
                params.put("_uniq_key", Config.getUniqueKey());
                params.put("_batch_value", "[" + sendData + "]");
                Log.d("DataSender", "url=" + Config.getURL() + ",params=" + params.toString());
                // The test measures the map's toString text, so a payload over 320 characters
                // takes the compressed path.
                if (needDeflate(params)) {
                    respFromPostDeflate(Config.getURL(), params);
                } else {
                    respFromPost(Config.getURL(), params);
                }
                queue.delSendData();
            } catch (Exception e) {
                Log.e("DataSender", e.toString());
                break;
            }
        }
    }

    private static boolean needDeflate(Map<String, String> params) {
        String str = params.toString();
        return str.length() > 80 * 4;
    }

    private static void respFromPost(String urlString, Map<String, String> params) throws IOException {

        Log.d("DataSender", "respFromPost start...");
        HttpUtils.stringFromPost(urlString, params);

    }

    private static void respFromPostDeflate(String urlString, Map<String, String> params) throws IOException {

        Log.d("DataSender", "respFromPostDeflate start...");

        StringBuffer paramsBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries follow HashMap iteration order, and values are joined without per-field URL
            // encoding. The whole string is then compressed as one unit.
            if (paramsBuffer.toString().equals("")) {
                paramsBuffer.append(entry.getKey() + "=" + entry.getValue());
            } else {
                paramsBuffer.append("&" + entry.getKey() + "=" + entry.getValue());
            }
        }

        // The Base64 text is URL-encoded once more before becoming the plain-text body, which is
        // sent with the gz header set to on.
        String bodyContent = URLEncoder.encode(deflateAndBase64(paramsBuffer.toString()), "ISO-8859-1");

        //RequestBODY
        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=ISO-8859-1"), bodyContent);

        // Create the request
        Request request = new Request.Builder()
                .url(urlString)
                .post(body)
                .addHeader("gz", "on")
                .header("User-Agent", "happyfish/" + MetaInfo.getApkVersionCode())
                .build();

        try (Response response = HttpUtils.getHttpClient().newCall(request).execute()) {
            // A non-2xx status becomes an IOException, so sendDataToServer stops and keeps the
            // batch queued.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code: " + response.code());
            }
            Log.d("DataSender", "Response successful, code: " + response.code());
        }

    }

    private static String deflateAndBase64(String content) throws IOException {
        // Null or empty input is returned unchanged. Otherwise the bytes are zlib-deflated, and
        // closing the stream writes the final block before the buffer is read. Line breaks from
        // the Base64 encoder are stripped.
        if (content != null && content.length() != 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            DeflaterOutputStream dos = new DeflaterOutputStream(bos);
            dos.write(content.getBytes("utf-8"));
            dos.flush();
            dos.close();
            byte[] data = bos.toByteArray();
            content = Base64.encode(data).replaceAll("\n", "");
        }
        return content;
    }

}
