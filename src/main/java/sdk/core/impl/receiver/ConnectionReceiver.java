/*
 * Checks each broadcast against the current device's mac, then forwards one of six connection
 * actions to the listener. Other macs and other actions are ignored. The Wi-Fi config is only
 * stored here and read back through its getter; onReceive never uses it.
 */
package sdk.core.impl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qingniu.scale.constant.BroadcastConst;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

/**
 * Turns the connection broadcasts of the current device into QNBleConnectionChangeListener calls,
 * and keeps the Wi-Fi config for the next connection.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    private QNBleConnectionChangeListener listener;
    private QNWiFiConfig wiFiConfig;

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public QNWiFiConfig getWiFiConfig() {
        return wiFiConfig;
    }

    public void setWiFiConfig(QNWiFiConfig wiFiConfig) {
        this.wiFiConfig = wiFiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both fields are read once into locals so the null checks and the later calls use the
        // same objects. If either is unset, every broadcast is dropped.
        QNBleDevice current = device;
        QNBleConnectionChangeListener target = listener;
        if (current == null || target == null || !current.getMac().equals(intent.getStringExtra(BroadcastConst.EXTRA_MAC))) {
            return;
        }
        // Switching on a null action throws NullPointerException, so each broadcast reaching here
        // needs one.
        switch (intent.getAction()) {
            case BroadcastConst.ACTION_CONNECTION_STATE:
                // A broadcast without EXTRA_STATE reports STATE_DISCONNECTED, and one without
                // EXTRA_CODE reports error 0.
                target.onConnectStateChange(current, intent.getIntExtra(BroadcastConst.EXTRA_STATE, BroadcastConst.STATE_DISCONNECTED));
                break;
            case BroadcastConst.ACTION_ERROR:
                target.onConnectError(current, intent.getIntExtra(BroadcastConst.EXTRA_CODE, 0));
                break;
            case BroadcastConst.ACTION_SERVICES_DISCOVERED:
                target.onServiceSearchComplete(current);
                break;
            case BroadcastConst.ACTION_ON_START_INTERACTING:
                target.onStartInteracting(current);
                break;
            case BroadcastConst.ACTION_DEVICE_READY:
                target.onDeviceReady(current);
                break;
            case BroadcastConst.ACTION_CONNECT_OUTTIME:
                target.onConnectTimeout(current);
                break;
            default:
                break;
        }
    }
}
