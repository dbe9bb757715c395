// Stand-in for Tencent COS's CosXmlService (com.tencent.cos.xml): after fetching credentials from the
// credential provider, sends object requests over plain HTTP with OkHttp to <endpoint>/<key>; no COS
// request signing. The cloud store is not reachable from here: until a test sets an endpoint on this
// machine (setTestEndpoint), every request fails as unreachable. Results go to the listener on a
// worker thread.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.cos.xml.model.object.DeleteObjectResult;
import com.tencent.qcloud.core.auth.SessionCredentialProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CosXmlService {
    private static String testEndpoint = null;

    /** For tests only: "scheme://host[:port]" of an object store on this machine. */
    public static void setTestEndpoint(String endpoint) {
        testEndpoint = endpoint;
    }

    private final CosXmlServiceConfig config;
    private final SessionCredentialProvider credentialProvider;
    private final OkHttpClient client = new OkHttpClient();
    private volatile boolean released = false;

    public CosXmlService(Context context, CosXmlServiceConfig config, SessionCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public void release() {
        released = true;
    }

    public void deleteObjectAsync(DeleteObjectRequest request, CosXmlResultListener listener) {
        sendAsync("DELETE", request, null, new DeleteObjectResult(), listener);
    }

    /** The object's URL. */
    public String objectUrl(String bucket, String key) throws IOException {
        if (testEndpoint == null) {
            throw new IOException("object store unreachable");
        }
        return testEndpoint + "/" + key;
    }

    /** Sends method on the request's object (with file as the body, if any) on a worker thread. */
    public void sendAsync(final String method, final CosXmlRequest request, final File file,
                          final CosXmlResult result, final CosXmlResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (released) {
                        throw new IOException("service released");
                    }
                    if (credentialProvider != null) {
                        credentialProvider.fetchCredentials(client);
                    }
                    String url = objectUrl(request.bucket, request.cosPath);
                    RequestBody body = file != null ? RequestBody.create(MediaType.parse("application/octet-stream"), file) : null;
                    Request httpRequest = new Request.Builder().url(url).method(method, body).build();
                    try (Response response = client.newCall(httpRequest).execute()) {
                        if (!response.isSuccessful()) {
                            // The error code here is the HTTP status number. COS gives the
                            // service's error code string from the response body.
                            listener.onFail(request, null, new CosXmlServiceException(String.valueOf(response.code()), response.message()));
                            return;
                        }
                        result.httpCode = response.code();
                        result.accessUrl = url;
                    }
                } catch (IOException | IllegalArgumentException e) {
                    listener.onFail(request, new CosXmlClientException(-1, String.valueOf(e.getMessage())), null);
                    return;
                }
                listener.onSuccess(request, result);
            }
        }).start();
    }
}
