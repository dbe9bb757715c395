/*
 * Hosts a tabbed web container whose screen is driven by a user map and a serialized configuration
 * passed in the launching intent. onCreate parses and checks those extras, applies orientation and
 * full-screen window settings, and builds the top bar and tabs; adding the first tab fires
 * onTabChanged, which rebuilds the single X5 WebView and loads the tab's URL with the proxy's
 * parameters by GET or POST. The WebView clients route navigations and drive the loading spinner,
 * a ten-second slow-load toast and the back button. They also bridge page file inputs to the
 * system picker. A file request moves through the shared mUploadMessage and FILE_MULTE fields: a
 * chooser method stores the callback, the permission or activity result answers it, and it is then
 * cleared. Long-pressing an image offers to save it to the gallery on a worker thread.
 */
package com.misarel.webview;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.misarel.webview.utils.AndroidBug5497Workaround;
import com.misarel.webview.utils.Constants;
import com.misarel.webview.utils.NetworkUtils;
import com.misarel.webview.utils.PremissionHelper;
import com.misarel.webview.utils.Tools;
import com.misarel.webview.utils.Uiutil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the tab host's change listener, so every tab switch comes back here; the
 * page on screen is the one WebView held in the webView field, rebuilt on each switch rather than
 * kept per tab.
 */
public class EntryActivity extends FragmentActivity  implements FragmentTabHost.OnTabChangeListener {
    private FragmentTabHost mTabHost;
    private LayoutInflater layoutInflater;
    /**
     * Looked up by init_top_nav, which also sets their images and padding; init_env attaches the
     * click handlers, and updateBackBtn toggles the back icon.
     */
    private ImageView top_imgview,top_close,top_back;
    private final String TAG = "fc-sdk";

    /**
     * Replaced on every tab change by resetWebView; the back button, onBackPressed and the
     * file-result toast all read this field, so they act on whichever page is current.
     */
    private WebView webView;

    /**
     * Shown over each new WebView when a tab changes and hidden again by the client when the page
     * finishes or fails.
     */
    private ProgressBar loadingAnime;

    /**
     * At most one slow-load timer is live: onTabChanged cancels the previous one before scheduling
     * a new one, and page finish or error cancels it so the toast never shows for a page that
     * already ended.
     */
    private Timer timer;

    /**
     * Deserialized from the launching intent in parse_params; pri_init, the views and every tab
     * load read it, so parse_params must run before anything else in onCreate.
     */
    private Sdk_config sdk_config = null;

    private Context mContext = null;
    RelativeLayout top_part;
    RelativeLayout.LayoutParams layoutParams;
    /**
     * Callback for the page's pending file request: a single-Uri callback from openFileChooser or
     * a Uri[] callback from onShowFileChooser, with FILE_MULTE recording which kind so
     * onActivityResult sends the matching type.
     */
    private ValueCallback mUploadMessage;
    /**
     * Request code for the picker activity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Request code for the storage permission prompt opened from the file chooser paths;
     * onRequestPermissionsResult continues the upload only for this code.
     */
    private static final int PERMISSION_CAMERA_WITH_STORAGE = 33;
    /**
     * Holds the last value computed by checkHasrefuse.
     */
    private boolean hasrefuse;

    private static final int READ_REQUEST_CODE = 42;

