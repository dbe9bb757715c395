/*
 * Two file utilities: one strips a trailing suffix by renaming the file on disk, the other lists
 * the names of files in a directory that end in a suffix, matched case-insensitively and joined
 * with "|".
 */
package com.misarel.happyfish.userConvertToCN;

import java.io.File;

public class FileHelper {
    /**
     * Returns false when the path lacks the suffix or the file is missing; otherwise it returns
     * the renameTo result. For example, "a.apk.downloading" with ".downloading" becomes "a.apk".
     */
    public static boolean cutOffSuffix(String path,String suffix) {
        if(!path.endsWith(suffix)) {
            return false;
        }
        File fromFile = new File(path);
        int dstLen = path.length()-suffix.length();
        if(fromFile.exists()) {
            File toFile = new File(path.substring(0,dstLen));
            return fromFile.renameTo(toFile);
        }
        return false;
    }
    public static String getSuffixFilesInDir(String path,String suffix) {
        File renameDir = new File(path);
        // The directory is created first so that listFiles returns an array even when the folder
        // did not yet exist.
        renameDir.mkdirs();
        File[] files = renameDir.listFiles();
        String result = "";
        suffix = suffix.toLowerCase();
        for(int i=0;i<files.length;++i) {
            if(files[i].isFile()) {
                String name = files[i].getName();
                if (name.trim().toLowerCase().endsWith(suffix)) {
                    result += name + "|";
                }
            }
        }
        // Drops the trailing separator, so "a.apk|b.apk|" becomes "a.apk|b.apk". With no match the
        // result stays "". Names are trimmed only for matching and are returned untrimmed.
        if(result.length()>1) {
            result = result.substring(0,result.length()-1);
        }
        return result;
    }
}
