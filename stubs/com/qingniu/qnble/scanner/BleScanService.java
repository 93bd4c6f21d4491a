package com.qingniu.qnble.scanner;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.constant.BroadcastConst;
import com.qingniu.scale.utils.ScaleBleUtils;

/**
 * Stand-in for the maker's BLE library (not available): a real scan through Android's
 * BluetoothLeScanner. Each result, the start, the stop and a failure are sent as the action_*
 * broadcasts; while the scan runs, a notification shows the title and text set for it.
 */
public final class BleScanService {
    /** Failure code: no scanner (Bluetooth off or missing). */
    public static final int FAIL_NO_SCANNER = 1;
    /** Failure code: the GPS check is on and location is off. */
    public static final int FAIL_LOCATION_OFF = 2;

    static final String CHANNEL_ID = "qn-ble-scan";
    static final int NOTIFICATION_ID = 0x5153;

    private static String notificationTitle = "";
    private static String notificationText = "";
    private static ScanCallback callback;
    private static String scanId;

    private BleScanService() {
    }

    public static synchronized void setNotificationInfo(String title, String text) {
        notificationTitle = title;
        notificationText = text;
    }

    @SuppressLint("MissingPermission")
    public static synchronized void startScan(Context context, String id, boolean notCheckGps) {
        Context app = context.getApplicationContext();
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(app);
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            sendFail(app, FAIL_NO_SCANNER);
            return;
        }
        if (!notCheckGps && !BleUtils.isLocationOpen(app)) {
            sendFail(app, FAIL_LOCATION_OFF);
            return;
        }
        if (callback != null) {
            scanner.stopScan(callback);
        }
        scanId = id;
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                ScanResult scanResult = new ScanResult(result.getDevice(), ScanRecord.parseFromBytes(bytes), result.getRssi(), null);
                if (BleUtils.isIgnoreAdvertise() && ScaleBleUtils.isBroadcastOnly(ScaleBleUtils.checkScaleType(scanResult))) {
                    return;
                }
                Intent intent = new Intent(BroadcastConst.ACTION_DEVICE_APPEAR);
                intent.putExtra(BroadcastConst.EXTRA_DEVICE, result.getDevice());
                intent.putExtra(BroadcastConst.EXTRA_RSSI, result.getRssi());
                intent.putExtra(BroadcastConst.EXTRA_SCAN_RECORD, bytes);
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            }

            @Override
            public void onScanFailed(int errorCode) {
                sendFail(app, errorCode);
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanConfigManager.getInstance().getConfig().getScanMode()).build();
        scanner.startScan(null, settings, callback);
        showNotification(app);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BroadcastConst.ACTION_START_SCAN));
    }

    @SuppressLint("MissingPermission")
    public static synchronized void stopScan(Context context) {
        Context app = context.getApplicationContext();
        if (callback != null) {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(app);
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(callback);
            }
            callback = null;
            scanId = null;
            app.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BroadcastConst.ACTION_STOP_SCAN));
    }

    private static void showNotification(Context app) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Bluetooth scan", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(app, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSubText(scanId)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private static void sendFail(Context app, int code) {
        Intent intent = new Intent(BroadcastConst.ACTION_SCAN_FAIL);
        intent.putExtra(BroadcastConst.EXTRA_CODE, code);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }
}
