package com.example.flutter_gui;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.example.flutter_gui";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
}
