package com.misarel.poseidon;

import com.misarel.happyfish.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    ZipFile zipFile = null;

    public ZipExtractor(final String zipFileName) throws IOException {
        zipFile = new ZipFile(new File(zipFileName));
    }

    public int size() {
        return zipFile.size();
    }

    /**
     * Throws when fileName, after canonical resolution of "..", symlinks and separators, points
     * outside outputFolder. A path equal to the folder itself is accepted.
     */
    private static void ensureInsideFolder(final String outputFolder, final String fileName) throws IOException {
        final String basePath = new File(outputFolder + File.separator).getCanonicalPath();
        final String targetPath = new File(outputFolder + File.separator + fileName).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2" from passing as inside
        // "/data/out". A canonical root path already ends with it, so it is not added twice.
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry " + fileName + " is outside of " + outputFolder);
        }
    }

    private ZipEntry getEntry(final String fileName) throws FileNotFoundException {
        final ZipEntry zipEntry = zipFile.getEntry(fileName);
        if (zipEntry == null) {
            throw new FileNotFoundException("Entry " + fileName + " not found in " + zipFile.getName());
        }

        return zipEntry;
    }

    void extractFile(final ZipEntry zipEntry, final String output) throws IOException {
        final byte buf[] = new byte[4096];
        int byteRead = 0;

        final InputStream is = zipFile.getInputStream(zipEntry);
        FileOutputStream fos = new FileOutputStream(output + ".tmp");
        try {
            // read returns -1 only at end of stream, so a zero-byte read writes nothing and the
            // loop goes on.
            while ((byteRead = is.read(buf)) >= 0) {
                fos.write(buf, 0, byteRead);
            }
            fos.flush();
            // The data is forced to disk before the rename, so the final name never refers to a
            // partly written file.
            fos.getFD().sync();
            fos.close();
            // Cleared so the finally block does not close the stream a second time.
            fos = null;
            // Output is written under a ".tmp" name and renamed only once complete; an interrupted
            // extraction leaves only the temp file.
            new File(output + ".tmp").renameTo(new File(output));
        } finally {
            try {
                is.close();
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                LogUtils.e("", e);
            }
        }
    }

    public void extractFile(final String fileName, final String output) throws IOException {
        final ZipEntry zipEntry = getEntry(fileName);
        extractFile(zipEntry, output);
    }

    public static void extractAllFile(final String zipFileName, final String outputFolder) throws IOException {
        final ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFileName));
        while (true) {
            final ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry == null) {
                break;
            }
            String fileName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory entry names end with "/", and that last character is dropped before
                // the path is built.
                fileName = fileName.substring(0, fileName.length() - 1);
                ensureInsideFolder(outputFolder, fileName);
                final File f = new File(outputFolder + File.separator + fileName);
                f.mkdirs();
            } else {

                ensureInsideFolder(outputFolder, fileName);
                final String descFileName = outputFolder + File.separator + fileName;
                final File file = new File(descFileName);
                // A file that already exists is kept as is. Its entry data is left unread, and
                // getNextEntry moves past it.
                if (!file.exists()) {
                    // An archive need not list a file's folders as entries of their own.
                    FileUtils.ensureFolder(file.getParentFile());
                    final FileOutputStream fileOutputStream = new FileOutputStream(descFileName + ".tmp");
                    final byte[] buffer = new byte[1024 * 4];
                    int byteRead = 0;
                    while ((byteRead = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteRead);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.getFD().sync();
                    fileOutputStream.close();
                    new File(descFileName + ".tmp").renameTo(file);
                }
            }
        }
        zipInputStream.close();
    }

    public static void extractAllFile(final String zipFileName, final String outputFolder, final List<String> ignoreStrList) throws IOException {
        final ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFileName));
        while (true) {
            final ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry == null) {
                break;
            }
            String fileName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                fileName = fileName.substring(0, fileName.length() - 1);
                ensureInsideFolder(outputFolder, fileName);
                final File f = new File(outputFolder + File.separator + fileName);
                f.mkdirs();
            } else {
                boolean ignored = false;
                // This is a substring match anywhere in the entry path, not just the file name. A
                // matching entry is skipped entirely.
                for (String str : ignoreStrList) {
                    if (fileName.contains(str)) {
                        ignored = true;
                        break;
                    }
                }
                if (ignored) {
                    continue;
                }
                ensureInsideFolder(outputFolder, fileName);
                final String descFileName = outputFolder + File.separator + fileName;
                final File file = new File(descFileName);
                if (!file.exists()) {
                    FileUtils.ensureFolder(file.getParentFile());
                    final FileOutputStream fileOutputStream = new FileOutputStream(descFileName + ".tmp");
                    final byte[] buffer = new byte[1024 * 4];
                    int byteRead = 0;
                    while ((byteRead = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteRead);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.getFD().sync();
                    fileOutputStream.close();
                    new File(descFileName + ".tmp").renameTo(file);
                }
            }
        }
        zipInputStream.close();
    }

    /**
     * Keeps going after a failed entry and logs it. Returns false if any entry failed and true
     * otherwise, including for an empty list.
     */
    public boolean extractFileList(final List<String> fileList, final String targetFolder) {
        boolean ret = true;
        for (String fileName : fileList) {
            final String targetFileName = targetFolder + "/" + fileName;
            // The parent is everything before the last "/", e.g. "out/a/b.txt" gives "out/a", and
            // a name with no folder gives targetFolder.
            final String parentFolder = targetFileName.substring(0, targetFileName.lastIndexOf("/"));
            try {
                ensureInsideFolder(targetFolder, fileName);
                FileUtils.ensureFolder(parentFolder);
                extractFile(fileName, targetFileName);
            } catch (Exception e) {
                LogUtils.log("extractFileList, Unable to extract " + targetFileName);
                ret = false;
            }
        }
        return ret;
    }

    String extractFileToString(final ZipEntry zipEntry) throws IOException {
        final byte buf[] = new byte[4096];
        int byteRead = 0;

        final InputStream is = zipFile.getInputStream(zipEntry);
        try {
            // All bytes are collected first, so a character split between two chunks is decoded
            // whole, with the platform default charset.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((byteRead = is.read(buf)) >= 0) {
                bytes.write(buf, 0, byteRead);
            }
            return new String(bytes.toByteArray());
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                LogUtils.e("", e);
            }
        }
    }

    public String extractFileToString(final String fileName) throws IOException {
        final ZipEntry zipEntry = getEntry(fileName);
        return extractFileToString(zipEntry);
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
