/*
 * Wraps the app's REST calls to the server over HttpURLConnection. Each public method builds a
 * path and, where needed, a JSON body, sends it through get or post, and turns the reply into a
 * model object or an exception. A request goes from getHttpURLConnection (URL, headers, body) to
 * connect (status and stream) to a ServerResponse, whose body is read lazily. A 2xx status counts
 * as success; on failure most methods turn a 401 carrying the token-expired code into
 * TokenExpiredException, and every other failure into a ServerException built from the error body.
 * Authenticated requests take their token, and several paths their affiliate id, from
 * SessionHelper's session for the weakly held Context.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateBranch;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateProduct;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.NotificationMessage;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.ProductQrCodes;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.ReceivedQrPayment;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.UnconfirmedQrPayment;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.User;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Versions;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.NotificationMessagesResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.QrPaymentConfirmationResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.SettlementsResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.TransactionsResponse;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles communication with the server
 */
public class ServerUtils {
    private static final String TAG = "ServerUtils";
    private static final String errorCodeKey = "codigo";
    /**
     * Compared with the integer in the error body's codigo field (idError in the password and
     * message-inbox methods) on a 401, to raise TokenExpiredException instead of a plain
     * ServerException.
     */
    private static final int tokenExpiredErrorCode = -3;
    /**
     * Compared with codigo only by updateToken, and only on a 400, to raise
     * InvalidRefreshTokenException.
     */
    private static final int invalidRefreshTokenErrorCode = -4;
    /**
     * Held weakly so this helper does not keep the Context from being collected; context.get() can
     * return null once it has been, and that null is what reaches SessionHelper.getSession.
     */
    private final WeakReference <Context> context;

    public ServerUtils(Context context) {
        this.context = new WeakReference <>(context);
    }

    /**
     * Posts the credentials and builds a Session from the token fields of the reply. Every non-2xx
     * status becomes a ServerException; unlike most methods here, login does not look for the
     * token-expired code.
     */
    public Session login(String username, String password) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("identificador", username);
        body.put("password", password);

        // mustAuthenticate is true, so if SessionHelper already holds a session, its token is sent
        // as the Authorization header along with the credentials.
        ServerResponse response = post ("v1/auth/login", body, true);
        Log.i (TAG, "Login Result: " + response.statusCode);

        if (!response.success())
        {
            Log.e(TAG, "Login Error: " + response.statusCode);
            throw new ServerException(response);
        }

        Log.i (TAG, "Success!");
        JSONObject jsonResponse = response.response();

