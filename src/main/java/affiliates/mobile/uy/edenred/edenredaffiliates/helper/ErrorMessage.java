/*
 * Carries a single error message text, built either from a JSON object's "message" field or from a
 * Parcel, and written back to a Parcel as that one string.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage implements Parcelable {

    private String message;

    public ErrorMessage() {
    }

    public ErrorMessage(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when "message" is absent, so construction fails instead
        // of leaving the message null.
        setMessage(jsonObject.getString("message"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly one string, which the Parcel constructor reads back in the same order;
        // adding a field means changing both sides.
        dest.writeString(getMessage());
    }

    protected ErrorMessage(Parcel in) {
        setMessage(in.readString());
    }

    public static final Creator<ErrorMessage> CREATOR = new Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel in) {
            return new ErrorMessage(in);
        }

        @Override
        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
