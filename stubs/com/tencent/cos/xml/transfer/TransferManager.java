// Stand-in for Tencent COS's TransferManager (com.tencent.cos.xml.transfer): uploads a local file
// as one POST through the stand-in CosXmlService.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;

public class TransferManager {
    private final CosXmlService cosXmlService;

    public TransferManager(CosXmlService cosXmlService, TransferConfig transferConfig) {
        this.cosXmlService = cosXmlService;
    }

    /**
     * uploadId is ignored, as there is no multipart upload to resume. COS uses it to continue an
     * earlier multipart upload.
     */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(bucket, cosPath, srcPath);
        task.start(cosXmlService);
        return task;
    }
}
