package com.lordalin.lineup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
