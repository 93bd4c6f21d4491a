package com.qn.device.out;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.qingniu.cloud.VendorCloudServer;
import com.qingniu.scale.constant.BroadcastConst;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.model.BleScaleData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.*;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import sdk.core.impl.util.SdkInfo;

public class ScratchTest extends ApiTestBase {
    @Test
    public void serverRefuses() throws Exception {
        VendorCloudServer server = new VendorCloudServer();
        SdkInfo.serverUrl = server.getBaseUrl();
        File f = new File(app.getFilesDir(), "cfg.qn");
        Files.write(f.toPath(), pack("{\"app_id\":\"" + APP_ID + "\",\"package_names\":\"" + app.getPackageName() + ".other\"}").getBytes());
        Result r = new Result();
        api.initSdk(APP_ID, f.getAbsolutePath(), r);
        assertEquals(CheckStatus.ERROR_PACKAGE_NAME.getCode(), r.await());
        for (int i = 0; i < 100 && server.getConfigRequests().isEmpty(); i++) Thread.sleep(20);
        Thread.sleep(200);
        System.out.println("REQ " + server.getConfigRequests() + " status " + QNBleApi.lastStatus);
        server.stop();
    }

    @Test
    public void discoveryAndData() throws Exception {
        behindLicence();
        List<String> ev = new ArrayList<>();
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice d) { ev.add("dev " + d.getMac() + " " + d.getModeId() + " " + d.getDeviceType()); }
            public void onRulerDeviceDiscover(QNBleRulerDevice d) { ev.add("ruler " + d.getMac()); }
            public void onStartScan() { ev.add("start"); }
            public void onStopScan() { ev.add("stop"); }
            public void onScanFail(int c) { ev.add("fail " + c); }
        });
        Result r = new Result();
        api.startBleDeviceDiscovery(r);
        idle();
        assertEquals(0, r.last());
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        ScanResult sr = new ScanResult(remote("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(advertisement(100, 127, 0, 3, "0042")), -50, 0);
        shadowOf(a.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, sr);
        idle();
        api.stopBleDeviceDiscovery(r);
        idle();
        System.out.println("EV " + ev);
        api.setDataListener(new RecordingListener(ev));
        api.setBleConnectionChangeListener(new RecordingListener(ev));
        QNBleDevice dev = device("AA:BB:CC:DD:EE:02", 100, 127, 0, 3);
        QNUser user = api.buildUser("u1", 175, "male", new GregorianCalendar(1990, 0, 1).getTime(), r);
        api.connectDevice(dev, user, r);
        idle();
        System.out.println("CONN " + r.codes + " " + ScaleBleService.CONNECTION.getDevice().getAlgorithm() + " ev " + ev);
        BleScaleData d = new BleScaleData(); d.setWeight(70); d.setResistance50(500); d.setMeasureTime(new Date());
        Intent x = new Intent(); x.putExtra(BroadcastConst.EXTRA_DATA, d);
        send(BroadcastConst.ACTION_REAL_TIME_DATA, dev.getMac(), x);
        System.out.println("EV2 " + ev);
        api.disconnectDevice(dev, r); idleFor(300);
        System.out.println("EV3 " + ev + r.codes);
    }
}
