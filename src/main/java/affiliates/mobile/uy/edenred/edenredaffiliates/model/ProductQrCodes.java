package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One checkout of a branch for a product, with its QR codes.
 */
public class ProductQrCodes {
    private int checkoutId;
    private String name;
    private List<QrCode> qrCodes = new ArrayList<>();

    public ProductQrCodes(int checkoutId, String name) {
        this.checkoutId = checkoutId;
        this.name = name;
    }

    /**
     * Absent or null keys leave checkoutId at 0, the name null and no QR codes.
     */
    public ProductQrCodes(JSONObject jo) throws JSONException {
        if (jo.has("nroCaja") && !jo.isNull("nroCaja"))
            this.checkoutId = jo.getInt("nroCaja");
        if (jo.has("nombre") && !jo.isNull("nombre"))
            this.name = jo.getString("nombre");
        if (jo.has("codigosQR") && !jo.isNull("codigosQR")) {
            JSONArray ja = jo.getJSONArray("codigosQR");
            for (int i = 0; i < ja.length(); i++) {
                this.qrCodes.add(new QrCode(ja.getJSONObject(i)));
            }
        }
    }

    public int getCheckoutId() {
        return checkoutId;
    }

    public List<QrCode> getQrCodes() {
        return qrCodes;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Equal when the checkout id matches, so a probe holding only the id finds its entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return checkoutId == ((ProductQrCodes) o).checkoutId;
    }

    @Override
    public int hashCode() {
        return checkoutId;
    }
}
