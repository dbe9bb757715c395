// Stand-in for Tencent COS's COSXMLUploadTask (com.tencent.cos.xml.transfer): one running upload,
// sent as one POST of the file to <endpoint>/<key> (the stand-in server keeps POSTs).
// The outcome is held until a result listener is set, as the caller sets it after upload() returns.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;

public class COSXMLUploadTask {
    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }

    private final CosXmlRequest request;
    private final File file;
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private Runnable pendingOutcome;

    COSXMLUploadTask(String bucket, String cosPath, String srcPath) {
        request = new CosXmlRequest(bucket, cosPath);
        file = new File(srcPath);
    }

    void start(CosXmlService service) {
        if (!file.isFile()) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    resultListener.onFail(request, new CosXmlClientException(-1, "no such file: " + file), null);
                }
            });
            return;
        }
        service.sendAsync("POST", request, file, new COSXMLUploadTaskResult(), new CosXmlResultListener() {
            @Override
            public void onSuccess(final CosXmlRequest req, final CosXmlResult result) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is reported once, only on success, with the file length as both
                        // values. COS reports progress repeatedly while bytes are sent.
                        if (progressListener != null) {
                            progressListener.onProgress(file.length(), file.length());
                        }
                        resultListener.onSuccess(req, result);
                    }
                });
            }

            @Override
            public void onFail(final CosXmlRequest req, final CosXmlClientException clientException,
                               final CosXmlServiceException serviceException) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        resultListener.onFail(req, clientException, serviceException);
                    }
                });
            }
        });
    }

    public synchronized void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        Runnable outcome;
        synchronized (this) {
            resultListener = listener;
            outcome = pendingOutcome;
            pendingOutcome = null;
        }
        if (outcome != null && listener != null) {
            outcome.run();
        }
    }

    private void deliver(Runnable outcome) {
        synchronized (this) {
            if (resultListener == null) {
                pendingOutcome = outcome;
                return;
            }
        }
        outcome.run();
    }
}
