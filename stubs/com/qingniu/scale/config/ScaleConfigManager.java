package com.qingniu.scale.config;

import com.qingniu.scale.model.BleScaleConfig;

/**
 * Stand-in for the maker's scale library (not available): holds the units the scales show.
 */
public final class ScaleConfigManager {
    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();
    private BleScaleConfig scaleConfig = new BleScaleConfig();

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    public synchronized void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig;
    }
}
