/*
 * Holds the raw values of a measurement a scale stored, with the user and device it belongs to.
 * generateScaleData rebuilds a BleScaleData from them and computes the results for that user.
 * DataEventReceiver fills these objects from stored-data broadcasts.
 */
package com.qn.device.out;

import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;

import java.util.Date;

/**
 * A measurement the scale stored while no phone was near; generateScaleData computes its results
 * for the user.
 */
public class QNScaleStoreData {
    private QNUser user;
    private QNBleDevice bleDevice;
    private double weight;
    private int innerResistance50;
    private int innerResistance500;
    private int heartRate;
    private int category;
    private Date measureTime;
    /**
     * A value of 1 treats the measurement as from a user-managed scale even when the device type
     * is not 140.
     */
    private int userScaleFlag;

    /**
     * @return the results for the user, or null without a user of a valid gender or a device
     */
    public QNScaleData generateScaleData() {
        // Results need both a user and a device, so either one missing gives null.
        if (user == null || bleDevice == null) {
            return null;
        }
        // The user is passed both as receiver and argument. The result is null when toBleUser
        // rejects the user, for example one of no valid gender.
        BleUser bleUser = user.toBleUser(user, bleDevice.isUserScale() || userScaleFlag == 1);
        if (bleUser == null) {
            return null;
        }
        // A fresh object on each call, so calling again recomputes from the raw values and shares
        // nothing with an earlier result.
        BleScaleData data = new BleScaleData();
        data.setMac(bleDevice.getMac());
        data.setWeight(weight);
        data.setResistance50(innerResistance50);
        data.setResistance500(innerResistance500);
        data.setHeartRate(heartRate);
        data.setMeasureTime(measureTime);
        // As for a live measurement, init runs before the conversion, with the measure method that
        // ScaleHelper picks for this user and device.
        data.init(new ScaleHelper().getMeasureMethod(user, bleDevice), bleUser, 0);
        return new QNScaleData().convertData(bleDevice, data, user);
    }

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public QNBleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setInnerResistance50(int innerResistance50) {
        this.innerResistance50 = innerResistance50;
    }

    public void setInnerResistance500(int innerResistance500) {
        this.innerResistance500 = innerResistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setUserScaleFlag(int userScaleFlag) {
        this.userScaleFlag = userScaleFlag;
    }
}
