// Stand-in for Tencent COS's DeleteObjectRequest (com.tencent.cos.xml.model.object). The sign
// parameters and headers are kept but not used, as the stand-in does not sign.
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

import java.util.Set;

public class DeleteObjectRequest extends CosXmlRequest {
    private Set<String> signParams;
    private Set<String> signHeaders;

    public DeleteObjectRequest(String bucket, String cosPath) {
        super(bucket, cosPath);
    }

    public void setSignParamsAndHeaders(Set<String> signParams, Set<String> signHeaders) {
        this.signParams = signParams;
        this.signHeaders = signHeaders;
    }
}
