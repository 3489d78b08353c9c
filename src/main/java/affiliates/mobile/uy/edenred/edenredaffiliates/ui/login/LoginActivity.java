/*
 * Signs a user in. A tap on the button validates the two fields, shows progress and starts
 * UserLoginTask. In the background the task logs in, saves the session, fetches the user and saves
 * the session again with the user id. Back on the main thread, success records a tracking event
 * and sends the push token without waiting. It then opens Main in a fresh task with the user's
 * affiliates and closes this screen. Failure records an error event and shows the message.
 * mAuthTask stops a second login from starting while one runs.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.login;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.KeyboardUtil;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.Utils;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.User;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.signup.SignupActivity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Login with user and password. On success the session is saved, the push token is sent and Main
 * opens on the affiliate picker.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Non-null while a login runs. onPostExecute and onCancelled reset it, so the button works
     * again afterwards.
     */
    private UserLoginTask mAuthTask = null;

    private EditText mUserView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUserView = findViewById(R.id.login_user);
        mPasswordView = findViewById(R.id.login_password);
        mProgressView = findViewById(R.id.progress);
        mLoginFormView = findViewById(R.id.login_form);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.login_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signup opens on top, so Login stays in the back stack beneath it.
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Without this wrapper, the interceptor set up at application start never sees this
        // activity's inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void attemptLogin() {
        // Taps made while a login is running are ignored.
        if (mAuthTask != null) {
            return;
        }
        KeyboardUtil.hideKeyboard(this);

        // Only the user name is trimmed: " ana " is sent as "ana". A password of two spaces is not
        // empty, so it is sent as typed.
        String user = mUserView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // Nothing is sent while a field is empty.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            HudUtils.showError(this, getString(R.string.login_empty_fields));
            return;
        }

        showProgress(true);
        mAuthTask = new UserLoginTask(user, password);
        mAuthTask.execute((Void) null);
    }

    private void showProgress(boolean show) {
        HudUtils.showProgress(show, this, mLoginFormView, mProgressView);
    }

    private class UserLoginTask extends AsyncTask<Void, Void, User> {

        private final ServerUtils serverUtils = new ServerUtils(LoginActivity.this);
        private final String user;
        private final String password;
        private Exception exception;
        private String exceptionMessage;

        UserLoginTask(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        protected User doInBackground(Void... params) {
            try {
                Session session = serverUtils.login(user, password);
                SessionHelper.saveSession(LoginActivity.this, session);
                // The user request needs the tokens just saved; it brings the user id and the
                // affiliates.
                User loggedUser = serverUtils.getUser();
                session.setUserId(loggedUser.getUserId());
                // Saves again so that the stored session carries the user id, which the first save
                // lacked.
                SessionHelper.saveSession(LoginActivity.this, session);
                return loggedUser;
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                // The null result is not checked on its own; onPostExecute treats the stored
                // exception or a null user as failure.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final User user) {
            mAuthTask = null;
            showProgress(false);

            // Success needs both no exception and a non-null user; anything else falls to the
            // error branch.
            if (exception == null && user != null) {
                Map<String, String> attributes = new HashMap<>();
                attributes.put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_yes));
                Utils.logFabricCustomEvent(getString(R.string.use_tracking_login_event), attributes);

                // Sent without waiting: its result is only logged, and Main opens at once whatever
                // the outcome.
                new TokenSessionManager(LoginActivity.this).updatePushToken(LoginActivity.this, new TokenSessionManager.UpdatePushTokenCallback() {
                    @Override
                    public void pushTokenUpdated() {
                        Log.i(TAG, "Push token sent");
                    }

                    @Override
                    public void pushTokenUpdateFailed(String answer) {
                        Log.e(TAG, "Push token not sent: " + answer);
                    }
                });

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // The flag asks Main to open its affiliate picker. The affiliates are copied into
                // an ArrayList because the extra takes that type, and Affiliate is Parcelable.
                intent.putExtra(MainActivity.GO_TO_AFFILIATES_FROM_LOGIN_EXTRA, true);
                intent.putParcelableArrayListExtra(MainActivity.AFFILIATES_EXTRA, new ArrayList<>(user.getAffiliates()));
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from Main does
                // not return to Login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Utils.logFabricErrorEventUnknown(LoginActivity.this, getString(R.string.use_tracking_login_event));
                Log.e(TAG, "Login Error: " + exceptionMessage);
                HudUtils.showError(LoginActivity.this, exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Also hides the progress, so a cancelled login leaves the form usable.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
