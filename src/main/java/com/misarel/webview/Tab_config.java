/*
 * Describes one tab as plain Serializable data that travels inside Sdk_config's tab list. The
 * three drawable ids default to 0 and tab_url defaults to null. No setter checks its value, so
 * validation is left to whoever reads the tab.
 */
package com.misarel.webview;

import java.io.Serializable;

/**
 * One tab of EntryActivity: the page it loads and its three drawable ids (tab icon when not
 * selected, when selected, and the title image shown in the top bar while it is current).
 */
public class Tab_config implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each id defaults to 0 when the caller sets none, which the class treats as no drawable.
     */
    private int noselect_bgm;
    private int selected_bgm;
    private int tab_top_bgm;
    private String tab_url;

    public int getNoselect_bgm() {
        return noselect_bgm;
    }

    public void setNoselect_bgm(int noselect_bgm) {
        this.noselect_bgm = noselect_bgm;
    }

    public int getSelected_bgm() {
        return selected_bgm;
    }

    public void setSelected_bgm(int selected_bgm) {
        this.selected_bgm = selected_bgm;
    }

    public int getTab_top_bgm() {
        return tab_top_bgm;
    }

    public void setTab_top_bgm(int tab_top_bgm) {
        this.tab_top_bgm = tab_top_bgm;
    }

    public String getTab_url() {
        return tab_url;
    }

    public void setTab_url(String tab_url) {
        this.tab_url = tab_url;
    }
}
