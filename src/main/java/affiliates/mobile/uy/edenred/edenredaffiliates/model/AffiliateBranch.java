/*
 * Models a branch as a numeric uid plus one name-or-address string, built either directly or from
 * a JSON object. Identity rests on uid alone: equals and hashCode ignore the text, while toString
 * returns only the text, so a list of branches shows names but compares by id.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AffiliateBranch {
    private int uid;
    private String nameOrAddress;

    public AffiliateBranch(int uid, String nameOrAddress) {
        this.uid = uid;
        this.nameOrAddress = nameOrAddress;
    }

    /**
     * Reads "id" into uid and "nombreDireccion" into the text; a key that is absent or JSON null
     * leaves uid at 0 or the text at null.
     */
    public AffiliateBranch(JSONObject jo) throws JSONException {
        if (jo.has("id") && !jo.isNull("id")) {
            this.uid = jo.getInt("id");
        }
        if (jo.has("nombreDireccion") && !jo.isNull("nombreDireccion")) {
            this.nameOrAddress = jo.getString("nombreDireccion");
        }
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNameOrAddress() {
        return nameOrAddress;
    }

    public void setNameOrAddress(String nameOrAddress) {
        this.nameOrAddress = nameOrAddress;
    }

    @Override
    public String toString() {
        // Null when the JSON had no usable "nombreDireccion", so anything that displays this value
        // gets null.
        return this.nameOrAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AffiliateBranch that = (AffiliateBranch) o;

        // Only uid is compared, so branches 5/"Centro" and 5/"Norte" are equal.
        if (uid != that.uid) return false;

        return true;
    }

    /**
     * Equal branches share their uid, so it is the hash as well.
     */
    @Override
    public int hashCode() {
        return uid;
    }
}
