package com.tordenor.kudoskit;

// The zip of the built-in failsafe bundle, made by the build from src/main/bundles/failsafe.
class FailsafeBundleData {
    /**
     * One entry, read from the failsafe.zip resource when the class loads.
     */
    static final byte[][] Zip = { KudosKit.readResource("failsafe.zip") };
}
