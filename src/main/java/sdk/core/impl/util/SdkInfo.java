package sdk.core.impl.util;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * What the accepted config file says, and the vendor cloud's address.
 */
public final class SdkInfo {
    public static volatile String appId = "";
    public static volatile long updateTimeStamp;
    public static volatile List<FileData.ModelsBean> modelList = new ArrayList<>();
    /** The file format flag; no file sets it yet. */
    public static volatile int fmf;
    public static volatile boolean resistanceEncrypt;
    public static volatile boolean physiqueCalculation;
    /**
     * The vendor cloud's base address, such as "https://cloud.example.com". It is a setting with no
     * default host: until it is set, nothing is requested.
     */
    public static volatile String serverUrl;

    private SdkInfo() {
    }

    public static void setFileData(FileData fileData) {
        appId = fileData.getAppId();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        modelList = new ArrayList<>(fileData.getModels());
        resistanceEncrypt = fileData.isResistanceEncrypt();
        physiqueCalculation = fileData.isPhysiqueCalculation();
    }

    public static boolean isResistanceEncryptEnabled() {
        return resistanceEncrypt;
    }
}
