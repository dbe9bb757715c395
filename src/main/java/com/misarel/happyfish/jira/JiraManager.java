/*
 * Static hooks for user IDs, issue queries and contact screens. In this code the setters and
 * initJiraParams have empty bodies, the other methods only consult StartupConfig.isJiraEnabled,
 * and getNumberOfIssues reports 0.
 */
package com.misarel.happyfish.jira;

import com.misarel.happyfish.config.StartupConfig;

public class JiraManager {

    public static void initJiraParams() {
    }

    // 当UID生成后，需要调用这个函数，并且传入当前的uid值
    public static void setUserID(long uid) {
    }

    public static void setUserKakaoID(long kakaoId) {
    }

    public static void startQueryIssues() {
        StartupConfig.isJiraEnabled();
    }

    public static int getNumberOfIssues() {
        StartupConfig.isJiraEnabled();
        return 0;
    }

    public static void showContactUs() {
        StartupConfig.isJiraEnabled();
    }

    public static void showSendMail() {
        StartupConfig.isJiraEnabled();
    }
}
