package com.qingniu.scale.ota.jieli;

import com.qingniu.scale.model.BleScale;

/**
 * Stand-in for the maker's OTA library (not available): knows the firmware transfer under way
 * and ends it as failed when asked.
 */
public final class OtaEventUtil {
    /** Failure code: the transfer was cut off. */
    public static final int FAIL_INTERRUPTED = 1;

    public static volatile boolean isInOta;
    private static OtaListener listener;
    private static int session;

    private OtaEventUtil() {
    }

    /**
     * @return the id of the new transfer, which isCurrent checks
     */
    public static synchronized int begin(OtaListener otaListener) {
        listener = otaListener;
        isInOta = true;
        return ++session;
    }

    public static synchronized boolean isCurrent(int id) {
        return isInOta && id == session;
    }

    public static synchronized void end() {
        isInOta = false;
        listener = null;
    }

    /**
     * Ends the transfer under way and reports it failed for the scale given, which may be null.
     */
    public static void onOtaFail(BleScale bleScale) {
        OtaListener failed;
        synchronized (OtaEventUtil.class) {
            if (!isInOta) {
                return;
            }
            failed = listener;
            end();
        }
        if (failed != null) {
            failed.onOtaFail(bleScale, FAIL_INTERRUPTED);
        }
    }
}
