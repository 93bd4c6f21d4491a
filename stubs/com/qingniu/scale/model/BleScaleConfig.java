package com.qingniu.scale.model;

/**
 * Stand-in for the maker's scale library (not available): the units a scale shows. Height unit
 * 1 is centimetres, 2 is feet and inches.
 */
public class BleScaleConfig {
    private int scaleUnit;
    private int heightUnit = 1;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }
}
