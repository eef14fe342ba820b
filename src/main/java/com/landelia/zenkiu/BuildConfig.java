package com.landelia.zenkiu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
