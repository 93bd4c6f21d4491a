package com.qn.device.out;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.qingniu.qnble.scanner.BleScanManager;
import com.qingniu.qnble.utils.BleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import java.util.Date;

import qnsdk.core.impl.config.ConfigManager;
import qnsdk.core.impl.config.UnitCodeMapper;
import qnsdk.core.impl.receiver.BleStateReceiver;
import qnsdk.core.impl.receiver.ConnectionReceiver;
import qnsdk.core.impl.util.AlgorithmMatcher;
import qnsdk.core.impl.util.DateUtils;
import qnsdk.core.impl.util.LogUtils;
import qnsdk.core.impl.util.WeightUtils;

/**
 scale - QNBleApi
 体脂称实现类
 */
public class QNBleApi implements QNUnit {

    /**
     * Shared by every instance and overwritten by each failed check in buildUser, buildDevice and
     * disconnectDevice. The success path reports OK through the callback using a local status, so
     * this field keeps holding the last failure.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * The builder and disconnect methods test this right after the callback check and report
     * ERROR_NOT_INIT_SDK while it is false.
     */
    static boolean sdkInitialized;

    //用户
    private QNUser user;
    //设备
    private QNBleDevice bleDevice;
    //context
    private final Context context;
    //连接状态的接收者
    private ConnectionReceiver connectionReceiver;
    //蓝牙状态的接收者
    private BleStateReceiver adapterReceiver;
    //数据接收者
    private DataEventReceiver dataEventReceiver;
    //数据接收者
    private ScaleDataReceiver scaleDataReceiver;
    //数据接收者
    private KitchenDataReceiver kitchenDataReceiver;
    //OTA状态接收者
    private OtaReceiver otaReceiver;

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
        // The shorter overloads fill the rest with defaults: athleteType 0, SHAPE_NONE, GOAL_NONE,
        // clothesWeight 0, index 0, secret 0 and a null indicator config. All of them go through
        // the full overload's checks.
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
        // indicateConfig is passed as null, which the full overload accepts without a check.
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
            // Without a callback there is nowhere to report the error, so this is the one failure
            // that only logs and returns null. lastStatus is left unchanged.
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--callback==null");
            return null;
        }
        // The order of checks decides which code is reported when several arguments are bad.
        // Initialization comes first, then shape and goal, gender, id, birthday, athlete type, the
        // shape/goal match, and finally the non-negative numbers.
        if (!sdkInitialized) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证结果
        boolean verifyResult;
        //验证userShape
        if (userShape == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证userGoal
        if (userGoal == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证性别
        verifyResult = !(gender == null 
        		|| (!gender.equals("male") && !gender.equals("female")));
        // Gender must equal "male" or "female" exactly. The match is case-sensitive, so "Male"
        // fails with ERROR_USER_GENDER.
        if (!verifyResult) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证ID
        verifyResult = (userId != null);
        // Only null is rejected here; an empty id passes this check.
        if (!verifyResult) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证出生日期
        verifyResult = (birthDay != null);
        if (!verifyResult) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Any birthday for which calcAge gives a negative age is rejected with the same code as a
        // null birthday.
        verifyResult = (DateUtils.calcAge(birthDay) >= 0);
        if (!verifyResult) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证模式
        verifyResult = (athleteType == 0 || athleteType == 1);
        // Only 0 (normal mode) and 1 (athlete mode) are accepted.
        if (!verifyResult) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证体型 和 健身目标
        int code = AlgorithmMatcher.match(userShape, userGoal);
        // match returns -1 for a shape and goal pair it cannot match, and the code is not used
        // further here. The shorter overloads pass SHAPE_NONE with GOAL_NONE, so that pair has to
        // match or all of them fail here.
        verifyResult = (code != -1);
        if (!verifyResult) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 衣服重量、索引、密钥都不能小于0
        if (clothesWeight < 0) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //返回结果
        QNUser user = new QNUser().build(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        // Success is reported through the callback before the user is returned. Unlike the failure
        // paths, it does not write lastStatus.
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
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildDevice--callback==null");
            return null;
        }
        //检查是否初始化
        if (!sdkInitialized) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //验证参数
        if (bluetoothDevice == null || scanRecord == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //创建设备
        QNBleDevice device = new QNBleDevice().parse(bluetoothDevice, rssi, scanRecord);
        // parse returns null when the advertisement data cannot be read as a device. The error log
        // is skipped when the scan manager's app-id check is true, but the callback still receives
        // ERROR_ILLEGAL_ARGUMENT.
        if (device == null) {
            if (!BleScanManager.isRenphoAppId())
                LogUtils.error("QNBleApi-qnsdkX-2.22.0", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            // No success callback is sent here, unlike buildUser. The caller sees success only as
            // a non-null return.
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
        if (resultCallback == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // isEmpty rejects both a null and an empty mac.
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "设置断开的设备mac为Null");
            return;
        }
        disconnectInternal(mac, resultCallback);
    }


    /**
     * 断开指定设备
     *
     * @param device         设备
     * @param resultCallback 异步回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // The device's mac is passed on directly, without the empty check that the string overload
        // applies.
        disconnectInternal(device.getMac(), resultCallback);
    }

    /**
     * 设置连接状态监听器
     *
     * @param connectionChangeListener 连接状态监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // Without BLE support the call returns silently, before the init check runs.
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        // A null listener is only logged. It does not clear the listener already set on the
        // receiver.
        if (connectionChangeListener == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setBleConnectionChangeListener--listener==null");
            return;
        }
        LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setBleConnectionChangeListener--设置连接状态监听");
        // Nothing is updated and no error is reported when no connection receiver exists. The
        // current bleDevice is handed over together with the listener.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(connectionChangeListener);
            connectionReceiver.setDevice(bleDevice);
        }
    }

    /**
     * 设置蓝牙状态监听器，该方法不需要牵扯到用户对象，只代表当前系统蓝牙状态
     *
     * @param stateListener 蓝牙状态监听器
     */
    public void setBleStateListener(QNBleStateListener stateListener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        // Support and permission are checked before the null test. Passing null here without BLE
        // support or permission returns early and leaves any registered state receiver in place. A
        // non-null listener gets the state once, directly, and is not stored.
        if (!BleUtils.hasBlePermission(context)) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setBleStateListener--手机未打开蓝牙权限");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (stateListener == null) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setBleStateListener--listener==null");
            if (adapterReceiver != null) {
                // The state receiver is registered with the Context itself, not with
                // LocalBroadcastManager, so it has to be unregistered through the Context.
                // Clearing the field lets the null check above skip a second unregister.
                context.unregisterReceiver(adapterReceiver);
                adapterReceiver = null;
            }
            return;
        } else {
            adapterReceiver.setListener(stateListener);
        }
    }

    /**
     * 设置数据监听器
     *
     * @param dataListener 数据监听器
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setDataListener--手机设备不支持蓝牙BLE" );
            return;
        }
        // Both scale receivers are always dropped first. A repeated call replaces them instead of
        // registering duplicates, and a null listener only clears them.
        if (dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }
        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleDataReceiver);
            scaleDataReceiver = null;
        }
        if (dataListener == null) {
            LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setDataListener--listener==null");
            return;
        }
        LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setDataListener--设置蓝牙数据监听");
        // The receiver captures bleDevice and user as they are at this moment. Later changes to
        // those fields reach it only if this method is called again. registerScaleReceivers takes
        // no argument, so the field must be assigned before it runs.
        dataEventReceiver = new DataEventReceiver(bleDevice, user, dataListener);
        registerScaleReceivers();

        LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setDataListener--设置秤事件监听");
        // Same order rule as above: the field is assigned before registerScaleDataReceivers runs.
        scaleDataReceiver = new ScaleDataReceiver(bleDevice, user, dataListener);
        registerScaleDataReceivers();

    }



    /**
     * 设置厨房秤数据监听
     *
     * @param dataListener 厨房秤数据监听器
     */
    public void setKitchenDataListener(QNBleKitchenDataListener dataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setKitchenDataListener--手机设备不支持蓝牙BLE" );
            return;
        }
        if (dataListener == null) {
            LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setKitchenDataListener--listener==null");
            if (kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenDataReceiver);
                kitchenDataReceiver = null;
            }
            return;
        }
        LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setKitchenDataListener--设置蓝牙数据监听");
        kitchenDataReceiver = new KitchenDataReceiver(dataListener);
        // Kitchen data, connection state and error broadcasts all go to this single receiver.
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
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.error("QNBleApi-qnsdkX-2.22.0", "setQNBleOTAListener--手机设备不支持蓝牙BLE" );
            return;
        }
        if (listener == null) {
            LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        LogUtils.info("QNBleApi-qnsdkX-2.22.0", "setQNBleOTAListener--设置蓝牙数据监听");
        otaReceiver = new OtaReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        // The OTA receiver also gets the shared error broadcast that the kitchen receiver listens
        // to.
        filter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, filter);
    }

    /**
     * 获取当前的配置
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigManager.getInstance().getConfig();
        // When no config is stored, a fresh default QNConfig is returned. It is not stored back
        // into ConfigManager here.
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
        // unit is an integer code mapped through UnitCodeMapper. This method returns formatted
        // text, while convertWeight below returns the number.
        return WeightUtils.formatWeight(weight, UnitCodeMapper.fromCode(unit));
    }

    /**
     * 将体重值转化为不同单位的体重值
     *
     * @param weight 体重值
     * @param unit   目标单位
     * @return 转换后的体重值
     */
    public double convertWeight(double weight, int unit) {
        return WeightUtils.convertWeight(weight, UnitCodeMapper.fromCode(unit));
    }


}
