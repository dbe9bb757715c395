/*
 * Serves a dynamic resource config named by its own MD5, together with a config answer that points
 * to it. It launches with consent, waits for the game, then inspects what the start left in
 * files/resConfig. The APK config's name comes from the resolutions asset, and its unchanged copy
 * must hash to the MD5 in that name. The test then checks the update request's query, that the
 * review flag dropped and maxLv was saved, that the merged config holds both the APK's modules and
 * the dynamic one, and that resloc.config and the native reload name the dynamic file.
 */
package com.misarel.happyfish;

import android.content.Context;

import com.misarel.poseidon.FirstRequestDataHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 3, resource bootstrap: the resolution's config is taken from the APK's assets and checked
 * against the MD5 in its name; the dynamic-update request reaches the server and its answer is
 * applied: the review flag and level taken, the dynamic config fetched, checked and merged (here
 * a module whose files need no download, so the game follows without the update question).
 */
public class ResourceBootstrapTest extends AppTest {
    /**
     * One module whose only file is listed under resources with its size and hashed path, so the
     * merge has something to add.
     */
    static final String DYNAMIC = "<resloc resolutions=\"1280x720\" baseUrl=\"http://127.0.0.1:18080/cdn\">"
            + "<modules resVer=\"7\"><module name=\"fish\" files=\"fish.txt\"/></modules><resources>"
            + "<file name=\"fish.txt\" path=\"assets/ui/fish.c9070bbfbe83522f7a54ed3ad9267e2b.txt\" size=\"17\"/>"
            + "</resources></resloc>";

    @Test
    public void apkConfigIsCheckedAndTheAnswerApplied() throws Exception {
        byte[] dynamic = DYNAMIC.getBytes(StandardCharsets.UTF_8);
        // Naming the file resloc_fish.<md5>.xml lets the program check the download against its
        // name; any changed byte would not match.
        String dynamicName = "resloc_fish." + md5(dynamic) + ".xml";
        Files.write(new File(www, "resources/" + dynamicName).toPath(), dynamic);
        // maxLv 42 is read back from the SP preferences below, and packageAuditing false is what
        // clears the review flag.
        Files.write(new File(www, "resloc/config").toPath(), ("{\"url\":\"" + dynamicName
                + "\",\"silence\":false,\"maxLv\":42,\"newUserLv\":15,\"packageAuditing\":false}").getBytes());
        // The review flag starts true, so the false read later shows the answer was applied.
        assertTrue(FirstRequestDataHolder.isInReview());
        consentStored();
        MainActivity activity = launch();
        waitForGame();

        Context app = RuntimeEnvironment.getApplication();
        String resolutions;
        try (InputStream in = app.getAssets().open("resConfig/resolutions")) {
            resolutions = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // Everything after the first space is taken as the config's file name; with no space,
        // indexOf gives -1 and the whole text is taken.
        String apkConfigName = resolutions.substring(resolutions.indexOf(' ') + 1);
        File resConfig = new File(app.getFilesDir(), "resConfig");
        byte[] apkConfig = Files.readAllBytes(new File(resConfig, apkConfigName + ".noChange").toPath());
        // The second dot-separated part of the name is the expected hash: a name a.b.c gives b.
        assertEquals(apkConfigName.split("\\.")[1], md5(apkConfig));

        String request = server.requests.stream().filter(r -> r.startsWith("GET /resloc/")).findFirst().orElse("none");
        assertTrue(request, request.startsWith("GET /resloc/config?pkg=com.misarel.happyfishandroidcns&"));
        assertTrue(request, request.contains("&platform=cn&") && request.contains("&resVer=1&"));
        // The expected soMd5 is the second dot-separated part of a libhappyfish. file name found
        // in target/native.
        assertTrue(request, request.contains("&soMd5=" + new File("target/native").list((d, n) -> n.startsWith("libhappyfish."))[0].split("\\.")[1] + "&"));

        assertFalse(FirstRequestDataHolder.isInReview());
        assertEquals(42, app.getSharedPreferences("SP", Context.MODE_PRIVATE).getInt("resConfigMaxLv", 0));
        String merged = new String(Files.readAllBytes(new File(resConfig, apkConfigName).toPath()), StandardCharsets.UTF_8);
        // start.lua comes from the APK config and fish from the dynamic one, so finding both
        // proves a merge rather than a replacement.
        assertTrue(merged, merged.contains("resVer=\"7\"") && merged.contains("name=\"fish\"")
                && merged.contains("name=\"start.lua\""));
        String link = new String(Files.readAllBytes(new File(resConfig, "resloc.config").toPath()), StandardCharsets.UTF_8);
        // The commas around the name make it match one whole field of resloc.config.
        assertTrue(link, link.contains("," + dynamicName + ","));
        // The first native reload must already name the dynamic file.
        assertTrue(nativeCalls("reloadNativeConfig").get(0).contains(dynamicName));
    }

    static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores leading zeros, so a digest whose
        // first byte is 0x00 still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
