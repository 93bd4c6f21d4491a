package com.qn.device.out;

import android.content.Context;

import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

/**
 * Runs the scale protocol over the app's own Bluetooth stack: it holds the scale and user that
 * buildProtocolHandler built, the device and the app's delegate.
 */
public class QNBleProtocolHandler {
    private final BleScale bleScale;
    private final BleUser bleUser;
    private final QNBleDevice device;
    private final QNBleProtocolDelegate delegate;
    private final Context context;

    public QNBleProtocolHandler(BleScale bleScale, BleUser bleUser, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.bleScale = bleScale;
        this.bleUser = bleUser;
        this.device = device;
        this.delegate = delegate;
        this.context = context;
    }

    public BleScale getBleScale() {
        return bleScale;
    }

    public BleUser getBleUser() {
        return bleUser;
    }

    public QNBleProtocolDelegate getDelegate() {
        return delegate;
    }
}
