package com.qingniu.scale.measure.ble;

import android.content.Context;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.model.BleScale;

/**
 * Stand-in for the maker's kitchen scale manager (the scale is a device and is not rebuilt).
 */
public final class ScaleFoodietManager {
    public static final StandInConnection<BleScale> CONNECTION = new StandInConnection<>();
    private static ScaleFoodietManager instance;

    private final Context context;

    private ScaleFoodietManager(Context context) {
        this.context = context;
    }

    public static synchronized ScaleFoodietManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ScaleFoodietManager(appContext);
        }
        return instance;
    }

    public void startConnect(BleScale scale) {
        CONNECTION.start(context, scale.getMac(), scale, null);
    }

    public void stopConnect() {
        CONNECTION.stop(context);
    }
}
