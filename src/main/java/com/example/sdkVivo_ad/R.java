package com.example.sdkVivo_ad;

public final class R {

    private R() {}
}
