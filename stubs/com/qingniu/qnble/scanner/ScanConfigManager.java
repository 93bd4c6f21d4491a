package com.qingniu.qnble.scanner;

/**
 * Stand-in for the maker's BLE library (not available): holds the scan settings in use.
 */
public final class ScanConfigManager {
    private static final ScanConfigManager INSTANCE = new ScanConfigManager();
    private volatile ScanConfig config = ScanConfig.builder().build();

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }
}
