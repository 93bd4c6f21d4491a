/*
 * Tests the connect, Wi-Fi set-up, disconnect and event paths of the api. Each test calls
 * behindLicence first and registers the listeners it needs. It then connects a device built by
 * device(mac, type, decoder, flags, algorithm) and reads back what the chosen service's CONNECTION
 * received. The helpers start, category, wsp and userScale wrap the connect calls and return
 * either that device or the result code. State is shared through the calls list, which the
 * listener fills in callback order, and through the ScaleConfigManager and WspUserDeleteConfig
 * singletons, which tests read or clear.
 */
package com.qn.device.out;

import static com.qingniu.scale.constant.BroadcastConst.*;
import static com.qingniu.scale.utils.ScaleBleUtils.*;
import static com.qn.device.constant.CheckStatus.*;
import static com.qn.device.constant.QNBLEState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qingniu.cloud.VendorCloudServer;
import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.StandInConnection;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.config.WspUserDeleteConfig;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.model.vaconfig.Buzzer;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qingniu.tape.ble.TapeBleService;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import sdk.core.impl.config.UnitCodeMapper;
import sdk.core.impl.util.SdkInfo;

/** Connecting scales, Wi-Fi set-up, disconnecting, connection and adapter events. */
public class ConnectTest extends ApiTestBase {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * A second address, used to show that disconnects and events for a device other than the
     * connected one are refused or ignored.
     */
    private static final String OTHER = "AA:BB:CC:DD:EE:02";
    /**
     * Sixteen characters long; a key one character shorter is refused with ERROR_ILLEGAL_ARGUMENT
     * in the refusal test.
     */
    private static final String KEY = "0123456789abcdef";
    private static final StandInConnection<BleScale> BLE = ScaleBleService.CONNECTION;
    private static final StandInConnection<BleScale> VA = ScaleVAManagerService.CONNECTION;
    /**
     * Filled by listener, so assertions on it check both which callbacks fired and in what order.
     */
    private final List<String> calls = new ArrayList<>();
    private final RecordingListener listener = new RecordingListener(calls);
    /**
     * Shared by several calls in one test, so only result.last() is meaningful after each call.
     */
    private final Result result = new Result();

    /**
     * Every user is "u1", height 180 and "female", which reaches the service as gender 0; only
     * index and secret vary. The build result is discarded.
     */
    private QNUser user(int index, int secret) {
        return api.buildUser("u1", 180, "female", new Date(0), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0,
                index, secret, new Result());
    }

    /** Connects a scale, checks OK and gives what the service got. */
    private BleScale start(StandInConnection<BleScale> service, int type, int decoder, int flags, int algorithm,
                           QNUser user) {
        // A fresh Result keeps last() from showing a code left by an earlier call.
        Result done = new Result();
        api.connectDevice(device(MAC, type, decoder, flags, algorithm), user, done);
        assertEquals(OK.getCode(), done.last());
        // Returns the device as the service received it, so callers can check fields the api
        // derived, such as category and algorithm.
        return service.getDevice();
    }

    private int category(StandInConnection<BleScale> service, int type, int decoder, int flags) {
        // Algorithm 3 and no user; only the resulting category is returned.
        return start(service, type, decoder, flags, 3, null).getScaleCategory();
    }

    /**
     * Returns the code instead of asserting OK, because the refusal tests need each error code.
     */
    private int wsp(int type, int decoder, int flags, QNWspConfig config) {
        Result done = new Result();
        api.connectWspDevice(device(MAC, type, decoder, flags, 3), config, done);
        return done.last();
    }

    private int userScale(int decoder, int flags, QNUserScaleConfig config) {
        Result done = new Result();
        // Device type is fixed at 140, so only decoder and flags choose the service.
        api.connectUserScaleDevice(device(MAC, 140, decoder, flags, 3), config, done);
        return done.last();
    }

    private static QNWiFiConfig wifi(String ssid, String serveUrl) {
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid(ssid);
        wifi.setPwd("pw");
        wifi.setServeUrl(serveUrl);
        return wifi;
    }

    private static List<Integer> deletions() {
        // Reads the process-wide singleton, which keeps values from earlier connections; tests
        // that compare it exactly clear it before connecting.
        return WspUserDeleteConfig.getInstance().getDeleteUser().stream().map(VisitUser::getUserIndex).toList();
    }

