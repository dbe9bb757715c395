// Stand-in for Huawei HMS Push Kit's HmsInstanceId (com.huawei.hms.aaid): there is no HMS Core
// here, so getToken answers as an unreachable service (ApiException) unless a test has set a token.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private static String testToken = null;

    /** For tests only: the token getToken hands out (null: HMS unreachable). */
    public static void setTestToken(String token) {
        testToken = token;
    }

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (testToken == null) {
            throw new ApiException("HMS Core not available");
        }
        return testToken;
    }
}
