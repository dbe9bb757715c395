package com.misarel.happyfishandroidcns;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
