/*
 * The base class has already matched the broadcast's mac to the current device, so this class only
 * maps each action to one listener call. Several actions share a callback, such as the plain and
 * VA forms of user register, delete and visit. EXTRA_VALUE means different things per action: a
 * boolean result, a string such as a serial number or version, or an int such as an index,
 * function mask or battery level.
 */
package com.qn.device.out;

import android.content.Intent;

import com.qingniu.scale.constant.BroadcastConst;
import com.qn.device.listener.QNScaleDataListener;

/**
 * Turns the current scale's events (serial numbers, user slots, command results, functions,
 * versions, OTA and battery) into QNScaleDataListener calls. Its connection state reaches the
 * listener through DataEventReceiver.
 */
public class ScaleEventReceiver extends ScaleListenerReceiver {
    public ScaleEventReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        super(device, user, listener);
    }

    @Override
    void onEvent(Intent intent, QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        // Read once for every case. For actions whose EXTRA_VALUE is a string or int,
        // getBooleanExtra meets the wrong type and returns the false default, which those cases
        // never use.
        boolean success = intent.getBooleanExtra(BroadcastConst.EXTRA_VALUE, false);
        // Switching on a null String throws NullPointerException, so every broadcast reaching here
        // needs an action.
        switch (intent.getAction()) {
            case BroadcastConst.ACTION_GET_SN:
            case BroadcastConst.ACTION_WSP_BOW_SN:
                listener.onGetSN(device, intent.getStringExtra(BroadcastConst.EXTRA_VALUE));
                break;
            case BroadcastConst.ACTION_WSP_BOW_LOCATION:
                listener.onGetBowLocation(device, intent.getStringExtra(BroadcastConst.EXTRA_VALUE));
                break;
            case BroadcastConst.ACTION_USER_REGISTER:
            case BroadcastConst.ACTION_VA_USER_REGISTER:
                // When the broadcast holds no int value, the listener receives -1.
                listener.onRegisterUserComplete(device, intent.getIntExtra(BroadcastConst.EXTRA_VALUE, -1));
                break;
            case BroadcastConst.ACTION_USER_DELETE:
            case BroadcastConst.ACTION_VA_USER_DELETE:
            case BroadcastConst.ACTION_USER_DEFINED_DELETE:
                listener.onDeleteUserComplete(device, success);
                break;
            case BroadcastConst.ACTION_USER_VISIT:
            case BroadcastConst.ACTION_VA_USER_VISIT:
                listener.onVisitUserComplete(device, success);
                break;
            case BroadcastConst.ACTION_SYNC_USER_INFO_COMPLETE:
                listener.onSyncUserInfoComplete(device, success);
                break;
            case BroadcastConst.ACTION_WSP_RESET_RESULT:
                listener.onResetResult(device, success);
                break;
            case BroadcastConst.ACTION_IDENTIFY_WEIGHT_RESULT:
                listener.onIdentifyWeightResult(device, success);
                break;
            case BroadcastConst.ACTION_USER_SCALE_CONFIG_RESULT:
                listener.onUserScaleConfigResult(device, success);
                break;
            case BroadcastConst.ACTION_MEASURE_FAT_RESULT:
                listener.onMeasureFatResult(device, success);
                break;
            case BroadcastConst.ACTION_DEVICE_SUPPORT_FUNCTION:
                // A missing value arrives as 0 here and for the battery level, unlike the -1 used
                // for a registered index.
                listener.onGetDeviceSupportFunction(device, intent.getIntExtra(BroadcastConst.EXTRA_VALUE, 0));
                break;
            case BroadcastConst.ACTION_VA_BLE_VERSION:
                listener.onGetBleVersion(device, intent.getStringExtra(BroadcastConst.EXTRA_VALUE));
                break;
            case BroadcastConst.ACTION_SCALE_IN_OTA:
                listener.onScaleInOta(device);
                break;
            case BroadcastConst.ACTION_BATTERY_NEW:
                listener.onGetElectric(device, intent.getIntExtra(BroadcastConst.EXTRA_VALUE, 0));
                break;
            // Actions without a case are dropped silently, so a new event needs its own case here.
            default:
                break;
        }
    }
}
