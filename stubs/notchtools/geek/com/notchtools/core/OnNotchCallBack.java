// Stand-in for NotchTools' OnNotchCallBack (notchtools.geek.com.notchtools.core): receives the
// notch facts once the helper has applied full screen.
package notchtools.geek.com.notchtools.core;

public interface OnNotchCallBack {
    void onNotchPropertyCallback(NotchProperty notchProperty);
}
