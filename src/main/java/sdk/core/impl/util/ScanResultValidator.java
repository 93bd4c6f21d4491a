package sdk.core.impl.util;

import android.bluetooth.BluetoothAdapter;

import com.qingniu.qnble.scanner.ScanResult;

/**
 * Whether a scan result can make a device: it has a device with a valid address and an
 * advertisement.
 */
public final class ScanResultValidator {
    private ScanResultValidator() {
    }

    public static boolean isValid(ScanResult scanResult) {
        return scanResult != null && scanResult.getDevice() != null && scanResult.getScanRecord() != null
                && BluetoothAdapter.checkBluetoothAddress(scanResult.getDevice().getAddress());
    }
}
