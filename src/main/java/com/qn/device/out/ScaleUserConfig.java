/*
 * Base holder shared by QNWspConfig and QNUserScaleConfig, with plain getters and setters and no
 * validation. The ranges and key length named in its doc are up to the caller to keep, since
 * nothing here enforces them.
 */
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * What connecting a WSP or user-managed scale takes: the user and whether it visits, registers
 * (with a secret from 1 to 9999) or changes (an index from 1 to 8), the slots to delete, Wi-Fi
 * set-up with its firmware address and 16-character encryption key, and firmware to send.
 */
abstract class ScaleUserConfig {
    /**
     * These three are separate flags, and nothing here stops more than one from being true at the
     * same time.
     */
    private boolean visitor;
    private boolean change;
    private boolean regist;
    private QNUser curUser;
    private QNBleOTAConfig otaConfig;
    private boolean readSN;
    private boolean delayScreenOff;
    /**
     * Starts as an empty list so callers can add slot numbers without a null check. setDeleteUsers
     * can still replace it with null, and the getter returns the live list, so changes made
     * through it alter this config.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    /**
     * Null until set. QNWiFiConfig's own check methods tell whether its parts were given.
     */
    private QNWiFiConfig wifiConfig;
    private String otaUrl;
    /**
     * Stored as given, with no length check on set.
     */
    private String encryption;

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }
}
