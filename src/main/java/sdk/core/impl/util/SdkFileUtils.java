package sdk.core.impl.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the config file an app hands in, and keeps the copy the vendor cloud sent in the app's
 * files directory.
 */
public final class SdkFileUtils {
    private static final String LOCAL_FILE = "qn_sdk_config.qn";

    private SdkFileUtils() {
    }

    public static boolean isFileExists(Context context, String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * @return the file's text, or "" when it can't be read
     */
    public static String readFile(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SdkLogger.error("SdkFileUtils", "readFile: " + e);
            return "";
        }
    }

    /**
     * Writes the text to the local copy.
     */
    public static boolean writeFile(Context context, String data) {
        try {
            Files.write(new File(getLocalFilePath(context)).toPath(), data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            SdkLogger.error("SdkFileUtils", "writeFile: " + e);
            return false;
        }
    }

    public static String getLocalFilePath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE).getAbsolutePath();
    }
}
