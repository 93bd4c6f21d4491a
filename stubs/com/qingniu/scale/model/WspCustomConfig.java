package com.qingniu.scale.model;

/**
 * Stand-in for the maker's scale library (not available): a WSP scale's fat-lock settings for a
 * user.
 */
public class WspCustomConfig {
    private boolean closeMeasureFat;
    private boolean effectDurable;

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }
}
