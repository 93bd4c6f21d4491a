/*
 * Checks QNBleApi's user building, its scale data from hmacs, the physique estimate, weight
 * conversion, protocol handlers and the log listener. Most tests first pass the licence with
 * behindLicence. The shared Result r collects every status code. saw compares that list in order
 * and then clears it, so each test pins the exact sequence of callbacks its calls produced.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static com.qn.device.constant.UserGoal.GOAL_NONE;
import static com.qn.device.constant.UserShape.SHAPE_NONE;
import static org.junit.Assert.*;

import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sdk.core.impl.util.SdkInfo;

/** Users, data from an hmac, the physique estimate, units, the protocol handler and the SDK log. */
public class CalculationTest extends ApiTestBase {
    /**
     * The address given to each device built here.
     */
    private static final String MAC = "C4:00:00:00:00:07";
    private static final String TIME = "2024-01-02 03:04:05";
    /**
     * TIME quoted as a JSON string. hmac(Q, ...) carries the time as text, while hmac(seconds,
     * ...) carries it as a bare number.
     */
    private static final String Q = "\"" + TIME + "\"";
    /**
     * Gathers the codes of every call that reports to r until saw clears them.
     */
    private final Result r = new Result();
    /**
     * Thirty years and one more day back, so this year's birthday has always passed and the age is
     * 30 whatever today is.
     */
    private final Date born = thirtyYearsAgo();

