package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.config.WspUserDeleteConfig;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.model.WspOTAInfo;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sdk.internal.core.config.manager.ConfigManager;
import sdk.internal.core.config.unit.UnitCodeMapper;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.LocationFormatter;
import sdk.internal.core.util.SdkInfo;
import sdk.internal.core.util.SdkLog;

public class QNBleApi implements QNUnit {
    /**
     * Shared by all instances and updated by most failures here. It starts as not-initialized
     * until the SDK is set up.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized;
    private final Context context;
    private QNBleDevice device;
    private QNUser currentUser;
    private ConnectionReceiver connectionReceiver;
    private QNDataEventReceiver mDataEventReceiver;
    private QNOTAEventReceiver mQNBleOTAEventReceiver;
    private QNScaleEventReceiver mScaleEventReceiver;
    private WSPWiFIInfo wifiInfo;

    /**
     * Validates in a fixed order and stops at the first failure, reporting it through the
     * callback. Without a callback it only logs, because there is nowhere to report to. On success
     * it starts one connection service and reports OK.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Only device type 140 is accepted by this method.
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        //访客模式不用设置isChange、isRegist参数
        if (!config.isVisitor()) {
            // isChange and isRegist are mutually exclusive. Visitors skip this check because
            // neither flag applies to them.
            if (config.isChange() && config.isRegist()) {
                SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
        }

        if (mDataEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }

        if(mScaleEventReceiver == null){
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnOtaConfig = config.getOtaConfig();
        // The OTA listener is required only when OTA data will be sent.
        if (qnOtaConfig != null && mQNBleOTAEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }

        if (!checkBle(callback)) {
            return;
        }

        QNUser user = config.getCurUser();
        BleUser bleUser;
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
            SdkLog.info("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
        }
        // These run after both branches, so the placeholder user also gets flags from a fresh
        // QNUser's defaults.
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        bleUser.setBleTransfer(config.isBleTransfer());

        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            // With either coordinate empty, the bow scale still connects and the values pass
            // through unchanged. Only a complete pair is validated. It is then rewritten in the
            // caller's config in formatted form.
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                SdkLog.info("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (LocationFormatter.isValidCoordinate(longitude) && LocationFormatter.isValidCoordinate(latitude)) {
                    config.setLongitude(LocationFormatter.formatCoordinate(longitude));
                    config.setLatitude(LocationFormatter.formatCoordinate(latitude));
                } else {
                    SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }

        //保存当前的device及user
        this.device = device;
        // The device and user are stored and pushed to the receivers here. Later checks can still
        // return an error after this point.
        this.currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(device);
            mDataEventReceiver.setUser(user);
        }

        if(mScaleEventReceiver != null){
            mScaleEventReceiver.setDevice(device);
            mScaleEventReceiver.setUser(user);
        }

        if (mQNBleOTAEventReceiver != null) {
            mQNBleOTAEventReceiver.setDevice(device);
        }

        //设置秤单位
        QNConfig config1 = ConfigManager.getInstance().getConfig();
        // With no global config, unit code 0 is mapped.
        int deviceUnit = UnitCodeMapper.toScaleUnit(config1 == null ? 0 : config1.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(deviceUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        //算法转换
        BleScale bleScale = new BleScale();
        // Algorithm precedence. -1 means no match and aborts. A match of 0 or 10 becomes the
        // device default. A valid user-set value overrides that. A device default of 1 overrides
        // everything. Example: match 10, default 3, no user value gives 3. With default 1 the
        // result is always 1.
        int selfhood = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (selfhood != -1) {
            if (selfhood == 0 || selfhood == 10) {
                //使用秤类型对应的默认算法
                selfhood = device.getDefaultAlgorithm();
            }
            if (user.isSelfhoodValid()) {
                //开放了字段给用户自己赋值算法
                selfhood = user.getSelfhood();
            }
            if (device.getDefaultAlgorithm() == 1) {
                selfhood = 1;
            }
            SdkLog.debug("QNBleApi-qnsdkX-2.22.0", "selfhood:" + user.getSelfhood() + " fmf: " + SdkInfo.fmf);
            bleScale.setAlgorithm(selfhood);

        } else {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }

        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (qnOtaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            String otaData = qnOtaConfig.getOTAData();
            String otaVer = qnOtaConfig.getOTAVer();
            wspOTAInfo.setOTAData(otaData);
            wspOTAInfo.setOTAVer(otaVer);
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        //秤类型
        SdkLog.debug("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--秤类型:" + device.getDeviceType());
        SdkLog.debug("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--DecoderDeviceType:" + device.getScaleCategory());
        bleScale.setScaleCategory(device.getScaleCategory());
        // The WSP algorithm is derived from the athlete type and the chosen algorithm. It must run
        // before the eight-electrode check, which replaces the result with 7.
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), selfhood));
        SdkLog.debug("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--使用算法:" + selfhood + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // The delete list goes into a shared singleton before the remaining checks. An empty list
        // leaves any earlier setting in place.
        if (!config.getDeleteUsers().isEmpty()) {//需要删除的用户
            List<VisitUser> list = new ArrayList<>();
            for (Integer num : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(num);
                list.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list);
        }

        // Tests the config's user, not the local one. When no user was given, the placeholder
        // keeps index -1 and skips the secret and index range checks.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) { //设置为访客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {//如果是注册用户
                bleUser.setUserIndex(-1);
                // A registering user gets index -1 and must carry a secret from 1 to 9999
                // inclusive.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // An existing, non-visitor user must use an index from 1 to 8 inclusive. User info
                // is re-sent only when isChange is set.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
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

        if (config.getWifiConfig() != null) {//配网
            //配网参数检查
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            } else if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-dataUrl和ServeUrl 均为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            } else if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                SdkLog.info("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            // The OTA URL and the encryption key are required only when WiFi provisioning is
            // requested.
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;

            } else if (config.getEncryption().length() != 16) {
                SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            SdkLog.debug("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);

            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Cleared explicitly so the scale receives no WiFi provisioning data.
            bleScale.setWspWiFIInfo(null);
            SdkLog.debug("QNBleApi-qnsdkX-2.22.0", "connectWspDevice-配网信息为空");
        }

        // If a device reports both old and new WSP support, the old protocol service is used.
        if (device.isOldWspScale()) {
            //旧协议
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            //开启连接服务
            ScaleWspBleService.start(context, bleScale, bleUser);
            SdkLog.info("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            //开启连接服务
            ScaleNewWspService.start(context, bleScale, bleUser);
            SdkLog.info("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            SdkLog.error("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--连接不支持的设备!");
            return;
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLog.info("QNBleApi-qnsdkX-2.22.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");

    }
}
