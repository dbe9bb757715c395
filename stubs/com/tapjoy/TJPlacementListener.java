// Stand-in for the Tapjoy SDK's TJPlacementListener (com.tapjoy), written from the calls this project makes.
package com.tapjoy;

public interface TJPlacementListener {
    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);
}
