package com.example.sdkVivo;

public final class R {

    private R() {
    }
}
