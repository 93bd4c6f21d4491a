package com.qn.device.out;

/**
 * A kitchen scale's settings: the unit it shows.
 */
public class QNBleKitchenConfig {
    private int unit;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
