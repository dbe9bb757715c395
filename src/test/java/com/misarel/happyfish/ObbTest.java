/*
 * Runs the OBB path end to end against the local server. The first test turns OBB on by reflection
 * and binds ObbDownloadService the way the system would. It launches and moves the main looper's
 * clock until the game view appears, then checks the download request, the file, the native path
 * call, a read through the OBB and the DC update steps. Flipping one bit of the file must then
 * fail checkObbIsFull. The second test checks that a service whose download failed follows a new
 * download to success.
 */
package com.misarel.happyfish;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.misarel.happyfish.obbUpdate.ObbDownloadService;
import com.misarel.happyfish.obbUpdate.ObbUpdateHelper;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.MetaInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6, OBB data: with OBB on, the splash finds no complete OBB and the update screen downloads
 * it through ObbDownloadService and checks it in full (the "unzip" step) against obbConfig.xml;
 * the game view hands its path to the native side and reads assets from it. A changed OBB no
 * longer passes the check.
 */
public class ObbTest extends AppTest {
    @Test
    public void obbIsDownloadedCheckedAndRead() throws Exception {
        // This build has useGooglePlayExpansion off and no launch setting for it: turn it on as a
        // build with it set would have it.
        Field obb = MetaInfo.class.getDeclaredField("sObbEnable");
        obb.setAccessible(true);
        obb.setBoolean(null, true);
        // The system's part of bindService: the service created and its binder handed over.
        Application app = RuntimeEnvironment.getApplication();
        ObbDownloadService service = Robolectric.buildService(ObbDownloadService.class).create().get();
        // bindService returns this binder for the component, so the update screen talks to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloadService.class),
                service.onBind(new Intent(app, ObbDownloadService.class)));
        // The resource config in www must exist before launch, because the splash reads it.
        Files.write(new File(www, "resloc/config").toPath(), "{\"url\":\"none\",\"silence\":false,\"maxLv\":130}".getBytes());
        consentStored();
        launch();
        // The update screen polls the download every 500 ms: let the main looper's clock run.
        waitFor("the game view", () -> {
            // 100 ms per poll lets the 500 ms poll of the update screen run about every fifth
            // pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen() instanceof ApplicationActivity;
        });

        String path = ObbUpdateHelper.getInstance().getObbFilesPath();
        // The file name is built from the version and package, so a different name would mean a
        // different build setting.
        assertTrue(server.requests.contains("GET /obb/main.1.com.misarel.happyfishandroidcns.obb"));
        assertTrue(new File(path).exists());
        assertEquals("[native] Cocos2dxHelper.nativeSetObbPath(" + path + ")", nativeCalls("nativeSetObbPath").get(0));
        // The file exists only inside the OBB, so a true answer shows the OBB is being read.
        assertTrue(FileUtils.fileExistsInApkOrObb(app, "obbdata/probe.txt"));
        waitFor("the update steps posted", () -> {
            try {
                String dc = String.join("", posted("/dc/collect"));
                return dc.contains("\"t2\":\"msg_downloadSucc\"") && dc.contains("\"t2\":\"msg_unzipSucc\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        assertTrue(ObbUpdateHelper.getInstance().checkObbIsFull());
        byte[] changed = Files.readAllBytes(new File(path).toPath());
        // Flipping the lowest bit of the last byte keeps the size but changes the content, so only
        // a full check catches it.
        changed[changed.length - 1] ^= 1;
        Files.write(new File(path).toPath(), changed);
        assertFalse(ObbUpdateHelper.getInstance().checkObbIsFull());
        assertTrue(ObbUpdateHelper.getInstance().checkObbCorrectAndReturnErrorMsg().startsWith("obb check failed"));
    }

    @Test
    public void downloadAfterAFailedOneIsFollowedAnew() throws Exception {
        ObbDownloadService service = Robolectric.buildService(ObbDownloadService.class).create().get();
        String file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "main.obb").getPath();
        // This path is not served, so the first download fails and sets an error message.
        service.download("http://127.0.0.1:18080/obb/none.obb", file);
        waitFor("the failed download", () -> service.getErrorMsg().startsWith("download failed"));
        // Same service and target file: state from the failed run must not stop the new download.
        service.download("http://127.0.0.1:18080/obb/main.1.com.misarel.happyfishandroidcns.obb", file);
        waitFor("the second download", service::isFinish);
        // The error message is the failure text, so a failed assertion shows why.
        assertTrue(service.getErrorMsg(), service.isSuccess());
    }
}
