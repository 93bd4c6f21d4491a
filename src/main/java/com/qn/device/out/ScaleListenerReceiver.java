/*
 * Filters every broadcast by mac before handing it to the subclass's onEvent. The device and user
 * can be swapped while the receiver stays registered.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qingniu.scale.constant.BroadcastConst;
import com.qn.device.listener.QNScaleDataListener;

/**
 * What DataEventReceiver and ScaleEventReceiver share: the current device and user, and the data
 * listener, which hears only broadcasts of the current device.
 */
abstract class ScaleListenerReceiver extends BroadcastReceiver {
    /**
     * volatile so a setter call on one thread is seen by onReceive on another. The listener, by
     * contrast, is fixed at construction.
     */
    private volatile QNBleDevice device;
    private volatile QNUser user;
    private final QNScaleDataListener listener;

    ScaleListenerReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Read once into a local so the null check, the mac compare and onEvent all use the same
        // device even if setDevice runs meanwhile. While no device is set, every broadcast is
        // dropped.
        QNBleDevice current = device;
        if (current == null || !current.getMac().equals(intent.getStringExtra(BroadcastConst.EXTRA_MAC))) {
            return;
        }
        onEvent(intent, current, user, listener);
    }

    abstract void onEvent(Intent intent, QNBleDevice device, QNUser user, QNScaleDataListener listener);
}
