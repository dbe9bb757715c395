/*
 * Gets one image from the gallery or the camera, passes it to the crop screen, and reports the
 * crop outcome to HeadClipImageController before finishing itself. onCreate reads the source from
 * the "chooseImageType" extra and starts the picker or the camera. onActivityResult then sends
 * each returned image on to ClipImageActivity, and it signals success or failure once the crop
 * screen returns. Each of the three request codes links one launch to one result branch. A camera
 * photo goes to a fixed temporary file whose directory depends on
 * HeadClipImageController.isCameraNeedStoragePermission.
 */
package com.misarel.happyfish.clipimage;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.io.FileNotFoundException;

public class ClipImageMainActivity extends Activity implements View.OnClickListener {
    private static String TAG = "ClipImageMainActivity";
    /**
     * Request codes given to startActivityForResult. onActivityResult dispatches on them, so they
     * must stay distinct.
     */
    private static final int START_ALBUM_REQUESTCODE = 1;
    private static final int CAMERA_WITH_DATA = 2;
    private static final int CROP_RESULT_CODE = 3;
    /**
     * Fixed name of the camera output file, so each capture overwrites the previous one.
     */
    public static final String TMP_PATH = "clip_temp.jpg";




    /**
     * Carried as a Serializable in the "chooseImageType" extra. onCreate accepts only FromAlbum
     * and FromCamera and throws a RuntimeException for None.
     */
    public enum ChooseImageType {
        None,
        FromAlbum,
        FromCamera;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clipimage_activity_main);


