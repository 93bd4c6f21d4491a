package com.qn.device.out;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.scale.constant.BroadcastConst;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.ota.jieli.OtaEventUtil;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.tape.ble.TapeBleService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sdk.core.impl.util.SdkInfo;

/**
 * What the tests share: a fresh QNBleApi on a phone with Bluetooth LE on and the permissions
 * granted, the way past the licence, and devices made from the stand-in scale's advertisement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    protected static final String APP_ID = "test-app-id";
    protected Application app;
    protected QNBleApi api;

    /** Records the last status each callback got. */
    protected static class Result implements QNResultCallback {
        final List<Integer> codes = new ArrayList<>();

        @Override
        public synchronized void onResult(int code, String msg) {
            codes.add(code);
            notifyAll();
        }

        synchronized int last() {
            return codes.isEmpty() ? -1 : codes.get(codes.size() - 1);
        }

        /** Waits for the first result of a call answered on another thread. */
        synchronized int await() throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (codes.isEmpty() && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                wait(20);
            }
            return last();
        }
    }

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QNBleApi.sdkInitialized = false;
        QNBleApi.lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        SdkInfo.appId = "";
        SdkInfo.updateTimeStamp = 0;
        SdkInfo.modelList = new ArrayList<>();
        SdkInfo.resistanceEncrypt = false;
        SdkInfo.physiqueCalculation = false;
        SdkInfo.serverUrl = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        api = newApi();
    }

    /** The SDK as a newly started app gets it. */
    protected QNBleApi newApi() throws ReflectiveOperationException {
        Field instance = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return QNBleApi.getInstance(app);
    }

    @After
    public void stopServices() {
        OtaEventUtil.end();
        ScaleBleService.stop(app);
        ScaleBroadcastService.stop(app);
        ScaleWspBleService.stop(app);
        ScaleNewWspService.stop(app);
        HeightScaleBleService.stop(app);
        TapeBleService.stop(app);
        ScaleVAManagerService.getInstance(app).stopConnect();
        ScaleFoodietManager.getInstance(app).stopConnect();
    }

    /**
     * Starts the SDK as an app does, with a config file that isn't there: the receivers are
     * registered and the file is refused. The test then stands behind the licence check.
     */
    protected void behindLicence() throws InterruptedException {
        Result result = new Result();
        api.initSdk(APP_ID, app.getFilesDir() + "/no-such-file.qn", result);
        assertTrue(result.await() == CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode());
        QNBleApi.sdkInitialized = true;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Packs text the way config files and hmacs are packed. */
    protected static String pack(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A stand-in scale's advertisement: name, then manufacturer data as ScaleBleUtils reads it. */
    protected static byte[] advertisement(int deviceType, int decoderType, int flags, int algorithm, String modelId) {
        byte[] name = "QN-Scale".getBytes(StandardCharsets.US_ASCII);
        byte[] model = modelId.getBytes(StandardCharsets.US_ASCII);
        int dataLength = 2 + 5 + model.length;
        byte[] bytes = new byte[2 + name.length + 2 + dataLength];
        int i = 0;
        bytes[i++] = (byte) (name.length + 1);
        bytes[i++] = 0x09;
        System.arraycopy(name, 0, bytes, i, name.length);
        i += name.length;
        bytes[i++] = (byte) (dataLength + 1);
        bytes[i++] = (byte) 0xFF;
        bytes[i++] = (byte) (ScaleBleUtils.COMPANY_ID & 0xFF);
        bytes[i++] = (byte) (ScaleBleUtils.COMPANY_ID >> 8);
        bytes[i++] = (byte) deviceType;
        bytes[i++] = (byte) decoderType;
        bytes[i++] = (byte) (flags & 0xFF);
        bytes[i++] = (byte) (flags >> 8);
        bytes[i++] = (byte) algorithm;
        System.arraycopy(model, 0, bytes, i, model.length);
        return bytes;
    }

    protected static BluetoothDevice remote(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** A device made the way the SDK makes it from a scan. */
    protected QNBleDevice device(String mac, int deviceType, int decoderType, int flags, int algorithm) {
        return api.buildDevice(remote(mac), -60, advertisement(deviceType, decoderType, flags, algorithm, "0001"), new Result());
    }

    /** Plays the scale's part: a broadcast its service would send, with the device's mac. */
    protected void send(String action, String mac, Intent extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        intent.putExtra(BroadcastConst.EXTRA_MAC, mac);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }
}
