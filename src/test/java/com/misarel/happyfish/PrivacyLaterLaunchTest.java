/*
 * Stores consent before launching, waits for the dynamic-update request as proof that the start
 * went past the policy step, then checks that no agree button is found in any dialog.
 */
package com.misarel.happyfish;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/** Job 2, a later launch: with the consent stored, no policy dialog; the start goes straight on. */
public class PrivacyLaterLaunchTest extends AppTest {
    @Test
    public void storedConsentGoesStraightOn() throws Exception {
        consentStored();
        launch();
        waitFor("the dynamic-update request", () -> server.requests.toString().contains("GET /resloc/config?"));
        assertNull(inDialog("btnPolicyAgree"));
    }
}
