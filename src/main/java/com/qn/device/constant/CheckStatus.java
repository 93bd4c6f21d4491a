/*
 * Lists the result codes of the SDK's checks, each with a fixed number and an English message. The
 * numbers are grouped by hundreds: 10xx for setup, the config file, listeners and arguments; 11xx
 * for the phone's Bluetooth and location permission; 12xx for user fields; 13xx for hmac and
 * resistance encryption.
 */
package com.qn.device.constant;

/**
 * The result of each check the SDK makes. OK is 0; every error has a code of its own.
 */
public enum CheckStatus {
    /**
     * The only success value, so a caller can test a code for 0 to tell success from any error.
     */
    OK(0, "success"),

    ERROR_NOT_INIT_SDK(1001, "the SDK has not been initialised"),
    ERROR_ILLEGAL_ARGUMENT(1002, "illegal argument"),
    ERROR_FIRST_DATA_FILE_URI(1003, "the config file cannot be found or is empty"),
    ERROR_INIT_FILE(1004, "the config file cannot be read"),
    ERROR_INVALIDATE_APP_ID(1005, "the appId is not the config file's"),
    ERROR_PACKAGE_NAME(1006, "the package name is not in the config file"),
    ERROR_MISS_DISCOVERY_LISTENER(1007, "no discovery listener is set"),
    ERROR_MISS_DATA_LISTENER(1008, "no data listener is set"),
    ERROR_DEVICE_TYPE(1009, "the device does not support this call"),
    ERROR_REGISTER_DEVICE(1010, "the device could not be registered"),
    ERROR_WIFI_PARAMS(1011, "the Wi-Fi parameters are wrong"),

    ERROR_BLUETOOTH_UNSUPPORTED(1101, "the phone does not support Bluetooth LE"),
    ERROR_BLUETOOTH_CLOSED(1102, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1103, "the location permission is missing"),

    /**
     * The messages in this group give the accepted ranges: user and WSP indexes 1 to 8, secrets 1
     * to 9999, athlete type 0 or 1.
     */
    ERROR_USER_ID_EMPTY(1201, "the user id is null"),
    ERROR_USER_GENDER(1202, "the gender must be \"male\" or \"female\""),
    ERROR_USER_BIRTHDAY(1203, "the birthday is missing or in the future"),
    ERROR_USER_ATHLETE_TYPE(1204, "the athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(1205, "the user's shape and goal do not match"),
    ERROR_USER_INDEX(1206, "the user index must be from 1 to 8"),
    ERROR_USER_SECRET(1207, "the user secret must be from 1 to 9999"),
    ERROR_WSP_USER_INDEX(1208, "the WSP user index must be from 1 to 8"),
    ERROR_WSP_USER_SECRET(1209, "the WSP user secret must be from 1 to 9999"),

    INVALIDATE_HMAC(1301, "the hmac is not valid"),
    SHOULD_ENABLE_RES_ENCRYPT(1302, "resistance encryption must be enabled for this call"),
    DATA_VALIDATION_FAILED(1303, "the data does not match the hmac");

    /**
     * Nothing checks that codes are unique, so a new constant must take a number no other constant
     * uses.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
