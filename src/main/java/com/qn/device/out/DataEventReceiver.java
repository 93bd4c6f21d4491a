/*
 * Receives scale broadcasts, which the base class hands to onEvent with the device, user and
 * listener. Each known action becomes one listener call, and other actions are dropped. A live
 * measurement is first computed for the user with the measure method that ScaleHelper picks.
 * Stored measurements are only copied raw into QNScaleStoreData, whose generateScaleData computes
 * their results later.
 */
package com.qn.device.out;

import android.content.Intent;

import com.qingniu.scale.constant.BroadcastConst;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

import sdk.core.impl.util.SdkLogger;

/**
 * Turns the current scale's connection state, weights, measurements, stored measurements, battery
 * level and height failures into QNScaleDataListener calls. A measurement is computed for the
 * current user.
 */
public class DataEventReceiver extends ScaleListenerReceiver {
    /**
     * One helper per receiver, used only to pick the measure method for each live measurement.
     */
    private final ScaleHelper scaleHelper = new ScaleHelper();

    public DataEventReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        super(device, user, listener);
    }

    @Override
    void onEvent(Intent intent, QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        switch (intent.getAction()) {
            case BroadcastConst.ACTION_CONNECTION_STATE:
                // A broadcast without a state reads as disconnected.
                listener.onScaleStateChange(device, intent.getIntExtra(BroadcastConst.EXTRA_STATE, BroadcastConst.STATE_DISCONNECTED));
                break;
            case BroadcastConst.ACTION_REAL_TIME_WEIGHT:
                listener.onGetUnsteadyWeight(device, intent.getDoubleExtra(BroadcastConst.EXTRA_VALUE, 0));
                break;
            case BroadcastConst.ACTION_REAL_TIME_DATA:
                BleScaleData data = (BleScaleData) intent.getSerializableExtra(BroadcastConst.EXTRA_DATA);
                // A null user yields no BleUser, and so does a null result from toBleUser; the
                // second argument tells it whether the device is user-managed.
                BleUser bleUser = user == null ? null : user.toBleUser(user, device.isUserScale());
                // Without data or a user the measurement is logged and dropped, so the listener
                // gets no onGetScaleData call for it.
                if (data == null || bleUser == null) {
                    SdkLogger.error("DataEventReceiver", "a measurement came without data or a valid user");
                    return;
                }
                // init runs before the conversion because convertData only copies fields out of
                // data.
                data.init(scaleHelper.getMeasureMethod(user, device), bleUser, 0);
                listener.onGetScaleData(device, new QNScaleData().convertData(device, data, user));
                break;
            case BroadcastConst.ACTION_STORE_DATA:
                List<QNScaleStoreData> stored = new ArrayList<>();
                ArrayList<?> list = (ArrayList<?>) intent.getSerializableExtra(BroadcastConst.EXTRA_DATA);
                // A missing list counts as empty, so the listener still gets a call with zero
                // entries.
                for (Object item : list == null ? new ArrayList<>() : list) {
                    BleScaleData storedData = (BleScaleData) item;
                    QNScaleStoreData storeData = new QNScaleStoreData();
                    storeData.setUser(user);
                    storeData.setBleDevice(device);
                    storeData.setWeight(storedData.getWeight());
                    storeData.setInnerResistance50(storedData.getResistance50());
                    storeData.setInnerResistance500(storedData.getResistance500());
                    storeData.setHeartRate(storedData.getHeartRate());
                    // Only raw values are kept: weight, both resistances, heart rate and time.
                    storeData.setMeasureTime(storedData.getMeasureTime());
                    stored.add(storeData);
                }
                listener.onGetStoredScale(device, stored);
                break;
            case BroadcastConst.ACTION_BATTERY_DATA:
                listener.onGetElectric(device, intent.getIntExtra(BroadcastConst.EXTRA_VALUE, 0));
                break;
            case BroadcastConst.ACTION_MEASURE_HEIGHT_FAIL:
                listener.onMeasureHeightFail(device);
                break;
            default:
                break;
        }
    }
}
