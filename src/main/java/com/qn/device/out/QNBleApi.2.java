package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.scanner.BleScanManager;
import com.qingniu.qnble.scanner.BleScanService;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.QNAdvertiseManager;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.ota.jieli.OtaEventUtil;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.io.File;
import java.net.URI;
import sdk.core.impl.config.ConfigManager;
import sdk.core.impl.scan.DiscoveryReceiver;
import sdk.core.impl.util.FileDataParser;
import sdk.core.impl.util.SdkInfo;
import sdk.core.impl.util.SdkLogger;
import sdk.core.impl.util.WeakRefAsyncTask;

public class QNBleApi implements QNUnit {

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Only the first call creates the instance. A later call with a different Context keeps
         * the one stored first.
         */
        private static void createInstance(Context context) {
            if (instance == null)
                instance = new QNBleApi(context);
        }
    }

    private final Context context;

    private final ContextHandler handler;

    public BleScale getOtaBackUpBleScale() {
        return otaBackUpBleScale;
    }

    public BleUser getOtaBackUpUser() {
        return otaBackUpUser;
    }

    private BleScale otaBackUpBleScale;

    private BleUser otaBackUpUser;

    private QNBleDevice bleDevice;

    private QNResultCallback resultCallback;

    private QNBleKitchenDevice kitchenDevice;

    private QNBleRulerDevice rulerDevice;

    private DiscoveryReceiver bleScanner;

    private QNBleDeviceDiscoveryListener discoveryListener;

    private String appId;

    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    static boolean sdkInitialized = false;

    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--appId为null");
            // The assignment runs before getMsg() is read, because Java evaluates arguments left
            // to right, so code and message always come from the same status. Every status report
            // in this class uses this pattern.
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--firstDataFile为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        BleScanManager.NOW_APP_ID = appId;
        try {
            resultCallback = callback;
            // The file is read and checked on a background thread. The callback therefore fires
            // after initSdk has returned, not inside it.
            new InitTask(this).execute(firstDataFile);
        } catch (final Exception e) {
            e.printStackTrace();
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "读取文件数据异常：" + e);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
        }
        // This runs even when starting InitTask threw. It also runs before the background parse
        // has finished, so receivers are registered whatever the file check later reports.
        registerBleReceivers();
    }

    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFileUri == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--uri为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // file: URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(firstDataFileUri);
            String filePath = file.getAbsolutePath();
            resultCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (final Exception e) {
            e.printStackTrace();
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "uri异常：" + e);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
        }
        registerBleReceivers();
    }

    public void initSdk(String appId, String firstDataFile, boolean isBase64, QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(firstDataFile)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--fileContent为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = callback;
        // The regex "\\n" matches newline characters, so a wrapped file body is joined into one
        // line before it is unpacked.
        String fileData = firstDataFile.replaceAll("\\n", "").trim();
        // Unlike the other two overloads, this one unpacks and checks the data on the calling
        // thread.
        String originalData = YLPacker.unpack(fileData);
        SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "decodeFileData：" + originalData);

        FileData data = FileDataParser.parse(originalData);
        // 检查数据正确性
        if (data == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "decodeFileData--解析出来的数据异常：" + originalData);
            callback.onResult((lastStatus = CheckStatus.ERROR_INIT_FILE).getCode(), lastStatus.getMsg());
            return;
        }
        else if (!appId.equalsIgnoreCase(data.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        else if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            if (!data.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // The parsed data is stored before checkPackageName runs, so that step can read it.
        SdkInfo.setFileData(data);
        checkPackageName(callback);
        registerBleReceivers();
    }

    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "startBleDeviceDiscovery--callback为null");
            return;
        }
        // This flag is set outside this class, so the initSdk callbacks above do not set it by
        // themselves.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A listener and a scanner are both required. Either one missing fails the call before any
        // Bluetooth check is made.
        if (discoveryListener == null || bleScanner == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        // checkBle has already sent its own error status to the callback, so this branch only
        // logs.
        if (!checkBle(callback)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        boolean isCheck = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isCheck = config.isNotCheckGPS();
            // The enhanced broadcast is sent before scanning starts.
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedBroadcast(config);
            }
        }
        // In Android 12 mode the GPS check is always skipped, whatever the config says.
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isCheck = true;
        }
        BleScanService.startScan(context, "qn-sdk-scan", isCheck);
        SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "startBleDeviceDiscovery--开始蓝牙扫描");
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }

    /**
     * 停止广播模拟
     */
    private void stopAdvertising() {
        // BLE advertising APIs exist only from Lollipop, so on older versions there is nothing to
        // stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The callbacks are left empty because only stop() is used here.
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    /**
     * 检查蓝牙可用性和定位权限
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        //1.检测手机是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "checkBle--不支持蓝牙BLE");
            return false;
        }
        //2.检测蓝牙是否开启
        if (!BleUtils.isEnable(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "checkBle--没有开启蓝牙");
            return false;
        }
        //3.检测位置信息授权～定位权限
        boolean isCheck = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isCheck = config.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isCheck = true;
        }
        // When the GPS check is not skipped, a missing location permission fails the check.
        // Location turned off is only logged, and the check still passes.
        if (!isCheck) {
            if (!BleUtils.hasLocationPermission(context)) {
                callback.onResult((lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION).getCode(), lastStatus.getMsg());
                SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "checkBle--没有定位权限");
                return false;
            } else {
                if (!BleUtils.isLocationOpen(context)) {
                    SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
                }
            }
        }
        return true;
    }

    /**
     * 断开指定mac设备的连接
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // mac must not be null. The kitchen scale and the ruler are matched first, so a mac equal
        // to one of them never reaches the bleDevice branches.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The field is cleared and OK is reported 200 ms later on the handler. Until then the
            // device still counts as connected.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kitchenDevice = null;
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
            }, 200);
        }
        else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rulerDevice = null;
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
            }, 200);
        }
        else if (bleDevice == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
            callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        }
        else if (!mac.equals(bleDevice.getMac())) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
        }
        else {
            // Type 120 only uses the broadcast service when it is not one-to-one. One-to-one
            // devices fall through to the general stop below.
            if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            }
            else if (bleDevice.getDeviceType() == 140) {
                if (bleDevice.isVaScale()) {
                    // A running OTA is marked failed before the VA connection is stopped.
                    if (OtaEventUtil.isInOta) {
                        OtaEventUtil.onOtaFail(null);
                    }
                    ScaleVAManagerService.getInstance(context).stopConnect();
                }
                else if (bleDevice.isOldWspScale()) {
                    ScaleWspBleService.stop(context);
                }
                else if (bleDevice.isNewWspScale()) {
                    ScaleNewWspService.stop(context);
                }
            }
            else if (bleDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
            }
            else {
                // Broadcast and kitchen connections are stopped as well as the BLE service, so
                // whichever one this device used is shut down.
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "disconnectDevice方法调用");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleDevice = null;
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
            }, 200);
        }
    }

    /**
     * The API is held through a weak reference so the task does not keep it alive.
     */
    private static class InitTask extends WeakRefAsyncTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi bleApi) {
            super(bleApi);
        }

        @Override
        protected Void doInBackground(QNBleApi bleApi, String... strings) {
            // An empty path or a cleared callback only logs. No result is sent in that case.
            if (!TextUtils.isEmpty(strings[0]) && bleApi.resultCallback != null) {
                bleApi.initSdkFromFile(strings[0], false, bleApi.resultCallback);
            }
            else {
                SdkLogger.error("QNAsyncTask", "doInBackground中数据异常:" + strings[0]);
            }
            return null;
        }

        @Override
        protected void onPreExecute(QNBleApi bleApi) {

        }

        @Override
        protected void onPostExecute(QNBleApi bleApi, Void aVoid) {
            // The callback is dropped once the task ends. The file path never keeps it after
            // initialisation.
            bleApi.resultCallback = null;
        }
    }
}
