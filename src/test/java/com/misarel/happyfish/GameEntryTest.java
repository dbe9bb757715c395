/*
 * Checks that entering the game with no update due gets the game view fully set up. startGame from
 * InGameHost launches with DC sending every second. The test then reads the recorded native calls.
 * The config is reloaded once, the certificate check gets this package's SHA-1, and DC init goes
 * to the local collect URL. Last, it polls until the DC posts carry step 95.
 */
package com.misarel.happyfish;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 5, game entry (no update due): the base resources are checked, the native libraries loaded
 * and given the config, ApplicationActivity built through the engine stand-in; its onCreate runs
 * through: checkCert hands the certificate's SHA-1 to the native side, DC starts and step 95 is
 * posted (the launch setting DCSendInterval=1 makes DC send every second).
 */
public class GameEntryTest extends InGameHost {
    @Test
    public void gameViewIsBuiltAndSetUp() throws Exception {
        startGame();

        assertEquals(1, nativeCalls("reloadNativeConfig").size());
        Signature certificate = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
        // BigInteger drops leading zero bytes, so %040x pads back to the 40 hex digits of a
        // 20-byte SHA-1; a digest starting 0x0a would otherwise print as "a…".
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray())));
        assertEquals("[native] ApplicationActivity.nativeCheckCert(" + sha1 + ")", nativeCalls("nativeCheckCert").get(0));
        assertEquals(1, nativeCalls("init").size());
        assertTrue(nativeCalls("init").get(0).startsWith("[native] DCProcessor.init(http://127.0.0.1:18080/dc/collect, happyfish_cn,"));
        // DC sends on its own timer, so the test polls the collected posts rather than asserting
        // at once; a failed read becomes an AssertionError, since the lambda cannot throw checked
        // exceptions.
        waitFor("step 95 posted", () -> {
            try {
                return String.join("", posted("/dc/collect")).contains("\"step\":\"95\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
