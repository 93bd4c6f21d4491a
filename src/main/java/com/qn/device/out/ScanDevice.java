package com.qn.device.out;

import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

/**
 * What a scan shows of any device: mac, Bluetooth name, model id and signal strength.
 */
abstract class ScanDevice {
    String mac;
    String bluetoothName;
    String modeId;
    int rssi;

    void read(ScanResult scanResult) {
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
