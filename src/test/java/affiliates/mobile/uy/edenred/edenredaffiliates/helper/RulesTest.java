/*
 * Checks the helper rules one at a time against the test API server that the base class starts:
 * the version comparison behind forced updates, how sessions are stored and cleared, how HTTP
 * failures map to ServerUtils exception types, currency and VAT-law formatting, and how
 * simultaneous connectivity checks and token refreshes are merged. Most tests call the helpers
 * directly, with the base class's activity as context. The error test also points the API base URL
 * property at a bodiless 500 server and then at an unreachable port.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RulesTest extends AppTestCase {

    /**
     * Versions compare numerically part by part, not as text: "1.10.0" is newer than 1.1.0 because
     * 10 > 1, while the shorter "1.1" is not newer than 1.1.0 and so needs no update.
     */
    @Test
    public void updateIsNeededOnlyForANewerMinimumComparedPartByPart() {
        // The app is 1.1.0.
        assertTrue(ForceUpdateUtil.hasToUpdate("1.10.0", context));
        assertTrue(ForceUpdateUtil.hasToUpdate("1.1.1", context));
        assertTrue(ForceUpdateUtil.hasToUpdate("2", context));
        assertFalse(ForceUpdateUtil.hasToUpdate("1.1", context));
        assertFalse(ForceUpdateUtil.hasToUpdate("1.0.9", context));
    }

    @Test
    public void sessionStoresUnsetIdsAsMinusOneAndAnEmptyTokenAsNoSession() {
        Session session = new Session();
        session.setUserId(7);
        session.setToken("t");
        session.setRefreshToken("r");
        // A branch id of 0 is read back as -1, the unset value, while the non-zero checkout id of
        // 4 survives unchanged.
        session.setBranchId(0);
        session.setCheckoutId(4);
        SessionHelper.saveSession(context, session);
        assertEquals(-1, SessionHelper.getSession(context).getBranchId());
        assertEquals(4, SessionHelper.getSession(context).getCheckoutId());

        // The unread count is set before the token is cleared, so the last assertion shows that
        // dropping the session also resets it to 0.
        SessionHelper.updateNotificationMessagesUnreadCount(context, 3);
        SessionHelper.updateToken(context, "");
        // hasSession still reports true right after the empty token is stored; only after
        // getSession returns null for it does hasSession turn false, so the order of these three
        // checks matters.
        assertTrue(SessionHelper.hasSession(context));
        assertNull(SessionHelper.getSession(context));
        assertFalse(SessionHelper.hasSession(context));
        assertEquals(0, SessionHelper.getNotificationMessagesUnreadCount(context));
    }

    @Test
    public void serverErrorsBecomeTheirExceptions() throws Exception {
        ServerUtils serverUtils = new ServerUtils(context);
        // The expired-token catch comes first, so a refused login wrongly reported as an expired
        // token fails with its own message; the expected outcome is a ServerException carrying
        // status 401, error code -1 and the server's text.
        try {
            serverUtils.login("comercio", "mala");
            fail();
        } catch (ServerUtils.TokenExpiredException e) {
            fail("a refused login is no expired token");
        } catch (ServerUtils.ServerException e) {
            assertEquals(401, e.statusCode);
            assertEquals(-1, e.errorCode);
            assertEquals("Usuario o contraseña incorrectos", e.getMessage());
        }
        // With no saved session there is no token to send, and the call surfaces as
        // TokenExpiredException rather than as a plain server error.
        try {
            serverUtils.getMessages(0, 20);
            fail();
        } catch (ServerUtils.TokenExpiredException e) {
            // No session: no token, read through idError on this path.
        }
        // An unknown refresh token is rejected with its own exception type.
        try {
            serverUtils.updateToken("desconocido");
            fail();
        } catch (ServerUtils.InvalidRefreshTokenException e) {
            // 400 with codigo -4.
        }
        // A one-off server on an ephemeral local port answers every path with 500 and no body, so
        // ServerUtils must fall back to its own generic server-error message.
        HttpServer noBody = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noBody.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        noBody.start();
        System.setProperty("affiliates.apiBaseUrl", "http://127.0.0.1:" + noBody.getAddress().getPort() + "/api");
        try {
            serverUtils.getUser();
            fail();
        } catch (ServerUtils.ServerException e) {
            assertEquals(500, e.statusCode);
            assertEquals("Error en el Servidor", e.getMessage());
        } finally {
            noBody.stop(0);
        }
        // Nothing is expected to answer on this local port, so the request fails to connect and
        // maps to ServerConnectionException with the offline message.
        System.setProperty("affiliates.apiBaseUrl", "http://127.0.0.1:9/api");
        try {
            serverUtils.getUser();
            fail();
        } catch (ServerUtils.ServerConnectionException e) {
            assertEquals("Ups! Tenés un problema de conexión a internet, intentá nuevamente", e.getMessage());
        }
    }

    @Test
    public void amountsUseTheUruguayanCurrencyFormat() {
        // Non-breaking and regular spaces are stripped before comparing, since the formatter may
        // put either one next to the symbol; 1234.5 becomes $U1.234,50, with a dot for thousands
        // and a comma for decimals.
        assertEquals("$U1.234,50", CurrencyHelper.formatAmount(1234.5).replace('\u00a0', ' ').replace(" ", ""));
        // The String overload parses the text and must format exactly as the double overload does.
        assertEquals(CurrencyHelper.formatAmount(1234.5), CurrencyHelper.formatAmount("1234.5"));
        try {
            CurrencyHelper.formatAmount("doce");
            fail();
        } catch (NumberFormatException e) {
            // Non-numeric text.
        }
    }

    @Test
    public void vatLawIdsMapToTheirNames() {
        // Law id 1 maps to the no-law text, 3 to law 19210, and 0 to the unspecified text.
        assertEquals(context.getString(R.string.confirm_qr_payment_vat_law_none), VatLawUtil.getStringForLawId(1, context));
        assertEquals(context.getString(R.string.confirm_qr_payment_vat_law_19210), VatLawUtil.getStringForLawId(3, context));
        assertEquals(context.getString(R.string.confirm_qr_payment_vat_law_unspecified), VatLawUtil.getStringForLawId(0, context));
    }

    @Test
    public void concurrentCallersShareOneCheckAndOneTokenRefresh() throws Exception {
        // Both kinds of callback write to one list in arrival order: the two network entries
        // first, then one token entry per refresh call.
        final List<String> results = new ArrayList<>();
        NetworkHelper.NetworkHelperCallback check = result -> results.add("network " + result);
        // Both checks start before the looper is idled, so both callbacks must fire with the one
        // result.
        NetworkHelper.getInstance().checkInternetConnection(check);
        NetworkHelper.getInstance().checkInternetConnection(check);
        idle();
        assertEquals("[network true, network true]", results.toString());

        Session session = login(1001);
        TokenSessionManager.UpdateTokenCallback refresh = new TokenSessionManager.UpdateTokenCallback() {
            @Override
            public void tokenUpdated() {
                results.add(SessionHelper.getSession(context).getToken());
            }

            @Override
            public void tokenUpdateFailed(String answer) {
                results.add(answer);
            }
        };
        // Two managers refresh at once; both callbacks must report the same new token, different
        // from the login token, so they were served by one refresh.
        new TokenSessionManager(context).updateToken(context, refresh);
        new TokenSessionManager(context).updateToken(context, refresh);
        idle();
        assertEquals(4, results.size());
        assertEquals(results.get(2), results.get(3));
        assertFalse(session.getToken().equals(results.get(2)));
    }
}
