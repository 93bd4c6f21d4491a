package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * The settings the SDK runs with: the weight unit (QNUnit), the height unit (0 cm, 1 feet and
 * inches), whether scanning skips the GPS check, whether discovery sends the enhanced broadcast,
 * and the broadcast's duration.
 */
public class QNConfig {
    private int unit = QNUnit.WEIGHT_UNIT_KG;
    private int heightUnit;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;
    private int duration;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
