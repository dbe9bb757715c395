/*
 * Static file helpers for the app: writing, reading, copying, moving and deleting files and
 * folders, MD5 checks, unzipping, XML validation and saving a picture to the gallery. The obb side
 * opens one expansion ZipResourceFile into the shared Cocos2dxHelper.obbAssetManager field.
 * initObbFileHandle guards that open with a synchronized method and a volatile flag, and
 * fileExistsInApkOrObb and ensureObbFileManager call it before they read the field. The MD5
 * helpers build on each other: explode splits a file name on dots, checkFileMd5 and checkFileMd5B
 * pick the hash embedded in the name by counting pieces from the end, and getFileMd5 hashes the
 * contents to compare against it.
 */
package com.misarel.poseidon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.jira.BuglyManager;
import com.misarel.happyfish.obbUpdate.ObbUpdateHelper;
import com.misarel.happyfish.permission.HePermissionManager;
import com.misarel.happyfish.utils.MD5Helper;
import com.misarel.happyfish.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileUtils {
    /**
     * Entry count at which initObbFileHandleInternal logs an error. It sits below the 65535 limit
     * that the logged message gives for ZipResourceFile.
     */
    private static final int OBB_ENTRY_COUNT_WARN = 60000;
    /**
     * Truncates and replaces any existing content at path. Calling sync on the file descriptor
     * before close makes the bytes durable on the device, not just in OS buffers, by the time the
     * method returns.
     */
    public  static void atomicWriteFile(String path,byte[] content) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(path);
        fos.write(content);
        fos.flush();
        fos.getFD().sync();
        fos.close();
    }
    public static String getFileName(String path)
    {
        // Takes everything after the last '/', so "/a/b.png" gives "b.png". With no slash,
        // lastIndexOf gives -1 and the whole path comes back; a trailing slash gives an empty
        // string.
        return path.substring(path.lastIndexOf('/')+1);
    }
    public static boolean fileExists(String path)
    {
        return new File(path).exists();
    }
    private static final String TAG = "FileUtils";
    /**
     * Set after initObbFileHandleInternal returns, even when the open failed and was only logged.
     * The archive is therefore tried at most once while this class stays loaded.
     */
    private static volatile boolean obbHandleInit;
    /**
     * Synchronized so that concurrent callers wait for the first one to finish opening the archive
     * instead of opening it twice. Later calls return at once on the flag.
     */
    static public synchronized void initObbFileHandle()
    {
        if(obbHandleInit)
            return;
        Log.d(TAG, "initObbFileHandle start");
        initObbFileHandleInternal();
        obbHandleInit = true;
        Log.d(TAG, "initObbFileHandle end");
    }

    /**
     * Initializes ApkAssetManager with the main activity, then the obb handle.
     * fileExistsInApkOrObb does the same pair with a context supplied by the caller.
     */
    static public void initApkObbFileHandle()
    {
        ApkAssetManager.getInstance().init(MainActivityHolder.ACTIVITY);
        initObbFileHandle();
    }

    /**
     * When obb is enabled, opens the file at the ObbUpdateHelper path into
     * Cocos2dxHelper.obbAssetManager and logs the time taken, the entry count and an estimated
     * cache size. The field is assigned only if the ZipResourceFile constructor succeeds. An
     * IOException leaves it as it was, which is why fileExistsInApkOrObb checks it for null.
     */
    private static void initObbFileHandleInternal()
    {
        if(MetaInfo.isObbEnable())
        {
            String obbFilePath = ObbUpdateHelper.getInstance().getObbFilesPath();
            Log.d(TAG, "initObbFileHandle obbPath:"+obbFilePath);
            long t0 = System.currentTimeMillis();
            long heapBefore = PerformanceLogger.heapUsed();
            try {
                Cocos2dxHelper.obbAssetManager = new ZipResourceFile(obbFilePath);
                Set<String> keys = Cocos2dxHelper.obbAssetManager.getAllFilesMap().keySet();
                // Sum of the key lengths in chars. It feeds the cache-size estimate together with
                // the entry count and the hash table capacity.
                long keyBytes = 0;
                for(String s : keys)
                    keyBytes += s.length();
                int entryCount = keys.size();
                if(entryCount >= OBB_ENTRY_COUNT_WARN){
                    BuglyManager.Logger.e(TAG, "obb entryCount=" + entryCount
                            + " approaching ZipResourceFile 16bit limit 65535, entries beyond it are silently invisible to java side, path="
                            + obbFilePath);
                }
                PerformanceLogger.logPerf("initObbFileHandle total=" + (System.currentTimeMillis() - t0)
                        + "ms entryCount=" + entryCount
                        + " cacheBytes~" + PerformanceLogger.estimateStringCacheBytes(
                                entryCount, keyBytes, PerformanceLogger.hashTableCapacity(entryCount), 72)
                        + " heapUsedDelta=" + PerformanceLogger.heapDelta(heapBefore)
                        + " path=" + obbFilePath);
            } catch (IOException e) {
                e.printStackTrace();
                BuglyManager.Logger.e(TAG,"can't open obb path "+obbFilePath,e);
            }
        }
        else
            PerformanceLogger.logPerf("initObbFileHandle skip=obbDisabled");
    }

    /**
     * Returns the shared archive after making sure an open was attempted. It may be null, because
     * this class sets the field only on a successful open.
     */
    static public ZipResourceFile ensureObbFileManager()
    {
        FileUtils.initObbFileHandle();
        return Cocos2dxHelper.obbAssetManager;
    }

    /**
     * Looks in the APK assets first and then in the obb archive. Both are initialized on every
     * call; the obb open is skipped after the first call because of its flag.
     */
    static public boolean fileExistsInApkOrObb(Context context, String filePath)
    {
        ApkAssetManager.getInstance().init(context);
        FileUtils.initObbFileHandle();

        if(ApkAssetManager.getInstance().contains(filePath))
            return true;

        if(Cocos2dxHelper.obbAssetManager!=null&& Cocos2dxHelper.obbAssetManager.isFileExist(filePath))
            return true;
        return false;
    }

    /**
     * Succeeds when the path already exists or mkdirs creates it. An existing plain file at that
     * path also passes exists(), so no exception is thrown for it.
     */
    public static void ensureFolder(File folder) throws IOException
    {
        if(!folder.exists()&&!folder.mkdirs())
        {
                throw  new IOException("Unable to mkdirs for "+folder.getAbsolutePath());
        }
    }
    public static void ensureFolder(String dir) throws IOException
    {
        ensureFolder(new File(dir));
    }
    /**
     * Uses the commons-io overload that takes no charset, so the bytes are decoded with the
     * platform default charset. The String overload below and writeStringToFile behave the same
     * way.
     */
    public static String readFileToString(File file) throws IOException
    {
        return org.apache.commons.io.FileUtils.readFileToString(file);
    }
    public static String readFileToString(String file) throws IOException
    {
        return org.apache.commons.io.FileUtils.readFileToString(new File(file));
    }
    public static byte[] readFileToBytes(String file) throws IOException
    {
        FileInputStream fin = new FileInputStream(file);
        byte[] buffer = new byte[fin.available()];
        fin.read(buffer);
        fin.close();
        return buffer;
    }
    public static void writeStringToFile(File file, String data) throws IOException
    {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data);
    }

    /**
     * Removes a file or an empty directory. A missing path does nothing, and whether the delete
     * succeeded is not reported.
     */
    public static void delete(String file)
    {
        File f = new File(file);
        if (f.exists())
        {
            f.delete();
        }
    }
    /**
     * Recursively removes f. Files are deleted directly; a directory is deleted after its
     * children, so its own delete sees it empty. If listFiles returns null or an empty array, the
     * directory itself is deleted straight away. A path that is neither a file nor a directory,
     * such as a missing one, is left alone.
     */
    public static void deleteFile(File f) {
        if (f.isFile()) {
            f.delete();
            return;
        }
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null || files.length == 0) {
                f.delete();
                return;
            }
            for(int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            f.delete();
        }
    }
    public static void copyFile(String fromFile,String toFile) throws IOException
    {
        try (FileInputStream fin = new FileInputStream(fromFile);
             FileOutputStream fos = new FileOutputStream(toFile)) {
            // Copies in 1 KB chunks. FileInputStream.read with a non-empty buffer returns at least
            // one byte or -1, so the loop stops only at end of file.
            byte[] buffer = new byte[1024];
            int readCount;
            // Failures are printed and thrown on, so the caller can tell a partial copy from
            // success.
            while ((readCount = fin.read(buffer)) > 0)
            {
                fos.write(buffer, 0, readCount);
            }
            fin.close();
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Streams the file through MD5 in 4 KB chunks, so memory use stays the same for large files,
     * and returns the digest as hex. The finally block closes the stream even when reading throws.
     * The callers compare with equalsIgnoreCase, so the case of the hex digits does not matter.
     */
    public static String getFileMd5(File file) throws NoSuchAlgorithmException, IOException
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream fin = new FileInputStream(file);
        int READ_BUFFER_SIZE = 1024*4;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            int readLen;
            while ((readLen = fin.read(buffer)) > 0)
            {
                digest.update(buffer, 0, readLen);
            }
            return StringUtils.toHexString(digest.digest());
        }
        finally
        {
            fin.close();
        }
    }
    /**
     * Splits str at each occurrence of deli, keeps empty pieces and always returns at least one
     * element. With ".", "a.b..c" gives [a, b, "", c], "a." gives [a, ""] and "" gives [""]. The
     * scan resumes one char after each match, which equals the length of the single-char "." that
     * this file passes.
     */
    public static List<String> explode(String deli,String str)
    {
        List<String> list = new ArrayList<String>();
        int startIndex = 0;
        while (true)
        {
            int index = str.indexOf(deli, startIndex);
            if(index>=0)
            {
                list.add(str.substring(startIndex,index));
                startIndex = index+1;
            }
            else
            {
                list.add(str.substring(startIndex));
                break;
            }
        }
        return list;
    }
    /**
     * Reads the hash from the name piece at position, counting from the end (1 is the last piece),
     * and compares it with the content hash ignoring case. For "img.<md5>.png" at position 2 the
     * pieces are [img, <md5>, png], and the middle one is compared. A name with fewer pieces than
     * position returns false without hashing the file.
     */
    static boolean checkFileMd5(File file,int position) throws NoSuchAlgorithmException ,IOException
    {
        List<String> parts = explode(".",file.getName());
        if(parts.size()<position)
            return false;
        String md5FromName = parts.get(parts.size() - position);
        String md5FromFile = getFileMd5(file);
        return md5FromName.equalsIgnoreCase(md5FromFile);
    }
    /**
     * Result of checkFileMd5B: the hash taken from the name, the hash of the contents (null if
     * hashing failed), and whether the two match.
     */
    public static class Md5CheckResult
    {
        boolean isEqual = false;
        String fileNameMd5;
        String fileMd5;
    }
    /**
     * Works like checkFileMd5 but returns null instead of false when the name has too few pieces
     * or the chosen piece is not 32 chars long, the length of a hex MD5. Hashing errors are
     * printed and swallowed: fileMd5 stays null, and equalsIgnoreCase(null) returns false, so
     * isEqual ends up false.
     */
    private static Md5CheckResult checkFileMd5B(File file,int position)
    {
        List<String> parts = explode(".",file.getName());
        if(parts.size()<position)
            return null;
        String md5FromName = parts.get(parts.size() - position);
        if(md5FromName.length()!=32)
            return null;
        String md5FromFile = null;
        Md5CheckResult md5CheckResult = new Md5CheckResult();
        try {
            md5FromFile = getFileMd5(file);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean checkResult = md5FromName.equalsIgnoreCase(md5FromFile);
        md5CheckResult.isEqual = checkResult;
        md5CheckResult.fileNameMd5 = md5FromName;
        md5CheckResult.fileMd5 = md5FromFile;
        return md5CheckResult;
    }
    public static Md5CheckResult checkFileMd5B(File file)
    {
        return checkFileMd5B(file,2);
    }
    public static boolean checkFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        return checkFileMd5(file,2);
    }

    /**
     * Position 3 skips one more trailing piece, so in a name like "img.<md5>.png.tmp" the hash is
     * third from the end.
     */
    public static boolean checkTmpFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        return checkFileMd5(file,3);
    }

    /**
     * 检查文件内存在头、尾内容md5是否正确
     * @param file 需要进行检查的文件
     * @param needFileSize 文件大小
     * @param needHeadMd5 待检查的头文件内容 md5， 头文件是指前一 MB 的内容 md5
     * @param needTailMd5 待检查的尾文件内容 md5， 尾文件是指后一 MB 的内容 md5
     * */
    public static void checkFileMd5HeadTail(File file, long needFileSize, String needHeadMd5, String needTailMd5) throws IOException, NoSuchAlgorithmException {
        // The size is checked first, so a file of the wrong length fails before any hashing. Every
        // mismatch is reported by throwing an unchecked RuntimeException, not by a return value,
        // so callers must catch it.
        long fileSize = file.length();
        if(fileSize != needFileSize){
            throw new RuntimeException("file size not match, needSize:" + needFileSize + ",get:" + fileSize);
        }
        // 1 MB, or the whole file when it is smaller. For a 300 KB file the head and tail windows
        // are both the full file, so both hashes cover the same bytes.
        int readSize = (int)Math.min(1024 * 1024, needFileSize);
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        byte[] buf = new byte[readSize];

        randomAccessFile.read(buf, 0, readSize);
        String headMd5 = MD5Helper.getMD5OfBytes(buf);
        // Seeking to length minus readSize makes the tail window end at the last byte. The buffer
        // is reused, so headMd5 has to be computed before this read overwrites it.
        randomAccessFile.seek(file.length() - readSize);
        randomAccessFile.read(buf, 0, readSize);
        randomAccessFile.close();
        String tailMd5 = MD5Helper.getMD5OfBytes(buf);

        String msg = String.format("dump head tail md5 ,needHeadMd5:%s,get:%s ,needTailMd5:%s,get:%s", needHeadMd5, headMd5, needTailMd5, tailMd5);
        Log.i(TAG, msg);
        if(!headMd5.equalsIgnoreCase(needHeadMd5) || !tailMd5.equalsIgnoreCase(needTailMd5)) {
            throw new RuntimeException("md5 not match " + msg);
        }
    }

    /**
     * Does nothing for an empty path or when no activity is registered. Below Android Q it
     * requires WRITE_EXTERNAL_STORAGE, and without it shows a toast on the UI thread and returns;
     * from Q on, the insert goes ahead without that check. The MediaStore insert runs on a new
     * background thread and errors are only printed, so the caller gets no result.
     */
    public static void saveImageToGallary(final String picPath){
      if(picPath==null||picPath.length()<=0) return;
      final Activity activity = ApplicationActivity.mActivity;
      if(activity==null) return;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
              !HePermissionManager.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override public void run() {
              Toast.makeText(activity, R.string.needGamePermission, Toast.LENGTH_LONG).show();
            }
          });
          return;
        }
      new Thread(new Runnable() {
        @Override public void run() {
                try {
                String filename = picPath.substring(picPath.lastIndexOf('/')+1);
                MediaStore.Images.Media.insertImage(activity.getContentResolver(),picPath,filename,"");
                // After the insert, sends ACTION_MEDIA_MOUNTED for the external storage root. Any
                // exception from this call is caught below, like those from the insert.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+Environment.getExternalStorageDirectory())));
                } catch (FileNotFoundException e) {
                e.printStackTrace();
                }catch (Exception e){
                e.printStackTrace();
                }
                }
      }).start();
    }

    /**
     * Merges fromDir into toDir recursively and then deletes fromDir. A file whose name already
     * exists in the target is deleted from the source instead of being moved, so the copy in toDir
     * is kept. A missing fromDir returns quietly. The final delete removes fromDir only if it
     * ended up empty, and its result is not checked.
     */
    public static void moveDir(String fromDir, String toDir) throws IOException {
        File from = new File(fromDir);
        if(!from.exists()){
            return;
        }

        File to = new File(toDir);
        to.mkdirs();

        File[] children = from.listFiles();
        if(children != null && children.length > 0) {
            for(File f : children) {
                String fromPath = fromDir + "/" + f.getName();
                String toPath = toDir + "/" + f.getName();
                if(f.isDirectory()) {
                    moveDir(fromPath, toPath);
                } else {
                    File toFile = new File(toPath);
                    if(toFile.exists()) {
                        f.delete();
                    } else {
                        // createDestDir is false because to was created above. commons-io throws
                        // an IOException if that directory is missing.
                        org.apache.commons.io.FileUtils.moveFileToDirectory(f, to, false);
                    }
                }
            }
        }

        from.delete();
    }

    /**
     * Returns true when the path is gone afterwards, including when it never existed.
     */
    public static boolean removeDir(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                // File.delete removes only a file or an empty directory, so deleteFile removes the
                // children first. False comes back when anything is left or an exception is thrown.
                deleteFile(file);
                if (file.exists()) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Extracts every entry of src under zipDir, creating directories as needed and overwriting
     * existing files. An entry that fails the name check stops extraction with a RuntimeException,
     * and entries already written stay on disk.
     */
    public static void unzipFileToDir(File src, File zipDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[1024 * 8];
            while ((entry = zis.getNextEntry()) != null) {
                // A name such as "a/../../x" would resolve outside zipDir through new File(zipDir,
                // name), so any name containing "../" is rejected.
                if(entry.getName().contains("../")) {
                    throw new RuntimeException("\u53d1\u73b0\u4e0d\u5b89\u5168\u7684zip\u6587\u4ef6\u89e3\u538b\u8def\u5f84");
                }
                File fileToExtract  = new File(zipDir, entry.getName());
                // A directory entry needs itself created, and a file entry needs its parent,
                // because an archive need not list directories as separate entries.
                File dir = entry.isDirectory() ? fileToExtract : fileToExtract.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream fos = new FileOutputStream(fileToExtract );
                try {
                    int size;
                    // zis.read returns -1 at the end of the current entry, not of the whole
                    // archive, so each pass of this loop writes exactly one entry.
                    while ((size = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, size);
                    }
                } finally {
                    fos.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Returns true only when the stream parses as well-formed XML. The handler is null, so nothing
     * is collected and the parse itself is the check. Parse, configuration and I/O errors are
     * printed and give false.
     */
    public static boolean checkIsValidXml(InputStream inputStream) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // don't resolve external entities; ignored where the parser doesn't support these features
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(inputStream), (DefaultHandler) null);
            return true;
        } catch (SAXException | ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
