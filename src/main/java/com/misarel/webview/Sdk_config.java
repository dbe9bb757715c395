/*
 * Carries the EntryActivity settings as one Serializable object, so it can travel in an Intent
 * extra. Callers fill it through setters. Two reader methods derive their answers instead of
 * returning a field: isTab_bar_show also needs more than one tab, and is_bind reports whether
 * bind_url holds text. The tab list is null until setTab_configs runs, so checkSelf has to pass
 * before that list is relied on.
 */
package com.misarel.webview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The look and behaviour of EntryActivity, passed in the "sdk_config" extra. Every bar and button
 * is shown unless the caller turns it off; a drawable id of 0 means none (the bars are then white).
 */
public class Sdk_config implements Serializable {
    /**
     * A fixed serialVersionUID keeps an object already serialized into the extra readable by this
     * class after compatible changes, such as added members.
     */
    private static final long serialVersionUID = 1L;

    private String lang;
    /** "landscape", "portrait", or anything else to follow the sensor. */
    private String deviceOrientation = "";
    private boolean top_bar_show = true;
    private int top_bar_bg;
    private boolean top_textimg_show = true;
    /** Outer horizontal padding of the back and close buttons, in dp. */
    private int top_icon_padding = 10;
    private boolean back_btn_show = true;
    private int back_btn_id;
    private boolean close_btn_show = true;
    private int close_btn_id;
    /**
     * Null until setTab_configs is called; it is kept as an ArrayList so that the whole object
     * stays Serializable.
     */
    private ArrayList<Tab_config> tab_configs;
    private boolean tab_bar_show = true;
    private int tab_bar_bg;
    private boolean use_https;
    /** A one-shot page loaded instead of the first tab's; EntryActivity clears it after use. */
    private String bind_url;
    private boolean is_post;

    /** The config is usable when it names at least one tab. */
    public boolean checkSelf() {
        // The null test comes first so that an unset list yields false instead of throwing.
        return tab_configs != null && tab_configs.size() > 0;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDeviceOrientation() {
        return deviceOrientation;
    }

    public boolean isTop_bar_show() {
        return top_bar_show;
    }

    public int getTop_bar_bg() {
        return top_bar_bg;
    }

    public void setTop_bar_bg(int top_bar_bg) {
        this.top_bar_bg = top_bar_bg;
    }

    public boolean isTop_textimg_show() {
        return top_textimg_show;
    }

    public int getTop_icon_padding() {
        return top_icon_padding;
    }

    public boolean isBack_btn_show() {
        return back_btn_show;
    }

    public int getBack_btn_id() {
        return back_btn_id;
    }

    public void setBack_btn_id(int back_btn_id) {
        this.back_btn_id = back_btn_id;
    }

    public boolean isClose_btn_show() {
        return close_btn_show;
    }

    public int getClose_btn_id() {
        return close_btn_id;
    }

    public void setClose_btn_id(int close_btn_id) {
        this.close_btn_id = close_btn_id;
    }

    public ArrayList<Tab_config> getTab_configs() {
        return tab_configs;
    }

    /** The list is copied; its Tab_config objects are shared with the caller. */
    public void setTab_configs(List<Tab_config> tab_configs) {
        // Passing null clears the tabs, and checkSelf then turns false again.
        this.tab_configs = tab_configs == null ? null : new ArrayList<Tab_config>(tab_configs);
    }

    /** A tab bar with a single tab is not shown. */
    public boolean isTab_bar_show() {
        // Example: with tab_bar_show true, one tab gives false and two tabs give true; with
        // tab_bar_show false, any number of tabs gives false.
        return tab_bar_show && tab_configs != null && tab_configs.size() > 1;
    }

    public int getTab_bar_bg() {
        return tab_bar_bg;
    }

    public boolean isUse_https() {
        return use_https;
    }

    public void setUse_https(boolean use_https) {
        this.use_https = use_https;
    }

    public String getBind_url() {
        return bind_url;
    }

    public void setBind_url(String bind_url) {
        this.bind_url = bind_url;
    }

    /** Binding is pending while a bind URL is set, that is, until the first load uses it. */
    public boolean is_bind() {
        // An empty string counts the same as null, meaning nothing is pending.
        return bind_url != null && bind_url.length() > 0;
    }

    public boolean is_post() {
        return is_post;
    }

    public void setIs_post(boolean is_post) {
        this.is_post = is_post;
    }
}
