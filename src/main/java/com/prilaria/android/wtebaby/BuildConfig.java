package com.prilaria.android.wtebaby;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
