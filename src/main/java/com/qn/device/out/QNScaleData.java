package com.qn.device.out;

import com.qingniu.scale.model.BleScaleData;

import java.util.Date;

/**
 * The results of a measurement: weight, BMI, body fat, heart rate and resistances, with the time,
 * the device and the user.
 */
public class QNScaleData {
    private QNBleDevice bleDevice;
    private QNUser user;
    private double weight;
    private double bmi;
    private double bodyFatRate;
    private int heartRate;
    private int resistance50;
    private int resistance500;
    private Date measureTime;
    private String cur_origin_resistances;

    /**
     * Takes the calculator's results for the device and user.
     *
     * @return this data
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        this.bleDevice = device;
        this.user = user;
        return convertDataWithPhysiqueCalculation(data);
    }

    /**
     * Takes the calculator's results alone, as the physique estimate gives them.
     *
     * @return this data
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData data) {
        weight = data.getWeight();
        bmi = data.getBmi();
        bodyFatRate = data.getBodyFatRate();
        heartRate = data.getHeartRate();
        resistance50 = data.getResistance50();
        resistance500 = data.getResistance500();
        measureTime = data.getMeasureTime();
        return this;
    }

    public QNBleDevice getBleDevice() {
        return bleDevice;
    }

    public QNUser getUser() {
        return user;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyFatRate() {
        return bodyFatRate;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    /**
     * @return an eight-electrode measurement's resistances: LH, RH, LF, RF, T at 20 kHz, the same
     *         at 100 kHz, then the weight, comma-separated
     */
    public String getCur_origin_resistances() {
        return cur_origin_resistances;
    }

    public void setCur_origin_resistances(String cur_origin_resistances) {
        this.cur_origin_resistances = cur_origin_resistances;
    }
}
