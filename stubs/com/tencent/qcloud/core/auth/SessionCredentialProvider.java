// Stand-in for Tencent Cloud's SessionCredentialProvider (com.tencent.qcloud.core.auth): asks the
// given credential URL for temporary credentials. The stand-in only needs the server to answer 2xx;
// it does not sign requests with what it gets.
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.http.HttpRequest;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SessionCredentialProvider {
    private final HttpRequest<String> request;

    public SessionCredentialProvider(HttpRequest<String> request) {
        this.request = request;
    }

    /** Fetches the credentials; throws when the credential server cannot be reached or refuses. */
    public String fetchCredentials(OkHttpClient client) throws IOException {
        Request req = new Request.Builder().url(request.url()).method(request.method(), null).build();
        try (Response response = client.newCall(req).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("credential server answered " + response.code());
            }
            return response.body() != null ? response.body().string() : "";
        }
    }
}