    @Test
    public void connectDeviceStartsServiceWithUserUnitAlgorithm() throws Exception {
        behindLicence();
        api.connectDevice(device(MAC, 100, 5, 0, 3), user(0, 0), result);
        // Connecting before a data listener is set is refused, and no service receives the device.
        assertEquals(ERROR_MISS_DATA_LISTENER.getCode(), result.last());
        assertNull(BLE.getDevice());
        api.setDataListener(listener);
        // The unit is set before connecting, so that the connection carries SCALE_UNIT_LB into
        // ScaleConfigManager.
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_LB);
        BleScale scale = start(BLE, 100, 5, 0, 3, user(0, 0));
        // Model id "0001" and category 5, which equals the decoder argument.
        assertEquals(MAC + " 0001 5 3", scale.getMac() + " " + scale.getModelId() + " " + scale.getScaleCategory()
                + " " + scale.getAlgorithm());
        assertEquals("180 0", BLE.getUser().getHeight() + " " + BLE.getUser().getGender());
        assertEquals(UnitCodeMapper.SCALE_UNIT_LB, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
        QNUser chosen = user(0, 0);
        chosen.setSelfhood(5);
        // With algorithm 3 the user's selfhood of 5 replaces it, but with algorithm 1 the device
        // keeps 1, so selfhood only takes effect in the first case.
        assertEquals(5, start(BLE, 100, 5, 0, 3, chosen).getAlgorithm());
        assertEquals(1, start(BLE, 100, 5, 0, 1, chosen).getAlgorithm());
        start(BLE, 100, 5, 0, 3, null);
        // A null user still gives the service a user, with default height 170 and gender 1.
        assertEquals("170 1", BLE.getUser().getHeight() + " " + BLE.getUser().getGender());
    }

