package sdk.core.impl.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
        try (FileInputStream in = new FileInputStream(path)) {
            return readText(in);
        } catch (IOException e) {
            SdkLogger.error("SdkFileUtils", "readFile: " + e);
            return "";
        }
    }

    /**
     * Writes the text to the local copy.
     */
    public static boolean writeFile(Context context, String data) {
        try (FileOutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            SdkLogger.error("SdkFileUtils", "writeFile: " + e);
            return false;
        }
    }

    /**
     * @return the stream's bytes as UTF-8 text
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            text.write(buffer, 0, read);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String getLocalFilePath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE).getAbsolutePath();
    }
}
