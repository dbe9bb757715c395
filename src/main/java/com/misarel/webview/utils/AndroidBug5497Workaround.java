/*
 * Resizes the activity's root content view while the soft keyboard is open and, when isShow is
 * true, hides the tab host until the keyboard closes. On Android 11 and above the keyboard state
 * comes from window insets; below that, a global layout listener compares the content height with
 * the visible display frame. Both paths feed applyImeState, which sets the view's height to the
 * space above the keyboard or back to MATCH_PARENT. assistActivity must run after the content view
 * is set, since the constructor reads the first child of android.R.id.content and its FrameLayout
 * params.
 */
package com.misarel.webview.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTabHost;

public class AndroidBug5497Workaround {

    private static final String TAG = "ContentValues";
    /**
     * Used by the legacy path only: a gap larger than a quarter of the content height counts as a
     * keyboard. With content at 2000 px, a 600 px gap is a keyboard and a 300 px gap is not.
     */
    private static final float KEYBOARD_HEIGHT_RATIO = 0.25f;

    private final Activity activity;
    private final FragmentTabHost tabHost;
    private final View mContentView;
    private final FrameLayout.LayoutParams mFrameLayoutParams;
    private final int barStatusHeight;

    private boolean imeVisible = false;
    private boolean legacyInitialized = false;
    private final boolean isShow;

    public static void assistActivity(Activity activity, FragmentTabHost tabHost, boolean isShow) {
        // The instance is not kept here; the listener registered by the constructor holds it.
        new AndroidBug5497Workaround(activity, tabHost, isShow);
    }

    private AndroidBug5497Workaround(Activity activity, FragmentTabHost tabHost, boolean isShow) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.isShow = isShow;

        barStatusHeight = getStatusBarHeight(activity);

        FrameLayout content = activity.findViewById(android.R.id.content);
        mContentView = content.getChildAt(0);

        mFrameLayoutParams =
                (FrameLayout.LayoutParams) mContentView.getLayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setupImeInsetsListener();
        } else {
            setupLegacyLayoutListener();
        }
    }

    // ================= Android 11+ =================

    private void setupImeInsetsListener() {

        mContentView.setOnApplyWindowInsetsListener((v, insets) -> {

            boolean imeVisible =
                    insets.isVisible(WindowInsets.Type.ime());

            int imeHeight =
                    insets.getInsets(WindowInsets.Type.ime()).bottom;


            Log.e(TAG, "ime insets: visible=" + imeVisible + ", height=" + imeHeight);

            applyImeState(imeVisible, imeHeight);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });

        // Forces a first dispatch so the current keyboard state is applied without waiting for a
        // change.
        mContentView.requestApplyInsets();
    }

    // ================= 低版本 =================

    private void setupLegacyLayoutListener() {

        FrameLayout content =
                activity.findViewById(android.R.id.content);

        mContentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


                    @Override
                    public void onGlobalLayout() {

                        int contentHeight = content.getHeight();
                        if (contentHeight <= 0) return;

                        Rect r = new Rect();
                        mContentView.getWindowVisibleDisplayFrame(r);

                        int visibleHeight = r.bottom - r.top;
                        int keyboardHeight = contentHeight - visibleHeight;

                        // The first measured layout is used only as a baseline and changes
                        // nothing.
                        if (!legacyInitialized) {
                            legacyInitialized = true;
                            return;
                        }

                        boolean visible =
                                keyboardHeight > contentHeight * KEYBOARD_HEIGHT_RATIO;

                        applyImeState(
                                visible,
                                visible ? keyboardHeight : 0
                        );
                    }
                });
    }

    // ================= 统一状态处理 =================

    private void applyImeState(boolean visible, int imeHeight) {

        // Tab visibility changes only on a transition, while the height below is recomputed on
        // every call.
        if (visible != imeVisible) {
            imeVisible = visible;
            updateTabVisibility();
        }

        FrameLayout content =
                activity.findViewById(android.R.id.content);
        int contentHeight = content.getHeight();

        if (contentHeight <= 0) return;

        boolean isInMultiWindowMode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && activity.isInMultiWindowMode();

        if (imeVisible && imeHeight > 0) {

            int usableHeight = contentHeight - imeHeight;

            if (isInMultiWindowMode) {
                setHeight(usableHeight);
            } else {
                // Example: content 2000, keyboard 800 and status bar 60 give a height of 1260, or
                // 1200 in multi-window mode.
                setHeight(usableHeight + barStatusHeight);
            }

        } else {
            // MATCH_PARENT restores the full height.
            setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }

    // 统一控制 TAB 隐藏
    private void updateTabVisibility() {
        if (!isShow) return;

        if (imeVisible) {
            Log.e(TAG, "tabBar：隐藏，原因：键盘弹起");
            tabHost.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "tabBar：显示，原因：键盘收起 / 初始化");
            tabHost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips requestLayout when the height is unchanged, so repeated layout callbacks do not keep
     * requesting new layouts.
     */
    private void setHeight(int height) {
        if (mFrameLayoutParams.height != height) {
            mFrameLayoutParams.height = height;
            mContentView.requestLayout();
        }
    }


    private static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // The system dimension lookup yields 0 when the resource is not found, and then no status
        // bar height is added.
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
