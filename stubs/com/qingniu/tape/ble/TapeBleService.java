package com.qingniu.tape.ble;

import android.content.Context;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.tape.model.TapeUser;

/**
 * Stand-in for the maker's tape ruler service (the ruler is a device and is not rebuilt).
 */
public final class TapeBleService {
    public static final StandInConnection<TapeUser> CONNECTION = new StandInConnection<>();

    private TapeBleService() {
    }

    public static void start(Context context, TapeUser tapeUser) {
        CONNECTION.start(context, tapeUser.getMac(), tapeUser, null);
    }

    public static void stop(Context context) {
        CONNECTION.stop(context);
    }
}
