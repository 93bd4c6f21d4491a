/*
 * Declares the callbacks for one connected scale: live and final weights, stored measurements,
 * battery, connection state, and the outcome of user, reset, config and firmware operations.
 * DataEventReceiver drives six of them from broadcasts: state, live weight, measurement, stored
 * data, battery and height failure.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * Receives the measurements and events of the scale being connected.
 */
public interface QNScaleDataListener {
    /**
     * DataEventReceiver passes 0 here when the broadcast carries no weight.
     */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    /**
     * DataEventReceiver passes an empty list, never null, when the broadcast carries no list.
     */
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    /**
     * @param electric the battery level in percent
     */
    void onGetElectric(QNBleDevice device, int electric);

    /**
     * @param status 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
     */
    void onScaleStateChange(QNBleDevice device, int status);

    void onMeasureHeightFail(QNBleDevice device);

    void onGetSN(QNBleDevice device, String sn);

    void onGetBowLocation(QNBleDevice device, String location);

    void onRegisterUserComplete(QNBleDevice device, int userIndex);

    void onDeleteUserComplete(QNBleDevice device, boolean success);

    void onVisitUserComplete(QNBleDevice device, boolean success);

    void onSyncUserInfoComplete(QNBleDevice device, boolean success);

    void onResetResult(QNBleDevice device, boolean success);

    void onIdentifyWeightResult(QNBleDevice device, boolean success);

    void onUserScaleConfigResult(QNBleDevice device, boolean success);

    void onMeasureFatResult(QNBleDevice device, boolean success);

    void onGetDeviceSupportFunction(QNBleDevice device, int functions);

    void onGetBleVersion(QNBleDevice device, String version);

    void onScaleInOta(QNBleDevice device);
}
