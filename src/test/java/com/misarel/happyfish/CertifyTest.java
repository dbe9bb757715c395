package com.misarel.happyfish;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;


import com.misarel.happyfish.Zhima.ZhimaCertificationController;
import com.misarel.happyfish.certify.ICertifyManagerProxy;
import com.misarel.happyfish.utils.JniUtils;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real-name checks as the game calls them: Vivo's, and Zhima's through Alipay. */
public class CertifyTest extends SdkTest {
    @Test
    public void vivoAnswersAndZhimaComesBackFromAlipay() throws Exception {
        // Set before game() so the uid vivo-uid-1 is in place when the proxy asks. With no
        // real-name info set yet, the first request reports errorCode 3 and age -1.
        VivoUnionSDK.setAccount("vivo-uid-1");
        MainActivity activity = game();
        JniUtils.setValue(0, "1");
        ICertifyManagerProxy.reqCertify("cn_bbk");
        assertEquals("[native] ICertifyManagerProxy.nativeOnCertifyResult(vivo-uid-1, 0, {\"age\":-1,\"errorCode\":3,\"isSilent\":1,\"isRealName\":0}, vivo get certify failed)",
                awaitNative("nativeOnCertifyResult", 1).get(0));

        VivoUnionSDK.setRealNameInfo(true, 20);
        ICertifyManagerProxy.reqCertify("cn_bbk");
        assertEquals("[native] ICertifyManagerProxy.nativeOnCertifyResult(vivo-uid-1, 1, {\"age\":20,\"errorCode\":1,\"isSilent\":1,\"isRealName\":1}, get certify ok)",
                awaitNative("nativeOnCertifyResult", 2).get(1));
        // Only the successful check also raises nativeCertifySuccess, exactly once so far.
        assertEquals(1, awaitNative("nativeCertifySuccess", 1).size());

        // Without an activity for alipays: VIEW intents hasAlipayApplication is false; adding the
        // activity and its filter to the package manager makes it true.
        assertFalse(ZhimaCertificationController.hasAlipayApplication());
        IntentFilter alipay = new IntentFilter(Intent.ACTION_VIEW);
        alipay.addDataScheme("alipays");
        ComponentName alipayApp = new ComponentName("com.example.alipay", "com.example.alipay.SchemeActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(alipayApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(alipayApp, alipay);
        assertTrue(ZhimaCertificationController.hasAlipayApplication());

        // The expected alipays URL below shows the verify address URL-encoded whole into the url
        // parameter, e.g. ':' as %3A and '&' as %26.
        JniUtils.setValue(0, "http://127.0.0.1:18080/zhima/verify?biz_no=ZM1&sign=a");
        ZhimaCertificationController.openZhimaVerifyInApp();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=http%3A%2F%2F127.0.0.1%3A18080%2Fzhima%2Fverify%3Fbiz_no%3DZM1%26sign%3Da",
                opened.getDataString());

        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("happyfish://zhima.app?params=P1&sign=S1")));
        host.callActivityOnResume(activity);
        assertEquals("[native] ZhimaCertificationController.nativeZhimaCallback(P1, S1)",
                awaitNative("nativeZhimaCallback", 1).get(0));
    }
}
