package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.qingniu.qnble.scanner.ScanConfig;
import com.qingniu.qnble.scanner.ScanConfigManager;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;
import com.qingniu.scale.decoder.utils.UnitTransform;
import com.qingniu.scale.measure.broadcast.QNAdvertiseManager;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.ota.jieli.JieLiOtaStep;
import com.qingniu.scale.ota.jieli.OtaListener;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import sdk.core.impl.config.ConfigManager;
import sdk.core.impl.receiver.BluetoothStateReceiver;
import sdk.core.impl.receiver.ConnectionReceiver;
import sdk.core.impl.receiver.DeviceEventReceiver;
import sdk.core.impl.receiver.RulerReceiver;
import sdk.core.impl.util.ConfigFetcher;
import sdk.core.impl.util.FileDataParser;
import sdk.core.impl.util.PreferenceStore;
import sdk.core.impl.util.SdkFileUtils;
import sdk.core.impl.util.SdkInfo;
import sdk.core.impl.util.SdkLogger;

/**
 * Process-wide entry point. It keeps only the application context, the config-file state and the
 * receivers, and lastStatus and sdkInitialized hold the outcome of the latest check.
 */
public class QNBleApi implements QNUnit {
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Only the first call builds the instance. Later calls return the same object, whatever
         * context they pass.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context ctx = contextRef.get();
        }
    }

    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized = false;
    public static final String SCAN_ID = "qn-sdk-scan";
    private String lastDataFile = "";
    private String notificationText = "";
    private ScaleEventReceiver scaleReceiver;
    private BluetoothStateReceiver adapterReceiver;
    private ConnectionReceiver connectionReceiver;
    private DeviceEventReceiver deviceEventReceiver;
    private RulerReceiver rulerReceiver;
    private final Context context;
    private final List<String> deviceMacs = new ArrayList<>();
    private final List<String> packageNames = new ArrayList<>();
    private String appId;
    private QNUser user;
    private BleUser currentUser;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNResultCallback resultCallback;
    private DataEventReceiver dataEventReceiver;
    private OtaReceiver otaReceiver;
    private BleScale connectedScale;
    private QNBleDevice bleDevice;
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    private KitchenDataReceiver kitchenDataReceiver;
    private WSPWiFIInfo wifiInfo;
    private final PreferenceStore prefStore;
    private final ContextHandler handler;

    /**
     * Every context held here is the application context, so the singleton never keeps an Activity
     * alive.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        prefStore = PreferenceStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * SDK connection events come through LocalBroadcastManager, which is in-process only. Adapter
     * on/off is a system broadcast, so it needs context.registerReceiver instead.
     */
    private void registerConnectionReceivers() {
        connectionReceiver = new ConnectionReceiver();
        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        connFilter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        connFilter.addAction("com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED");
        connFilter.addAction("com.qingniu.ble.BROADCAST_ON_START_INTERACTING");
        connFilter.addAction("com.qingniu.ble.DEVICE_READY");
        connFilter.addAction("com.qingniu.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connFilter);
        adapterReceiver = new BluetoothStateReceiver();
        IntentFilter adapterFilter = new IntentFilter();
        adapterFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(adapterReceiver, adapterFilter);
    }

    /**
     * Registers the dataEventReceiver field as it currently is, so that field must be assigned
     * before this runs.
     */
    private void registerDataReceiver() {
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, dataFilter);
    }

    /**
     * Registers the scaleReceiver field as it currently is, so that field must be assigned before
     * this runs.
     */
    private void registerScaleReceiver() {
        IntentFilter scaleFilter = new IntentFilter();
        scaleFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_SN");

        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");

        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");

        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");

        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        scaleFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
        scaleFilter.addAction("com.qingniu.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        scaleFilter.addAction("com.qingniu.scale.constant.EVENT_SCALE_BATTERY_NEW");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * Each failure sets lastStatus to ERROR_FIRST_DATA_FILE_URI and reports it once through
     * callback, so callback must be non-null.
     */
    private void readFirstDataFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        if (!SdkFileUtils.isFileExists(context, firstDataFilePath)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--初始化文件地址错误," +
                    "firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String fileData = SdkFileUtils.readFile(context, firstDataFilePath);
        // Line breaks are removed so that a wrapped file is unpacked as one string.
        fileData = fileData.replaceAll("\\n", "").trim();
        SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (fileData.isEmpty()) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "initSdk--初始化文件读取数据异常," +
                    "数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        decodeFileData(fileData, isLocal, callback);
    }

    /**
     * Quiet reload: any failure just returns, with no callback and no status change, so the
     * previous SdkInfo file data stays in effect.
     */
    private void reloadDataFile(@NonNull String upgradeDataFilePath) {
        if (!SdkFileUtils.isFileExists(context, upgradeDataFilePath)) {
            return;
        }
        String fileData = SdkFileUtils.readFile(context, upgradeDataFilePath);
        fileData = fileData.replaceAll("\\n", "").trim();
        if (fileData == null) {
            return;
        }
        if (fileData.isEmpty()) {
            return;
        }
        decodeFileDataNet(fileData);
    }

    /**
     * 解析配置文件数据，校验appId和包名
     *
     * @param data localData
     * @param isLocal true 读本地文件
     * @param callback 结果回调
     */
    private void decodeFileData(String data, boolean isLocal, QNResultCallback callback) {
        // Acceptance order is: stale or foreign local file, then appId, then package list; only
        // then is the file applied. The first failing step decides the reported status.
        String fileData = YLPacker.unpack(data);
        FileData newFileData = FileDataParser.parse(fileData);
        if (newFileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "decodeFileData--解析出来的数据异常：" +
                    fileData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "decodeFileData--fileData：" + newFileData);
        // A local file is skipped without being applied if it is older than the current data or
        // belongs to another appId. For example, with SdkInfo.updateTimeStamp 200 and a file stamp
        // of 100, the check runs against what SdkInfo already holds.
        if (isLocal && (SdkInfo.updateTimeStamp > newFileData.getUpdateTimeStamp() || !SdkInfo.appId.equals(newFileData.getAppId()))) {
            verifyConfig(callback);
            return;
        }
        // This appId match ignores case, but checkAppIdAndPackage later compares SdkInfo.appId
        // exactly.
        if (!appId.equalsIgnoreCase(newFileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // This is a substring test on the raw comma-separated text. With "com.a.app,com.b", the
        // package "com.a" passes here but fails the exact match in checkAppIdAndPackage.
        if (!TextUtils.isEmpty(newFileData.getPackageNameArray()) &&
                !newFileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Must run before verifyConfig, because checkAppIdAndPackage reads SdkInfo.appId.
        SdkInfo.setFileData(newFileData);
        //是否需要联网校验
        boolean isNeedNetCheck = false;
        //查询的serverType为0表示需要联网更新文件，如果是serverType为1时，则不需要
        if (newFileData.getServerType() == 0 && !isLocal) {
            isNeedNetCheck = true;
        }
        // The list is rebuilt from each accepted file. Entries are not trimmed, so "a, b" yields "
        // b", which never equals a package name.
        packageNames.clear();
        if (!TextUtils.isEmpty(newFileData.getPackageNameArray())) {
            String[] packageArray = newFileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(packageArray));
        }
        // The callback reports the current file's result before any network request. Whatever that
        // request brings later is applied through verifyConfig(null) and produces no callback.
        if (isNeedNetCheck) {
            SdkLogger.info("decodeFileData--联网检查配置文件合法性");
            verifyConfig(callback);
            requestServerConfig(appId);
        } else {
            verifyConfig(callback);
            SdkLogger.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Network-file counterpart of decodeFileData. A rejected file leaves lastStatus and SdkInfo
     * untouched, and an accepted one changes lastStatus and sdkInitialized without notifying
     * anyone.
     */
    private void decodeFileDataNet(String data) {
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "decodeFileDataNet");
        String fileData = YLPacker.unpack(data);
        FileData newFileData = FileDataParser.parse(fileData);
        if (newFileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "decodeFileData--解析出来的数据异常：" +
                    fileData);
            return;
        }
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "decodeFileData--fileData：" + newFileData);
        if (!appId.equalsIgnoreCase(newFileData.getAppId())) {
            return;
        }
        if (!TextUtils.isEmpty(newFileData.getPackageNameArray()) &&
                !newFileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }
        SdkInfo.setFileData(newFileData);
        packageNames.clear();
        if (!TextUtils.isEmpty(newFileData.getPackageNameArray())) {
            String[] packageArray = newFileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(packageArray));
        }
        verifyConfig(null);
    }

    /**
     * Recomputes lastStatus and sdkInitialized from SdkInfo and packageNames. On success it also
     * resets the scan config to the builder defaults. A null callback only skips the report.
     */
    private void verifyConfig(QNResultCallback callback) {
        checkAppIdAndPackage(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfig config = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(config);
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 30分钟内强制不得请求服务器
     */
    private void requestServerConfig(String appId) {
        // The last successful fetch time is stored per appId. The default of 0 means the first
        // request is never throttled. The window is 30 * 60 * 1000 = 1,800,000 ms.
        long lastUpdateTimeStamp = prefStore.getLong(appId, 0L);
        if (System.currentTimeMillis() - lastUpdateTimeStamp < 30 * 60 * 1000) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "距离上次更新不足 30min");
            // Inside the window, the saved local copy is used instead of the server.
            reloadDataFile(SdkFileUtils.getLocalFilePath(context));
            return;
        }
        try {
            String localData = ConfigFetcher.fetch(appId);
            String netData = YLPacker.unpack(localData);
            SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "请求结果:", netData);
            JSONObject json = new JSONObject(netData);
            String code = json.getString("code");
            // Sets the status but does not touch sdkInitialized and reports through no callback.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            // Returns without saving a timestamp, so the next call asks the server again.
            if (code.equalsIgnoreCase("20001")) {
                SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The timestamp is saved before the file is written, so a failed write still starts
            // the 30-minute window.
            prefStore.putLong(appId, System.currentTimeMillis());
            if (!SdkFileUtils.writeFile(context, localData)) {
                SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "写文件到本地时出错");
                // Thrown only to reach the catch below, which reloads whatever local file exists.
                throw new Exception("写文件到本地时出错");
            }
            reloadDataFile(SdkFileUtils.getLocalFilePath(context));
        } catch (Exception e) {
            // Any failure in fetch, unpack, JSON parsing or a missing "code" falls back to the
            // saved local file.
            reloadDataFile(SdkFileUtils.getLocalFilePath(context));
        }
    }

    /**
     * Clears sdkInitialized first, so the SDK stays uninitialized unless this check ends in OK.
     */
    private void checkAppIdAndPackage(String appId) {
        sdkInitialized = false;
        String getAppId = SdkInfo.appId;
        // A null appId, or one that does not exactly match SdkInfo.appId, is rejected before the
        // package list is looked at.
        if (appId == null || !appId.equals(getAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        // An empty package list lets any package through.
        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }
        String packageName = context.getPackageName();
        String[] fileContainPackages = packageNames.toArray(new String[packageNames.size()]);
        boolean isOk = false;
        for (String name : fileContainPackages) {
            if (name.equals(packageName)) {
                isOk = true;
                break;
            }
        }
        if (isOk) {
            lastStatus = CheckStatus.OK;
        } else {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        }
    }

    /**
     * Runs only on API 21 and above, where BLE advertising is available. Only the unit from config
     * is put into the advertisement.
     */
    private void sendEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "发送增强广播");
            QNAdvertiseManager qnAdvertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            qnAdvertiseManager.advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Relays scale OTA events to the listener held by otaReceiver. Events are passed on only when
     * the event's MAC equals bleDevice's, and only when a listener is set.
     */
    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale bleScale) {
            if (bleDevice == null || bleScale == null) return;
            if (!bleDevice.getMac().equals(bleScale.getMac())) {
                return;
            }
            if (otaReceiver == null || otaReceiver.getOtaListener() == null) return;
            otaReceiver.getOtaListener().onOTAStart(bleDevice);
        }

        @Override
        public void onOtaUpgrading(BleScale bleScale) {
            // This event is passed on without a device or MAC check, so bleDevice may be null
            // here.
            if (otaReceiver == null || otaReceiver.getOtaListener() == null) return;
            otaReceiver.getOtaListener().onOTAUpgrading(bleDevice);
        }

        @Override
        public void onOtaProgress(BleScale bleScale, int progress, JieLiOtaStep jieLiOtaStep) {
            if (bleDevice == null || bleScale == null) return;
            if (!bleDevice.getMac().equals(bleScale.getMac())) {
                return;
            }
            if (otaReceiver == null || otaReceiver.getOtaListener() == null) return;
            // FIRST maps to step 1 and every other step to 2.
            otaReceiver.getOtaListener().onOTAProgress(bleDevice, progress, jieLiOtaStep == JieLiOtaStep.FIRST ? 1 : 2);
        }

        @Override
        public void onOtaFail(BleScale bleScale, int i) {
            if (bleDevice == null) return;
            // When the event carries no scale, the connected scale's MAC is used. If neither is
            // known, "" never matches and the failure is dropped.
            String macAddress = connectedScale == null ? "" : connectedScale.getMac();
            if (bleScale != null) macAddress = bleScale.getMac();
            if (!bleDevice.getMac().equals(macAddress)) {
                return;
            }
            if (otaReceiver == null || otaReceiver.getOtaListener() == null) return;
            otaReceiver.getOtaListener().onOTAFailed(bleDevice, i);
        }

        @Override
        public void onOtaEnd(BleScale bleScale) {
            if (bleDevice == null || bleScale == null) return;
            if (!bleDevice.getMac().equals(bleScale.getMac())) {
                return;
            }
            if (otaReceiver == null || otaReceiver.getOtaListener() == null) return;
            otaReceiver.getOtaListener().onOTACompleted(bleDevice);
        }
    };
}
