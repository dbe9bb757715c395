// Stand-in for Huawei HMS's ApiException (com.huawei.hms.common): the error an HMS call throws.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