    private static Date thirtyYearsAgo() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -30);
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    /**
     * Uses the shortest buildUser overload, which reports to r.
     */
    private QNUser user(String gender) {
        return api.buildUser("u1", 170, gender, born, r);
    }

    /** An hmac of a 70 kg measurement at 501/400 ohms, heart rate 60. */
    private static String hmac(Object time, String more) {
        // The time goes in unquoted, so the caller chooses text or number. "more" is appended
        // before the closing brace.
        return pack("{\"model_id\":\"0001\",\"weight\":70,\"resistance_50\":501,\"resistance_500\":400,"
                + "\"heart_rate\":60,\"measure_time\":" + time + more + "}");
    }

    /** Eight electrodes: rh, lh, t, rf, lf are 300..304 at 20 kHz and 200..204 at 100 kHz. */
    private static String eight(String more) {
        // eight_flag and any extra fields come first, then the ten electrode resistances.
        StringBuilder b = new StringBuilder(",\"eight_flag\":1" + more);
        String[] parts = {"rh", "lh", "t", "rf", "lf"};
        // For i = 0 this adds resistance_rh_20 = 300 and resistance_rh_100 = 200. For i = 4 it
        // adds resistance_lf_20 = 304 and resistance_lf_100 = 204.
        for (int i = 0; i < 5; i++) {
            b.append(",\"resistance_").append(parts[i]).append("_20\":").append(300 + i)
                    .append(",\"resistance_").append(parts[i]).append("_100\":").append(200 + i);
        }
        return hmac(Q, b.toString());
    }

    private void saw(CheckStatus... statuses) {
        List<Integer> codes = new ArrayList<>();
        for (CheckStatus s : statuses) {
            codes.add(s.getCode());
        }
        // The whole list must match in order, not just the last code. Clearing it lets the next
        // saw start fresh.
        assertEquals(codes, r.codes);
        r.codes.clear();
    }

    /**
     * Goes through the longest overload without an indicate config and expects no user back.
     */
    private void bad(String id, String gender, Date birth, int athlete, double clothes, int index, int secret) {
        assertNull(api.buildUser(id, 170, gender, birth, athlete, SHAPE_NONE, GOAL_NONE, clothes, index, secret, r));
    }

    @Test
    public void buildUserKeepsWhatWasGivenAndChecksInOrder() throws Exception {
        // Before any start, even this call is refused as not initialised.
        bad("u1", "Male", born, 0, 0, 0, 0);
        saw(ERROR_NOT_INIT_SDK);
        behindLicence();
        // A stale failure left in lastStatus, so the final check of this block shows that
        // successful builds don't overwrite it.
        QNBleApi.lastStatus = ERROR_DEVICE_TYPE;
        QNIndicateConfig ic = new QNIndicateConfig();
        QNUser[] users = {user("male"), api.buildUser("u1", 170, "male", born, SHAPE_NONE, GOAL_NONE, r),
                api.buildUser("u1", 170, "male", born, 1, r), api.buildUser("u1", 170, "male", born, 1, SHAPE_NONE, GOAL_NONE, r),
                api.buildUser("u1", 170, "male", born, 1, SHAPE_NONE, GOAL_NONE, 1.5, r),
                api.buildUser("u1", 170, "male", born, 1, SHAPE_NONE, GOAL_NONE, 1.5, 2, 3, r),
                api.buildUser("u1", 170, "male", born, 1, SHAPE_NONE, GOAL_NONE, 1.5, 2, 3, ic, r)};
        // Each overload adds parameters: athlete type 1 from users[2], clothes 1.5 from users[4],
        // index 2 and secret 3 from users[5], the indicate config only in users[6]. So users[4]
        // reads athlete 1, clothes 1.5, index 0, secret 0.
        for (int i = 0; i < 7; i++) {
            QNUser u = users[i];
            assertEquals(Arrays.asList("u1", 170, "male", born, i > 1 ? 1 : 0, i > 3 ? 1.5 : 0.0, i > 4 ? 2 : 0, i > 4 ? 3 : 0, i > 5 ? ic : null),
                    Arrays.asList(u.getUserId(), u.getHeight(), u.getGender(), u.getBirthDay(), u.getAthleteType(),
                            u.getClothesWeight(), u.getIndex(), u.getSecret(), u.getIndicateConfig()));
        }
        assertEquals("female", user("female").getGender());
        // Eight OKs: the seven overloads plus the female user.
        saw(OK, OK, OK, OK, OK, OK, OK, OK);
        assertSame(ERROR_DEVICE_TYPE, QNBleApi.lastStatus);

        // Each call fails on the first check it meets, which shows the order. "Male" fails the
        // gender check before the null id is looked at. The id check fails null but lets ""
        // through. Then come a null or future birthday, athlete type 2, negative clothes, negative
        // index and negative secret.
        bad(null, "Male", null, 2, -1, -1, -1);
        bad(null, "male", null, 2, -1, -1, -1);
        bad("", "male", null, 2, -1, -1, -1);
        bad("", "male", new Date(System.currentTimeMillis() + 86400000L), 0, 0, 0, 0);
        bad("", "male", born, 2, -1, -1, -1);
        bad("", "male", born, 1, -0.1, -1, -1);
        bad("", "male", born, 1, 0, -1, -1);
        bad("", "male", born, 1, 0, 0, -1);
        saw(ERROR_USER_GENDER, ERROR_USER_ID_EMPTY, ERROR_USER_BIRTHDAY, ERROR_USER_BIRTHDAY, ERROR_USER_ATHLETE_TYPE,
                ERROR_ILLEGAL_ARGUMENT, ERROR_ILLEGAL_ARGUMENT, ERROR_ILLEGAL_ARGUMENT);
        // A failed check does record its status.
        assertSame(ERROR_ILLEGAL_ARGUMENT, QNBleApi.lastStatus);
    }

    @Test
    public void generateScaleDataChecksTheHmacAndComputesFromInnerResistances() throws Exception {
        behindLicence();
        QNUser u = user("male");
        Date t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TIME);
        String h = hmac(Q, "");
        // inner50 = 3*400 - 1.5*501 = 448.5 -> 449, inner500 = 1.5*501 - 400 = 351.5 -> 352
        QNScaleData d = api.generateScaleData(u, "0001", 70.5, 501, 400, 60, h, t);
        // The weight comes from the argument, not the hmac: 70.5 / 1.7² = 24.39, shown as 24.4.
        assertEquals(Arrays.asList(449, 352, 70.5, 24.4, 17.1, 60, t, u, "0001"), Arrays.asList(d.getResistance50(),
                d.getResistance500(), d.getWeight(), d.getBmi(), d.getBodyFatRate(), d.getHeartRate(), d.getMeasureTime(),
                d.getUser(), d.getBleDevice().getModeId()));
        // 70.5 is accepted against the hmac's 70 but 70.6 is not. The calls after it each change
        // one value the hmac fixes and get null.
        assertNull(api.generateScaleData(u, "0001", 70.6, 501, 400, 60, h, t));
        assertNull(api.generateScaleData(u, "0001", 70, 501, 400, 60, h, new Date(t.getTime() + 1000)));
        assertNull(api.generateScaleData(u, "0002", 70, 501, 400, 60, h, t));
        assertNull(api.generateScaleData(u, "0001", 70, 501, 400, 61, h, t));
        assertNull(api.generateScaleData(u, "0001", 70, 502, 400, 60, h, t));
        assertNull(api.generateScaleData(u, "0001", 70, 501, 401, 60, h, t));
        // Text that isn't Base64 is no hmac.
        assertNull(api.generateScaleData(u, "0001", 70, 501, 400, 60, "%%", t));
        String s = hmac(t.getTime() / 1000, "");
        // With a time in seconds, 999 ms later still matches and a whole second later doesn't.
        assertNotNull(api.generateScaleData(u, "0001", 70, 501, 400, 60, s, new Date(t.getTime() + 999)));
        assertNull(api.generateScaleData(u, "0001", 70, 501, 400, 60, s, new Date(t.getTime() + 1000)));
        SdkInfo.resistanceEncrypt = true;
        // With resistance encryption on, this path returns null even for the hmac that matched
        // before.
        assertNull(api.generateScaleData(u, "0001", 70, 501, 400, 60, h, t));
    }

    @Test
    public void recalculateScaleDataNeedsEncryptionAndTheHmacResistances() throws Exception {
        behindLicence();
        QNUser u = user("male");
        // Drops the OK from user() so saw sees only this test's codes.
        r.codes.clear();
        String h = hmac(Q, "");
        // Refused while resistance encryption is off.
        assertNull(api.recalculateScaleData(u, 501, 400, h, r));
        SdkInfo.resistanceEncrypt = true;
        QNScaleData d = api.recalculateScaleData(u, 501, 400, h, r);
        // Weight, heart rate and time are read from the hmac, the resistances from the arguments.
        assertEquals(Arrays.asList(501, 400, 70.0, 60, TIME), Arrays.asList(d.getResistance50(), d.getResistance500(),
                d.getWeight(), d.getHeartRate(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d.getMeasureTime())));
        // 99 and 2001 are out of range, and 502 and 399 differ from the hmac. All four are
        // reported as DATA_VALIDATION_FAILED.
        assertNull(api.recalculateScaleData(u, 99, 400, h, r));
        assertNull(api.recalculateScaleData(u, 501, 2001, h, r));
        assertNull(api.recalculateScaleData(u, 502, 400, h, r));
        assertNull(api.recalculateScaleData(u, 501, 399, h, r));
        // Bad Base64 and an hmac with no fields are both reported as INVALIDATE_HMAC.
        assertNull(api.recalculateScaleData(u, 501, 400, "%%", r));
        assertNull(api.recalculateScaleData(u, 501, 400, pack("{}"), r));
        saw(SHOULD_ENABLE_RES_ENCRYPT, OK, DATA_VALIDATION_FAILED, DATA_VALIDATION_FAILED, DATA_VALIDATION_FAILED,
                DATA_VALIDATION_FAILED, INVALIDATE_HMAC, INVALIDATE_HMAC);
    }

    @Test
    public void calculateScaleDataByHmacFourElectrodesTakesStatureAndBmi() throws Exception {
        behindLicence();
        QNUser u = user("male");
        // With no stature, the BMI uses the user's 170 cm: 70 / 2.89 = 24.2.
        QNScaleData d = api.calculateScaleDataByHmac(u, hmac(Q, ",\"eight_flag\":0"), null);
        assertEquals(Arrays.asList(70.0, 24.2, 501, 60), Arrays.asList(d.getWeight(), d.getBmi(), d.getResistance50(), d.getHeartRate()));
        // A stature of 160 overrides the user's height: 70 / 2.56 = 27.3.
        assertEquals(27.3, api.calculateScaleDataByHmac(u, hmac(Q, ",\"eight_flag\":0,\"stature\":160"), null).getBmi(), 0);
        // A bmi in the hmac is taken as it stands.
        assertEquals(30.5, api.calculateScaleDataByHmac(u, hmac(Q, ",\"eight_flag\":0,\"stature\":160,\"bmi\":30.5"), null).getBmi(), 0);
        // For four electrodes, an empty second hmac gives null while a null one is accepted.
        assertNull(api.calculateScaleDataByHmac(u, hmac(Q, ",\"eight_flag\":0"), ""));
    }

    @Test
    public void calculateScaleDataByHmacEightElectrodesKeepsOriginResistances() throws Exception {
        behindLicence();
        QNUser u = user("male");
        // Origin resistances come out at 20 kHz as lh, rh, lf, rf, t, then the same at 100 kHz,
        // then the weight.
        assertEquals("301.0,300.0,304.0,303.0,302.0,201.0,200.0,204.0,203.0,202.0,70.0",
                api.calculateScaleDataByHmac(u, eight(""), "").getCur_origin_resistances());
        String h = eight(",\"origin_resistances\":\"1,2\"");
        // The first hmac's origin_resistances are kept only when the second hmac has method 7.
        // Without it, or with a four-electrode second hmac, the result is null.
        assertEquals("1,2", api.calculateScaleDataByHmac(u, h, eight(",\"method\":7")).getCur_origin_resistances());
        assertNull(api.calculateScaleDataByHmac(u, h, eight("")));
        assertNull(api.calculateScaleDataByHmac(u, h, hmac(Q, ",\"eight_flag\":0,\"method\":7")));
    }

    @Test
    public void physiqueCalculationNeedsTheSwitchAndUsesType8InAsia() throws Exception {
        behindLicence();
        QNUser u = user("male");
        int asia = QNAreaType.AreaTypeAsia.getCode();
        Date t = new Date();
        // Null while the physique switch is off.
        assertNull(api.physiqueCalculation(u, asia, 70, t));
        SdkInfo.physiqueCalculation = true;
        // Area code 0 gives BMI 24.2 from 70 kg and 170 cm and keeps the given time.
        QNScaleData d = api.physiqueCalculation(u, 0, 70, t);
        assertEquals(Arrays.asList(70.0, 24.2, t), Arrays.asList(d.getWeight(), d.getBmi(), d.getMeasureTime()));
        // The Asia area changes the body fat rate by more than 0.01.
        assertNotEquals(d.getBodyFatRate(), api.physiqueCalculation(u, asia, 70, t).getBodyFatRate(), 0.01);
        // A user never built has nothing to estimate from.
        assertNull(api.physiqueCalculation(new QNUser(), asia, 70, t));
    }

    @Test
    public void weightsConvertAndConnectDeviceReadsTheSharedConfig() throws Exception {
        // 70 × 2.2046226 = 154.32 gives 154.3 lb, 70 × 2 gives 140 jin and 70 × 0.157473 = 11.02
        // gives 11.0 st. Unit 9 is unknown and stays 70 kg.
        assertEquals(Arrays.asList(154.3, 140.0, 11.0, 70.0), Arrays.asList(api.convertWeight(70, QNUnit.WEIGHT_UNIT_LB),
                api.convertWeight(70, QNUnit.WEIGHT_UNIT_JIN), api.convertWeight(70, QNUnit.WEIGHT_UNIT_ST), api.convertWeight(70, 9)));
        assertEquals("154.3lb 140.0jin 11.0st 70.0kg", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_LB) + " "
                + api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_JIN) + " "
                + api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_ST) + " " + api.convertWeightWithTargetUnit(70, 9));
        QNConfig config = api.getConfig();
        // The same config object comes back each time, so the unit set below holds for later
        // calls.
        assertSame(config, api.getConfig());
        // Set before the licence step and before the connect reads it.
        config.setUnit(QNUnit.WEIGHT_UNIT_ST);
        behindLicence();
        api.setDataListener(new RecordingListener(new ArrayList<>()));
        api.connectDevice(device(MAC, 100, 120, 0, 1), user("male"), r);
        // One OK from user(), one from connectDevice.
        saw(OK, OK);
        // The stone unit reaches the scale config as unit code 4.
        assertEquals(4, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    @Test
    public void buildProtocolHandlerHoldsTheScaleAndUserItBuilt() throws Exception {
        behindLicence();
        QNBleDevice dev = device(MAC, 140, 134, 0, 1);
        QNUser u = api.buildUser("u1", 170, "male", born, 0, SHAPE_NONE, GOAL_NONE, 0, 2, 3, r);
        QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() { };
        // Drops buildUser's OK. device() reports to its own Result, not r.
        r.codes.clear();
        // No data listener is set yet.
        assertNull(api.buildProtocolHandler(dev, u, delegate, r));
        api.setDataListener(new RecordingListener(new ArrayList<>()));
        assertNull(api.buildProtocolHandler(dev, u, null, r));
        assertNull(api.buildProtocolHandler(dev, null, delegate, r));
        assertNull(api.buildProtocolHandler(null, u, delegate, r));
        // Built directly, so "Male" skips buildUser's check and is refused by the handler builder
        // instead.
        QNUser male = new QNUser().build("u1", 170, "Male", born, 0, SHAPE_NONE, GOAL_NONE, 0, 0, 0, null);
        assertNull(api.buildProtocolHandler(dev, male, delegate, r));
        QNBleProtocolHandler h = api.buildProtocolHandler(dev, u, delegate, r);
        BleScale s = h.getBleScale();
        BleUser b = h.getBleUser();
        // Algorithm 1 and category 134 come from the advertisement. "male" becomes gender 1, and
        // index 2 and secret 3 carry over from the user.
        assertEquals(Arrays.asList(MAC, "0001", 1, 134, 170, 1, 2, 3), Arrays.asList(s.getMac(), s.getModelId(),
                s.getAlgorithm(), s.getScaleCategory(), b.getHeight(), b.getGender(), b.getUserIndex(), b.getUserKey()));
        assertSame(delegate, h.getDelegate());
        // A selfhood of 3 replaces the advertised algorithm.
        u.setSelfhood(3);
        assertEquals(3, api.buildProtocolHandler(dev, u, delegate, r).getBleScale().getAlgorithm());
        saw(ERROR_MISS_DATA_LISTENER, ERROR_ILLEGAL_ARGUMENT, ERROR_ILLEGAL_ARGUMENT, ERROR_ILLEGAL_ARGUMENT,
                ERROR_USER_GENDER, OK, OK);
    }

    @Test
    public void logLinesReachTheLogListenerUntilItIsNull() {
        List<String> lines = new ArrayList<>();
        // The listener records each log line. A buildUser before any start logs a not-initialised
        // line.
        api.setLogListener(new RecordingListener(lines));
        user("male");
        assertEquals(Arrays.asList("onLog QNBleApi-qnsdkX-2.22.0: buildUser--还未初始化SDK就调用了此方法"), lines);
        // After null, the same call adds no line.
        api.setLogListener(null);
        user("male");
        assertEquals(1, lines.size());
    }
}
