package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Receives the course of a firmware upgrade.
 */
public interface QNBleOTAListener {
    void onOTAStart(QNBleDevice device);

    void onOTAUpgrading(QNBleDevice device);

    /**
     * @param step 1 while the first part is sent, 2 for the rest
     */
    void onOTAProgress(QNBleDevice device, int progress, int step);

    void onOTAFailed(QNBleDevice device, int errorCode);

    void onOTACompleted(QNBleDevice device);
}
