package com.misarel.happyfish;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

/** What the tests of the game's calls share: the game entered with the consent stored. */
public abstract class GameTest extends AppTest {
    /** Launches into the game view (no update due), DC sending every second. */
    protected MainActivity startGame() throws Exception {
        Files.write(new File(www, "resloc/config").toPath(), "{\"url\":\"none\",\"silence\":false,\"maxLv\":130}".getBytes());
        consentStored();
        Bundle extras = new Bundle();
        extras.putInt("DCSendInterval", 1);
        MainActivity activity = launch(extras);
        waitForGame();
        return activity;
    }

    /** Whether what was posted to this path of the stand-in server contains the text. */
    protected boolean postedContains(String path, String text) {
        try {
            return posted(path).toString().contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
