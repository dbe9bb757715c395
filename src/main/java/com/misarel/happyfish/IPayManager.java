/*
 * Contract for a payment provider: setup at the application, user-id and activity stages, pay
 * requests by product, and two result callbacks, one of which adds an order id.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Context;

public interface IPayManager {
	public  void initWhenApp(Context context);

	public  void initWithUserId(String userId);

	public  void init(Activity activity);

	public  void onPay(final String productId, final int errorCode, final String errorMessage);

	public  void onPay(final String productId, final String orderID,
			final int errorCode, final String errorMessage);

	public  void pay(final String productName, final String productId);
	
	public String getName();
}
