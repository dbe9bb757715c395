// Stand-in for the X5 browser SDK's IX5WebChromeClient (com.tencent.smtt.export.external.interfaces):
// only the CustomViewCallback that EntryActivity's full-screen video code keeps.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
