package com.qn.device.out;

import com.qingniu.qnble.scanner.ScanResult;

/**
 * A tape ruler as a scan shows it.
 */
public class QNBleRulerDevice extends ScanDevice {
    public void buildData(ScanResult scanResult) {
        read(scanResult);
    }
}
