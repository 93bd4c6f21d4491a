/*
 * Checks that scale events and commands travel between the API and the scale services. setUp
 * starts behind a licence, makes the shared recorder the data listener and builds user u1. connect
 * attaches a device of a given type, decoder and flags, then clears the recorded events. Tests
 * then deliver service broadcasts for a MAC, with extras built by with, and compare the recorder's
 * strings. For commands they check the last request held by the static CONNECTION of the service
 * that should receive it, and the result codes in call order. Those CONNECTION fields are static,
 * so a later connect changes where the next command goes.
 */
package com.qn.device.out;

import static com.qingniu.scale.constant.BroadcastConst.*;
import static com.qingniu.scale.measure.ble.va.ScaleVAManagerService.PACKET_INTERVAL_MS;
import static com.qingniu.scale.measure.ble.va.ScaleVAManagerService.PACKET_SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.qingniu.qnble.StandInConnection;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.tape.ble.TapeBleService;
import com.qingniu.tape.model.TapeUser;
import com.qn.device.constant.CheckStatus;

import org.junit.Before;
import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Measurement data, kitchen scale, tape ruler, OTA and user-scale commands: the scale's services
 * are played by broadcasts, the SDK's receivers do the rest.
 */
public class ScaleDataTest extends ApiTestBase {
    /**
     * Every event and command is addressed to this MAC; a broadcast for any other MAC is dropped.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final int OK = CheckStatus.OK.getCode();
    private static final int TYPE = CheckStatus.ERROR_DEVICE_TYPE.getCode();
    private static final int NO_LISTENER = CheckStatus.ERROR_MISS_DATA_LISTENER.getCode();
    /**
     * Passed as the device flags to mark a scale that accepts the fat-measurement switch on
     * ScaleBleService.
     */
    private static final int PREGNANT = ScaleBleUtils.FLAG_PREGNANT;
    /**
     * The recorder writes into this list, so clearing it resets what the next assertion sees.
     */
    private final List<String> calls = new ArrayList<>();
    private final RecordingListener rec = new RecordingListener(calls);
    private QNUser user;

    @Before
    public void setUp() throws Exception {
        behindLicence();
        api.setDataListener(rec);
        // The 175 cm height and the male gender fix the BMI and body fat checked later; month 0 of
        // GregorianCalendar is January.
        user = api.buildUser("u1", 175, "male", new GregorianCalendar(1990, 0, 1).getTime(), new Result());
    }

    /** Connects a scale of that kind for the 175 cm man, as an app does, and forgets the events so far. */
    private void connect(String mac, int type, int decoder, int flags) {
        api.connectDevice(device(mac, type, decoder, flags, 0), user, new Result());
        // The wait lets the connection's own events arrive before the list is cleared, so later
        // assertions see only the test's own events.
        idle();
        calls.clear();
    }

    /** The extras of a scale's broadcast carrying this value. */
    private static Intent with(Object v) {
        // The extra is chosen by runtime type: String, Integer, Boolean and Double go under
        // EXTRA_VALUE with the matching type. Anything else goes under EXTRA_DATA and must be
        // Serializable or the cast throws; null also lands there and simply adds a null extra.
        Intent i = new Intent();
        if (v instanceof String) i.putExtra(EXTRA_VALUE, (String) v);
        else if (v instanceof Integer) i.putExtra(EXTRA_VALUE, (int) v);
        else if (v instanceof Boolean) i.putExtra(EXTRA_VALUE, (boolean) v);
        else if (v instanceof Double) i.putExtra(EXTRA_VALUE, (double) v);
        else i.putExtra(EXTRA_DATA, (Serializable) v);
        return i;
    }

    @Test
    public void measurementsReachTheDataListenerComputedForTheUser() {
        // Type 100 with decoder 0 is a plain scale, whose data reaches onGetScaleData.
        connect(MAC, 100, 0, 0);
        Date time = new Date(1700000000000L);
        BleScaleData m = new BleScaleData();
        m.setWeight(70);
        m.setResistance50(500);
        m.setMeasureTime(time);
        send(ACTION_REAL_TIME_WEIGHT, MAC, with(69.5));
        send(ACTION_REAL_TIME_DATA, MAC, with(m));
        // Wrapping the record in an ArrayList makes it Serializable, so with puts it under
        // EXTRA_DATA.
        send(ACTION_STORE_DATA, MAC, with(new ArrayList<>(List.of(m))));
        send(ACTION_BATTERY_DATA, MAC, with(80));
        send(ACTION_MEASURE_HEIGHT_FAIL, MAC, with(null));
        // This event is for another MAC, so no "onGetElectric 10" follows in the list.
        send(ACTION_BATTERY_DATA, "AA:BB:CC:DD:EE:02", with(10));
        assertEquals(List.of("onGetUnsteadyWeight 69.5", "onGetScaleData 70.0", "onGetStoredScale 1",
                "onGetElectric 80", "onMeasureHeightFail"), calls);
        // BMI 70 / 1.75², body fat from the fat-free mass that 500 ohm gives a man (without it: 19.3)
        for (QNScaleData data : List.of(rec.lastData, rec.lastStored.get(0).generateScaleData())) {
            // 70 / 3.0625 = 22.857, which is reported as 22.9. The real-time data and the stored
            // record's generated data must match.
            assertEquals(22.9, data.getBmi(), 0);
            assertEquals(18.1, data.getBodyFatRate(), 0);
            assertEquals(time, data.getMeasureTime());
        }
        api.setDataListener(null);
        send(ACTION_REAL_TIME_WEIGHT, MAC, with(69.5));
        // Once the listener is cleared, the further event adds nothing and the count stays at 5.
        assertEquals(5, calls.size());
    }

