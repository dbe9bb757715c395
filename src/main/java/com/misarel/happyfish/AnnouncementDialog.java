/*
 * Shows a web page in a centered dialog sized to a fixed aspect ratio and links that page to
 * native game code. show() runs onCreate on first display, whose init() sets up the WebView, its
 * navigation client and the "gameInterface" JavaScript object; show() then loads either the
 * constructor's URL or the configured announce URL. Links to other hosts open in an external
 * activity. Same-host links are either loaded here or, when they carry an isResult query value,
 * parsed into a map and handed to native code. Callbacks reach the game through
 * ApplicationActivity.mActivity's GL-thread queue and close the dialog via
 * ApplicationActivity.closeAnnouncementView().
 */
package com.misarel.happyfish;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AnnouncementDialog extends Dialog {

    /**
     * Shared by all instances: set in onCreate and cleared in dismiss(), so it stays false for a
     * dialog that was built but never shown.
     */
    private static boolean isRunning = false;
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * A non-empty strURL replaces the configured announce URL, both for the first load and as the
     * base host in shouldOverrideUrlLoading; touches outside the window do not cancel the dialog.
     */
    public AnnouncementDialog(Context context, String strURL) {
        super(context, R.style.dialogWindowAnim);
        mContext = context;
        m_StartURL = strURL;
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = 0;
        wl.alpha = 1f;
        // Top gravity is provisional: show() resizes the window and switches it to center gravity
        // once the display is measured.
        wl.gravity = Gravity.TOP;
        window.setAttributes(wl);
    }

    /**
     * Window size in pixels; the float constructor rounds non-negative values half up, e.g.
     * 1145.45 gives 1145, while the int constructor stores values as given.
     */
    static class WebViewSize {
        public int mWidth = 0;
        public int mHeight = 0;

        public WebViewSize(float w, float h) {
            mWidth = (int)(w + 0.5f);
            mHeight = (int)(h + 0.5f);
        }

        public WebViewSize(int w, int h) {
            mWidth = w;
            mHeight = h;
        }
    }

    /**
     * Margin in pixels kept on each side, so getWebViewSize subtracts it twice per axis.
     */
    public static int getPadding() {
    	return 10;
    }

    /**
     * Largest rectangle whose width/height equals webratio inside the display minus padding.
     * Example: 1280x720 leaves 1260x700, whose ratio 1.8 exceeds webratio, so width becomes
     * 1.6363636*700 ≈ 1145.45 and the result is 1145x700. ApplicationActivity.mActivity must be
     * set, since it is dereferenced for the window service.
     */
    private static WebViewSize getWebViewSize() {
        int padding = getPadding();

        Display display = ((WindowManager) ApplicationActivity.mActivity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        float width = display.getWidth() - padding * 2;
        float height = display.getHeight() - padding * 2;

        final float webratio = 1.6363636f;
        if (width / height > webratio) {
            width = webratio * height;
        } else {
            height = width / webratio;
        }
        return new WebViewSize(width, height);
    }

    /**
     * Recomputed from the current display on every call.
     */
    static int getWidth() {
        return getWebViewSize().mWidth;
    }

    @Override
    public void show() {
        // super.show() must come first: on the first show it runs onCreate, whose init() assigns
        // webView, so the loadurl call below would otherwise get a null view.
        super.show();
        WebViewSize size = getWebViewSize();
        getWindow().setLayout(size.mWidth, size.mHeight);

        WindowManager.LayoutParams layoutParms = getWindow().getAttributes();
        layoutParms.alpha = 1f;
        layoutParms.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParms);

        // An empty start URL falls back to the configured one, and any non-empty value wins;
        // shouldOverrideUrlLoading makes the same choice for its host check.
        String context_url = StartupConfig.getAnnounceUrl();
        if (!"".equals(m_StartURL)) {
        	context_url = m_StartURL;
        }
        loadurl(webView, context_url);
    }

	private FrameLayout ll;
    private WebView webView;
    private Context mContext;
    private ProgressDialog progressDialog;
    public String m_StartURL;
    /**
     * These native methods are only called from runnables queued on the GL thread.
     */
    private static native void willAnnouncementDialogLoadUrl(HashMap<String, String> params);
    private static native void openFriendsSelector(String configId, String desc, String inviteDesc, Object params);
    private static native void share(String title, String desc, String url);
    private static native void openWeixin();
    private static native void showNetErrorDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before init(), which looks up webViewAD inside it.
        ll = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.announcement,
                null);
        setContentView(ll);
        init();

        WebView webv = (WebView) findViewById(R.id.webViewAD);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pgb_weblaoding);
        // Hides the loading bar once progress reaches 100 and shows it for any lower value.
        webv.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        progressBar.setProgress(newProgress);
                        if (newProgress == 100) {
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

        isRunning = true;
    }

    @Override
    public void dismiss() {
        isRunning = false;
        super.dismiss();
    }

    @SuppressWarnings("deprecation")
    public void init() {
        webView = (WebView) findViewById(R.id.webViewAD);
        WebSettings setting = webView.getSettings();
        // JavaScript must be on for page scripts to reach the gameInterface object added below.
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // With no wide viewport and overview mode on, the page is fitted to the dialog width; zoom
        // stays allowed but without on-screen controls.
        setting.setUseWideViewPort(false);
        setting.setLoadWithOverviewMode(true);
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(true);

        setting.setDefaultZoom(ZoomDensity.MEDIUM);
        webView.setBackgroundColor(0xa0000000);
        // set navigation listener
        webView.setWebViewClient(new WebViewClient() {
            // Holds the unrewritten URL of the last result link sent to native code; clicking the
            // same link again skips the native call and only does the reload below.
            public String lastResultUrl = "";
            // Last page whose URL contains /activity/main.jsp, captured in onPageStarted; empty
            // until such a page starts.
            private String lastMainJspUrl = "";
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationActivity.closeAnnouncementView();
                    }
                });
                ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        showNetErrorDialog();
                    }
                });
            }

            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				String urlNew = url.replaceAll("happyfishurl://", "http://");
				// Other sites open in the browser: this view carries the game's bridge.
				String startHost = Uri.parse("".equals(m_StartURL) ? StartupConfig.getAnnounceUrl() : m_StartURL).getHost();
				// Objects.equals lets two null hosts match. A URL on another host goes to
				// ACTION_VIEW and is never loaded here; a missing handler is only logged, and
				// returning true stops the WebView's own navigation.
				if (!Objects.equals(startHost, Uri.parse(urlNew).getHost())) {
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNew)));
					} catch (ActivityNotFoundException e) {
						LogUtils.e(urlNew, e);
					}
					return true;
				}

				final HashMap<String, String> params = parseUrl(urlNew);
				// A link counts as a result link only when its query has isResult with a value;
				// for example ?isResult= is treated as absent because parseUrl drops pairs that do
				// not split into two parts.
				boolean shouldLoad = params.get("isResult")==null;
				if (shouldLoad) {
					// Ordinary same-host links are loaded by hand after loadurl's delay, because
					// returning true below cancels the WebView's own load.
					loadurl(view, urlNew);
				}
				else {
					if (!lastResultUrl.equals(url)) {
						lastResultUrl = url;
						LogUtils.log("activityModel shouldOverrideUrlLoading:" + lastResultUrl);
						ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the GL thread with the parsed params, which always
								// include fullurl.
								willAnnouncementDialogLoadUrl(params);
							}
						});
					}
					// After a result link the view goes back to the last main.jsp page, if one has
					// started loading.
					if (lastMainJspUrl.length() > 0) {
					    loadurl(view, lastMainJspUrl);
					}
				}
				return true;
			}

            @Override
    		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    		{
    			// Any certificate error cancels that load instead of proceeding.
    			handler.cancel();
    		}

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Plain substring test, so any host or query string passes as long as this path
                // text appears.
                if (url.contains("/activity/main.jsp")) {
                    lastMainJspUrl = url;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }

            // 处理javascript中的alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {

                new AlertDialog.Builder(mContext).setTitle(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).show();
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        // Exposed to page scripts as the global gameInterface. These methods are called on a
        // WebView background thread, so each one only logs and queues work on the GL thread, where
        // the native call runs before the dialog is closed.
        webView.addJavascriptInterface(
                new Object() {
                    @JavascriptInterface
                    public void openFriendsSelector(final String configId, final String desc, final String inviteDesc) {

                        Log.d("TAG", "addJavascriptInterface:" + configId + " desc:" + desc);
                		ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                    		@Override
                    		public void run() {
                            	AnnouncementDialog.openFriendsSelector(configId, desc, inviteDesc, null);
                            	ApplicationActivity.closeAnnouncementView();
                    		}
                    	});
                    }

                    // strJson is a JSON object passed on to native code as a map
                    @JavascriptInterface
                    public void openFriendsSelector(final String configId, final String desc, final String inviteDesc, final String strJson) {

                        Log.d("TAG", "addJavascriptInterface:" + configId + " desc:" + desc);
                		ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                    		@Override
                    		public void run() {
                            	// changeToMap returns null for malformed JSON, so native code then
                            	// gets null params, just as with the three-argument form.
                            	AnnouncementDialog.openFriendsSelector(configId, desc, inviteDesc,
                            			changeToMap(strJson));
                            	ApplicationActivity.closeAnnouncementView();
                    		}
                    	});
                    }

                    @JavascriptInterface
                    public void share(final String title, final String desc, final String url) {
                        Log.d("TAG", "TAG share title:" + title);
                        Log.d("TAG", "TAG share desc:" + desc);
                        Log.d("TAG", "TAG share url:" + url);
                		ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                    		@Override
                    		public void run() {
                                AnnouncementDialog.share(title, desc, url);
                            	ApplicationActivity.closeAnnouncementView();
                    		}
                    	});
                    }

                    @JavascriptInterface
                    public void openWeixin() {
                        Log.d("TAG", "TAG open weixin");
                		ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                    		@Override
                    		public void run() {
                                AnnouncementDialog.openWeixin();
                            	ApplicationActivity.closeAnnouncementView();
                    		}
                    	});
                    }

                }, "gameInterface");

        // Created here; it is only shown or hidden through handler messages 0 and 1.
        progressDialog = new ProgressDialog(mContext) ;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("loading...");
        progressDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Built during field initialization, so it uses the looper of the thread that constructs the
     * dialog; loadurl's delayed loads and the spinner messages run there.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
	        	if(!Thread.currentThread().isInterrupted()){
	        		// what 0 shows the spinner and 1 hides it; other codes are ignored, and
	        		// exceptions are logged, not rethrown.
	        		switch(msg.what){
		        		case 0:
		        			progressDialog.show();
		        		break;
		        		case 1:
		        			progressDialog.hide();
		        		break;
	        		}
	        	}
        	}catch(Exception e){
        		Log.e("payment view", e.getMessage());
        	}
			super.handleMessage(msg);
		}

    };

    /**
     * Returns null instead of an empty map when data cannot be parsed as a JSON object.
     */
    private Map<String, String> changeToMap(String data) {
        JSONObject json = null;
        Map<String, String> map = null;
        try {
            json = new JSONObject(data);
            map = jsonObjectToMap(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Flattens only the top level: nested objects and arrays become their JSON text, and numbers,
     * booleans and JSON null become strings. For example {"a":1,"b":{"c":2},"d":null} gives a="1",
     * b="{"c":2}", d="null".
     */
    private Map<String, String> jsonObjectToMap(JSONObject jsonObject) {
        Map<String, String> result = new HashMap<String, String>();

        Iterator<String> iterator = jsonObject.keys();
        String key = null;
        String value = null;

        while (iterator.hasNext()) {
            key = iterator.next();
            value = jsonObject.opt(key).toString();
            result.put(key, value);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = true;

        // Back closes through ApplicationActivity instead of the dialog's own cancel and reports
        // the key as consumed; other keys get the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	ApplicationActivity.closeAnnouncementView();
            break;

        default:
        	ret = super.onKeyDown(keyCode, event);
        	break;
        }

        return ret;
    }

    @SuppressLint("NewApi")
	public void loadurl(final WebView view, final String url) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(url);
            }
        }, 100);
    }

    /**
     * Puts fullurl first, so a query key named fullurl overwrites it. The query is split on & and
     * =, only pairs with exactly two parts are kept, and values are URL-decoded but keys are not;
     * a=1&b&c=x=y&d=%20 gives a="1" and d=" ". A malformed URL leaves only fullurl.
     */
    private HashMap<String, String> parseUrl(String url) {
    	HashMap<String, String> ret = new HashMap<String, String>();
    	ret.put("fullurl", url);
        URL u;
        try {
            u = new URL(url);
            String query = u.getQuery();
            if (query != null) {
                String[] params = query.split("&");
                for (String s: params) {
                	String[] kv = s.split("=");
                	if(kv.length==2){
                		ret.put(kv[0], URLDecoder.decode(kv[1]));
                	}
                }
            }
        } catch (MalformedURLException e) {
            LogUtils.e(url, e);
        }
        return ret;
    }
}
