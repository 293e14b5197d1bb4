package com.cydenia.buildergame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
