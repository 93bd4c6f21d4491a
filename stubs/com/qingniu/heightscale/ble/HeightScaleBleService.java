package com.qingniu.heightscale.ble;

import android.content.Context;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;

/**
 * Stand-in for the maker's height scale service (the scale is a device and is not rebuilt).
 */
public final class HeightScaleBleService {
    public static final StandInConnection<BleScale> CONNECTION = new StandInConnection<>();

    private HeightScaleBleService() {
    }

    public static void start(Context context, BleScale scale, BleUser user) {
        CONNECTION.start(context, scale.getMac(), scale, user);
    }

    public static void stop(Context context) {
        CONNECTION.stop(context);
    }
}
