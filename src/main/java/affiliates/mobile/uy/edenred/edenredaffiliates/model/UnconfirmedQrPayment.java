/*
 * Represents a QR payment awaiting confirmation, filled from a server JSON object and passed
 * between Android components as a Parcelable. There are two ways to build one: the public JSON
 * constructor, and the private Parcel constructor reached through CREATOR. writeToParcel and the
 * Parcel constructor must agree on field order and types, because a Parcel carries values without
 * names.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UnconfirmedQrPayment implements Parcelable {
    private int id;
    private String cabalAuthNumber;
    private String paymentDate;
    /**
     * Read with getDouble, unlike the string amounts in the settlement and transaction rows.
     */
    private double amount;
    private String product;
    private int checkoutNumber;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCabalAuthNumber() {
        return cabalAuthNumber;
    }

    public void setCabalAuthNumber(String cabalAuthNumber) {
        this.cabalAuthNumber = cabalAuthNumber;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getCheckoutNumber() {
        return checkoutNumber;
    }

    public void setCheckoutNumber(int checkoutNumber) {
        this.checkoutNumber = checkoutNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Absent or JSON-null keys leave strings null and numbers 0. A "monto" of 12.5 or "12.5" both
     * yield 12.5, because getDouble also parses numeric strings.
     */
    public UnconfirmedQrPayment(JSONObject jo) throws JSONException {
        if (jo.has("id") && !jo.isNull("id"))
            this.id = jo.getInt("id");
        if (jo.has("nroAutorizacionCabal") && !jo.isNull("nroAutorizacionCabal"))
            this.cabalAuthNumber = jo.getString("nroAutorizacionCabal");
        if (jo.has("fechaAlta") && !jo.isNull("fechaAlta"))
            this.paymentDate = jo.getString("fechaAlta");
        if (jo.has("monto") && !jo.isNull("monto"))
            this.amount = jo.getDouble("monto");
        if (jo.has("producto") && !jo.isNull("producto"))
            this.product = jo.getString("producto");
        if (jo.has("nroCajaComercio") && !jo.isNull("nroCajaComercio"))
            this.checkoutNumber = jo.getInt("nroCajaComercio");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is int, String, String, double, String, int. Reordering or adding a
        // field here without the same change in the Parcel constructor shifts every later read.
        parcel.writeInt(this.id);
        parcel.writeString(this.cabalAuthNumber);
        parcel.writeString(this.paymentDate);
        parcel.writeDouble(this.amount);
        parcel.writeString(this.product);
        parcel.writeInt(this.checkoutNumber);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel; newArray
     * returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<UnconfirmedQrPayment> CREATOR
            = new Parcelable.Creator<UnconfirmedQrPayment>() {
        public UnconfirmedQrPayment createFromParcel(Parcel in) {
            return new UnconfirmedQrPayment(in);
        }

        public UnconfirmedQrPayment[] newArray(int size) {
            return new UnconfirmedQrPayment[size];
        }
    };

    private UnconfirmedQrPayment(Parcel in) {
        this.id = in.readInt();
        this.cabalAuthNumber = in.readString();
        this.paymentDate = in.readString();
        this.amount = in.readDouble();
        this.product = in.readString();
        this.checkoutNumber = in.readInt();
    }
}
