/*
 * Wraps the server reply to a QR payment confirmation: an int error code, an error description and
 * a "retorno" string. Each key is read only when present and not JSON null, so an absent code
 * reads as 0 and absent strings as null. Callers cannot tell a missing code from one actually sent
 * as 0.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response;

import org.json.JSONException;
import org.json.JSONObject;

public class QrPaymentConfirmationResponse {
    private int errorCode;
    private String errorDesc;
    private String response;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public QrPaymentConfirmationResponse (JSONObject jo) throws JSONException {
        if (jo.has("codError") && !jo.isNull("codError"))
            this.errorCode = jo.getInt("codError");
        if (jo.has("descError") && !jo.isNull("descError"))
            this.errorDesc = jo.getString("descError");
        if (jo.has("retorno") && !jo.isNull("retorno"))
            this.response = jo.getString("retorno");
    }
}
