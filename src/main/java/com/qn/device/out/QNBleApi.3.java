package com.qn.device.out;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;
import java.util.Calendar;
import java.util.Date;

import sdk.internal.core.config.ConfigManager;
import sdk.internal.core.config.UnitCodeMapper;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.receiver.DiscoveryReceiver;
import sdk.internal.core.receiver.RulerReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.SdkInfo;
import sdk.internal.core.util.SdkLogger;

public class QNBleApi implements QNUnit {

    /**
     * Static, so the status is shared by every instance. It keeps the result of the most recent
     * check until another call overwrites it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized;
    private final Context context;
    private final BleHandler handler;

    private BleScale bleScale;
    private BleUser bleUser;
    private QNBleDevice bleDevice;
    private QNUser qnUser;

    private QNBleDeviceDiscoveryListener bleDeviceDiscoveryListener;

    //蓝牙扫描和监听
    private DiscoveryReceiver bleScanner;
    //尺子监听
    private RulerReceiver rulerReceiver;
    //连接
    private ConnectionReceiver connectionReceiver;
    //数据接收者
    private DataEventReceiver dataEventReceiver;
    //业务接收者
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 设置扫描监听
     *
     * @param bleDeviceDiscoveryListener QNBleDeviceDiscoveryListener
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener bleDeviceDiscoveryListener) {
        // Registering a new listener first unregisters the previous receiver, so two receivers
        // never handle the same scan broadcasts.
        if (bleDeviceDiscoveryListener != null) {
            if (this.bleScanner != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this.bleScanner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.bleDeviceDiscoveryListener = bleDeviceDiscoveryListener;
            this.bleScanner = new DiscoveryReceiver(bleDeviceDiscoveryListener, handler, context);
            IntentFilter blueToothfilter = new IntentFilter();
            blueToothfilter.addAction("action_device_appear");
            blueToothfilter.addAction("action_start_scan");
            blueToothfilter.addAction("action_stop_scan");
            blueToothfilter.addAction("action_scan_fail");
            LocalBroadcastManager.getInstance(context).registerReceiver(bleScanner, blueToothfilter);
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        } else {
            // A null listener stops any running scan before the receiver is unregistered and
            // dropped.
            if (this.bleScanner != null) {
                this.bleScanner.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this.bleScanner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.bleScanner = null;
            }
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        }
    }

    /**
     * 设置尺子监听
     *
     * @param listener QNBleRulerListener
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        if (listener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener((QNBleRulerListener) null);
                rulerReceiver.unregister(context);
            }
            rulerReceiver=null;
        } else {
            // While a receiver exists, a new non-null listener is ignored. Pass null first to
            // replace it.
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
        SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigManager.getInstance().getConfig();
        // This runs before the device-type check, so advertising stops on both return paths.
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertising();
        }
        // bleDevice is the device from the last successful connectDevice call. For these device
        // types the scanner is not stopped; only onStopScan is reported.
        if (bleDevice != null && bleDeviceDiscoveryListener != null&&
                (bleDevice.getDeviceType() == 124 ||
                        bleDevice.getDeviceType() == 121||
                        bleDevice.getDeviceType() == 120 ||
                        bleDevice.getDeviceType() == 123)
        ) {
            bleDeviceDiscoveryListener.onStopScan();
            if (callback != null) {
                // This reports the status left by the previous call, not a result of stopping.
                callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            }
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "是广播秤 return");
            return;
        }
        if (this.bleScanner != null) {
            this.bleScanner.stopScan();
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "stopBleDeviceDiscovery--callback==null");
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
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--callback==null");
            return;
        }
        // connectDevice checks the arguments in order and reports only the first failure. Each
        // failure stores its status in lastStatus.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A missing user is replaced by a default male user, 170 tall, with a birth date 30 years
        // before now.
        if (qnUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--qnUser==null,构建默认user");
            //构建默认user
            QNUser temp = new QNUser();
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
            String extraInfo = null;
            qnUser = temp.buildUser(userId, height, gender, birthDate, athleteType, userShape, userGoal,
                    waistCircumference, bodyAge, groupId, extraInfo);
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "构建用户:" + qnUser);
        }

        // Both receivers must already exist, otherwise no connection is attempted.
        if (dataEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // checkBle reports its own failure through the callback.
        if (!checkBle(callback)) {
            return;
        }

        BleUser bleUser = qnUser.toBleUser(
                qnUser, device.isUserScale());
        // toBleUser returning null is reported as a gender error.
        if (bleUser == null) {
            SdkLogger.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Device and user are stored only after every check has passed. A rejected call leaves the
        // previous device and user in place.
        this.bleDevice = device;
        this.qnUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(this.bleDevice);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(this.bleDevice);
            dataEventReceiver.setUser(this.qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(this.bleDevice);
            scaleEventReceiver.setUser(this.qnUser);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();
        // With no config, unit code 0 is passed to the mapper.
        int unit = UnitCodeMapper.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            // Height unit 0 maps to 1 and 1 maps to 2. Any other value leaves the stored height
            // unit unchanged.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        //根据体形和目标获取算法
        int tempAlgorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(),
                qnUser.getUserGoal());
        // -1 means the shape and goal do not match, and the connection is refused.
        if (tempAlgorithm == -1) {//体形和体重型不匹配
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // The steps below set the priority, last one winning. Results 0 and 10 fall back to the
        // device default. A valid custom value overrides that. A device default of 1 overrides
        // everything. Example: matcher 0, default 3, custom 5 gives 5; with default 1 the result
        // is 1.
        if (tempAlgorithm == 0 || tempAlgorithm == 10) {
            tempAlgorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {//用户自定义的算法优先
            tempAlgorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            tempAlgorithm = 1;
        }
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "传入的用户信息 " + qnUser);
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "fmf: " + SdkInfo.fmf);
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "connectDevice--使用算法:" + tempAlgorithm);
        scale.setAlgorithm(tempAlgorithm);

        //设置秤的mac,和产品类型
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "connectDevice--秤类型:" + device.getDeviceType());
        SdkLogger.debug("QNBleApi-qnsdkX-2.22.0", "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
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
            if (device.getDeviceType() == 140){
                ConnectionReceiver temp=connectionReceiver;
                if (temp!=null){
                    // WiFi info is attached only when a WiFi config was set on the connection
                    // receiver. The OTA URL and encryption key come from a freshly created
                    // QNUserScaleConfig.
                    QNWiFiConfig qnWiFiConfig = temp.getWiFiConfig();
                    if (qnWiFiConfig!=null){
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
                // Set before the eight-electrode check, which replaces it with 7.
                bleUser.setAlgorithm(AlgorithmMatcher.adjustAlgorithm(bleUser.getAthleteType(), tempAlgorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);

                scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
                if (device.isSupportEightElectrodes()) {
                    scale.setSupportWSPEight(true);
                    //设置算法
                    bleUser.setAlgorithm(7);
                }
                if (device.isVaScale()) {
                    scale.setSupportVisitorResistanceAdjust(true);
                    bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                    scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                    scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                    scale.setVaSupportBuzzer(device.isSupportBuzzer());
                    // Only the VA path stores scale and user in the instance fields.
                    ScaleVAManagerService.getInstance(context).startConnect(context,scale,bleUser);
                    this.bleScale=scale;
                    this.bleUser=bleUser;
                    SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启va蓝牙体脂秤连接服务");
                } else if (device.isOldWspScale()) {
                    scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//支持WSP协议升级识别体重
                    scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleWspBleService.start(context, scale, bleUser);
                    SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启wsp蓝牙体脂秤连接服务");
                } else if (device.isNewWspScale()) {
                    scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());//支持WSP协议升级识别体重
                    scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleNewWspService.start(context, scale, bleUser);
                    SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
                } else {
                    SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--连接不支持的设备!");
                    // An unsupported WSP device returns without invoking the callback.
                    return;
                }
            } else if (device.isBlockedScale()) {
                try {
                    SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    SdkLogger.error("QNBleApi-qnsdkX-2.22.0", "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                scale.setScaleCategory(device.getDecoderDeviceType());
                HeightScaleBleService.start(context, scale, bleUser);
                SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启身高一体机连接服务");
            } else {
                scale.setScaleCategory(device.getDecoderDeviceType());
                // Decoder type 127 forces algorithm 7 on both the scale and the user.
                if (device.getDecoderDeviceType() == 127) {
                    scale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                }
                ScaleBleService.start(context, scale, bleUser);
                SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启蓝牙体脂秤连接服务");
            }
        } else {
            //广播秤
            boolean notCheckGps = false;
            QNConfig config1 = ConfigManager.getInstance().getConfig();
            if (config1 != null) {
                notCheckGps = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    sendEnhancedBroadcast(config1);
                }
                // The duration is zeroed after the enhanced broadcast has been sent. Later readers
                // of the shared config see 0.
                config1.setDuration(0);
            }
            // In Android 12 mode the GPS check is always skipped, whatever the config says.
            if (BleUtils.isRunOnAndroid12Mode(context)){
                notCheckGps=true;
            }
            ScaleBroadcastService.start(context, scale, bleUser, notCheckGps);
            SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--开启蓝牙广播秤连接服务");
        }
        // OK means a service was started or, for a blocked scale, nothing was started. It does not
        // mean the device is connected.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLogger.info("QNBleApi-qnsdkX-2.22.0", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

}
