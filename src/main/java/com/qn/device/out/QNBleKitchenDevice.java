package com.qn.device.out;

import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale as a scan shows it; a Bluetooth one connects, the other only broadcasts.
 */
public class QNBleKitchenDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int rssi;
    private boolean bluetooth;

    public void buildData(ScanResult scanResult, boolean isBluetooth) {
        mac = scanResult.getDevice().getAddress();
        bluetoothName = scanResult.getScanRecord().getDeviceName();
        modeId = ScaleBleUtils.getModelId(scanResult);
        rssi = scanResult.getRssi();
        bluetooth = isBluetooth;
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

    public boolean isBluetooth() {
        return bluetooth;
    }
}
