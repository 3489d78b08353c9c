/*
 * Checks internet reachability by requesting a URL on an AsyncTask and reports the result to
 * callbacks. Requests that arrive while a check is in flight join a shared static callback list
 * instead of starting another request. When the task finishes on the main thread, each queued
 * callback receives the same result and the list is reset. The static task reference marks whether
 * a check is in flight.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkHelper {

    private static final String TAG = "NetworkHelper";

    private static NetworkHelper instance = null;
    private static InternetCheckTask mInternetCheckTask;
    private static List<NetworkHelperCallback> mNetworkHelperCallbacks;

    private NetworkHelper() {
    }

    /**
     * Lazily creates the single instance; all state is held in static fields rather than in the
     * instance.
     */
    public static synchronized NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    public void checkInternetConnection(NetworkHelperCallback networkHelperCallback) {
        Log.i(TAG, "Checking internet connection");
        if (mNetworkHelperCallbacks == null) {
            mNetworkHelperCallbacks = new ArrayList<>();
        }
        // For example, three calls during one check add three callbacks but send one request, and
        // all three get the same boolean.
        if (mInternetCheckTask != null) {
            Log.w(TAG, "Token is already updating");
            mNetworkHelperCallbacks.add(networkHelperCallback);
            return;
        }
        mNetworkHelperCallbacks.add(networkHelperCallback);
        mInternetCheckTask = new InternetCheckTask();
        // AsyncTask.execute must be called on the main thread; doInBackground ignores the single
        // null argument.
        mInternetCheckTask.execute((Void) null);
    }

    /**
     * Counts as online only on HTTP 200 from the connectivity URL (the affiliates.connectivityUrl
     * setting). Connect and read each wait up to 5000 ms, so one check can take about 10 s. Any
     * exception returns false.
     */
    private static boolean googleURLIsReachable() {
        try {
            URL url = new URL(System.getProperty("affiliates.connectivityUrl", "https://www.google.com.uy"));
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            urlc.connect();
            int responseCode = urlc.getResponseCode();
            // Only the status is read, so the connection is released at once.
            urlc.disconnect();
            // Any other status, such as 204 or 404, counts as offline.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Device is connected to Internet");
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException");
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "SocketTimeoutException");
        } catch (IOException e) {
            Log.e(TAG, "IOException");
        }
        Log.e(TAG, "Error: www.google.com.uy not reachable");
        return false;
    }


    private class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return googleURLIsReachable();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the callbacks run, so a check requested afterwards starts a new task
            // instead of joining this finished one.
            mInternetCheckTask = null;
            for (int i = 0; i < mNetworkHelperCallbacks.size(); i++) {
                mNetworkHelperCallbacks.get(i).networkChecked(success);
            }
            // A fresh list keeps callbacks that were already notified from being called again by
            // the next check.
            mNetworkHelperCallbacks = new ArrayList<>();
        }

        @Override
        protected void onCancelled() {
            // Clearing the marker lets the next checkInternetConnection call start a new task.
            mInternetCheckTask = null;
            Log.e(TAG, "Check internet connection canceled");
        }
    }

    public interface NetworkHelperCallback {
        void networkChecked(boolean result);
    }

}
