/*
 * Passes the broadcasts of one kitchen scale to the listener: weight in grams, connection state
 * and error code. A broadcast is used only when its mac matches the device that was set last;
 * until a device is set, every broadcast is dropped.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qingniu.scale.constant.BroadcastConst;
import com.qn.device.listener.QNBleKitchenDataListener;

/**
 * Turns the current kitchen scale's weights (grams), connection state and errors into
 * QNBleKitchenDataListener calls.
 */
public class KitchenDataReceiver extends BroadcastReceiver {
    private final QNBleKitchenDataListener listener;
    /**
     * Volatile, so a device set on one thread is seen by onReceive on the main thread.
     */
    private volatile QNBleKitchenDevice kitchenDevice;

    public KitchenDataReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    public void setKitchenDevice(QNBleKitchenDevice kitchenDevice) {
        this.kitchenDevice = kitchenDevice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so the mac check and the listener call use the same device even if
        // setKitchenDevice runs meanwhile.
        QNBleKitchenDevice current = kitchenDevice;
        // Dropped with no device or another mac: with a device of mac "A", a broadcast for "B" is
        // ignored. A broadcast without a mac fails equals and is dropped too.
        if (current == null || !current.getMac().equals(intent.getStringExtra(BroadcastConst.EXTRA_MAC))) {
            return;
        }
        switch (intent.getAction()) {
            case BroadcastConst.ACTION_FOOD_SCALE_DATA:
                listener.onGetKitchenData(current, intent.getDoubleExtra(BroadcastConst.EXTRA_VALUE, 0));
                break;
            case BroadcastConst.ACTION_CONNECTION_STATE:
                listener.onKitchenStateChange(current, intent.getIntExtra(BroadcastConst.EXTRA_STATE, BroadcastConst.STATE_DISCONNECTED));
                break;
            case BroadcastConst.ACTION_ERROR:
                // An error without a code is reported as 0.
                listener.onKitchenError(current, intent.getIntExtra(BroadcastConst.EXTRA_CODE, 0));
                break;
            default:
                break;
        }
    }
}
