package sdk.core.impl.util;

import com.qn.device.bean.FileData;
import com.qn.device.out.QNUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a config file's JSON: app_id (required), package_names (comma-separated), update_time,
 * server_type, models [{internal_model, model}], res_encrypt and physique (booleans or 0/1).
 */
public final class FileDataParser {
    private FileDataParser() {
    }

    /**
     * @return the file's data, or null when the text is no config file
     */
    public static FileData parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            FileData data = new FileData();
            data.setAppId(object.getString("app_id"));
            data.setPackageNameArray(object.optString("package_names"));
            data.setUpdateTimeStamp(object.optLong("update_time"));
            data.setServerType(object.optInt("server_type"));
            JSONArray models = object.optJSONArray("models");
            for (int i = 0; models != null && i < models.length(); i++) {
                JSONObject model = models.getJSONObject(i);
                data.getModels().add(new FileData.ModelsBean(model.getString("internal_model"), model.getString("model")));
            }
            data.setResistanceEncrypt(object.has("res_encrypt") && QNUtils.getIntMaybeBoolean(object, "res_encrypt") == 1);
            data.setPhysiqueCalculation(object.has("physique") && QNUtils.getIntMaybeBoolean(object, "physique") == 1);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
