package com.qingniu.qnble.scanner;

/**
 * Stand-in for the maker's BLE library (not available): the app id the SDK runs under.
 */
public final class BleScanManager {
    public static volatile String NOW_APP_ID;

    private BleScanManager() {
    }

    /**
     * Whether the app id is one that the maker's library treats as a particular customer's. The
     * stand-in knows no customer's app ids, so none is.
     */
    public static boolean isRenphoAppId() {
        return false;
    }
}
