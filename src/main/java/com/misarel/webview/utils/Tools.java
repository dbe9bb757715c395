/*
 * isNullOrEmpty treats only null and zero-length text as empty, so whitespace-only strings, empty
 * collections and numbers all count as present.
 */
package com.misarel.webview.utils;

public class Tools {
    /** True for null and for an empty string; any other object counts as present. */
    public static boolean isNullOrEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        return obj instanceof CharSequence && ((CharSequence) obj).length() == 0;
    }
}
