/*
 * Hands the context and Uri straight to FileUtils.getPath and returns its result unchanged, so
 * callers here get exactly what that returns.
 */
package com.atlassian.jconnect.droid.activity;

import android.content.Context;
import android.net.Uri;

import com.misarel.webview.FileUtils;

/**
 * Path of a picked image Uri, including the document Uris that pickers return since KitKat. The
 * work is done by the web portal's FileUtils.getPath, which does the same job.
 */
public class GetPathFromUri4kitkat {
	public static String getPath(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}
}
