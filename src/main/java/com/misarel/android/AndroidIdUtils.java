/*
 * Keeps one Android ID string per project key in a static map, saved as a serialized HashMap in a
 * hidden file under the external storage root when both storage permissions are granted.
 * getAndroidId refreshes the permission flag and file path, loads the map once, then either
 * returns the stored ID or fetches the system one and stores it. updateAndroidId writes the whole
 * map back after each change. The loaded map stays cached across calls until reset clears it and
 * the permission flag, so the next call loads it again.
 */
package com.misarel.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class AndroidIdUtils implements Serializable {
    private static final String TAG = AndroidIdUtils.class.getName();
    /**
     * Null means not loaded yet; loadFromFile replaces it with the file's contents or an empty
     * map.
     */
    private static Map<String, String> androidIdMap = null;
    /**
     * Set by getAndroidId or updateStoragePermission; when false the map lives only in memory and
     * nothing is read or written.
     */
    private static boolean storagePermitted = false;
    private static String FILE_PATH = "";
    private static final long serialVersionUID = 1L;

    /**
     * The project of app.
     */
    public interface MisaRelProject {
        /**
         * The value of animal.
         */
        String animal = "animal";
        /**
         * The value of fishbowl.
         */
        String fishbowl = "fishbowl";
        /**
         * The value of fishbowl_imei
         */
        String fishbowl_imei = "fishbowl_imei";
        /**
         * The value of clover.
         */
        String clover = "clover";
    }

    public synchronized static void reset()
    {
        Log.d(TAG, "reset");
        androidIdMap = null;
        storagePermitted = false;
    }

    public static synchronized String getAndroidId(Context context){
        return getAndroidId(context, MisaRelProject.fishbowl);
    }

    public synchronized static String getAndroidId(Context context, String project) {
        // The permission result is assigned to storagePermitted and tested in one step. The path
        // must be set before loadFromFile because the first load is cached and is not repeated for
        // a new path.
        if(storagePermitted = hasStoragePermission(context)){
            FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/.sys/.device";
        }
        else {
            Log.w(TAG, "waring no storage permitted getAndroidId "+" project=");
        }

        loadFromFile();
        String androidId = "";
        // Up to API 25 the system value is read on every call and overwrites the stored one
        // whenever they differ. From API 26 the first value stored for a project keeps being
        // returned without asking the system again.
        if (Build.VERSION.SDK_INT <= 25) {
            androidId = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (!isStringEquals(androidIdMap.get(project), androidId)) {
                updateAndroidId(project, androidId);
            }
        } else {
            if (androidIdMap.get(project) == null)
            {
                androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                updateAndroidId(project, androidId);
            }else
            {
                androidId = androidIdMap.get(project);
            }
        }
        Log.d(TAG, "getAndroidId project=" + project + ",androidId=" + androidId);
        return  androidId;
    }

    /**
     * Returns null when the project has no entry; the permission flag is not refreshed here, so it
     * depends on an earlier check.
     */
    public synchronized static String getAndroidIdReadOnly(String project){
        loadFromFile();
        String androidIdRet = androidIdMap.get(project);
        return androidIdRet;
    }

    /**
     * Each update rewrites the whole map, so entries for other projects are kept in the file.
     */
    public synchronized static void updateAndroidId(String project, String androidId){
        loadFromFile();
        androidIdMap.put(project, androidId);
        saveToFile();
    }

    /**
     * Null-aware equality: (null, null) gives true, (null, "a") and ("a", null) give false, ("a",
     * "a") gives true.
     */
    private static boolean isStringEquals(String str1, String str2) {
        return str1 == null && str2 == null || str1 != null && str1.equals(str2);
    }

    private synchronized static void loadFromFile() {
        if (androidIdMap != null) {
            return;
        }
        if(storagePermitted) {
            File file = new File(FILE_PATH);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    ObjectInputStream ois = new ObjectInputStream(fis) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            // Only HashMap and String may be deserialized; any other class in the
                            // stream throws, the catch logs it, and the map falls back to an empty
                            // one below.
                            if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                                throw new InvalidClassException(name, "Unexpected class in device file");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    androidIdMap = (Map<String, String>) ois.readObject();
                    ois.close();
                } catch (Exception e) {
                    Log.e(TAG, "AndroidIdUtils read file error!");
                    e.printStackTrace();
                }
            }
        }
        else{
            Log.e(TAG, "AndroidIdUtils read file error! no storage permitted");
        }
        // Reached when storage is not permitted, the file is missing or reading failed, so callers
        // get a non-null map.
        if (androidIdMap == null) {
            androidIdMap = new HashMap<String, String>();
        }
    }

    private synchronized static void saveToFile() {
        if(storagePermitted) {
            try {
                File file = new File(FILE_PATH);
                // Creates the hidden parent directory on first save; a write failure is only
                // logged and the in-memory change remains.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(androidIdMap);
                oos.close();
            } catch (Exception e) {
                Log.e(TAG, "AndroidIdUtils write file error!");
                e.printStackTrace();
            }
        }
        else{
            Log.e(TAG, "AndroidIdUtils write file error! no storage permitted");
        }
    }

    public static boolean hasStoragePermission(Context context) {
        if(context == null)
            return false;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // After the first failed check, && stops querying the rest.
        boolean granted = true;

        // all listed permissions must be granted
        for(int i = 0; i < permissions.length; granted = granted && context.getPackageManager().checkPermission(permissions[i], context.getPackageName()) == PackageManager.PERMISSION_GRANTED, ++i) {
        }

        return granted;
    }

    /**
     * Refreshes the flag without reading an ID; it does not set FILE_PATH, which only getAndroidId
     * assigns.
     */
    public static void updateStoragePermission(Context content)
    {
        storagePermitted = hasStoragePermission(content);
    }
}
