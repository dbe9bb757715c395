/*
 * Drives StartupAnnouncementDialog's static setters the way the game does, then reads the shown
 * dialog's title and description views. The description is the added lines, each followed by a
 * newline, so two lines end with a trailing break. After close the title view is no longer found.
 * A second show after clearing holds only the new line, so lines do not carry over between
 * announcements.
 */
package com.misarel.happyfish;

import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Job 3: the game sets the startup announcement's title and lines and shows it; close closes it;
 * cleared lines are gone from the next one.
 */
public class StartupAnnouncementTest extends GameCallTest {
    @Test
    public void titleAndLinesAreShown() throws Exception {
        game();
        StartupAnnouncementDialog.setAnnouncementTitle("维护公告");
        // Cleared first so lines left from an earlier call cannot lead the list.
        StartupAnnouncementDialog.clearAnnoucementDescriptions();
        StartupAnnouncementDialog.addAnnoucementDescription("1. 今晚维护两小时");
        StartupAnnouncementDialog.addAnnoucementDescription("2. 维护后发放补偿");
        StartupAnnouncementDialog.showStartupAnnouncementDialog();
        idle();
        assertEquals("维护公告", ((TextView) inDialog("textViewTitle")).getText().toString());
        assertEquals("1. 今晚维护两小时\n2. 维护后发放补偿\n", ((TextView) inDialog("textViewDescription")).getText().toString());
        inDialog("btnClose").performClick();
        idle();
        assertNull(inDialog("textViewTitle"));

        // Without this clear the second announcement would still hold both earlier lines, ahead of
        // the new one.
        StartupAnnouncementDialog.clearAnnoucementDescriptions();
        StartupAnnouncementDialog.addAnnoucementDescription("维护已完成");
        StartupAnnouncementDialog.showStartupAnnouncementDialog();
        idle();
        assertEquals("维护已完成\n", ((TextView) inDialog("textViewDescription")).getText().toString());
    }
}
