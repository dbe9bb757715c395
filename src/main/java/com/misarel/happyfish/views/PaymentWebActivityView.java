/*
 * Hosts a payment page in a WebView and intercepts every navigation. Ordinary URLs are loaded back
 * into the view, while paycallback URLs are handled in Java: they store the order and session,
 * encrypt or decrypt strings for page callbacks, or close the panel. A Handler shows a spinner
 * when a load starts and hides it when progress reaches 100 or after ten seconds. Closing posts
 * the stored order details to an order-info URL, hands the decrypted reply to native code through
 * nativeWindowCloseWithResponseData, then asks the hosting activity to close the panel.
 */
package com.misarel.happyfish.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.happyfish.utils.SecretUtils;
import com.misarel.happyfish.utils.URLParserUtils;
import com.misarel.poseidon.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentWebActivityView extends ActivityView {
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// JavaScript must be on because the panel drives the page through javascript: URLs such as
		// the HE_PAY_CONTROLLER call and the callbacks.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);

		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);

		// Empty strings mark that no order has been reported yet; closeAfterPay relies on this to
		// choose between asking the user and posting the order.
		m_sessionKey = "";
		m_order_number = "";

		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mDensity = dm.densityDpi;
		// Only the 240, 160 and 120 dpi densities get a zoom preset; any other density keeps the
		// WebView default.
		if (mDensity == 240) {
			wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (mDensity == 160) {
			wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (mDensity == 120) {
			wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}

		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtils.log("MyWebViewActivity.wv.shouldOverrideUrlLoading begin");
				LogUtils.log("MyWebViewActivity.shouldOverrideUrlLoading " + url);
				// Every navigation goes through loadUrl and true is returned, so the WebView never
				// loads a URL on its own and paycallback URLs are never fetched.
				loadUrl(url);
				LogUtils.log("MyWebViewActivity.wv.shouldOverrideUrlLoading end");

				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

				// Cancelling makes any page with a certificate error fail to load rather than
				// continue.
				handler.cancel();
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100)
					handler.sendEmptyMessage(1);
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				LogUtils.log("onJsAlert() - url = " + url + ":     message =  " + message);
				// The page's alert text becomes the dialog title, and confirming the JsResult only
				// when the button is pressed holds the page until the user answers.
				new AlertDialog.Builder(ctx).setTitle(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).show();
				return true;
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				LogUtils.log("invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});

		pd = new ProgressDialog(ctx);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		pd.setMessage("I'm Loading...Wait for me");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (wv.canGoBack()) {
				// Back first walks the WebView history; only when no history is left does it ask
				// whether to leave the payment.
				wv.goBack();
			} else {
				confirmExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void finish() {
		wv.stopLoading();
		// Stopping, clearing the page and clearing history leaves nothing from the payment visible
		// or reachable by back if the view is shown again.
		wv.clearView();
		wv.clearHistory();

		((ActivityViewContainer) ctx).onClose(this);
	}

	private void confirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		ad.setTitle("Back to Game");
		ad.setMessage("Do you want to stop recharge?");
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				// An empty string tells native code the user left without an order response.
				nativeWindowCloseWithResponseData("");
				finish();
			}
		});

		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		ad.show();
	}

   /**
    * The first alternative already covers tabs and line breaks, so replaceBlank strips every
    * whitespace character, e.g. "ab c\n" becomes "abc".
    */
   static Pattern blankPattern = Pattern.compile("\\s*|\t|\r|\n");

	static String replaceBlank(String str) {
		// Null input yields an empty string rather than null.
		String dest = "";
		if (str != null) {
			Matcher m = blankPattern.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
 
	/**
	 * Joins entries as key=value pairs with '&' in HashMap order without encoding them, so values
	 * must be URL-encoded before this call; e.g. {a=1, b=2} becomes "a=1&b=2" or "b=2&a=1". The
	 * joined text is encrypted with the app key and sent as the POST body, and the raw reply text
	 * is returned.
	 */
	private String submitDataByDoPost(Map<String, String> map, String targetUrl) throws Exception  {
		StringBuilder contentData = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (contentData.length() > 0) {
				contentData.append("&");
			}
			contentData.append(entry.getKey()).append("=").append(entry.getValue());
		}
		String mystr = contentData.toString();
		String encodeStr = SecretUtils.encryptb64(m_app_secretKey, mystr.getBytes());
		LogUtils.log("submitDataByDoPost encodeStr = " + encodeStr);
		LogUtils.log("encodeStr.length = " + encodeStr.length());
		return HttpUtils.stringFromPost(targetUrl, encodeStr
		        .getBytes());
	}

	private void closeAfterPay() {
		LogUtils.log("closeAfterPay begin");
		// This compares references, so it is true only while the field still holds the same empty
		// literal set in init or loadUrl.
		if (m_sessionKey == "") {
			confirmExit();
		} else {
			LogUtils.log("closeAfterPay 1");
			LogUtils.log("closeAfterPay m_sessionKey " + (m_sessionKey != null ? "***" : null));
			LogUtils.log("closeAfterPay m_order_number " + m_order_number);
			try {
				LogUtils.log("closeAfterPay 2");
				// Encoded here because submitDataByDoPost puts values into the body as they are.
				m_sessionKey = URLEncoder.encode(m_sessionKey, "UTF-8");
				m_order_number = URLEncoder.encode(m_order_number, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtils.e("UnsupportedEncodingException", e);
				e.printStackTrace();
			}
			LogUtils.log("closeAfterPay 3");
			// A value in 0 to 999999999 sent with each request, so two requests for the same order
			// still carry different bodies.
			int x = (int)(Math.random()*1000000000);
			String rand_x = String.format("%d",x);
			LogUtils.log("closeAfterPay rand_x = " + rand_x);
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_key", m_sessionKey);
			params.put("order_id", m_order_number);
			params.put("random", rand_x);
			try {
				// Any failure in the post or decrypt is only logged, and the panel stays open
				// without calling native code.
				String responsedata = submitDataByDoPost(params, m_order_info_url);
				LogUtils.log("closeAfterPay responsedata " + responsedata);
				String responStr = SecretUtils.decryptb64(m_app_secretKey, responsedata.getBytes());
				LogUtils.log("closeAfterPay responStr" + responStr);
				nativeWindowCloseWithResponseData(responStr);
				finish();
			} catch (Exception e) {
				LogUtils.e("", e);
				e.printStackTrace();
			}
			LogUtils.log("closeAfterPay end");
		}
	}

	private void loadUrlInView(final String url) {
		// WebView calls must run on the UI thread, while this is reached from the worker thread in
		// loadUrl.
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				wv.loadUrl(url);
			}
		});
	}

	static String urlDecode(String str) {

		String s = "";
		try {
			// If UTF-8 were unsupported the method would return the empty string.
			s = URLDecoder.decode(str, "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			;
		}
		return s;
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {

				// An interrupted thread skips the spinner update, though the message is still
				// passed to the superclass.
				if (Thread.currentThread().isInterrupted()) {
				} else {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					}
				}

			} catch (Exception e) {
				LogUtils.e("payment view", e);
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Created in init and used from the UI thread and the loadUrl worker threads.
	 */
	WebView wv;
	Activity ctx;
	ProgressDialog pd;
	/**
	 * Replaced on every loadUrl because a cancelled Timer cannot schedule again; its task hides
	 * the spinner ten seconds after the last load began.
	 */
	Timer m_waitingtimer;

	String m_order_info_url;
	String m_app_secretKey;
	String m_sessionKey;
	String m_order_number;

	public void loadUrl(final String url) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtils.log("PaymentWebViewActivity.loadUrl " + url);
				// Message 0 shows the spinner before anything is loaded.
				handler.sendEmptyMessage(0);
				m_waitingtimer.cancel();
				m_waitingtimer = new Timer();

				m_waitingtimer.schedule(new TimerTask() {

					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						m_waitingtimer.cancel();
					}

				}, (long) 10 * 1000);
				// Only this scheme is handled in Java; the path's contents choose the action,
				// checked in the order cancel, order, decode, encode.
				if (url.startsWith("paycallback")) {
					LogUtils.log("not loadUrl because paycallback");

					String path = URLParserUtils.UrlPage(url);
					if (path != null) {
						LogUtils.log("path" + path);

						Map<String, String> params = URLParserUtils.URLRequest(url);
						LogUtils.log("params" + params);
						if (path.contains("cancel")) {
							closeAfterPay();
						} else if (path.contains("order")) {
							// Clearing first means a callback without these parameters leaves both
							// null rather than keeping the previous order.
							m_order_number = "";
							m_sessionKey = "";
							m_order_number = params.get("order_number");
							m_sessionKey = params.get("session_key");
							LogUtils.log("loadUrl m_sessionKey " + (m_sessionKey != null ? "***" : null));
							LogUtils.log("loadUrl m_order_number " + m_order_number);

							String call_str = "javascript:window.HE_PAY_CONTROLLER.goNext()";
							LogUtils.log(call_str);
							// Tells the page to go on only after the order and session have been
							// stored for closeAfterPay.
							loadUrlInView(call_str);

						} else if (path.contains("decode")) {
							LogUtils.log("decode");
	
							String mystr = params.get("string");
							String callBack = params.get("callback");
							String mystr2 = urlDecode(mystr);
							LogUtils.log("mystr2 " + mystr2);
							String res_str = SecretUtils.decryptb64(m_app_secretKey, mystr2.getBytes());
							res_str = replaceBlank(res_str);
							// The callback name comes from the page and the result is wrapped in
							// single quotes, which replaceBlank keeps free of line breaks; e.g.
							// callback f and result XY give javascript:f('XY').
							String call_str = "javascript:" + callBack + "('" + res_str + "')";
							LogUtils.log("call_str " + call_str);
							loadUrlInView(call_str);
				    	} else if (path.contains("encode")) {
				    		LogUtils.log("encode");

							String mystr = params.get("string");
							String callBack = params.get("callback");
							String mystr2 = urlDecode(mystr);
							LogUtils.log("mystr2 " + mystr2);

							String res_str = SecretUtils.encryptb64(m_app_secretKey, mystr2.getBytes());
							res_str = replaceBlank(res_str);
							String call_str = "javascript:" + callBack + "('" + res_str + "')";
							LogUtils.log("call_str " + call_str);
							loadUrlInView(call_str);
						}
					}
				}else{
                                        loadUrlInView(url);
                                }
			}
		});
		// A daemon thread does not keep the process alive and runs the blocking network work of
		// closeAfterPay off the UI thread.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	@SuppressWarnings("deprecation")
	void init(Context context) {
		// The context must be an Activity, used for the window metrics, dialogs and runOnUiThread,
		// and it must also implement ActivityViewContainer for finish.
		ctx = (Activity) context;
		wv = new WebView(context);
		wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		m_waitingtimer = new Timer();

		m_app_secretKey = StartupConfig.getAppKey();
		// The order-info URL is the configured host with the app ID appended directly, without a
		// separator added here.
		m_order_info_url = StartupConfig.getPaypalGetOrderInfoHost()
		        + StartupConfig.getAppID();
		init();

		// Runs last, after the WebView, timer and key are ready.
		nativeInit();
	}

	@Override
	String getName() {
		return "Payment";
	}

	@Override
	View getView() {
		return wv;
	}

	private native void nativeInit();
	private native void nativeWindowCloseWithResponseData(String sid);
}
