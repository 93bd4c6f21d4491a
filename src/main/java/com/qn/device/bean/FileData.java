/*
 * Holds the values read from a config file: the app id, the licensed package names as one
 * comma-separated string, an update timestamp, a server type, a list of licensed models and two
 * feature switches. Each scalar value has a plain getter and setter. The model list has no setter,
 * so it is filled by adding to the list that getModels returns.
 */
package com.qn.device.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed config file.
 */
public class FileData {
    private String appId;
    private String packageNameArray;
    private long updateTimeStamp;
    /**
     * Stays 0 until setServerType is called, which the getter's comment reads as checking with the
     * vendor cloud.
     */
    private int serverType;
    /**
     * Final and created empty, so getModels never returns null; the getter hands out this list
     * itself, so entries added through it are kept here.
     */
    private final List<ModelsBean> models = new ArrayList<>();
    /**
     * Both switches stay false until their setters are called.
     */
    private boolean resistanceEncrypt;
    private boolean physiqueCalculation;

    /**
     * A licensed model: the internal model id and the model's name.
     */
    public static class ModelsBean {
        private final String internalModel;
        private final String model;

        public ModelsBean(String internalModel, String model) {
            this.internalModel = internalModel;
            this.model = model;
        }

        public String getInternalModel() {
            return internalModel;
        }

        public String getModel() {
            return model;
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return the licensed package names as the file gives them, comma-separated
     */
    public String getPackageNameArray() {
        return packageNameArray;
    }

    public void setPackageNameArray(String packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    /**
     * @return 0 when the file is to be checked with the vendor cloud, 1 when not
     */
    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    public boolean isResistanceEncrypt() {
        return resistanceEncrypt;
    }

    public void setResistanceEncrypt(boolean resistanceEncrypt) {
        this.resistanceEncrypt = resistanceEncrypt;
    }

    public boolean isPhysiqueCalculation() {
        return physiqueCalculation;
    }

    public void setPhysiqueCalculation(boolean physiqueCalculation) {
        this.physiqueCalculation = physiqueCalculation;
    }
}
