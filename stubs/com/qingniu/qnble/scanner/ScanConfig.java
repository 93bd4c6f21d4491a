package com.qingniu.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Stand-in for the maker's BLE library (not available): the settings the scanner runs with.
 */
public final class ScanConfig {
    private final int scanMode;

    private ScanConfig(int scanMode) {
        this.scanMode = scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getScanMode() {
        return scanMode;
    }

    public static final class Builder {
        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        public ScanConfig build() {
            return new ScanConfig(scanMode);
        }
    }
}
