/*
 * Models the signed-in user in two ways: the empty constructor builds a user through setters, and
 * the JSON constructor reads the server's answer. In the JSON constructor each key is applied only
 * when present and non-null. The affiliates list is never null and keeps the array's order. The
 * unread count has only a getter, so it can be set only from JSON.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The signed-in user. The editable fields use the keys that ServerUtils.updateUser sends, and the
 * birth date travels in DateHelper's string form.
 */
public class User {
    private int userId;
    private String fullName;
    private String email;
    private String address;
    private String phoneNumber;
    private Date birthDate;
    /**
     * Created with the object, so getAffiliates is never null even without "afiliados". The getter
     * returns this same list, so callers that change it change the user.
     */
    private List<Affiliate> affiliates = new ArrayList<>();
    private int unreadMessagesCount;

    /**
     * Leaves every field at its default except the empty affiliates list.
     */
    public User() {
    }

    /**
     * Absent or null keys leave the matching field at its default. A birth date that does not
     * parse stays null.
     */
    public User(JSONObject jo) throws JSONException {
        if (jo.has("idUsuario") && !jo.isNull("idUsuario"))
            this.userId = jo.getInt("idUsuario");
        if (jo.has("nombreCompleto") && !jo.isNull("nombreCompleto"))
            this.fullName = jo.getString("nombreCompleto");
        if (jo.has("email") && !jo.isNull("email"))
            this.email = jo.getString("email");
        if (jo.has("direccion") && !jo.isNull("direccion"))
            this.address = jo.getString("direccion");
        if (jo.has("telefono") && !jo.isNull("telefono"))
            this.phoneNumber = jo.getString("telefono");
        if (jo.has("fechaNacimiento") && !jo.isNull("fechaNacimiento"))
            this.birthDate = DateHelper.dateFromString(jo.getString("fechaNacimiento"));
        if (jo.has("cantidadMensajesNoLeidos") && !jo.isNull("cantidadMensajesNoLeidos"))
            this.unreadMessagesCount = jo.getInt("cantidadMensajesNoLeidos");
        if (jo.has("afiliados") && !jo.isNull("afiliados")) {
            JSONArray ja = jo.getJSONArray("afiliados");
            for (int i = 0; i < ja.length(); i++) {
                // Each array element must be a JSON object; anything else throws JSONException and
                // aborts the whole constructor.
                this.affiliates.add(new Affiliate(ja.getJSONObject(i)));
            }
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public List<Affiliate> getAffiliates() {
        return affiliates;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }
}
