package com.qn.device.out;

import com.qingniu.qnble.scanner.ScanResult;

/**
 * A kitchen scale as a scan shows it; a Bluetooth one connects, the other only broadcasts.
 */
public class QNBleKitchenDevice extends ScanDevice {
    private boolean bluetooth;

    public void buildData(ScanResult scanResult, boolean isBluetooth) {
        read(scanResult);
        bluetooth = isBluetooth;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }
}
