/*
 * Sends offerwall calls from the game and checks the native answers in the order they arrive. A
 * product id that names no controller gets no answer. tapjoy_pearl_100 reaches the Tapjoy
 * controller, which answers false and then true once the offerwall is made available.
 * initOfferWallWithUserId passes the user id to Tapjoy and to OfferwallManager.
 */
package com.misarel.happyfish;

import com.tapjoy.Tapjoy;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Job 7, the offerwall: CallOfferWall reaches the offerwall controller whose name the product id
 * holds (this build's Tapjoy controller, which the manager loads); its answer reaches the game as
 * nativeCallOfferWallRes. The user id from initOfferWallWithUserId reaches the controller.
 */
public class OfferwallTest extends GameCallTest {
    @Test
    public void offerwallCallAndUserId() throws Exception {
        game();
        ApplicationActivity.CallOfferWall("popcorn_gold");
        glDone();
        // popcorn_gold names no controller, so nothing reaches native.
        assertEquals(List.of(), nativeCalls("nativeCallOfferWallRes"));

        ApplicationActivity.CallOfferWall("tapjoy_pearl_100");
        glDone();
        // No offerwall is available yet, so the controller answers false.
        assertEquals(List.of("[native] OfferwallManager.nativeCallOfferWallRes(false)"), nativeCalls("nativeCallOfferWallRes"));

        Tapjoy.setTestOfferwallAvailable(true);
        ApplicationActivity.CallOfferWall("tapjoy_pearl_100");
        glDone();
        assertEquals(List.of("[native] OfferwallManager.nativeCallOfferWallRes(false)",
                "[native] OfferwallManager.nativeCallOfferWallRes(true)"), nativeCalls("nativeCallOfferWallRes"));

        ApplicationActivity.initOfferWallWithUserId("tapjoy_pearl_100", "u-9001");
        // The user id is set on the main looper, so idle() runs it before the checks.
        idle();
        assertEquals("u-9001", Tapjoy.getUserID());
        assertEquals("u-9001", OfferwallManager.getInstance().getGameUserId());
    }
}
