package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.tape.ble.TapeBleService;
import com.qingniu.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.internal.core.receiver.RulerReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.Logger;
import sdk.internal.core.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for scale, kitchen scale and height ruler operations. Most results go to a
 * QNResultCallback as a CheckStatus code and message rather than through exceptions.
 */
public class QNBleApi implements QNUnit {

    private static final String TAG = "QNBleApi-qnsdkX-2.22.0";
    static boolean sdkInitialized;

    /**
     * Static, so every instance shares it. It starts as ERROR_NOT_INIT_SDK, and the connect paths
     * overwrite it before reporting through the callback.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context context;
    private KitchenDataReceiver kitchenReceiver;
    private RulerReceiver rulerReceiver;
    private QNBleDevice scaleDevice;// 当前正在测量的体脂秤设备,用于选择解析算法
    private QNUser currentUser;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleRulerDevice rulerDevice;

    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance,
                                         int secResistance, int heartRate, String hmac,
                                         Date measureTime) {
        // 检查hamc是否合法，根据此字段判断数据是否可上传至服务器
        if(SdkInfo.isResistanceEncryptEnabled()){
            Logger.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();

        // Every field checked below comes from the unpacked hmac. A null unpack result rejects the
        // call.
        String hmacValue = YLPacker.unpack(hmac);
        if (hmacValue == null) {
            Logger.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(hmacValue);
            String hModeId = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int innerResistance = jsonObject.getInt("resistance_50");
            int innerResistance2 = jsonObject.getInt("resistance_500");
            // optInt yields 0 when heart_rate is absent, so the caller must then pass heartRate 0
            // to match.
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
            // Weight may differ from the hmac value by at most 0.5.
            if (Math.abs(hWeight - weight) > 0.5) {
                Logger.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // The caller's time is formatted to match the hmac's type. A String measure_time is
            // compared as "yyyy-MM-dd HH:mm:ss" in the default time zone. Any other type is
            // compared as whole epoch seconds, so millisecond differences are dropped.
            if (hMeasureTime instanceof String) {
                uploadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
            } else {
                uploadTime = String.valueOf(measureTime.getTime() / 1000);
            }
            // Case-insensitive text comparison, so the formats must match exactly apart from case.
            if (!(String.valueOf(hMeasureTime).equalsIgnoreCase(uploadTime))) {
                Logger.error(TAG, "上传时间不一致,measureTime=" + uploadTime + ",hMeaureTime=" + hMeasureTime);
                return null;
            }

            if (TextUtils.isEmpty(hModeId) || !hModeId.equals(modeId)) {
                Logger.error(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModeId + "modeId： " + modeId);
                return null;
            }

            if (hHeartRate != heartRate) {
                Logger.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a tolerance of 0.5 means the values must be exactly equal.
            if (Math.abs(resistance - innerResistance) > 0.5 || Math.abs(secResistance - innerResistance2) > 0.5) {
                Logger.error(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + innerResistance);
                Logger.error(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + innerResistance2);
                return null;
            }
            QNBleDevice device = new QNBleDevice().withModelIdAndMac(modeId, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);

            // Derived values are inner50 = 3*sec - 1.5*res and inner500 = 1.5*res - sec, rounded
            // half up. Going through the decimal text of the double lets a .5 result round up. For
            // example, res=501 and sec=400 give 448.5, which becomes 449, and 351.5, which becomes
            // 352. res=500 and sec=400 give exactly 450 and 350.
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(secResistance * 3 - resistance * 1.5));
            int intValue = bigDecimal.setScale(0, RoundingMode.HALF_UP).intValue();//四舍五入
            storeData.setInnerResistance50(intValue);

            BigDecimal bigDecimal2 = new BigDecimal(String.valueOf(resistance * 1.5 - secResistance));
            int intValue2 = bigDecimal2.setScale(0, RoundingMode.HALF_UP).intValue();//四舍五入
            storeData.setInnerResistance500(intValue2);
            storeData.setHeartRate(heartRate);
            storeData.setCategory(category);
            storeData.setMeasureTime(measureTime);
            storeData.setUserScaleFlag(flag);
            storeData.setBleDevice(device);
            return storeData.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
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
        // Support is checked before permission, so a device without BLE reports Unsupported even
        // when permission is missing.
        if (!BleUtils.isSupportBLE(context)) {
            // Callers receive QNBLEState ordinals. Reordering that enum changes the returned
            // numbers.
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(context).enable()) {
                return QNBLEState.PoweredOn.ordinal();
            } else {
                if (BleUtils.getBluetoothAdapter(context).disable()) {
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
        // With a null callback the call returns silently, because there is nowhere to report an
        // error.
        if (callback == null) {
            Logger.error(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            Logger.error(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            Logger.error(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenReceiver == null) {
            Logger.error(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // checkBle reports its own failure through the callback.
        if (!checkBle(callback)) {
            return;
        }
        // The device is stored on this object and on the receiver before the connection starts, so
        // incoming kitchen data can be matched to it.
        this.kitchenDevice = device;
        kitchenReceiver.setKitchenDevice(device);
        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        Logger.info(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig bleKitchenConfig) {
        KitchenConfigManager.getInstance().setConfig(bleKitchenConfig);
    }

    /**
     * 恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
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
        if (scaleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // The bleUser is built before the algorithm is chosen. Its algorithm is set further down.
        BleUser bleUser = user.toBleUser(user, scaleDevice.isUserScale());
        int alg = AlgorithmMatcher.fi(user.getUserShape(), user.getUserGoal());
        // -1 means the shape and goal combination has no algorithm. The call stops here and
        // nothing is sent to the scale.
        if (alg == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // The precedence runs from low to high. The matcher result comes first, and 0 or 10 fall
        // back to the device algorithm. A valid selfhood overrides both. A device algorithm of 1
        // overrides everything.
        if (alg == 0 || alg == 10) {
            alg = scaleDevice.getAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            alg = user.getSelfhood();
        }

        if (scaleDevice.getAlgorithm() == 1) {
            alg = 1;
        }

        Logger.debug(TAG, "切换到用户 " + user);
        Logger.debug(TAG, "fmf: " + SdkInfo.fmf);
        Logger.debug(TAG, "switchUserScaleUser--秤类型:" + scaleDevice.getDeviceType());
        Logger.debug(TAG, "switchUserScaleUser--DecoderDeviceType:" + scaleDevice.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.od(bleUser.getAthleteType(), alg));
        Logger.debug(TAG, "switchUserScaleUser--使用算法:" + alg + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        // Applied after od's conversion, so eight-electrode scales always send 7 whatever was
        // chosen above.
        if (scaleDevice.isSupportEightElectrodes()) {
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
        boolean result = false;
        if (scaleDevice != null) {
            // Only these decoder types support deletion. Any other type, or no current scale,
            // reports ERROR_DEVICE_TYPE.
            switch (scaleDevice.getDecoderDeviceType()) {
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

        // A current user and a current scale are both required. Without them, ERROR_DEVICE_TYPE is
        // reported.
        if (currentUser == null || scaleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // The branches are exclusive and tried in this order. A scale that matches none of them
        // reports ERROR_DEVICE_TYPE.
        if (scaleDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (scaleDevice.isOldWspScale()) {
            result = ScaleWspBleService.identifyWeight(context, weight);
        } else if (scaleDevice.isNewWspScale()) {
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

        if (currentUser == null || scaleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (scaleDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isMeasureFat, isDistinguishAthlete);
        } else if (scaleDevice.isOldWspScale()) {
            result = ScaleWspBleService.setFatMeasurementSwitch(context, isMeasureFat, isDistinguishAthlete);
        } else if (!scaleDevice.isNewWspScale() && scaleDevice.isNormalPregnantScale()) {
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

        if (currentUser == null || scaleDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Only VA scales support this switch. All other scales report ERROR_DEVICE_TYPE.
        if (scaleDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(isBabyCarrying);
        }

        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }

    /**
     * 权限认证后返回该appid可以连接的设备机型列表
     *
     * @param callback 授权返回的code
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Returns null and reports ERROR_NOT_INIT_SDK until the SDK has been initialized.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            Logger.error(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        Map<String, String> devices = new HashMap<>(); //初始化数据结构
        // This key shares the map with the internal model names added below.
        devices.put("update_time_stamp", String.valueOf(SdkInfo.CACHE_JSON_UPDATE_TIME_STAMP)); //添加更新时间戳

        for (int i = 0; i < SdkInfo.modelList.size(); i++) { //添加设备机型列表
            FileData.ModelsBean bean = (FileData.ModelsBean) SdkInfo.modelList.get(i); //获取机型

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
        if (rulerReceiver == null) {
            Logger.error(TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The device is stored and handed to the receiver before the service starts, so results
        // can be tied to it.
        this.rulerDevice = device;

        rulerReceiver.setRulerDevice(device);
        TapeUser tapeUser = new TapeUser();
        // The ruler connection is started with an empty user id.
        tapeUser.setUserId("");
        tapeUser.setMac(device.getMac());
        tapeUser.setInternalModel(device.getModeId());
        tapeUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(context, tapeUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        Logger.info(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Disconnection goes by MAC address only.
        disconnectDevice(device.getMac(), callback);
    }

}
