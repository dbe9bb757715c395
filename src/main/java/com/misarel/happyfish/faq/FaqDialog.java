/*
 * Shows a FAQ web page in a dialog with close, contact-us and back buttons. The constructor stores
 * the start URL and sets up a transparent, top-aligned window. onCreate inflates the layout,
 * configures the WebView through init and wires up the buttons, and show then centres the window
 * and loads the start URL. A static flag records whether a dialog is open: it is set at the end of
 * onCreate and cleared in dismiss. Links with two app schemes go to other apps, and every other
 * link loads inside the same WebView.
 */
package com.misarel.happyfish.faq;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.jira.JiraManager;
import com.misarel.happyfish.sdk.SDKJniController;

public class FaqDialog extends Dialog
{
	private static final String TAG = "FaqDialog";
	private WebView mWebView;
	private Context mContext;
	public String m_StartURL;
	
	/**
	 * Static, so it is shared by all instances; onCreate sets it to true and dismiss sets it to
	 * false.
	 */
	private static boolean _isRunning = false;
	public static boolean isRunning() {
		return _isRunning;
	}
 

	/**
	 * Size in pixels. The float constructor rounds to the nearest int by adding 0.5 before
	 * truncating, e.g. 1734.55 becomes 1735.
	 */
	static class WebViewSize {
		WebViewSize(int w, int h) {
			mWidth = w;
			mHeight = h;
		}
		WebViewSize(float w, float h) {
			mWidth = (int) (w + 0.5f);
			mHeight = (int) (h + 0.5f);
		}
		public int mWidth;
		public int mHeight;
	}
	// Largest 18:11 area that fits on the screen minus the padding
	private static WebViewSize getWebViewSize() {
		int dialog_padding = getPadding();
		int dialog_scale_width = 18;
		int dialog_scale_height = 11;
    	// Reads the display through ApplicationActivity.mActivity, so that activity has to be set
    	// before this runs.
    	WindowManager windowManager = (WindowManager) ApplicationActivity.mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        float tempWidth = display.getWidth() - dialog_padding * 2;
        float tempHeight =  display.getHeight() - dialog_padding * 2;
        // Example: a 1920x1080 screen minus padding is 1900x1060, a ratio of about 1.79, which is
        // wider than 18/11 (about 1.64). The width is cut to 1060*18/11, about 1734.5, giving
        // 1735x1060.
        if (tempWidth/tempHeight > (dialog_scale_width * 1.0f/dialog_scale_height)) {
        	tempWidth = tempHeight * (dialog_scale_width * 1.0f/dialog_scale_height);
        } else {
        	tempHeight = tempWidth / (dialog_scale_width * 1.0f/dialog_scale_height);
        }
        return new WebViewSize(tempWidth, tempHeight);
	}
	/**
	 * Only the width is exposed, and it is computed again from the current display on every call.
	 */
	static int getWidth() {
		return FaqDialog.getWebViewSize().mWidth;
	}
	
	public FaqDialog(Context context, String startUrl)
	{
		// dialogWindowAnim serves both as the dialog theme and, below, as the window animation.
		super(context, R.style.dialogWindowAnim);
		// Init
		mContext = context;
		m_StartURL = startUrl;
		// A touch outside never closes the dialog, so it closes through its buttons or the back
		// key.
		this.setCanceledOnTouchOutside(false);
		
		Window window = this.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0;
		wl.alpha = 1.0f;
		// Top gravity applies only until show, which switches it to centre once super.show has
		// run.
		wl.gravity = Gravity.TOP;
		window.setAttributes(wl);
		
		
	}
	
