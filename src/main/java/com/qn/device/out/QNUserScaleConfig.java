/*
 * Only stores values for a user-managed scale, with plain getters and setters and no checks. Every
 * field starts at the Java default except the buzzer mode, which starts at DEFAULT.
 */
package com.qn.device.out;

import com.qn.device.constant.QNBuzzerMode;

import java.util.List;

/**
 * How to connect a user-managed scale: what ScaleUserConfig holds, and the users the scale keeps,
 * buzzer, fat lock, baby mode and area (a QNAreaType code).
 */
public class QNUserScaleConfig extends ScaleUserConfig {
    /**
     * Starts null, not empty, so a reader must handle a config whose user list was never set. The
     * setter stores the given reference, so later changes to that list show through here.
     */
    private List<QNUser> userlist;
    private QNBuzzerMode buzzerMode = QNBuzzerMode.DEFAULT;
    private boolean closeMeasureFat;
    private boolean longTimeValid;
    private boolean babyCarryingModel;
    /**
     * A plain int with no range check, 0 until set.
     */
    private int qnAreaType;

    public List<QNUser> getUserlist() {
        return userlist;
    }

    public void setUserlist(List<QNUser> userlist) {
        this.userlist = userlist;
    }

    public QNBuzzerMode getBuzzerMode() {
        return buzzerMode;
    }

    public void setBuzzerMode(QNBuzzerMode buzzerMode) {
        this.buzzerMode = buzzerMode;
    }

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isLongTimeValid() {
        return longTimeValid;
    }

    public void setLongTimeValid(boolean longTimeValid) {
        this.longTimeValid = longTimeValid;
    }

    public boolean isBabyCarryingModel() {
        return babyCarryingModel;
    }

    public void setBabyCarryingModel(boolean babyCarryingModel) {
        this.babyCarryingModel = babyCarryingModel;
    }

    public int getQnAreaType() {
        return qnAreaType;
    }

    public void setQnAreaType(int qnAreaType) {
        this.qnAreaType = qnAreaType;
    }
}
