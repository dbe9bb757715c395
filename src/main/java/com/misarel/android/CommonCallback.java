/*
 * One-method listener that reports an outcome as an int code plus an optional string payload.
 */
package com.misarel.android;

/**
 * Generic result callback: callbackId is the result code (0 or 1 for success, depending on the
 * caller), jsonResult carries extra data or an error message and may be null.
 */
public interface CommonCallback {
    void onComplete(int callbackId, String jsonResult);
}
