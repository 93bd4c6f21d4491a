/*
 * Acts as the SDK's single public entry point for body scales, kitchen scales and tape rulers: one
 * process-wide instance hands work to background services and hears back through broadcast
 * receivers. initSdk must run first. It unpacks the config file, checks the app id and package
 * name, and sets the static sdkInitialized flag that many public calls test. Listener setters
 * build and register the receivers. Connect methods require those receivers, write the chosen
 * device and user into them and into the shared bleDevice and currentUser fields, then start the
 * matching service. Later commands act on that stored device, and several helpers recompute
 * measurements from packed hmac strings.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.scanner.BleScanManager;
import com.qingniu.qnble.scanner.BleScanService;
import com.qingniu.qnble.scanner.ScanConfig;
import com.qingniu.qnble.scanner.ScanConfigManager;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.qnble.utils.QNExternalLogManager;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.config.WspUserDeleteConfig;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;
import com.qingniu.scale.decoder.utils.UnitTransform;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.QNAdvertiseManager;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.EightResistanceData;
import com.qingniu.scale.model.VaCustomConfig;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.model.WspCustomConfig;
import com.qingniu.scale.model.WspOTAInfo;
import com.qingniu.scale.model.vaconfig.Buzzer;
import com.qingniu.scale.model.vaconfig.VaScaleConfig;
import com.qingniu.scale.ota.jieli.JieLiOtaStep;
import com.qingniu.scale.ota.jieli.OtaEventUtil;
import com.qingniu.scale.ota.jieli.OtaListener;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qingniu.tape.ble.TapeBleService;
import com.qingniu.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.impl.config.ConfigManager;
import sdk.core.impl.config.UnitCodeMapper;
import sdk.core.impl.receiver.BluetoothStateReceiver;
import sdk.core.impl.receiver.ConnectionReceiver;
import sdk.core.impl.receiver.RulerReceiver;
import sdk.core.impl.scan.DiscoveryReceiver;
import sdk.core.impl.util.AlgorithmMatcher;
import sdk.core.impl.util.ConfigFetcher;
import sdk.core.impl.util.DateUtils;
import sdk.core.impl.util.FeatureConfig;
import sdk.core.impl.util.FileDataParser;
import sdk.core.impl.util.LocationFormatter;
import sdk.core.impl.util.PreferenceStore;
import sdk.core.impl.util.ScanResultValidator;
import sdk.core.impl.util.SdkFileUtils;
import sdk.core.impl.util.SdkInfo;
import sdk.core.impl.util.SdkLogger;
import sdk.core.impl.util.WeakRefAsyncTask;
import sdk.core.impl.util.WeightUtils;

/**
 * Only one instance exists, because the constructor is private and getInstance hands out the one
 * InstanceHolder built. Every field below is therefore shared by all callers in the process, and a
 * value written by one call, such as the stored device, is what the next call sees.
 */
