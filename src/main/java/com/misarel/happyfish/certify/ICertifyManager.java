/*
 * Contract for one certification channel: it gets the host Activity through init, activity results
 * through onActivityResult, requests as a string, and a name that the proxy matches against.
 */
package com.misarel.happyfish.certify;

import android.app.Activity;
import android.content.Intent;

/**
 * One channel's real-name certification. ICertifyManagerProxy routes reqCertify to every manager
 * whose getName appears in the request info.
 */
public interface ICertifyManager {
	public void init(Activity activity);

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void reqCertify(String info);

	public String getName();
}
