package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.EightResistanceData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import qnsdk.internal.base.util.BaseAsyncTask;
import qnsdk.internal.base.util.SdkInfo;
import qnsdk.internal.base.util.SdkLog;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    private final Context context;
    private QNResultCallback resultCallback;
    private String initKey;
    private QNBleDevice bleDevice;
    private QNUser currentUser;

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Only the first call builds the instance. Later calls keep the first context.
         */
        private static void createInstance(Context mContext) {
            if (instance == null) {
                instance = new QNBleApi(mContext);
            }
        }
    }

    //数据重新计算
    public QNScaleData recalculateScaleData(@NonNull QNUser user,
                                            int r_50,
                                            int r_500,
                                            String hmac,
                                            QNResultCallback resultCallback) {

        // This method only works with resistance encryption enabled. Otherwise the callback gets
        // SHOULD_ENABLE_RES_ENCRYPT and the result is null.
        if (!SdkInfo.isResEncryptEnabled()) {     //没有启用阻抗加密，不能使用这个方法
            String msg = "未启用阻抗加密时不能使用此方法!";
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
            CheckStatus status = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();

        // A null unpack result means the hmac could not be decoded.
        String buffer = YLPacker.unpack(hmac);
        if (buffer == null) {
            String msg = "hmac 不合法，无法进行解析";
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
            resultCallback.onResult(CheckStatus.INVALIDATE_HMAC.getCode(), CheckStatus.INVALIDATE_HMAC.getMsg());
            return null;
        }
        String modelId;
        double weight;
        Date date;
        int r1, r2, hr;
        double r50, r500;
        String mac = "";
        int category = 0;
        int userScaleFlag = 0;
        try {
            JSONObject jsonObject = new JSONObject(buffer);

            modelId = jsonObject.getString("model_id");
            weight = jsonObject.getDouble("weight");
            Object ts;
            ts = jsonObject.get("measure_time");
            r1 = jsonObject.getInt("resistance_50");
            r2 = jsonObject.getInt("resistance_500");
            // heart_rate is optional and reads as 0 when absent.
            hr = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                // user_scale_flag may arrive as a number or a boolean.
                userScaleFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // measure_time is either a "yyyy-MM-dd HH:mm:ss" string or a count of seconds. Seconds
            // are scaled to milliseconds, so 60 becomes 60000.
            if (ts instanceof String) {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) ts);
            } else {
                date = new Date(Long.valueOf(ts.toString()) * 1000);
            }
            if (TextUtils.isEmpty(modelId)) {
                String msg = "设备型号为空";
                SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
                CheckStatus status = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            BleScaleData bleScaleData = new BleScaleData();
            // A zero result for either passed resistance means it fails the calibration check
            // against this weight. Both must pass before decryption is attempted.
            if (bleScaleData.calcCalibrationPublicResistance(weight, r_50) == 0
                    || bleScaleData.calcCalibrationPublicResistance(weight, r_500) == 0) {
                String msg = "校验失败";
                SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            r50 = bleScaleData.calcDecryptPublicResistance(weight, r_50);
            r500 = bleScaleData.calcDecryptPublicResistance(weight, r_500);
            // The decrypted value must match the resistance stored in the hmac within 0.5. For
            // example, 500.3 against 500 passes, but 501 against 500 fails.
            if (Math.abs(r50 - r1) > 0.5 || Math.abs(r500 - r2) > 0.5) {
                String msg = "阻抗不一致";
                SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            //数据合法

            QNBleDevice bleDevice = new QNBleDevice().configure(modelId, mac);
            // The stored data keeps the resistances read from the hmac, not the decrypted ones.
            // The two were shown above to agree within 0.5.
            storeData.setUser(user);
            storeData.setWeight(weight);
            storeData.setInnerResistance50(r1);
            storeData.setInnerResistance500(r2);
            storeData.setHeartRate(hr);
            storeData.setCategory(category);
            storeData.setMeasureTime(date);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setBleDevice(bleDevice);
            // OK is reported before the scale data is generated, so the callback fires even if
            // generation later fails inside the catch.
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return storeData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "解析hmac出错";
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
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
        try {
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", "culateScaleDataByHmac   传入user " + user);
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", "culateScaleDataByHmac   传入hmac " + hmac);
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", "culateScaleDataByHmac   传入lastHmac " + lastEightHmac);
            QNBleDevice bleDevice = scaleHelper.parseDevice(hmac);
            BleUser bleUser = scaleHelper.toBleUser(user, bleDevice.isUserScale());
            int method = scaleHelper.getMeasureMethod(user, bleDevice);

            boolean isEight;
            JSONObject jsonObject = new JSONObject(YLPacker.unpack(hmac));
            // eight_flag is required here. A missing key throws and ends in a null result.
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

            // optDouble yields NaN when stature is absent. Since NaN > 0 is false, the
            // four-electrode branch then uses the user's own height.
            double height = jsonObject.optDouble("stature");
            BleScaleData bleScaleData = new BleScaleData();
            bleScaleData.setWeight(weight);
            bleScaleData.setResistance50(r50);
            bleScaleData.setResistance500(r500);
            // The true resistances are set equal to the raw ones from the hmac.
            bleScaleData.setTrueResistance50(r50);
            bleScaleData.setTrueResistance500(r500);
            bleScaleData.setHeartRate(hr);
            bleScaleData.setMethod(method);
            bleScaleData.setHeight(height);
            bleScaleData.setMac(bleDevice.getMac());
            bleScaleData.setMeasureTime(measureTime);

            if (isEight) {      //八电极

                // The previous hmac is optional. When given, it must itself be eight-electrode and
                // carry a method key, or the result is null.
                if (!TextUtils.isEmpty(lastEightHmac)) {
                    //解析上一次hmac，校验是否为八电极测量数据
                    JSONObject lastJson = new JSONObject(YLPacker.unpack(lastEightHmac));
                    int lastEightFlag = lastJson.optInt("eight_flag");
                    boolean lastEight = lastEightFlag == 1;
                    if (!lastEight) {
                        String msg = "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!";
                        SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
                        return null;
                    }
                    boolean hasLastMethod = lastJson.has("method");
                    if (!hasLastMethod) {
                        String msg = "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!";
                        SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
                        return null;
                    }
                }
                //八电极测量方式
                bleScaleData.setMethod(7);
                // 0 selects the wifi variant and 1 the bluetooth variant of the calculation.
                int typeInd = bleDevice.isSupportWifi() ? 0 : 1;

                //获取本次与上次hmac的阻抗数据
                Pair<EightResistanceData, EightResistanceData> resistanceDataPair = scaleHelper.getResistancePair(hmac, lastEightHmac);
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

                // The fallback lists LH, RH, LF, RF, T at 20 and then at 100, followed by weight:
                // eleven comma-separated values. This order differs from the RH-first order used
                // in the calculation call above.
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
                data.convertData(bleDevice, bleScaleData, user);
                return data;
            } else {    //四电极
                // Four-electrode data accepts no previous hmac at all. Even an empty string is
                // rejected here, while the eight-electrode branch treats empty as absent.
                if (lastEightHmac != null) {
                    String msg = "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !";
                    SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
                    return null;
                }
                if (height > 0) {
                    // The hmac stature is used only for this init. The user's height is restored
                    // right after so bleUser keeps its value. The cast truncates, so 170.6 becomes
                    // 170.
                    int uh = bleUser.getHeight();
                    bleUser.setHeight((int) height);
                    bleScaleData.init(method, bleUser, 0);
                    bleUser.setHeight(uh);
                    // A bmi carried in the hmac replaces the one computed by init.
                    if (jsonObject.has("bmi")) {
                        double bmi = jsonObject.optDouble("bmi");
                        bleScaleData.setBmi(bmi);
                    }
                } else {
                    bleScaleData.init(method, bleUser, 0);
                }
                QNScaleData data = new QNScaleData();
                data.convertData(bleDevice, bleScaleData, user);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "culateScaleDataByHmac" + "出错" + e;
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
            return null;
        }
    }

    public void applyOta(byte[] data, QNResultCallback resultCallback) {
        // OTA needs both a current user and a connected device. Without them it reports
        // ERROR_DEVICE_TYPE.
        if (currentUser == null || bleDevice == null) {
            String msg = "调用applyData 分支2";
            SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        String msg = "调用applyData 分支1";
        SdkLog.log("QNBleApi-qnsdkX-2.22.0", msg);
        boolean isCallback = false;
        // Only VA scales accept OTA data. Any other device leaves isCallback false and reports
        // ERROR_DEVICE_TYPE.
        if (bleDevice.isVaScale()) {
            isCallback = ScaleVAManagerService.getInstance(context).applyOta(data, otaListener);
        }

        if (isCallback) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    private static class ContextHandler extends Handler {

        /**
         * A weak reference lets the context be collected while messages are still queued.
         */
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextRef.get();
        }
    }

    private static class InitTask extends BaseAsyncTask<String, Void, Void, QNBleApi> {

        public InitTask(QNBleApi ref) {
            super(ref);
        }

        @Override
        protected void onPreExecute(QNBleApi context) {

        }

        @Override
        protected Void doInBackground(QNBleApi context, String... params) {
            String key = params[0];
            // Init is skipped when the key is empty or no callback was set, leaving only a log
            // entry.
            if (TextUtils.isEmpty(key) || context.resultCallback == null) {
                SdkLog.log("QNAsyncTask", "doInBackground中数据异常:" + key);
            } else {
                context.initSdk2(
                        params[0],
                        false,
                        context.resultCallback);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi context, Void v) {
            // The callback is dropped after the task ends, so it serves a single init run.
            context.resultCallback = null;
        }
    }
}
