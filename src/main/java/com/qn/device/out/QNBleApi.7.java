package com.qn.device.out;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.qnble.utils.QNExternalLogManager;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import qnsdk.core.internal.config.ConfigManager;
import qnsdk.core.internal.config.UnitCodeMapper;
import qnsdk.core.internal.util.AlgorithmMatcher;
import qnsdk.core.internal.util.FeatureConfig;
import qnsdk.core.internal.util.ScanResultValidator;
import qnsdk.core.internal.util.SdkLogger;
import qnsdk.core.internal.wifi.ConnectionReceiver;

/**
 * Public entry point for building scale devices, registering Wi-Fi devices and creating protocol
 * handlers. Most calls report their outcome through a QNResultCallback and record it in
 * lastCheckStatus.
 */
public class QNBleApi implements QNUnit {
    private final Context context;
    private final List<String> deviceMacs = new ArrayList<>();
    private String notificationTitle = "";
    private String notificationText = "";
    private String appId;
    private QNBleDevice connectedDevice;
    private QNUser connectedUser;
    private ConnectionReceiver connectionReceiver;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * These fields are static, so every instance shares the init flag and the last status. The
     * status starts as not-initialized until some call records another value.
     */
    static boolean isInit;
    static CheckStatus lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;


    @Deprecated
    public QNBleDevice buildFlutterDevice(String deviceMac, String modelId) {
        return new QNBleDevice().init(deviceMac, modelId);
    }



