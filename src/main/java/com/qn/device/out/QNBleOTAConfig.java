package com.qn.device.out;

/**
 * The firmware a WSP or user-managed scale is to take on connecting.
 */
public class QNBleOTAConfig {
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
