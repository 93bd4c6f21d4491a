package com.qn.device.out;

import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

/**
 * A tape ruler as a scan shows it.
 */
public class QNBleRulerDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;

    public void buildData(ScanResult scanResult) {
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
