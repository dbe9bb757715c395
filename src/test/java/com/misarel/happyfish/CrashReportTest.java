/*
 * Launches into the game, then calls BuglyManager's entry points and reads what reached
 * CrashReport through its getters and through the log lines tagged CrashReport. A first launch
 * shows appLaunchCount 1 and versionNameHistory 1.0.
 */
package com.misarel.happyfish;

import com.misarel.happyfish.jira.BuglyManager;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, crash reporting: the splash's initBugly picks CrashBugly and hands it the launch count and
 * version history; the user id, Lua errors (with the Lua stack from the native side), custom errors,
 * user data and log lines the game gives BuglyManager reach Bugly (the stand-in sends nothing).
 */
public class CrashReportTest extends AppTest {

    /**
     * The messages alone, in logging order, of every ShadowLog item with this tag.
     */
    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void reportsReachBugly() throws Exception {
        startGame(null);
        assertEquals("1", CrashReport.getUserData(null, "appLaunchCount"));
        assertEquals("1.0", CrashReport.getUserData(null, "versionNameHistory"));

        BuglyManager.setUserId(4321);
        assertEquals("4321", CrashReport.getUserId());
        assertEquals(4321, BuglyManager.getCurUseUserId());
        BuglyManager.putUserData("scene", "pond");
        assertEquals("pond", CrashReport.getUserData(null, "scene"));

        BuglyManager.reportLuaError("main.lua:12: attempt to call nil\nstack traceback:\n\tmain.lua:12");
        BuglyManager.reportLuaError("bad argument");
        // Each Lua error asks the native side for the Lua resource versions; get(1) is the second
        // such call, made for "bad argument".
        assertEquals("[native] BuglyManager.getLuaResVersStr(0)", nativeCalls("getLuaResVersStr").get(1));
        BuglyManager.reportCustomError("custom trouble");
        BuglyManager.Logger.i("Fish", "a line for the report");

        List<String> sent = logs("CrashReport");
        // The first line of the error, up to and including its newline, appears twice, followed by
        // the whole message and empty stack_values and lua_res_vers. A one-line error such as "bad
        // argument" is therefore repeated three times.
        String summary = "main.lua:12: attempt to call nil\n";
        assertTrue(sent.toString(), sent.contains("not sent: 6 " + summary + " " + summary + " " + summary
                + "stack traceback:\n\tmain.lua:12 {stack_values=, lua_res_vers=}"));
        assertTrue(sent.toString(), sent.contains("not sent: 6 bad argument bad argument bad argument {stack_values=, lua_res_vers=}"));
        assertTrue(sent.contains("not sent: caught exception"));
        // The line given to Logger.i shows up in the log under the tag it was given.
        assertTrue(logs("Fish").contains("a line for the report"));
    }
}
