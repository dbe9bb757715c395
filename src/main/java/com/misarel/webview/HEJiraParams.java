/*
 * A single HEJiraParams is created when the class loads and handed out by getInstace. Its uid
 * stays null until something assigns it.
 */
package com.misarel.webview;

/**
 * The player identity the customer-service page is opened for. GspProxy.showCustomerDiaLog opens
 * nothing until a uid is set.
 */
public class HEJiraParams {
    private static final HEJiraParams instance = new HEJiraParams();
    private String uid;

    public static HEJiraParams getInstace() {
        return instance;
    }

    public String getUid() {
        return uid;
    }
}
