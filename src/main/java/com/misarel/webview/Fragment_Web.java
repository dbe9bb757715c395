package com.misarel.webview;

import androidx.fragment.app.Fragment;

/**
 * The fragment FragmentTabHost puts behind each tab. It shows nothing: the page lives in the one
 * WebView that EntryActivity keeps in webViewContainer.
 */
public class Fragment_Web extends Fragment {
}
