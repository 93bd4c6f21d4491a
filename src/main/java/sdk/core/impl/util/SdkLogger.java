/*
 * Sends every SDK log line to two places: to android.util.Log at the level of the call, and to the
 * external log manager's singleton as the tag, a colon and a space, then the message.
 */
package sdk.core.impl.util;

import android.text.TextUtils;
import android.util.Log;

import com.qingniu.qnble.utils.QNExternalLogManager;

/**
 * The SDK's log: each line goes to android.util.Log and to the external log listener.
 */
public final class SdkLogger {
    private static final String DEFAULT_TAG = "QNSdk";

    private SdkLogger() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        QNExternalLogManager.getInstance().log(tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        QNExternalLogManager.getInstance().log(tag + ": " + msg);
    }

    /**
     * Logs at info level under the default tag.
     */
    public static void info(String msg) {
        info(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String... parts) {
        // Joins the parts with no separator, so ("weight=", "70") logs "weight=70" and callers add
        // any spaces themselves.
        String msg = TextUtils.join("", parts);
        Log.d(tag, msg);
        QNExternalLogManager.getInstance().log(tag + ": " + msg);
    }
}
