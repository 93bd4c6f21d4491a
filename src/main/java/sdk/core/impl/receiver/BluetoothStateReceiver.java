/*
 * Maps each adapter state broadcast to one QNBLEState and passes it to whichever listener is
 * currently set.
 */
package sdk.core.impl.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

/**
 * Turns the adapter's state changes into QNBleStateListener calls: on is PoweredOn, off is
 * PoweredOff, and the turning states are Unknown.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private QNBleStateListener listener;

    public void setListener(QNBleStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copied to a local so clearing the listener between the check and the call cannot cause a
        // NullPointerException. With no listener set, events are dropped.
        QNBleStateListener target = listener;
        if (target == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // ERROR is the fallback for a missing extra, so it lands in the Unknown branch along with
        // the turning-on and turning-off states.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            target.onBleSystemState(QNBLEState.PoweredOn);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            target.onBleSystemState(QNBLEState.PoweredOff);
        } else {
            target.onBleSystemState(QNBLEState.Unknown);
        }
    }
}
