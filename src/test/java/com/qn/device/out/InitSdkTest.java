/*
 * Drives each initSdk form and reads the code its callback gets. The path and URI forms are given
 * temporary licence files written under the app's files directory, and their results are awaited.
 * The content form and the argument checks are read straight from the recorded code list, with no
 * wait. One test points the static SdkInfo.serverUrl at a local VendorCloudServer and polls the
 * static QNBleApi.lastStatus for the cloud's later refusal. After every refusal,
 * QNBleApi.sdkInitialized stays false.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.qingniu.cloud.VendorCloudServer;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;

import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import sdk.core.impl.util.SdkInfo;

/**
 * Starting the SDK: every form of initSdk refuses what is no licence, with the code of the check
 * that refuses it. No file here is a valid licence.
 */
public class InitSdkTest extends ApiTestBase {
    /**
     * The package matches the app's but the app id does not, so only the app-id check can refuse
     * this one.
     */
    private static final String OTHER_APP = "{\"app_id\":\"other-app\",\"package_names\":\"org.robolectric.default\"}";
    /**
     * The app id matches and the package does not, so the refusal can only come from the package
     * check.
     */
    private static final String OTHER_PACKAGE = "{\"app_id\":\"" + APP_ID + "\",\"package_names\":\"com.example.other\"}";
    /** Names the app's package only inside a longer name: passes the substring check, not the exact one. */
    private static final String LONGER_PACKAGE = "{\"app_id\":\"" + APP_ID + "\",\"package_names\":\"org.robolectric.default.other\"}";

    /**
     * Every call creates a distinct file with the .qn suffix, writes the text as UTF-8 and returns
     * its absolute path for the path-taking initSdk.
     */
    private String file(String content) throws Exception {
        File file = File.createTempFile("config", ".qn", app.getFilesDir());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /** Each start is a new app's: one app's start drops its callback when its reading ends. */
    private int initFromPath(String path) throws Exception {
        Result result = new Result();
        newApi().initSdk(APP_ID, path, result);
        return result.await();
    }

    @Test
    public void initSdkFromPathRefusesWhatIsNoLicence() throws Exception {
        // A missing file and a file holding only a newline both stop at the file check. Text that
        // is not packed, or that is packed but is not JSON, gets as far as ERROR_INIT_FILE.
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), initFromPath(app.getFilesDir() + "/missing.qn"));
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), initFromPath(file("\n")));
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), initFromPath(file("not packed at all!")));
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), initFromPath(file(pack("no json"))));
        assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), initFromPath(file(pack(OTHER_APP))));
        assertEquals(CheckStatus.ERROR_PACKAGE_NAME.getCode(), initFromPath(file(pack(OTHER_PACKAGE))));
        // None of the refused starts sets the static flag, so discovery afterwards is refused as
        // not initialised.
        assertFalse(QNBleApi.sdkInitialized);
        Result scan = new Result();
        QNBleApi.getInstance(app).startBleDeviceDiscovery(scan);
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), scan.last());
    }

    @Test
    public void initSdkChecksItsArgumentsAndUri() throws Exception {
        Result result = new Result();
        // A null app id is reported as an invalid app id. The null path, the http URI, the null
        // URI and empty content are each reported as an illegal argument, all before the call
        // returns.
        api.initSdk(null, "path", result);
        api.initSdk(APP_ID, (String) null, result);
        api.initSdk(APP_ID, new URI("https://example.com/config.qn"), result);
        api.initSdk(APP_ID, (URI) null, result);
        api.initSdk(APP_ID, "", true, result);
        assertEquals(Arrays.asList(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), result.codes);

        Result fromUri = new Result();
        // A file URI reaches the same content checks as a path, so the foreign app id is reported.
        api.initSdk(APP_ID, new File(file(pack(OTHER_APP))).toURI(), fromUri);
        assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), fromUri.await());

        // The BLE check comes first: OTHER_APP's content would give ERROR_INVALIDATE_APP_ID, yet
        // the answer is ERROR_BLUETOOTH_UNSUPPORTED, read without waiting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Result noBle = new Result();
        api.initSdk(APP_ID, file(pack(OTHER_APP)), noBle);
        assertEquals(CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED.getCode(), noBle.last());
    }

    @Test
    public void initSdkFromContentChecksOnTheCallingThread() {
        Result result = new Result();
        // Unpacked text and a packed JSON array both fail as ERROR_INIT_FILE. LONGER_PACKAGE fails
        // the exact package match just as OTHER_PACKAGE does.
        api.initSdk(APP_ID, "not packed at all!", true, result);
        api.initSdk(APP_ID, pack("[1, 2]"), true, result);
        api.initSdk(APP_ID, pack(OTHER_APP), true, result);
        api.initSdk(APP_ID, pack(OTHER_PACKAGE), true, result);
        api.initSdk(APP_ID, pack(LONGER_PACKAGE), true, result);
        assertEquals(Arrays.asList(CheckStatus.ERROR_INIT_FILE.getCode(), CheckStatus.ERROR_INIT_FILE.getCode(),
                CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), CheckStatus.ERROR_PACKAGE_NAME.getCode(),
                CheckStatus.ERROR_PACKAGE_NAME.getCode()), result.codes);
        assertFalse(QNBleApi.sdkInitialized);
    }

    @Test
    public void theVendorCloudRefusesAFileThatReachesIt() throws Exception {
        String path = file(pack(LONGER_PACKAGE));
        // No server set: the request fails, no saved copy exists, and the file's refusal stands.
        assertEquals(CheckStatus.ERROR_PACKAGE_NAME.getCode(), initFromPath(path));

        VendorCloudServer server = new VendorCloudServer();
        try {
            // The first start ran with no server set, so only the second start can reach this
            // server.
            SdkInfo.serverUrl = server.getBaseUrl();
            // The callback still gets the file's own refusal. The server's answer comes afterwards
            // and shows only in QNBleApi.lastStatus.
            assertEquals(CheckStatus.ERROR_PACKAGE_NAME.getCode(), initFromPath(path));
            // The loop polls every 20 ms for up to 10 s until the refusal that follows the
            // server's answer lands.
            long end = System.currentTimeMillis() + 10_000;
            while (QNBleApi.lastStatus != CheckStatus.ERROR_INVALIDATE_APP_ID && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID, QNBleApi.lastStatus);
            // A single config request, with query "appId=<APP_ID>", shows that the second start
            // asked the server exactly once.
            assertEquals(Arrays.asList("appId=" + APP_ID), server.getConfigRequests());
            assertFalse(QNBleApi.sdkInitialized);
        } finally {
            server.stop();
        }
    }

    @Test
    public void readAuthDeviceInfoListAnswersOnlyBehindTheLicence() throws Exception {
        Result before = new Result();
        // Before the licence the call returns null and reports ERROR_NOT_INIT_SDK.
        assertNull(api.readAuthDeviceInfoList(before));
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), before.last());

        behindLicence();
        SdkInfo.modelList = Arrays.asList(new FileData.ModelsBean("0001", "Scale One"), new FileData.ModelsBean("0002", "Scale Two"));
        SdkInfo.updateTimeStamp = 1700000000L;
        Result after = new Result();
        Map<String, String> models = api.readAuthDeviceInfoList(after);
        assertEquals(CheckStatus.OK.getCode(), after.last());
        // The map holds one entry per model id plus update_time_stamp as a decimal string: two
        // models plus one key makes 3 entries.
        assertEquals(3, models.size());
        assertEquals("Scale One", models.get("0001"));
        assertEquals("Scale Two", models.get("0002"));
        assertEquals("1700000000", models.get("update_time_stamp"));
    }
}
