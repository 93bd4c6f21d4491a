/*
 * Adds WSP-only options on top of the shared user config without checking any of them. The
 * switches start false and the strings start null.
 */
package com.qn.device.out;

/**
 * How to connect a WSP dual-mode scale: what ScaleUserConfig holds, and the display switches, the
 * bow location and the data address.
 */
public class QNWspConfig extends ScaleUserConfig {
    /**
     * Each switch is a plain flag. Whatever sends the config decides what false means on the
     * scale.
     */
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    /**
     * Longitude and latitude are kept as strings rather than numbers and are neither parsed nor
     * range-checked here.
     */
    private String longitude;
    private String latitude;
    private String dataUrl;

    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public boolean isBleTransfer() {
        return bleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }
}
