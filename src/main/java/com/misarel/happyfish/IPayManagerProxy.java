/*
 * Fans payment calls out to a list of IPayManager implementations loaded by reflection at
 * construction. These are the Gash and MyCard controllers when StartupConfig enables them, and
 * SDKWXPayController obtained through its static getInstance. Init calls reach every member, while
 * pay reaches only members whose getName appears in the product name or id. Payment results and
 * fast-pay order ids go to native code on the GL thread of the MainActivity stored by init, and
 * they are dropped if init has not run.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.misarel.happyfish.config.StartupConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class IPayManagerProxy implements IPayManager {
    private final static String TAG = IPayManagerProxy.class.getName();
    private static IPayManagerProxy mInstance = null;

    /**
     * Holds only the providers that loaded and may be empty, in which case each fan-out method
     * does nothing.
     */
    private ArrayList<IPayManager> lists = new ArrayList<IPayManager>();
    private MainActivity mActivity = null;

    public static IPayManagerProxy getInstance() {
        if (mInstance == null) {
            mInstance = new IPayManagerProxy();
        }
        return mInstance;
    }

    private IPayManagerProxy() {
        Log.d(TAG, TAG + " ");
        try {
            // Each provider loads in its own try block, so a missing Gash or MyCard class is
            // logged and does not block the others.
            if(StartupConfig.isGashEnabled()) {
                Class<?> cls = Class.forName("com.misarel.happyfish.payment.GspPaymentGashController");
                lists.add((IPayManager) cls.newInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, TAG + " don't have gash!");
        }

        try {
            if(StartupConfig.isMycardEnabled()) {
                Class<?> cls = Class.forName("com.misarel.happyfish.payment.GspPaymentMycardController");
                lists.add((IPayManager) cls.newInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, TAG + " don't have mycard!");
        }

        // Only a missing class is tolerated here; any other reflection failure, such as a missing
        // getInstance, is rethrown and aborts construction of the proxy.
        try {
            Class<?> cls = Class.forName("com.misarel.happyfish.sdkweixin.SDKWXPayController");
            Method getInst = cls.getDeclaredMethod("getInstance");
            IPayManager payManager = (IPayManager)getInst.invoke(null);
            lists.add(payManager);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, TAG + " don't have " + "SDKWXPayController");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initWhenApp(Context context) {
        for (int i = 0; i < lists.size(); ++i) {
            IPayManager payManager = lists.get(i);
            if (payManager != null) {
                payManager.initWhenApp(context);
            }
        }
    }

    @Override
    public void initWithUserId(String userId) {
        for (int i = 0; i < lists.size(); ++i) {
            IPayManager payManager = lists.get(i);
            if (payManager != null) {
                payManager.initWithUserId(userId);
            }
        }
    }

    @Override
    public void init(Activity activity) {
        // The cast requires a MainActivity; it is stored so that later results can be queued on
        // its GL thread.
        mActivity = (MainActivity) activity;
        if (lists != null) {
            for (IPayManager payManager : lists) {
                if (payManager != null) {
                    payManager.init(activity);
                }
            }
        }
    }

    /**
     * A provider is called when its name is a substring of productName, or else of productId; for
     * example, a name abc matches the product abc_100. Several providers can match, and each is
     * called, and an empty name matches every product. A provider with a null name is skipped, and
     * so is every provider when productName is null.
     */
    @Override
    public void pay(String productName, String productId) {
        for (int i = 0; i < lists.size(); ++i) {
            IPayManager payManager = lists.get(i);
            if (payManager == null) {
                continue;
            }
            if (payManager.getName() == null) {
                continue;
            }
            if (productName == null) {
                continue;
            }
            boolean goPay = false;
            if (!goPay && productName.contains(payManager.getName())) {
                goPay = true;
            } else if (!goPay && productId.contains(payManager.getName())) {
                goPay = true;
            }
            if (goPay) {
                payManager.pay(productName, productId);
            }
        }
    }

    @Override
    public void onPay(final String productId, final int errorCode, final String errorMessage) {
        // The three-argument form forwards with an empty order id.
        onPay(productId, "", errorCode, errorMessage);
    }

    @Override
    public void onPay(final String productId, final String orderId, final int errorCode, final String errorMessage) {
        Log.d(TAG, TAG + " onPay productId:" + productId + " orderId:" + orderId + " errorCode:" + errorCode + " errorMessage:" + errorMessage);

        if (mActivity == null) {
            return;
        }

        // The native callback runs on the GL thread through MainActivity.queueEventOnGLThread
        // rather than on the caller's thread.
        mActivity.queueEventOnGLThread(new Runnable() {
            public void run() {
                nativityOnPay(productId, orderId, errorCode, errorMessage);
            }
        }, 200);
    }

    public void registFastPayOrderid(final String orderid) {
        Log.d(TAG, TAG + " registFastPayOrderid orderid:" + orderid);

        if (mActivity == null) {
            return;
        }

        mActivity.queueEventOnGLThread(new Runnable() {
            public void run() {
                nativeRegistFastPayOrderid(orderid);
            }
        }, 200);
    }

    private native void nativityOnPay(String productId, String orderId, int errorCode, String errorMessage);

    private native void nativeRegistFastPayOrderid(String orderid);

    /**
     * Empty name; the proxy itself is not one of the listed providers.
     */
    @Override
    public String getName() {
        return "";
    }

    /**
     * Returns the first provider whose getName equals name exactly, or null when none does.
     */
    public IPayManager getInstanceByName(String name) {
        for (IPayManager paymentManager : lists) {
            if (paymentManager.getName().equals(name)) {
                return paymentManager;
            }
        }
        return null;
    }
}
