package jp.zallalix.WaZapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
