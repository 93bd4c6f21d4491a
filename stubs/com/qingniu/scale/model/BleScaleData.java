package com.qingniu.scale.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the maker's body-composition calculator (not available). It computes from its
 * input with public formulas:
 * <ul>
 *   <li>BMI: weight / height(m)^2;</li>
 *   <li>body fat with a resistance (Sun et al. 2003, fat-free mass from height^2 / resistance):
 *       men -10.68 + 0.65 H^2/R + 0.26 W + 0.02 R, women -9.53 + 0.69 H^2/R + 0.17 W + 0.02 R;</li>
 *   <li>body fat without one (Deurenberg et al. 1991): 1.2 BMI + 0.23 age - 10.8 sex - 5.4;</li>
 *   <li>calculation type 8 (Asia) adds 3 points of body fat, as Asians carry more fat at the same
 *       BMI (Deurenberg et al. 1998).</li>
 * </ul>
 * The method, athlete type and protein adjustment are kept but change nothing here. The stand-in
 * scale sends its resistances unencrypted.
 */
public class BleScaleData implements Serializable {
    private static final double MIN_RESISTANCE = 100;
    private static final double MAX_RESISTANCE = 2000;

    private String mac;
    private double weight;
    private Date measureTime;
    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;
    private int heartRate;
    private int method;
    private double height;
    private int age;
    private int gender;
    private int athleteType;
    private int calculationType;
    private double bmi;
    private double bodyFatRate;

    /**
     * Computes the results for the user's height, age and gender.
     */
    public void init(int method, BleUser user, int calculationType) {
        this.method = method;
        this.height = user.getHeight();
        this.age = user.calcAge();
        this.gender = user.getGender();
        this.athleteType = user.getAthleteType();
        this.calculationType = calculationType;
        calculate(trueResistance50 > 0 ? trueResistance50 : resistance50);
    }

    /**
     * Computes the results from weight, height, age and gender alone.
     */
    public void initWithSecAthlete(int calculationType, int height, int age, int gender, int athleteType, double adjustProtein) {
        this.calculationType = calculationType;
        this.height = height;
        this.age = age;
        this.gender = gender;
        this.athleteType = athleteType;
        calculate(0);
    }

    public static double getAdjustProtein() {
        return 0d;
    }

    /**
     * Eight-electrode results: the hand-to-foot resistance at 20 kHz is the mean of the hands, the
     * trunk and the mean of the feet; with a previous measurement (a last weight above 0) the two
     * resistances are averaged. The connection type changes nothing here.
     */
    public void calcSpecialtyBodyDataFit(int typeInd, int height, int gender, int age, double weight,
                                         double rh20, double lh20, double t20, double rf20, double lf20,
                                         double rh100, double lh100, double t100, double rf100, double lf100,
                                         double lastWeight,
                                         double lastRh20, double lastLh20, double lastT20, double lastRf20, double lastLf20,
                                         double lastRh100, double lastLh100, double lastT100, double lastRf100, double lastLf100,
                                         double adjust, long timestamp, long lastTimestamp) {
        this.height = height;
        this.gender = gender;
        this.age = age;
        this.weight = weight;
        double resistance = (rh20 + lh20) / 2 + t20 + (rf20 + lf20) / 2;
        if (lastWeight > 0) {
            resistance = (resistance + (lastRh20 + lastLh20) / 2 + lastT20 + (lastRf20 + lastLf20) / 2) / 2;
        }
        calculate(resistance);
    }

    /**
     * @return the resistance, or 0 when it is out of the range a body shows or there is no weight
     */
    public double calcCalibrationPublicResistance(double weight, int resistance) {
        return weight > 0 && resistance >= MIN_RESISTANCE && resistance <= MAX_RESISTANCE ? resistance : 0;
    }

    /**
     * @return the resistance the scale measured: the stand-in scale sends it as it is
     */
    public double calcDecryptPublicResistance(double weight, int resistance) {
        return resistance;
    }

    private void calculate(double resistance) {
        if (height <= 0 || weight <= 0) {
            return;
        }
        double metres = height / 100;
        bmi = round1(weight / (metres * metres));
        double fat;
        if (resistance > 0) {
            double index = height * height / resistance;
            double fatFree = gender == 1
                    ? -10.68 + 0.65 * index + 0.26 * weight + 0.02 * resistance
                    : -9.53 + 0.69 * index + 0.17 * weight + 0.02 * resistance;
            fat = (weight - fatFree) / weight * 100;
        } else {
            fat = 1.2 * weight / (metres * metres) + 0.23 * age - 10.8 * gender - 5.4;
        }
        if (calculationType == 8) {
            fat += 3;
        }
        bodyFatRate = round1(Math.max(3, Math.min(75, fat)));
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyFatRate() {
        return bodyFatRate;
    }
}
