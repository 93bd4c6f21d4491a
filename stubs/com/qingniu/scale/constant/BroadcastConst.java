package com.qingniu.scale.constant;

/**
 * Stand-in for the maker's scale library (not available): the action names and extras of the
 * in-process broadcasts between its services and the SDK's receivers. Every broadcast of a device
 * carries the device's mac in EXTRA_MAC.
 */
public final class BroadcastConst {
    public static final String ACTION_CONNECTION_STATE = "com.qingniu.ble.BROADCAST_CONNECTION_STATE";
    public static final String ACTION_ERROR = "com.qingniu.ble.BROADCAST_ERROR";
    public static final String ACTION_SERVICES_DISCOVERED = "com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String ACTION_ON_START_INTERACTING = "com.qingniu.ble.BROADCAST_ON_START_INTERACTING";
    public static final String ACTION_DEVICE_READY = "com.qingniu.ble.DEVICE_READY";
    public static final String ACTION_CONNECT_OUTTIME = "com.qingniu.ble.BROADCAST_CONNECT_OUTTIME";

    public static final String ACTION_REAL_TIME_WEIGHT = "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    public static final String ACTION_REAL_TIME_DATA = "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    public static final String ACTION_STORE_DATA = "com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA";
    public static final String ACTION_BATTERY_DATA = "com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA";
    public static final String ACTION_MEASURE_HEIGHT_FAIL = "com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL";

    public static final String ACTION_GET_SN = "com.qingniu.scale.constant.BROADCAST_GET_SN";
    public static final String ACTION_USER_REGISTER = "com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    public static final String ACTION_VA_USER_REGISTER = "com.qingniu.scale.constant.BROADCAST_VA_USER_REGISTER_DATA";
    public static final String ACTION_USER_DELETE = "com.qingniu.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    public static final String ACTION_VA_USER_DELETE = "com.qingniu.scale.constant.BROADCAST_VA_USER_DELETE_DATA";
    public static final String ACTION_USER_DEFINED_DELETE = "com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    public static final String ACTION_USER_VISIT = "com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    public static final String ACTION_VA_USER_VISIT = "com.qingniu.scale.constant.BROADCAST_VA_USER_VISIT_DATA";
    public static final String ACTION_SYNC_USER_INFO_COMPLETE = "com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    public static final String ACTION_WSP_BOW_LOCATION = "com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";
    public static final String ACTION_WSP_BOW_SN = "com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_SN";
    public static final String ACTION_WSP_RESET_RESULT = "com.qingniu.scale.constant.BROADCAST_GET_WSP_RESET_RESULT";
    public static final String ACTION_IDENTIFY_WEIGHT_RESULT = "com.qingniu.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT";
    public static final String ACTION_USER_SCALE_CONFIG_RESULT = "com.qingniu.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT";
    public static final String ACTION_MEASURE_FAT_RESULT = "com.qingniu.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT";
    public static final String ACTION_DEVICE_SUPPORT_FUNCTION = "com.qingniu.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION";
    public static final String ACTION_VA_BLE_VERSION = "com.qingniu.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION";
    public static final String ACTION_SCALE_IN_OTA = "com.qingniu.scale.constant.EVENT_SCALE_NOW_IN_OTA";
    public static final String ACTION_BATTERY_NEW = "com.qingniu.scale.constant.EVENT_SCALE_BATTERY_NEW";

    public static final String ACTION_FOOD_SCALE_DATA = "com.qingniu.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    public static final String ACTION_TAPE_DATA = "com.qingniu.tape.BROADCAST_TAPE_DATA";

    public static final String ACTION_OTA_START = "action_ota_start";
    public static final String ACTION_OTA_UPGRADING = "action_ota_upgrading";
    public static final String ACTION_OTA_COMPLETED = "action_ota_completed";
    public static final String ACTION_OTA_FAILED = "action_ota_failed";
    public static final String ACTION_OTA_PROGRESS = "action_ota_progress";

    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";

    /** The device's mac, on every broadcast of a device. */
    public static final String EXTRA_MAC = "extra_mac";
    /** The connection state: one of the STATE_ values. */
    public static final String EXTRA_STATE = "extra_state";
    /** The payload of the event: a weight, a level, a text, an index or a result. */
    public static final String EXTRA_VALUE = "extra_value";
    /** A BleScaleData, or an ArrayList of them for stored data. */
    public static final String EXTRA_DATA = "extra_data";
    /** An error code. */
    public static final String EXTRA_CODE = "extra_code";
    /** The OTA step: 1 or 2. */
    public static final String EXTRA_STEP = "extra_step";
    /** A scan result's BluetoothDevice, rssi and advertisement bytes. */
    public static final String EXTRA_DEVICE = "extra_device";
    public static final String EXTRA_RSSI = "extra_rssi";
    public static final String EXTRA_SCAN_RECORD = "extra_scan_record";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    private BroadcastConst() {
    }
}
