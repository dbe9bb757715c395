// Stand-in for Tencent COS's CosXmlClientException (com.tencent.cos.xml.exception): a failure on
// this side (network, file, credentials).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public final int errorCode;
    public final String errorMessage;

    public CosXmlClientException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
