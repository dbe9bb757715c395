/*
 * Bridges billing-service responses to app code: subclasses implement the four abstract callbacks,
 * while the package-private helpers let the billing service open the buy page and deliver purchase
 * updates. The constructor looks up Activity.startIntentSender by reflection once.
 * startBuyPageActivity uses that method when it was found and otherwise sends the PendingIntent
 * directly. postPurchaseStateChange moves onPurchaseStateChange onto the thread of the supplied
 * Handler, so subclasses that touch the UI receive state changes there.
 */
package com.misarel.happyfish.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.misarel.happyfish.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * An abstract class that is used to handle responses from Android Market.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    /** The Activity used to start new Intents */
    private final Activity mActivity;
    /** The handler used to post changes back to the UI thread */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        // Must run after mActivity is assigned, because the reflection lookup reads the activity's
        // class.
        initCompatibilityLayer();
    }

    /**
     * This is the callback that is invoked when Android Market reports whether
     * in-app billing is supported.
     * 
     * @param supported
     *            true if in-app billing is supported.
     */
    public abstract void onBillingSupported(boolean supported, String type);

    /**
     * This is the callback that is invoked when an item is purchased,
     * refunded/chargebacked, or canceled.
     * 
     * @param purchase
     *            the VerifiedPurchase object containing the purchase state of
     *            the item
     */
    public abstract void onPurchaseStateChange(Security.VerifiedPurchase purchase,
            String signedData, String signature);

    /**
     * This is called when MarketBillingService reports the result of a purchase
     * request.
     * 
     * @param request
     *            the RequestPurchase request sent to MarketBillingService
     * @param result
     *            the result code from Android Market, indicating whether the
     *            request was successfully sent.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode result);

    /**
     * This is called when MarketBillingService reports the result of a restore
     * transactions request.
     * 
     * @param request
     *            the RestoreTransactions request sent to MarketBillingService
     * @param result
     *            the result code from Android Market, indicating whether the
     *            request was successfully sent.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode result);

    /**
     * Parameter types of startIntentSender(IntentSender, Intent fillInIntent, int flagsMask, int
     * flagsValues, int extraFlags); getMethod needs this exact signature to match.
     */
    private final static Class[] START_INTENT_SENDER_SIG = new Class[] {
            IntentSender.class, Intent.class, int.class, int.class,
            int.class
    };
    /**
     * Allocated once and refilled on every buy-page launch instead of per call; its five slots
     * line up with START_INTENT_SENDER_SIG.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * Stays null when the lookup failed, which selects the PendingIntent fallback in
     * startBuyPageActivity.
     */
    private Method mStartIntentSender;

    private void initCompatibilityLayer() {
        try {
            // getMethod searches public methods, inherited ones included, so any Activity subclass
            // resolves it when the platform defines it.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
            LogUtils.e("initCompatibilityLayer()", e);
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
            LogUtils.e("initCompatibilityLayer()", e);
        }
    }

    /**
     * This is called when MarketBillingService wants to start an Activity to
     * buy items.
     * 
     * @param purchaseIntent
     *            the PendingIntent used to launch the buy page.
     * @param intent
     *            the intent used to fill in the generic Intent parameters when
     *            making the Activity launch.
     */
    void startBuyPageActivity(PendingIntent purchaseIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // Activity.startIntentSender is available.
            try {
                // The PendingIntent must be non-null here, or getIntentSender throws and the
                // exception is only logged by the catch below.
                mStartIntentSenderArgs[0] = purchaseIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // Zero flagsMask, flagsValues and extraFlags leave the fill-in intent's flags and
                // the launch flags unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // Invoked on the stored activity; any failure is logged and swallowed, so the
                // caller is not told whether the buy page opened.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
            	LogUtils.e("error starting activity", e);
            }
        } else {
            // Fall back to sending the PendingIntent directly.
            try {
                // Request code 0; the given intent fills in the pending intent's unset fields. A
                // cancelled PendingIntent is logged and otherwise ignored.
                purchaseIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
            	LogUtils.e("error starting activity", e);
            }
        }
    }

    /**
     * Posts a purchase state change to the handler's thread.
     */
    void postPurchaseStateChange(final Security.VerifiedPurchase verifiedPurchase,
    		final String signedData, final String signature) {
        // The callback runs later on the handler's looper thread, not the caller's; the three
        // arguments are captured as finals by the Runnable.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(verifiedPurchase, signedData, signature);
            }
        });
    }
}
