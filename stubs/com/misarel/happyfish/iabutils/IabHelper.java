// Stand-in for the Google Play in-app billing helper that iabutils/IabJNIHelper uses, written from
// its calls. The store counts as unreachable: every call answers BILLING_UNAVAILABLE, so nothing is
// owned and nothing is bought. A test may set another answer with setResponse; with BILLING_RESPONSE_RESULT_OK a
// purchase is granted for the asked SKU and is owned until consumed.
package com.misarel.happyfish.iabutils;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static int sResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    private static final Inventory sInventory = new Inventory();

    /** For tests: the response code every later call answers with. */
    public static void setResponse(int response) {
        sResponse = response;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
    }

    private static IabResult answer() {
        return new IabResult(sResponse, sResponse == BILLING_RESPONSE_RESULT_OK ? "OK" : "Billing service unavailable");
    }

    /**
     * Calls the listener at once on the caller's thread and binds no service. Google's sample
     * IabHelper binds the billing service and answers later. Its queryInventoryAsync and
     * consumeAsync also answer from a background thread, posting the result back.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(answer());
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        IabResult result = answer();
        listener.onQueryInventoryFinished(result, result.isSuccess() ? sInventory : null);
    }

    /**
     * The listener hears the outcome before this returns, and no purchase screen opens. In the
     * sample, the result arrives later through handleActivityResult. The sample also throws
     * IllegalStateException when setup is not done, which this code never checks.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result = answer();
        Purchase purchase = null;
        if (result.isSuccess()) {
            purchase = new Purchase("inapp", sku, extraData);
            sInventory.addPurchase(purchase);
        }
        listener.onIabPurchaseFinished(result, purchase);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = answer();
        if (result.isSuccess()) {
            sInventory.erasePurchase(purchase.getSku());
        }
        listener.onConsumeFinished(purchase, result);
    }

    public void dispose() {
        // no connection to close
    }
}
