/*
 * Checks what the game view sets up for the channel. The three ids given by MdidSdkHelper's
 * IdSupplier end up in StartupConfig's static fields. ApplicationActivity.willQuitGame reaches the
 * native quitGame only once the Vivo exit is confirmed.
 */
package com.misarel.happyfish;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.misarel.happyfish.config.StartupConfig;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the game view sets up for the channel: the advertising ids, and the channel's exit. */
public class ChannelTest extends SdkTest {
    /** What StartupConfig keeps under this name (the ids have no reader in the program). */
    private static Object stored(String name) {
        // Reads a static field, hence field.get(null); an unknown name fails the test with
        // AssertionError.
        try {
            Field field = StartupConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void adIdsReachTheSettingsAndQuitGoesThroughVivosExit() throws Exception {
        // Installed before game() so the supplier is in place whenever the game view asks for the
        // ids.
        MdidSdkHelper.setIdSupplier(new IdSupplier() {
            public String getOAID() {
                return "oaid-1";
            }

            public String getVAID() {
                return "vaid-1";
            }

            public String getAAID() {
                return "aaid-1";
            }
        });
        game();
        // Only sAAID is polled; the OAID and VAID are checked once it has appeared.
        waitFor("the ids", () -> stored("sAAID") != null);
        assertEquals("oaid-1", stored("sOAID"));
        assertEquals("vaid-1", stored("sVAID"));

        VivoUnionSDK.setExitConfirmed(false);
        ApplicationActivity.willQuitGame(0);
        // After 500 ms with the exit refused, not a single quitGame line may have been printed.
        pass(500);
        assertTrue(nativeCalls("quitGame").isEmpty());
        VivoUnionSDK.setExitConfirmed(true);
        ApplicationActivity.willQuitGame(0);
        assertEquals("[native] ApplicationActivity.quitGame()", awaitNative("quitGame", 1).get(0));
    }
}
