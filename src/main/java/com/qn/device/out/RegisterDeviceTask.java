/*
 * Runs one registration request off the main thread and reports the outcome on the callback.
 * doInBackground turns the three execute parameters into a JSON body and returns whether the
 * reply's code is "200". onPostExecute then updates the shared mac list and the static
 * QNBleApi.lastStatus before calling back, so the callback's code and message are read from that
 * shared status.
 */
package com.qn.device.out;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.json.JSONObject;

import java.util.List;

import sdk.core.impl.util.ConfigFetcher;
import sdk.core.impl.util.SdkLogger;
import sdk.core.impl.util.WeakRefAsyncTask;

/**
 * Registers a Wi-Fi scale with the vendor cloud: execute(appId, mac, modelId). On success the mac
 * joins the registered list and OK is reported; otherwise ERROR_REGISTER_DEVICE.
 */
public class RegisterDeviceTask extends WeakRefAsyncTask<QNBleApi, String, Boolean> {
    private final QNResultCallback callback;
    private final List<String> deviceMacs;
    /**
     * Written on the background thread and read in onPostExecute on another, hence volatile. It
     * carries the mac across to the list update.
     */
    private volatile String mac;

    public RegisterDeviceTask(QNBleApi api, QNResultCallback callback, List<String> deviceMacs) {
        super(api);
        this.callback = callback;
        this.deviceMacs = deviceMacs;
    }

    @Override
    protected void onPreExecute(QNBleApi api) {
    }

    @Override
    protected Boolean doInBackground(QNBleApi api, String... params) {
        // This read sits outside the try, so params with fewer than two values throws instead of
        // reporting failure. A missing third value fails inside the try and becomes false.
        mac = params[1];
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", params[0]);
            body.put("mac", params[1]);
            body.put("model_id", params[2]);
            String answer = ConfigFetcher.post("/device/register", body.toString());
            // optString returns "" for a missing code, so a reply with no code counts as failure.
            // A numeric 200 is converted to "200" and passes.
            return "200".equals(new JSONObject(answer).optString("code"));
        } catch (Exception e) {
            SdkLogger.error("RegisterDeviceTask", "register: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(QNBleApi api, Boolean registered) {
        if (registered) {
            // The list passed in at construction is changed in place, and nothing here stops the
            // same mac being added twice.
            deviceMacs.add(mac);
            QNBleApi.lastStatus = CheckStatus.OK;
        } else {
            QNBleApi.lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
        }
        callback.onResult(QNBleApi.lastStatus.getCode(), QNBleApi.lastStatus.getMsg());
    }
}
