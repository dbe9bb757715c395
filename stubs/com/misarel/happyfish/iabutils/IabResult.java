// Stand-in for the Google Play in-app billing helper that iabutils/IabJNIHelper uses, written from
// its calls.
package com.misarel.happyfish.iabutils;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * Keeps the message exactly as given. The sample IabResult appends a description of the
     * response code to it.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
