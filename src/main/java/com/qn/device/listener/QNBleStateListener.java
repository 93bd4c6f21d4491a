package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

/**
 * Receives the phone's Bluetooth state.
 */
public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
