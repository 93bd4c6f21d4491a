package com.qingniu.scale.model.vaconfig;

/**
 * Stand-in for the maker's scale library (not available): the scale-wide settings sent to a VA
 * scale.
 */
public class VaScaleConfig {
    private Buzzer buzzerSetting = Buzzer.NO_SET;

    public Buzzer getBuzzerSetting() {
        return buzzerSetting;
    }

    public void setBuzzerSetting(Buzzer buzzerSetting) {
        this.buzzerSetting = buzzerSetting;
    }
}
