package com.ralnotec.android_plugin;

public final class R {
    private R () {
    }
}
