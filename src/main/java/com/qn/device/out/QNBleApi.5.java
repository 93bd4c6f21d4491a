package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.config.WspUserDeleteConfig;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.VaCustomConfig;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.model.WspCustomConfig;
import com.qingniu.scale.model.WspOTAInfo;
import com.qingniu.scale.model.vaconfig.Buzzer;
import com.qingniu.scale.model.vaconfig.VaScaleConfig;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import sdk.internal.core.config.ConfigManager;
import sdk.internal.core.config.UnitCodeMapper;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.Logger;
import sdk.internal.core.util.SdkInfo;

/**
 * Entry point for connecting user-management scales. It validates the request, binds the device
 * and user to the receivers, builds the scale and user models, and starts either the VA or the WSP
 * connection service.
 */
public class QNBleApi implements QNUnit {
    static boolean sdkInitialized;      /*是否初始化sdk*/
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private static final String TAG = "QNBleApi-qnsdkX-2.22.0";

    private final Context context;
    private QNBleDevice device;
    private QNUser currentUser;
    private ConnectionReceiver connectionReceiver;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private WSPWiFIInfo wifiInfo;
    private OtaReceiver otaReceiver;
    private BleScale lastScale;
    private BleUser lastUser;

    /**
    * 连接用户管理秤的设备。
    * @param device 蓝牙广播中的设备信息
    * @param config 连接设备配置信息，包括支持的设备功能、当前用户信息、配网信息
    */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        // With no callback there is nowhere to report, so the call only logs and returns, and
        // lastStatus is left unchanged.
        if(callback == null) {
            Logger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized){
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if(device == null || TextUtils.isEmpty(device.getMac())) {
            Logger.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if(config == null){
            Logger.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 140：用户管理秤
        if (device.getDeviceType() != 140) {
            // This and the isChange/isRegist error report through a local status, so lastStatus
            // keeps its earlier value.
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            Logger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // isChange属性和isRegist属性不能同时为true
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            Logger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            Logger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            Logger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        final QNBleOTAConfig QNBleOTAConfig = config.getOtaConfig();
        // The OTA listener is required only when an OTA config is given. Without one, a missing
        // listener is allowed.
        if (QNBleOTAConfig != null) {       //1、设置了ota升级
            if (otaReceiver == null) {
                Logger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBle(callback)) {
            return;
        }

        QNUser user = null;
        BleUser mUser = null;
        // With no current user the call is taken as Wi-Fi setup only. Index and key -1 mark it,
        // and the birthday is just the current time.
        if (config.getCurUser() == null) {          //配网必要条件
            mUser = new BleUser();
            mUser.setVisitorMode(false);
            mUser.setNeedSyncUserInfo(false);
            mUser.setUserIndex(-1);//userIndex传入-1，说明配网
            mUser.setUserKey(-1);//Key传入-1，说明配网
            Date date = new Date();
            mUser.setBirthday(date);

            user = new QNUser();
            user.setFromBleUser(mUser);
            Logger.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            user = config.getCurUser();
            mUser = user.toBleUser(user, device.isUserScale());
        }

        // The receivers are bound to this device and user here, before the algorithm, index,
        // secret and Wi-Fi checks below. So a rejection further down still leaves them bound to
        // these values.
        this.device = device;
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

        final BleScale mBleScale = new BleScale();
        QNConfig configBase = ConfigManager.getInstance().getConfig();
        // With no global config, unit code 0 is passed to the mapper.
        int codeValue = configBase == null ? 0 : configBase.getUnit();
        BleScaleConfig mScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleConfig.setScaleUnit(UnitCodeMapper.toScaleUnit(codeValue));
        ScaleConfigManager.getInstance().setScaleConfig(mScaleConfig);

        // -1 means the user's shape and goal have no matching algorithm. The connection is refused
        // before any service starts.
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error(TAG, "connectUserScaleDevice--匹配算法失败:"+lastStatus.getMsg());
            return;
        }
        // Precedence runs from the shape/goal match, to the device algorithm when the match gives
        // 0 or 10, to the user's selfhood when valid, to the override below.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        // The device's own algorithm 1 is applied last, so it wins over the shape/goal match, the
        // fallback above and a valid selfhood value.
        if (device.getAlgorithm() == 1) {
            algorithm = 1;
        }
        Logger.debug(TAG, "传入的用户信息 "+user);
        Logger.debug(TAG, "fmf: " + SdkInfo.fmf);

        mBleScale.setAlgorithm(algorithm);
        mBleScale.setMac(device.getMac());
        mBleScale.setModelId(device.getModeId());
        mBleScale.setSupportBow(device.isSupportBow());
        // An exact, case-sensitive match on the Bluetooth name.
        if (("QardioBase X").equals(device.getBluetoothName())) {
            mBleScale.setQardioScale(true);
        }
        mBleScale.setDelayScreenOff(config.isDelayScreenOff());

        mBleScale.setReadSN(config.isReadSN());
        mBleScale.setSupportWSPReadSN(device.isSupportReadSN());

        if (QNBleOTAConfig != null){        //1、设置了ota升级 添加到秤信息中
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(QNBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(QNBleOTAConfig.getOTAVer());
            mBleScale.setWspOTAInfo(wspOTAInfo);
        }
        mBleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        Logger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        Logger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        mBleScale.setScaleCategory(device.getDecoderDeviceType());
        mUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(mUser.getAthleteType(), algorithm));
        Logger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + mUser.getAlgorithm());
        // 以下适用WSP体脂秤
        if (device.isSupportEightElectrodes()) {
            mBleScale.setSupportWSPEight(true);
            // This runs after the mapping at the line above, so eight-electrode scales always end
            // up with user algorithm 7, whatever the athlete type or matched algorithm.
            mUser.setAlgorithm(7);
        }
        // 以下适用WSP体脂秤
        // 通过比较传入的用户列表与1-8的用户，如果不在用户列表里的用户，将需要删除
        if (config.getUserlist() != null) {
            List<Integer> alreadyUserList = new ArrayList<Integer>();
            for(QNUser userMode : config.getUserlist()){
                alreadyUserList.add(userMode.getIndex()) ;
                Logger.debug(TAG, "传入当前已注册用户坑位"+userMode.getIndex());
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
                Logger.debug(TAG, "传入当前需删除的用户坑位"+index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
        }
        //以下适用WSP体脂秤
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> tmps = new ArrayList<>();
            for (Integer item : config.getDeleteUsers()) {
                VisitUser tmp = new VisitUser();
                tmp.setUserIndex(item);
                tmps.add(tmp);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(tmps);
        }

        // Visitor mode is checked first, so a visitor skips the secret and index checks. This
        // matches the isChange/isRegist check near the top, which also exempts visitors.
        if( config.getCurUser() != null){
            if(config.isVisitor()){
                mUser.setVisitorMode(true);
                mUser.setNeedSyncUserInfo(true);
            } else if(config.isRegist()){
                // Registration always sends index -1, whatever index the user carries. The secret
                // must be in 1..9999.
                mUser.setUserIndex(-1);//userIndex传入-1，说明配网
                if(config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999){
                    Logger.error(TAG, "connectUserScaleDevice--传入的用户secret错误："+config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if(!mUser.isVisitorMode()) {
                // A plain connection needs an existing pit index, 1..8. isChange only adds a
                // user-info sync on top of it.
                if(config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8){
                    Logger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误："+config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()){
                    mUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // The SSID, server URL, OTA URL and key are all required once a Wi-Fi config is given. The
        // password is passed as-is, even when empty.
        if(config.getWifiConfig() != null){
            if(TextUtils.isEmpty(config.getWifiConfig().getSsid())){
                Logger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(TextUtils.isEmpty(config.getWifiConfig().getServeUrl())){
                Logger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(TextUtils.isEmpty(config.getOtaUrl())){
                Logger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if(TextUtils.isEmpty(config.getEncryption())){
                Logger.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The key must be exactly 16 characters. The empty check above runs first, so an empty
            // key gets its own log message.
            if(config.getEncryption().length() != 16){
                Logger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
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
            Logger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为："+config.getWifiConfig().getSsid());
            mBleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Cleared on purpose so no Wi-Fi setup is sent when the config has none.
            mBleScale.setWspWiFIInfo(null);
            Logger.info(TAG, "connectUserScaleDevice-配网信息为空");
        }

        mBleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        if (device.isSupportBuzzer()){
            Logger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 "+config.getBuzzerMode());
            // DEFAULT leaves the scale's buzzer setting untouched. Any mode other than CLOSE or
            // OPEN is sent as NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT){//设置了才走逻辑
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                Buzzer buzzerSetting = config.getBuzzerMode() == QNBuzzerMode.CLOSE ? Buzzer.DISABLE :(config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET);
                vaScaleConfig.setBuzzerSetting(buzzerSetting);
                mUser.setVaScaleConfig(vaScaleConfig);
            }
        }

        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());//是否需要锁脂
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());//锁脂是否长效
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            mUser.setVaCustomConfig(vaCustomConfig);

            // Only the Asia area code gets fat grade 1. Every other code, including unknown ones,
            // gets 2.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()){
                mUser.setFatGrade(2);
            } else {
                mUser.setFatGrade(1);
            }

            mUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
            mBleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            mBleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            mBleScale.setVaSupportBuzzer(device.isSupportBuzzer());
            mBleScale.setSupportVisitorResistanceAdjust(true);

            ScaleVAManagerService.getInstance(context).startConnect(context, mBleScale, mUser);

            // Only the VA path keeps the last scale and user. The WSP paths leave these fields as
            // they were.
            lastScale = mBleScale;
            lastUser = mUser;
            Logger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");

        } else{
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            mUser.setWspCustomConfig(wspCustomConfig);

            // A device that is neither VA, old WSP nor new WSP starts no service.
            if (device.isOldWspScale()){
                mBleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                mBleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

                ScaleWspBleService.start(context, mBleScale, mUser);
                Logger.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()){
                mBleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                mBleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

                ScaleNewWspService.start(context, mBleScale, mUser);
                Logger.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else{
                Logger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }

        // OK here means only that a connection service was started. The connection result itself
        // arrives through the receivers.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        Logger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

}
