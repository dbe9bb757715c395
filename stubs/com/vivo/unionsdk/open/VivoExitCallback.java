// Stand-in for the Vivo union SDK (com.vivo.unionsdk.open), written from the calls this project makes.
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitCancel();

    void onExitConfirm();
}
