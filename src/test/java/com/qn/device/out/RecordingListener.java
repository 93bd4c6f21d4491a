/*
 * Gives a test a single object to register as any of the SDK's listeners: scale data, connection,
 * discovery, kitchen, ruler, OTA, BLE state and log. Every callback appends one string to a list
 * the caller owns. Events from different listener roles therefore land in one ordered list, or in
 * separate lists when a test builds separate recorders. Besides the string, a few callbacks keep
 * the last object they received, so a test can inspect computed data or connect to a discovered
 * device.
 */
package com.qn.device.out;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNScaleDataListener;

import java.util.List;

/**
 * An app's listeners that write each call down as "method value".
 */
class RecordingListener implements QNScaleDataListener, QNBleConnectionChangeListener, QNBleDeviceDiscoveryListener,
        QNBleKitchenDataListener, QNBleRulerListener, QNBleOTAListener, QNBleStateListener, QNLogListener {
    /**
     * The caller's own list object is kept, so the test reads and clears the same list the
     * callbacks write to.
     */
    final List<String> calls;
    /**
     * Each of these last-received fields is overwritten on every matching call and stays null
     * until the first one.
     */
    QNScaleData lastData;
    List<QNScaleStoreData> lastStored;
    QNBleDevice lastDevice;
    QNBleRulerDevice lastRuler;

    RecordingListener(List<String> calls) {
        this.calls = calls;
    }

    /**
     * A null value records the method name alone; otherwise string concatenation gives "method
     * value". For example, weight 69.5 gives "onGetUnsteadyWeight 69.5", a weight of 70 gives
     * "onGetScaleData 70.0" and true gives "onDeleteUserComplete true". A null string argument,
     * such as a null sn, also records the name alone.
     */
    private void add(String method, Object value) {
        calls.add(value == null ? method : method + " " + value);
    }

    @Override public void onGetUnsteadyWeight(QNBleDevice device, double weight) { add("onGetUnsteadyWeight", weight); }
    /**
     * The data is kept for reading computed values such as BMI, and only its weight is recorded.
     */
    @Override public void onGetScaleData(QNBleDevice device, QNScaleData data) { lastData = data; add("onGetScaleData", data.getWeight()); }
    /**
     * Only the list's size is recorded; the list itself is kept for generating data from stored
     * records.
     */
    @Override public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list) { lastStored = list; add("onGetStoredScale", list.size()); }
    @Override public void onGetElectric(QNBleDevice device, int electric) { add("onGetElectric", electric); }
    @Override public void onScaleStateChange(QNBleDevice device, int status) { add("onScaleStateChange", status); }
    /**
     * Callbacks that carry no value pass null, so they record the bare method name.
     */
    @Override public void onMeasureHeightFail(QNBleDevice device) { add("onMeasureHeightFail", null); }
    @Override public void onGetSN(QNBleDevice device, String sn) { add("onGetSN", sn); }
    @Override public void onGetBowLocation(QNBleDevice device, String location) { add("onGetBowLocation", location); }
    @Override public void onRegisterUserComplete(QNBleDevice device, int userIndex) { add("onRegisterUserComplete", userIndex); }
    @Override public void onDeleteUserComplete(QNBleDevice device, boolean success) { add("onDeleteUserComplete", success); }
    @Override public void onVisitUserComplete(QNBleDevice device, boolean success) { add("onVisitUserComplete", success); }
    @Override public void onSyncUserInfoComplete(QNBleDevice device, boolean success) { add("onSyncUserInfoComplete", success); }
    @Override public void onResetResult(QNBleDevice device, boolean success) { add("onResetResult", success); }
    @Override public void onIdentifyWeightResult(QNBleDevice device, boolean success) { add("onIdentifyWeightResult", success); }
    @Override public void onUserScaleConfigResult(QNBleDevice device, boolean success) { add("onUserScaleConfigResult", success); }
    @Override public void onMeasureFatResult(QNBleDevice device, boolean success) { add("onMeasureFatResult", success); }
    @Override public void onGetDeviceSupportFunction(QNBleDevice device, int functions) { add("onGetDeviceSupportFunction", functions); }
    @Override public void onGetBleVersion(QNBleDevice device, String version) { add("onGetBleVersion", version); }
    @Override public void onScaleInOta(QNBleDevice device) { add("onScaleInOta", null); }

    @Override public void onConnectStateChange(QNBleDevice device, int state) { add("onConnectStateChange", state); }
    @Override public void onConnectError(QNBleDevice device, int errorCode) { add("onConnectError", errorCode); }
    @Override public void onServiceSearchComplete(QNBleDevice device) { add("onServiceSearchComplete", null); }
    @Override public void onStartInteracting(QNBleDevice device) { add("onStartInteracting", null); }
    @Override public void onDeviceReady(QNBleDevice device) { add("onDeviceReady", null); }
    @Override public void onConnectTimeout(QNBleDevice device) { add("onConnectTimeout", null); }

    /**
     * The device is kept so a test can connect to what discovery found, and only its MAC is
     * recorded.
     */
    @Override public void onDeviceDiscover(QNBleDevice device) { lastDevice = device; add("onDeviceDiscover", device.getMac()); }
    @Override public void onRulerDeviceDiscover(QNBleRulerDevice device) { lastRuler = device; add("onRulerDeviceDiscover", device.getMac()); }
    @Override public void onStartScan() { add("onStartScan", null); }
    @Override public void onStopScan() { add("onStopScan", null); }
    @Override public void onScanFail(int code) { add("onScanFail", code); }

    @Override public void onGetKitchenData(QNBleKitchenDevice device, double weight) { add("onGetKitchenData", weight); }
    @Override public void onKitchenStateChange(QNBleKitchenDevice device, int state) { add("onKitchenStateChange", state); }
    @Override public void onKitchenError(QNBleKitchenDevice device, int errorCode) { add("onKitchenError", errorCode); }

    @Override public void onRulerStateChange(QNBleRulerDevice device, int state) { add("onRulerStateChange", state); }
    @Override public void onGetRulerData(QNBleRulerDevice device, double length) { add("onGetRulerData", length); }

    @Override public void onOTAStart(QNBleDevice device) { add("onOTAStart", null); }
    @Override public void onOTAUpgrading(QNBleDevice device) { add("onOTAUpgrading", null); }
    /**
     * Progress and step are joined by a slash: progress 33 at step 1 records "onOTAProgress 33/1".
     */
    @Override public void onOTAProgress(QNBleDevice device, int progress, int step) { add("onOTAProgress", progress + "/" + step); }
    @Override public void onOTAFailed(QNBleDevice device, int errorCode) { add("onOTAFailed", errorCode); }
    @Override public void onOTACompleted(QNBleDevice device) { add("onOTACompleted", null); }

    /**
     * The recorded value is the enum constant's string form.
     */
    @Override public void onBleSystemState(QNBLEState state) { add("onBleSystemState", state); }
    @Override public void onLog(String log) { add("onLog", log); }
}
