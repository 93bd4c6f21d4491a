/*
 * Turns the firmware-upgrade broadcasts of one scale into QNBleOTAListener calls. A broadcast is
 * used only when its mac matches the device that was set last. A plain error broadcast counts as
 * an upgrade failure. The listener is fixed at construction and exposed through getOtaListener.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qingniu.scale.constant.BroadcastConst;
import com.qn.device.listener.QNBleOTAListener;

/**
 * Holds the app's OTA listener, and turns the current scale's OTA broadcasts into its calls; an
 * error during the upgrade is its failure.
 */
public class OtaReceiver extends BroadcastReceiver {
    private final QNBleOTAListener otaListener;
    /**
     * Volatile, so a device set on another thread is seen here; it stays null, and every broadcast
     * is dropped, until setDevice is called.
     */
    private volatile QNBleDevice device;

    public OtaReceiver(QNBleOTAListener otaListener) {
        this.otaListener = otaListener;
    }

    public QNBleOTAListener getOtaListener() {
        return otaListener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so the check and the calls see one device even if setDevice runs meanwhile.
        QNBleDevice current = device;
        if (current == null || !current.getMac().equals(intent.getStringExtra(BroadcastConst.EXTRA_MAC))) {
            return;
        }
        switch (intent.getAction()) {
            case BroadcastConst.ACTION_OTA_START:
                otaListener.onOTAStart(current);
                break;
            case BroadcastConst.ACTION_OTA_UPGRADING:
                otaListener.onOTAUpgrading(current);
                break;
            case BroadcastConst.ACTION_OTA_PROGRESS:
                otaListener.onOTAProgress(current, intent.getIntExtra(BroadcastConst.EXTRA_VALUE, 0),
                        intent.getIntExtra(BroadcastConst.EXTRA_STEP, 1));
                break;
            case BroadcastConst.ACTION_OTA_COMPLETED:
                otaListener.onOTACompleted(current);
                break;
            case BroadcastConst.ACTION_OTA_FAILED:
            // Falls through, so any error during the upgrade reaches onOTAFailed like an explicit
            // failure.
            case BroadcastConst.ACTION_ERROR:
                // A failure without a code is reported as 0.
                otaListener.onOTAFailed(current, intent.getIntExtra(BroadcastConst.EXTRA_CODE, 0));
                break;
            default:
                break;
        }
    }
}