    @Test
    public void eachScaleEventReachesTheDataListener() {
        connect(MAC, 140, 128, 0);
        // Each row gives the action, the value and the expected callback. Several actions share a
        // callback: two give onGetSN, two give onRegisterUserComplete and three give
        // onDeleteUserComplete.
        Object[][] events = {{ACTION_GET_SN, "S1", "onGetSN"}, {ACTION_WSP_BOW_SN, "S2", "onGetSN"},
                {ACTION_WSP_BOW_LOCATION, "L", "onGetBowLocation"}, {ACTION_USER_REGISTER, 3, "onRegisterUserComplete"},
                {ACTION_VA_USER_REGISTER, 4, "onRegisterUserComplete"}, {ACTION_USER_DELETE, true, "onDeleteUserComplete"},
                {ACTION_VA_USER_DELETE, false, "onDeleteUserComplete"}, {ACTION_USER_DEFINED_DELETE, true, "onDeleteUserComplete"},
                {ACTION_USER_VISIT, true, "onVisitUserComplete"}, {ACTION_VA_USER_VISIT, false, "onVisitUserComplete"},
                {ACTION_SYNC_USER_INFO_COMPLETE, true, "onSyncUserInfoComplete"}, {ACTION_WSP_RESET_RESULT, false, "onResetResult"},
                {ACTION_IDENTIFY_WEIGHT_RESULT, true, "onIdentifyWeightResult"},
                {ACTION_USER_SCALE_CONFIG_RESULT, false, "onUserScaleConfigResult"}, {ACTION_MEASURE_FAT_RESULT, true, "onMeasureFatResult"},
                {ACTION_DEVICE_SUPPORT_FUNCTION, 7, "onGetDeviceSupportFunction"}, {ACTION_VA_BLE_VERSION, "1.2", "onGetBleVersion"},
                {ACTION_SCALE_IN_OTA, null, "onScaleInOta"}, {ACTION_BATTERY_NEW, 55, "onGetElectric"}};
        for (Object[] e : events) {
            send((String) e[0], MAC, with(e[1]));
            // The expected string is built the way the recorder builds it: the name alone when the
            // value is null, or the name, a space and the value.
            assertEquals(e[2] + (e[1] == null ? "" : " " + e[1]), calls.get(calls.size() - 1));
        }
        // One recorded call per event shows that no action produced an extra callback.
        assertEquals(events.length, calls.size());
    }

    @Test
    public void kitchenScaleConnectsAndReportsItsWeight() {
        Result r = new Result();
        // The advertisement carries category 101 and model "K1", taken at RSSI -50.
        QNBleKitchenDevice kitchen = api.buildKitchenDevice(remote(MAC), -50, advertisement(101, 0, 0, 0, "K1"), r);
        api.connectBleKitchenDevice(kitchen, r);
        // With no kitchen listener set, connecting is refused and no device reaches
        // ScaleFoodietManager.
        assertEquals(NO_LISTENER, r.last());
        assertNull(ScaleFoodietManager.CONNECTION.getDevice());
        QNBleKitchenConfig config = new QNBleKitchenConfig();
        api.setBleKitchenDeviceConfig(config);
        // The config object is stored as passed, not as a copy.
        assertSame(config, KitchenConfigManager.getInstance().getConfig());
        List<String> earlier = new ArrayList<>();
        api.setKitchenDataListener(new RecordingListener(earlier));
        api.connectBleKitchenDevice(kitchen, r);
        // The wait delivers the first connection's state event to the first recorder before the
        // listener is swapped.
        idle();
        api.setKitchenDataListener(rec);
        api.connectBleKitchenDevice(kitchen, r);
        assertEquals(OK, r.last());
        BleScale scale = ScaleFoodietManager.CONNECTION.getDevice();
        assertEquals(MAC, scale.getMac());
        assertEquals(101, scale.getScaleCategory());
        send(ACTION_FOOD_SCALE_DATA, MAC, with(250.5));
        assertEquals(List.of("onKitchenStateChange 2", "onGetKitchenData 250.5"), calls);
        // After the swap, the second connection and the weight reach only rec, and the first
        // recorder keeps its single event.
        assertEquals(List.of("onKitchenStateChange 2"), earlier);
    }

