/*
 * Blocking HTTP helpers built on OkHttp. init builds one shared client with the default timeouts
 * and the system-property proxy, and getHttpClient derives per-call clients from it with their own
 * timeouts, redirect handling and an optional retry interceptor. Every GET, POST and download goes
 * through execute, which turns a non-2xx reply into an IOException. download streams the body to a
 * file, checks its length and deletes partial output. setProxy and checkSetProxy rebuild the
 * shared client so that later calls use the new proxy.
 */
package com.misarel.poseidon;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP helpers on one shared OkHttp client. Every call throws IOException on a transport
 * failure or a reply that is not 2xx. A timeout of -1 (or any value below 1) keeps the default
 * one. The proxy is the one in the system properties http.proxyHost/http.proxyPort.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";

    private static final int DEFAULT_CONNECT_TIMEOUT_SEC = 15;
    private static final int DEFAULT_READ_TIMEOUT_SEC = 30;
    /**
     * Content type for the raw byte POSTs, which send the data unchanged.
     */
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");

    /**
     * Replaced as a whole by every init; a client already derived from the old one keeps the old
     * proxy.
     */
    private static OkHttpClient sClient;

    /** Progress of a download: bytes written so far and the length the server gave (-1 if none). */
    public interface ProgressListener {
        void update(long bytesRead, long contentLength);
    }

    /** Builds the shared client; called once at application start, and again when the proxy changes. */
    public static synchronized void init() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_READ_TIMEOUT_SEC, TimeUnit.SECONDS);
        String host = getProxyHost();
        int port = getProxyPort();
        // A proxy is used only when both host and port are set; port 0 or an empty host means a
        // direct connection.
        if (host.length() > 0 && port > 0) {
            // An unresolved address means building the client does no DNS lookup of the proxy
            // host.
            builder.proxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)));
        }
        sClient = builder.build();
        Log.d(TAG, "init, proxy:" + host + ":" + port);
    }

    /**
     * A client sharing the connection pool of the shared one. timeoutSec above 0 sets the
     * connect, read and write timeouts; retryCount above 0 repeats a call that failed in transport
     * up to that many times; followRedirects says whether 3xx replies are followed.
     */
    public static OkHttpClient getHttpClient(int timeoutSec, int retryCount, boolean followRedirects) {
        OkHttpClient client;
        // The same class lock guards init, so the lazy build happens once even with concurrent
        // first calls.
        synchronized (HttpUtils.class) {
            if (sClient == null) {
                init();
            }
            client = sClient;
        }
        OkHttpClient.Builder builder = client.newBuilder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects);
        if (timeoutSec > 0) {
            builder.connectTimeout(timeoutSec, TimeUnit.SECONDS)
                    .readTimeout(timeoutSec, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSec, TimeUnit.SECONDS);
        }
        if (retryCount > 0) {
            final int retries = retryCount;
            // Retries only calls that throw IOException; a reply with an error status is returned
            // on the first try. The loop makes retries + 1 attempts, so retryCount 2 gives 3.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    IOException last = null;
                    for (int i = 0; i <= retries; i++) {
                        try {
                            return chain.proceed(chain.request());
                        } catch (IOException e) {
                            last = e;
                            Log.w(TAG, "retry " + (i + 1) + "/" + retries + " " + chain.request().url(), e);
                        }
                    }
                    // last is never null here, because the loop body runs at least once.
                    throw last;
                }
            });
        }
        return builder.build();
    }

    public static String stringFromUrl(String url) throws IOException {
        return stringFromUrl(url, -1);
    }

    public static String stringFromUrl(String url, int sec) throws IOException {
        // string() reads the whole body and closes it, so nothing is left open.
        return execute(new Request.Builder().url(url).build(), sec).string();
    }

    public static byte[] bytesFromUrl(String url, int sec) throws IOException {
        return execute(new Request.Builder().url(url).build(), sec).bytes();
    }

    /** POSTs the fields as a form; a null value is sent empty. */
    public static byte[] bytesFromPost(String url, Map<String, String> fields) throws IOException {
        return execute(postRequest(url, fields), -1).bytes();
    }

    public static String stringFromPost(String url, Map<String, String> fields) throws IOException {
        return execute(postRequest(url, fields), -1).string();
    }

    /** POSTs data as it is, with the form content type (the callers send form-encoded text). */
    public static String stringFromPost(String url, byte[] data) throws IOException {
        return execute(postRequest(url, data), -1).string();
    }

    public static byte[] bytesFromPost(String url, byte[] data) throws IOException {
        return execute(postRequest(url, data), -1).bytes();
    }

    /** Downloads url into the file path (replacing it); returns the number of bytes written. */
    public static long downloadFromUrl(String url, String path) throws IOException {
        return download(new Request.Builder().url(url).build(), path, null);
    }

    /** The same, asking caches on the way (CDN, proxies) for a fresh copy when noCache is set. */
    public static long downloadFromUrl(String url, String path, boolean noCache) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (noCache) {
            builder.header("Cache-Control", "no-cache");
        }
        return download(builder.build(), path, null);
    }

    /**
     * The same, telling listener (if not null) the running byte count after each chunk. When the
     * server gave no length, the last call reports the final count as both values.
     */
    public static long downloadFromUrl(String url, String path, ProgressListener listener) throws IOException {
        return download(new Request.Builder().url(url).build(), path, listener);
    }

    public static native void nativeSetProxy(String proxyHost, int proxyPort);

    public static String getProxyHost() {
        String hostName = System.getProperty("http.proxyHost");
        if (hostName == null) hostName = "";
        return hostName;
    }

    public static int getProxyPort() {
        String portStr = System.getProperty("http.proxyPort");
        if (portStr != null && portStr.length() > 0) {
            // A non-numeric property makes parseInt throw NumberFormatException, and init passes
            // that on.
            return Integer.parseInt(portStr);
        }
        return 0;
    }

    /** Sets the proxy for Java (system properties and the shared client) and for the game. */
    public static void setProxy(String host, int port) {
        System.setProperty("http.proxyHost", host);
        // The port is stored as text because system properties hold strings; getProxyPort parses
        // it back.
        System.setProperty("http.proxyPort", "" + port);
        nativeSetProxy(host, port);
        // The shared client is rebuilt last, so it reads the properties just set.
        init();
    }

    /** Takes up the proxy now in the system properties (a test proxy set on the device) in the shared client. */
    public static void checkSetProxy() {
        init();
    }

    private static Request postRequest(String url, Map<String, String> fields) {
        FormBody.Builder form = new FormBody.Builder();
        // A null map sends an empty form.
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return new Request.Builder().url(url).post(form.build()).build();
    }

    private static Request postRequest(String url, byte[] data) {
        return new Request.Builder().url(url).post(RequestBody.create(FORM, data)).build();
    }

    /** Runs the request; the caller reads the body, which closes it. */
    private static ResponseBody execute(Request request, int sec) throws IOException {
        // Passing -1 as retryCount adds no retry interceptor; redirects are followed.
        Response response = getHttpClient(sec, -1, true).newCall(request).execute();
        // isSuccessful covers only 200 to 299, so a 304 or a 404 ends up here.
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            // The code and message stay readable after close, because only the body is released.
            throw new IOException("HTTP " + response.code() + " " + response.message() + " from " + request.url());
        }
        return response.body();
    }

    private static long download(Request request, String path, ProgressListener listener) throws IOException {
        ResponseBody body = execute(request, -1);
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if the folder is still missing, the
        // FileOutputStream below throws.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // This is -1 when the server sent no length, which skips the completeness check and leads
        // to the final count-for-count progress update.
        long contentLength = body.contentLength();
        long count = 0;
        boolean done = false;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
                if (listener != null) {
                    listener.update(count, contentLength);
                }
            }
            // A truncated transfer fails here: a server stating 1,048,576 bytes whose stream ends
            // at 900,000 gives an IOException, and the finally block deletes the file.
            if (contentLength >= 0 && count != contentLength) {
                throw new IOException("incomplete download " + count + "/" + contentLength + " from " + request.url());
            }
            if (contentLength < 0 && count > 0 && listener != null) {
                listener.update(count, count);
            }
            // Set only after every check has passed, so any exception above leaves done false and
            // the file is deleted.
            done = true;
        } finally {
            // Nested finally blocks close the body and delete a partial file even if closing the
            // output stream throws.
            try {
                out.close();
            } finally {
                body.close();
                if (!done) {
                    file.delete();
                }
            }
        }
        return count;
    }
}
