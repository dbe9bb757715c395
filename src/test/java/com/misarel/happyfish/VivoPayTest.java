/*
 * Runs two Vivo orders through VivoPayController against the test's VivoUnionSDK. The first is
 * paid, reported to the game and then double-checked. The second has an unknown result code; it is
 * found among the SDK's missed orders and confirmed after the game's finish call. The
 * reported-orders list records each confirmation as order id=flag, and the final count shows the
 * missed order never went through nativityOnPay.
 */
package com.misarel.happyfish;

import com.misarel.happyfish.payment.VivoPayController;
import com.misarel.happyfish.utils.JniUtils;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Buying through the Vivo channel (the BBK switch is on in this build), as the game calls it. */
public class VivoPayTest extends SdkTest {
    /**
     * Writes the eight values into JniUtils slots 0 to 7 by index for openPay to read; the cp
     * order id in slot 7 is what the replies to the game echo.
     */
    private static void order(String productId, String price, String cpOrderId) {
        String[] slots = {productId, "10001", price, "0",
                "{\"productName\":\"60 gold\",\"productDesc\":\"60 gold coins\",\"extInfo\":\"x\",\"notifyUrl\":\"http://127.0.0.1:18080/vivo/notify\"}",
                "sig", "1", cpOrderId};
        for (int i = 0; i < slots.length; i++) {
            JniUtils.setValue(i, slots[i]);
        }
    }

    @Test
    public void paidAndMissedOrdersAreReportedAndConfirmed() throws Exception {
        game();
        // Result code 0 has the SDK answer this payment as paid, so the game hears of it through
        // nativityOnPay.
        VivoUnionSDK.setPayResultCode(0);
        order("com.misarel.gold60", "6.00", "cp-1");

        VivoPayController.openPay();
        assertEquals("[native] IPayManagerProxy.nativityOnPay(com.misarel.gold60, cp-1, 0, success)",
                awaitNative("nativityOnPay", 1).get(0));
        assertEquals("[native] VivoPayController.nativityDoubleCheckPaySuccess(cp-1, vivo-cp-1)",
                awaitNative("nativityDoubleCheckPaySuccess", 1).get(0));

        // The double check for the paid order is reported to the SDK with false, unlike the missed
        // order confirmed below with true.
        VivoPayController.doubleCheckPaySuccess("vivo-cp-1");
        idle();
        assertEquals(Arrays.asList("vivo-cp-1=false"), VivoUnionSDK.getReportedOrders());

        // An order of unknown state is looked up; the missed order found goes to the game, which confirms it.
        VivoUnionSDK.setPayResultCode(-100);
        // The missed order's cp id matches the one placed next, so the lookup after the unknown
        // result finds it.
        VivoUnionSDK.setMissOrders(Arrays.asList(new OrderResultInfo("cp-2", "vivo-77", "600", 0)));
        order("com.misarel.gold60", "6.00", "cp-2");
        VivoPayController.openPay();
        assertEquals("[native] VivoPayController.nativity0nNotifyPayFinish(cp-2, vivo-77, 600, 1.0.0)",
                awaitNative("nativity0nNotifyPayFinish", 1).get(0));

        VivoPayController.gameCompletePayFinish("cp-2");
        idle();
        assertEquals(Arrays.asList("vivo-cp-1=false", "vivo-77=true"), VivoUnionSDK.getReportedOrders());
        // Only the first order went through nativityOnPay; the missed one reached the game only
        // through nativity0nNotifyPayFinish.
        assertEquals(1, nativeCalls("nativityOnPay").size());
    }
}
