/*
 * Holds the image text of one QR code; it is null when the key is absent or null.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A QR code image, as Base64 PNG text.
 */
public class QrCode {
    private String image;

    public QrCode(JSONObject jo) throws JSONException {
        if (jo.has("imagen") && !jo.isNull("imagen"))
            this.image = jo.getString("imagen");
    }

    public String getImage() {
        return image;
    }
}
