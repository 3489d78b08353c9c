/*
 * Receives instance ID token refresh callbacks, reads the newly issued token and writes it to the
 * debug log only, without storing it or sending it anywhere.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "InstanceIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }
}
