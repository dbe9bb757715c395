/*
 * Builds the URL in one growing StringBuilder. hasQuery records whether a '?' already exists, so
 * each put picks '?' or '&'. toString returns the text built so far and may be called at any
 * point.
 */
package com.misarel.poseidon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends URL-encoded query parameters to a base URL, with '?' before the first one unless the
 * base already has a query, and '&' otherwise. A null value is sent as an empty one.
 */
public class URLBuilder {
    private final StringBuilder url;
    private boolean hasQuery;

    public URLBuilder(String baseUrl) {
        url = new StringBuilder(baseUrl);
        hasQuery = baseUrl.indexOf('?') >= 0;
    }

    public URLBuilder put(String key, String value) {
        // A base that already ends in '?' or '&' takes the next pair with no extra separator. For
        // example, "a?x=1" followed by put("k","v b") gives "a?x=1&k=v+b".
        char last = url.length() > 0 ? url.charAt(url.length() - 1) : 0;
        if (!hasQuery) {
            url.append('?');
            hasQuery = true;
        } else if (last != '?' && last != '&') {
            url.append('&');
        }
        url.append(encode(key)).append('=').append(encode(value == null ? "" : value));
        return this;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