    @Test
    public void eachDeviceKindStartsItsService() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        assertEquals(120, category(ScaleBroadcastService.CONNECTION, 120, 9, 0));
        // Same type and decoder, but FLAG_ALT_BROADCAST_CATEGORY turns category 120 into 121.
        assertEquals(121, category(ScaleBroadcastService.CONNECTION, 120, 9, FLAG_ALT_BROADCAST_CATEGORY));
        // Type 100 with FLAG_ONE_TO_ONE still goes to the broadcast service, as category 124.
        assertEquals(124, category(ScaleBroadcastService.CONNECTION, 100, 9, FLAG_ONE_TO_ONE));
        assertEquals(128, category(VA, 140, 128, 0));
        // assertSame shows the OTA backup keeps the very objects that were sent to the service,
        // not copies.
        assertSame(VA.getDevice(), api.getOtaBackUpBleScale());
        assertSame(VA.getUser(), api.getOtaBackUpUser());
        assertEquals(131, category(ScaleWspBleService.CONNECTION, 140, 131, 0));
        assertEquals(132, category(ScaleNewWspService.CONNECTION, 140, 132, 0));
        assertEquals(7, category(HeightScaleBleService.CONNECTION, 160, 7, 0));
        assertEquals(127, category(BLE, 100, 127, 0));
        // Decoder 127 forces algorithm 7 on both the device and the user, although 3 was passed.
        assertEquals("7 7", BLE.getDevice().getAlgorithm() + " " + BLE.getUser().getAlgorithm());
        api.connectDevice(device(MAC, 140, 130, 0, 3), null, result);
        // Decoder 130 with type 140 matches no service and is refused.
        assertEquals(ERROR_DEVICE_TYPE.getCode(), result.last());
    }

    @Test
    public void connectWspDeviceSendsWiFiOtaDeletions() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        List<String> earlier = new ArrayList<>();
        // This first OTA listener is replaced later, and must get no callbacks after the
        // replacement.
        api.setQNBleOTAListener(new RecordingListener(earlier));
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user(3, 10));
        config.setWifiConfig(wifi("home", "http://data"));
        config.setOtaUrl("http://ota");
        config.setEncryption(KEY);
        config.setDeleteUsers(Arrays.asList(2, 5));
        QNBleOTAConfig ota = new QNBleOTAConfig();
        ota.setOTAData("firmware");
        ota.setOTAVer("2");
        config.setOtaConfig(ota);
        assertEquals(OK.getCode(), wsp(140, 132, 0, config));
        BleScale scale = ScaleNewWspService.CONNECTION.getDevice();
        WSPWiFIInfo info = scale.getWspWiFIInfo();
        // The Wi-Fi info combines the Wi-Fi config, the OTA URL as the FOTA URL, and the
        // encryption key.
        assertEquals("home pw http://data http://ota " + KEY, info.getWifiName() + " " + info.getWifiPassword() + " "
                + info.getServerUrl() + " " + info.getFotaUrl() + " " + info.getEncryptionKey());
        assertEquals("firmware 2", scale.getWspOTAInfo().getOTAData() + " " + scale.getWspOTAInfo().getOTAVer());
        assertEquals(3, ScaleNewWspService.CONNECTION.getUser().getUserIndex());
        // Delete users are copied into the WspUserDeleteConfig singleton in the given order.
        assertEquals(Arrays.asList(2, 5), deletions());
        api.setQNBleOTAListener(listener);
        // Decoder 131 uses ScaleWspBleService instead of ScaleNewWspService, with the same config.
        assertEquals(OK.getCode(), wsp(140, 131, 0, config));
        assertEquals(MAC, ScaleWspBleService.CONNECTION.getDevice().getMac());
        send(ACTION_OTA_START, MAC, new Intent());
        assertEquals("onOTAStart", calls.get(calls.size() - 1));
        // Only the newest OTA listener gets onOTAStart.
        assertEquals(List.of(), earlier);
    }

    @Test
    public void connectWspDeviceRefusals() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        // Cleared so the later deletions() checks see only this test's config.
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>());
        QNWspConfig config = new QNWspConfig();
        config.setDeleteUsers(List.of(4));
        config.setCurUser(new QNUser());
        // A blank user fails the gender check before the device type is looked at.
        assertEquals(ERROR_USER_GENDER.getCode(), wsp(140, 132, 0, config));
        config.setCurUser(user(3, 0));
        assertEquals(ERROR_DEVICE_TYPE.getCode(), wsp(100, 132, 0, config));
        config.setChange(true);
        config.setRegist(true);
        // Change and regist both set is an illegal combination.
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), wsp(140, 132, 0, config));
        config.setChange(false);
        // Regist alone with secret 0 fails the secret check.
        assertEquals(ERROR_WSP_USER_SECRET.getCode(), wsp(140, 132, 0, config));
        config.setRegist(false);
        config.setCurUser(user(9, 10));
        // Index 9 is refused, while index 3 passes.
        assertEquals(ERROR_WSP_USER_INDEX.getCode(), wsp(140, 132, 0, config));
        config.setCurUser(user(3, 10));
        config.setWifiConfig(wifi("home", "http://data"));
        config.setOtaUrl("http://ota");
        config.setEncryption("0123456789abcde");
        // The fifteen-character key is refused even though Wi-Fi and OTA URL are valid.
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), wsp(140, 132, 0, config));
        config.setWifiConfig(null);
        config.setLongitude("200");
        config.setLatitude("30");
        // With FLAG_BOW a longitude of 200 is refused as out of range.
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), wsp(140, 132, FLAG_BOW, config));
        assertNull(ScaleNewWspService.CONNECTION.getDevice());
        // Refused connections neither start the service nor queue deletions.
        assertEquals(List.of(), deletions());
        config.setLongitude("120.1");
        // Decoder 128 does not accept this config even with FLAG_BOW.
        assertEquals(ERROR_DEVICE_TYPE.getCode(), wsp(140, 128, FLAG_BOW, config));
        assertEquals(OK.getCode(), wsp(140, 132, FLAG_BOW, config));
        assertEquals(List.of(4), deletions());
        BleScale scale = ScaleNewWspService.CONNECTION.getDevice();
        // The accepted coordinates are rewritten in the config to six decimals ("120.1" becomes
        // "120.100000") and passed to the scale.
        assertEquals("120.100000 30.000000 120.100000", config.getLongitude() + " " + config.getLatitude() + " "
                + scale.getLongitude());
    }

    @Test
    public void connectUserScaleDeviceSetsSlotsBuzzerArea() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        // Cleared because the accepted connection below fills it with the freed slots.
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>());
        QNUserScaleConfig config = new QNUserScaleConfig();
        // The list holds users at indexes 1 and 2, with secrets 5 and 100.
        config.setUserlist(Arrays.asList(user(1, 5), user(2, 100)));
        config.setCurUser(new QNUser());
        assertEquals(ERROR_USER_GENDER.getCode(), userScale(128, FLAG_BUZZER, config));
        config.setCurUser(user(2, 10000));
        config.setRegist(true);
        // Registering with secret 10000 is refused.
        assertEquals(ERROR_USER_SECRET.getCode(), userScale(128, FLAG_BUZZER, config));
        config.setRegist(false);
        config.setCurUser(user(0, 100));
        // Index 0 is refused, and neither the service nor the deletion list is touched.
        assertEquals(ERROR_USER_INDEX.getCode(), userScale(128, FLAG_BUZZER, config));
        assertNull(VA.getDevice());
        assertEquals(List.of(), deletions());
        config.setCurUser(user(2, 100));
        config.setBuzzerMode(QNBuzzerMode.CLOSE);
        config.setQnAreaType(QNAreaType.AreaTypeAsia.getCode());
        assertEquals(OK.getCode(), userScale(128, FLAG_BUZZER, config));
        BleUser bleUser = VA.getUser();
        // QNBuzzerMode.CLOSE reaches the service as Buzzer.DISABLE.
        assertEquals(Buzzer.DISABLE, bleUser.getVaScaleConfig().getBuzzerSetting());
        // The Asia area type gives fat grade 1; area type 0 below gives 2.
        assertEquals("2 1", bleUser.getUserIndex() + " " + bleUser.getFatGrade());
        // With users at indexes 1 and 2 listed, slots 3 to 8 are queued for deletion.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8), deletions());
        config.setQnAreaType(0);
        assertEquals(OK.getCode(), userScale(128, FLAG_BUZZER, config));
        assertEquals(2, VA.getUser().getFatGrade());
        // Decoder 131 with no flags sends the same config to ScaleWspBleService.
        assertEquals(OK.getCode(), userScale(131, 0, config));
        assertEquals(2, ScaleWspBleService.CONNECTION.getUser().getUserIndex());
    }

    @Test
    public void wiFiSetUpConnectsAndRegistersOnce() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        // With device type 140 and decoder 128, a null server URL is refused.
        api.connectDeviceSetWiFi(device(MAC, 140, 128, FLAG_WIFI, 3), null, wifi("home", null), result);
        assertEquals(ERROR_WIFI_PARAMS.getCode(), result.last());
        api.connectDeviceSetWiFi(device(MAC, 140, 128, FLAG_WIFI, 3), null, wifi("home", "http://data"), result);
        assertEquals(OK.getCode(), result.last());
        WSPWiFIInfo info = VA.getDevice().getWspWiFIInfo();
        assertEquals("home pw http://data", info.getWifiName() + " " + info.getWifiPassword() + " " + info.getServerUrl());
        QNBleDevice device = device(MAC, 100, 5, FLAG_WIFI, 3);
        // For this type 100 device an empty SSID is refused, even with FLAG_WIFI set.
        api.connectDeviceSetWiFi(device, null, wifi("", null), result);
        assertEquals(ERROR_WIFI_PARAMS.getCode(), result.last());
        QNBleDevice plain = device(MAC, 100, 5, 0, 3);
        api.connectDeviceSetWiFi(plain, null, wifi("home", null), result);
        // Without FLAG_WIFI the device is refused before its Wi-Fi values are used.
        assertEquals(ERROR_DEVICE_TYPE.getCode(), result.last());
        VendorCloudServer server = new VendorCloudServer();
        try {
            // Points the api at the local server so registrations can be counted.
            SdkInfo.serverUrl = server.getBaseUrl();
            Result first = new Result();
            api.registerWiFiBleDevice(device, first);
            // The first registration answers asynchronously, so it is awaited.
            assertEquals(OK.getCode(), first.await());
            api.registerWiFiBleDevice(device, result);
            // A repeat for the same device answers OK at once, and the server records a single
            // registration.
            assertEquals(OK.getCode(), result.last());
            assertEquals(Arrays.asList(APP_ID + " " + MAC + " 0001"), server.getRegistrations());
            api.registerWiFiBleDevice(plain, result);
            assertEquals(ERROR_DEVICE_TYPE.getCode(), result.last());
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void disconnectStopsThatDevicesService() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        QNBleDevice device = device(MAC, 140, 128, 0, 3);
        api.connectDevice(device, null, result);
        api.disconnectDevice(OTHER, result);
        // Disconnecting an address other than the connected one is refused, and the service keeps
        // its device.
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), result.last());
        assertNotNull(VA.getDevice());
        Result done = new Result();
        api.disconnectDevice(device, done);
        // The service is cleared at once, but the callback is delayed.
        assertNull(VA.getDevice());
        idleFor(199);
        // After 199 ms no code has arrived; one more millisecond delivers OK, so the delay is 200
        // ms.
        assertTrue(done.codes.isEmpty());
        idleFor(1);
        assertEquals(OK.getCode(), done.last());
        start(BLE, 100, 5, 0, 3, null);
        api.disconnectDevice(MAC, done);
        assertNull(BLE.getDevice());
        api.setBleRulerListener(listener);
        QNBleRulerDevice ruler = new QNBleRulerDevice();
        ruler.buildData(new ScanResult(remote(OTHER), ScanRecord.parseFromBytes(advertisement(TYPE_TAPE_RULER, 0, 0, 0,
                "R1")), -60, null));
        api.connectRulerDevice(ruler, result);
        api.disconnectRulerDevice(ruler, done);
        assertNull(TapeBleService.CONNECTION.getDevice());
        idleFor(200);
        // Three zeros: the device disconnect, the MAC-string disconnect and the ruler disconnect.
        assertEquals(Arrays.asList(0, 0, 0), done.codes);
    }

    @Test
    public void connectionEventsOfTheCurrentDeviceOnly() throws Exception {
        behindLicence();
        api.setDataListener(new RecordingListener(new ArrayList<>()));
        api.setBleConnectionChangeListener(listener);
        start(BLE, 100, 5, 0, 3, null);
        // Lets the connect state change 2 reach the listener before the other events.
        idle();
        // The EXTRA_CODE value 7 is passed on as onConnectError 7.
        send(ACTION_ERROR, MAC, new Intent().putExtra(EXTRA_CODE, 7));
        send(ACTION_SERVICES_DISCOVERED, MAC, new Intent());
        send(ACTION_ON_START_INTERACTING, MAC, new Intent());
        // An event for OTHER adds nothing to calls.
        send(ACTION_DEVICE_READY, OTHER, new Intent());
        // Setting null does not remove the listener: events sent after this still appear in calls.
        api.setBleConnectionChangeListener(null);
        send(ACTION_DEVICE_READY, MAC, new Intent());
        send(ACTION_CONNECT_OUTTIME, MAC, new Intent());
        api.disconnectDevice(MAC, result);
        idle();
        assertEquals(Arrays.asList("onConnectStateChange 2", "onConnectError 7", "onServiceSearchComplete",
                "onStartInteracting", "onDeviceReady", "onConnectTimeout", "onConnectStateChange 0"), calls);
    }

    @Test
    public void adapterStateReachesListenerAndOrdinal() throws Exception {
        // Registered before behindLicence; this and the null and re-registration below add no
        // entries.
        api.setBleStateListener(listener);
        behindLicence();
        api.setBleStateListener(null);
        api.setBleStateListener(listener);
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                    state));
            idle();
        }
        // The current state is returned as the ordinal of the QNBLEState constant.
        assertEquals(PoweredOn.ordinal(), api.getCurSystemBleState());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Disabling the adapter changes the returned state without a callback.
        assertEquals(PoweredOff.ordinal(), api.getCurSystemBleState());
        assertFalse(adapter.isEnabled());
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(Unauthiorized.ordinal(), api.getCurSystemBleState());
        // Re-registering reports the current state, Unauthiorized here and Unsupported after the
        // next change.
        api.setBleStateListener(listener);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(Unsupported.ordinal(), api.getCurSystemBleState());
        api.setBleStateListener(listener);
        assertEquals(Arrays.asList("onBleSystemState PoweredOff", "onBleSystemState PoweredOn",
                "onBleSystemState Unauthiorized", "onBleSystemState Unsupported"), calls);
    }
}
