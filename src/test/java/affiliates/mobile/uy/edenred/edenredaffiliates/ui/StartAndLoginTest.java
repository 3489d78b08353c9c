/*
 * Robolectric tests of where the app starts and how login behaves. They cover where the splash
 * screen leads with and without a saved session, and its offline dialog. They also cover the login
 * screen's field check, the server's error message and a successful login. The last test checks
 * what a login stores and sends: the saved session, the push token on the server, log lines free
 * of tokens, and the affiliates handed to MainActivity.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Affiliate;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.login.LoginActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.splash.SplashActivity;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

public class StartAndLoginTest extends AppTestCase {

    @Test
    public void splashOpensLoginWithoutSessionAndShowsOfflineError() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        follow(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());

        // Points the connectivity check at a local address the test expects to be closed, so the
        // second splash shows the offline dialog.
        System.setProperty("affiliates.connectivityUrl", "http://127.0.0.1:9/closed");
        launch(SplashActivity.class);
        assertEquals(string(R.string.offline_message), dialogText());
    }

    @Test
    public void splashOpensMainWithSession() throws Exception {
        login(1001);
        follow(launch(SplashActivity.class), MainActivity.class);
    }

    @Test
    public void loginChecksFieldsAndShowsServerErrors() {
        LoginActivity activity = launch(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_user)).setText("comercio");
        activity.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals(string(R.string.login_empty_fields), dialogText());

        ((EditText) activity.findViewById(R.id.login_password)).setText("otra");
        activity.findViewById(R.id.login_button).performClick();
        idle();
        // For a wrong password, the server's own error text is shown as it came, and no session is
        // saved.
        assertEquals("Usuario o contraseña incorrectos", dialogText());
        assertNull(SessionHelper.getSession(activity));
    }

    @Test
    public void loginSavesSessionSendsPushTokenAndOpensAffiliatePicker() throws Exception {
        LoginActivity activity = launch(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_user)).setText("comercio");
        ((EditText) activity.findViewById(R.id.login_password)).setText("clave123");
        activity.findViewById(R.id.login_button).performClick();
        idle();

        Session session = SessionHelper.getSession(activity);
        assertEquals(7, session.getUserId());
        assertFalse(session.getRefreshToken().isEmpty());
        // No log line may contain either the access token or the refresh token.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(session.getToken()) || log.msg.contains(session.getRefreshToken()));
        }
        assertTrue(server.data().getJSONArray("users").getJSONObject(0).has("pushToken"));
        Intent main = shadowOf(activity).getNextStartedActivity();
        // The main intent asks for the affiliate picker and carries the user's affiliates. The
        // second one is checked by name.
        assertTrue(main.getBooleanExtra(MainActivity.GO_TO_AFFILIATES_FROM_LOGIN_EXTRA, false));
        ArrayList<Affiliate> affiliates = main.getParcelableArrayListExtra(MainActivity.AFFILIATES_EXTRA);
        assertEquals("Parrilla del Puerto", affiliates.get(1).getName());
    }
}
