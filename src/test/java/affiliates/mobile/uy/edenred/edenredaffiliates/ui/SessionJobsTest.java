/*
 * Robolectric tests of session-wide behaviour. They cover the contact screen's call, mail and
 * WhatsApp actions, logout, and the forced-update dialog. They also cover expired and refused
 * tokens, and the log written on a Firebase token refresh. Tests log in as a user id, then read or
 * edit the server's JSON data through user() and server.data(). They use it to check what the app
 * sent or removed, or to force a case such as a higher minimum app version. holdRequests() and
 * runHeld() let a test change screens while a request is still unanswered.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui;

import static affiliates.mobile.uy.edenred.edenredaffiliates.ui.ListsTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.firebase.MyFirebaseInstanceIDService;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.login.LoginActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements.SettlementsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.signup.SignupActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.splash.SplashActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class SessionJobsTest extends AppTestCase {

    /**
     * The first user in the server data. Tests check its pushToken field to see whether the app
     * stored or deleted a token.
     */
    private JSONObject user() throws Exception {
        return server.data().getJSONArray("users").getJSONObject(0);
    }

    @Test
    public void contactScreenCallsAfterPermissionMailsAndNeedsWhatsApp() {
        SignupActivity signup = launch(SignupActivity.class);
        // Calling first asks for CALL_PHONE. The ACTION_CALL intent starts only once that
        // permission is granted.
        signup.findViewById(R.id.signup_call_inner_layout).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(signup).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered directly, first denied and then granted.
        signup.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.signup_phone_call_permission_error), dialogText());
        signup.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:29000000", call.getDataString());

        signup.findViewById(R.id.signup_mail_inner_layout).performClick();
        // The started intent carries the mail intent as its EXTRA_INTENT, as a chooser does, so
        // the address is read from the inner intent.
        Intent mail = shadowOf(signup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("comercios@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The test package manager has no WhatsApp installed, so the screen shows the no-WhatsApp
        // error instead of opening it.
        signup.findViewById(R.id.signup_whatsapp_inner_layout).performClick();
        assertEquals(string(R.string.signup_no_whatsapp_error), dialogText());
    }

    @Test
    public void drawerWhatsAppHelpNeedsWhatsApp() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_whatsapp);
        assertEquals(string(R.string.signup_no_whatsapp_error), dialogText());
    }

    @Test
    public void logoutDeletesThePushTokenClearsTheSessionAndOpensLogin() throws Exception {
        login(1001);
        // Sends a push token first so the logout below has one to delete. A failure in the
        // callback fails the test.
        new TokenSessionManager(context).updatePushToken(context, new TokenSessionManager.UpdatePushTokenCallback() {
            @Override
            public void pushTokenUpdated() {
            }

            @Override
            public void pushTokenUpdateFailed(String answer) {
                throw new AssertionError(answer);
            }
        });
        idle();
        assertTrue(user().has("pushToken"));

        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_exit);
        assertEquals(string(R.string.logout_message), dialogText());
        // Confirms the logout dialog, which is what triggers the deletion and the session clearing
        // checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
        // After logout the server no longer holds a pushToken, no session is saved, LoginActivity
        // opens and the main screen finishes.
        assertFalse(user().has("pushToken"));
        assertNull(SessionHelper.getSession(main));
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void olderAppGetsTheUpdateDialogOutsideTheSplash() throws Exception {
        login(1001);
        // A minimum of 1.2.0 is above the installed app's version, as the update dialog expected
        // below shows.
        server.data().getJSONObject("versions").getJSONObject("android").put("min", "1.2.0");
        launch(SplashActivity.class);
        // The splash screen shows no update dialog even though the app is too old.
        assertNull(dialogText());

        launch(MainActivity.class);
        assertEquals(string(R.string.app_update_has_to_update), dialogText());

        // The screen left before the versions arrive: the one resumed after it gets the dialog.
        holdRequests();
        // The first main screen is set up and then covered by a settlements screen. The main
        // screen is paused, stopped and finished while the versions request is still held.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        SettlementsActivity next = Robolectric.buildActivity(SettlementsActivity.class).setup().get();
        left.pause().stop();
        left.get().finish();
        runHeld();
        // The dialog's context can be a wrapper around the activity, so base contexts are
        // unwrapped until the owning activity is reached.
        Context owner = ShadowDialog.getLatestDialog().getContext();
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(next, owner);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestMadeAgain() throws Exception {
        Session session = login(1001);
        // Keeps the token stored after it was expired, to compare with the one saved once the main
        // screen has loaded.
        expireStoredToken(session);
        String expired = SessionHelper.getSession(context).getToken();

        MainActivity main = launch(MainActivity.class);
        // Branches still load and the saved token has changed: the request was refreshed and made
        // again rather than failing.
        assertEquals(2, main.getBranches().size());
        assertNotEquals(expired, SessionHelper.getSession(main).getToken());
    }

    @Test
    public void refusedRefreshTokenLogsOut() throws Exception {
        Session session = login(1001);
        expireStoredToken(session);
        // Keeps the expired token but pairs it with a refresh token the server doesn't know, so
        // the refresh is refused.
        session.setToken(SessionHelper.getSession(context).getToken());
        session.setRefreshToken("desconocido");
        SessionHelper.saveSession(context, session);
        final List<String> pushResults = new ArrayList<>();
        new TokenSessionManager(context).updatePushToken(context, new TokenSessionManager.UpdatePushTokenCallback() {
            @Override
            public void pushTokenUpdated() {
                pushResults.add("updated");
            }

            @Override
            public void pushTokenUpdateFailed(String answer) {
                pushResults.add(answer);
            }
        });
        idle();
        // The push update reports failure through its callback with the text "Error updating
        // token", not "updated".
        assertEquals("[Error updating token]", pushResults.toString());

        MainActivity main = launch(MainActivity.class);
        // Opening the main screen with that session logs out: nothing remains saved and login
        // opens.
        assertNull(SessionHelper.getSession(main));
        follow(main, LoginActivity.class);
    }

    @Test
    public void pushTokenIsReadFromFirebaseAndLoggedOnRefresh() throws Exception {
        // In this setup the token read is null. The service logs it as "Refreshed token: null"
        // under the InstanceIDService tag.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("Refreshed token: null", ShadowLog.getLogsForTag("InstanceIDService").get(0).msg);
    }
}
