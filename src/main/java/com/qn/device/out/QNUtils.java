package com.qn.device.out;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers for the SDK's JSON.
 */
public final class QNUtils {
    private QNUtils() {
    }

    /**
     * @return 1 or 0 for a boolean value, the number for a number
     * @throws JSONException when the key is missing or holds neither
     */
    public static int getIntMaybeBoolean(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return json.getInt(key);
    }
}