    /**
     * Every path reports exactly one status to the callback and stores it in lastCheckStatus. On
     * any failure the method returns null.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if(!isInit) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildDevice--还未初始化就调用了此方法");
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi, null);

        int product = ScaleBleUtils.checkScaleType(scanResult);
        boolean qnDevice = ScaleBleUtils.isQNScale(scanResult);
        // The scan must both be recognized as a QN scale and pass validation before the product
        // code is looked at. Otherwise the result is ERROR_ILLEGAL_ARGUMENT, even when the product
        // code would match.
        if (qnDevice && ScanResultValidator.isValid(scanResult)) {
            // Only product codes 120 and 121 yield a broadcast device. Any other recognized scale
            // gets ERROR_DEVICE_TYPE.
            if (product == 121 || product == 120) {
                QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                qnBleBroadcastDevice.buildData(context, scanResult);
                lastCheckStatus = CheckStatus.OK;
                callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
                return qnBleBroadcastDevice;
            } else {
                SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildBroadcastDevice--不是广播秤");
                lastCheckStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
                return null;
            }
        }
        SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildBroadcastDevice--参数异常");
        lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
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
        if(!isInit) {
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi, null);

        int product = ScaleBleUtils.checkScaleType(scanResult);
        boolean qnDevice = ScaleBleUtils.isQNScale(scanResult);
        if (qnDevice && ScanResultValidator.isValid(scanResult)) {
            // Codes 123 and 101 both yield a kitchen device and differ only in the flag passed to
            // buildData: false for 123, true for 101.
            if (product == 123) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult, false);
                lastCheckStatus = CheckStatus.OK;
                callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
                return qnBleKitchenDevice;
            } else if (product == 101) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult, true);
                lastCheckStatus = CheckStatus.OK;
                callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
                return qnBleKitchenDevice;
            } else {
                SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildKitchenDevice--不是厨房秤");
                lastCheckStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
                return null;
            }
        }
        SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildKitchenDevice--参数异常");
        lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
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
        // lastCheckStatus unchanged.
        if (device.getDeviceType() == 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤："+checkStatus.getMsg());
            return;
        }
        if(device.getDeviceType() != 100 || !device.isSupportWifi()){
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "registerWiFiBleDevice--设备异常，非双模秤："+checkStatus.getMsg());
            return;
        }
        // A MAC already in deviceMacs is reported as OK at once, without a new registration
        // request. The same list instance is handed to the task below.
        if (deviceMacs.size() > 0 && deviceMacs.contains(device.getMac())) {
            lastCheckStatus = CheckStatus.OK;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return;
        }
        //设备注册
        try {
            // Only exceptions thrown while starting the task are reported here as
            // ERROR_REGISTER_DEVICE.
            new RegisterDeviceTask(this,callback,deviceMacs).execute(appId, device.getMac(),device.getModeId());
        }catch (Exception e) {
            e.printStackTrace();
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "registerWiFiBleDevice--注册请求异常：" + e);
            lastCheckStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
        }
    }


    /**
     * 作用：连接Wi-Fi 蓝牙体脂秤, 并根据给的用户信息配置秤设备
     * @param device 蓝牙秤设备
     * @param user 配置给秤的用户信息
     * @param wifiConfig 配置Wi-Fi 信息
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // The type 140 check runs first, so such a device gets ERROR_WIFI_PARAMS even if it does
        // not support Wi-Fi.
        if (device.getDeviceType() == 140 &&  wifiConfig.checkServerVail()) {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："+CheckStatus.ERROR_DEVICE_TYPE.getMsg()+"  serveUrl："+wifiConfig.getServeUrl());
            return;
        }
        if(!device.isSupportWifi()){
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDeviceSetWiFi--设备异常，非双模称："+checkStatus.getMsg());
            return;
        }
        if(wifiConfig.checkPWDVail() && wifiConfig.checkSSIDVail()){
            // The Wi-Fi settings are stored on the receiver before connecting, so they are already
            // in place when the connection proceeds.
            connectionReceiver.setWiFiConfig(wifiConfig);
            connectDevice(device,user,callback);
        }else {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDeviceSetWiFi--参数错误："+checkStatus.getMsg());
        }
    }



    public void setLogListener(QNLogListener logListener){
        // A wrapper is always installed. Passing null does not remove it; log lines are then
        // simply dropped.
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
        SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler---------------");
        if (!isInit) {
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        //参数异常检测
        if(device == null || TextUtils.isEmpty(device.getMac())){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--device==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }else if(user == null){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--user==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }else if(protocolDelegate == null){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--delegate==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }else if (dataEventReceiver == null){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }else if(scaleEventReceiver == null){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }
        // A null BleUser is reported as a gender error, the only cause this method reports for it.
        BleUser bleUser = user.toBleUser(user,device.isUserScale());
        if(bleUser == null){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--qnUser中的性别设置异常");
            lastCheckStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            return null;
        }
        //本地存储连接的设备，用户
        connectedDevice = device;
        connectedUser = user;
        if(dataEventReceiver != null){
            dataEventReceiver.setDevice(connectedDevice);
            dataEventReceiver.setUser(connectedUser);
        }
        if(scaleEventReceiver != null){
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // With no stored config, unit 0 is used and then mapped to the scale's unit code.
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        unit = UnitCodeMapper.toScaleUnit(unit);
        BleScaleConfig scaleConfiguration = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfiguration.setScaleUnit(unit);
        if (qnConfig != null) {
            // Height unit 0 maps to 1 and 1 maps to 2. Any other value keeps the height unit
            // already in the shared scale config.
            if (qnConfig.getHeightUnit() == 0) {
                scaleConfiguration.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                scaleConfiguration.setHeightUnit(2);
            }
        }
        // The config is written back to the shared manager, so it also applies to later handlers.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfiguration);

        BleScale bleScale = new BleScale();
        int algorithm;
        // Precedence: -1 aborts with an error, 0 or 10 falls back to the device default, and a
        // valid selfhood overrides both. For example, a match of 10 with a valid selfhood ends as
        // the selfhood value, not the device default.
        algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if(algorithm == -1){
            lastCheckStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "buildProtocolHandler--匹配算法失败:"+lastCheckStatus.getMsg());
            return null;
        }
        // 未匹配到特定算法时使用设备默认算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleScale.setModelId(device.getModeId());
        // OK is reported before the handler is constructed.
        lastCheckStatus = CheckStatus.OK;
        callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
        return new QNBleProtocolHandler(bleScale,bleUser,device, protocolDelegate,context);

    }


    public void setNotificationInfo(@NonNull String title, @NonNull String text, @NonNull QNResultCallback callback){
        // @NonNull is not enforced at runtime. A null callback is only logged, and nothing is
        // changed.
        if (callback == null){
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "setNotificationInfo--callback==null");
            return;
        }
        if(!isInit){
            // This reports whatever status was last recorded, which is not always the
            // not-initialized code.
            callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "setNotificationInfo--"+lastCheckStatus.getMsg());
            return;
        }
        this.notificationTitle = title;
        this.notificationText = text;
        lastCheckStatus = CheckStatus.OK;
        callback.onResult(lastCheckStatus.getCode(),lastCheckStatus.getMsg());
    }

    /**
     * 体质推算
     * @param qnUser1 体脂称配置的用户信息
     * @param areaType 区域类型 QNAreaType
     * @param weight 体重
     * @param measureDate 测量时间
     * @return 推算结果，当前配置不支持时返回null
     */
    public QNScaleData physiqueCalculation(QNUser qnUser1, int areaType, double weight, Date measureDate){
        // This method does not check isInit. It depends only on the feature flag.
        if(!FeatureConfig.supportsPhysique()) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "当前配置不支持体质推算");
            return null;
        }
        BleUser  bleUser = qnUser1.toBleUser(qnUser1,false);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(measureDate);
        // The calculation type is 1 for every area except Asia, which uses 8.
        int algorithmCalculationType = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            algorithmCalculationType = 8;
        }
        bleScaleData.initWithSecAthlete(algorithmCalculationType, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }
}
