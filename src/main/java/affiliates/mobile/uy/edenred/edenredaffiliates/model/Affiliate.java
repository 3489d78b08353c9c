package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One affiliate (merchant) the user can act for. Parcelable, since lists of it travel in bundles.
 */
public class Affiliate implements Parcelable {
    private int uid;
    private String name;
    private String businessName;

    /**
     * Absent or null keys leave uid at 0 and the names null.
     */
    public Affiliate(JSONObject jo) throws JSONException {
        if (jo.has("nroComercio") && !jo.isNull("nroComercio"))
            this.uid = jo.getInt("nroComercio");
        if (jo.has("nombre") && !jo.isNull("nombre"))
            this.name = jo.getString("nombre");
        if (jo.has("razonSocial") && !jo.isNull("razonSocial"))
            this.businessName = jo.getString("razonSocial");
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getBusinessName() {
        return businessName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.uid);
        parcel.writeString(this.name);
        parcel.writeString(this.businessName);
    }

    public static final Parcelable.Creator<Affiliate> CREATOR = new Parcelable.Creator<Affiliate>() {
        public Affiliate createFromParcel(Parcel in) {
            return new Affiliate(in);
        }

        public Affiliate[] newArray(int size) {
            return new Affiliate[size];
        }
    };

    private Affiliate(Parcel in) {
        this.uid = in.readInt();
        this.name = in.readString();
        this.businessName = in.readString();
    }
}
