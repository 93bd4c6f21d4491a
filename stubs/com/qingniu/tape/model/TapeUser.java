package com.qingniu.tape.model;

/**
 * Stand-in for the maker's tape library (not available): the ruler to connect and whom it
 * measures.
 */
public class TapeUser {
    private String userId;
    private String mac;
    private String internalModel;
    private String bluetoothName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getInternalModel() {
        return internalModel;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
