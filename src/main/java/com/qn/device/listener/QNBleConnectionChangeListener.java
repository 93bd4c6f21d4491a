package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Receives the connection events of the device being connected.
 */
public interface QNBleConnectionChangeListener {
    /**
     * @param state 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
     */
    void onConnectStateChange(QNBleDevice device, int state);

    void onConnectError(QNBleDevice device, int errorCode);

    void onServiceSearchComplete(QNBleDevice device);

    void onStartInteracting(QNBleDevice device);

    void onDeviceReady(QNBleDevice device);

    void onConnectTimeout(QNBleDevice device);
}
