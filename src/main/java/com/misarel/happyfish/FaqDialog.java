/*
 * Dialog that shows an FAQ web page. The constructor builds a base URL from the server host and
 * the platform name. onCreate inflates the layout, wires the close and contact-us buttons, and
 * configures the WebView. show sizes the window to the display and loads the base URL with a
 * language parameter. Static helpers let callers open the dialog on the UI thread and route the
 * contact-us tap to native code on the GL thread.
 */
package com.misarel.happyfish;

import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.URLBuilder;

import java.util.ArrayList;
import java.util.List;

public class FaqDialog extends Dialog
{
	private WebView mWebView;
	/**
	 * Built once here; show appends the language parameter to it on each call.
	 */
	private String mBaseUrl;
	private String mLanguage;
	
    Context mContext;

    public FaqDialog(Context context, String language)
    {
    	super(context, R.style.dialogWindowAnim);
    	// Cancelable when clicking outside
        setCanceledOnTouchOutside(true);
        
        mContext = context;
        mLanguage = language;
        mBaseUrl = "http://" + StartupConfig.getServerHost() + "/faq/faq.jsp?platform=" + DCProcessor.getPlatformDCName();

        Window window = getWindow(); 
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.dialogWindowAnim);
    }
    
    /**
     * Fraction of the display trimmed from each side. With 0 the window takes the full display,
     * while 0.1 would leave 80% of each dimension.
     */
    public float getPadding() {
    	return 0.0f;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout layout = (FrameLayout)LayoutInflater.from(mContext).inflate(R.layout.faq, null);
        setContentView(layout);

        ImageButton buttonClose = (ImageButton) findViewById(R.id.btnClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        Button buttonContactUs = (Button)findViewById(R.id.btnContactUs);
        buttonContactUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses first, then passes the tap to native code through the GL-thread queue.
				FaqDialog.this.dismiss();
				FaqDialog.nativeOnContactUs();
			}
		});


        // init webview
        mWebView = (WebView) findViewById(R.id.webViewFAQ);
        WebSettings setting = mWebView.getSettings();
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setSupportZoom(true);
        setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every navigated URL here and returning true keeps link clicks inside
                // this WebView.
                loadurl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The page is not loaded when its certificate fails verification.
                handler.cancel(); // Android 默认的处理方式
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }


    @Override
    public void show() {
    	super.show();
    	// Set window fill_parent
    	float padding = getPadding();
        // Sizing runs after super.show. Width is the display width times (1 - 2 * padding), so
        // 1080 * (1 - 0) gives 1080.
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        int width = (int)(display.getWidth() * (1.f - padding * 2.f));
        int height = (int)(display.getHeight() * (1.f - padding * 2.f));
        getWindow().setLayout(width, height);
        
        // Each show reloads from the base URL plus language, rather than keeping the last page
        // visited.
        URLBuilder builder = new URLBuilder(mBaseUrl);
        builder.put("language", mLanguage);
        String url = builder.toString();
        loadurl( url );
    }
    
    public void loadurl(String url) {
    	mWebView.loadUrl(url);    	
    }
    
    
    ///////////////////////////////Native///////////////////////////
    public static void nativeOnContactUs() {
    	// The button listener runs on the UI thread, so the native callback is posted to the GL
    	// thread instead of being called directly.
    	ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onContactUs();
			}
		});
    }
    
    public static void showDialog(final String language)
    {
    	// Callable from any thread: creation and show run on the UI thread, and every call creates
    	// a new dialog.
    	ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	FaqDialog dialog = new FaqDialog(ApplicationActivity.mActivity, language);
		    	dialog.show();
			}
		});
    }
    
    /**
     * Implemented natively and invoked only from the GL-thread runnable in nativeOnContactUs.
     */
    private static native void onContactUs();


    //////////////////////////////Data//////////////////////////////
    static String sTitle;
    static List<String> sDescriptionList = new ArrayList<String>();
}
