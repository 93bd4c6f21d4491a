package com.qn.device.out;

import android.content.Context;

import com.qingniu.qnble.scanner.ScanResult;

/**
 * A broadcast scale as a scan shows it.
 */
public class QNBleBroadcastDevice extends ScanDevice {
    /**
     * The context is taken for the call's form; nothing of it is read here.
     */
    public void buildData(Context context, ScanResult scanResult) {
        read(scanResult);
    }
}
