/*
 * Chooses the first real screen. After showing its layout it asks the shared NetworkHelper for a
 * connectivity check, and the callback decides where to go. Offline, it shows an error and stays.
 * Online, it opens Main when a session is stored, else Login, and then finishes, so Back never
 * returns here.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.splash;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.NetworkHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.login.LoginActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Launcher: checks the connection, then opens Main when a session is stored, else Login.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        NetworkHelper.getInstance().checkInternetConnection(new NetworkHelper.NetworkHelperCallback() {
            @Override
            public void networkChecked(boolean result) {
                if (!result) {
                    // Starts nothing and does not retry, so the splash stays on screen with the
                    // error.
                    HudUtils.showOfflineError(SplashActivity.this);
                    return;
                }
                // Only the presence of a stored session counts; its token is not checked here.
                boolean hasSession = SessionHelper.getSession(SplashActivity.this) != null;
                Log.i(TAG, "Session stored: " + hasSession);
                Intent intent = new Intent(SplashActivity.this, hasSession ? MainActivity.class : LoginActivity.class);
                // A tapped push notice opens the launcher with its data; the notice id goes on to Main.
                Bundle extras = getIntent().getExtras();
                // All extras are copied, not only the notice id, and only when a session exists.
                // Without a session the notice data is dropped and Login opens plain.
                if (hasSession && extras != null && extras.containsKey(MainActivity.NOTIFICATION_ID_EXTRA)) {
                    intent.putExtras(extras);
                }
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
