package com.qingniu.scale.measure.broadcast;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;
import com.qingniu.scale.utils.ScaleBleUtils;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's scale library (not available): the enhanced broadcast through
 * Android's BluetoothLeAdvertiser. The manufacturer data (company id 0xFFFF) holds the unit byte,
 * the six bytes of the mac and the model id in ASCII.
 */
public final class QNAdvertiseManager {
    private static QNAdvertiseManager instance;

    private AdvertiseStatusCallback statusCallback;
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            statusCallback.onStartSuccess();
        }

        @Override
        public void onStartFailure(int errorCode) {
            statusCallback.onStartFailure();
        }
    };

    private QNAdvertiseManager() {
    }

    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        instance.statusCallback = callback;
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void advertise(Context context, String mac, String modelId, int unit) {
        BluetoothLeAdvertiser advertiser = advertiser(context);
        if (advertiser == null) {
            statusCallback.onStartFailure();
            return;
        }
        byte[] model = modelId.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[7 + model.length];
        data[0] = (byte) unit;
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            data[1 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        System.arraycopy(model, 0, data, 7, model.length);
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(false).build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(ScaleBleUtils.COMPANY_ID, data).build();
        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
    }

    @SuppressLint("MissingPermission")
    public void stop(Context context) {
        BluetoothLeAdvertiser advertiser = advertiser(context);
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    private static BluetoothLeAdvertiser advertiser(Context context) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeAdvertiser();
    }
}
