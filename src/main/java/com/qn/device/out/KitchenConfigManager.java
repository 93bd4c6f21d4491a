/*
 * Keeps one process-wide kitchen scale config: getConfig returns whatever setConfig last stored,
 * or null before any call.
 */
package com.qn.device.out;

/**
 * Holds the kitchen scale settings an app set.
 */
public final class KitchenConfigManager {
    private static final KitchenConfigManager INSTANCE = new KitchenConfigManager();
    /**
     * Volatile, so a config set on one thread is seen by readers on others.
     */
    private volatile QNBleKitchenConfig config;

    private KitchenConfigManager() {
    }

    public static KitchenConfigManager getInstance() {
        return INSTANCE;
    }

    public QNBleKitchenConfig getConfig() {
        return config;
    }

    public void setConfig(QNBleKitchenConfig config) {
        this.config = config;
    }
}
