/*
 * Callback pair for an HTTP request: the result text, or a code, URL and error text.
 */
package com.misarel.android;

public interface HttpCallback {
	public void onSuccess(String result);
	public void onError(int code, String url, String errorString);
}
