/*
 * Checks that tapping Refuse ends the process with status 0, leaves the consent flag unset and
 * sends no request at all.
 */
package com.misarel.happyfish;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Job 2, "Refuse": the program quits, with nothing stored and nothing requested. */
public class PrivacyRefuseTest extends AppTest {
    @Test
    public void refuseQuits() throws Exception {
        launch();
        waitFor("the policy dialog", () -> inDialog("btnPolicyRefuse") != null);
        // The click itself must throw; the exception's message names the exit and its status.
        ExitException exit = assertThrows(ExitException.class, () -> inDialog("btnPolicyRefuse").performClick());
        assertEquals("exit 0", exit.getMessage());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("account_privacy", Context.MODE_PRIVATE)
                .getBoolean("isAgreePolicy", false));
        // An empty request list means that not even the update request that follows consent was
        // sent.
        assertTrue(server.requests.toString(), server.requests.isEmpty());
    }
}
