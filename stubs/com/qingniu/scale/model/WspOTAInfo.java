package com.qingniu.scale.model;

/**
 * Stand-in for the maker's scale library (not available): the firmware a WSP scale is to take.
 */
public class WspOTAInfo {
    private String otaData;
    private String otaVer;

    public String getOTAData() {
        return otaData;
    }

    public void setOTAData(String otaData) {
        this.otaData = otaData;
    }

    public String getOTAVer() {
        return otaVer;
    }

    public void setOTAVer(String otaVer) {
        this.otaVer = otaVer;
    }
}
