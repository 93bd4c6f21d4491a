/*
 * Handles four scan actions and posts each listener call onto the given handler, so callbacks run
 * on the handler's thread rather than the broadcast thread. For a device that appears, it rebuilds
 * a ScanResult from the raw advertisement bytes and rssi and tests it for a tape ruler first.
 * Otherwise it lets QNBleDevice.parse decide, and a null result means no callback.
 */
package sdk.core.impl.scan;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.qingniu.qnble.scanner.BleScanService;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.constant.BroadcastConst;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleRulerDevice;

/**
 * Turns the scan broadcasts into QNBleDeviceDiscoveryListener calls, posted on the handler: a
 * tape ruler as a QNBleRulerDevice, any other scale as a QNBleDevice. Advertisements of no scale
 * are dropped.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
    private final QNBleDeviceDiscoveryListener listener;
    private final Handler handler;
    private final Context context;

    public DiscoveryReceiver(QNBleDeviceDiscoveryListener listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        // Keeping the application context means the receiver does not hold on to the caller's
        // context, and stopScan can still reach the scan service after that context ends.
        this.context = context.getApplicationContext();
    }

    public void stopScan() {
        BleScanService.stopScan(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BroadcastConst.ACTION_DEVICE_APPEAR:
                onDeviceAppear(intent);
                break;
            case BroadcastConst.ACTION_START_SCAN:
                handler.post(listener::onStartScan);
                break;
            case BroadcastConst.ACTION_STOP_SCAN:
                handler.post(listener::onStopScan);
                break;
            case BroadcastConst.ACTION_SCAN_FAIL:
                // Read before posting so the lambda captures the plain value rather than the
                // intent. A missing code reports 0.
                int code = intent.getIntExtra(BroadcastConst.EXTRA_CODE, 0);
                handler.post(() -> listener.onScanFail(code));
                break;
            default:
                break;
        }
    }

    private void onDeviceAppear(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BroadcastConst.EXTRA_DEVICE);
        int rssi = intent.getIntExtra(BroadcastConst.EXTRA_RSSI, 0);
        byte[] bytes = intent.getByteArrayExtra(BroadcastConst.EXTRA_SCAN_RECORD);
        // The parsed record lets one ScanResult serve both the ruler test and the ruler's
        // buildData. A missing rssi extra gives 0.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, null);
        if (ScaleBleUtils.checkScaleType(result) == ScaleBleUtils.TYPE_TAPE_RULER) {
            QNBleRulerDevice ruler = new QNBleRulerDevice();
            ruler.buildData(result);
            handler.post(() -> listener.onRulerDeviceDiscover(ruler));
            return;
        }
        // The scale path hands over the device, rssi and raw bytes again rather than the
        // ScanResult built above.
        QNBleDevice scale = new QNBleDevice().parse(device, rssi, bytes);
        if (scale != null) {
            handler.post(() -> listener.onDeviceDiscover(scale));
        }
    }
}
