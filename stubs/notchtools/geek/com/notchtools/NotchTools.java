// Stand-in for the NotchTools full-screen/notch helper (notchtools.geek.com.notchtools.NotchTools):
// only the calls this project makes. It applies plain immersive full screen and reports a device
// with no notch.
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import notchtools.geek.com.notchtools.core.NotchProperty;
import notchtools.geek.com.notchtools.core.OnNotchCallBack;

public class NotchTools {
    private static final NotchTools sFullScreenTools = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return sFullScreenTools;
    }

    public void fullScreenUseStatus(Activity activity) {
        fullScreenUseStatus(activity, null);
    }

    /** Hides the status and navigation bars, then tells the callback (if any) that there is no notch. */
    public void fullScreenUseStatus(Activity activity, OnNotchCallBack notchCallBack) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (notchCallBack != null) {
            notchCallBack.onNotchPropertyCallback(new NotchProperty());
        }
    }
}