        // The gallery is the default when the launching intent has no "chooseImageType" extra.
        ChooseImageType type = ChooseImageType.FromAlbum;
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("chooseImageType")) {
            type = (ChooseImageType)intent.getSerializableExtra("chooseImageType");
        }

        Log.d(TAG, "onCreate ,type:" + type);
        if(type == ChooseImageType.FromAlbum) {
            startAlbum();
        } else if(type == ChooseImageType.FromCamera) {
            reqCapture();
        } else {
            throw new RuntimeException("unknown ChooseImageType:" + type);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);

        // A cancel from the picker, the camera or the crop screen ends this activity without
        // calling onClipImageEnd.
        if(resultCode == Activity.RESULT_CANCELED){
            Log.d(TAG, "onActivityResult get a canceled ,finish self");
            finish();
            return;
        }


        // Any result code other than RESULT_OK and RESULT_CANCELED is dropped with no further
        // action.
        if(resultCode != Activity.RESULT_OK) return;

        if (requestCode == START_ALBUM_REQUESTCODE)
        {
            Uri imgUri = data.getData();
            Log.d("MainActivity", "imgUri.getPath:" + imgUri.getPath());
            startCropImageActivity(imgUri);
        }
        else if (requestCode == CAMERA_WITH_DATA)
        {
            // The image is read back from the file that callCapture passed as EXTRA_OUTPUT, so
            // both calls must resolve to the same path.
            File cameraSaveFile = getCameraSaveFile();
            Uri uri = Uri.fromFile(cameraSaveFile);
            startCropImageActivity(uri);
        }
        else if(requestCode == CROP_RESULT_CODE) {
            // An empty "crop_image" path means the crop screen was closed or failed. Any other
            // value counts as success.
            String filePath = data.getStringExtra("crop_image");
            if(filePath.equals("")) {
                //裁剪页面，点击关闭按钮，或失败时，不回调数据
                HeadClipImageController.getInstance().onClipImageEnd(false);
            }else{
                //裁剪页面，裁剪成功，回调成功
                HeadClipImageController.getInstance().onClipImageEnd(true);
            }
            finish();
        }
    }

    /**
     * ClipImageActivity receives CROP_RESULT_CODE, so its result lands in the last branch of
     * onActivityResult.
     */
    private void startCropImageActivity(Uri uri) {
        ClipImageActivity.startActivity(this,uri,CROP_RESULT_CODE);
    }


    private void startAlbum()
    {
        try {
            Log.d(TAG, "startAlbum 1");

            // Intent.setType clears the data URI set by the constructor, so this first attempt
            // carries only the MIME type. The fallback below sets both together with
            // setDataAndType.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, START_ALBUM_REQUESTCODE);

            Log.d(TAG, "startAlbum 2");
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Log.d(TAG, "startAlbum 3");
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, START_ALBUM_REQUESTCODE);
                Log.d(TAG, "startAlbum 4");
            } catch (Exception e2) {
                Log.d(TAG, "startAlbum 5");
                e.printStackTrace();
                // If neither picker can start, the error message is shown and the activity
                // finishes instead of waiting for a result.
                Toast.makeText(ApplicationActivity.mActivity, e2.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    private void reqCapture() {
        Log.d(TAG, "reqCapture 1");
        //调起相机前先检查相机权限
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean needReq = false;
            // Storage permissions are checked only when the photo goes to the external files
            // directory through a plain file URI.
            if(HeadClipImageController.isCameraNeedStoragePermission) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) needReq = true;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) needReq = true;
            // Permissions are only checked, never requested. A missing grant shows a message,
            // chosen by whether storage was required, and ends the activity.
            if(needReq) {
                String permString = "";
                if(HeadClipImageController.isCameraNeedStoragePermission) {
                    permString = "您尚未打开游戏的调用摄像头权限或读取存储权限，请打开权限后再来上传哦~";
                } else {
                    permString = "您尚未打开游戏的调用摄像头权限，请打开权限后再来上传哦~";
                }
                Toast.makeText(ApplicationActivity.mActivity, permString, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "reqCapture 2");
                finish();
                return;
            }
        }

        Log.d(TAG, "reqCapture 3");
        callCapture();
    }


    private void callCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With the storage flag the camera gets a file URI into the external files directory.
        // Otherwise it gets a content URI from ClipImageProvider, with authority
        // "<package>.provider", for a file under MetaInfo.getFilesDir().
        if(HeadClipImageController.isCameraNeedStoragePermission) {
            File cameraSaveFile = getCameraSaveFile();
            Uri uri = Uri.fromFile(cameraSaveFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            File cameraSaveFile = getCameraSaveFile();
            Uri uri = ClipImageProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider",
                    cameraSaveFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 检查是否有可处理拍照的相机应用
        if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
        }
        else {
            Toast.makeText(ApplicationActivity.mActivity,"找不到相机app （error:can't find activity for ACTION_IMAGE_CAPTURE）", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Both callCapture and the camera result branch call this, and the flag picks the directory.
     * The flag must not change between the two calls, or the photo is looked for in the wrong
     * place.
     */
    private File getCameraSaveFile() {
        if(HeadClipImageController.isCameraNeedStoragePermission) {
            File files = getExternalFilesDir(null);
            File savefile = new File(files, TMP_PATH);
            return savefile;
        } else {
            String path = MetaInfo.getFilesDir();
            File savefile = new File(path, TMP_PATH);
            return savefile;
        }
    }


    /**
     * A "file" URI yields its path directly. Any other scheme is resolved through the content
     * resolver, and a caught FileNotFoundException gives null.
     */
    public String getFilePath(Uri uri) {
        String filePath= null;
        try {
            if (uri.getScheme().equals("file")) {
                filePath= uri.getPath(); // 直接获取图片路径
            } else {
                filePath = getFilePathByUri(uri);// 通过ContentProvider获取图片路径
            }
        } catch (FileNotFoundException e) {
            filePath= null;
        }
        return filePath;
    }

    private String getFilePathByUri(Uri uri) throws FileNotFoundException {
        String path= null;
        // With a null projection the query returns every column. The value taken is the second
        // column of the first row.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        path = cursor.getString(1); // 图片文件路径
        cursor.close();
        return path;
    }

}
