/*
 * Minimal payment contract: initialise with a context, then pay by product id.
 */
package com.misarel.happyfish;

import android.content.Context;

public interface IUniPayAPIManager {
	public  void init(final Context context);
	public  void pay(final String productId);
}
