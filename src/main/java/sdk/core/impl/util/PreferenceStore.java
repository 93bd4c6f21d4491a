package sdk.core.impl.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored numbers, in the app's SharedPreferences.
 */
public final class PreferenceStore {
    private static final String NAME = "qn_sdk_preferences";
    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * One store for the application: a new application context (a new process) gets a new one.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceStore(appContext);
        }
        return instance;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
