package me.ixvera.shanyu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
