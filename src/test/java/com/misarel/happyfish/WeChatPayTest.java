/*
 * Puts a prepay JSON in JniUtils slot 0, sets a supported WeChat API level and a success reply,
 * then buys an item. It checks that the PayReq sent carried the prepayid from that JSON. It also
 * checks that, once the reply is let through, the game gets nativityOnPay with an empty order id
 * and an empty last value.
 */
package com.misarel.happyfish;

import com.misarel.happyfish.utils.JniUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Buying an item from the shop with WeChat Pay, as the game calls it. */
public class WeChatPayTest extends SdkTest {
    private static final String PREPAY = "{\"appid\":\"wxapp\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx201410272009395522657a690389285100\","
            + "\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1414561699\",\"package\":\"Sign=WXPay\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";

    @Test
    public void paidOrderReachesTheGame() throws Exception {
        game();
        WXAPIFactory.setWXAppSupportAPI(0x22000001);
        WXAPIFactory.setRespErrCode(0);
        JniUtils.setValue(0, PREPAY);

        ApplicationActivity.buyItemFormShop("com.misarel.weixin.gold60", "2");
        idle();
        // The prepayid matches the one inside PREPAY, which shows the request was built from slot
        // 0.
        assertEquals("wx201410272009395522657a690389285100", ((PayReq) WXAPIFactory.getLastReq()).prepayId);
        // The WeChat reply reaches the game only after startNext, so nativityOnPay is awaited
        // after it.
        startNext();

        assertEquals("[native] IPayManagerProxy.nativityOnPay(com.misarel.weixin.gold60, , 0, )",
                awaitNative("nativityOnPay", 1).get(0));
    }
}
