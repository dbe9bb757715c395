/*
 * Runs blocking OkHttp requests (GET, POST, PUT, DELETE, and text-body POST/PUT) and returns each
 * response as a DataResult<String>. Any exception raised while building or running a request is
 * rethrown as GspException. Each public method builds a Request from createBaseRequestBuilder,
 * runs it on the client from getHttpClient, and hands the Response to parseOkHttpResponse. GET and
 * DELETE put params into the URL query, the form methods put them into a form body, and the stream
 * variants do both: params in the query and content as the body.
 */
package com.misarel.gsp.android.base.net.http;

import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.NameValuePair;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP请求辅助类
 */
@Deprecated
public class HttpHelper {
    /**
     * Created on the first getHttpClient call and then reused by every instance; it is a separate
     * field from the client cached in HttpUtil.
     */
    private static OkHttpClient okHttpClient;
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    /**
     * 获取OkHttp客户端（首次调用时创建并缓存）
     */
    public static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            // The second argument is 3 here but -1 in HttpUtil.getHttpClient, so the two classes
            // ask HttpUtils for clients with different settings.
            okHttpClient = HttpUtils.getHttpClient(-1, 3, true);
        }
        return okHttpClient;
    }

    /**
     * 创建基础请求构建器（统一设置Header）
     */
    private static Request.Builder createBaseRequestBuilder(String url) {
        // Every request carries the app version code in User-Agent; for example, version code 120
        // gives "happyfish/120".
        return new Request.Builder()
                .url(url)
                .header("User-Agent", "happyfish/" + MetaInfo.getApkVersionCode());
    }

    /**
     * Get请求
     */
    public DataResult<String> get(String urlString, Map<String, String> params) throws GspException {
        // The whole body is inside the try, so URL parsing, request building and the network call
        // all reach one of the two catch blocks below.
        try {
            // 构建带参数的URL
            HttpUrl.Builder urlBuilder = HttpUrl.parse(urlString).newBuilder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // 使用统一的请求构建器
            Request request = createBaseRequestBuilder(urlBuilder.build().toString())
                    .get()
                    .build();

            // The try-with-resources closes the response after parseOkHttpResponse has read the
            // body into a String, so the body must be consumed inside this block.
            try (Response response = getHttpClient().newCall(request).execute()) {
                return parseOkHttpResponse(response);
            }
        } catch (IOException e) {
            // This branch also receives the IOException that parseOkHttpResponse throws for
            // non-2xx codes, so a 404 surfaces as "Network error: HTTP error: 404".
            throw new GspException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            // This branch also receives runtime failures, such as a NullPointerException when
            // HttpUrl.parse returns null for a malformed URL.
            throw new GspException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Post请求
     */
    public DataResult<String> post(String urlString, Map<String, String> params) throws GspException {
        // Same flow as get, except params travel as an application/x-www-form-urlencoded body
        // instead of the URL.
        try {
            // 构建表单请求体
            FormBody formBody = new FormBody.Builder().build();
            // The empty form built above stays in place when there are no params, so the POST
            // still has the non-null body that OkHttp requires.
            if (params != null && !params.isEmpty()) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
                formBody = formBuilder.build();
            }

            // 使用统一的请求构建器
            Request request = createBaseRequestBuilder(urlString)
                    .post(formBody)
                    .build();

            try (Response response = getHttpClient().newCall(request).execute()) {
                return parseOkHttpResponse(response);
            }
        } catch (IOException e) {
            throw new GspException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new GspException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Post流请求
     */
    public DataResult<String> postAsStream(String urlString, Map<String, String> params, String content) throws GspException {
        // Params go into the URL query, while content is sent as the body, encoded as UTF-8
        // text/plain.
        try {
            // 构建带参数的URL
            HttpUrl.Builder urlBuilder = HttpUrl.parse(urlString).newBuilder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // 使用统一的请求构建器
            RequestBody body = RequestBody.create(
                    MediaType.parse("text/plain; charset=utf-8"),
                    content
            );

            Request request = createBaseRequestBuilder(urlBuilder.build().toString())
                    .post(body)
                    .build();

            try (Response response = getHttpClient().newCall(request).execute()) {
                return parseOkHttpResponse(response);
            }
        } catch (IOException e) {
            throw new GspException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new GspException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Put请求
     */
    public DataResult<String> put(String urlString, Map<String, String> params) throws GspException {
        // Mirrors post with the PUT method; the empty-form default keeps the body non-null, which
        // OkHttp also requires for PUT.
        try {
            // 构建表单请求体
            FormBody formBody = new FormBody.Builder().build();
            if (params != null && !params.isEmpty()) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
                formBody = formBuilder.build();
            }

            // 使用统一的请求构建器
            Request request = createBaseRequestBuilder(urlString)
                    .put(formBody)
                    .build();

            try (Response response = getHttpClient().newCall(request).execute()) {
                return parseOkHttpResponse(response);
            }
        } catch (IOException e) {
            throw new GspException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new GspException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Put流请求
     */
    public DataResult<String> putAsStream(String urlString, Map<String, String> params, String content) throws GspException {
        // Mirrors postAsStream with the PUT method: query params in the URL and content as a UTF-8
        // text/plain body.
        try {
            // 构建带参数的URL
            HttpUrl.Builder urlBuilder = HttpUrl.parse(urlString).newBuilder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // 使用统一的请求构建器
            RequestBody body = RequestBody.create(
                    MediaType.parse("text/plain; charset=utf-8"),
                    content
            );

            Request request = createBaseRequestBuilder(urlBuilder.build().toString())
                    .put(body)
                    .build();

            try (Response response = getHttpClient().newCall(request).execute()) {
                return parseOkHttpResponse(response);
            }
        } catch (IOException e) {
            throw new GspException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new GspException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Delete请求
     */
    public DataResult<String> delete(String urlString, Map<String, String> params) throws GspException {
        // Sends DELETE with no body; params are added only to the URL query, as in get.
        try {
            // 构建带参数的URL
            HttpUrl.Builder urlBuilder = HttpUrl.parse(urlString).newBuilder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // 使用统一的请求构建器
            Request request = createBaseRequestBuilder(urlBuilder.build().toString())
                    .delete()
                    .build();

            try (Response response = getHttpClient().newCall(request).execute()) {
                return parseOkHttpResponse(response);
            }
        } catch (IOException e) {
            throw new GspException("Network error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new GspException("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * 将参数拼接到url后面
     */
    private String addParamToUri(String url, List<NameValuePair> params) {
        // Delegates to HttpUtil.addParamToUri, which URL-encodes each pair and always appends "?"
        // after the URL.
        return HttpUtil.addParamToUri(url, params);
    }

    /**
     * 解析OkHttp的Response为DataResult
     * 统一的响应解析逻辑
     */
    private DataResult<String> parseOkHttpResponse(Response response) throws IOException {
        // isSuccessful accepts only codes 200–299, so any DataResult returned here has an rcode in
        // that range; other codes become an IOException.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP error: " + response.code());
        }

        // rcode is set before the body check, so a missing body still yields a result carrying the
        // status code.
        DataResult<String> result = new DataResult<>();
        result.setRcode(response.code());

        ResponseBody body = response.body();
        // With no body, data is left unset and only the message "body null" marks the case.
        if (body == null) {
            result.setMessage("body null");
            return result;
        }

        // string() reads the entire body into memory, decoding with the Content-Type charset or
        // UTF-8 if none is given.
        result.setData(body.string());
        return result;
    }
}
