/*
 * Reads display density, density dpi and pixel size from a Context, and reports whether the app's
 * notifications are enabled. Each display helper returns 0 when the context is null. Otherwise it
 * picks an API by platform version: on Android R and later it reads the resources' display metrics
 * or the current window metrics, and on earlier versions it fills a DisplayMetrics from the
 * default display. The methods keep no state and need no particular call order.
 */
package com.misarel.happyfish.update;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

public class UpdateUtils {
    /**
     * On R and later the density comes from the context's resources, so the WindowManager fetched
     * just below is only used on the older branch.
     */
    public static float getDensity(Context context) {
        float result;
        if (context == null) {
            result = 0.0F;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result = context.getResources().getDisplayMetrics().density;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                result = metrics.density;
            }
        }

        return result;
    }

    /**
     * Follows the same split as getDensity: resources on R and later, default-display metrics
     * before that, and 0 for a null context.
     */
    public static int getDensityDpi(Context context) {
        int result;
        if (context == null) {
            result = 0;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result = context.getResources().getDisplayMetrics().densityDpi;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                result = metrics.densityDpi;
            }
        }

        return result;
    }

    /**
     * On R and later the width is taken from the current window bounds rather than from
     * DisplayMetrics. The two branches therefore measure through different APIs, and on the same
     * device they need not give the same number.
     */
    public static int getDisplayWidth(Context context) {
        int result;
        if (context == null) {
            result = 0;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result = windowManager.getCurrentWindowMetrics().getBounds().width();
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                result = metrics.widthPixels;
            }
        }

        return result;
    }

    /**
     * Mirrors getDisplayWidth, using window bounds height on R and later and heightPixels before
     * that.
     */
    public static int getDisplayHeight(Context context) {
        int result;
        if (context == null) {
            result = 0;
        } else {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result = windowManager.getCurrentWindowMetrics().getBounds().height();
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                result = metrics.heightPixels;
            }
        }

        return result;
    }

    public static String getMacAddress(Context context) {
        return "000000000000";
    }

    /**
     * Checks if the user enabled notifications for this application.
     * On Android 13 and later, the NotificationManager is queried directly.
     *
     * @param context Any valid context
     * @return      A boolean depending on whether the application's notification is allowed
     */
    public static boolean hasNotificationPermission(Context context) {
        boolean result;
        // Check notifications enabled or not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Tiramisu and later the platform NotificationManager is asked directly. Below
            // that, NotificationManagerCompat answers the same question through the support
            // library.
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            result = manager.areNotificationsEnabled();
        } else {
            result = NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return result;
    }

}
