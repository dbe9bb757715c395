/*
 * Drives purchases that fail and checks the native nativityOnPay calls and toasts that result.
 * WeChat orders are read as JSON from JniUtils slot 0, and Vivo orders from slots 0 to 7. openPay
 * reads those slots each time. Calls are awaited by count, because answers arrive off the test
 * thread. A wrongly filled Vivo order must give a toast and must not add a pay callback or a
 * double-check, even after 2.5 s.
 */
package com.misarel.happyfish;

import com.misarel.happyfish.payment.VivoPayController;
import com.misarel.happyfish.utils.JniUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * What the game hears when a purchase does not go through: WeChat missing or too old (a toast,
 * nothing sent), a product no controller serves (nothing), WeChat's and Vivo's unpaid answers
 * (1), Vivo's cancel (2), and a Vivo order the game filled in wrongly (a toast, nothing).
 */
public class PayRulesTest extends SdkTest {
    @Test
    public void failedPurchases() throws Exception {
        game();
        // Slot 0 holds the WeChat order that the buy call reads.
        JniUtils.setValue(0, "{\"appid\":\"wxapp\",\"partnerid\":\"1\",\"prepayid\":\"wx1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        ApplicationActivity.buyItemFormShop("com.misarel.weixin.gold60", "2");
        idle();
        // No supported WeChat API level has been set yet, so the buy is refused with a toast.
        assertEquals("设备未检测到微信或微信版本过低", ShadowToast.getTextOfLatestToast());
        WXAPIFactory.setWXAppSupportAPI(0x22000001);
        // Without the weixin part in the id, no controller takes the product and no WeChat request
        // is made.
        ApplicationActivity.buyItemFormShop("com.misarel.gold60", "2");
        idle();
        assertNull(WXAPIFactory.getLastReq());
        ApplicationActivity.buyItemFormShop("com.misarel.weixin.gold60", "2");
        idle();
        // startNext runs the WeChat screen that the buy started, which answers unpaid (1).
        startNext();
        assertEquals("[native] IPayManagerProxy.nativityOnPay(com.misarel.weixin.gold60, , 1, )", awaitNative("nativityOnPay", 1).get(0));

        // Slots in order: product, then the remaining Vivo order fields, with the game order id
        // cp-3 last.
        String[] slots = {"com.misarel.gold60", "10001", "6.00", "0", "{\"productName\":\"60 gold\",\"productDesc\":\"60 gold coins\","
                + "\"extInfo\":\"x\",\"notifyUrl\":\"http://127.0.0.1:18080/vivo/notify\"}", "sig", "0", "cp-3"};
        for (int i = 0; i < slots.length; i++) {
            JniUtils.setValue(i, slots[i]);
        }
        VivoPayController.openPay();
        idle();
        // -1 makes the next Vivo answer a cancel, reported as 2.
        VivoUnionSDK.setPayResultCode(-1);
        VivoPayController.openPay();
        // Index 0 is the WeChat answer, so entries 1 and 2 are Vivo's unpaid then cancel.
        assertEquals(Arrays.asList("[native] IPayManagerProxy.nativityOnPay(com.misarel.gold60, cp-3, 1, failed-2)",
                "[native] IPayManagerProxy.nativityOnPay(com.misarel.gold60, cp-3, 2, abort-1)"), awaitNative("nativityOnPay", 3).subList(1, 3));

        // Slot 2 held "6.00"; setting it to "0" makes the order wrong.
        JniUtils.setValue(2, "0");
        VivoPayController.openPay();
        idle();
        assertEquals("支付异常", ShadowToast.getTextOfLatestToast());
        // Lets 2.5 s of main-looper time pass so that any delayed callback would come due.
        pass(2500);
        assertEquals(3, nativeCalls("nativityOnPay").size());
        assertEquals(0, nativeCalls("nativityDoubleCheckPaySuccess").size());
    }
}
