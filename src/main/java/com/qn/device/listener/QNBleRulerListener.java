package com.qn.device.listener;

import com.qn.device.out.QNBleRulerDevice;

/**
 * Receives what a tape ruler sends.
 */
public interface QNBleRulerListener {
    /**
     * @param state 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
     */
    void onRulerStateChange(QNBleRulerDevice device, int state);

    /**
     * @param length the reading in centimetres
     */
    void onGetRulerData(QNBleRulerDevice device, double length);
}
