// Stand-in for the MSA device identifier SDK (com.bun.miitmdid), written from the calls this project makes.
// No identifier service is reachable: the listener hears that ids are not supported. A test may
// hand in a supplier with setIdSupplier.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    /** Returned when the ids were handed to the listener. */
    public static final int RESULT_OK = 0;
    /** Returned when this device offers no identifier service. */
    public static final int RESULT_NOT_SUPPORTED = 1;

    private static IdSupplier sSupplier = null;

    /** For tests: the ids InitSdk hands out (null: not supported). */
    public static void setIdSupplier(IdSupplier supplier) {
        sSupplier = supplier;
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        boolean supported = sSupplier != null;
        if (listener != null) {
            listener.OnSupport(supported, sSupplier);
        }
        return supported ? RESULT_OK : RESULT_NOT_SUPPORTED;
    }
}
