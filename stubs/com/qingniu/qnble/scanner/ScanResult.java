package com.qingniu.qnble.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the maker's BLE library (not available): one device seen by a scan. The time
 * of the sighting is not kept by this stand-in.
 */
public final class ScanResult {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, Long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }
}
