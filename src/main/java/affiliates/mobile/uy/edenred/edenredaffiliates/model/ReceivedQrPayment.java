package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A QR payment the affiliate has received.
 */
public class ReceivedQrPayment {
    private String paymentDate;
    private String product;
    private double amount;

    /**
     * Absent or null keys keep the defaults: null strings and a zero amount.
     */
    public ReceivedQrPayment(JSONObject jo) throws JSONException {
        if (jo.has("fechaAlta") && !jo.isNull("fechaAlta"))
            this.paymentDate = jo.getString("fechaAlta");
        if (jo.has("producto") && !jo.isNull("producto"))
            this.product = jo.getString("producto");
        if (jo.has("monto") && !jo.isNull("monto"))
            this.amount = jo.getDouble("monto");
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getProduct() {
        return product;
    }

    public double getAmount() {
        return amount;
    }
}
