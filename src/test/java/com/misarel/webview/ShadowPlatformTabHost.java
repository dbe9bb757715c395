package com.misarel.webview;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost as the platform has it. Robolectric's own shadow keeps tabs in a list of its own, never
 * selects the first tab that is added and leaves the tab bar empty; with this one the platform's
 * code runs.
 */
@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {
    /** TabHost.TabSpec as the platform has it (its indicator and content), for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }
}
