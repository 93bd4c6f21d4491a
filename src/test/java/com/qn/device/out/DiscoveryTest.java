/*
 * Tests device discovery. It covers starting and stopping the scan with its listener callbacks,
 * and the order of the refusal checks. It also covers the advertisement made when the broadcast is
 * enhanced, the scan notification, the ignore-advertise filter, and the build calls that turn raw
 * scan data into device objects. found simulates the radio by passing a scan result straight to
 * each callback on the shadow scanner. stopScan runs after each test and clears the filter and the
 * scan, so each test starts with no callbacks registered.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import com.qingniu.qnble.scanner.BleScanService;
import com.qingniu.scale.decoder.utils.UnitTransform;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finding devices: the scan and its listener, the enhanced broadcast, the scan notification,
 * ignored advertisements and devices built from raw scan data.
 */
public class DiscoveryTest extends ApiTestBase {
    private static final String MAC = "C4:00:00:00:00:01";
    /**
     * A second address, so that the scale and the ruler events can be told apart in calls.
     */
    private static final String RULER = "C4:00:00:00:00:02";
    private final List<String> calls = new ArrayList<>();
    private final RecordingListener listener = new RecordingListener(calls);

    @After
    public void stopScan() {
        // Reset here because the setting persists beyond the test that changed it.
        api.setIgnoreAdvertise(false);
        BleScanService.stopScan(app);
        idle();
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Plays the radio: a device of that type advertises to every running scan. */
    private static void found(String mac, int deviceType) {
        ScanResult result = new ScanResult(remote(mac),
                ScanRecord.parseFromBytes(advertisement(deviceType, 128, 0, 3, "0042")), -55, 0);
        // Iterates only over callbacks registered at this moment, so nothing is reported when no
        // scan is running.
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        // Drains the looper so callbacks posted by the scan handling reach the listener before
        // assertions.
        idle();
    }

    private int start() {
        Result result = new Result();
        api.startBleDeviceDiscovery(result);
        // Idled so onStartScan arrives before the caller inspects calls; a returned 0 means the
        // scan was accepted.
        idle();
        return result.last();
    }

    @Test
    public void discoveryReportsScalesAndRulers() throws Exception {
        behindLicence();
        api.setBleDeviceDiscoveryListener(listener);
        assertEquals(0, start());
        found(MAC, 100);
        found(RULER, ScaleBleUtils.TYPE_TAPE_RULER);
        api.stopBleDeviceDiscovery(new Result());
        idle();

        assertEquals(Arrays.asList("onStartScan", "onDeviceDiscover " + MAC, "onRulerDeviceDiscover " + RULER,
                "onStopScan"), calls);
        // The model id "0042" comes from the advertisement bytes built in found.
        assertEquals("0042", listener.lastDevice.getModeId());
        assertEquals(100, listener.lastDevice.getDeviceType());
        assertEquals("QN-Scale", listener.lastDevice.getBluetoothName());
        assertEquals("0042", listener.lastRuler.getModeId());
        // Stopping unregisters every scan callback.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void discoveryRefusesEachMissingPrerequisiteInOrder() throws Exception {
        // Before behindLicence the first refusal is ERROR_NOT_INIT_SDK.
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), start());
        behindLicence();
        assertEquals(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), start());
        api.setBleDeviceDiscoveryListener(listener);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With both the adapter off and BLE missing, unsupported is reported first.
        assertEquals(CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED.getCode(), start());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), start());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Denying fine location is the last check reached once Bluetooth is fine.
        assertEquals(CheckStatus.ERROR_LOCATION_PERMISSION.getCode(), start());
        // Refused starts neither notify the listener nor register a scan.
        assertTrue(calls.isEmpty());
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // Skipping the GPS check lets the scan start with location still denied.
        api.getConfig().setNotCheckGPS(true);
        assertEquals(0, start());
        assertEquals(Arrays.asList("onStartScan"), calls);
    }

    @Test
    public void nullListenerStopsTheRunningScan() throws Exception {
        behindLicence();
        api.setBleDeviceDiscoveryListener(listener);
        assertEquals(0, start());
        api.setBleDeviceDiscoveryListener(null);
        idle();
        // Setting a null listener stops the running scan, and a later start is refused for the
        // missing listener.
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), start());
    }

    @Test
    public void stopAfterConnectingABroadcastScaleOnlyReportsStop() throws Exception {
        behindLicence();
        api.setDataListener(listener);
        api.setBleDeviceDiscoveryListener(listener);
        Result connected = new Result();
        api.connectDevice(device(MAC, 120, 128, 0, 3), null, connected);
        idle();
        assertEquals(0, connected.last());
        assertEquals(0, start());
        // Cleared so only the callbacks from stopping are checked.
        calls.clear();

        api.stopBleDeviceDiscovery(new Result());
        idle();
        assertEquals(Arrays.asList("onStopScan"), calls);
        // Stop still reports onStopScan, but after this connection a scan callback stays
        // registered; stopScan clears it after the test.
        assertFalse(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void enhancedBroadcastAdvertisesTheUnitWhileScanning() throws Exception {
        // Must be set before the api starts, or the shadow advertiser would not accept requests.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        ShadowBluetoothLeAdvertiser advertiser =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        behindLicence();
        api.getConfig().setEnhanceBleBroadcast(true);
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_LB);
        api.setBleDeviceDiscoveryListener(listener);
        assertEquals(0, start());
        // Starting the scan makes exactly one advertisement request.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        byte[] data = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(ScaleBleUtils.COMPANY_ID);
        // The first manufacturer-data byte is the broadcast code that bleToBroadcast gives for the
        // pound unit.
        assertEquals(UnitTransform.bleToBroadcast(QNUnit.WEIGHT_UNIT_LB), data[0]);

        api.stopBleDeviceDiscovery(new Result());
        // Stopping the scan also withdraws the advertisement.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void scanNotificationCarriesTheTitleAndText() throws Exception {
        behindLicence();
        // Marked uninitialized only to get the ERROR_FIRST_DATA_FILE_URI refusal, then restored
        // before the successful call.
        QNBleApi.sdkInitialized = false;
        Result early = new Result();
        api.setNotificationInfo("Too", "early", early);
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), early.last());
        QNBleApi.sdkInitialized = true;

        Result result = new Result();
        api.setNotificationInfo("Scale search", "Looking for your scale", result);
        assertEquals(0, result.last());
        api.setBleDeviceDiscoveryListener(listener);
        assertEquals(0, start());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one notification is shown while scanning, carrying the title and text set above.
        assertEquals(1, manager.getActiveNotifications().length);
        Notification shown = manager.getActiveNotifications()[0].getNotification();
        assertEquals("Scale search", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Looking for your scale", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void ignoreAdvertiseDropsBroadcastOnlyScales() throws Exception {
        behindLicence();
        api.setBleDeviceDiscoveryListener(listener);
        assertEquals(0, start());
        // Before the filter is on, a type 120 scale is reported.
        found("C4:00:00:00:01:20", 120);
        api.setIgnoreAdvertise(true);
        for (int type : new int[] {120, 121, 123, 124, 100}) {
            // The address suffix is type minus 100, so 120 gives ":20" and 100 gives ":00"; only
            // the type 100 device is reported afterwards.
            found(String.format("C4:00:00:00:02:%02d", type - 100), type);
        }
        assertEquals(Arrays.asList("onStartScan", "onDeviceDiscover C4:00:00:00:01:20",
                "onDeviceDiscover C4:00:00:00:02:00"), calls);
    }

    @Test
    public void buildCallsMakeTheRightDeviceKind() throws Exception {
        behindLicence();
        QNBleDevice scale = api.buildDevice(remote(MAC), -60, advertisement(100, 128, 0, 3, "0042"), new Result());
        assertEquals(MAC, scale.getMac());
        assertEquals("QN-Scale", scale.getBluetoothName());
        assertEquals("0042", scale.getModeId());
        for (int type : new int[] {120, 121}) {
            QNBleBroadcastDevice broadcast = api.buildBroadcastDevice(remote(MAC), -60,
                    advertisement(type, 128, 0, 3, "0120"), new Result());
            assertEquals(MAC + " QN-Scale 0120", broadcast.getMac() + " " + broadcast.getBluetoothName()
                    + " " + broadcast.getModeId());
        }
        Result result = new Result();
        QNBleKitchenDevice kitchen = api.buildKitchenDevice(remote(MAC), -60, advertisement(123, 0, 0, 0, "0123"), result);
        assertEquals(MAC + " QN-Scale 0123", kitchen.getMac() + " " + kitchen.getBluetoothName() + " " + kitchen.getModeId());
        // A type 123 device reports isBluetooth false, while type 101 below reports true.
        assertFalse(kitchen.isBluetooth());
        assertTrue(api.buildKitchenDevice(remote(MAC), -60, advertisement(101, 0, 0, 0, "0101"), result).isBluetooth());
        // Two zeros, one for each kitchen build that shared this Result.
        assertEquals(Arrays.asList(0, 0), result.codes);
        // Built from an address and model id alone, with no Result.
        QNBleDevice flutter = api.buildFlutterDevice(MAC, "0042");
        assertEquals(MAC + " 0042", flutter.getMac() + " " + flutter.getModeId());
    }

    @Test
    public void buildCallsRefuseWrongKindsAndBytesOfNoScale() throws Exception {
        byte[] scale = advertisement(100, 128, 0, 3, "0042");
        // Bytes that carry no scale data.
        byte[] noScale = {5, 0x09, 'M', 'o', 'u', 's'};
        Result result = new Result();
        // These three calls come before behindLicence, so each returns null with
        // ERROR_NOT_INIT_SDK.
        assertNull(api.buildDevice(remote(MAC), -60, scale, result));
        assertNull(api.buildBroadcastDevice(remote(MAC), -60, advertisement(120, 0, 0, 0, "0120"), result));
        assertNull(api.buildKitchenDevice(remote(MAC), -60, advertisement(123, 0, 0, 0, "0123"), result));
        behindLicence();
        assertNull(api.buildDevice(remote(MAC), -60, null, result));
        assertNull(api.buildDevice(remote(MAC), -60, noScale, result));
        assertNull(api.buildBroadcastDevice(remote(MAC), -60, scale, result));
        assertNull(api.buildBroadcastDevice(remote(MAC), -60, null, result));
        assertNull(api.buildKitchenDevice(remote(MAC), -60, advertisement(120, 0, 0, 0, "0120"), result));
        assertNull(api.buildKitchenDevice(remote(MAC), -60, noScale, result));
        int notInit = CheckStatus.ERROR_NOT_INIT_SDK.getCode();
        int illegal = CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode();
        int type = CheckStatus.ERROR_DEVICE_TYPE.getCode();
        // Null or non-scale bytes give ERROR_ILLEGAL_ARGUMENT. Scale bytes of the wrong kind for
        // the call give ERROR_DEVICE_TYPE.
        assertEquals(Arrays.asList(notInit, notInit, notInit, illegal, illegal, type, illegal, type, illegal),
                result.codes);
    }
}
