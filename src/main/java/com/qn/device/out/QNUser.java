package com.qn.device.out;

import com.qingniu.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * A user of a scale. A fresh user has fat measurement and the indicator display on. The selfhood
 * is an algorithm the app chooses for the user; 0 (the default) chooses none.
 */
public class QNUser {
    private String userId;
    private int height;
    private String gender;
    private Date birthDay;
    private int athleteType;
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    private int index;
    private int secret;
    private QNIndicateConfig indicateConfig;
    private int selfhood;
    private boolean adjustBodyAge;
    private boolean measureFat = true;
    private boolean indicateDis = true;

    /**
     * Sets what buildUser checked.
     *
     * @return this user
     */
    public QNUser build(String userId, int height, String gender, Date birthDay, int athleteType, UserShape userShape,
                        UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /**
     * The user as a scale service takes it: gender 1 for "male", 0 for "female"; on a user-managed
     * scale with its index and secret as slot and key.
     *
     * @return the scale's user, or null for a gender other than "male" or "female"
     */
    public BleUser toBleUser(QNUser user, boolean isUserScale) {
        if (!"male".equals(user.gender) && !"female".equals(user.gender)) {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender("male".equals(user.gender) ? 1 : 0);
        bleUser.setBirthday(user.birthDay);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        if (isUserScale) {
            bleUser.setUserIndex(user.index);
            bleUser.setUserKey(user.secret);
        }
        return bleUser;
    }

    /**
     * Takes a scale's user: height, gender, birthday, athlete type, slot and key.
     */
    public void setFromBleUser(BleUser bleUser) {
        userId = bleUser.getUserId();
        height = bleUser.getHeight();
        gender = bleUser.getGender() == 1 ? "male" : "female";
        birthDay = bleUser.getBirthday();
        athleteType = bleUser.getAthleteType();
        index = bleUser.getUserIndex();
        secret = bleUser.getUserKey();
    }

    public boolean isSelfhoodValid() {
        return selfhood > 0;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        return secret;
    }

    public QNIndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public int getSelfhood() {
        return selfhood;
    }

    public void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    public boolean isAdjustBodyAge() {
        return adjustBodyAge;
    }

    public void setAdjustBodyAge(boolean adjustBodyAge) {
        this.adjustBodyAge = adjustBodyAge;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }

    public boolean isIndicateDis() {
        return indicateDis;
    }

    public void setIndicateDis(boolean indicateDis) {
        this.indicateDis = indicateDis;
    }
}