        Log.i(TAG, "Login JSON Response received");
        return sessionFromResponse(jsonResponse);
    }

    /**
     * Copies token and refreshToken into a new Session only when the reply has those keys; a
     * missing key leaves that field as Session's default rather than failing.
     */
    private Session sessionFromResponse(JSONObject json) throws JSONException {
      Session session = new Session();
        if (json.has("token"))
        {
            Log.i(TAG, "LOGIN Token received");
            session.setToken(json.getString("token"));
        }
        if (json.has("refreshToken"))
        {
            Log.i(TAG, "LOGIN RefreshToken received");
            session.setRefreshToken(json.getString("refreshToken"));
        }

        return session;
    }

    /**
     * Exchanges a refresh token for a new access token and returns it, or returns an empty string
     * when a 2xx reply has no token key. The caller is responsible for storing the returned token.
     */
    public String updateToken (String refreshToken) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("refreshToken", refreshToken);

        Log.i (TAG, "UpdateToken POST");
        // Sent without authentication, so no Authorization header is added; the refresh token in
        // the body is the only credential sent.
        ServerResponse response = post ("v1/auth/refresh", body, false);
        Log.i (TAG, "UpdateToken Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "UpdateToken JSON Response received");

            if (jsonResponse.has("token")) {
                Log.i (TAG, "New Token received");
                return jsonResponse.getString("token");
            }

            // A successful reply with no token key yields "" rather than an exception, so callers
            // have to check for the empty string.
            return "";
        }
        else
        {
            // This check uses 400, not 401. response() caches the parsed body, so reading it three
            // times here and once more in the ServerException constructor parses the error stream
            // only once.
            if (response.statusCode == 400 && response.response().has("codigo") && response.response().getInt("codigo") == invalidRefreshTokenErrorCode)
            {
                throw new InvalidRefreshTokenException();
            }

            Log.e (TAG, "UpdateToken Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Registers the push token for the current user through an authenticated post. It returns true
     * on success and raises TokenExpiredException on a 401 whose codigo matches.
     */
    public boolean updatePushToken (String pushToken) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("pushToken", pushToken);

        Log.i (TAG, "UpdatePushToken POST Parameters: " + body);
        ServerResponse response = post ("v1/usuario/pushtoken", body, true);
        Log.i (TAG, "UpdatePushToken Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            // The success body is never read, so it is closed here to release the stream.
            response.close();
            return true;
        }
        else
        {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode)
            {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "UpdatePushToken Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Removes a push token through an authenticated post. There is no token-expired check, so
     * every failure, a 401 included, comes back as ServerException.
     */
    public boolean deletePushToken (String pushToken) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("pushToken", pushToken);

        Log.i (TAG, "DeletePushToken POST Parameters: " + body);
        ServerResponse response = post ("v1/usuario/borrarpushtoken", body, true);
        Log.i (TAG, "DeletePushToken Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            response.close();
            return true;
        }
        else
        {
            Log.e (TAG, "DeletePushToken Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches the version record for the app identifier fixed in the path and wraps it in
     * Versions.
     */
    public Versions getVersions () throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/Usuario/version/EUY_AppAfiliado");
        Log.i (TAG, "Get Versions Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getVersions JSON Response: " + jsonResponse);
            return new Versions(jsonResponse);
        }
        else {
            // The codigo check is nested here, but it behaves like the one-line checks elsewhere:
            // only a 401 whose codigo equals tokenExpiredErrorCode raises TokenExpiredException.
            if (response.statusCode == 401 && response.response().has("codigo")) {
                Log.i(TAG, "getVersions Error JSON Response: " + response.response());
                if (response.response().getInt("codigo") == tokenExpiredErrorCode) {
                    Log.i(TAG, "Must refresh token");
                    throw new TokenExpiredException();
                }
            }

            Log.e (TAG, "getVersions Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Reads the current user's profile through an authenticated GET and builds a User from the
     * JSON object.
     */
    public User getUser () throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/usuario");
        Log.i (TAG, "Get User Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "GetUser JSON Response: " + jsonResponse);
            return new User(jsonResponse);
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo")) {
                Log.i(TAG, "GetUser Error JSON Response: " + response.response());
                if (response.response().getInt("codigo") == tokenExpiredErrorCode) {
                    Log.i(TAG, "Must refresh token");
                    throw new TokenExpiredException();
                }
            }

            Log.e (TAG, "GetUser Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Sends the editable profile fields as a JSON object. It returns true on a 2xx reply, and
     * otherwise raises TokenExpiredException or ServerException.
     */
    public Boolean updateUser(User user) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("nombreCompleto", user.getFullName());
        body.put("email", user.getEmail());
        body.put("direccion", user.getAddress());
        body.put("telefono", user.getPhoneNumber());
        // The birth date goes through DateHelper.stringDate, so the server receives it in whatever
        // text form that helper produces.
        body.put("fechaNacimiento", DateHelper.stringDate(user.getBirthDate()));

        // The two-argument post always authenticates.
        ServerResponse response = post ("v1/usuario", body);

        Log.i(TAG, "UpdateUser Result: " + response.statusCode);

        if (response.success())
        {
            // Logging the body reads the stream to its end, and readIt closes it, so no separate
            // close() call is needed on this path.
            Log.i(TAG, "UpdateUser Response Body: " + response.response());
            return true;
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode)
            {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e(TAG, "UpdateUser Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Sends the old password and the new one twice; any check that the two new values match is
     * left to the server. It returns true on success.
     */
    public Boolean updateUserPassword(String oldPassword, String newPassword, String repeatNewPassword) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("passwordAnterior", oldPassword);
        body.put("passwordNuevo", newPassword);
        body.put("repPasswordNuevo", repeatNewPassword);

        ServerResponse response = post ("v1/usuario/password", body);
        Log.i(TAG, "UpdateUserPassword Result: " + response.statusCode);

        if (response.success())
        {
            response.close();
            return true;
        }
        else {
            // This method and the message-inbox methods look for the token-expired code under
            // idError, not codigo.
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode)
            {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e(TAG, "UpdateUserPassword Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches one page of inbox messages. For page 2 and pageSize 20, the path is
     * v1/bandejamensajes/afiliado/2/20. The result pairs the parsed messages with the inbox's
     * unread count.
     */
    public NotificationMessagesResponse getMessages(int page, int pageSize) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/bandejamensajes/afiliado/" + page + "/" + pageSize);
        Log.i (TAG, "getMessages Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getMessages JSON Response: " + jsonResponse);

            // Each element of paginaMensajes is turned into a NotificationMessage, in the order
            // the server sent them.
            JSONArray pageMessagesJsonArray = jsonResponse.optJSONArray("paginaMensajes");
            List<NotificationMessage> notificationMessages = new ArrayList<>();
            for (int i = 0; i< pageMessagesJsonArray.length(); i++) {
                JSONObject notificationMessageJson = pageMessagesJsonArray.getJSONObject(i);
                notificationMessages.add(new NotificationMessage(notificationMessageJson));
            }

            NotificationMessagesResponse messages = new NotificationMessagesResponse();
            // The unread count comes from the same reply as the page, so it describes the whole
            // inbox at the time of this call.
            messages.setUnreadCount(jsonResponse.getInt("cantidadMensajesNoLeidosBandeja"));
            messages.setNotificationMessages(notificationMessages);
            return messages;
        }
        else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "getMessages Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches a single message by id; the id is the last path segment.
     */
    public NotificationMessage getMessageDetail(int messageId) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/bandejamensajes/afiliado/" + messageId);
        Log.i (TAG, "getMessageDetail Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getMessageDetail JSON Response: " + jsonResponse);
            return new NotificationMessage(jsonResponse);
        }
        else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "getMessageDetail Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Marks several messages read or unread in one call. For ids [3, 5] and isRead true, the body
     * is {"leidoONoLeido":true,"idsMensajes":[3,5]}. An empty list sends an empty array.
     */
    public boolean setNotificationMessagesRead(List<Integer> messageIds, boolean isRead) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("leidoONoLeido", isRead);

        JSONArray ids = new JSONArray();
        for(int i = 0; i < messageIds.size(); i++) {
            ids.put(messageIds.get(i));
        }
        body.put("idsMensajes", ids);

        Log.i(TAG, "setNotificationMessageRead Params: " + body);

        ServerResponse response = post ("v1/bandejamensajes/afiliado/marcarleido", body);
        Log.i (TAG, "setNotificationMessageRead Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            response.close();
            return true;
        }
        else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "setNotificationMessageRead Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Same body shape as setNotificationMessagesRead without the flag, posted to the delete
     * endpoint. It returns true on success.
     */
    public boolean deleteNotificationMessages(List<Integer> messageIds) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();

        JSONArray ids = new JSONArray();
        for(int i = 0; i < messageIds.size(); i++) {
            ids.put(messageIds.get(i));
        }
        body.put("idsMensajes", ids);

        Log.i(TAG, "deleteNotificationMessage Params: " + body);

        ServerResponse response = post ("v1/bandejamensajes/afiliado/marcareliminado", body);
        Log.i (TAG, "deleteNotificationMessage Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            response.close();
            return true;
        }
        else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "deleteNotificationMessage Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Reads only the unread counter, from the cantNoLeidos key of the reply.
     */
    public int getNotificationMessagesUnreadCount() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/bandejamensajes/afiliado/cantnoleidos");
        Log.i (TAG, "getNotificationMessagesUnreadCount Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getNotificationMessagesUnreadCount JSON Response: " + jsonResponse);
            return jsonResponse.getInt("cantNoLeidos");
        }
        else {
            if (response.statusCode == 401 && response.response().has("idError") && response.response().getInt("idError") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "getNotificationMessagesUnreadCount Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Lists the branches of the session's affiliate. The success body is a JSON array, read with
     * arrayResponse. The error body is read as an object through response(), which the token check
     * needs.
     */
    public List<AffiliateBranch> getAffiliateBranches() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/afiliadosucursal/" + SessionHelper.getSession(context.get()).getAffiliateId());
        Log.i (TAG, "getAffiliateBranches Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONArray jsonResponse = response.arrayResponse();

            Log.i(TAG, "getAffiliateBranches JSON Response: " + jsonResponse);

            List<AffiliateBranch> branches = new ArrayList<>();
            // An empty array gives an empty list, not an exception.
            for (int i = 0; i< jsonResponse.length(); i++) {
                JSONObject branch = jsonResponse.getJSONObject(i);
                branches.add(new AffiliateBranch(branch));
            }

            return branches;
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }
            Log.e (TAG, "getAffiliateBranches Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches the settlements of one branch for a month and year, all carried as path segments
     * after the affiliate id.
     */
    public SettlementsResponse getSettlements(int branchId, int month, int year) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/afiliadosucursal/" + SessionHelper.getSession(context.get()).getAffiliateId() + "/" + branchId + "/liquidaciones/" + month + "/" + year);
        Log.i (TAG, "getSettlements Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getSettlements JSON Response: " + jsonResponse);
            return new SettlementsResponse(jsonResponse);
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo")) {
                if (response.response().getInt("codigo") == tokenExpiredErrorCode) {
                    Log.i(TAG, "Must refresh token");
                    throw new TokenExpiredException();
                }
            }

            Log.e (TAG, "getSettlements Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Fetches one page of transactions inside a settlement. For branchId 7, settlementId 12, page
     * 1 and pageSize 20, the path ends in /7/liquidaciones/12/transacciones/1/20.
     */
    public TransactionsResponse getTransactions(int branchId, int settlementId, int page, int pageSize) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/afiliadosucursal/" + SessionHelper.getSession(context.get()).getAffiliateId() + "/" + branchId + "/liquidaciones/" + settlementId + "/transacciones/" + page + "/" + pageSize);
        Log.i (TAG, "getTransactions Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getTransactions JSON Response: " + jsonResponse);
            return new TransactionsResponse (jsonResponse);
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo")) {
                if (response.response().getInt("codigo") == tokenExpiredErrorCode) {
                    Log.i(TAG, "Must refresh token");
                    throw new TokenExpiredException();
                }
            }

            Log.e (TAG, "getTransactions Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Uses the branch path with the movimientosSinLiquidacion segment plus month and year, and
     * parses the reply into the same TransactionsResponse type that getTransactions returns.
     */
    public TransactionsResponse getTransactionsOnline(int branchId, int month, int year) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/afiliadosucursal/" + SessionHelper.getSession (context.get()).getAffiliateId() + "/" + branchId + "/liquidaciones/movimientosSinLiquidacion/" + month + "/" + year);
        Log.i (TAG, "getTransactionsOnline Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "getTransactionsOnline JSON Response: " + jsonResponse);
            return new TransactionsResponse (jsonResponse);
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo")) {
                if (response.response().getInt("codigo") == tokenExpiredErrorCode) {
                    Log.i(TAG, "Must refresh token");
                    throw new TokenExpiredException();
                }
            }

            Log.e (TAG, "getTransactionsOnline Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Lists the affiliate's products from a JSON array, one AffiliateProduct per element.
     */
    public List<AffiliateProduct> getAffiliateProducts() throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get ("v1/afiliadosucursal/" + SessionHelper.getSession(context.get()).getAffiliateId() + "/productos");
        Log.i (TAG, "getAffiliateProducts Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONArray jsonResponse = response.arrayResponse();

            Log.i(TAG, "getAffiliateProducts JSON Response: " + jsonResponse);

            List<AffiliateProduct> products = new ArrayList<>();
            for (int i = 0; i< jsonResponse.length(); i++) {
                JSONObject product = jsonResponse.getJSONObject(i);
                products.add(new AffiliateProduct(product));
            }

            return products;
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "getAffiliateProducts Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Returns one ProductQrCodes per element of the array the server returns for that branch and
     * product.
     */
    public List<ProductQrCodes> getProductQrCodes (int branchId, int productId) throws ServerConnectionException, InternalException, JSONException, ServerException {
        // The path carries the session's affiliate id first, then branchId, then productId.
        ServerResponse response = get ("v1/PagosQR/ObtenerQRporProducto/" + SessionHelper.getSession(context.get()).getAffiliateId() + "/" + branchId + "/" + productId);
        Log.i (TAG, "getProductQrCodes Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONArray jsonResponse = response.arrayResponse();

            Log.i(TAG, "getProductQrCodes JSON Response: " + jsonResponse);

            List<ProductQrCodes> qrCodes = new ArrayList<>();
            for (int i = 0; i< jsonResponse.length(); i++) {
                JSONObject qrCode = jsonResponse.getJSONObject(i);
                qrCodes.add(new ProductQrCodes(qrCode));
            }

            return qrCodes;
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "getProductQrCodes Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Lists received QR payments for a branch between two dates.
     */
    public List<ReceivedQrPayment> getReceivedQRPayments (int branchId, Date startDate, Date endDate) throws ServerConnectionException, InternalException, JSONException, ServerException {
        // Both dates become path segments through DateHelper.dateToServerParameterStringDate, so
        // their format must match what that helper produces.
        ServerResponse response = get("v1/PagosQR/GetPagosQRRecibidos/" + SessionHelper.getSession(context.get()).getAffiliateId() + "/" + branchId + "/" + DateHelper.dateToServerParameterStringDate(startDate) + "/" + DateHelper.dateToServerParameterStringDate(endDate));
        Log.i(TAG, "getReceivedQRPayments Result: " + response.statusCode);

        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONArray jsonResponse = response.arrayResponse();

            Log.i(TAG, "getReceivedQRPayments JSON Response: " + jsonResponse);

            List<ReceivedQrPayment> payments = new ArrayList<>();
            for (int i = 0; i < jsonResponse.length(); i++) {
                JSONObject payment = jsonResponse.getJSONObject(i);
                payments.add(new ReceivedQrPayment(payment));
            }

            return payments;
        } else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e(TAG, "getReceivedQRPayments Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }


    /**
     * Same shape as getReceivedQRPayments, against the endpoint for pending payments, parsing each
     * element into UnconfirmedQrPayment.
     */
    public List<UnconfirmedQrPayment> getUnconfirmedQRPayments (int branchId, Date startDate, Date endDate) throws ServerConnectionException, InternalException, JSONException, ServerException {
        ServerResponse response = get("v1/PagosQR/GetPagosQRPendientes/" + SessionHelper.getSession(context.get()).getAffiliateId() + "/" + branchId + "/" + DateHelper.dateToServerParameterStringDate(startDate) + "/" + DateHelper.dateToServerParameterStringDate(endDate));
        Log.i(TAG, "getUnconfirmedQRPayments Result: " + response.statusCode);

        if (response.success()) {
            Log.i(TAG, "Success!");
            JSONArray jsonResponse = response.arrayResponse();

            Log.i(TAG, "getUnconfirmedQRPayments JSON Response: " + jsonResponse);

            List<UnconfirmedQrPayment> payments = new ArrayList<>();
            for (int i = 0; i < jsonResponse.length(); i++) {
                JSONObject payment = jsonResponse.getJSONObject(i);
                payments.add(new UnconfirmedQrPayment(payment));
            }

            return payments;
        } else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e(TAG, "getUnconfirmedQRPayments Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Confirms a QR payment's invoice data. The affiliate number comes from the session and the
     * other fields from the arguments. The reply object is wrapped in
     * QrPaymentConfirmationResponse.
     */
    public QrPaymentConfirmationResponse confirmQRPayment (int sessionId, String authorizationNumber, String invoiceNumber,  double vatTaxedAmount, int vatType) throws ServerConnectionException, InternalException, JSONException, ServerException {
        JSONObject body = new JSONObject();
        body.put("nroComercio",SessionHelper.getSession(context.get()).getAffiliateId());
        body.put("idSesionPago", sessionId);
        body.put("nroAutorizacion", authorizationNumber);
        body.put("nroFacturaUlt9", invoiceNumber);
        body.put("montoGravado", vatTaxedAmount);
        body.put("idTipoDescuentoIVA", vatType);

        // Posted with authentication; montoGravado goes into the JSON as a number taken from the
        // double argument.
        ServerResponse response = post ("v1/PagosQR/ConfirmarInformacionPagoQR", body, true);
        Log.i (TAG, "ConfirmQRPayment Result: " + response.statusCode);

        if (response.success())
        {
            Log.i (TAG, "Success!");
            JSONObject jsonResponse = response.response();

            Log.i(TAG, "ConfirmQRPayment JSON Response: " + jsonResponse);
            return new QrPaymentConfirmationResponse(jsonResponse);
        }
        else {
            if (response.statusCode == 401 && response.response().has("codigo") && response.response().getInt("codigo") == tokenExpiredErrorCode) {
                Log.i(TAG, "Must refresh token");
                throw new TokenExpiredException();
            }

            Log.e (TAG, "ConfirmQRPayment Error: " + response.statusCode);
            throw new ServerException(response);
        }
    }

    /**
     * Raised for local failures: a URL or connection that cannot be set up, a body that cannot be
     * written, or a reply that cannot be read or parsed. Its message is fixed, user-facing text.
     */
    public class InternalException extends Exception {

        public String getMessage() {
            return "Ocurrio un error. Por favor intente nuevamente";
        }
    }

    /**
     * Raised only when connect() fails to reach the server. Its fixed message points the user to
     * their internet connection.
     */
    public class ServerConnectionException extends Exception {

        public String getMessage() {
            return "Ups! Tenés un problema de conexión a internet, intentá nuevamente";
        }
    }

    /**
     * Carries the HTTP status, the response and, when present, the server's descripcion and
     * codigo. The subclasses below only change the type callers catch.
     */
    public class ServerException extends Exception {
        public final int statusCode;
        public final ServerResponse serverResponse;
        public final String serverMessage;
        public final int errorCode;

        /**
         * Leaves every field empty, so getMessage() returns an empty string. The body-less
         * subclasses rely on this constructor.
         */
        public ServerException() {
            this.statusCode = 0;
            this.serverResponse = null;
            this.serverMessage = "";
            this.errorCode = 0;
        }

        /**
         * Parses the error body, so building this exception can itself throw InternalException
         * when that body cannot be read or parsed. The caller then sees InternalException instead.
         */
        public ServerException(ServerResponse serverResponse) throws InternalException, JSONException {
            this.statusCode = serverResponse.statusCode;
            this.serverResponse = serverResponse;

            JSONObject response = serverResponse.response();
            if (response.has("descripcion"))
                this.serverMessage = response.getString("descripcion");
            else
                this.serverMessage = "Error en el Servidor";

            if (response.has("codigo")) {
                this.errorCode = response.getInt("codigo");
            } else {
                this.errorCode = 0;
            }
        }

        /**
         * Prefers the text that ErrorMessage extracts from the cached error body. If that fails
         * with JSONException or InternalException, it falls back to serverMessage, which defaults
         * to "Error en el Servidor".
         */
        public String getMessage() {
            if (this.serverResponse != null)
                try {
                    ErrorMessage errorMessage = new ErrorMessage(this.serverResponse.response());
                    return errorMessage.getMessage();
                } catch (JSONException | InternalException e) {
                    Log.e (TAG, "Server Error: " + statusCode + ":" + serverMessage);
                    return serverMessage;
                }
            else
                return "";
        }
    }

    /**
     * Built through the empty constructor, so it carries no status or body. Callers can only
     * recognise it by type.
     */
    public class TokenExpiredException extends ServerException {
    }

    /**
     * Also empty. It is thrown only from updateToken, on a 400 with the invalid-refresh code.
     */
    public class InvalidRefreshTokenException extends ServerException {
    }

    public class UserNotRegisteredException extends ServerException {
    }

    public class UserDoesNotExistException extends ServerException {
    }

    /**
     * Holds the status code, the 2xx flag and the unread body stream of one request. The body is
     * parsed at most once, on demand.
     */
    public class ServerResponse {
        public final int statusCode;
        private final InputStream inputStream;
        /**
         * Decided by connect(): true exactly for statuses 200 to 299.
         */
        private final boolean success;
        /**
         * Filled by the first successful call to response() and returned by later calls.
         */
        private JSONObject jsonResponse;

        /**
         * The stream stays open until response() or arrayResponse() reads it, and readIt closes it
         * when done, or until close() closes it unread.
         */
        public ServerResponse (int statusCode, boolean success, InputStream inputStream) {
            super();
            this.statusCode = statusCode;
            this.success = success;
            this.inputStream = inputStream;
        }

        public boolean success() {
            return success;
        }

        //Should only be called when no internalException is thrown in post or get
        private JSONObject response() throws InternalException {
            // The stream can be read only once, so this cache lets the error branches call
            // response() several times and still pass the same object on to ServerException.
            if (jsonResponse != null)
                return jsonResponse;

            try {
                // An error status may come with no body, and so with no stream: that reads as an
                // empty object, and the error as a ServerException with the default message.
                String responseString = inputStream != null ? readIt(inputStream) : "{}";
                // Only the length is logged: a login or refresh body holds the session's tokens.
                Log.v(TAG, "Response length: " + responseString.length());
                jsonResponse = new JSONObject(responseString);
                return jsonResponse;
            } catch (IOException e) {
                Log.e(TAG, "Couldn't read input stream", e);
                throw new InternalException();
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't parse input stream", e);
                throw new InternalException();
            }
        }

        /**
         * Reads the body as a JSON array. It does not fill jsonResponse, so for one response
         * either this or response() can read the stream, not both.
         */
        public JSONArray arrayResponse () throws InternalException {
            try {
                String responseString = readIt(inputStream);
                Log.v(TAG, "Response: " + responseString);
                return new JSONArray(responseString);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't read input stream", e);
                throw new InternalException();
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't parse input stream", e);
                throw new InternalException();
            }
        }

        /**
         * Reports whether the parsed object has the key. A body that cannot be read or parsed
         * gives false here instead of an exception.
         */
        public boolean hasKey (String key) {
            try {
                return response().has(key);
            } catch (InternalException e) {
                return false;
            }
        }

        /**
         * Closes the body of a response that is not read, so that its connection is released.
         */
        public void close() {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Couldn't close input stream", e);
            }
        }
    }

    /**
     * Writes the request body as UTF-8. Closing the writer flushes it and closes the connection's
     * output stream, which ends the body.
     */
    private void writeIt(OutputStream os, String parameters) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(parameters);
        writer.close();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. readLine drops line breaks, which valid JSON
     * uses only as whitespace, so the joined text still parses.
     */
    private String readIt (InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Shorthand for an authenticated GET with no query parameters.
     */
    private ServerResponse get (String path) throws InternalException, ServerConnectionException {
        return get(path, true, null);
    }

    /**
     * Sends a GET, adding the given map, if any, as query parameters.
     */
    private ServerResponse get (String path, boolean mustAuthenticate, Map <String, String> parameters) throws InternalException, ServerConnectionException {
        return connect(getHttpURLConnection(path, mustAuthenticate, "GET", null, parameters));
    }

    /**
     * Shorthand for an authenticated POST with a JSON object body.
     */
    private ServerResponse post (String path, JSONObject body) throws InternalException, ServerConnectionException {
        return post(path, body, true);
    }

    private ServerResponse post (String path, JSONObject body, boolean mustAuthenticate) throws InternalException, ServerConnectionException {
        // A null body sends no body at all, because getHttpURLConnection writes only a non-null
        // string.
        return connect(getHttpURLConnection(path, mustAuthenticate, "POST", body != null ? body.toString() : null, null));
    }

    /**
     * Same as the object form, for a JSON array body.
     */
    private ServerResponse post (String path, JSONArray body, boolean mustAuthenticate) throws InternalException, ServerConnectionException {
        return connect(getHttpURLConnection(path, mustAuthenticate, "POST", body != null ? body.toString() : null, null));
    }

    /**
     * Sends a JSON object with PUT, building the request the same way as post.
     */
    private ServerResponse put (String path, JSONObject body, boolean mustAuthenticate) throws InternalException, ServerConnectionException {
        return connect(getHttpURLConnection(path, mustAuthenticate, "PUT", body != null ? body.toString() : null, null));
    }

    /**
     * Opens the connection and turns the status into a ServerResponse. A failure to connect
     * becomes ServerConnectionException; a failure to get the status or stream becomes
     * InternalException.
     */
    private ServerResponse connect(HttpURLConnection urlConnection) throws ServerConnectionException, InternalException {
        try {
            // For requests with a body, getOutputStream in getHttpURLConnection has already
            // connected, so this call has nothing more to do for them.
            urlConnection.connect();
        } catch (IOException e) {
            Log.e(TAG, "Could not connect to server", e);
            throw new ServerConnectionException();
        }

        try {
            int statusCode = urlConnection.getResponseCode();
            Log.v(TAG, "Response code: " + Integer.toString(statusCode));

            // For example, 200 and 204 count as success, while 400 and 401 do not and take the
            // error stream.
            boolean success = statusCode >= 200 && statusCode < 300;

            // A successful reply's body comes from getInputStream and an error's from
            // getErrorStream, which can be null when the server sent no body.
            return new ServerResponse(statusCode, success, success ? urlConnection.getInputStream() : urlConnection.getErrorStream());
        } catch (IOException e) {
            Log.wtf(TAG, "Couldn't read inputstream", e);
            throw new InternalException();
        }
    }

    /**
     * Builds and prepares the connection: the URL with any query string, the method, timeouts and
     * headers, and the body if there is one. The body is written before returning, so connect()
     * only has to read the reply.
     */
    private HttpURLConnection getHttpURLConnection(String path, boolean mustAuthenticate, String method, String parametersJson, Map <String, String> parameters) throws InternalException {
        try {
            // The base URL can be overridden with the affiliates.apiBaseUrl system property. A
            // trailing slash is always added, so path v1/usuario becomes <base>/v1/usuario/.
            URL url = new URL (String.format("%s/%s/", System.getProperty("affiliates.apiBaseUrl", "https://services.example/prodappwebclientesapi/api"), path));
            // Null parameters are treated as none.
            if (parameters == null) parameters = new HashMap<>();
            Iterator it = parameters.entrySet().iterator();
            boolean firstParam = true;
            while (it.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry)it.next();
                if (firstParam) {
                    firstParam = false;
                    // The first pair is joined with ? and the rest with &; keys and values are
                    // appended as given. For a=1 and b=2 the URL gains ?a=1&b=2, in the map's
                    // iteration order.
                    url = new URL (url.toString() + "?" + pair.getKey() + "=" + pair.getValue());
                }
                else
                    url = new URL (url.toString() + "&" + pair.getKey() + "=" + pair.getValue());
                // Each entry is removed from the map passed in as it is appended, so a caller's
                // map is empty after the call.
                it.remove();
            }

            Log.v (TAG, method + ": " + url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod(method);
            // Both connecting and reading give up after 10000 ms, that is 10 seconds each.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            // The token is sent as given in the Authorization header, with nothing put in front of
            // it. If there is no session, the request goes out without the header.
            if (mustAuthenticate) {
                Session session = SessionHelper.getSession(context.get());
                if (session != null) {
                    urlConnection.setRequestProperty("Authorization", session.getToken());
                    Log.i (TAG, "Authorization Header set");
                }
            }
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoInput(true);

            // Only a non-null body switches on output and the JSON content type. An IOException
            // while writing it surfaces as InternalException, not ServerConnectionException.
            if (parametersJson != null) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoOutput(true);
                writeIt(urlConnection.getOutputStream(), parametersJson);
                Log.v(TAG, "Request body length: " + parametersJson.length());
            }
            return urlConnection;
        } catch (IOException e) {
            Log.wtf(TAG, e);
            throw new InternalException();
        }
    }
}
