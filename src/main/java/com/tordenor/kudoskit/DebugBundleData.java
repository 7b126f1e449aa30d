package com.tordenor.kudoskit;

// The zip of the built-in debug bundle, made by the build from src/main/bundles/debug.
class DebugBundleData {
    /**
     * One entry, read from the debug.zip resource when the class loads.
     */
    static final byte[][] Zip = { KudosKit.readResource("debug.zip") };
}
