// Stand-in for the Google Play in-app billing helper that iabutils/IabJNIHelper uses, written from
// its calls.
package com.misarel.happyfish.iabutils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;
    /**
     * Order id, token and signature are fixed here and purchase state is always 0. The sample
     * Purchase parses these from the signed JSON the store sends.
     */
    private final String mOrderId = "";
    private final String mToken = "";
    private final String mSignature = "";
    private final int mPurchaseState = 0;

    public Purchase(String itemType, String sku, String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public String getToken() { return mToken; }
    public String getSignature() { return mSignature; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public int getPurchaseState() { return mPurchaseState; }

    /** The purchase as a JSON object, the form the store signs. */
    public String getOriginalJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", mOrderId);
            o.put("productId", mSku);
            o.put("purchaseState", mPurchaseState);
            o.put("developerPayload", mDeveloperPayload);
            o.put("purchaseToken", mToken);
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + getOriginalJson();
    }
}
