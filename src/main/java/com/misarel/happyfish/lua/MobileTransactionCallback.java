/*
 * Callback contract reporting a transaction's success, abort or pending state by order id, or its
 * failure by code and message.
 */
package com.misarel.happyfish.lua;

public interface MobileTransactionCallback {
	public void onSuccess(String orderId);
	public void onFailed(int code, String message);
	public void onAbort(String orderId);
	public void onPending(String orderId);
}
