/*
 * Sends HTTP GET and POST requests through one lazily created, shared OkHttp client. The calls
 * either block and return the body string (throwing IOException on failure) or run asynchronously
 * and report to an HttpCallback on the given Activity's UI thread. Every request starts from
 * createBaseRequestBuilder, which sets the URL and User-Agent. Map overloads drop null-valued
 * entries and convert the rest to NameValuePair lists. GET parameters are appended to the URL by
 * addParamToUri, while POST parameters become a form body. The async POST overloads all end in the
 * private asyncPost(Activity, HttpCallback, Request); asyncGet repeats the same callback logic.
 */
package com.misarel.gsp.android.base.net.http;

import android.app.Activity;
import android.util.Log;

import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.NameValuePair;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {
    /**
     * Shared by every static method here once getHttpClient has created it.
     */
    private static OkHttpClient okHttpClient;
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    /**
     * 获取OkHttp客户端（首次调用时创建并缓存）
     */
    public static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            // These arguments differ from the ones HttpHelper passes (-1, 3, true), so the two
            // classes obtain separately configured clients.
            okHttpClient = HttpUtils.getHttpClient(-1, -1, true);
        }
        return okHttpClient;
    }

    /**
     * 创建基础请求构建器（统一设置Header）
     */
    private static Request.Builder createBaseRequestBuilder(String url) {
        return new Request.Builder()
                .url(url)
                .header("User-Agent", "happyfish/" + MetaInfo.getApkVersionCode());
    }

    /**
     * 获取指定URL地址的响应主体
     *
     * @throws IOException 请求失败、状态码非成功或响应主体为空时
     */
    public static String get(String url) throws IOException {
        // No method is set on the builder, and OkHttp's Request.Builder defaults to GET.
        Request request = createBaseRequestBuilder(url).build();
        
        try (Response response = getHttpClient().newCall(request).execute()) {
            // A non-2xx status throws with the code and reason phrase, for example "HTTP 500:
            // Internal Server Error".
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + response.message());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body");
            }
            // The body is read before the try-with-resources closes the response.
            return body.string();
        }
    }

    /**
     * 发送Post请求
     *
     * @throws IOException 请求失败、状态码非成功或响应主体为空时
     */
    public static String stringFromPost(String url, List<NameValuePair> params) throws IOException {
        OkHttpClient client = getHttpClient();
        
        // 构建表单请求体
        FormBody.Builder formBuilder = new FormBody.Builder();
        // params must not be null, because the for-each loop would throw NullPointerException; a
        // repeated name is sent once per pair.
        for (NameValuePair param : params) {
            formBuilder.add(param.getName(), param.getValue());
        }
        FormBody formBody = formBuilder.build();
        
        Request request = createBaseRequestBuilder(url)
                .post(formBody)
                .build();
        
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + response.message());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body");
            }
            return body.string();
        }
    }

    public static String post(String url, NameValuePair... params) throws IOException {
        // Calling it with no varargs produces an empty list and therefore an empty form body.
        return stringFromPost(url, Arrays.asList(params));
    }


    /**
     * 发送异步的Get请求，回调在UI线程执行
     */
    public static void asyncGet(final Activity activity, final HttpCallback callback, String url) {
        // enqueue runs the call on OkHttp's background threads, and each outcome is posted to the
        // UI thread through activity.runOnUiThread.
        Request request = createBaseRequestBuilder(url).build();
        
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A transport failure has no HTTP status, so it reports code 0 and passes
                        // the full stack trace as the detail text.
                        callback.onError(0, e.getMessage(), exceptionDetail(e));
                    }

                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final int code = response.code();
                // The body is read here on the background thread because string() blocks; a
                // missing body becomes "".
                final String content = response.body() != null ? response.body().string() : "";
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a non-2xx status, the body text is passed to onError as its third
                        // argument, so the caller can see the server's error payload.
                        if (!response.isSuccessful()) {
                            callback.onError(code, "status code is " + code, content);
                            return;
                        }
                        if (response.body() == null) {
                            callback.onError(code, "status code is " + code, content);
                        } else {
                            callback.onSuccess(content);
                        }
                    }
                });
            }

        });
    }

    /**
     * 发送异步的Post请求（表单参数）
     */
    public static void asyncPost(final Activity activity, final HttpCallback callback, String url, List<NameValuePair> params) {
        // 构建表单请求体
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Duplicate names are kept, and each pair becomes its own form field.
        for (NameValuePair param : params) {
            formBuilder.add(param.getName(), param.getValue());
        }
        FormBody formBody = formBuilder.build();
        
        Request request = createBaseRequestBuilder(url).post(formBody).build();
        // Hands the built request to the private overload, which owns the enqueue-and-dispatch
        // logic.
        asyncPost(activity, callback, request);
    }

    /**
     * 发送异步的Post请求，值为null的参数会被忽略
     */
    public static void asyncPost(final Activity activity, final HttpCallback callback, String url, Map<String, String> params) {
        // An exception while building the request is caught here and only printed, so the callback
        // is not invoked in that case.
        try {
            List<NameValuePair> formparams = new ArrayList<NameValuePair>();
            if (params != null) {
                for (String key : params.keySet()) {
                    // Entries with null values are skipped and logged; for example, {a=1, b=null}
                    // posts only a=1.
                    if (params.get(key) != null) {
                        formparams.add(new NameValuePair(key, params.get(key)));
                    } else {
                        Log.w("HttpUtil.get", "key: " + key + " Value is null");
                    }
                }
            }
            asyncPost(activity, callback, url, formparams);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送异步的Post请求（纯文本请求体）
     */
    public static void asyncPost(final Activity activity, final HttpCallback callback, String url, String content) {
        // The string is sent as-is as a UTF-8 text/plain body, with no form encoding.
        RequestBody body = RequestBody.create(
                MediaType.parse("text/plain; charset=utf-8"),
                content
        );
        Request request = createBaseRequestBuilder(url).post(body).build();
        asyncPost(activity, callback, request);
    }

    /**
     * 执行异步请求，回调在UI线程执行
     */
    private static void asyncPost(final Activity activity, final HttpCallback callback, Request request) {
        // Uses the same UI-thread dispatch as asyncGet: code 0 with a stack trace on failure;
        // otherwise the status code and body text.
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(0, e.getMessage(), exceptionDetail(e));
                    }

                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final int code = response.code();
                final String content = response.body() != null ? response.body().string() : "";
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            callback.onError(code, "status code is " + code, content);
                            return;
                        }
                        if (response.body() == null) {
                            callback.onError(code, "status code is " + code, content);
                        } else {
                            callback.onSuccess(content);
                        }
                    }
                });
            }

        });
    }

    /**
     * 将Throwable对象转换成 堆栈打印的字符串形式
     */
    private static String exceptionDetail(Throwable throwable) {
        // printStackTrace writes the full trace, including any cause chain, into the in-memory
        // writer.
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 发送Get请求，参数拼接到url后面
     */
    public static String get(String url, List<NameValuePair> params) throws IOException {
        // The URL is rebuilt with encoded parameters and then fetched through the blocking
        // get(String).
        String newUri = addParamToUri(url, params);
        return get(newUri);
    }

    /**
     * 发送Get请求，适用于Map<String,String>的参数形式，值为null的参数会被忽略
     */
    public static String get(String url, Map<String, String> params) throws IOException {
        // Each key and value is logged before filtering, and pairs with null values are left out
        // of the query.
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        if (params != null) {
            for (String key : params.keySet()) {
                Log.i("Map=", "Key=" + key + ", value=" + params.get(key));
                if (params.get(key) != null) {
                    formparams.add(new NameValuePair(key, params.get(key)));
                } else {
                    Log.w("HttpUtil.get", "key: " + key + " Value is null");
                }
            }
        }
        String newUri = addParamToUri(url, formparams);
        return get(newUri);
    }

    /**
     * URLEncoder applies form encoding, so "a b&c" becomes "a+b%26c"; on
     * UnsupportedEncodingException the input is returned unchanged.
     */
    private static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    /**
     * 将参数拼接到url后面
     */
    public static String addParamToUri(String url, List<NameValuePair> params) {
        // Pairs are joined with "&", with no separator before the first pair, by checking whether
        // anything has been appended yet.
        StringBuffer sb = new StringBuffer();
        for (NameValuePair param : params) {
            if (sb.toString().equals("")) {
                sb.append(encode(param.getName()) + "=" + encode(param.getValue()));
            } else {
                sb.append("&" + encode(param.getName()) + "=" + encode(param.getValue()));
            }
        }
        String newUri = url + "?" + sb.toString();
        // The log line contains the complete URL, including every parameter value.
        Log.i("newUri=", "newUri=" + newUri);
        return newUri;
    }
}
