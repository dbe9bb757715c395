/*
 * Adapts the IAdController contract to Tapjoy's offerwall. The user id set through initWithUserId
 * goes straight to Tapjoy. Each callOfferwall builds a fresh placement named after the product id
 * and requests its content. The listener's outcome then reaches the game as a single boolean
 * queued on the GL thread.
 */
package com.misarel.happyfish.offerwall;

import android.app.Activity;
import android.util.Log;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.IAdController;
import com.misarel.happyfish.OfferwallManager;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

/**
 * The Tapjoy offerwall, for product ids holding "tapjoy". The product id is requested as the
 * placement; whether it could be shown goes to the game through nativeCallOfferWallRes on the GL
 * thread.
 */
public class ADTapjoyController implements IAdController {
    private static final String TAG = "ADTapjoyController";

    @Override
    public String getName() {
        return "tapjoy";
    }

    @Override
    public void initWhenApplicationActivity(Activity activity) {
    }

    @Override
    public void initWhenSplashingActivity(Activity activity) {
    }

    @Override
    public void initWithUserId(String userId) {
        Tapjoy.setUserID(userId);
    }

    @Override
    public void callOfferwall(final String productId) {
        Log.d(TAG, "callOfferwall productId:" + productId);
        // A new placement and listener are made on every call; the listener captures productId
        // only for logging.
        TJPlacement placement = Tapjoy.getPlacement(productId, new TJPlacementListener() {
            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Log.d(TAG, "onRequestFailure productId:" + productId + " error:" + error.message);
                onOfferwallRes(false);
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                // Success is reported as soon as showContent is called, so true means the
                // offerwall was shown, not that the player did anything in it.
                placement.showContent();
                onOfferwallRes(true);
            }
        });
        // Nothing is shown until this request completes; the outcome then arrives through one of
        // the two listener methods above.
        placement.requestContent();
    }

    private void onOfferwallRes(final boolean isCallSuccess) {
        // With no activity, the result is dropped and the game never receives an answer for this
        // call.
        if (ApplicationActivity.mActivity != null) {
            ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OfferwallManager.nativeCallOfferWallRes(isCallSuccess);
                }
            });
        }
    }
}
