package com.lanlara.eidwallpaper;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true".toLowerCase(java.util.Locale.US));
}
