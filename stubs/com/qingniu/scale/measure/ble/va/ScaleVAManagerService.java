package com.qingniu.scale.measure.ble.va;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.ota.jieli.JieLiOtaStep;
import com.qingniu.scale.ota.jieli.OtaEventUtil;
import com.qingniu.scale.ota.jieli.OtaListener;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's VA user-scale service (the scale is a device and is not rebuilt). A
 * firmware upgrade is sent in packets of PACKET_SIZE bytes, one every PACKET_INTERVAL_MS; start,
 * progress and end reach the OtaListener through the main looper.
 */
public final class ScaleVAManagerService {
    public static final StandInConnection<BleScale> CONNECTION = new StandInConnection<>();
    public static final int PACKET_SIZE = 128;
    public static final long PACKET_INTERVAL_MS = 100;

    private static ScaleVAManagerService instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScaleVAManagerService(Context context) {
        this.context = context;
    }

    public static synchronized ScaleVAManagerService getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ScaleVAManagerService(appContext);
        }
        return instance;
    }

    public void startConnect(Context context, BleScale scale, BleUser user) {
        CONNECTION.start(context, scale.getMac(), scale, user);
    }

    public void stopConnect() {
        CONNECTION.stop(context);
    }

    public boolean deleteUser(List<Integer> userIndexes) {
        return CONNECTION.request(userIndexes);
    }

    public boolean identifyWeight(double weight) {
        return CONNECTION.request(weight);
    }

    public boolean switchUser(BleUser user) {
        return CONNECTION.request(user);
    }

    public boolean setFatMeasurementSwitch(boolean measureFat, boolean distinguishAthlete) {
        return CONNECTION.request(Arrays.asList(measureFat, distinguishAthlete));
    }

    public boolean setBabyCarryingModelSwitch(boolean babyCarrying) {
        return CONNECTION.request(babyCarrying);
    }

    /**
     * @return false when no scale is connected, there is no data or a transfer is under way
     */
    public boolean applyOta(byte[] data, OtaListener listener) {
        BleScale scale = CONNECTION.getDevice();
        if (scale == null || data == null || data.length == 0 || OtaEventUtil.isInOta || !CONNECTION.request(data)) {
            return false;
        }
        int id = OtaEventUtil.begin(listener);
        int packets = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        handler.post(() -> {
            if (OtaEventUtil.isCurrent(id)) {
                listener.onOtaStart(scale);
                listener.onOtaUpgrading(scale);
            }
        });
        for (int i = 1; i <= packets; i++) {
            int sent = i;
            handler.postDelayed(() -> {
                if (!OtaEventUtil.isCurrent(id)) {
                    return;
                }
                listener.onOtaProgress(scale, sent * 100 / packets, sent * 2 <= packets ? JieLiOtaStep.FIRST : JieLiOtaStep.SECOND);
                if (sent == packets) {
                    OtaEventUtil.end();
                    listener.onOtaEnd(scale);
                }
            }, sent * PACKET_INTERVAL_MS);
        }
        return true;
    }
}
