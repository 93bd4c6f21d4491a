package com.qn.device.out;

import android.content.Context;

import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

/**
 * A broadcast scale as a scan shows it.
 */
public class QNBleBroadcastDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;

    /**
     * The context is taken for the call's form; nothing of it is read here.
     */
    public void buildData(Context context, ScanResult scanResult) {
        mac = scanResult.getDevice().getAddress();
        bluetoothName = scanResult.getScanRecord().getDeviceName();
        modeId = ScaleBleUtils.getModelId(scanResult);
        rssi = scanResult.getRssi();
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    public int getRssi() {
        return rssi;
    }
}
