package jp.co.ralmerix.jointapps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
