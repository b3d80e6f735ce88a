package me.ixvera.chatbase;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
