package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

/**
 * Receives what a kitchen scale sends.
 */
public interface QNBleKitchenDataListener {
    /**
     * @param weight in grams
     */
    void onGetKitchenData(QNBleKitchenDevice device, double weight);

    /**
     * @param state 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
     */
    void onKitchenStateChange(QNBleKitchenDevice device, int state);

    void onKitchenError(QNBleKitchenDevice device, int errorCode);
}
