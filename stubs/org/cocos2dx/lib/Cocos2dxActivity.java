// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (org.cocos2dx.lib), in the form this
// project uses: a view hosted by MainActivity, not an android.app.Activity. There is no GL surface
// and no renderer; the "GL thread" is one plain worker thread that runs what is queued to it.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import com.misarel.happyfish.ActivityViewBase;
import com.misarel.happyfish.MainActivity;

public class Cocos2dxActivity extends ActivityViewBase {
    private final HandlerThread mGLThread;
    private final Handler mGLHandler;

    public Cocos2dxActivity(MainActivity activity) {
        super(activity);
        mGLThread = new HandlerThread("GLThread");
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
    }

    /**
     * Puts the game's frame in place of the previous screen. In the engine it holds the GL
     * surface; here it stays empty.
     */
    public void init() {
        mMainActivity.setContentView(new FrameLayout(mMainActivity));
    }

    /**
     * No renderer in this stand-in, so there is no frame to draw.
     */
    public void requestDrawFrame() {
    }

    @Override
    public void runOnGLThread(Runnable r) {
        mGLHandler.post(r);
    }

    public void runOnGLThread(Runnable r, int delayMillis) {
        mGLHandler.postDelayed(r, delayMillis);
    }

    /**
     * The GL thread ends with the view; what is already queued still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mGLThread.quitSafely();
    }
}
