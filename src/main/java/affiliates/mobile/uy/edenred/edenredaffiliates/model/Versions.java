/*
 * Parses platform version info from a JSON object shaped as {"versions": {"ios": {...}, "android":
 * {...}}}, handing each child to VersionsIos or VersionsAndroid. A missing "versions" key, or a
 * missing platform child, leaves the matching field null, so callers must null-check both getters.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Versions {
    private VersionsIos ios;
    private VersionsAndroid android;

    public VersionsIos getIos() {
        return ios;
    }

    public void setIos(VersionsIos ios) {
        this.ios = ios;
    }

    public VersionsAndroid getAndroid() {
        return android;
    }

    public void setAndroid(VersionsAndroid android) {
        this.android = android;
    }

    public Versions(JSONObject jo) throws JSONException {
        if (jo.has("versions") && !jo.isNull("versions")) {
            if (jo.getJSONObject("versions").has("ios") && !jo.getJSONObject("versions").isNull("ios")) {
                // getJSONObject throws JSONException if the child is present but is not an object.
                this.ios = new VersionsIos(jo.getJSONObject("versions").getJSONObject("ios"));
            }
            if (jo.getJSONObject("versions").has("android") && !jo.getJSONObject("versions").isNull("android")) {
                this.android = new VersionsAndroid(jo.getJSONObject("versions").getJSONObject("android"));
            }
        }
    }
}
