/*
 * Holds the iOS entry of the version info, with the same three string fields and the same parsing
 * as VersionsAndroid. Absent or JSON-null keys leave fields null.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionsIos {
    private String min;
    private String max;
    private String updateUrl;

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * Versions builds this from its "ios" child. min and max are not parsed into numbers, so
     * ordering them is left to the caller.
     */
    public VersionsIos(JSONObject jo) throws JSONException {
        if (jo.has("min") && !jo.isNull("min"))
            this.min = jo.getString("min");
        if (jo.has("max") && !jo.isNull("max"))
            this.max = jo.getString("max");
        if (jo.has("updateUrl") && !jo.isNull("updateUrl"))
            this.updateUrl = jo.getString("updateUrl");
    }
}
