// Stand-in for Tencent Cloud's SessionCredentialProvider (com.tencent.qcloud.core.auth): asks the
// given credential URL for temporary credentials. The stand-in only needs the server to answer 2xx;
// it does not sign requests with what it gets. A credential host on this machine (the stand-in
// server, plain HTTP) is asked over http even where the URL says https.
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
        String url = request.url().toString();
        String host = request.url().getHost();
        if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
            url = url.replaceFirst("^https:", "http:");
        }
        Request req = new Request.Builder().url(url).method(request.method(), null).build();
        try (Response response = client.newCall(req).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("credential server answered " + response.code());
            }
            // Gives back the raw text of the answer; Tencent Cloud's provider parses the JSON
            // answer into session credentials.
            return response.body() != null ? response.body().string() : "";
        }
    }
}
