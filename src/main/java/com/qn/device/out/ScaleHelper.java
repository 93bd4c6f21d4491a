package com.qn.device.out;

import android.text.TextUtils;
import android.util.Pair;

import com.qingniu.scale.model.EightResistanceData;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.yl.pack.YLPacker;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import sdk.core.impl.util.AlgorithmMatcher;

/**
 * Reads what an hmac (Base64 of its JSON) says of the device and of an eight-electrode
 * measurement, and chooses the measure method.
 * <p>
 * Device: model_id, mac, user_scale_flag (1: a user-managed scale), category (130: Wi-Fi) and
 * eight_flag (1: eight electrodes). Eight-electrode measurement: weight, measure_time (text or
 * seconds) and resistance_{rh,lh,t,rf,lf}_{20,100}.
 */
class ScaleHelper {
    private static final String[] SEGMENTS = {"rh", "lh", "t", "rf", "lf"};

    QNBleDevice parseDevice(String hmac) throws JSONException {
        JSONObject json = new JSONObject(YLPacker.unpack(hmac));
        QNBleDevice device = new QNBleDevice().withModelIdAndMac(json.getString("model_id"), json.optString("mac"));
        if (json.has("user_scale_flag") && QNUtils.getIntMaybeBoolean(json, "user_scale_flag") == 1) {
            device.deviceType = 140;
        }
        if (json.optInt("category") == 130) {
            device.flags |= ScaleBleUtils.FLAG_WIFI;
        }
        if (json.optInt("eight_flag") == 1) {
            device.flags |= ScaleBleUtils.FLAG_EIGHT_ELECTRODES;
        }
        return device;
    }

    /**
     * The algorithm the user's shape and goal choose, the device's default when they choose none
     * (or don't match), and the user's own choice above both.
     */
    int getMeasureMethod(QNUser user, QNBleDevice device) {
        int method = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method <= 0 || method == 10) {
            method = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        return method;
    }

    /**
     * @return this measurement's data and the last one's, which is empty (weight 0) when there is
     *         no last hmac
     */
    Pair<EightResistanceData, EightResistanceData> getResistancePair(String hmac, String lastEightHmac)
            throws JSONException, ParseException {
        EightResistanceData last = TextUtils.isEmpty(lastEightHmac) ? new EightResistanceData() : read(lastEightHmac);
        return new Pair<>(read(hmac), last);
    }

    private static EightResistanceData read(String hmac) throws JSONException, ParseException {
        JSONObject json = new JSONObject(YLPacker.unpack(hmac));
        double[] r = new double[10];
        for (int i = 0; i < 10; i++) {
            r[i] = json.getDouble("resistance_" + SEGMENTS[i % 5] + (i < 5 ? "_20" : "_100"));
        }
        EightResistanceData data = new EightResistanceData();
        data.setWeight(json.getDouble("weight"));
        data.setResistanceRH20(r[0]);
        data.setResistanceLH20(r[1]);
        data.setResistanceT20(r[2]);
        data.setResistanceRF20(r[3]);
        data.setResistanceLF20(r[4]);
        data.setResistanceRH100(r[5]);
        data.setResistanceLH100(r[6]);
        data.setResistanceT100(r[7]);
        data.setResistanceRF100(r[8]);
        data.setResistanceLF100(r[9]);
        Object time = json.get("measure_time");
        data.setTimestamp(time instanceof String
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) time).getTime() / 1000
                : Long.parseLong(time.toString()));
        return data;
    }
}
