package sdk.core.impl.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the vendor cloud at SdkInfo.serverUrl.
 */
public final class ConfigFetcher {
    private static final int TIMEOUT_MS = 10_000;

    private ConfigFetcher() {
    }

    /**
     * Asks for the app's config file.
     *
     * @return the answer as sent (packed)
     * @throws IOException when no server is set or the server fails
     */
    public static String fetch(String appId) throws IOException {
        return request("/config?appId=" + URLEncoder.encode(appId, "UTF-8"), null);
    }

    /**
     * Sends a JSON body to a path of the vendor cloud.
     *
     * @return the answer
     * @throws IOException when no server is set or the server fails
     */
    public static String post(String path, String json) throws IOException {
        return request(path, json);
    }

    private static String request(String path, String body) throws IOException {
        String base = SdkInfo.serverUrl;
        if (TextUtils.isEmpty(base)) {
            throw new IOException("no vendor cloud address is set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("the vendor cloud answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return SdkFileUtils.readText(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
