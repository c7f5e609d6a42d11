package com.fenlator.nakedgun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