public class QNBleApi implements QNUnit {
    /**
     * The static instance keeps a Context for the life of the process. getInstance and the
     * constructor both take getApplicationContext, so the held context is the application one,
     * which lives that long anyway, and no Activity is held here.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Builds the instance on the first call only. Later calls keep the existing instance and
         * ignore the context they pass, so which context arrives first decides nothing beyond its
         * application context.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Handler used to delay disconnect results by 200 ms and handed to every DiscoveryReceiver. It
     * is built with the no-argument Handler constructor, so it binds to the looper of the thread
     * that first calls getInstance, and the delayed Runnables in disconnectByMac run on that
     * thread; that thread must therefore have a looper.
     */
    private static class ContextHandler extends Handler {
        /**
         * Held weakly, so the handler by itself does not keep the context reachable.
         */
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context ctx = contextRef.get();
        }
    }

    /**
     * Shared status of the most recent checked call. Most methods write it before reporting, while
     * a few report a local CheckStatus and leave it alone. Its starting value is what
     * setNotificationInfo reports when nothing has written it yet.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set to true only by verifyConfig after a passing check, and cleared at the start of every
     * checkAppIdAndPackage. A recheck that fails during a later server reload therefore turns the
     * SDK off again without any callback.
     */
    static boolean sdkInitialized = false;
    /**
     * Scan id passed to BleScanService.startScan for every discovery that startBleDeviceDiscovery
     * begins.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private String lastDataFile = "";
    /**
     * Kept with notificationTitle by the last successful setNotificationInfo; both start as empty
     * strings.
     */
    private String notificationText = "";
    private ScaleEventReceiver scaleEventReceiver;
    private BluetoothStateReceiver adapterReceiver;
    private ConnectionReceiver connectionReceiver;
    private RulerReceiver rulerReceiver;
    private final Context context;
    /**
     * MACs that registerWiFiBleDevice treats as already registered and skips. Nothing in this
     * class adds to the list; it is handed to RegisterDeviceTask together with each request.
     */
    private final List<String> deviceMacs = new ArrayList<>();
    /**
     * Allowed package names from the last accepted config file, split on commas. An empty list
     * means checkAppIdAndPackage accepts any package.
     */
    private final List<String> packageNames = new ArrayList<>();
    /**
     * Stored by each initSdk overload before any file is read, then compared with the config
     * file's app id and with SdkInfo.appId.
     */
    private String appId;
    private QNUser currentUser;
    /**
     * otaBackUpUser and otaBackUpBleScale are written only by the VA branches of connectDevice and
     * connectUserScaleDevice. onOtaFail compares against the saved scale's MAC when the failing
     * scale arrives as null.
     */
    private BleUser otaBackUpUser;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNResultCallback resultCallback;
    private DataEventReceiver dataEventReceiver;
    private OtaReceiver otaReceiver;
    private BleScale otaBackUpBleScale;
    /**
     * Device of the last connect or buildProtocolHandler call that got past its early checks. The
     * follow-up commands further down act on it, and disconnectByMac clears it 200 ms after
     * stopping its service.
     */
    private QNBleDevice bleDevice;
    /**
     * rulerDevice and kitchenDevice are kept apart from bleDevice, so disconnectByMac can match a
     * ruler or kitchen scale by MAC before looking at the main device.
     */
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    private KitchenDataReceiver kitchenDataReceiver;
    /**
     * Last Wi-Fi settings built by connectWspDevice or connectUserScaleDevice; each call that
     * takes its Wi-Fi branch replaces it.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Holds the time of the last server config fetch keyed by appId, read and written by
     * requestServerConfig for its 30-minute limit.
     */
    private final PreferenceStore prefStore;
    private final ContextHandler handler;
    /**
     * Discovery receiver made by setBleDeviceDiscoveryListener. startBleDeviceDiscovery refuses to
     * run while it is null, and stopBleDeviceDiscovery stops scans through it.
     */
    private DiscoveryReceiver bleScanner;
    private String notificationTitle = "";
    private static final String TAG = "QNBleApi-qnsdkX-2.22.0";
    private String initKey;
    /**
     * Parses the device, measure method and resistance pairs out of hmac strings for
     * calculateScaleDataByHmac.
     */
    private final ScaleHelper scaleHelper = new ScaleHelper();

    /**
     * Returns the scale saved by the last VA connect, or null when no VA connect has happened in
     * this process.
     */
    public BleScale getOtaBackUpBleScale() {
        return otaBackUpBleScale;
    }

    public BleUser getOtaBackUpUser() {
        return otaBackUpUser;
    }

    /**
     * Runs once per process. It installs a default QNConfig into ConfigManager, replacing whatever
     * was there, so getConfig and the connect methods find a config before the app sets its own.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        prefStore = PreferenceStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * The context only matters on the first call; its application context is taken before the
     * holder sees it, and later calls return the same instance.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Called at the end of every initSdk overload, whatever the file check later decides. Each
     * call builds a fresh ConnectionReceiver and points the field at it; the new receiver starts
     * with no listener and no Wi-Fi config, so setBleConnectionChangeListener and
     * connectDeviceSetWiFi act on the receiver made by the latest initSdk.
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
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this app reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connFilter);
        // A state receiver that setBleStateListener already made is kept, with its listener.
        if (adapterReceiver == null) {
            adapterReceiver = new BluetoothStateReceiver();
            IntentFilter adapterFilter = new IntentFilter();
            // Adapter state changes are system broadcasts, so this receiver is registered on the
            // Context itself rather than through LocalBroadcastManager, and setBleStateListener
            // unregisters it the same way.
            adapterFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(adapterReceiver, adapterFilter);
        }
    }

    private void registerDataReceiver() {
        // Connection state is listed next to the data actions, so the data receiver also hears
        // connects and disconnects for the device it was given, as well as weight, real-time,
        // stored and battery data and height failures.
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // dataEventReceiver must already be assigned here; setDataListener creates it immediately
        // before calling this method.
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, dataFilter);
    }

    /**
     * Registers the scaleEventReceiver field as it currently is, so that field must be assigned before
     * this runs.
     */
    private void registerScaleReceiver() {
        // Actions cover serial numbers, user register, delete and visit results on both the
        // standard and VA paths, sync completion, location and reset replies, identify-weight and
        // config results, feature and version reports, the now-in-OTA event and new battery
        // values.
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
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, scaleFilter);
    }

    private void readFirstDataFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // Each failure in this chain sets lastStatus to ERROR_FIRST_DATA_FILE_URI and reports it
        // through the callback InitTask passed in, then stops before any parsing.
        if (!SdkFileUtils.isFileExists(context, firstDataFilePath)) {
            SdkLogger.error(TAG, "initSdk--初始化文件地址错误," +
                    "firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Newlines are removed and the ends trimmed before unpacking, so a file saved across
        // several lines unpacks the same as one saved on a single line.
        String fileData = SdkFileUtils.readFile(context, firstDataFilePath);
        fileData = fileData.replaceAll("\\n", "").trim();
        SdkLogger.error(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            SdkLogger.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (fileData.isEmpty()) {
            SdkLogger.error(TAG, "initSdk--初始化文件读取数据异常," +
                    "数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Reached only with non-empty text. isLocal is passed through unchanged; InitTask calls
        // this method with false.
        decodeFileData(fileData, isLocal, callback);
    }

    /**
     * Silent counterpart of readFirstDataFile, used after a server fetch. Every failure simply
     * returns, leaving SdkInfo, packageNames and sdkInitialized as the last successful load left
     * them.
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
        // decodeFileDataNet reports to no caller; any change it makes shows up only in
        // sdkInitialized and lastStatus.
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
        // The packed text is unpacked and parsed into FileData. A null result means the content
        // did not parse; it is logged and reported as ERROR_INIT_FILE.
        String fileData = YLPacker.unpack(data);
        FileData newFileData = FileDataParser.parse(fileData);
        if (newFileData == null) {
            SdkLogger.error(TAG, "decodeFileData--解析出来的数据异常：" +
                    fileData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        SdkLogger.debug(TAG, "decodeFileData--fileData：" + newFileData);
        // With isLocal true, a file older than the update time stamp SdkInfo already holds, or one
        // for a different app id, is not applied. The check then reruns against whatever SdkInfo
        // already has and reports that result.
        if (isLocal && (SdkInfo.updateTimeStamp > newFileData.getUpdateTimeStamp() || !SdkInfo.appId.equals(newFileData.getAppId()))) {
            verifyConfig(callback);
            return;
        }
        // Matching here ignores case, while checkAppIdAndPackage later compares appId with
        // SdkInfo.appId using equals.
        if (!appId.equalsIgnoreCase(newFileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // This first check runs contains on the raw comma-separated string. The exact per-name
        // comparison happens later in checkAppIdAndPackage, against the split list built below.
        if (!TextUtils.isEmpty(newFileData.getPackageNameArray()) &&
                !newFileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Stored before verifyConfig runs, because checkAppIdAndPackage reads SdkInfo.appId and
        // the packageNames list filled a few lines below.
        SdkInfo.setFileData(newFileData);
        //是否需要联网校验
        boolean isNeedNetCheck = false;
        //查询的serverType为0表示需要联网更新文件，如果是serverType为1时，则不需要
        if (newFileData.getServerType() == 0 && !isLocal) {
            isNeedNetCheck = true;
        }
        packageNames.clear();
        if (!TextUtils.isEmpty(newFileData.getPackageNameArray())) {
            String[] packageArray = newFileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(packageArray));
        }
        // verifyConfig runs first on both branches, so the caller gets a result based on the file
        // alone. On the network branch requestServerConfig then runs on the same thread; it may
        // fetch, reload and verify again with a null callback, which can change sdkInitialized
        // after the caller was already told the first result.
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
     * Silent variant of decodeFileData used for reloads. It skips the isLocal time-stamp rule and
     * the server step, returns quietly on any mismatch, and ends by re-verifying with no callback.
     */
    private void decodeFileDataNet(String data) {
        SdkLogger.debug(TAG, "decodeFileDataNet");
        String fileData = YLPacker.unpack(data);
        FileData newFileData = FileDataParser.parse(fileData);
        if (newFileData == null) {
            SdkLogger.error(TAG, "decodeFileData--解析出来的数据异常：" +
                    fileData);
            return;
        }
        SdkLogger.debug(TAG, "decodeFileData--fileData：" + newFileData);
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
        // A null callback is allowed; verifyConfig only reports when one is given, but it still
        // updates sdkInitialized and lastStatus.
        verifyConfig(null);
    }

    /**
     * Runs checkAppIdAndPackage and acts on the lastStatus it leaves. On OK a default ScanConfig
     * from the builder is installed before sdkInitialized becomes true; otherwise sdkInitialized
     * is false. When a callback is given it receives the same code either way.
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
            SdkLogger.info(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            SdkLogger.error(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 30分钟内强制不得请求服务器
     */
    private void requestServerConfig(String appId) {
        // A missing entry reads as 0, so the first call for an appId is not throttled. Example: a
        // fetch recorded at time T and a call at T plus 10 minutes differ by 600,000 ms, below the
        // 1,800,000 ms limit, so only the local file is reloaded.
        long lastUpdateTimeStamp = prefStore.getLong(appId, 0L);
        if (System.currentTimeMillis() - lastUpdateTimeStamp < 30 * 60 * 1000) {
            SdkLogger.error(TAG, "距离上次更新不足 30min");
            reloadDataFile(SdkFileUtils.getLocalFilePath(context));
            return;
        }
        try {
            String localData = ConfigFetcher.fetch(appId);
            String netData = YLPacker.unpack(localData);
            SdkLogger.debug(TAG, "请求结果:", netData);
            JSONObject json = new JSONObject(netData);
            // Code 50000 only records ERROR_INVALIDATE_APP_ID and returns. No reload follows, and
            // sdkInitialized keeps the value the verify just before this call set.
            String code = json.getString("code");
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            // Code 20001 returns without recording a fetch time, so the next call goes to the
            // server again instead of waiting 30 minutes.
            if (code.equalsIgnoreCase("20001")) {
                SdkLogger.error(TAG, "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The fetch time is saved before the file is written, so a failed write still holds
            // off new requests for the next 30 minutes.
            prefStore.putLong(appId, System.currentTimeMillis());
            if (!SdkFileUtils.writeFile(context, localData)) {
                SdkLogger.error(TAG, "写文件到本地时出错");
                // Thrown only to reach the catch below, which reloads the local file already on
                // disk.
                throw new Exception("写文件到本地时出错");
            }
            reloadDataFile(SdkFileUtils.getLocalFilePath(context));
        } catch (Exception e) {
            // Any failure here, network and JSON errors included, falls back to reloading the copy
            // already on disk.
            reloadDataFile(SdkFileUtils.getLocalFilePath(context));
        }
    }

    private void checkAppIdAndPackage(String appId) {
        // Cleared first, so the flag is false whenever this check fails; only verifyConfig sets it
        // back to true.
        sdkInitialized = false;
        // The id must equal SdkInfo.appId exactly, so here case matters, unlike the earlier file
        // checks.
        if (appId == null || !appId.equals(SdkInfo.appId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        // A file without a package list leaves packageNames empty, and then any package passes.
        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }
        String packageName = context.getPackageName();
        boolean isOk = false;
        for (String name : packageNames) {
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

    private void sendEnhancedAdvertise(QNConfig config) {
        // Below API 21 nothing is sent. The start success and failure callbacks are empty, so a
        // failed advert start is not reported anywhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLogger.info(TAG, "发送增强广播");
            QNAdvertiseManager qnAdvertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            // The unit from QNConfig is converted with UnitTransform.bleToBroadcast before it is
            // advertised.
            qnAdvertiseManager.advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Forwards OTA events from ScaleVAManagerService.applyOta to the listener held by otaReceiver.
     * Start, progress and end are passed on only when the event's scale has the same MAC as
     * bleDevice, and every event is dropped while no OTA listener is set.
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
            // Unlike the other events, upgrading is forwarded without a MAC check and even when
            // bleDevice is null.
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
            // The step is mapped to an int for the listener: FIRST becomes 1 and any other step 2.
            otaReceiver.getOtaListener().onOTAProgress(bleDevice, progress, jieLiOtaStep == JieLiOtaStep.FIRST ? 1 : 2);
        }

        @Override
        public void onOtaFail(BleScale bleScale, int errorCode) {
            if (bleDevice == null) return;
            // When the failing scale arrives as null, the MAC saved by the last VA connect is
            // compared instead. With neither available, the empty string fails the match and
            // nothing is reported.
            String macAddress = otaBackUpBleScale == null ? "" : otaBackUpBleScale.getMac();
            if (bleScale != null) macAddress = bleScale.getMac();
            if (!bleDevice.getMac().equals(macAddress)) {
                return;
            }
            if (otaReceiver == null || otaReceiver.getOtaListener() == null) return;
            otaReceiver.getOtaListener().onOTAFailed(bleDevice, errorCode);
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

    /**
     * Path overload. The file is read by InitTask, so the callback's result comes from that task
     * and not from this method body; only argument and BLE-support failures are reported here
     * directly.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error(TAG, "initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            SdkLogger.error(TAG, "initSdk--firstDataFile为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Only this overload also publishes the app id to BleScanManager.NOW_APP_ID.
        BleScanManager.NOW_APP_ID = appId;
        // The try covers only starting the task; problems while reading the file are reported from
        // readFirstDataFile instead.
        try {
            resultCallback = callback;
            new InitTask(this).execute(firstDataFile);
        } catch (final Exception e) {
            e.printStackTrace();
            SdkLogger.error(TAG, "读取文件数据异常：" + e);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
        }
        // Runs even while the task is still pending or after it fails, so a ConnectionReceiver
        // exists once any overload gets past its argument and BLE checks.
        registerConnectionReceivers();
    }

    /**
     * URI overload. new File(URI) throws IllegalArgumentException for a URI that is not an
     * absolute file URI, which the catch reports as ERROR_ILLEGAL_ARGUMENT. Unlike the path
     * overload, it does not set BleScanManager.NOW_APP_ID.
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error(TAG, "initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFileUri == null) {
            SdkLogger.error(TAG, "initSdk--uri为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            File file = new File(firstDataFileUri);
            String filePath = file.getAbsolutePath();
            resultCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (final Exception e) {
            e.printStackTrace();
            SdkLogger.error(TAG, "uri异常：" + e);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * Content overload: the packed text itself is passed in and everything runs on the calling
     * thread, so the callback fires before this method returns. It does not call
     * requestServerConfig.
     */
    public void initSdk(String appId, String firstDataFile, boolean isBase64, QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            SdkLogger.error(TAG, "initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        // Unlike the other overloads, an empty string is rejected here as well as null.
        if (TextUtils.isEmpty(firstDataFile)) {
            SdkLogger.error(TAG, "initSdk--fileContent为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = callback;
        // Same preparation as readFirstDataFile: newlines are stripped and the ends trimmed before
        // unpacking.
        String fileData = firstDataFile.replaceAll("\\n", "").trim();
        String originalData = YLPacker.unpack(fileData);
        SdkLogger.error(TAG, "decodeFileData：" + originalData);

        // Parsing is followed by the same checks as decodeFileData: a null parse is
        // ERROR_INIT_FILE, the app id match ignores case, and the package check runs contains on
        // the raw comma-separated string before the exact comparison in checkAppIdAndPackage.
        FileData data = FileDataParser.parse(originalData);
        // 检查数据正确性
        if (data == null) {
            SdkLogger.error(TAG, "decodeFileData--解析出来的数据异常：" + originalData);
            callback.onResult((lastStatus = CheckStatus.ERROR_INIT_FILE).getCode(), lastStatus.getMsg());
            return;
        }
        else if (!appId.equalsIgnoreCase(data.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            SdkLogger.error(TAG, "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        else if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            if (!data.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                SdkLogger.error(TAG, "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // The parsed data and the package list are stored before verifyConfig runs, so that step
        // can read them.
        SdkInfo.setFileData(data);
        packageNames.clear();
        if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(data.getPackageNameArray().split(",")));
        }
        verifyConfig(callback);
        registerConnectionReceivers();
    }

    /**
     * A scan starts only when the SDK is initialised, a discovery listener and its receiver exist,
     * and checkBle passes. Each failure reports its own status and starts nothing.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // verifyConfig sets this flag once initSdk has accepted a config file.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (discoveryListener == null || bleScanner == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBle(callback)) {
            SdkLogger.error(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // GPS checking is skipped when QNConfig asks for it or when BleUtils reports Android 12
        // mode, the same rule checkBle applies.
        boolean notCheckGps = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGps = config.isNotCheckGPS();
            // With enhanced broadcast on, the advert is started before the scan service.
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedAdvertise(config);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notCheckGps = true;
        }
        // Only the start request is made here, and OK is reported once it is sent. Scan outcomes
        // then arrive as the action_* broadcasts the discovery receiver is registered for.
        BleScanService.startScan(context, SCAN_ID, notCheckGps);
        SdkLogger.info(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }

    /**
     * 停止广播模拟
     */
    private void stopAdvertising() {
        // Stops the enhanced advert that sendEnhancedAdvertise started; below API 21 nothing is
        // stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
            SdkLogger.error(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        //2.检测蓝牙是否开启
        if (!BleUtils.isEnable(context)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        //3.检测位置信息授权～定位权限
        boolean notCheckGps = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGps = config.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notCheckGps = true;
        }
        // Location permission is required only when GPS checking is on. Location services being
        // switched off is only logged, and the scan or connect still goes ahead.
        if (!notCheckGps) {
            if (!BleUtils.hasLocationPermission(context)) {
                callback.onResult((lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION).getCode(), lastStatus.getMsg());
                SdkLogger.error(TAG, "checkBle--没有定位权限");
                return false;
            } else {
                if (!BleUtils.isLocationOpen(context)) {
                    SdkLogger.info(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
                }
            }
        }
        // Reaching here means BLE exists and is on, and location permission is present or not
        // required; every false return above has already reported its own status.
        return true;
    }

    /**
     * 断开指定mac设备的连接
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // Checks, in order, the kitchen scale, the ruler and then the main device, each by MAC. A
        // match stops that device's service at once, and after 200 ms on the handler's thread its
        // field is cleared and OK reported. With no main device stored the call reports OK
        // straight away; a MAC that matches no stored device gets ERROR_ILLEGAL_ARGUMENT.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            SdkLogger.info(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kitchenDevice = null;
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
            }, 200);
        }
        else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            SdkLogger.info(TAG, "disconnectDevice--断开围度尺的连接");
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
            SdkLogger.error(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        }
        else if (!mac.equals(bleDevice.getMac())) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
        }
        else {
            // The service stopped follows the same split connectDevice used to start it: the
            // non-one-to-one type 120 path, the type 140 family, type 160, and everything else.
            if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            }
            else if (bleDevice.getDeviceType() == 140) {
                if (bleDevice.isVaScale()) {
                    // An OTA still marked as running is failed through OtaEventUtil before the VA
                    // connection is stopped.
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
                // The fallback stops the plain BLE, broadcast and kitchen services together rather
                // than picking one.
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
            SdkLogger.info(TAG, "disconnectDevice方法调用");
            // bleDevice stays set for 200 ms after the stop, so calls made in that window still
            // act on the old device.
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
     * Reads the first config file for the path and URI initSdk overloads. It holds the API through
     * WeakRefAsyncTask and clears resultCallback when finished.
     */
    private static class InitTask extends WeakRefAsyncTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi bleApi) {
            super(bleApi);
        }

        @Override
        protected Void doInBackground(QNBleApi bleApi, String... strings) {
            // An empty path or a missing callback only logs here, so that caller receives no
            // result at all.
            if (!TextUtils.isEmpty(strings[0]) && bleApi.resultCallback != null) {
                bleApi.readFirstDataFile(strings[0], false, bleApi.resultCallback);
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
            // Clearing the field drops the reference to the caller's callback once the task is
            // done.
            bleApi.resultCallback = null;
        }
    }

    /**
     * 设置扫描监听
     *
     * @param bleDeviceDiscoveryListener QNBleDeviceDiscoveryListener
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener bleDeviceDiscoveryListener) {
        // A non-null listener replaces any previous receiver with a new DiscoveryReceiver bound to
        // the handler. Null stops the current scan and unregisters the receiver; discoveryListener
        // keeps its old value, but startBleDeviceDiscovery still refuses because bleScanner is
        // then null.
        if (bleDeviceDiscoveryListener != null) {
            if (this.bleScanner != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this.bleScanner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.discoveryListener = bleDeviceDiscoveryListener;
            this.bleScanner = new DiscoveryReceiver(bleDeviceDiscoveryListener, handler, context);
            IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction("action_device_appear");
            scanFilter.addAction("action_start_scan");
            scanFilter.addAction("action_stop_scan");
            scanFilter.addAction("action_scan_fail");
            LocalBroadcastManager.getInstance(context).registerReceiver(bleScanner, scanFilter);
            SdkLogger.info(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        } else {
            if (this.bleScanner != null) {
                this.bleScanner.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this.bleScanner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.bleScanner = null;
            }
            SdkLogger.info(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        }
    }

    /**
     * 设置尺子监听
     *
     * @param listener QNBleRulerListener
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        // A non-null listener is installed only when no ruler receiver exists yet. While one is
        // set, a different non-null listener is ignored, so passing null first is needed to switch
        // listeners.
        if (listener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener(null);
                rulerReceiver.unregister(context);
            }
            rulerReceiver=null;
        } else {
            if (rulerReceiver == null) {
                rulerReceiver = new RulerReceiver();
                this.rulerReceiver.setListener(listener);
                rulerReceiver.register(context);
            }
        }
    }

    /**
     * 停止设备搜索
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Reports lastStatus as it stands rather than a fresh OK. When the current device has one
        // of the four types checked below and a discovery listener is set, the scanner is left
        // running and the listener only gets onStopScan.
        SdkLogger.info(TAG, "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertising();
        }
        if (bleDevice != null && discoveryListener != null&&
                (bleDevice.getDeviceType() == 124 ||
                        bleDevice.getDeviceType() == 121||
                        bleDevice.getDeviceType() == 120 ||
                        bleDevice.getDeviceType() == 123)
        ) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            }
            SdkLogger.info(TAG, "是广播秤 return");
            return;
        }
        if (this.bleScanner != null) {
            this.bleScanner.stopScan();
            SdkLogger.info(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            SdkLogger.info(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接蓝牙秤设备
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        //1 基本检测
        if (callback == null) {
            SdkLogger.info(TAG, "connectDevice--callback==null");
            return;
        }
        // Order of work: argument checks, receiver checks, BLE check, saving device and user into
        // the receivers, writing the unit config, choosing the algorithm and category, then
        // starting the service for the device kind. Any failure after the save step leaves
        // bleDevice and currentUser already replaced.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A null user is not an error. A default user is built from the values below, with a birth
        // date 30 years before now and no shape or goal.
        if (qnUser == null) {
            SdkLogger.error(TAG, "connectDevice--qnUser==null,构建默认user");
            //构建默认user
            String userId = "123456789";
            int height = 170;
            String gender = "male";
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            Date birthDate = calendar.getTime();
            int athleteType = 0;
            UserShape userShape = UserShape.SHAPE_NONE;
            UserGoal userGoal = UserGoal.GOAL_NONE;
            double waistCircumference = 0;
            int bodyAge = 0;
            int groupId = 0;
            QNIndicateConfig extraInfo = null;
            qnUser = new QNUser().build(userId, height, gender, birthDate, athleteType, userShape, userGoal,
                    waistCircumference, bodyAge, groupId, extraInfo);
            SdkLogger.error(TAG, "构建用户:" + qnUser);
        }

        // Both data receivers come from setDataListener, so without that call the connect stops
        // with ERROR_MISS_DATA_LISTENER before touching Bluetooth.
        if (dataEventReceiver == null) {
            SdkLogger.error(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(callback)) {
            return;
        }

        // A null from toBleUser is treated as a bad gender, as the log line says, and reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(
                qnUser, device.isUserScale());
        if (bleUser == null) {
            SdkLogger.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // From here the new device and user are stored and pushed into every receiver that exists,
        // before the algorithm and device-type checks further down.
        this.bleDevice = device;
        this.currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(this.bleDevice);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(this.bleDevice);
            dataEventReceiver.setUser(this.currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(this.bleDevice);
            scaleEventReceiver.setUser(this.currentUser);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();
        // A missing QNConfig falls back to unit 0 before it is mapped to the scale unit.
        int unit = UnitCodeMapper.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            // QNConfig height unit 0 maps to scale height unit 1, and 1 maps to 2; any other value
            // leaves the earlier scale setting in place.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        //根据体形和目标获取算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(),
                qnUser.getUserGoal());
        // Algorithm choice, later steps winning: the shape and goal match (-1 rejects), 0 or 10
        // becomes the device default, a valid selfhood replaces that, and a device default of 1
        // forces 1. Example: match 0, device default 4 and selfhood 3 give 3, but a device default
        // of 1 would give 1.
        if (algorithm == -1) {//体形和体重型不匹配
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {//用户自定义的算法优先
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        SdkLogger.debug(TAG, "传入的用户信息 " + qnUser);
        SdkLogger.debug(TAG, "fmf: " + SdkInfo.fmf);
        SdkLogger.debug(TAG, "connectDevice--使用算法:" + algorithm);
        // The chosen algorithm goes on the scale object; the user-side algorithm is set inside the
        // branches below.
        scale.setAlgorithm(algorithm);

        //设置秤的mac,和产品类型
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        // Category rules below: a non-one-to-one type 120 gets 121 or 120 by
        // useAltBroadcastCategory, a one-to-one device 124, a Wi-Fi device 130, anything else 100.
        // The type 140, type 160 and plain BLE branches then overwrite it with the decoder device
        // type.
        SdkLogger.debug(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        SdkLogger.debug(TAG, "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        //秤类别
        if (device.getDeviceType() == 120 &&
                !device.getOneToOne()) {
            if (device.useAltBroadcastCategory()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }
        //连接类的秤
        if (device.getDeviceType() != 120
                && !device.getOneToOne()) {
            // Type 140 devices go to the VA or WSP services. Wi-Fi details are copied only when
            // connectDeviceSetWiFi stored a config on the connection receiver.
            if (device.getDeviceType() == 140){
                if (connectionReceiver!=null){
                    QNWiFiConfig qnWiFiConfig = connectionReceiver.getWiFiConfig();
                    if (qnWiFiConfig!=null){
                        // qnUserScaleConfig is built right here, so setFotaUrl and
                        // setEncryptionKey receive whatever a new QNUserScaleConfig starts with,
                        // not values from any caller's config.
                        QNUserScaleConfig qnUserScaleConfig = new QNUserScaleConfig();
                        WSPWiFIInfo info = new WSPWiFIInfo();
                        info.setWifiName(qnWiFiConfig.getSsid());
                        info.setWifiPassword(qnWiFiConfig.getPwd());
                        info.setServerUrl(qnWiFiConfig.getServeUrl());
                        info.setFotaUrl(qnUserScaleConfig.getOtaUrl());
                        info.setEncryptionKey(qnUserScaleConfig.getEncryption());
                        scale.setWspWiFIInfo(info);
                    }
                }
                scale.setScaleCategory(device.getDecoderDeviceType());
                scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
                // The user algorithm is converted from the athlete type and the chosen algorithm;
                // eight-electrode devices then override it with 7.
                bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
                bleUser.setNeedSyncUserInfo(true);
                // On this path type 140 users always start in visitor mode with a user sync
                // requested.
                bleUser.setVisitorMode(true);

                scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
                if (device.isSupportEightElectrodes()) {
                    scale.setSupportWSPEight(true);
                    //设置算法
                    bleUser.setAlgorithm(7);
                }
                // VA scales start through the manager singleton, and this is where connectDevice
                // saves the scale and user used by the OTA code.
                if (device.isVaScale()) {
                    scale.setSupportVisitorResistanceAdjust(true);
                    bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                    scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                    scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                    scale.setVaSupportBuzzer(device.isSupportBuzzer());
                    ScaleVAManagerService.getInstance(context).startConnect(context,scale,bleUser);
                    this.otaBackUpBleScale=scale;
                    this.otaBackUpUser=bleUser;
                    SdkLogger.info(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
                } else if (device.isOldWspScale()) {
                    scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//支持WSP协议升级识别体重
                    scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleWspBleService.start(context, scale, bleUser);
                    SdkLogger.info(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
                } else if (device.isNewWspScale()) {
                    scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//支持WSP协议升级识别体重
                    scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleNewWspService.start(context, scale, bleUser);
                    SdkLogger.info(TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
                } else {
                    // Reached for a type 140 device that is none of VA, old WSP or new WSP; the
                    // device and user were already stored above.
                    SdkLogger.error(TAG, "connectDevice--连接不支持的设备!");
                    lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else if (device.isBlockedScale()) {
                // A blocked scale starts no service; only a log line is written, and the method
                // goes on to report OK below.
                try {
                    SdkLogger.error(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    SdkLogger.error(TAG, "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                scale.setScaleCategory(device.getDecoderDeviceType());
                // Type 160 devices use the height-scale service, with the decoder type as
                // category.
                HeightScaleBleService.start(context, scale, bleUser);
                SdkLogger.info(TAG, "connectDevice--开启身高一体机连接服务");
            } else {
                scale.setScaleCategory(device.getDecoderDeviceType());
                // Decoder type 127 forces algorithm 7 on both scale and user, after the general
                // choice above.
                if (device.getDecoderDeviceType() == 127) {
                    scale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                }
                ScaleBleService.start(context, scale, bleUser);
                SdkLogger.info(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
            }
        } else {
            //广播秤
            boolean notCheckGps = false;
            // Broadcast and one-to-one devices go to ScaleBroadcastService with the same GPS rule
            // as scanning. The duration on the shared QNConfig is set to 0, a change that stays
            // for later calls.
            if (config != null) {
                notCheckGps = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    sendEnhancedAdvertise(config);
                }
                config.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(context)){
                notCheckGps=true;
            }
            ScaleBroadcastService.start(context, scale, bleUser, notCheckGps);
            SdkLogger.info(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        }
        // OK means the service was asked to start; the connection outcome arrives later through
        // the broadcasts the receivers listen for.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type 140 WSP scale using a QNWspConfig that carries the user, Wi-Fi setup, OTA
     * data, deletions and display options. Checks follow connectDevice's order, with more checks
     * after the device and user are stored, so a late failure leaves them replaced. Only the old
     * and new WSP services are started here.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            SdkLogger.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Type errors here report a CheckStatus that is not stored in lastStatus.
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            SdkLogger.error(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        //访客模式不用设置isChange、isRegist参数
        if (!config.isVisitor()) {
            // Outside visitor mode, change and register both true is rejected; either one alone is
            // allowed.
            if (config.isChange() && config.isRegist()) {
                SdkLogger.error(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
        }

        if (dataEventReceiver == null) {
            SdkLogger.error(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }

        if(scaleEventReceiver == null){
            SdkLogger.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnOtaConfig = config.getOtaConfig();
        // A config carrying OTA data needs an OTA listener to report to, so it is rejected when
        // setQNBleOTAListener has not been called.
        if (qnOtaConfig != null && otaReceiver == null) {
            SdkLogger.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }

        if (!checkBle(callback)) {
            return;
        }

        QNUser user = config.getCurUser();
        BleUser bleUser;
        // No user means Wi-Fi setup only: a BleUser with index and key -1, today's birthday and
        // visitor mode off, and a QNUser rebuilt from it for the shape and goal checks below.
        if (user == null) {
            //未设置用户时使用默认的用户信息
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.setFromBleUser(bleUser);
            SdkLogger.info(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
            if (bleUser == null) {
                SdkLogger.error(TAG, "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // Display and measurement switches from the user and config are copied onto the BleUser in
        // both the user and no-user cases.
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        bleUser.setBleTransfer(config.isBleTransfer());

        // Bow scales take coordinates only as a pair. A missing half is just logged, while a pair
        // that fails validation is rejected; valid values are reformatted and written back into
        // the caller's config.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                SdkLogger.info(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (LocationFormatter.isValidCoordinate(longitude) && LocationFormatter.isValidCoordinate(latitude)) {
                    config.setLongitude(LocationFormatter.formatCoordinate(longitude));
                    config.setLatitude(LocationFormatter.formatCoordinate(latitude));
                } else {
                    SdkLogger.error(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }

        //保存当前的device及user
        this.bleDevice = device;
        this.currentUser = user;
        // The device and user stored just above are pushed into every receiver that exists, the
        // OTA receiver included; checks further down can still fail after this.
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }

        if(scaleEventReceiver != null){
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        //设置秤单位
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // Only the weight unit is written here; the height unit stays as the last connectDevice or
        // buildProtocolHandler left it.
        int deviceUnit = UnitCodeMapper.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(deviceUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        //算法转换
        BleScale bleScale = new BleScale();
        // Same algorithm choice as connectDevice: -1 fails, 0 or 10 take the device default, a
        // valid selfhood wins, and a device default of 1 forces 1.
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm != -1) {
            if (algorithm == 0 || algorithm == 10) {
                //使用秤类型对应的默认算法
                algorithm = device.getDefaultAlgorithm();
            }
            if (user.isSelfhoodValid()) {
                //开放了字段给用户自己赋值算法
                algorithm = user.getSelfhood();
            }
            if (device.getDefaultAlgorithm() == 1) {
                algorithm = 1;
            }
            SdkLogger.debug(TAG, "selfhood:" + user.getSelfhood() + " fmf: " + SdkInfo.fmf);
            bleScale.setAlgorithm(algorithm);

        } else {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }

        // Coordinates come from the config after any reformatting above; devices without bow
        // support get them as the caller gave them.
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version travel on the scale object into the WSP service.
        if (qnOtaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnOtaConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnOtaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        //秤类型
        SdkLogger.debug(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        SdkLogger.debug(TAG, "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        // The WSP user algorithm is derived from athlete type and the chosen algorithm;
        // eight-electrode devices then force 7.
        bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
        SdkLogger.debug(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Slot rules apply only when the caller gave a user. Visitor mode requests a sync;
        // register sends index -1 and needs a secret from 1 to 9999; otherwise the index must be 1
        // to 8, and change requests a sync. Example: index 9 gives ERROR_WSP_USER_INDEX.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) { //设置为访客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {//如果是注册用户
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    SdkLogger.error(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    SdkLogger.error(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                } else {
                    //更新用户数据
                    if (config.isChange()) {
                        //标记需要同步用户信息
                        bleUser.setNeedSyncUserInfo(true);
                    }

                }
            }
        }

        // Wi-Fi setup needs an SSID, a server URL or a dataUrl to copy into it, an OTA URL and an
        // encryption key of exactly 16 characters. The fallback writes dataUrl into the caller's
        // Wi-Fi config object itself.
        if (config.getWifiConfig() != null) {//配网
            //配网参数检查
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                SdkLogger.error(TAG, "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            } else if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                SdkLogger.error(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            } else if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                SdkLogger.info(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                SdkLogger.error(TAG, "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                SdkLogger.error(TAG, "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;

            } else if (config.getEncryption().length() != 16) {
                SdkLogger.error(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The object built here is also kept in the wifiInfo field, replacing any earlier one.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            SdkLogger.debug(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);

            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            SdkLogger.debug(TAG, "connectWspDevice-配网信息为空");
        }

        // The delete list goes into a shared singleton only once every check above has passed. An
        // empty list leaves any earlier setting in place.
        if (!config.getDeleteUsers().isEmpty()) {//需要删除的用户
            List<VisitUser> list = new ArrayList<>();
            for (Integer num : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(num);
                list.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list);
        }

        // Protocol flags are checked old first, then new. A device with neither gets
        // ERROR_DEVICE_TYPE after the delete list and stored user state were already set.
        if (device.isOldWspScale()) {
            //旧协议
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            //开启连接服务
            ScaleWspBleService.start(context, bleScale, bleUser);
            SdkLogger.info(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            //开启连接服务
            ScaleNewWspService.start(context, bleScale, bleUser);
            SdkLogger.info(TAG, "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            SdkLogger.error(TAG, "connectWspDevice--连接不支持的设备!");
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
    * 连接用户管理秤的设备。
    * @param device 蓝牙广播中的设备信息
    * @param config 连接设备配置信息，包括支持的设备功能、当前用户信息、配网信息
    */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if(callback == null) {
            SdkLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        // Connects a type 140 user-managed scale from a QNUserScaleConfig, adding slot cleanup,
        // buzzer, fat-lock and region settings to the WSP flow. VA scales start through
        // ScaleVAManagerService and are kept for OTA; old and new WSP scales use their services.
        // The device and user are stored before the later checks, so a late failure leaves them
        // replaced.
        if (!sdkInitialized){
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if(device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if(config == null){
            SdkLogger.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 140：用户管理秤
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLogger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // isChange属性和isRegist属性不能同时为true
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            SdkLogger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            SdkLogger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            SdkLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A config carrying OTA data needs an OTA listener, as in connectWspDevice.
        final QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null) {       //1、设置了ota升级
            if (otaReceiver == null) {
                SdkLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBle(callback)) {
            return;
        }

        QNUser user = null;
        BleUser bleUser = null;
        // Same no-user path as connectWspDevice: index and key -1 mark Wi-Fi setup without a user.
        if (config.getCurUser() == null) {          //配网必要条件
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);//userIndex传入-1，说明配网
            bleUser.setUserKey(-1);//Key传入-1，说明配网
            Date date = new Date();
            bleUser.setBirthday(date);

            user = new QNUser();
            user.setFromBleUser(bleUser);
            SdkLogger.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            user = config.getCurUser();
            bleUser = user.toBleUser(user, device.isUserScale());
            if (bleUser == null) {
                SdkLogger.error(TAG, "connectUserScaleDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        // From here the device and user are stored and pushed into every receiver, the OTA
        // receiver included.
        this.bleDevice = device;
        this.currentUser = user;
        if(connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if(dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }

        if(scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        if(otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        final BleScale bleScale = new BleScale();
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // Only the weight unit is set, as in connectWspDevice.
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(UnitCodeMapper.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        // Same algorithm choice as connectDevice, including the device-default-1 rule.
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:"+lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        SdkLogger.debug(TAG, "传入的用户信息 "+user);
        SdkLogger.debug(TAG, "fmf: " + SdkInfo.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if (("QardioBase X").equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(config.isDelayScreenOff());

        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());

        if (otaConfig != null){        //1、设置了ota升级 添加到秤信息中
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        SdkLogger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        SdkLogger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithm));
        SdkLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        // 以下适用WSP体脂秤
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Same slot rules as connectWspDevice, but failures report ERROR_USER_SECRET and
        // ERROR_USER_INDEX instead of the WSP-specific codes, and lastStatus is left unchanged.
        if( config.getCurUser() != null){
            if(config.isVisitor()){
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if(config.isRegist()){
                bleUser.setUserIndex(-1);//userIndex传入-1，说明配网
                if(config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999){
                    SdkLogger.error(TAG, "connectUserScaleDevice--传入的用户secret错误："+config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if(!bleUser.isVisitorMode()) {
                if(config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8){
                    SdkLogger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误："+config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()){
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // Unlike connectWspDevice there is no dataUrl fallback: the Wi-Fi config itself must carry
        // a server URL.
        if(config.getWifiConfig() != null){
            if(TextUtils.isEmpty(config.getWifiConfig().getSsid())){
                SdkLogger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(TextUtils.isEmpty(config.getWifiConfig().getServeUrl())){
                SdkLogger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(TextUtils.isEmpty(config.getOtaUrl())){
                SdkLogger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(TextUtils.isEmpty(config.getEncryption())){
                SdkLogger.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(config.getEncryption().length() != 16){
                SdkLogger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            // 只记录WiFi名称，不记录密码和密钥
            SdkLogger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为："+config.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            SdkLogger.info(TAG, "connectUserScaleDevice-配网信息为空");
        }

        // 以下适用WSP体脂秤
        // The delete lists go into a shared singleton only once every check above has passed.
        // 通过比较传入的用户列表与1-8的用户，如果不在用户列表里的用户，将需要删除
        if (config.getUserlist() != null) {
            // Example: a user list with indexes 1 and 3 gives delete entries for 2, 4, 5, 6, 7 and
            // 8. An empty list marks all eight slots, and a null list leaves the singleton
            // untouched.
            List<Integer> alreadyUserList = new ArrayList<Integer>();
            for(QNUser userMode : config.getUserlist()){
                alreadyUserList.add(userMode.getIndex()) ;
                SdkLogger.debug(TAG, "传入当前已注册用户坑位"+userMode.getIndex());
            }

            //通过已有坑位数组找出需要删除的坑位
            List<Integer> unSignInUserIndexList = new ArrayList<>();
            for (Integer item : Arrays.asList(1,2,3,4,5,6,7,8)){
                if(!alreadyUserList.contains(item)){
                    unSignInUserIndexList.add(item);
                }
            }

            //初始化删除用户
            List<VisitUser> deleteUser = new ArrayList<VisitUser>();
            for (Integer index : unSignInUserIndexList){
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUser.add(visitUser);
                SdkLogger.debug(TAG, "传入当前需删除的用户坑位"+index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
        }
        //以下适用WSP体脂秤
        if (!config.getDeleteUsers().isEmpty()) {
            // A non-empty explicit delete list replaces the list derived from the user list, since
            // setDeleteUser is called again with it alone.
            List<VisitUser> list = new ArrayList<>();
            for (Integer item : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(item);
                list.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list);
        }

        // Resistance encryption follows the device's support flag on every branch below.
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        if (device.isSupportBuzzer()){
            SdkLogger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 "+config.getBuzzerMode());
            // DEFAULT leaves the BleUser without a VA scale config. CLOSE maps to DISABLE, OPEN to
            // ENABLE, and any other mode to NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT){//设置了才走逻辑
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                Buzzer buzzerSetting = config.getBuzzerMode() == QNBuzzerMode.CLOSE ? Buzzer.DISABLE :(config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET);
                vaScaleConfig.setBuzzerSetting(buzzerSetting);
                bleUser.setVaScaleConfig(vaScaleConfig);
            }
        }

        // VA branch: fat lock, its long-lasting flag and baby mode go into a VaCustomConfig. The
        // fat grade is 1 for the Asia area code and 2 for any other code.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());//是否需要锁脂
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());//锁脂是否长效
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()){
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
            // VA scales always get visitor resistance adjustment, while WSP scales follow the
            // device flag.
            bleScale.setSupportVisitorResistanceAdjust(true);

            ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);

            otaBackUpBleScale = bleScale;
            otaBackUpUser = bleUser;
            SdkLogger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");

        } else{
            // The WSP branch carries only the fat-lock and long-lasting flags; baby mode and fat
            // grade are set only on the VA branch.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            // A device that is neither VA, old WSP nor new WSP starts no service and gets
            // ERROR_DEVICE_TYPE.
            if (device.isOldWspScale()){
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

                ScaleWspBleService.start(context, bleScale, bleUser);
                SdkLogger.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()){
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

                ScaleNewWspService.start(context, bleScale, bleUser);
                SdkLogger.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else{
                SdkLogger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
                return;
            }
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId      用户ID
     * @param height      身高
     * @param gender      性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay    出生日期
     * @param resultCallback 回调信息
     * @return 用户对象 or 检查异常时为null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay,
                            @NonNull QNResultCallback resultCallback) {
        // The shorter overloads all land in the full buildUser, filling athlete type 0, shape and
        // goal NONE, and zero clothes weight, index and secret where they are not given.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId      用户ID
     * @param height      身高
     * @param gender      性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay    出生日期
     * @param userShape   用户体型
     * @param userGoal    用户健身目标
     * @param resultCallback 回调信息
     * @return 用户对象 or 检查异常时为null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0, 0, 0, resultCallback);
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId      用户ID
     * @param height      身高
     * @param gender      性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay    出生日期
     * @param athleteType 模式选择，可选值：1 (运动员模式)/0 (普通模式)
     * @param resultCallback 回调信息
     * @return 用户对象 or 检查异常时为null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId      用户ID
     * @param height      身高
     * @param gender      性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay    出生日期
     * @param athleteType 模式选择，可选值：1 (运动员模式)/0 (普通模式)
     * @param userShape   用户体型
     * @param userGoal    用户健身目标
     * @param resultCallback 回调信息
     * @return 用户对象 or 检查异常时为null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0, 0, 0, resultCallback);
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay     出生日期
     * @param athleteType  模式选择，可选值：1 (运动员模式)/0 (普通模式)
     * @param userShape    用户体型
     * @param userGoal     用户健身目标
     * @param clothesWeight 衣服重量，不能小于0
     * @param resultCallback 回调信息
     * @return 用户对象或null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, resultCallback);
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay     出生日期
     * @param athleteType  模式选择，可选值：1 (运动员模式)/0 (普通模式)
     * @param userShape    用户体型
     * @param userGoal     用户健身目标
     * @param clothesWeight 衣服重量，不能小于0
     * @param index        用户索引，不能小于0
     * @param secret       用户密钥，不能小于0
     * @param resultCallback 回调信息
     * @return 用户对象或null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, null, resultCallback);
    }

    /**
     * 通过指定的凭证信息构建一个用户对象
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别，可选值："male"(男)"/"female"(女)"
     * @param birthDay     出生日期
     * @param athleteType  模式选择，可选值：1 (运动员模式)/0 (普通模式)
     * @param userShape    用户体型
     * @param userGoal     用户健身目标
     * @param clothesWeight 衣服重量，不能小于0
     * @param index        用户索引，不能小于0
     * @param secret       用户密钥，不能小于0
     * @param indicateConfig 指标配置，可为null
     * @param resultCallback 回调信息
     * @return 用户对象或null，检查结果回传至CallBack中
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int index, int secret,  QNIndicateConfig indicateConfig
            , @NonNull QNResultCallback resultCallback) {
        //验证CallBack
        if (resultCallback == null) {
            SdkLogger.error(TAG, "buildUser--callback==null");
            return null;
        }
        // Checks stop at the first failure, each storing and reporting its own status: init,
        // shape, goal, gender, user id, birthday, athlete type, shape-goal match, then
        // non-negative clothes weight, index and secret. Height is passed on unchecked.
        if (!sdkInitialized) {
            SdkLogger.error(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证结果
        boolean verifyResult;
        //验证userShape
        if (userShape == null) {
            SdkLogger.error(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证userGoal
        if (userGoal == null) {
            SdkLogger.error(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证性别
        verifyResult = !(gender == null 
        		|| (!gender.equals("male") && !gender.equals("female")));
        // Gender must be exactly "male" or "female"; the comparison is case-sensitive, so "Male"
        // fails here.
        if (!verifyResult) {
            SdkLogger.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证ID
        verifyResult = (userId != null);
        if (!verifyResult) {
            SdkLogger.error(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证出生日期
        verifyResult = (birthDay != null);
        if (!verifyResult) {
            SdkLogger.error(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A birthday for which DateUtils.calcAge returns a negative age is rejected; an age of 0
        // passes.
        verifyResult = (DateUtils.calcAge(birthDay) >= 0);
        if (!verifyResult) {
            SdkLogger.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证模式
        verifyResult = (athleteType == 0 || athleteType == 1);
        if (!verifyResult) {
            SdkLogger.error(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证体型 和 健身目标
        int code = AlgorithmMatcher.matchAlgorithm(userShape, userGoal);
        // matchAlgorithm returns -1 for a shape and goal pair it cannot match, and the code is not
        // used further here. The shorter overloads pass SHAPE_NONE with GOAL_NONE, so that pair
        // has to match or all of them fail here.
        verifyResult = (code != -1);
        if (!verifyResult) {
            SdkLogger.error(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 衣服重量、索引、密钥都不能小于0
        if (clothesWeight < 0) {
            SdkLogger.error(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            SdkLogger.error(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            SdkLogger.error(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //返回结果
        QNUser user = new QNUser().build(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        CheckStatus status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return user;
    }

    /**
     * 通过广播包数据构建一个设备对象
     *
     * @param bluetoothDevice 设备对象
     * @param rssi            信号强度
     * @param scanRecord      设备广播数据
     * @param resultCallback  回调信息
     * @return 设备数据
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        //验证CallBack
        if (resultCallback == null) {
            SdkLogger.error(TAG, "buildDevice--callback==null");
            return null;
        }
        //检查是否初始化
        if (!sdkInitialized) {
            SdkLogger.error(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证参数
        if (bluetoothDevice == null || scanRecord == null) {
            // On success the device is returned without any callback call; only the failures here
            // and below are reported.
            SdkLogger.error(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //创建设备
        QNBleDevice device = new QNBleDevice().parse(bluetoothDevice, rssi, scanRecord);
        if (device == null) {
            // The error log line is skipped when BleScanManager's app-id check says so; status and
            // callback are the same either way.
            if (!BleScanManager.isRenphoAppId())
                SdkLogger.error(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            return device;
        }
    }

    /**
     * 断开指定mac的设备
     *
     * @param mac            设备mac地址
     * @param resultCallback 异步回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        // MAC overload. These are its only checks; disconnectByMac then decides which stored
        // device the MAC belongs to.
        if (resultCallback == null) {
            SdkLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, resultCallback);
    }

    /**
     * 断开指定设备
     *
     * @param device         设备
     * @param resultCallback 异步回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        // Device overload. Only the device's MAC is used, so any device object with the right MAC
        // disconnects the stored one.
        if (resultCallback == null) {
            SdkLogger.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            SdkLogger.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), resultCallback);
    }

    /**
     * 设置连接状态监听器
     *
     * @param connectionChangeListener 连接状态监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // The listener goes onto the receiver made by the latest initSdk, so it must be set after
        // init. A null listener is ignored here rather than clearing the old one.
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            SdkLogger.error(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (connectionChangeListener == null) {
            SdkLogger.error(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        SdkLogger.info(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(connectionChangeListener);
            // The receiver's device is refreshed from bleDevice at the same time, so a connect
            // made before the listener was set is still known to it.
            connectionReceiver.setDevice(bleDevice);
        }
    }

    /**
     * 设置蓝牙状态监听器，该方法不需要牵扯到用户对象，只代表当前系统蓝牙状态
     *
     * @param stateListener 蓝牙状态监听器
     */
    public void setBleStateListener(QNBleStateListener stateListener) {
        // Unsupported and unauthorised states are reported straight to the listener and no
        // receiver is set up. Null unregisters the system receiver and drops it.
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(context)) {
            SdkLogger.error(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (stateListener == null) {
            SdkLogger.error(TAG, "setBleStateListener--listener==null");
            if (adapterReceiver != null) {
                // Registered on the Context, so it is unregistered there too.
                context.unregisterReceiver(adapterReceiver);
                adapterReceiver = null;
            }
            return;
        } else {
            // Made here when the SDK has none yet, or after a null listener dropped it.
            if (adapterReceiver == null) {
                adapterReceiver = new BluetoothStateReceiver();
                context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            adapterReceiver.setListener(stateListener);
        }
    }

    /**
     * 设置数据监听器
     *
     * @param dataListener 数据监听器
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Past the BLE check, the old pair of receivers is always unregistered first. Passing null
        // therefore leaves none, and the connect methods then fail with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setDataListener--手机设备不支持蓝牙BLE" );
            return;
        }
        if (dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (dataListener == null) {
            SdkLogger.info(TAG, "setDataListener--listener==null");
            return;
        }
        SdkLogger.info(TAG, "setDataListener--设置蓝牙数据监听");
        // The receiver captures bleDevice and user as they are at this moment. Later changes to
        // those fields reach it only if this method is called again. registerDataReceiver takes
        // no argument, so the field must be assigned before it runs.
        dataEventReceiver = new DataEventReceiver(bleDevice, currentUser, dataListener);
        registerDataReceiver();

        SdkLogger.info(TAG, "setDataListener--设置秤事件监听");
        // Same order rule as above: the field is assigned before registerScaleReceiver runs.
        scaleEventReceiver = new ScaleEventReceiver(bleDevice, currentUser, dataListener);
        registerScaleReceiver();

    }

    /**
     * 设置厨房秤数据监听
     *
     * @param dataListener 厨房秤数据监听器
     */
    public void setKitchenDataListener(QNBleKitchenDataListener dataListener) {
        // Null unregisters and drops the kitchen receiver, after which connectBleKitchenDevice
        // fails with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE" );
            return;
        }
        if (dataListener == null) {
            SdkLogger.info(TAG, "setKitchenDataListener--listener==null");
            if (kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenDataReceiver);
                kitchenDataReceiver = null;
            }
            return;
        }
        SdkLogger.info(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        // The receiver of an earlier listener is dropped, so only the new listener hears the scale.
        if (kitchenDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenDataReceiver);
        }
        // The new receiver holds no kitchen device until connectBleKitchenDevice sets one.
        kitchenDataReceiver = new KitchenDataReceiver(dataListener);
        IntentFilter filter = new IntentFilter("com.qingniu.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenDataReceiver, filter);
    }

    /**
     * 设置升级的listener
     *
     * @param listener 升级监听器
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // Null unregisters and drops the OTA receiver; connectWspDevice and connectUserScaleDevice
        // then refuse configs that carry OTA data.
        if (!BleUtils.isSupportBLE(context)) {
            SdkLogger.error(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE" );
            return;
        }
        if (listener == null) {
            SdkLogger.info(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        SdkLogger.info(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        // The receiver of an earlier listener is dropped, so only the new listener hears the OTA.
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        // The new receiver holds no device until a WSP or user-scale connect sets one, and
        // otaListener reads the listener from whichever receiver is current.
        otaReceiver = new OtaReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, filter);
    }

    /**
     * 获取当前的配置
     */
    public QNConfig getConfig() {
        // A missing config is replaced by a new QNConfig that is not installed, so changes made to
        // that returned object do not reach ConfigManager.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 将体重值转化为不同单位的体重值
     *
     * @param weight 体重值
     * @param unit   目标单位
     * @return 字符串体重值
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // Deprecated string form: the QN unit code is mapped to the scale unit before formatting.
        return WeightUtils.formatWeight(weight, UnitCodeMapper.toScaleUnit(unit));
    }

    /**
     * 将体重值转化为不同单位的体重值
     *
     * @param weight 体重值
     * @param unit   目标单位
     * @return 转换后的体重值
     */
    public double convertWeight(double weight, int unit) {
        // The unit uses the QN unit codes and is mapped with UnitCodeMapper before conversion.
        return WeightUtils.convertWeight(weight, UnitCodeMapper.toScaleUnit(unit));
    }

    @Deprecated
    public QNBleDevice buildFlutterDevice(String deviceMac, String modelId) {
        // Builds a device from a model id and MAC only, with no scan data and no init check.
        return new QNBleDevice().withModelIdAndMac(modelId, deviceMac);
    }

    /**
     * Every path reports exactly one status to the callback and stores it in lastStatus. On
     * any failure the method returns null.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if(!sdkInitialized) {
            SdkLogger.error(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }
        // The raw bytes are parsed into a ScanRecord and wrapped with the device and RSSI, which
        // the product-type, QN-scale and validity checks read.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi, null);

        int product = ScaleBleUtils.checkScaleType(scanResult);
        boolean qnDevice = ScaleBleUtils.isQNScale(scanResult);
        if (qnDevice && ScanResultValidator.isValid(scanResult)) {
            // Only products 120 and 121 are built here. Other QN products get ERROR_DEVICE_TYPE,
            // and non-QN or invalid results ERROR_ILLEGAL_ARGUMENT.
            if (product == 121 || product == 120) {
                QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                qnBleBroadcastDevice.buildData(context, scanResult);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
                return qnBleBroadcastDevice;
            } else {
                SdkLogger.error(TAG, "buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
                return null;
            }
        }
        SdkLogger.error(TAG, "buildBroadcastDevice--参数异常");
        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
        return null;
    }

    /**
     * @param device 蓝牙基本信息
     * @param rssi 蓝牙信号强度
     * @param scanRecord adv信息
     * @param callback 状态回调
     * @return 厨房秤设备，构建失败则返回null
     */

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if(!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            SdkLogger.error(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi, null);

        int product = ScaleBleUtils.checkScaleType(scanResult);
        boolean qnDevice = ScaleBleUtils.isQNScale(scanResult);
        if (qnDevice && ScanResultValidator.isValid(scanResult)) {
            // Product 123 builds with the second argument false and product 101 with true; any
            // other QN product is rejected as the wrong type.
            if (product == 123) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult, false);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
                return qnBleKitchenDevice;
            } else if (product == 101) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult, true);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
                return qnBleKitchenDevice;
            } else {
                SdkLogger.error(TAG, "buildKitchenDevice--不是厨房秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
                return null;
            }
        }
        SdkLogger.error(TAG, "buildKitchenDevice--参数异常");
        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
        return null;
    }

    /**
     * 注册 蓝牙Wi-Fi 双模体脂秤
     * 如果设备已经成功注册 直接回调成功
     * 如果注册失败 回调错误信息
     * @param device 设备对象
     * @param callback 状态回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback){

        // Type 140 is rejected before the general check so it gets its own log message. The code
        // sent to the callback is the same. Type errors here use a local status and leave
        // lastStatus unchanged.
        if (device.getDeviceType() == 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤："+checkStatus.getMsg());
            return;
        }
        // Only type 100 devices with Wi-Fi support get past this check.
        if(device.getDeviceType() != 100 || !device.isSupportWifi()){
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error(TAG, "registerWiFiBleDevice--设备异常，非双模秤："+checkStatus.getMsg());
            return;
        }
        // A MAC already in deviceMacs succeeds at once without a new request.
        if (deviceMacs.size() > 0 && deviceMacs.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return;
        }
        //设备注册
        try {
            // The task gets the app id from the last initSdk, the MAC and the model id, plus the
            // callback; the catch covers only starting it.
            new RegisterDeviceTask(this,callback,deviceMacs).execute(appId, device.getMac(),device.getModeId());
        }catch (Exception e) {
            e.printStackTrace();
            SdkLogger.error(TAG, "registerWiFiBleDevice--注册请求异常：" + e);
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
        }
    }

    /**
     * 作用：连接Wi-Fi 蓝牙体脂秤, 并根据给的用户信息配置秤设备
     * @param device 蓝牙秤设备
     * @param user 配置给秤的用户信息
     * @param wifiConfig 配置Wi-Fi 信息
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // A type 140 scale sends to the server in the Wi-Fi config, so it needs one. This check runs
        // first, so such a device without one gets ERROR_WIFI_PARAMS even if it does not support
        // Wi-Fi.
        if (device.getDeviceType() == 140 &&  !wifiConfig.checkServerVail()) {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："+CheckStatus.ERROR_DEVICE_TYPE.getMsg()+"  serveUrl："+wifiConfig.getServeUrl());
            return;
        }
        // Any device without Wi-Fi support stops here, type 140 ones included once they passed the
        // server check.
        if(!device.isSupportWifi()){
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error(TAG, "connectDeviceSetWiFi--设备异常，非双模称："+checkStatus.getMsg());
            return;
        }
        // With a valid SSID and password the Wi-Fi config is stored on the connection receiver
        // before connectDevice runs, and stays there for later connects even if this one fails.
        if(wifiConfig.checkPWDVail() && wifiConfig.checkSSIDVail()){
            connectionReceiver.setWiFiConfig(wifiConfig);
            connectDevice(device,user,callback);
        }else {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error(TAG, "connectDeviceSetWiFi--参数错误："+checkStatus.getMsg());
        }
    }

    public void setLogListener(QNLogListener logListener){
        // A null listener still installs a wrapper, one that drops every message.
        QNExternalLogManager.getInstance().setQnExternalLogListener(s -> {
            if (logListener != null){
                logListener.onLog(s);
            }
        });
    }

    /**
     * @param device 蓝牙秤设备
     * @param user 该秤设备匹配的用户
     * @param protocolDelegate 回调 协议交互指令
     * @return 返回协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate protocolDelegate,@NonNull QNResultCallback callback) {
        // Prepares the same scale and user objects as connectDevice but returns them in a
        // QNBleProtocolHandler instead of starting a service. It skips checkBle, leaves the
        // connection receiver untouched, and applies neither the device-default-1 rule nor any
        // per-type algorithm change.
        SdkLogger.info(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            SdkLogger.error(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        //参数异常检测
        if(device == null || TextUtils.isEmpty(device.getMac())){
            SdkLogger.error(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }else if(user == null){
            SdkLogger.error(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }else if(protocolDelegate == null){
            SdkLogger.error(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }else if (dataEventReceiver == null){
            SdkLogger.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }else if(scaleEventReceiver == null){
            SdkLogger.error(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }
        BleUser bleUser = user.toBleUser(user,device.isUserScale());
        if(bleUser == null){
            SdkLogger.error(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }
        //本地存储连接的设备，用户
        bleDevice = device;
        currentUser = user;
        // The device and user were stored just above, before the algorithm check, so a failure
        // there still leaves them replaced.
        if(dataEventReceiver != null){
            dataEventReceiver.setDevice(bleDevice);
            dataEventReceiver.setUser(currentUser);
        }
        if(scaleEventReceiver != null){
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        unit = UnitCodeMapper.toScaleUnit(unit);
        BleScaleConfig scaleConfiguration = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfiguration.setScaleUnit(unit);
        if (qnConfig != null) {
            if (qnConfig.getHeightUnit() == 0) {
                scaleConfiguration.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                scaleConfiguration.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfiguration);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if(algorithm == -1){
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            SdkLogger.error(TAG, "buildProtocolHandler--匹配算法失败:"+lastStatus.getMsg());
            return null;
        }
        // 未匹配到特定算法时使用设备默认算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        // Selfhood overrides as in connectDevice, with no forcing to 1 afterwards. Example: match
        // 0, device default 1 and selfhood 3 give 3 here, where connectDevice would give 1.
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleScale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale,bleUser,device, protocolDelegate,context);

    }

    public void setNotificationInfo(@NonNull String title, @NonNull String text, @NonNull QNResultCallback callback){
        if (callback == null){
            SdkLogger.error(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if(!sdkInitialized){
            // Before init the stored lastStatus is reported as it stands, which may be an error
            // left by any earlier call.
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            SdkLogger.error(TAG, "setNotificationInfo--"+lastStatus.getMsg());
            return;
        }
        this.notificationTitle = title;
        this.notificationText = text;
        // The title and text are also handed to BleScanService.
        BleScanService.setNotificationInfo(title, text);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
    }

    /**
     * 体质推算
     * @param qnUser 体脂称配置的用户信息
     * @param areaType 区域类型 QNAreaType
     * @param weight 体重
     * @param measureDate 测量时间
     * @return 推算结果，当前配置不支持时返回null
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int areaType, double weight, Date measureDate){
        // This method does not check sdkInitialized. It depends only on the feature flag.
        if(!FeatureConfig.supportsPhysique()) {
            SdkLogger.error(TAG, "当前配置不支持体质推算");
            return null;
        }
        // The user is converted as a non-user-scale user; a null result means the gender could not
        // be converted, and no data is returned.
        BleUser  bleUser = qnUser.toBleUser(qnUser,false);
        if (bleUser == null) {
            SdkLogger.error(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(measureDate);
        // The Asia area code selects calculation type 8; any other code uses 1.
        int algorithmCalculationType = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            algorithmCalculationType = 8;
        }
        // Height, age, gender and athlete type come from the converted user, and the protein
        // adjustment from BleScaleData's own setting.
        bleScaleData.initWithSecAthlete(algorithmCalculationType, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance,
                                         int secResistance, int heartRate, String hmac,
                                         Date measureTime) {
        // 检查hamc是否合法，根据此字段判断数据是否可上传至服务器
        if(SdkInfo.isResistanceEncryptEnabled()){
            SdkLogger.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        // Usable only with resistance encryption off. Every caller value is cross-checked against
        // the unpacked hmac JSON before a result is built, and any mismatch or parse error returns
        // null with a log line.
        QNScaleStoreData storeData = new QNScaleStoreData();

        String hmacValue = YLPacker.unpack(hmac);
        if (hmacValue == null) {
            SdkLogger.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(hmacValue);
            // model_id, weight, measure_time and both resistances are required, so a missing one
            // throws JSONException and returns null. heart_rate reads as 0 when absent, as do
            // category and the user scale flag; mac defaults to empty.
            String hModeId = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.optInt("heart_rate");
            String mac = "";
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            int category = 0;
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            int flag = 0;
            if (jsonObject.has("user_scale_flag")) {
                // 过度兼容
                flag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            String uploadTime;
            // Weights may differ by at most 0.5. Example: caller 70.0 with hmac 70.4 passes, while
            // 70.6 fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                SdkLogger.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // The caller's time is rendered in the hmac's own format: the default-timezone pattern
            // when the hmac holds a string, otherwise whole seconds since the epoch. Example:
            // getTime() of 12,345,678 ms becomes "12345". The two strings must then match,
            // ignoring case.
            if (hMeasureTime instanceof String) {
                uploadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
            } else {
                uploadTime = String.valueOf(measureTime.getTime() / 1000);
            }
            if (!(String.valueOf(hMeasureTime).equalsIgnoreCase(uploadTime))) {
                SdkLogger.error(TAG, "上传时间不一致,measureTime=" + uploadTime + ",hMeaureTime=" + hMeasureTime);
                return null;
            }

            // The model id must be present and equal, and the heart rate must match exactly.
            if (TextUtils.isEmpty(hModeId) || !hModeId.equals(modeId)) {
                SdkLogger.error(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModeId + "modeId： " + modeId);
                return null;
            }

            if (hHeartRate != heartRate) {
                SdkLogger.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both values are ints, so the 0.5 tolerance means the resistances must be equal.
            if (Math.abs(resistance - hResistance50) > 0.5 || Math.abs(secResistance - hResistance500) > 0.5) {
                SdkLogger.error(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance50);
                SdkLogger.error(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance500);
                return null;
            }
            // The device in the result is rebuilt from the caller's model id and the hmac's MAC,
            // empty when the hmac has none.
            QNBleDevice device = new QNBleDevice().withModelIdAndMac(modeId, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);

            // Inner resistances are derived from the two caller values and rounded half up;
            // String.valueOf keeps BigDecimal from picking up binary float digits. Example:
            // resistance 501 and second 450 give 1350 - 751.5 = 598.5, stored as 599, and 751.5 -
            // 450 = 301.5, stored as 302.
            BigDecimal inner50 = new BigDecimal(String.valueOf(secResistance * 3 - resistance * 1.5));
            int rounded50 = inner50.setScale(0, RoundingMode.HALF_UP).intValue();//四舍五入
            storeData.setInnerResistance50(rounded50);

            BigDecimal inner500 = new BigDecimal(String.valueOf(resistance * 1.5 - secResistance));
            int rounded500 = inner500.setScale(0, RoundingMode.HALF_UP).intValue();//四舍五入
            storeData.setInnerResistance500(rounded500);
            storeData.setHeartRate(heartRate);
            storeData.setCategory(category);
            storeData.setMeasureTime(measureTime);
            storeData.setUserScaleFlag(flag);
            storeData.setBleDevice(device);
            return storeData.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLogger.error(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取手机当前蓝牙状态
     *
     * @return 返回对应值与{@link QNBLEState}是统一的
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState: Unsupported and Unauthiorized first, then PoweredOn
        // when enabled and PoweredOff for STATE_OFF. The turning-on and turning-off states, and
        // any exception from the adapter, give Unknown.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            } else {
                if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
                    return QNBLEState.PoweredOff.ordinal();
                }
            }
        } catch (Exception e) {
            return QNBLEState.Unknown.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接厨房秤设备
     *
     * @param device   厨房秤数据实体类
     * @param callback 错误码回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            SdkLogger.error(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenDataReceiver == null) {
            SdkLogger.error(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(callback)) {
            return;
        }
        // The device is stored and given to the kitchen receiver before the connect starts, and
        // ScaleFoodietManager connects with category 101.
        this.kitchenDevice = device;
        kitchenDataReceiver.setKitchenDevice(device);
        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig bleKitchenConfig) {
        // Stored in KitchenConfigManager with no init or null check.
        KitchenConfigManager.getInstance().setConfig(bleKitchenConfig);
    }

    /**
     * 恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Always goes to the old WSP service, whatever device is stored; a false result is
        // reported as ERROR_DEVICE_TYPE.
        boolean reset = ScaleWspBleService.reset(context);
        if (reset) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 切换用户
     *
     * @param user     用户
     * @param callback 错误码回调
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        // Needs a device from an earlier connect. The user change goes only through
        // ScaleVAManagerService, and a false result from it is reported as ERROR_DEVICE_TYPE.
        if (bleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        BleUser bleUser = user.toBleUser(user, bleDevice.isUserScale());
        if (bleUser == null) {
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "switchUserScaleUser--qnUser中的性别设置异常");
            return;
        }
        // Same algorithm choice as connectDevice, followed by the user-scale conversion below.
        int alg = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (alg == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        if (alg == 0 || alg == 10) {
            alg = bleDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            alg = user.getSelfhood();
        }

        if (bleDevice.getDefaultAlgorithm() == 1) {
            alg = 1;
        }

        SdkLogger.debug(TAG, "切换到用户 " + user);
        SdkLogger.debug(TAG, "fmf: " + SdkInfo.fmf);
        SdkLogger.debug(TAG, "switchUserScaleUser--秤类型:" + bleDevice.getDeviceType());
        SdkLogger.debug(TAG, "switchUserScaleUser--DecoderDeviceType:" + bleDevice.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), alg));
        SdkLogger.debug(TAG, "switchUserScaleUser--使用算法:" + alg + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        // Applied after toUserScaleAlgorithm's conversion, so eight-electrode scales always send 7
        // whatever was chosen above.
        if (bleDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }

        boolean result = ScaleVAManagerService.getInstance(context).switchUser(bleUser);

        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 删除某个测量人的数据
     */
    public void deleteScaleUsers(List<Integer> userIds, QNResultCallback callback) {
        // Routed by decoder device type: 134, 128, 129 and 143 to the VA manager, 132 to the new
        // WSP service and 131 to the old one. Any other type, or no stored device, reports
        // ERROR_DEVICE_TYPE without changing lastStatus.
        boolean result = false;
        if (bleDevice != null) {
            switch (bleDevice.getDecoderDeviceType()) {
                case 134:
                case 128:
                case 129:
                case 143:
                    result = ScaleVAManagerService.getInstance(context).deleteUser(userIds);
                    break;
                case 132:
                    result = ScaleNewWspService.deleteUser(context, userIds);
                    break;
                case 131:
                    result = ScaleWspBleService.deleteUser(context, userIds);
                    break;
            }
        }

        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 秤体重识别
     *
     * @param weight   当前体重
     * @param callback 错误码回调
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        boolean result = false;

        // Needs both a stored user and device. The weight goes through whichever of the VA, old
        // WSP or new WSP services fits, and other devices fail as ERROR_DEVICE_TYPE.
        if (currentUser == null || bleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (bleDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (bleDevice.isOldWspScale()) {
            result = ScaleWspBleService.identifyWeight(context, weight);
        } else if (bleDevice.isNewWspScale()) {
            result = ScaleNewWspService.identifyWeight(context, weight);
        }

        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    public void setFatMeasurementSwitch(final boolean isMeasureFat, final boolean isDistinguishAthlete, QNResultCallback callback) {
        boolean result = false;

        if (currentUser == null || bleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // New WSP scales are kept out of the normal pregnant-scale branch, and that branch passes
        // only isMeasureFat, not isDistinguishAthlete.
        if (bleDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isMeasureFat, isDistinguishAthlete);
        } else if (bleDevice.isOldWspScale()) {
            result = ScaleWspBleService.setFatMeasurementSwitch(context, isMeasureFat, isDistinguishAthlete);
        } else if (!bleDevice.isNewWspScale() && bleDevice.isNormalPregnantScale()) {
            result = ScaleBleService.setMeasureFatMode(context, isMeasureFat);
        }

        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    public void setBabyCarryingModelSwitch(final boolean isBabyCarrying, QNResultCallback callback) {
        boolean result = false;

        if (currentUser == null || bleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Only VA scales take this switch; every other device fails as ERROR_DEVICE_TYPE.
        if (bleDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(isBabyCarrying);
        }

        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        // Sets a static flag in BleUtils, with no init or device check.
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }

    /**
     * 权限认证后返回该appid可以连接的设备机型列表
     *
     * @param callback 授权返回的code
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The map holds the time stamp under "update_time_stamp" plus one entry per model, keyed
        // by internal model; when an internal model repeats, the later list entry wins.
        Map<String, String> devices = new HashMap<>(); //初始化数据结构
        devices.put("update_time_stamp", String.valueOf(SdkInfo.updateTimeStamp)); //添加更新时间戳

        for (int i = 0; i < SdkInfo.modelList.size(); i++) { //添加设备机型列表
            FileData.ModelsBean bean = SdkInfo.modelList.get(i); //获取机型

            //添加到返回值
            devices.put(bean.getInternalModel(), bean.getModel());
        }
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return devices;
    }

    /**
     * 连接身高仪
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // No init or BLE check here; only a ruler listener is required. The tape user carries an
        // empty user id and the device's MAC, model id and Bluetooth name.
        if (rulerReceiver == null) {
            SdkLogger.error(TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        this.rulerDevice = device;

        rulerReceiver.setRulerDevice(device);
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(device.getMac());
        tapeUser.setInternalModel(device.getModeId());
        tapeUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(context, tapeUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Goes through disconnectDevice(String), so the SDK must be initialised, and
        // disconnectByMac finds the ruler by MAC unless a kitchen scale with the same MAC matches
        // first.
        disconnectDevice(device.getMac(), callback);
    }

    //数据重新计算
    public QNScaleData recalculateScaleData(@NonNull QNUser user,
                                            int r_50,
                                            int r_500,
                                            String hmac,
                                            QNResultCallback resultCallback) {

        // Usable only with resistance encryption on. The caller's encrypted resistances are
        // checked and decrypted against the unpacked hmac, each failure reports its own status,
        // and the callback gets OK before generateScaleData runs.
        if (!SdkInfo.isResistanceEncryptEnabled()) {     //没有启用阻抗加密，不能使用这个方法
            SdkLogger.info(TAG, "未启用阻抗加密时不能使用此方法!");
            CheckStatus status = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();

        String buffer = YLPacker.unpack(hmac);
        if (buffer == null) {
            SdkLogger.info(TAG, "hmac 不合法，无法进行解析");
            resultCallback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
            return null;
        }
        String modelId;
        double weight;
        Date date;
        int hResistance50, hResistance500, hr;
        double r50, r500;
        String mac = "";
        int category = 0;
        int userScaleFlag = 0;
        try {
            JSONObject jsonObject = new JSONObject(buffer);

            // model_id, weight, measure_time and both resistances are required; a missing one
            // throws and lands in the catch as INVALIDATE_HMAC.
            modelId = jsonObject.getString("model_id");
            weight = jsonObject.getDouble("weight");
            Object ts = jsonObject.get("measure_time");
            hResistance50 = jsonObject.getInt("resistance_50");
            hResistance500 = jsonObject.getInt("resistance_500");
            hr = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // Same time rules as generateScaleData, parsed the other way: a string uses the
            // default-timezone pattern, anything else counts as seconds.
            if (ts instanceof String) {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) ts);
            } else {
                date = new Date(Long.valueOf(ts.toString()) * 1000);
            }
            if (TextUtils.isEmpty(modelId)) {
                SdkLogger.info(TAG, "设备型号为空");
                CheckStatus status = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            BleScaleData bleScaleData = new BleScaleData();
            // A zero from calcCalibrationPublicResistance for either value fails validation before
            // any decryption is tried.
            if (bleScaleData.calcCalibrationPublicResistance(weight, r_50) == 0
                    || bleScaleData.calcCalibrationPublicResistance(weight, r_500) == 0) {
                SdkLogger.info(TAG, "校验失败");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            r50 = bleScaleData.calcDecryptPublicResistance(weight, r_50);
            r500 = bleScaleData.calcDecryptPublicResistance(weight, r_500);
            // Decrypted values may differ from the hmac's by 0.5 at most. The stored data then
            // uses the hmac resistances, not the decrypted ones.
            if (Math.abs(r50 - hResistance50) > 0.5 || Math.abs(r500 - hResistance500) > 0.5) {
                SdkLogger.info(TAG, "阻抗不一致");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            //数据合法

            QNBleDevice device = new QNBleDevice().withModelIdAndMac(modelId, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);
            storeData.setInnerResistance50(hResistance50);
            storeData.setInnerResistance500(hResistance500);
            storeData.setHeartRate(hr);
            storeData.setCategory(category);
            storeData.setMeasureTime(date);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setBleDevice(device);
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return storeData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.info(TAG, "解析hmac出错");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
    }

    /**
     * 根据当前用户和hmac重新进行计算数据
     *
     * @param user          当前用户数据
     * @param hmac          本次hmac
     * @param lastEightHmac 上一次八电极hmac
     * @return 计算结果，失败返回null
     */
    public QNScaleData calculateScaleDataByHmac(QNUser user, String hmac, String lastEightHmac) {
        // Rebuilds a measurement from a packed hmac for the given user. Eight-electrode data can
        // be paired with the last eight-electrode hmac, while four-electrode data must come
        // without one. Any exception, a missing eight_flag or measure_time included, returns null.
        try {
            SdkLogger.info(TAG, "culateScaleDataByHmac   传入user " + user);
            SdkLogger.info(TAG, "culateScaleDataByHmac   传入hmac " + hmac);
            SdkLogger.info(TAG, "culateScaleDataByHmac   传入lastHmac " + lastEightHmac);
            // The device and measure method come from scaleHelper first; the hmac JSON is then
            // unpacked again for its raw fields.
            QNBleDevice device = scaleHelper.parseDevice(hmac);
            BleUser bleUser = user.toBleUser(user, device.isUserScale());
            int method = scaleHelper.getMeasureMethod(user, device);

            boolean isEight;
            JSONObject jsonObject = new JSONObject(YLPacker.unpack(hmac));
            // eight_flag is required; exactly 1 selects the eight-electrode path, and any other
            // number the four-electrode one.
            int eightFlag = jsonObject.getInt("eight_flag");
            isEight = eightFlag == 1;
            double weight = jsonObject.getDouble("weight");

            Object timeObj = jsonObject.get("measure_time");
            Date measureTime;
            if (timeObj instanceof String) {
                measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) timeObj);
            } else {
                measureTime = new Date(Long.valueOf(timeObj.toString()) * 1000);
            }

            int r50 = jsonObject.getInt("resistance_50");
            int r500 = jsonObject.getInt("resistance_500");
            int hr = jsonObject.optInt("heart_rate");

            // optDouble gives NaN when stature is missing, and NaN > 0 is false, so the
            // four-electrode path then keeps the user's own height.
            double height = jsonObject.optDouble("stature");
            BleScaleData bleScaleData = new BleScaleData();
            bleScaleData.setWeight(weight);
            bleScaleData.setResistance50(r50);
            bleScaleData.setResistance500(r500);
            bleScaleData.setTrueResistance50(r50);
            bleScaleData.setTrueResistance500(r500);
            bleScaleData.setHeartRate(hr);
            bleScaleData.setMethod(method);
            bleScaleData.setHeight(height);
            bleScaleData.setMac(device.getMac());
            bleScaleData.setMeasureTime(measureTime);

            if (isEight) {      //八电极

                // An empty lastEightHmac skips these checks; a given one must be an
                // eight-electrode record that carries a method field.
                if (!TextUtils.isEmpty(lastEightHmac)) {
                    //解析上一次hmac，校验是否为八电极测量数据
                    JSONObject lastJson = new JSONObject(YLPacker.unpack(lastEightHmac));
                    int lastEightFlag = lastJson.optInt("eight_flag");
                    boolean lastEight = lastEightFlag == 1;
                    if (!lastEight) {
                        SdkLogger.info(TAG, "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    boolean hasLastMethod = lastJson.has("method");
                    if (!hasLastMethod) {
                        SdkLogger.info(TAG, "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }
                //八电极测量方式
                bleScaleData.setMethod(7);
                // typeInd is 0 for a Wi-Fi device and 1 otherwise.
                int typeInd = device.isSupportWifi() ? 0 : 1;

                //获取本次与上次hmac的阻抗数据
                Pair<EightResistanceData, EightResistanceData> resistanceDataPair = scaleHelper.getResistancePair(hmac, lastEightHmac);
                // getResistancePair returns the current and previous resistance sets; the
                // calculation uses both, each with its own weight and time stamp.
                EightResistanceData curResistanceData = resistanceDataPair.first;
                EightResistanceData lastResistanceData = resistanceDataPair.second;

                bleScaleData.calcSpecialtyBodyDataFit(
                        typeInd,//0wifi  1蓝牙
                        bleUser.getHeight(),
                        bleUser.getGender(),
                        bleUser.calcAge(),
                        curResistanceData.getWeight(),
                        curResistanceData.getResistanceRH20(),
                        curResistanceData.getResistanceLH20(),
                        curResistanceData.getResistanceT20(),
                        curResistanceData.getResistanceRF20(),
                        curResistanceData.getResistanceLF20(),
                        curResistanceData.getResistanceRH100(),
                        curResistanceData.getResistanceLH100(),
                        curResistanceData.getResistanceT100(),
                        curResistanceData.getResistanceRF100(),
                        curResistanceData.getResistanceLF100(),
                        lastResistanceData.getWeight(),
                        lastResistanceData.getResistanceRH20(),
                        lastResistanceData.getResistanceLH20(),
                        lastResistanceData.getResistanceT20(),
                        lastResistanceData.getResistanceRF20(),
                        lastResistanceData.getResistanceLF20(),
                        lastResistanceData.getResistanceRH100(),
                        lastResistanceData.getResistanceLH100(),
                        lastResistanceData.getResistanceT100(),
                        lastResistanceData.getResistanceRF100(),
                        lastResistanceData.getResistanceLF100(),
                        0d,
                        curResistanceData.getTimestamp(),
                        lastResistanceData.getTimestamp()
                );

                QNScaleData data = new QNScaleData();
                String curOriginResistances;

                // Without origin_resistances the string is rebuilt in this order: LH, RH, LF, RF
                // and T at 20, the same five at 100, then weight, joined by commas.
                if (jsonObject.has("origin_resistances")) {
                    curOriginResistances = jsonObject.getString("origin_resistances");
                } else {
                    curOriginResistances = curResistanceData.getResistanceLH20() + "," +
                            curResistanceData.getResistanceRH20() + "," +
                            curResistanceData.getResistanceLF20() + "," +
                            curResistanceData.getResistanceRF20() + "," +
                            curResistanceData.getResistanceT20() + "," +
                            curResistanceData.getResistanceLH100() + "," +
                            curResistanceData.getResistanceRH100() + "," +
                            curResistanceData.getResistanceLF100() + "," +
                            curResistanceData.getResistanceRF100() + "," +
                            curResistanceData.getResistanceT100() + "," +
                            curResistanceData.getWeight();
                }
                data.setCur_origin_resistances(curOriginResistances);
                data.convertData(device, bleScaleData, user);
                return data;
            } else {    //四电极
                // Only null passes here, so even an empty lastEightHmac is refused.
                if (lastEightHmac != null) {
                    SdkLogger.info(TAG, "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                // The hmac height is used only for this calculation: it is swapped into the user,
                // init runs, and the original height is restored. A bmi in the hmac then replaces
                // the computed one.
                if (height > 0) {
                    int userHeight = bleUser.getHeight();
                    bleUser.setHeight((int) height);
                    bleScaleData.init(method, bleUser, 0);
                    bleUser.setHeight(userHeight);
                    if (jsonObject.has("bmi")) {
                        double bmi = jsonObject.optDouble("bmi");
                        bleScaleData.setBmi(bmi);
                    }
                } else {
                    bleScaleData.init(method, bleUser, 0);
                }
                QNScaleData data = new QNScaleData();
                data.convertData(device, bleScaleData, user);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.info(TAG, "culateScaleDataByHmac出错" + e);
            return null;
        }
    }

    public void applyOta(byte[] data, QNResultCallback resultCallback) {
        // Needs a stored user and device; only VA scales take the data, and OTA events then come
        // back through otaListener.
        if (currentUser == null || bleDevice == null) {
            SdkLogger.info(TAG, "调用applyData 分支2");
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        SdkLogger.info(TAG, "调用applyData 分支1");
        boolean result = false;
        // Only VA scales accept OTA data. Any other device leaves result false and reports
        // ERROR_DEVICE_TYPE.
        if (bleDevice.isVaScale()) {
            // otaListener forwards progress and results to the listener set through
            // setQNBleOTAListener.
            result = ScaleVAManagerService.getInstance(context).applyOta(data, otaListener);
        }

        if (result) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }
}
