/*
 * Pins down the helpers the resource loader relies on, each test with its own files in the app's
 * files folder. The tests cover MD5 detection in file names, reading a resolutions list and
 * matching it to the screen height, and refusing broken configs. They also cover merging configs,
 * extracting zips, file copy and removal, and a ResourceDownloadDialog retry. The download test
 * names one file whose name carries the MD5 of its bytes and one already on disk. The first
 * attempt fails because the server lacks the file; once it is supplied, the retry must fetch it
 * and report success.
 */
package com.misarel.poseidon;

import android.content.DialogInterface;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.utils.MD5Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules the start rests on: which names carry an MD5, how the resolutions list is read and
 * matched to the screen, what a corrupt resource config does, how configs merge, how zips and
 * files are handled, and what a retry of the module download fetches.
 */
public class ResourceRulesTest extends AppTest {
    @Test
    public void md5InNames() {
        // A name counts as carrying an MD5 when a 32-digit lowercase hex part sits between dots
        // with a non-empty name before it. Uppercase digits, only 31 digits or an empty leading
        // part fail.
        assertTrue(ResourceLocator.isMD5File("libhappyfish.982aea773d8c5efab0f8326c87359e07.so"));
        assertTrue(ResourceLocator.isMD5File("a.b.0123456789abcdef0123456789abcdef.png"));
        assertFalse(ResourceLocator.isMD5File("libhappyfish.so"));
        assertFalse(ResourceLocator.isMD5File("x.0123456789ABCDEF0123456789ABCDEF.png"));
        assertFalse(ResourceLocator.isMD5File("x.0123456789abcdef0123456789abcde.png"));
        assertFalse(ResourceLocator.isMD5File(".0123456789abcdef0123456789abcdef.png"));
    }

    @Test
    public void resolutionsAreMatchedToTheScreenHeight() {
        // Each line reads "WIDTHxHEIGHT file". The pair's key is the resolution text and its value
        // the file name. A trailing newline adds no entry, and a last line without a newline is
        // still read.
        List<ResourceLocator.KeyValuePair> list = ResourceLocator.parseResolutionsString("960x640 small.xml\n1920x1080 big.xml\n");
        assertEquals(2, list.size());
        assertEquals("960x640", list.get(0).key);
        assertEquals("big.xml", list.get(1).value);
        // If the screen height were 1080, the first case lists 1079x1079 and 1920x1081 and gets
        // big.xml. The second lists 1x1080 and 1920x1081 and gets small.xml, the entry at exactly
        // the screen height.
        int height = MetaInfo.getResolutionHeight();
        assertEquals("big.xml", ResourceLocator.getMatchedResolution(
                ResourceLocator.parseResolutionsString((height - 1) + "x" + (height - 1) + " small.xml\n1920x" + (height + 1) + " big.xml")));
        assertEquals("small.xml", ResourceLocator.getMatchedResolution(
                ResourceLocator.parseResolutionsString("1x" + height + " small.xml\n1920x" + (height + 1) + " big.xml")));
        assertEquals(1, ResourceLocator.parseResolutionsString("1280x720 last.xml").size());
    }

