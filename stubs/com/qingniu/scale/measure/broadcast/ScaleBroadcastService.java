package com.qingniu.scale.measure.broadcast;

import android.content.Context;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;

/**
 * Stand-in for the maker's broadcast scale service (the scale is a device and is not rebuilt).
 * It listens to no radio, so the GPS switch changes nothing here.
 */
public final class ScaleBroadcastService {
    public static final StandInConnection<BleScale> CONNECTION = new StandInConnection<>();

    private ScaleBroadcastService() {
    }

    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGps) {
        CONNECTION.start(context, scale.getMac(), scale, user);
    }

    public static void stop(Context context) {
        CONNECTION.stop(context);
    }
}
