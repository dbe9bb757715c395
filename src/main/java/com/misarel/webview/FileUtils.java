/*
 * Resolves a Uri returned by a picker to a local path. Document Uris are handled first, by
 * provider authority. Other content Uris go to the MediaStore _data column through getDataColumn,
 * and file Uris give their path directly. Every branch returns null when no path can be derived.
 */
package com.misarel.webview;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked content Uri into a file-system path, for the pickers that hand back a Uri where a
 * file is wanted.
 */
public class FileUtils {

    /**
     * Handles file Uris, MediaStore-style content Uris (through their _data column) and the
     * document Uris of the external-storage, downloads and media providers. Null when the Uri
     * names no local file that can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document Uris are checked first because they also use the content scheme and would
        // otherwise reach the generic query below.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(authority)) {
                // For example "primary:DCIM/a.jpg" is DCIM/a.jpg on the primary shared storage.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
                }
                // Only the primary volume is mapped; other storage volumes return null.
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    // A "raw:" id already holds the file path after its four-character prefix.
                    return docId.substring(4);
                }
                try {
                    // A numeric id is appended to the public downloads Uri as its row id. A
                    // non-numeric id makes parseLong throw, and null is returned.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // For example "image:42" is row 42 of the images table.
                String[] split = docId.split(":", 2);
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // An id without a number after the type names no row, so null is returned.
                if (split.length < 2) {
                    return null;
                }
                // The row id goes in as a selection argument, not as text inside the selection
                // string.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Any other content Uri is queried directly for its _data column.
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read; an empty cursor gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Providers that do not expose the _data column give a negative index, and null is
                // returned.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            // Query failures, such as a missing read permission, are printed and end in null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including the early return inside the try
                // block.
                cursor.close();
            }
        }
        return null;
    }
}
