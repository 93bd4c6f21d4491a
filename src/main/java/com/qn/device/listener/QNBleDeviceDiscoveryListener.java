/*
 * Declares the callbacks a scan reports to: each scale or tape ruler it finds, the start and stop
 * of the scan, and a failure with its code.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleRulerDevice;

/**
 * Receives what a device scan finds.
 */
public interface QNBleDeviceDiscoveryListener {
    void onDeviceDiscover(QNBleDevice device);

    void onRulerDeviceDiscover(QNBleRulerDevice device);

    void onStartScan();

    void onStopScan();

    void onScanFail(int code);
}
