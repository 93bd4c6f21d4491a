/*
 * Registers itself on the app-local broadcast bus for two actions and forwards those carrying the
 * current ruler's mac to the listener. Tape data goes out as a reading and anything else as a
 * state change.
 */
package sdk.core.impl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.scale.constant.BroadcastConst;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.out.QNBleRulerDevice;

/**
 * Turns the connection state and readings of the current tape ruler into QNBleRulerListener
 * calls.
 */
public class RulerReceiver extends BroadcastReceiver {
    private QNBleRulerListener listener;
    private QNBleRulerDevice rulerDevice;

    public void setListener(QNBleRulerListener listener) {
        this.listener = listener;
    }

    public void setRulerDevice(QNBleRulerDevice rulerDevice) {
        this.rulerDevice = rulerDevice;
    }

    /**
     * LocalBroadcastManager only delivers broadcasts sent through it within this process, not
     * system ones. Pair each register with unregister so the manager drops its reference to this
     * receiver.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(BroadcastConst.ACTION_CONNECTION_STATE);
        filter.addAction(BroadcastConst.ACTION_TAPE_DATA);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        QNBleRulerDevice current = rulerDevice;
        QNBleRulerListener target = listener;
        if (current == null || target == null || !current.getMac().equals(intent.getStringExtra(BroadcastConst.EXTRA_MAC))) {
            return;
        }
        // When registered through register(), the else branch is reached only by
        // ACTION_CONNECTION_STATE. A missing state reports STATE_DISCONNECTED and a missing
        // reading reports 0.
        if (BroadcastConst.ACTION_TAPE_DATA.equals(intent.getAction())) {
            target.onGetRulerData(current, intent.getDoubleExtra(BroadcastConst.EXTRA_VALUE, 0));
        } else {
            target.onRulerStateChange(current, intent.getIntExtra(BroadcastConst.EXTRA_STATE, BroadcastConst.STATE_DISCONNECTED));
        }
    }
}
