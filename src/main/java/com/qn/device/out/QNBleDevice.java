/*
 * Builds a scale record from a scan advertisement, or from a model id and mac alone. parse fills
 * the fields shared with other scanned devices through read. It then asks ScaleBleUtils for the
 * device type, decoder type, default algorithm and a bit set of features. The type tests compare
 * the device or decoder type with fixed numbers; each feature getter tests one bit of flags.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;

import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

/**
 * A scale as a scan shows it: mac, Bluetooth name, model id, signal strength, device type (100
 * BLE scale, 120 broadcast scale, 140 user-managed scale, 160 height scale, ...), decoder device
 * type, default algorithm and what it supports.
 */
public class QNBleDevice extends ScanDevice {
    /**
     * isVaScale is true when the decoder type equals any of these four.
     */
    private static final int[] VA_DECODER_TYPES = {128, 129, 134, 143};
    private static final int OLD_WSP_DECODER_TYPE = 131;
    private static final int NEW_WSP_DECODER_TYPE = 132;

    /**
     * Stays 100, a BLE scale, unless parse sets it; withModelIdAndMac keeps this value.
     */
    int deviceType = 100;
    int decoderDeviceType;
    int defaultAlgorithm;
    int flags;

    /**
     * @return the device the advertisement shows, or null when it is no scale's
     */
    public QNBleDevice parse(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(bluetoothDevice, record, rssi, null);
        // The advertisement is parsed before this check, and a null device or a non-scale returns
        // null with this object left unchanged.
        if (bluetoothDevice == null || !ScaleBleUtils.isQNScale(result)) {
            return null;
        }
        // The common fields are read before the type fields.
        read(result);
        deviceType = ScaleBleUtils.checkScaleType(result);
        decoderDeviceType = ScaleBleUtils.getDecoderType(result);
        defaultAlgorithm = ScaleBleUtils.getDefaultAlgorithm(result);
        flags = ScaleBleUtils.getFlags(result);
        // Returns this same object, so each parse overwrites the earlier result of this instance.
        return this;
    }

    /**
     * A BLE scale known only by its model id and mac.
     *
     * @return this device
     */
    public QNBleDevice withModelIdAndMac(String modelId, String mac) {
        // Sets only the ids: flags stay 0, so every feature getter returns false.
        this.modeId = modelId;
        this.mac = mac;
        return this;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDecoderDeviceType() {
        return decoderDeviceType;
    }

    public int getDefaultAlgorithm() {
        return defaultAlgorithm;
    }

    /**
     * 140 is the user-managed scale type.
     */
    public boolean isUserScale() {
        return deviceType == 140;
    }

    public boolean isVaScale() {
        for (int type : VA_DECODER_TYPES) {
            if (decoderDeviceType == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isOldWspScale() {
        return decoderDeviceType == OLD_WSP_DECODER_TYPE;
    }

    public boolean isNewWspScale() {
        return decoderDeviceType == NEW_WSP_DECODER_TYPE;
    }

    public boolean getOneToOne() {
        return has(ScaleBleUtils.FLAG_ONE_TO_ONE);
    }

    public boolean isSupportWifi() {
        return has(ScaleBleUtils.FLAG_WIFI);
    }

    public boolean useAltBroadcastCategory() {
        return has(ScaleBleUtils.FLAG_ALT_BROADCAST_CATEGORY);
    }

    public boolean isBlockedScale() {
        return has(ScaleBleUtils.FLAG_BLOCKED);
    }

    public boolean isSupportReadDeviceInfo() {
        return has(ScaleBleUtils.FLAG_READ_DEVICE_INFO);
    }

    public boolean isSupportEncryptRes() {
        return has(ScaleBleUtils.FLAG_ENCRYPT_RES);
    }

    public boolean isSupportEightElectrodes() {
        return has(ScaleBleUtils.FLAG_EIGHT_ELECTRODES);
    }

    public boolean isSupportAdjustBodyAge() {
        return has(ScaleBleUtils.FLAG_ADJUST_BODY_AGE);
    }

    public boolean isSupportBabyCarryingModel() {
        return has(ScaleBleUtils.FLAG_BABY_CARRYING);
    }

    public boolean isSupportBuzzer() {
        return has(ScaleBleUtils.FLAG_BUZZER);
    }

    public boolean isSupportUpdateIdentifyWeight() {
        return has(ScaleBleUtils.FLAG_UPDATE_IDENTIFY_WEIGHT);
    }

    public boolean isSupportVisitorResistanceAdjust() {
        return has(ScaleBleUtils.FLAG_VISITOR_RESISTANCE_ADJUST);
    }

    public boolean isSupportBow() {
        return has(ScaleBleUtils.FLAG_BOW);
    }

    public boolean isSupportReadSN() {
        return has(ScaleBleUtils.FLAG_READ_SN);
    }

    public boolean isNormalPregnantScale() {
        return has(ScaleBleUtils.FLAG_PREGNANT);
    }

    /**
     * Tests one bit: with flags 5 and a flag of 4, 5 & 4 is 4, so the result is true; a flag of 2
     * gives 0, so false.
     */
    private boolean has(int flag) {
        return (flags & flag) != 0;
    }
}
