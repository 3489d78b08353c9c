/*
 * Holds one inbox message read from a JSON object. Each key is copied only when it is present and
 * non-null.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the affiliate's inbox. The selected flag lives on the device only.
 */
public class NotificationMessage {
    private int uid;
    private String messageTitle;
    private String messageText;
    /**
     * Kept as the server's raw text and not parsed here.
     */
    private String date;
    private boolean read;
    private boolean selected;

    /**
     * Absent or null keys leave uid at 0, the texts null and the message unread.
     */
    public NotificationMessage(JSONObject jo) throws JSONException {
        // getInt throws JSONException when the value cannot be read as an int, and that aborts the
        // whole constructor.
        if (jo.has("id") && !jo.isNull("id"))
            this.uid = jo.getInt("id");
        if (jo.has("titulo") && !jo.isNull("titulo"))
            this.messageTitle = jo.getString("titulo");
        if (jo.has("texto") && !jo.isNull("texto"))
            this.messageText = jo.getString("texto");
        if (jo.has("fecha") && !jo.isNull("fecha"))
            this.date = jo.getString("fecha");
        // Only the initial value comes from the server; setRead changes it locally.
        if (jo.has("leido") && !jo.isNull("leido"))
            this.read = jo.getBoolean("leido");
    }

    public int getUid() {
        return uid;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
