package com.qingniu.scale.wsp.ble;

import android.content.Context;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's old-protocol WSP scale service (the scale is a device and is not
 * rebuilt).
 */
public final class ScaleWspBleService {
    public static final StandInConnection<BleScale> CONNECTION = new StandInConnection<>();
    public static final String REQUEST_RESET = "reset";

    private ScaleWspBleService() {
    }

    public static void start(Context context, BleScale scale, BleUser user) {
        CONNECTION.start(context, scale.getMac(), scale, user);
    }

    public static void stop(Context context) {
        CONNECTION.stop(context);
    }

    public static boolean deleteUser(Context context, List<Integer> userIndexes) {
        return CONNECTION.request(userIndexes);
    }

    public static boolean identifyWeight(Context context, double weight) {
        return CONNECTION.request(weight);
    }

    public static boolean reset(Context context) {
        return CONNECTION.request(REQUEST_RESET);
    }

    public static boolean setFatMeasurementSwitch(Context context, boolean measureFat, boolean distinguishAthlete) {
        return CONNECTION.request(Arrays.asList(measureFat, distinguishAthlete));
    }
}
