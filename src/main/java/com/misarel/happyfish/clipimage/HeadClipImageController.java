/*
 * Runs the avatar picking, clipping and cloud upload flow for native code, linking JniUtils
 * strings, Android dialogs and permissions, ClipImageMainActivity and a Tencent COS upload.
 * showClipImageView stores the paths, credentials and tip texts in static fields, shows a
 * source-choice dialog, and after any needed permissions starts the clip activity. Later calls
 * read those fields: initCosXmlServer builds the COS client from them, uploadImageToQcloud sends
 * tempHeadPath, and the outcome goes back to native code through nativeUploadPhoto or
 * onGetClipEndImage. showClipImageView must run before the upload methods. deletePhotoFromQclude
 * reuses the client that the last upload left in the instance.
 */
package com.misarel.happyfish.clipimage;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.misarel.android.Callbacks;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.permission.HePermissionManager;
import com.misarel.happyfish.utils.JniUtils;
import com.misarel.happyfish.utils.MD5Helper;
import com.misarel.happyfish.views.HeViewUtil;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.SessionCredentialProvider;
import com.tencent.qcloud.core.http.HttpRequest;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class HeadClipImageController {
    private static final String TAG = "HeadClipImageController";
    /**
     * Set by the constructor, so the last instance created is the one that getInstance returns.
     */
    private static HeadClipImageController m_instance;
    /**
     * These three are written only by showClipImageView and read by initCosXmlServer to sign the
     * credential request.
     */
    private static String qcContext_userId;
    private static String qcContext_key;
    private static String qcContext_urlHost;
    private static String bucket = "fishbowl-YOUR_APPID";
    private static String region = "ap-shanghai";

    public static String headPath;
    public static String tempHeadPath;
    public static String reqStoragePermissionTip="reqStoragePermissionTip";
    public static String reqCameraPermissionTip="reqCameraPermissionTip";
    public static String permissionNotGrantTip="permissionNotGrantTip";

    /**
     * True below API 24, where the camera path asks for external storage permission before camera
     * permission.
     */
    public static final boolean isCameraNeedStoragePermission=Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

    /**
     * Rebuilt on each upload by initCosXmlServer; stays null if that build throws.
     */
    private CosXmlService cosXmlService = null;


    public HeadClipImageController()
    {
        m_instance = this;
    }

    public static HeadClipImageController getInstance()
    {
        // The constructor assigns m_instance itself, so the new object is not stored here.
        if(m_instance==null)
            new HeadClipImageController();
        return m_instance;
    }
    public static void showClipImageView()
    {
        // Both paths come from the same JniUtils slot; the clip and upload steps both use
        // tempHeadPath.
        headPath=JniUtils.getString(0)+".jpg";
        tempHeadPath=JniUtils.getString(0)+".temp.jpg";

        qcContext_userId=JniUtils.getString(1);
        qcContext_key=JniUtils.getString(2);
        qcContext_urlHost=JniUtils.getString(3);

        reqStoragePermissionTip=JniUtils.getString(4);
        reqCameraPermissionTip=JniUtils.getString(5);
        permissionNotGrantTip=JniUtils.getString(6);
        String chooseWayTip=JniUtils.getString(7);

        Log.d(TAG, "headPath=" + headPath);
        Log.d(TAG, "reqStoragePermissionTip=" + reqStoragePermissionTip);
        Log.d(TAG, "reqCameraPermissionTip=" + reqCameraPermissionTip);
        Log.d(TAG, "permissionNotGrantTip=" + permissionNotGrantTip);

        // The dialog is shown on the UI thread because this static method may be called from
        // native code on another thread.
        ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
            public void run() {

                String[]buttons={"相册","相机","取消"};
                HeViewUtil.showQuery2Dialog("",chooseWayTip,buttons, new Callbacks.CallbackInt() {
                    @Override
                    public void onEnd(int select) {
                        // Index 0 is the album button and 1 the camera button; any other index,
                        // such as 2 for cancel, is only logged.
                        if (select==0){
                            checkPermissionByChooseImageType(ClipImageMainActivity.ChooseImageType.FromAlbum);
                        }
                        else if (select==1){
                            checkPermissionByChooseImageType(ClipImageMainActivity.ChooseImageType.FromCamera);
                        }
                        else{
                            Log.d(TAG, "showClipImageView ignore value:"+select);
                        }

                    }
                });
            }
        });


    }

    /**
     * Album needs no permission and starts the activity at once; camera runs storage then camera
     * permission through nested callbacks, and any denial shows permissionNotGrantTip instead.
     */
    private static void checkPermissionByChooseImageType(final ClipImageMainActivity.ChooseImageType chooseImageType){
        if (chooseImageType== ClipImageMainActivity.ChooseImageType.FromAlbum){//相册，不需要权限
            startClipImageActivity(chooseImageType);
        }
        else if (chooseImageType== ClipImageMainActivity.ChooseImageType.FromCamera)//相机
        {
            // Camera permission is only requested after this callback receives true, so a storage
            // denial never reaches the camera prompt.
            Callbacks.CallbackBool onStorageCb=new Callbacks.CallbackBool() {
                @Override
                public void onEnd(boolean is_grant_storage) {
                    Log.d(TAG, "onStorageCb " + is_grant_storage);

                    if (is_grant_storage){
                        String[] permissions = new String[]{Manifest.permission.CAMERA};
                        HePermissionManager.showTipMessageThenRequestPermission(reqCameraPermissionTip,
                                permissions, new Callbacks.CallbackBool() {
                                    @Override
                                    public void onEnd(boolean is_grant_Camera) {
                                        Log.d(TAG, "on reqCameraPermission end " + is_grant_Camera);
                                        if (is_grant_Camera) {
                                            startClipImageActivity(chooseImageType);
                                        } else {
                                            HeViewUtil.showConfirmDialog("", permissionNotGrantTip, null);
                                        }
                                    }
                                });

                    }
                    else{
                        HeViewUtil.showConfirmDialog("", permissionNotGrantTip, null);

                    }

                }
            };
            if (isCameraNeedStoragePermission){//如果需要存储权限
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE};

                HePermissionManager.showTipMessageThenRequestPermission(reqStoragePermissionTip, permissions, onStorageCb);
            }
            else{
                // On API 24 and above the storage step is skipped by calling the callback directly
                // with true.
                onStorageCb.onEnd(true);
            }

        }
        else{
            // Only reached if a ChooseImageType other than album or camera is passed.
            throw new RuntimeException("unknown ChooseImageType "+chooseImageType);
        }

    }

    private static void startClipImageActivity(ClipImageMainActivity.ChooseImageType chooseImageType)
    {

        Intent intent = new Intent(ApplicationActivity.mActivity,  ClipImageMainActivity.class);
        // ClipImageMainActivity reads this extra to decide whether to open the album or the
        // camera.
        intent.putExtra("chooseImageType",chooseImageType);
        ApplicationActivity.mActivity.startActivity(intent);

    }
    public void initCosXmlServer()
    {
        try {
            // Releases any client left by an earlier upload before a new one is built.
            if(cosXmlService!=null)
            {
                cosXmlService.release();
                cosXmlService=null;
            }

            // URLEncoder also encodes '=' and '&', so the hashed text is, for example,
            // "userId%3D7%26key%3Dk" for userId 7 and key k.
            String sign=MD5Helper.MD5(URLEncoder.encode("userId=" + qcContext_userId + "&key=" + qcContext_key,"UTF-8"));
            URL url = new URL("https://" + qcContext_urlHost + "?userId=" + qcContext_userId+"&sign="+sign);
            CosXmlServiceConfig cosXmlServiceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .isHttps(true)
                    .builder();

            // The SDK fetches session credentials with a GET to the signed URL on the stored host.
            SessionCredentialProvider credentialProvider = new SessionCredentialProvider(new HttpRequest.Builder<String>()
                    .url(url)
                    .method("GET")
                    .build());


            cosXmlService = new CosXmlService(ApplicationActivity.mActivity, cosXmlServiceConfig, credentialProvider);
        }
        catch (Exception e){
            e.printStackTrace();
            // On any failure cosXmlService stays null, so uploadImageToQcloud skips the upload and
            // native code gets the failure result from here.
            getInstance().uploadPhotoFailed();
        }
    }

    public void uploadImageToQcloud(){
        // The native wait indicator is shown first; each exit path reports success or failure
        // through uploadPhotoSuccess or uploadPhotoFailed.
        nativeShowWaiting();
        initCosXmlServer();

        // A null client means initCosXmlServer failed and has already reported the failure.
        if (cosXmlService!=null) {
            TransferConfig transferConfig = new TransferConfig.Builder().build();
            try {
                TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
                // The object key is a JniUtils string plus the current time in milliseconds, such
                // as "u-1234", so repeated uploads get distinct keys.
                String cosPath = JniUtils.getString(1) + "-" + new Date().getTime();
                String srcPath = HeadClipImageController.tempHeadPath;
                Log.d(TAG,"qcloud upload image, cosPath:"+cosPath+",srcPath:"+srcPath);
                COSXMLUploadTask cosxmlUploadTask = transferManager.upload(bucket, cosPath, srcPath, null);
                cosxmlUploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long progress, long max) {
                        // Converts bytes to a percentage; for example 512 of 2048 gives 51200 /
                        // 2048.0 = 25.
                        long result = (long) (progress * 100L / (max * 1.0F));
                        Log.i(TAG, "上传进度: " + result + "%");
                    }
                });

                cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                        COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                        Log.i(TAG, "upload succeed: " + uploadResult.accessUrl);
                        // The access URL and the object key go to native code as headUrl and
                        // headFileid.
                        getInstance().uploadPhotoSuccess(uploadResult.accessUrl, cosPath);
                    }

                    @Override
                    public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                        if (clientException != null) {
                            Log.i(TAG, "上传结果:失败! clientRet:" + clientException.errorCode + " msg:" + clientException.errorMessage);
                        }
                        if (serviceException != null) {
                            Log.i(TAG, "上传结果:失败! serverRet:" + serviceException.getErrorCode() + " msg:" + serviceException.getErrorMessage());
                        }
                        // Either exception may be null, so each is logged only if present before
                        // the single failure report.
                        getInstance().uploadPhotoFailed();
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
                getInstance().uploadPhotoFailed();
            }
        }
    }

    private native void nativeShowWaiting();


    private native void nativeUploadPhoto(int ret,String headUrl,String headFileid);
    /**
     * Result code 1 marks success; the native call is queued through the activity's
     * queueEventOnGLThread rather than run on the calling thread.
     */
    public void uploadPhotoSuccess(final String headUrl, final String headFileid){
        ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
            public void run() {
                nativeUploadPhoto(1,headUrl,headFileid);
            }
        },200);

    }
    /**
     * Result code 0 with empty strings marks failure to native code.
     */
    public void uploadPhotoFailed(){
        ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
            public void run() {
                nativeUploadPhoto(0,"","");
            }
        },200);


    }

    public static void deletePhotoFromQclude()
    {
        // Here JniUtils slot 0 holds the object key to delete, not a local path.
        String cosPath=JniUtils.getString(0);
        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(bucket, cosPath);

        Set<String> signParamsForCOS = new HashSet<>();
        String userId=JniUtils.getString(1);
        String key=JniUtils.getString(2);
        try{
            String sign=MD5Helper.MD5(URLEncoder.encode("userId=" + userId + "&key=" + key,"UTF-8"));
            // Same signing as initCosXmlServer, but built from fresh JniUtils reads; if encoding
            // fails the set stays empty.
            String headerForCOS = JniUtils.getString(3)+"?userId=" + userId+"&sign="+sign;
            signParamsForCOS.add(headerForCOS);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        deleteObjectRequest.setSignParamsAndHeaders(null, signParamsForCOS);

        // Uses the client from the last initCosXmlServer call, so an upload must have run in this
        // process first.
        getInstance().cosXmlService.deleteObjectAsync(deleteObjectRequest, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Log.i(TAG, "删除结果:成功!");

            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                if (exception != null) {
                    // Only client-side errors are logged; a service exception alone produces no
                    // log line.
                    Log.i(TAG, "删除结果:失败! clientRet:" + exception.errorCode + " msg:" + exception+"    fileid:"+cosPath);
                }
            }
        });
    }

    private native void onGetClipEndImage(String fileName);
    /**
     * Native code gets tempHeadPath on success or an empty string on failure, queued in the same
     * way as the upload results.
     */
    public void onClipImageEnd(final boolean succ){
        ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
            public void run() {
                if (succ) {
                    String srcPath = HeadClipImageController.tempHeadPath;
                    Log.d(TAG, "onClipImageEnd succ ,srcPath:" + srcPath);
                    onGetClipEndImage(srcPath);
                }
                else{
                    Log.d(TAG, "onClipImageEnd fail");
                    onGetClipEndImage("" );
                }
            }
        },200);

    }

}
