package com.cynovel.spellgame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
