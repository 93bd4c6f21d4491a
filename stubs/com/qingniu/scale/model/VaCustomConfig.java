package com.qingniu.scale.model;

/**
 * Stand-in for the maker's scale library (not available): a VA scale's fat-lock and baby
 * settings for a user.
 */
public class VaCustomConfig {
    private boolean closeMeasureFat;
    private boolean effectDurable;
    private boolean babyMeasure;

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    public void setBabyMeasure(boolean babyMeasure) {
        this.babyMeasure = babyMeasure;
    }
}