    @Test
    public void aCorruptConfigIsDroppedWithTheConfigFolder() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "resConfig");
        folder.mkdirs();
        File config = new File(folder, "resloc.00000000000000000000000000000000.xml");
        // Unclosed XML makes parse return null and also deletes the whole resConfig folder, which
        // is why the folder is recreated below.
        Files.write(config.toPath(), "<resloc resolutions=\"1x1\"><modules>".getBytes());
        assertNull(ResourceLocationConfig.parse(config.getPath()));
        assertFalse(folder.exists());

        folder.mkdirs();
        // Well-formed XML without a baseUrl attribute is refused as well.
        Files.write(config.toPath(), "<resloc resolutions=\"1x1\"><modules/><resources/></resloc>".getBytes());
        assertNull("baseUrl is required", ResourceLocationConfig.parse(config.getPath()));
    }

    @Test
    public void aMergedConfigWithoutResVerKeepsTheFirstOnes() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File first = new File(folder, "first.xml");
        File second = new File(folder, "second.xml");
        // Only the first config sets resVer 3. Merging in a second one that has no resVer must
        // leave 3 in place rather than reset it.
        Files.write(first.toPath(), "<resloc resolutions=\"1x1\" baseUrl=\"u\"><modules resVer=\"3\"/><resources/></resloc>".getBytes());
        Files.write(second.toPath(), "<resloc resolutions=\"1x1\" baseUrl=\"u\"><modules/><resources/></resloc>".getBytes());
        ResourceLocationConfig config = ResourceLocationConfig.parse(first.getPath());
        ResourceLocationConfig.mergeWith(config, ResourceLocationConfig.parse(second.getPath()));
        assertEquals(3, config.getResVer());
    }

    @Test
    public void zipEntriesInFoldersAreExtractedAndReadWhole() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File zip = new File(folder, "t.zip");
        // Builds a long non-ASCII text, so a partial read or a split multi-byte character would
        // change the string that comes back.
        String text = new String(new char[2000]).replace("\0", "\u9c7c");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sub/t.txt"));
            out.write(text.getBytes());
        }
        // The zip lists no separate entry for sub, so extraction has to create that folder itself.
        ZipExtractor.extractAllFile(zip.getPath(), new File(folder, "out").getPath());
        assertTrue(new File(folder, "out/sub/t.txt").exists());
        ZipExtractor extractor = new ZipExtractor(zip.getPath());
        assertEquals(text, extractor.extractFileToString("sub/t.txt"));
        extractor.close();
    }

    @Test
    public void fileUtilsTellFailureFromSuccess() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "full");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
        // Copying a missing source throws IOException rather than returning quietly, and removeDir
        // on a non-empty folder returns true and removes it.
        assertThrows(IOException.class, () -> FileUtils.copyFile(dir + "/missing", dir + "/b.txt"));
        assertTrue(FileUtils.removeDir(dir.getPath()));
        assertFalse(dir.exists());
    }

    @Test
    public void aRetryFetchesAnEarlierFileThatFailed() throws Exception {
        byte[] data = "fish".getBytes();
        // The name carries the MD5 of "fish" between dots; b.txt has no MD5 part and is already on
        // disk with the same bytes.
        String name = "a." + MD5Helper.getMD5OfBytes(data) + ".txt";
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res");
        folder.mkdirs();
        Files.write(new File(folder, "b.txt").toPath(), data);
        File config = new File(folder, "config.xml");
        Files.write(config.toPath(), ("<resloc resolutions=\"1x1\" baseUrl=\"u\"><modules/><resources><file name=\"a\" path=\""
                + name + "\" size=\"4\"/><file name=\"b\" path=\"b.txt\" size=\"4\"/></resources></resloc>").getBytes());
        // The assets folder is this same folder, where the fetched file is expected to appear.
        ResourceLocationConfig.setAssetsFolder(folder.getPath());
        ResourceDownloadDialog dialog = new ResourceDownloadDialog(RuntimeEnvironment.getApplication(),
                ResourceLocationConfig.parse(config.getPath()).getAllFiles(), "http://127.0.0.1:18080/cdn", false, false);
        // A one-element array lets the anonymous callback record the outcome: "success", "cancel"
        // or the failure message.
        final String[] result = new String[1];
        dialog.setCallback(new ResourceDownloadDialog.ResourceDownloadResultCallback() {
            public boolean onSuccessBeforeWriteLinkCfg(ResourceLocationConfig c, ResourceLocator.ConfigSettings s) { return true; }
            public void onSuccess() { result[0] = "success"; }
            public void onFail(String errorMsg) { result[0] = errorMsg; }
            public void onCancel() { result[0] = "cancel"; }
        });
        dialog.show("", 8);
        // The positive button of the first prompt starts the download. It fails because the server
        // has no cdn file yet, and the dialog then puts up the retry question.
        dialog.getAlertingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the retry question", () -> dialog.getAlertingDialog() != null);

        // The file is served only now, so the retry must fetch the one that failed earlier.
        Files.write(new File(www, "cdn/" + name).toPath(), data);
        dialog.getAlertingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the result", () -> result[0] != null);
        assertEquals("success", result[0]);
        assertTrue(new File(folder, name).exists());
    }
}
