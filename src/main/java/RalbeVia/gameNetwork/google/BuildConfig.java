package RalbeVia.gameNetwork.google;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
