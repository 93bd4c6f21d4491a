package com.qingniu.qnble.scanner;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's BLE library (not available): an advertisement read as the standard
 * AD structures (length, type, data). It keeps the device name and the manufacturer data.
 */
public final class ScanRecord {
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private final byte[] bytes;
    private final String deviceName;
    private final SparseArray<byte[]> manufacturerData;

    private ScanRecord(byte[] bytes, String deviceName, SparseArray<byte[]> manufacturerData) {
        this.bytes = bytes;
        this.deviceName = deviceName;
        this.manufacturerData = manufacturerData;
    }

    /**
     * @return the record, or null for no bytes or bytes that are no AD structures
     */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String name = null;
        SparseArray<byte[]> manufacturer = new SparseArray<>();
        int i = 0;
        while (i < bytes.length) {
            int length = bytes[i] & 0xFF;
            if (length == 0) {
                break;
            }
            if (i + length >= bytes.length) {
                return null;
            }
            int type = bytes[i + 1] & 0xFF;
            int start = i + 2;
            int dataLength = length - 1;
            if (type == TYPE_SHORT_NAME || type == TYPE_COMPLETE_NAME) {
                name = new String(bytes, start, dataLength, StandardCharsets.UTF_8);
            } else if (type == TYPE_MANUFACTURER_DATA && dataLength >= 2) {
                int company = (bytes[start] & 0xFF) | ((bytes[start + 1] & 0xFF) << 8);
                byte[] data = new byte[dataLength - 2];
                System.arraycopy(bytes, start + 2, data, 0, data.length);
                manufacturer.put(company, data);
            }
            i += length + 1;
        }
        return new ScanRecord(bytes, name, manufacturer);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getManufacturerSpecificData(int companyId) {
        return manufacturerData.get(companyId);
    }
}