    @Test
    public void rulerFoundByDiscoveryConnectsAndReportsItsReading() {
        Result r = new Result();
        api.setBleDeviceDiscoveryListener(rec);
        api.startBleDeviceDiscovery(r);
        // Category 150 with model "T1" makes discovery report a ruler. The result goes to every
        // scan callback the shadow scanner holds, and the wait lets it reach
        // onRulerDeviceDiscover.
        ScanRecord ad = ScanRecord.parseFromBytes(advertisement(150, 0, 0, 0, "T1"));
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(0, new ScanResult(remote(MAC), ad, -50, 0));
        }
        idle();
        api.connectRulerDevice(rec.lastRuler, r);
        assertEquals(NO_LISTENER, r.last());
        assertNull(TapeBleService.CONNECTION.getDevice());
        api.setBleRulerListener(rec);
        // The list is cleared so it holds only the successful connection's state change and the
        // reading.
        calls.clear();
        api.connectRulerDevice(rec.lastRuler, r);
        assertEquals(OK, r.last());
        TapeUser tape = TapeBleService.CONNECTION.getDevice();
        assertEquals(MAC, tape.getMac());
        assertEquals("T1", tape.getInternalModel());
        send(ACTION_TAPE_DATA, MAC, with(88.5));
        assertEquals(List.of("onRulerStateChange 2", "onGetRulerData 88.5"), calls);
    }

    @Test
    public void otaOnAVaScaleCompletesOrFailsWhenDisconnected() {
        api.setQNBleOTAListener(rec);
        connect(MAC, 140, 128, 0);
        Result r = new Result();
        // One byte short of three packets still makes three packets, the last one partial.
        // Progress runs 33, 66, 100, a share of the three packets in whole percent, and three
        // intervals are enough for all of them.
        api.applyOta(new byte[3 * PACKET_SIZE - 1], r);
        idleFor(3 * PACKET_INTERVAL_MS);
        assertEquals(List.of("onOTAStart", "onOTAUpgrading", "onOTAProgress 33/1", "onOTAProgress 66/2",
                "onOTAProgress 100/2", "onOTACompleted"), calls);
        calls.clear();
        api.applyOta(new byte[3 * PACKET_SIZE], r);
        // After one interval a single packet has gone out; the disconnect then fails the transfer
        // with code 1 and ends the scale state at 0.
        idleFor(PACKET_INTERVAL_MS);
        api.disconnectDevice(MAC, r);
        idleFor(5 * PACKET_INTERVAL_MS);
        assertEquals(List.of("onOTAStart", "onOTAUpgrading", "onOTAProgress 33/1", "onOTAFailed 1",
                "onScaleStateChange 0"), calls);
        // The two applyOta calls and the disconnect each answer OK, even though the second
        // transfer failed.
        assertEquals(List.of(OK, OK, OK), r.codes);
    }

    @Test
    public void otaNeedsAVaScaleAndDropsTheEventsOfAnotherScale() {
        api.setQNBleOTAListener(rec);
        Result r = new Result();
        // With nothing connected, applyOta is refused with TYPE.
        api.applyOta(new byte[1], r);
        connect(MAC, 140, 128, 0);
        api.applyOta(new byte[3 * PACKET_SIZE], r);
        idleFor(PACKET_INTERVAL_MS);
        // Index 2 is the first progress event, after start and upgrading.
        assertEquals("onOTAProgress 33/1", calls.get(2));
        // a plain scale becomes the current device while the VA scale's transfer goes on
        connect("AA:BB:CC:DD:EE:02", 100, 0, 0);
        idleFor(5 * PACKET_INTERVAL_MS);
        api.applyOta(new byte[1], r);
        // connect cleared the list, so an empty list means every later event of the VA transfer
        // was dropped. The refused applyOta adds nothing either.
        assertEquals(List.of(), calls);
        assertEquals(List.of(TYPE, OK, TYPE), r.codes);
    }

    @Test
    public void userScaleCommandsReachTheConnectedService() {
        Result r = new Result();
        List<Integer> ids = List.of(2, 3);
        // All six commands sent before any connection are refused with TYPE.
        api.switchUserScaleUser(user, r);
        api.deleteScaleUsers(ids, r);
        api.updateUserScaleIdentifyWeight(60.5, r);
        api.setFatMeasurementSwitch(true, false, r);
        api.setBabyCarryingModelSwitch(true, r);
        api.restoreFactorySettingsCallback(r);
        connect(MAC, 140, 128, 0);
        StandInConnection<BleScale> va = ScaleVAManagerService.CONNECTION;
        // A user built empty has no gender, so the command is refused with ERROR_USER_GENDER and
        // nothing is sent.
        api.switchUserScaleUser(new QNUser(), r);
        api.switchUserScaleUser(user, r);
        assertEquals("u1", ((BleUser) va.getLastRequest()).getUserId());
        api.deleteScaleUsers(ids, r);
        // The service receives the very list instance that was passed in.
        assertSame(ids, va.getLastRequest());
        api.updateUserScaleIdentifyWeight(60.5, r);
        assertEquals(60.5, va.getLastRequest());
        api.setFatMeasurementSwitch(true, false, r);
        // The two switch values arrive as one list, in argument order.
        assertEquals(List.of(true, false), va.getLastRequest());
        api.setBabyCarryingModelSwitch(true, r);
        assertEquals(true, va.getLastRequest());
        // Decoder 131 sends the reset to ScaleWspBleService as REQUEST_RESET.
        connect(MAC, 140, 131, 0);
        api.restoreFactorySettingsCallback(r);
        assertEquals(ScaleWspBleService.REQUEST_RESET, ScaleWspBleService.CONNECTION.getLastRequest());
        // Six TYPE codes before connecting, the gender refusal, then OK for each of the six
        // commands sent.
        assertEquals(List.of(TYPE, TYPE, TYPE, TYPE, TYPE, TYPE, CheckStatus.ERROR_USER_GENDER.getCode(), OK, OK, OK, OK,
                OK, OK), r.codes);
    }

    @Test
    public void deleteScaleUsersGoesToTheServiceOfTheDecoderType() {
        Result r = new Result();
        // Decoders 128, 129, 134 and 143 reach the VA service, 132 reaches the new WSP service and
        // 131 the WSP service.
        for (int decoder : new int[] {128, 129, 134, 143, 132, 131}) {
            connect(MAC, 140, decoder, 0);
            List<Integer> ids = List.of(decoder);
            api.deleteScaleUsers(ids, r);
            assertEquals(OK, r.last());
            assertSame(ids, (decoder == 132 ? ScaleNewWspService.CONNECTION
                    : decoder == 131 ? ScaleWspBleService.CONNECTION : ScaleVAManagerService.CONNECTION).getLastRequest());
        }
        // every service is still up, yet a scale of another decoder type deletes nothing
        connect(MAC, 100, 130, 0);
        api.deleteScaleUsers(List.of(1), r);
        assertEquals(TYPE, r.last());
    }

    @Test
    public void switchesGoToTheServiceOfTheScaleKind() {
        Result r = new Result();
        connect(MAC, 140, 128, 0);
        // Connecting a plain scale on the same MAC replaces the VA scale, so both commands that
        // follow are refused with TYPE.
        connect(MAC, 100, 0, 0);
        api.setFatMeasurementSwitch(true, false, r);
        api.updateUserScaleIdentifyWeight(60, r);
        connect(MAC, 100, 0, PREGNANT);
        // Only the pregnant flag lets a plain scale take the fat switch, and ScaleBleService
        // receives just the first value.
        api.setFatMeasurementSwitch(true, false, r);
        assertEquals(true, ScaleBleService.CONNECTION.getLastRequest());
        connect(MAC, 140, 132, PREGNANT);
        // With decoder 132 the fat switch is refused even with the flag set, while the identify
        // weight reaches the new WSP service.
        api.setFatMeasurementSwitch(true, false, r);
        api.updateUserScaleIdentifyWeight(62.5, r);
        assertEquals(62.5, ScaleNewWspService.CONNECTION.getLastRequest());
        connect(MAC, 140, 131, 0);
        api.setFatMeasurementSwitch(false, true, r);
        assertEquals(List.of(false, true), ScaleWspBleService.CONNECTION.getLastRequest());
        api.updateUserScaleIdentifyWeight(61.5, r);
        assertEquals(61.5, ScaleWspBleService.CONNECTION.getLastRequest());
        api.setBabyCarryingModelSwitch(true, r);
        // Traced in order: the plain scale gives TYPE and TYPE, the flagged scale OK, decoder 132
        // TYPE then OK, decoder 131 OK and OK, and the baby switch on 131 TYPE.
        assertEquals(List.of(TYPE, TYPE, OK, TYPE, OK, OK, OK, TYPE), r.codes);
    }
}
