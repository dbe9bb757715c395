// Stand-in for Tencent COS's CosXmlResult (com.tencent.cos.xml.model): the HTTP code and the object URL.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public int httpCode;
    public String accessUrl;
}