    /**
     * Set by onShowFileChooser and reset after a delivery; true means the callback expects an
     * array, so a single pick is wrapped as a one-element Uri[].
     */
    private boolean FILE_MULTE = false;
    /**
     * Created during construction on the main thread, so it is bound to the main looper; the Timer
     * thread posts message 2 here because a Toast needs a looper thread to show. Other message
     * codes fall through and do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 2: {
                        Toast.makeText(mContext, Constants.WEBVIEW_TIME_TIPS, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.e(TAG, "onCreate, orientation=" + this.getResources().getConfiguration().orientation + ", requested=" + this.getRequestedOrientation());
            // parse_params must come first: it fills sdk_config and its language, which pri_init
            // reads for the tip strings and the orientation.
            parse_params();
            // pri_init finishes the activity when there is no network; returning here stops the
            // layout from being built for an activity that is already closing.
            if (!pri_init()) return;

            QbSdk.disableSensitiveApi();

            // Set before any step that needs it, including dpToPx in init_top_nav and the
            // handler's toast.
            mContext = this;


            // Passes the list from getPremissioncheck, which this class leaves empty; a subclass
            // can override it to add startup permissions.
            PremissionHelper.checkPremission(this, getPremissioncheck());

            // The layout is resolved by name at runtime, so a resource called sdk_main must exist
            // in the package that getPackageName1 reports.
            setContentView(getResources().getIdentifier("sdk_main", "layout", getPackageName1(mContext)));
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // From Android P, short-edges cutout mode lets the window draw into the notch area;
            // the insets listener below then moves the top bar's content out of it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setAttributes(lp);
            View decorView = getWindow().getDecorView();

            int lastSystemUiVisibility = decorView.getSystemUiVisibility();
            Log.e(TAG, "onCreate: lastSystemUiVisibility" + lastSystemUiVisibility);
            // ORs the layout-fullscreen, fullscreen and hide-navigation flags into the current
            // value, so flags already set are kept.
            int systemUiVisibility = lastSystemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            Log.e(TAG, "onCreate: changeSystemUiVisibility" + systemUiVisibility);
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            top_part = (RelativeLayout) findViewById(getResources().getIdentifier("top_part", "id", getPackageName()));
            // A one-element array so the anonymous listener can change it; insets arrive many
            // times, and this makes the top bar adjustment happen only once.
            final boolean[] inittopflag = {false};
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    int left = insets.getSystemWindowInsetLeft();
                    int top = insets.getSystemWindowInsetTop();
                    int right = insets.getSystemWindowInsetRight();
                    int bottom = insets.getSystemWindowInsetBottom();
                    // On P and later the cutout's safe insets can be larger than the system-window
                    // insets, so each side takes the larger of the two.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout != null) {
                            left=Math.max(left,cutout.getSafeInsetLeft());
                            top=Math.max(top,cutout.getSafeInsetTop());
                            right=Math.max(right,cutout.getSafeInsetRight());
                            bottom=Math.max(bottom,cutout.getSafeInsetBottom());
                        }
                    }

                    Log.e(TAG, "SafeArea L=" + left + " T=" + top + " R=" + right +" B=" + bottom);

                    //move the source view according to insets
                    if (top > 0) {
                        if (!inittopflag[0]) {
                            inittopflag[0] = true;

                            Log.i("sdk_main_activity", "has screen");
                            int statusBarHeight = Uiutil.getBarHeight(EntryActivity.this);

                            layoutParams = (RelativeLayout.LayoutParams) top_part.getLayoutParams();
                            // Grows the bar by the status bar height and pads its content down by
                            // the same amount, so the bar's background fills behind the status bar
                            // while its buttons sit below it; e.g., a 48 px bar under a 24 px
                            // status bar becomes 72 px tall with 24 px of top padding.
                            layoutParams.height = layoutParams.height + statusBarHeight;
                            top_part.setLayoutParams(layoutParams);
                            top_part.setPadding(0, statusBarHeight, 0, 0);
                        }
                    }
                    // Returned unconsumed so child views still receive the insets.
                    return insets;
                }
            });

            Log.e(TAG, "status hasScreen: " + Uiutil.hasNotchScreen(this));

            // init_view must come before init_env, which attaches listeners to the buttons
            // init_top_nav looks up; adding the first tab inside init_view also fires
            // onTabChanged, creating the WebView that requestFocus below relies on.
            init_view();
            init_env();
            AndroidBug5497Workaround.assistActivity(this, mTabHost, sdk_config.isTab_bar_show());
            webView.requestFocus();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            finish();
        }
    }

    //返回false表示初始化失败
    private boolean pri_init() {
        // Loads the language-specific tip strings before the network tip below can be shown.
        Constants.init(sdk_config.getLang());
        // With no connection the activity finishes at once and false tells onCreate to stop.
        if (!NetworkUtils.isConnect(getApplicationContext())) {
            String msg = Constants.NETWORK_NOT_AVAILABLE_TIPS;
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        // landscape and portrait lock the orientation; any other value lets the sensor choose.
        String deviceOrientation = sdk_config.getDeviceOrientation();
        if (deviceOrientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (deviceOrientation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Window features must be requested before setContentView, and onCreate calls this method
        // before it sets the layout; moving this later makes requestWindowFeature throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return true;
    }

    private void init_view() {
        init_top_nav();
        init_tab_and_pager();

    }

    /**
     * Shows the back arrow when there is history to return to, judged by canGoBack or by the
     * current index being past the first entry; otherwise INVISIBLE hides it while keeping its
     * space in the bar. Called on page start, page finish and each history update.
     */
    public void updateBackBtn() {
        WebBackForwardList history = webView.copyBackForwardList();
        Log.e(TAG, "canGoBack: " + webView.canGoBack());
        Log.e(TAG, "historyLength: " + history.getSize());
        Log.e(TAG, "currentIndex: " + history.getCurrentIndex());
        if (webView != null && (webView.canGoBack() || history.getCurrentIndex() > 0)) {
            if (top_back != null)
                top_back.setVisibility(View.VISIBLE);
        } else {
            if (top_back != null)
                top_back.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A hidden top bar ends the setup here, before the title image and the buttons are looked up.
     */
    private void init_top_nav() {
        top_part = (RelativeLayout) findViewById(getResources().getIdentifier("top_part", "id", getPackageName()));

        if (!sdk_config.isTop_bar_show()) {
            top_part.setVisibility(View.GONE);
            return;
        }

        // A zero resource id means no background was configured, so plain white is used instead.
        if (sdk_config.getTop_bar_bg() != 0) {
            top_part.setBackgroundResource(sdk_config.getTop_bar_bg());
        } else {
            top_part.setBackgroundColor(Color.WHITE);
        }

        top_imgview = (ImageView) findViewById(getResources().getIdentifier("top_img", "id", getPackageName()));
        // The title image stays in the layout but is removed from view when disabled; onTabChanged
        // skips setting its image in that case.
        if (!sdk_config.isTop_textimg_show()) {
            top_imgview.setVisibility(View.GONE);
        }

        int iconPadding = sdk_config.getTop_icon_padding();
        Log.e(TAG, "topPadding: " + iconPadding);
        top_back = (ImageView) findViewById(getResources().getIdentifier("btn_back", "id", getPackageName()));
        Log.e(TAG, "top back btn left: " + top_back.getPaddingLeft());
        // Pads the back icon by the configured dp on the left and 10 dp above and below; dpToPx
        // turns these into pixels so the gap looks the same on every screen density.
        top_back.setPadding(dpToPx(iconPadding), dpToPx(10), 0, dpToPx(10));
        Log.e(TAG, "top back btn left: " + top_back.getPaddingLeft());
        if (!sdk_config.isBack_btn_show()) {
            top_back.setVisibility(View.GONE);
        } else {
            top_back.setImageResource(sdk_config.getBack_btn_id());
        }

        top_close = (ImageView) findViewById(getResources().getIdentifier("btn_close", "id", getPackageName()));
        Log.e(TAG, "close btn right: " + top_close.getPaddingRight());
        Log.e(TAG, "close btn right: " + dpToPx(iconPadding));
        // Mirrors the back button: the configured padding goes on the right edge, 10 dp above and
        // below.
        top_close.setPadding(0, dpToPx(10), dpToPx(iconPadding), dpToPx(10));
        Log.e(TAG, "close btn right: " + top_close.getPaddingRight());
        if (!sdk_config.isClose_btn_show()) {
            top_close.setVisibility(View.GONE);
        } else {
            top_close.setImageResource(sdk_config.getClose_btn_id());
        }
        // 获取按钮的宽高
        top_close.post(new Runnable() {
            @Override
            public void run() {
                int width = top_close.getWidth();
                int height = top_close.getHeight();
                Log.e(TAG,"按钮宽高: " + width + " × " + height);

                // 获取按钮点击区域的位置和大小
                Rect clickRect = new Rect();
                top_close.getHitRect(clickRect);
                Log.e(TAG,"按钮点击区域: " + clickRect.toShortString());
            }
        });
    }


    private void init_tab_and_pager() {
        // The spinner must be found before any tab is added: adding the first tab fires
        // onTabChanged, which rebuilds the WebView only when loadingAnime is non-null.
        loadingAnime = (ProgressBar) findViewById(getResources().getIdentifier("loading_animation", "id", getPackageName()));

        layoutInflater = LayoutInflater.from(this);
        mTabHost = (FragmentTabHost) findViewById(getResources().getIdentifier("tabhost", "id", getPackageName()));
        int layout_content_id = getResources().getIdentifier("layout_content", "id", getPackageName());
        // setup must run before addTab; the fragment container is resolved by its id name.
        mTabHost.setup(this, getSupportFragmentManager(), layout_content_id);
        // Set before the loop so that the first addTab already reaches onTabChanged.
        mTabHost.setOnTabChangedListener(this);


        int tab_len = sdk_config.getTab_configs().size();
        // An empty tab list leaves nothing to show, so the activity is finished.
        if (tab_len < 1) {
            Toast.makeText(mContext, "Tab Config error", Toast.LENGTH_SHORT).show();
            finish();
        }
        // A hidden tab bar still gets its tabs added below, so onTabChanged still fires for the
        // first one and loads a page.
        if (!sdk_config.isTab_bar_show()) {
            Log.e(TAG,"tabBar：隐藏了，原因：数量不足或者禁止显示");
            mTabHost.setVisibility(View.GONE);
        } else {
            Log.e(TAG,"tabBar：展示出来了，原因：正常加载");

            if (sdk_config.getTab_bar_bg() != 0) {
                mTabHost.setBackgroundResource(sdk_config.getTab_bar_bg());
            } else {
                mTabHost.setBackgroundColor(Color.WHITE);
            }
        }


        // Each tab gets the tag tab0, tab1 and so on, an indicator built from its config and the
        // Fragment_Web class; that tag is the id onTabChanged receives and resetWebView stores on
        // the new WebView.
        for (int i = 0; i < tab_len; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec("tab" + i).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, Fragment_Web.class, null);
            mTabHost.setTag(i);

        }

    }

    /**
     * Handles only FILECHOOSER_RESULTCODE. The cancel, failure and delivery paths each hand the
     * pending callback exactly one value (null on cancel or a failed copy) and then clear
     * mUploadMessage, so the next chooser starts with no pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e(TAG, "onActivityResult: " +(requestCode == FILECHOOSER_RESULTCODE) );
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // No pending request means there is nothing to answer, e.g., a result arriving after
            // the callback was already cleared.
            if (null == mUploadMessage) return;
            // A cancelled pick or a missing intent both become a null Uri.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            Log.e(TAG, "onActivityResult: " + result );
            if(result == null){
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }

            Log.e(TAG, "onActivityResult: " + (Build.VERSION.SDK_INT > 21));

            // Above API 21 the picked content is copied into the cache instead of being resolved
            // to a path, so the page gets a file it can read.
            if (Build.VERSION.SDK_INT > 21) {
                // 把所选文件复制到缓存目录，再把临时文件的Uri交给网页
                try {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, result);
                    String mimeType = getContentResolver().getType(result);

                    InputStream inputStream = getContentResolver().openInputStream(documentFile.getUri());
                    File tempFile;
                    String suffix = null;
                    // The suffix comes from the display name when it has a dot after the first
                    // character, else from the MIME subtype: photo.jpg gives .jpg, a name photo
                    // with type image/png gives .png, and a name like .env falls through to the
                    // MIME type. With neither, createTempFile uses its default .tmp.
                    if (documentFile.getName().lastIndexOf(".") > 0) {
                        suffix = documentFile.getName().substring(documentFile.getName().lastIndexOf("."));
                    } else {
                        if (mimeType != null && mimeType.indexOf("/") > 0) {
                            suffix = "."+mimeType.substring(mimeType.lastIndexOf("/") + 1);
                        } else {
                            suffix = null;
                        }
                    }
                    // createTempFile puts a unique number between the upload prefix and the
                    // suffix, so picking the same file twice does not overwrite the first copy.
                    tempFile = File.createTempFile("upload", suffix, getCacheDir());
                    FileOutputStream outputStream = new FileOutputStream(tempFile);
                    // Copies in 1 MiB chunks until read returns -1 at the end of the stream,
                    // writing only bytesRead bytes from each chunk since the last read usually
                    // fills less.
                    byte[] buffer = new byte[1024 * 1024]; // Adjust the buffer size as needed
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    outputStream.close();
                    // The page receives a file Uri to the cached copy, not the picker's content
                    // Uri.
                    result = Uri.fromFile(tempFile);


                    try {
                        // A request from onShowFileChooser expects Uri[], so the single pick is
                        // wrapped in a one-element array and FILE_MULTE is reset for the next
                        // request.
                        if (FILE_MULTE) {
                            mUploadMessage.onReceiveValue(new Uri[]{result});
                            FILE_MULTE = false;
                        } else {
                            mUploadMessage.onReceiveValue(result);
                        }
                    } catch (Exception e) {
                        Log.e("ChooseFile", "onActivityResult error " + e.getMessage());
                        Toast.makeText(webView.getContext(), Constants.ERROR_TIPS, Toast.LENGTH_SHORT).show();
                    } finally {
                        mUploadMessage = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The copy failed: the page is answered as on a cancel.
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                return;

            } else {

                // On API 21 and below the Uri is resolved to a filesystem path, which needs the
                // storage read permission; without it the page is answered with null and a tip is
                // shown.
                if (!PremissionHelper.justCheckPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    String msg = Constants.UPLOAD_FAIL_TIPS;
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                }

                // FileUtils.getPath 得到路径
                final String filePath = FileUtils.getPath(getApplicationContext(), result);
                // An empty path, e.g. when FileUtils cannot resolve the Uri, also ends the request
                // with a null answer.
                if (TextUtils.isEmpty(filePath)) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                }

                // The page then receives a file Uri built from the resolved path.
                result = Uri.fromFile(new File(filePath));
            }

            // Delivery for the older branch follows the same rules as the copy branch: an array
            // for a multi request, a single Uri otherwise, and the callback cleared in every case.
            try {
                if (FILE_MULTE) {
                    mUploadMessage.onReceiveValue(new Uri[]{result});
                    FILE_MULTE = false;
                } else {
                    mUploadMessage.onReceiveValue(result);
                }
            } catch (Exception e) {
                Log.e("ChooseFile", "onActivityResult error " + e.getMessage());
                Toast.makeText(webView.getContext(), Constants.ERROR_TIPS, Toast.LENGTH_SHORT).show();
            } finally {
                mUploadMessage = null;
            }


        }
    }

    /**
     * Reads the DATA column from the first row the resolver returns for the Uri, giving the stored
     * file path; the value can be null when the provider does not fill that column.
     */
    public static String getFilePathFromContentUri(Uri uri, ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();

        return filePath;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume, orientation=" + this.getResources().getConfiguration().orientation + ", requested=" + this.getRequestedOrientation());
        // From Android R the status bar is hidden again on every resume through the insets
        // controller; with swipe behaviour a swipe shows the bars briefly and they hide again on
        // their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * 获取TabItem
     *
     * @param index
     * @return View
     */
    private View getTabItemView(int index) {
        ArrayList<Tab_config> tabConfig = sdk_config.getTab_configs();

        // Inflated without a parent because the tab widget attaches it as the indicator; the icon
        // switches between the config's selected and unselected drawables by view state.
        View view = layoutInflater.inflate(getResources().getIdentifier("tab_content", "layout", getPackageName()), null);
        ImageView tab_imageView = (ImageView) view.findViewById(getResources().getIdentifier("tab_imageview", "id", getPackageName()));
        StateListDrawable tabDrawable = createDrawableSelector(this, tabConfig.get(index).getSelected_bgm(), tabConfig.get(index).getNoselect_bgm());
        tab_imageView.setImageDrawable(tabDrawable);
        return view;
    }

    /***
     * 根据选中状态创建对应图标
     * @param context
     * @param selectedId
     * @param unselectedId
     * @return
     */
    private StateListDrawable createDrawableSelector(Context context, int selectedId, int unselectedId) {

        Drawable selectedDrawable = context.getResources().getDrawable(selectedId);

        Drawable unselectedDrawable = context.getResources().getDrawable(unselectedId);
        // StateListDrawable uses the first entry whose states all match, so the selected and
        // pressed entries must come before the enabled-only and empty ones; e.g., an enabled
        // selected tab matches the first entry and shows the selected icon, but with the order
        // reversed it would match the enabled-only entry and look unselected.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, unselectedDrawable);
        // The empty state set matches every view state, so it is the fallback and has to stay
        // last.
        stateListDrawable.addState(new int[]{}, unselectedDrawable);

        return stateListDrawable;
    }

    private int dpToPx(int dp) {
        // Multiplies by the screen density and rounds to the nearest pixel: 10 dp at density 2.75
        // is 27.5, which rounds to 28 px.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    private void init_env() {
        initX5();

        // The buttons exist only with the top bar: init_top_nav leaves them null without it.
        if (sdk_config.isTop_bar_show() && sdk_config.isBack_btn_show()) {
            Log.e(TAG, "init_env: " + "setOnClickListener");

            // The handler reads the history from webView at click time, so it always acts on the
            // current tab's page.
            top_back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        WebBackForwardList history = webView.copyBackForwardList();
                        Log.e(TAG, "back click: " + history.getCurrentIndex());
                        Log.e(TAG, "back click: " + (webView != null ? 1 : 0));
                        Log.e(TAG, "back click: " +webView.canGoBack() );
                        WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
                        WebHistoryItem itemNew = history.getItemAtIndex(history.getCurrentIndex() );
                        Log.e(TAG, "back click: " +item.getUrl() );
                        Log.e(TAG, "back click: " +itemNew.getUrl() );
                        if (webView != null && (webView.canGoBack() || history.getCurrentIndex() > 0)) {
                            // Steps back exactly one history entry; the two items read above only
                            // feed the logs.
                            webView.goBackOrForward(-1);
                            Log.e(TAG, "back click function " );

                        }
                    } catch (Exception e) {
                        Log.e("fc-sdk onBackPressed()", e.getMessage());
                    }
                }
            });
        }

        if (sdk_config.isTop_bar_show() && sdk_config.isClose_btn_show()) {
            top_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing ends the whole activity, not just the current page.
                    finish();

                }
            });
        }
    }

    private void parse_params() {
        Map userInfo = null;
        String secret = null;
        try {
            // Both extras must be Serializable values of the expected types; a failed cast is
            // caught and ends the activity.
            userInfo = (Map) getIntent().getSerializableExtra("userInfo");
            sdk_config = (Sdk_config) getIntent().getSerializableExtra("sdk_config");
        } catch (Exception e) {
            Log.e(TAG, "require param cast failed");
            finish();
        }
        if (userInfo == null || sdk_config == null || sdk_config.checkSelf() == false) {
            Log.e(TAG, "userInfo or is tab_config is null or require param checkSelf error");
            finish();
        }
        // Each of these keys must be in the user map; the first missing one logs its name,
        // finishes the activity and stops parsing.
        String[] forcekeys = {"app", "uid", "level", "name", "secret"};
        for (int ii = 0; ii < forcekeys.length; ii++) {
            String mustKey = forcekeys[ii];
            if (!userInfo.containsKey(mustKey)) {
                Log.e(TAG, "missing necessary param:" + mustKey);
                finish();
                return;
            } else {
                // The secret is taken out of the map so it reaches GspProxy as its own argument
                // and is not part of the map passed alongside it.
                if (mustKey == "secret") {
                    secret = (String) userInfo.get(mustKey);
                    userInfo.remove(mustKey);
                }
            }
        }
        // With use_https on, the bind URL and every tab URL are rewritten here, before any tab
        // loads.
        if(sdk_config.isUse_https()){
            convert2https();
        }
        // A language already in the config wins; otherwise the user map's lang key is used, and
        // zh-hans when that is missing as well.
        if(sdk_config.getLang() == null) {
            String lang = (String) userInfo.get("lang");
            if (lang != null) {
                sdk_config.setLang(lang);
            } else {
                sdk_config.setLang("zh-hans");
            }

        }


        // Initialises the proxy with app id, secret, uid and the remaining map; onTabChanged later
        // asks it for the request parameters, and onShowFileChooser reads its appid.
        GspProxy.getInstance().init((String) userInfo.get("app"), secret, (String) userInfo.get("uid"), userInfo);

    }

    private void convert2https(){
        String bindurl = sdk_config.getBind_url();
        if(!Tools.isNullOrEmpty(bindurl)){
            sdk_config.setBind_url(http2https(bindurl));
        }

        // Each tab's URL is rewritten the same way as the bind URL; null or empty URLs are
        // skipped.
        for(int ii = 0; ii < sdk_config.getTab_configs().size(); ii++){
            Tab_config tab_config = sdk_config.getTab_configs().get(ii);   //实际上改的是此处的指针
            String tabbindurl = tab_config.getTab_url();
            if(!Tools.isNullOrEmpty(tabbindurl)){
                tab_config.setTab_url(http2https(tabbindurl));
            }
        }
    }
    private String http2https(String oldurl){
        if(!oldurl.startsWith("http:")){
            return oldurl;
        }

        String newurl = oldurl.replaceFirst("http","https");
        Log.e("test", "convert from " + oldurl + " to " + newurl);
        return newurl;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onTabChanged(String tabId) {
        // The position comes from the host rather than the tab id string and indexes the tab
        // config list, which holds one entry per tab added.
        int position = mTabHost.getCurrentTab();
        Tab_config tab_config = sdk_config.getTab_configs().get(position);
        // top_imgview exists only when the top bar is shown, hence the bar check next to the image
        // flag.
        if (sdk_config.isTop_bar_show() && sdk_config.isTop_textimg_show()) {
            top_imgview.setImageResource(tab_config.getTab_top_bgm());
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Starts a fresh ten-second timer for this load: if the page neither finishes nor fails
        // within 10 000 ms, the timer thread posts message 2 and the handler shows the slow-load
        // tip.
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            public void run() {
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }, 1000 * 10);

        // resetWebView swaps in a new WebView first, then the spinner is shown over it until the
        // client hides it.
        if(loadingAnime != null) {
            resetWebView(tabId);
            loadingAnime.setVisibility(View.VISIBLE);
        }

        String url = null;
        // The bind URL is read once and then cleared in the config, so it does not carry over to
        // later loads.
        if(sdk_config.is_bind()){
            url = sdk_config.getBind_url();
            sdk_config.setBind_url(null);
        }
        else{
            url = tab_config.getTab_url();
        }

        final String params_str = GspProxy.getInstance().build_param();
        Log.e(TAG, "params_str: " + params_str);
        // In POST mode a URL containing index.php/bind/wx is still sent as a GET with the
        // parameters in its query string; with POST off every load is a GET.
        if(sdk_config.is_post()){
            if(url.contains("index.php/bind/wx")){
                http_send(webView, url, params_str, true);
            }
            else{
                http_send(webView, url, params_str, false);
            }
        }
        else{
            http_send(webView, url, params_str, true);
        }
    }

    private void resetWebView(String tabId) {
        Log.e(TAG, "reset webview: " + tabId);
        LinearLayout webViewLayout = (LinearLayout) findViewById(getResources().getIdentifier("webViewContainer", "id", getPackageName()));

        // Without the container nothing is replaced and webView keeps the previous instance.
        if (webViewLayout != null) {
            if (webView != null) {
                webView.stopLoading();
                webView = null;
            }

            // Clears the container before adding the new view, so only one WebView is ever
            // attached there.
            webViewLayout.removeAllViews();
            webView = createNewWebView(tabId);
            webViewLayout.addView(webView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage prompt started from the file chooser paths is handled here; other codes
        // go to the superclass.
        if(requestCode == PERMISSION_CAMERA_WITH_STORAGE) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE in the order the
            // chooser paths request. On grant an image picker opens and its result returns through
            // onActivityResult; on denial the pending callback is answered with null and cleared.
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                startActivityForResult( i,FILECHOOSER_RESULTCODE );
            } else {
                Toast.makeText(this, Constants.ALERT_PERMISSION_REFUSED_TIPS, Toast.LENGTH_SHORT).show();
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Permissions checked at startup and by handlePermissionResult; this class returns none, and a
     * subclass may override it.
     */
    protected String[] getPremissioncheck(){
        return new String[] {

        };
    }
    /**
     * The storage read and write pair, the same two permissions the file chooser paths request.
     */
    protected String[] getPremission2check(){
        return new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
    /**
     * Returns false and shows a toast at the first listed permission whose recorded state is
     * present and not granted; permissions absent from the map are skipped, so an empty map gives
     * true.
     */
    private boolean handlePermissionResult(Map<String, Integer> result) {
        boolean res = true;
        String[] premissioncheck = getPremissioncheck();
        for( String permiss: premissioncheck){
            Integer pstate = result.get(permiss);
            if(!Tools.isNullOrEmpty(pstate) && pstate  != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(mContext, Constants.PREMISSION_MISS_TIPS+"3333", Toast.LENGTH_LONG).show();
                res = false;
                break;
            }
        }
        return res;
    }

    private WebView createNewWebView(String tabId) {
        Log.e(TAG, "createNewWebView: " + tabId);
        // Each call builds a fully configured WebView; its clients read the activity's fields, so
        // they drive this activity's spinner, timer, back button and upload callback.
        WebView webView = new WebView(this);

        webView.setTag(tabId);
        webView.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This setting is static and applies to every WebView in the process, not just this one.
        // It is on only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings webSettings = webView.getSettings();
        // Settings belong to each WebView, so every rebuilt instance has to enable JavaScript and
        // DOM storage again.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //设置缓存大小
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        //设置缓存路径
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setDefaultFontSize(16);   //全局字体大小
        // Text zoom fixed at 100 percent with a 16 px default font, so the system font scale does
        // not resize page text.
        webSettings.setTextZoom(100);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // apk 链接交给系统浏览器打开
                if (url.endsWith(".apk") || url.contains(".apk?")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // The explicit component sends the link only to the stock browser activity.
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No stock browser on this device: any app that views the link opens it.
                        intent.setComponent(null);
                        startActivity(intent);
                    }
                    return true;
                }

                if (url.startsWith("fcbridge://")) {
                    if( url.startsWith("fcbridge://savetopic")){
                        Log.e("open fcbridge", url);
                    }
                    return true;
                }
                // Each app scheme is opened through ACTION_VIEW only when its package is
                // installed, otherwise it is just logged; either way the WebView never tries to
                // load the custom scheme itself.
                if (url.startsWith("tbopen://") || url.startsWith("taobao://")) {
                    if (isPkgInstalled(getBaseContext(), "com.taobao.taobao")) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                    } else {
                        Log.e("OPEN_SHOP", "您还没有安装淘宝客户端！");
                    }
                    return true;
                } else if (url.startsWith("tmall://")) {
                    if (isPkgInstalled(getBaseContext(), "com.tmall.wireless")) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        Log.e("OPEN_SHOP", "您还没有安装天猫客户端！");
                    }
                    return true;
                } else if (url.startsWith("weibo://") || url.startsWith("sinaweibo://") ||
                        url.startsWith("sinaweibo510://")) {
                    if (isPkgInstalled(getBaseContext(), "com.sina.weibo")) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        Log.e("OPEN_SHOP", "您还没有安装微博客户端！");
                    }
                    return true;
                }

                // file: URLs are refused whatever their case or surrounding spaces; see isFileUrl.
                if (isFileUrl(url)) {
                    Log.e(TAG, "blocked navigation: " + url);
                    return true;
                }

                // Everything else, such as http and https links, loads in this WebView rather than
                // an external browser.
                webview.loadUrl(url);
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);
                // Refreshes the back arrow whenever the history list changes, which can happen
                // without a new page start.
                EntryActivity.this.updateBackBtn();
                Log.e(TAG, "doUpdateVisitedHistory: "+url );
            }
            @Override
            public void onPageFinished(WebView webview, String url) {
                Log.e(TAG, "onTabChanged: webviewheight: "+ webview.getMeasuredHeight() );
                Log.e(TAG, "onTabChanged: webviewheight: "+ webview.getContentHeight() );
                Log.e(TAG, "onTabChanged: webviewheight: "+ webview.getHeight() );
                super.onPageFinished(webview, url);
                // Cancelling and clearing the timer stops the slow-load toast once the page is
                // done.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // The WebView is made visible with the spinner hidden, whatever state it was left
                // in during loading.
                if (loadingAnime != null) {
                    loadingAnime.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                }
                Log.e(TAG, "onPageFinished: "+url );
                EntryActivity.this.updateBackBtn();

            }
            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                Log.e(TAG, "onPageStarted: "+url );
                super.onPageStarted(webview, url, favicon);
                EntryActivity.this.updateBackBtn();
            }
            @Override
            public void onReceivedError(WebView webview, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(webview, errorCode, description, failingUrl);
                // An error also ends the wait: the timer is cancelled and the spinner hidden, so
                // the slow-load tip does not appear over the error page.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                if (loadingAnime != null) {
                    loadingAnime.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Hold the full-screen view and its callback from show until hide.
            IX5WebChromeClient.CustomViewCallback mCallback;
            View myView;

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                // Flips the orientation from the current one, so a video started in portrait goes
                // full screen in landscape.
                myFullScreen();
                mCallback = customViewCallback;
                myView = view;
                Log.e(TAG, "onShowCustomView");
                // The full-screen view takes the WebView's place in the same parent while both
                // bars are hidden; onHideCustomView reverses the swap.
                final ViewGroup parent = (ViewGroup) webView.getParent();
                top_part.setVisibility(View.GONE);
                mTabHost.setVisibility(View.GONE);
                parent.removeView(webView);
                parent.addView(view);
                Log.e(TAG, "showCustomView done");

            }

            @Override
            public void onHideCustomView() {
                myFullScreen();
                mTabHost.setVisibility(View.VISIBLE);
                top_part.setVisibility(View.VISIBLE);
                // The full-screen view is removed from the parent it was added to and the WebView
                // returns there; the parent's system UI flags are then reset to fullscreen alone.
                ViewGroup parent = (ViewGroup) myView.getParent();
                parent.removeView(myView);
                parent.addView(webView);
                parent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

                myView = null;
                Log.e(TAG, "onHideCustomView");
            }

            // Any earlier request still waiting is answered with null first so the page is not
            // left hanging, then this callback becomes the pending one; the picker accepts any
            // file type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                // Without the read permission: if the system says a rationale is due,
                // hasrefuseAlert explains and answers with null; otherwise both storage
                // permissions are requested and onRequestPermissionsResult carries on. With it,
                // the chooser opens at once.
                if( ContextCompat.checkSelfPermission( EntryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                    if(checkHasrefuse()){
                        hasrefuseAlert();
                    }else {
                        ActivityCompat.requestPermissions( EntryActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAMERA_WITH_STORAGE );
                    }
                } else {
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                }
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                if( ContextCompat.checkSelfPermission( EntryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                    if(checkHasrefuse()){
                        hasrefuseAlert();
                    }else {
                        ActivityCompat.requestPermissions( EntryActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAMERA_WITH_STORAGE );
                    }
                } else {
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                }
            }

            // Same flow and type rule as the two-argument form, with its own start log line.
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                Log.e(TAG, "onShowFileChooser: start");

                if( ContextCompat.checkSelfPermission( EntryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                    if(checkHasrefuse()){
                        hasrefuseAlert();
                    }else {
                        ActivityCompat.requestPermissions( EntryActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAMERA_WITH_STORAGE );
                    }
                } else {
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Any earlier request is answered with null before this callback replaces it.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                // Marks the request as an array request, so onActivityResult wraps the pick as
                // Uri[].
                FILE_MULTE = true;
                try {

                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    Log.e("UPFILE", "file chooser params：" + fileChooserParams.toString());
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();

                    Log.e("UPFILE", "file chooser params：" + acceptTypes.toString());
                    // The first accept type becomes the intent type and, with more than one, the
                    // whole list goes in EXTRA_MIME_TYPES so the picker can offer each; e.g.,
                    // image/png and image/jpeg set type image/png plus both as extras. No types
                    // means any file.
                    if (null != acceptTypes && acceptTypes.length > 0) {
                        i.setType(acceptTypes[0]);
                        if (acceptTypes.length > 1) {
                            i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                        }

                    } else {
                        i.setType("*/*");
                    }

                    // Only when the proxy's app id parses to 5001 is the read permission checked
                    // before opening the picker; any other id opens it directly. A non-numeric id
                    // throws NumberFormatException, which the catch turns into a toast.
                    if(Integer.parseInt(GspProxy.getInstance().appid) == 5001 ){
                        if (!(ContextCompat.checkSelfPermission(EntryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            if(checkHasrefuse()){
                                hasrefuseAlert();
                            }else {
                                ActivityCompat.requestPermissions(EntryActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CAMERA_WITH_STORAGE);
                            }
                        } else {
                            startActivityForResult(i, FILECHOOSER_RESULTCODE);
                        }

                    } else {
                        startActivityForResult(i, FILECHOOSER_RESULTCODE);
                    }



                } catch (Exception e) {
                    Log.e(TAG, "onShowFileChooser: ",e );
                    Toast.makeText(mContext, "打开图库错误", Toast.LENGTH_SHORT).show();
                }
                // Returning true tells the WebView this class took the request, so the page waits
                // for the callback.
                return true;
            }

        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
            public boolean onLongClick(View v) {
                // The hit test describes what was under the last touch; for image hits extra holds
                // the image URL.
                WebView.HitTestResult result = webView.getHitTestResult();
                int type = result.getType();
                final String extra = result.getExtra();
                Log.i(TAG, "type:" + type + "____extra:" + extra);

                // Only image hits, plain or inside a link, offer the save dialog and consume the
                // press; other types return false so default handling runs.
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EntryActivity.this);
                    builder.setTitle(Constants.ALERT_PERMISSION_TITLE);
                    builder.setMessage(Constants.ALERT_SAVE_IMAGE_CONTENT);
                    builder.setPositiveButton(Constants.ALERT_SAVE_IMAGE_GO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The save runs on a new thread because network access on the main
                            // thread throws NetworkOnMainThreadException.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    saveImageToGallery(extra);
                                }
                            }).start();
                        }
                    });
                    builder.setNegativeButton(Constants.ALERT_PERMISSION_BUTTON_CANCEL, null);
                    builder.create().show();
                    return true;
                }

                return false;
            }
        });
        return webView;
    }

    /**
     * Listens for DownloadManager completions and asks the media scanner to index the finished
     * file by its download id, then shows a done toast.
     */
    class DownloadMangerReceiver extends BroadcastReceiver {
        private DownloadManager manager;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                scanDownloadedImage(downloadId);
                Toast.makeText(context, "文件下载完成", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged, newOrientation=" + newConfig.orientation + ", requested=" + this.getRequestedOrientation());
        // Landscape switches the window to fullscreen and portrait forces it out of fullscreen;
        // square, undefined and other values change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            }

            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 清除全屏标志位
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_SQUARE: {
                // 处理屏幕被旋转成方形的情况
                break;
            }

            case Configuration.ORIENTATION_UNDEFINED: {
                // 处理未定义状态的情况
                break;
            }


            default: {
                // 默认情况
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void initX5() {
        // Starts loading the X5 core; both callbacks only log or do nothing, so no later step
        // waits on them.
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            /**
             *   回调函数，X5 内核加载完成
             */
            @Override
            public void onCoreInitFinished() {
                Log.d("MainApplication", "x5 core load success");
            }

            /**
             * 暂时不需要
             */
            @Override
            public void onViewInitFinished(boolean b) {

            }
        });
    }

    // 切换全屏和非全屏
    private void myFullScreen() {
        // Requests the opposite of the current orientation: portrait goes to landscape, and
        // landscape or any other value goes to portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Log.e(TAG, "fullScreen: 横屏");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//退出全屏 设置为竖屏模式
            Log.e(TAG, "fullScreen: 竖屏");
        }
    }

    private void http_send(WebView webView, String url, String params_str, boolean get) {
        // A null or empty WebView or URL leaves nothing to load.
        if(Tools.isNullOrEmpty(webView) || Tools.isNullOrEmpty(url)){
            return ;
        }

        // Stops any load still running so the old request does not race the new one.
        webView.stopLoading();
        if (get) {
            String joinopt = "?";
            if (url.contains("?")) {
                joinopt = "&";
            }
            webView.loadUrl(url + joinopt + params_str);
            Log.d("teee", "load url is:" + url + joinopt + params_str);
        } else {
            // POST sends the parameter string as the body, encoded by getBytes with the platform
            // default charset.
            webView.postUrl(url, params_str.getBytes());
            Log.d("teee", "load url is:" + url);
        }

    }
    public Boolean checkHasrefuse(){
        // Asks whether the system wants a rationale shown, which is true after an earlier denial
        // that did not block further prompts; the value returned is the answer for the write
        // permission, since the second call replaces the first.
        hasrefuse = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        hasrefuse = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasrefuse;

    }

    public void hasrefuseAlert() {  //有权限敏感操作且拒绝该权限时提示
        // The app label is formatted into the dialog text, so the tip string must contain a
        // matching placeholder.
        String appName = getAppName(getBaseContext());
        String textMsg = String.format(Constants.ALERT_PERMISSION_BUTTON_CONTENT, appName);

        new AlertDialog.Builder(this)
                .setTitle(Constants.ALERT_PERMISSION_TITLE)//设置对话框标题
                .setMessage(textMsg)//设置显示的内容

                .setPositiveButton(Constants.ALERT_PERMISSION_BUTTON_GO, new DialogInterface.OnClickListener() {//添加确定按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                        openAppDetailSettings();
                    }

                })

                .setNegativeButton(Constants.ALERT_PERMISSION_BUTTON_CANCEL, null).show();

        // The pending upload is answered with null right away, not when the dialog closes, so the
        // page's request ends here whichever button is pressed.
        mUploadMessage.onReceiveValue(null);
        mUploadMessage = null;

    }

    /**
     * Opens the system details page for this package, where permissions can be granted by hand;
     * NEW_TASK lets it start in its own task.
     */
    private void openAppDetailSettings() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }




    /**
     * True only if every listed permission is granted; it stops at the first that is not, and an
     * empty list gives true.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }



        return true;
    }
    @Override
    public void onBackPressed() {
        try {
            Log.e(TAG, " onBackPressed()1111");
            // Back walks the web history first and leaves the activity only when there is none;
            // any exception also falls back to the default, which finishes the activity.
            WebBackForwardList history = webView.copyBackForwardList();

            if (webView != null && (webView.canGoBack()||history.getCurrentIndex() > 0)) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            Log.e("fc-sdk onBackPressed()", e.getMessage());
            super.onBackPressed();
        }
    }

    public static boolean isPkgInstalled(Context context, String pkgName) {
        PackageInfo pInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // leaving pInfo null, so the method returns false.
            pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo != null;
    }


    public static String getAppName(Context context) {

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext()

                    .getPackageManager();

            // Looks up this app's own ApplicationInfo; its label is the name hasrefuseAlert puts
            // into the dialog text.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }

        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;

    }

    /**
     * Enqueues a DownloadManager request for the URL over Wi-Fi or mobile data, saved as a
     * timestamp-named jpg in the img folder of the app's external files directory, with a
     * notification once complete.
     */
    private void SeveImage(String url) {
        // 获取系统的下载管理器
        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        Log.e(TAG, "SaveImage: " +uri);
        // DownloadManager请求
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 设置网络下载类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner();
        // 设置通知的显示类型，下载进行时和完成后显示通知
        request.setShowRunningNotification(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 设置通知可见的窗口（仅对Downloads管理器发出的下载请求有效）
        request.setVisibleInDownloadsUi(true);
        // 设置下载文件保存的路径
        String fileName = System.currentTimeMillis() + ".jpg";
        String filePath = this.getExternalFilesDir(null).getPath() +"/ff_download/" + fileName;
        Log.e(TAG, "SeveImage: " +this.getExternalFilesDir(null).getPath() );
        Log.e(TAG, "SeveImage: " + this.getExternalFilesDir("ff_download").getPath());
        request.setDestinationInExternalFilesDir(this, "/img", fileName);
        Log.e(TAG, "SaveImage: " + filePath );
        // 开始下载
        downloadManager.enqueue(request);
        //主动扫描
        Intent intents = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri imgUri = Uri.fromFile(new File(this.getExternalFilesDir(null).getPath() +"/ff_download/" , fileName));
        intents.setData(imgUri);
        mContext.sendBroadcast(intents);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Registers a completion receiver whose handler scans the finished file by its download
        // id.
        registerReceiver(new DownloadMangerReceiver(), filter);

    }
    /**
     * Downloads and decodes the image on the calling thread, then inserts a gallery entry and
     * writes the bitmap into it as a JPEG at quality 100 through the resolver.
     */
    private void saveImageToGallery(String imageUrl) {
        Bitmap bitmap;
        Uri imageUri;
        try {
            URL url = new URL(imageUrl);
            URLConnection conection = url.openConnection();
            // The content length sets the read buffer; it is -1 when the server sends none, e.g. a
            // 50 000-byte image gives a 50 000-byte buffer while -1 gives 8192.
            int lenghtOfFile = ((HttpURLConnection) conection).getContentLength();
            conection.connect();

            InputStream inputStream = conection.getInputStream();
            // 长度未知时使用默认缓冲区大小
            BufferedInputStream bis = new BufferedInputStream(inputStream, lenghtOfFile > 0 ? lenghtOfFile : 8192);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            inputStream.close();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "image.jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // From Android Q the entry goes to DCIM through RELATIVE_PATH and the media store
            // picks the file; before Q the DATA column names image.jpg in the app's external files
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            } else {
                values.put(MediaStore.Images.Media.DATA, mContext.getExternalFilesDir(null).getAbsolutePath() + "/image.jpg");
            }


            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.e(TAG, "saveImageToGallery: " + imageUri );
            // A failed insert ends here with a toast and nothing is written.
            if (imageUri == null) {
                Toast.makeText(this, "Failed to save image", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            OutputStream outputStream = getContentResolver().openOutputStream(imageUri);
            if (outputStream != null) {
                // JPEG at quality 100 keeps the most detail the format allows, at the cost of file
                // size.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                Toast.makeText(this, "Image saved to gallery", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Failed to save image", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            try {
                Toast.makeText(this, "Failed to save image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Decodes a data URL into a timestamp-named png under CHINARES_APP in the app's external files
     * directory, then asks the media scanner to index it and reports success or failure by toast.
     */
    private void saveBase64Image(String value) {
        String fileName = System.currentTimeMillis() + ".png";
        boolean b = base64ToFile(value, mContext.getExternalFilesDir(null).getPath() + File.separator + "CHINARES_APP" + File.separator + fileName);
        if (b == true) {
            File file = new File(mContext.getExternalFilesDir(null).getPath() + File.separator + "CHINARES_APP" + File.separator + fileName);
            if (file.exists()) {
                //主动扫描，这样可以在相册找到新下载的文件
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                sendBroadcast(intent);
            }

            Toast.makeText(mContext, "文件下载完成", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A simpler client that blocks file: URLs and loads everything else in the same WebView,
     * without the scheme routing or page callbacks of the client built in createNewWebView.
     */
    private class InsideWebViewClient extends WebViewClient {
        //点击网页里面的链接还是在当前的webview里跳转，
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isFileUrl(url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }
    }

    private static boolean isFileUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme != null && scheme.equalsIgnoreCase("file");
    }

    /**
     * Expects a data URL and decodes only the part after the first comma, so the input must
     * contain one or the split index throws. Returns false when the file cannot be opened or
     * written, which includes a parent folder that does not exist yet.
     */
    public static boolean base64ToFile(String base64, String filePath) {
        byte[] data;
        // 截取图片数据（这里以data:image/png;base64开头，其他格式的图片需要修改）
        data = Base64.decode(base64.split(",")[1], Base64.DEFAULT);
        // 处理数据流中小于0的字节
        for (int i = 0; i < data.length; i++) {
            if (data[i] < 0) {
                data[i] += 256;
            }
        }
        OutputStream os = null;
        try {
            // 把数据流写出去
            os = new FileOutputStream(filePath);
            os.write(data);
            os.flush();
            os.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    private void scanDownloadedImage(long downloadId) {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // getUriForDownloadedFile gives null when the download did not succeed, and then nothing
        // is scanned; otherwise the Uri's path is scanned as image/jpeg and the callback only
        // logs.
        Uri downloadedFile = manager.getUriForDownloadedFile(downloadId);
        Log.e(TAG, "scanDownloadedImage: "+downloadedFile );
        if (downloadedFile != null) {
            // 通知媒体库更新图库
            MediaScannerConnection.scanFile(this, new String[]{downloadedFile.getPath()}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("Media Scanner", "Scanned " + path + ":");
                    Log.i("Media Scanner", "-> uri=" + uri);
                }
            });
        }
    }
    /**
     * Returns the package name as reported by PackageManager, or unknown when the lookup fails;
     * onCreate uses it to find the main layout by name.
     */
    public static String getPackageName1(Context mContext) {
        String pkName = "unknown";
        try {
            pkName = mContext.getApplicationContext().getPackageManager().getPackageInfo(
                    mContext.getApplicationContext().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkName;
    }
}
