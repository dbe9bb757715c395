/*
 * Reports an operation's outcome: a result, an error code and message, or cancellation.
 */
package com.misarel.happyfish.utils;

public interface InvokeCallback {
    public void onSuccess(final Object res);

    public void onError(final int error, final String msg);

    public void onCancel();
}
