/*
 * Checks how IabJNIHelper reports to the game with the CN and BBK channel flags off. At start the
 * game hears onGoolgeIABv3Supported(false). A purchase then fails with "Billing service
 * unavailable", and a consume starts IabJNIHelperActivity, which stays open and reports nothing.
 * After IabHelper.setResponse switches the answers to OK, a purchase finishes. The consume run
 * through a new IabJNIHelperActivity then reports with the order id and finishes that activity.
 */
package com.misarel.happyfish.iabutils;

import android.content.Intent;
import android.os.Bundle;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11, job 2: with Google Play switched on (no CN channel) the game view sets the billing
 * helper up; against the unpaid store the game hears "not supported" and a purchase error, and a
 * consume finds nothing owned. With the store answering OK (the test's own call) a purchase and its
 * consume through IabJNIHelperActivity reach the game.
 */
public class GooglePlayBillingTest extends AppTest {
    @Test
    public void purchaseAndConsumeReportToGame() throws Exception {
        Bundle extras = new Bundle();
        // These extras turn the CN and BBK channels off so the game takes the Google Play path.
        extras.putBoolean("HE_Test_SDKCNEnabled", false);
        extras.putBoolean("HE_Test_SDKBBKEnabled", false);
        server.stageSigns = true;
        MainActivity game = startGame(extras);
        assertEquals("[native] IabJNIHelper.onGoolgeIABv3Supported(false)", nativeCalls("onGoolgeIABv3Supported").get(0));

        // requestPurchase returns true even with the store unavailable; the failure arrives
        // through onIABv3PurchaseError instead.
        assertTrue(IabJNIHelper.requestPurchase(600, "CNY", "gems_60", "order-1"));
        assertEquals("[native] IabJNIHelper.onIABv3PurchaseError(gems_60, Billing service unavailable)",
                nativeCalls("onIABv3PurchaseError").get(0));
        IabJNIHelper.consumePurchaseAsync("gems_60");
        Intent consume = shadowOf(game).getNextStartedActivity();
        IabJNIHelperActivity helper = Robolectric.buildActivity(IabJNIHelperActivity.class, consume).setup().get();
        assertTrue(nativeCalls("onIABv3Consume").isEmpty());
        // With nothing owned, the helper activity neither reports a consume nor finishes.
        assertFalse(helper.isFinishing());

        IabHelper.setResponse(IabHelper.BILLING_RESPONSE_RESULT_OK);
        assertTrue(IabJNIHelper.requestPurchase(600, "CNY", "gems_60", "order-1"));
        assertEquals(1, nativeCalls("onIABv3PurchaseFinish").size());
        assertTrue(nativeCalls("onIABv3PurchaseFinish").get(0).startsWith("[native] IabJNIHelper.onIABv3PurchaseFinish(gems_60, "));
        IabJNIHelper.consumePurchaseAsync("gems_60");
        helper = Robolectric.buildActivity(IabJNIHelperActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(1, nativeCalls("onIABv3ConsumeFinish").size());
        // The consume result ends with the order id that was passed to requestPurchase.
        assertTrue(nativeCalls("onIABv3ConsumeFinish").get(0).endsWith(", order-1)"));
        assertTrue(helper.isFinishing());
    }
}
