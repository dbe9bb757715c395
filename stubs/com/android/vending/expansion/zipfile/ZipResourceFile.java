// Stand-in for the APK expansion zip reader (com.android.vending.expansion.zipfile.ZipResourceFile):
// a working replacement over java.util.zip with only the members this project calls.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final HashMap<String, ZipEntry> mHashMap = new HashMap<String, ZipEntry>();

    /** Reads the entry names of the zip at zipFileName; the file is closed again afterwards. */
    public ZipResourceFile(String zipFileName) throws IOException {
        ZipFile zipFile = new ZipFile(zipFileName);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    mHashMap.put(entry.getName(), entry);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /** Every file entry of the zip, keyed by its path inside the zip. */
    public Map<String, ZipEntry> getAllFilesMap() {
        return Collections.unmodifiableMap(mHashMap);
    }

    public boolean isFileExist(String assetPath) {
        return mHashMap.containsKey(assetPath);
    }
}
