package com.qingniu.scale.utils;

import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's scale library (not available): the one place that reads the stand-in
 * scale's advertisement. A stand-in scale advertises manufacturer data under company id 0xFFFF
 * (the id kept for tests), laid out as:
 * <pre>
 *   byte 0     device type: 100 BLE scale, 101 BLE kitchen scale, 120/121 broadcast scale,
 *              123 broadcast kitchen scale, 124 one-to-one broadcast scale, 140 user-managed
 *              scale, 150 tape ruler, 160 height scale
 *   byte 1     decoder device type (128, 129, 134, 143 VA; 131 old WSP; 132 new WSP; ...)
 *   bytes 2-3  capability bits, little-endian (the FLAG_ values)
 *   byte 4     default algorithm
 *   bytes 5-   model id, ASCII
 * </pre>
 */
public final class ScaleBleUtils {
    public static final int COMPANY_ID = 0xFFFF;
    public static final int TYPE_TAPE_RULER = 150;

    public static final int FLAG_ONE_TO_ONE = 1;
    public static final int FLAG_WIFI = 1 << 1;
    public static final int FLAG_ALT_BROADCAST_CATEGORY = 1 << 2;
    public static final int FLAG_BLOCKED = 1 << 3;
    public static final int FLAG_READ_DEVICE_INFO = 1 << 4;
    public static final int FLAG_ENCRYPT_RES = 1 << 5;
    public static final int FLAG_EIGHT_ELECTRODES = 1 << 6;
    public static final int FLAG_ADJUST_BODY_AGE = 1 << 7;
    public static final int FLAG_BABY_CARRYING = 1 << 8;
    public static final int FLAG_BUZZER = 1 << 9;
    public static final int FLAG_UPDATE_IDENTIFY_WEIGHT = 1 << 10;
    public static final int FLAG_VISITOR_RESISTANCE_ADJUST = 1 << 11;
    public static final int FLAG_BOW = 1 << 12;
    public static final int FLAG_READ_SN = 1 << 13;
    public static final int FLAG_PREGNANT = 1 << 14;

    private static final int MIN_LENGTH = 6;

    private ScaleBleUtils() {
    }

    public static boolean isQNScale(ScanResult result) {
        return data(result) != null;
    }

    /**
     * @return the device type, or -1 when the advertisement is no stand-in scale's
     */
    public static int checkScaleType(ScanResult result) {
        byte[] data = data(result);
        return data == null ? -1 : data[0] & 0xFF;
    }

    public static int getDecoderType(ScanResult result) {
        return data(result)[1] & 0xFF;
    }

    public static int getFlags(ScanResult result) {
        byte[] data = data(result);
        return (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
    }

    public static int getDefaultAlgorithm(ScanResult result) {
        return data(result)[4] & 0xFF;
    }

    public static String getModelId(ScanResult result) {
        byte[] data = data(result);
        return new String(data, 5, data.length - 5, StandardCharsets.US_ASCII);
    }

    /**
     * Broadcast-only scales send their readings in the advertisement and are never connected.
     */
    public static boolean isBroadcastOnly(int deviceType) {
        return deviceType == 120 || deviceType == 121 || deviceType == 123 || deviceType == 124;
    }

    private static byte[] data(ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return null;
        }
        byte[] data = result.getScanRecord().getManufacturerSpecificData(COMPANY_ID);
        return data == null || data.length < MIN_LENGTH ? null : data;
    }
}
