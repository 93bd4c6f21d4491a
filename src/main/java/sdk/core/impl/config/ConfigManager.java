/*
 * Keeps one eagerly created instance holding the shared QNConfig. volatile makes a setConfig on
 * one thread visible to getConfig on another, and getConfig returns null until a config is set.
 */
package sdk.core.impl.config;

import com.qn.device.out.QNConfig;

/**
 * Holds the QNConfig the SDK runs with.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private volatile QNConfig config;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
