package com.ralvinia.smartcircle.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
