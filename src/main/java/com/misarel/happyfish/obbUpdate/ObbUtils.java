/*
 * Helpers for expansion (.obb) files: building their names, choosing the directory they are saved
 * in, checking a saved file by size or by MD5, and deleting stale ones, plus storage, filename and
 * hex helpers. getSaveFilePath is the base of the path helpers: generateSaveFileName,
 * doesFileExist, doesFileExistByMd5 and getFileStatus all resolve names against it.
 * getSaveFilePath can call canWriteOBBFile, which may create the directory. The context comes from
 * MainApplicationWrapper.application, which must be set before any of the name or path helpers
 * run.
 */
package com.misarel.happyfish.obbUpdate;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObbUtils {

    public static boolean LOGVV = true;

    /**
     * Return codes of getFileStatus.
     */
    public static final int FS_READABLE = 0;

    public static final int FS_DOES_NOT_EXIST = 1;

    public static final int FS_CANNOT_READ = 2;

    public static String TAG = "ObbUtils";

    /*
     * Android private storage
     */
    public static final String EXP_PATH = "" + File.separator + "Android"
            + File.separator + "obb" + File.separator;

    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    // pattern to extract filenames from Content-Disposition headers
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern
            .compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    private ObbUtils() {
    }

    /**
     * Parse the Content-Disposition HTTP Header. The format of the header is
     * defined here: http://www.w3.org/Protocols/rfc2616/rfc2616-sec19.html This
     * header provides a filename for content that is going to be downloaded to
     * the file system. We only support the attachment type.
     */
    static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            // find() matches anywhere in the header, so text before "attachment" is allowed.
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse
            // the header
        }
        return null;
    }

    // Return the filesystem (cache partition, external storage) the given file
    // is located on
    public static File getFilesystemRoot(String filePath) {
        final File cache = Environment.getDownloadCacheDirectory();
        // Plain string-prefix checks: the download cache is tried first, then external storage,
        // and any other path throws.
        if (filePath.startsWith(cache.getPath())) {
            return cache;
        }
        final File external = Environment.getExternalStorageDirectory();
        if (filePath.startsWith(external.getPath())) {
            return external;
        }
        throw new IllegalArgumentException("Cannot determine filesystem root for " + filePath);
    }

    /**
     * Checks whether the filename looks legitimate
     */
    public static boolean isFilenameValid(String originalName) {
        // Only the first run of slashes is collapsed, so "//sdcard//x" becomes "/sdcard//x" before
        // the prefix checks.
        String filename = originalName.replaceFirst("/+", "/"); // normalize
        // leading
        // slashes
        return (filename.startsWith(Environment.getDownloadCacheDirectory()
                .toString()) || filename.startsWith(Environment
                .getExternalStorageDirectory().toString()));
    }

    public static long getAvailableBytes(File root) {
        long availableBlocks = 0L;
        StatFs stat = new StatFs(root.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        availableBlocks = stat.getAvailableBlocks() - 4;
        // For example, a block size of 4096 with 1004 free blocks gives 1000 × 4096 = 4,096,000
        // bytes; fewer than four free blocks gives a negative number.
        return stat.getBlockSize() * availableBlocks;

    }

    static void deleteFile(String path) {
        try {
            final File file = new File(path);
            // The boolean result is ignored; only a thrown exception is logged.
            file.delete();
        } catch (Exception e) {
            Log.w(TAG, "file: '" + path + "' couldn't be deleted", e);
        }
    }

    /**
     * Constructing the obb file names
     * 
     * @param mainFile
     *            true for the main obb, false for the patch obb
     * @param versionCode
     * @return
     */
    public static String getExpansionAPKFileName(boolean mainFile,
            int versionCode) {
        final Context context = MainApplicationWrapper.application;
        final String packageName = context.getPackageName();
        // For example, mainFile true, versionCode 12 and package p give "main.12.p.obb".
        final String fileName = (mainFile ? "main." : "patch.")
                + versionCode + "." + packageName + ".obb";
        return fileName;

    }

    /**
     * Returns the full path the given obb file is saved to
     * 
     * @param fileName
     * @return
     */
    public static String generateSaveFileName(String fileName) {
        // The obb-dir branch of getSaveFilePath has no trailing separator, while the fallbacks end
        // in one, so the joined path can hold a doubled separator, which File normalizes.
        String path = getSaveFilePath() + File.separator + fileName;
        Log.d(TAG, "generateSaveFileName path " + path);
        return path;
    }

    /*
     * Returns the obb directory, falling back to the sd card root when the obb
     * directory is neither preferred nor writable
     */
    public static String getSaveFilePath() {
        Context context = MainApplicationWrapper.application;
        String path;

        // Because of short-circuit evaluation, canWriteOBBFile, and its possible mkdirs, runs only
        // when external storage is not chosen.
        boolean uesExt = MetaInfo.isUseExternalStorage(context);// whether to use ext
        if (uesExt || canWriteOBBFile(context)) {
            // Same directory choice as canWriteOBBFile: the obb dir, or filesDir/obb/ when
            // getObbDir returns null.
            path = context.getObbDir() == null ? (MetaInfo.getFilesDir()
                            + File.separator + "obb" + File.separator)
                    // phone stoage
                    : context.getObbDir().toString();// ext storage
        } else {
            // if can not write in ext or in phone, then sd card root
            path = MetaInfo.getSdCardRoot() + File.separator + "obb"
                    + File.separator;
        }
        return path;
    }

    /**
     * if obb is exist in sdcard
     * 
     * @param fileName
     * @param fileData
     *            expected file size
     * @return
     */
    public static boolean doesFileExist(String fileName, long fileData,
            boolean realy) {
        boolean result = false;
        File file = new File(generateSaveFileName(fileName));
        Log.d(TAG, "ObbUtils doesFileExist exist " + file.exists());
        if (file.exists()) {
            // A size different from the expected value counts as absent; with realy true, the file
            // is also deleted.
            if (file.length() != fileData) {// different with obb in
                // server
                Log.i(TAG, "Obb size " + file.length() + " orgin size "
                        + fileData);
                if (realy) {
                    file.delete();
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /*
     * converts a value in 0..15 to its lower-case hex character
     */
    static char toHexChar(int i) {
        // Correct only for 0 to 15; larger values give letters beyond 'f'.
        if (i <= 9) {
            return (char) ('0' + i);
        } else {
            return (char) ('a' + (i - 10));
        }
    }

    /*
     * converts bytes to a lower-case hex string
     */
    static public String toHexString(byte[] b) {
        // Two hex characters per byte.
        StringBuilder sb = new StringBuilder(b.length << 1);
        for (int i = 0; i < b.length; i++) {
            // The mask removes sign extension: byte 0xAB is -85, and -85 >> 4 is -6, which masks
            // to 10 and gives 'a'; the low nibble 11 gives 'b', making "ab".
            sb.append(toHexChar((b[i] >> 4) & 0x0f)).append(
                    toHexChar(b[i] & 0x0f));
        }
        return sb.toString();
    }

    public final static String getFileMd5(File file)
            throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        // A missing file throws FileNotFoundException here, before the try, and it reaches the
        // caller as an IOException.
        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int len;
        try {
            // Stops when read returns -1 at end of file; finally closes the stream even if read
            // throws.
            while ((len = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                messageDigest.update(buffer, 0, len);
            }
        } finally {
            fileInputStream.close();
        }
        // MD5 gives 16 bytes, so the result is 32 lower-case hex characters.
        return toHexString(messageDigest.digest());
    }

    /**
     * if obb is exist in sdcard , the file with right name and right md5
     * 
     * @param fileName
     * @param fileMd5
     * @return
     */
    public static boolean doesFileExistByMd5(String fileName, String fileMd5,
            long fileSize, boolean realy, String md5HeadMB, String md5TailMB,
            boolean checkFullMD5) {
        // With realy, every other .obb file in the save directory (names compared
        // case-insensitively) is deleted before the checks; other files and subdirectories are
        // kept.
        if(realy){
            String path = getSaveFilePath();
            File folder = new File(path);
            File[] flist = folder.listFiles();
            if (null != flist) {
                for (int i = 0; i < flist.length; i++) {
                    if (!flist[i].isFile()
                            || flist[i].getName().endsWith(".obb") == false) {
                        continue;
                    }
                    if (!flist[i].getName().equalsIgnoreCase(fileName)) {
                        flist[i].delete();
                    }
                }
            }
        }
        File file = new File(generateSaveFileName(fileName));
        boolean result = false;
        if (file.exists()) {
            try {
                final long fileLength = file.length();
                if(fileLength!=fileSize){
                    final String errorMsg =  "obb file size not match, needSize:" + fileSize +",get:"+fileLength;
                    // Thrown so that the shared RuntimeException catch below logs it and result
                    // stays false.
                    throw new RuntimeException(errorMsg);
                }

                if(checkFullMD5){
                    // md5 check
                    String newFileMD5 = getFileMd5(file);
                    Log.i(TAG, "Obb md5 " + newFileMD5 + " orgin md5 " + fileMd5);
                    // Compared case-insensitively because toHexString always yields lower case.
                    if (!newFileMD5.equalsIgnoreCase(fileMd5)) {
                        throw new RuntimeException("md5 not match");
                    }
                }else{
                    // fast check
                    FileUtils.checkFileMd5HeadTail(file, fileSize, md5HeadMB, md5TailMB);
                }
                result = true;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e){
                Log.e(TAG, e.getMessage());
            }
            // With realy, a file that failed any check is deleted.
            if (realy && !result) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * Returns whether the file exists and can be read on the File System
     * 
     * @param filename
     * @return FS_READABLE, FS_DOES_NOT_EXIST, FS_CANNOT_READ
     */
    public static int getFileStatus(String filename) {
        // The name is resolved in the save directory, not taken as a full path.
        File file = new File(generateSaveFileName(filename));
        int fileStatus = FS_DOES_NOT_EXIST;
        if (file.exists()) {
            fileStatus = (file.canRead()) ? FS_READABLE : FS_CANNOT_READ;
        }
        return fileStatus;
    }

    /**
     * Returns whether the obb directory exists and is writable, creating it
     * if needed
     * 
     * @param context
     * @return
     */
    public static boolean canWriteOBBFile(Context context) {
        // Same directory choice as the first branch of getSaveFilePath.
        String path = context.getObbDir() == null ? (MetaInfo.getFilesDir()
                        + File.separator + "obb" + File.separator)
                // phone stoage
                : context.getObbDir().toString();// ext storage

        File obb = new File(path);

        // An existing directory is writable only if canWrite says so; a plain file at this path
        // always gives false.
        if (obb.exists()) {
            if (obb.isDirectory()) {
                if (obb.canWrite()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // is a file
                return false;
            }
        } else {
            // not exists so try create
            if (obb.mkdirs()) {
                return true;
            }
            return false;
        }
    }
}
