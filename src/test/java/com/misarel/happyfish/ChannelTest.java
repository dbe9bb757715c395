package com.misarel.happyfish;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.misarel.happyfish.config.StartupConfig;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** What the game view sets up for the channel: the advertising ids, and the channel's exit. */
public class ChannelTest extends SdkTest {
    private static Object stored(String name) throws Exception {
        Field field = StartupConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void advertisingIdsReachTheSettings() throws Exception {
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
        waitFor("the ids", () -> {
            try {
                return stored("sAAID") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("oaid-1", stored("sOAID"));
        assertEquals("vaid-1", stored("sVAID"));
    }

    @Test
    public void quitRunsTheVivoExit() throws Exception {
        game();
        ApplicationActivity.willQuitGame(0);
        assertEquals("[native] ApplicationActivity.quitGame()", awaitNative("quitGame", 1).get(0));
    }
}
