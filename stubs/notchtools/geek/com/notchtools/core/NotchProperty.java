// Stand-in for NotchTools' NotchProperty (notchtools.geek.com.notchtools.core): what the notch
// helper found out about the screen cut-out. The stand-in device has no notch.
package notchtools.geek.com.notchtools.core;

public class NotchProperty {
    public boolean isNotch() {
        return false;
    }

    /** Height of the cut-out in pixels, 0 without a notch. */
    public int getNotchHeight() {
        return 0;
    }
}
