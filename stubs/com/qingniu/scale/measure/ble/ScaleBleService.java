package com.qingniu.scale.measure.ble;

import android.content.Context;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;

/**
 * Stand-in for the maker's BLE scale service (the scale is a device and is not rebuilt).
 */
public final class ScaleBleService {
    public static final StandInConnection<BleScale> CONNECTION = new StandInConnection<>();

    private ScaleBleService() {
    }

    public static void start(Context context, BleScale scale, BleUser user) {
        CONNECTION.start(context, scale.getMac(), scale, user);
    }

    public static void stop(Context context) {
        CONNECTION.stop(context);
    }

    public static boolean setMeasureFatMode(Context context, boolean measureFat) {
        return CONNECTION.request(measureFat);
    }
}