	@Override
	public void show() {
		// super.show runs onCreate on the first show, and onCreate assigns mWebView, so loadUrl
		// must come after this call.
		super.show();
        WindowManager.LayoutParams wl = this.getWindow().getAttributes();
        wl.alpha = 1.0f;
        wl.gravity = Gravity.CENTER;
		this.getWindow().setAttributes(wl);
		mWebView.loadUrl(m_StartURL);
        Log.d(TAG, TAG + " " + m_StartURL);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// On Android P and later the window may extend into display cutouts on the short edges and
		// is laid out as full screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Window window = getWindow();
			if (null != window) {
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				window.setAttributes(lp);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		}
    	
        LayoutInflater liInflater = LayoutInflater.from(mContext);
        FrameLayout mainFL = (FrameLayout) liInflater.inflate(R.layout.faq_dialog, null);

        // init has to follow setContentView because it looks up its views in this content.
        setContentView(mainFL);

        // Init
        init();

        // Add listeners to buttons
        findViewById(R.id.btnFaqClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
    			ApplicationActivity.closeFaqView();
            }
        });
        findViewById(R.id.btnFaqContactUs).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The native hook runs first, then the dialog closes and the contact-us screen
            	// opens with the current user id.
            	onContactUsClicked();
                ApplicationActivity.closeFaqView();
    			JiraManager.setUserID(SDKJniController.getUserId());
    			JiraManager.showContactUs();				
            }
        });
        findViewById(R.id.btnFaqBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Does nothing when there is no earlier page, so this button never closes the
            	// dialog.
            	if(mWebView.canGoBack())
            		mWebView.goBack();
            }
        });

        // Set only after the views are wired, so isRunning stays false if inflation or setup
        // throws.
        _isRunning = true;
    }
	@Override
	public void dismiss() {
        _isRunning = false;
		super.dismiss();
	}
    
    public void init()
    {
        mWebView = findViewById(R.id.webViewFaq);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Semi-transparent black background, with alpha 0xa0 (160 of 255).
        mWebView.setBackgroundColor(0xa0000000);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		webSettings.setLoadsImagesAutomatically(true);

        mWebView.setWebViewClient(new WebViewClient()
        {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(TAG, TAG + " errorCode:" +errorCode + " desc:" + description + " failingUrl:" + failingUrl);
			}
			
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	// Links with these two schemes open in whichever installed app handles them; when
            	// no app does, the error is logged and the page stays as it is. All other URLs
            	// load in this same WebView. Returning true tells the WebView the navigation was
            	// handled here.
            	if (url.startsWith("weixin://") || url.startsWith("sinaweibo://")) {
            		Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, TAG + " no app for " + url);
                    }
                } else {
                	view.loadUrl(url);
                }
				return true;
            }
            
        	// Cancels the load on any SSL error, so such pages never display.
        	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
        		handler.cancel(); // Android默认的处理方式  
        	}

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	super.onPageFinished(view, url);
	        }

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	super.onPageStarted(view, url, favicon);
	        }
        });
        
        // The loading indicator is hidden from the start, and nothing in this class shows it
        // again.
        findViewById(R.id.faq_weblaoding).setVisibility(View.INVISIBLE);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
	        @Override
			public void onProgressChanged(WebView view, int newProgress) {
	        	super.onProgressChanged(view, newProgress);
			}

	        @Override  
	        public boolean onJsAlert(WebView view, String url, String message,  
	            final JsResult result) {

	            // Shows a JavaScript alert as a native dialog titled with its message. confirm is
	            // sent only when the button is pressed, and returning true stops the WebView from
	            // showing its own alert.
	            new AlertDialog.Builder(mContext).setTitle(message)  
	                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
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
        // Ensures these interface names are not exposed to page scripts.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
	    	// The back key first steps back through the WebView history. Only when there is no
	    	// history does it fall through to the default dialog handling.
	    	if (mWebView.canGoBack()) {
	    		mWebView.goBack(); // goBack()表示返回WebView的上一页面
	    		return true;
	    	}
			break;
		}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Hides the three text labels and the back and contact-us buttons; the close button stays
     * visible.
     */
    public void hideFaqStuff() {
    	findViewById(R.id.textView1).setVisibility(View.INVISIBLE);
    	findViewById(R.id.textView2).setVisibility(View.INVISIBLE);
    	findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
    	findViewById(R.id.btnFaqBack).setVisibility(View.INVISIBLE);
    	findViewById(R.id.btnFaqContactUs).setVisibility(View.INVISIBLE);
    }
    /**
     * Padding in pixels on each side, used by getWebViewSize; 10 removes 20 from each screen
     * dimension.
     */
    public static int getPadding() {
    	return 10;
    }
    
    /**
     * Implemented in native code and called just before the contact-us screen opens.
     */
    native public static void onContactUsClicked();
}
