/*
 * Refreshes the session token and registers or removes the device's Firebase push token on the
 * server, each through a background AsyncTask. Each kind of request runs at most one at a time,
 * guarded by a static task field that onPostExecute or onCancelled clears. Token refreshes are
 * shared: callers that arrive while one runs add their callback to the static
 * mUpdateTokenCallbacks list, and every listed callback hears that single result. A push update
 * that fails with an expired session token first refreshes the token through updateToken and then
 * runs again.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.managers;

import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TokenSessionManager {
    private static final String TAG = "TokenSessionManager";
    /**
     * Static, so the one-at-a-time guard holds across all TokenSessionManager instances; non-null
     * means a request of that kind is running.
     */
    private static UpdateTokenTask mUpdateTokenTask;
    private static UpdatePushTokenTask mUpdatePushTokenTask;
    private static DeletePushTokenTask mDeletePushTokenTask;
    /**
     * Callbacks waiting on the running refresh. Created lazily in updateToken and replaced by an
     * empty list at the end of each onPostExecute.
     */
    private static List<UpdateTokenCallback> mUpdateTokenCallbacks;
    /**
     * The session lookup and every task use this stored context, not the context passed to the
     * individual methods.
     */
    private final WeakReference<Context> mContext;

    public TokenSessionManager(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * activity is only handed to the task, which uses it to log the user out when the refresh
     * token is rejected; the push-token retry passes null here.
     */
    public void updateToken(Activity activity, TokenSessionManager.UpdateTokenCallback callback) {
        Log.i(TAG, "Update Token");
        Session session = SessionHelper.getSession(mContext.get());
        if (session != null) {
            String refreshToken = session.getRefreshToken();

            if (mUpdateTokenCallbacks == null) {
                mUpdateTokenCallbacks = new ArrayList<>();
            }

            // A refresh is already running, so the callback joins the waiting list and is answered
            // by that run. Three callers in quick succession make one server request and get three
            // answers.
            if (mUpdateTokenTask != null) {
                Log.w(TAG, "Token is already updating");
                TokenSessionManager.mUpdateTokenCallbacks.add(callback);
                return;
            }

            // Added before execute, so this caller is in the list when onPostExecute walks it.
            TokenSessionManager.mUpdateTokenCallbacks.add(callback);

            mUpdateTokenTask = new UpdateTokenTask(activity, mContext.get(), refreshToken);
            mUpdateTokenTask.execute((Void) null);
        }
        else {
            // With no session the callback is neither stored nor called, so the caller hears
            // nothing back.
            Log.e(TAG, "Session is null");
        }
    }

    /**
     * The session check uses the context argument, but the task is built with mContext.
     */
    public void updatePushToken(Context context, UpdatePushTokenCallback callback){
        if (!SessionHelper.hasSession(context)) {
            callback.pushTokenUpdateFailed("No session found");
            return;
        }

        // Read on the calling thread; the Firebase instance-id API returns null if no token has
        // been issued yet.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Update Push Token");

        // A second update while one runs returns without calling its callback, unlike updateToken,
        // which queues its callers.
        if (mUpdatePushTokenTask != null) {
            return;
        }

        mUpdatePushTokenTask = new UpdatePushTokenTask(mContext.get(), pushToken, callback);
        mUpdatePushTokenTask.execute((Void) null);
    }

    public void deletePushToken(Context context, DeletePushTokenCallback callback){
        if (!SessionHelper.hasSession(context)) {
            callback.pushTokenDeleteFailed("No session found");
            return;
        }

        String pushToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Delete Push Token");

        // The same guard as for updates: a delete while one runs is dropped, and its callback is
        // never called.
        if (mDeletePushTokenTask != null) {
            return;
        }

        mDeletePushTokenTask = new DeletePushTokenTask(mContext.get(), pushToken, callback);
        mDeletePushTokenTask.execute((Void) null);
    }

    public interface DeletePushTokenCallback {
        void pushTokenDeleted();

        void pushTokenDeleteFailed(String answer);
    }

    public interface UpdatePushTokenCallback {
        void pushTokenUpdated();

        void pushTokenUpdateFailed(String answer);
    }

    /**
     * Every updateToken caller that got past the session check gets exactly one of these calls
     * when onPostExecute runs.
     */
    public interface UpdateTokenCallback {
        void tokenUpdated();

        void tokenUpdateFailed(String answer);
    }

    /**
     * The result is the new token string, or null on any failure.
     */
    private class UpdateTokenTask extends AsyncTask<Void, Void, String> {
        private final ServerUtils serverUtils;
        private String refreshToken;
        private String exceptionMessage;
        private Exception exception;
        private Context context;
        private Activity activity;

        UpdateTokenTask(Activity activity, Context context, String refreshToken) {
            this.serverUtils = new ServerUtils(context);
            this.refreshToken = refreshToken;
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return this.serverUtils.updateToken(this.refreshToken);
            } catch (ServerUtils.InvalidRefreshTokenException e) {
                Log.i(TAG, "Invalid refreshToken, logout user");
                SessionHelper.logoutUser(activity);
            }catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException |
                    ServerUtils.ServerException | JSONException e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            mUpdateTokenTask = null;

            if (this.exception == null) {
                // An empty token is treated like null: nothing is stored and the callbacks are
                // told of failure.
                if (token != null && !token.equals("")) {
                    // Stored before the callbacks run, so any callback that reads the session sees
                    // the new token.
                    SessionHelper.updateToken(this.context, token);
                    // UpdateToken OK
                    Log.i(TAG, "Token updated");

                    // size() is read again on each pass, so a callback added to the list during
                    // this loop is called too.
                    for (int i = 0; i < mUpdateTokenCallbacks.size(); ++i) {
                        mUpdateTokenCallbacks.get(i).tokenUpdated();
                    }
                } else {
                    // UpdateToken FAILED
                    Log.e(TAG, "Error updating token");

                    for (int i = 0; i < mUpdateTokenCallbacks.size(); ++i) {
                        mUpdateTokenCallbacks.get(i).tokenUpdateFailed("Error updating token");
                    }
                }
            } else {
                // UpdateToken FAILED
                Log.e(TAG, "RefreshToken Error: " + this.exceptionMessage);

                for (int i = 0; i < mUpdateTokenCallbacks.size(); ++i) {
                    mUpdateTokenCallbacks.get(i).tokenUpdateFailed(this.exceptionMessage);
                }
            }

            // A new list, not a clear, ends this run's waiting set; the next updateToken fills the
            // new one.
            mUpdateTokenCallbacks = new ArrayList<>();
        }

        @Override
        protected void onCancelled() {
            // Waiting callbacks stay in the list and get the result of the next refresh.
            mUpdateTokenTask = null;
            Log.e(TAG, "Refresh Token error (Cancelled)");
        }
    }

    /**
     * An inner class, so onPostExecute can call updateToken and updatePushToken on the enclosing
     * manager. The result is TRUE on success or null once an exception is caught.
     */
    private class UpdatePushTokenTask extends AsyncTask<Void, Void, Boolean> {
        private final ServerUtils serverUtils;
        private String pushToken;
        private String exceptionMessage;
        private Exception exception;
        private Context context;
        private UpdatePushTokenCallback callback;

        UpdatePushTokenTask(Context context, String pushToken, UpdatePushTokenCallback callback) {
            this.serverUtils = new ServerUtils(context);
            this.context = context;
            this.pushToken = pushToken;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return this.serverUtils.updatePushToken(pushToken);
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean pushTokenUpdated) {
            mUpdatePushTokenTask = null;

            if (this.exception == null) {
                // Both FALSE and a null result with no exception count as failure.
                if (pushTokenUpdated != null && pushTokenUpdated) {
                    // UpdatePushToken OK
                    Log.i(TAG, "Push Token updated");
                    callback.pushTokenUpdated();
                } else {
                    // UpdatePushToken FAILED
                    Log.e(TAG, "Error updating push token");
                    callback.pushTokenUpdateFailed("Push token update failed");
                }
            } else if(this.exception instanceof ServerUtils.TokenExpiredException){
                // An expired session token is refreshed first, then the full push update runs
                // again with the same callback. If the refresh fails, that callback is told so.
                updateToken(null, new UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // mUpdatePushTokenTask is already null at this point, so the retry starts
                        // a new task and is not dropped by the guard.
                        updatePushToken(context, callback);
                    }

                    @Override
                    public void tokenUpdateFailed(String answer) {
                        Log.e(TAG, "Error updating token");
                        callback.pushTokenUpdateFailed(answer);
                    }
                });
            } else {
                // UpdatePushToken FAILED
                Log.e(TAG, "Update pushToken Error: " + this.exceptionMessage);
                callback.pushTokenUpdateFailed(this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only clears the guard and logs, and the callback is not told.
            mUpdatePushTokenTask = null;
            Log.e(TAG, "Update pushToken error (Cancelled)");
        }
    }

    private class DeletePushTokenTask extends AsyncTask<Void, Void, Boolean> {
        private final ServerUtils serverUtils;
        private String pushToken;
        private String exceptionMessage;
        private Exception exception;
        private DeletePushTokenCallback callback;

        /**
         * Unlike UpdatePushTokenTask it catches only the four listed exception types and has no
         * token-refresh retry.
         */
        DeletePushTokenTask(Context context, String pushToken, DeletePushTokenCallback callback) {
            this.serverUtils = new ServerUtils(context);
            this.pushToken = pushToken;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return this.serverUtils.deletePushToken(pushToken);
            } catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException | ServerUtils.ServerException | JSONException e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean pushTokenDeleted) {
            mDeletePushTokenTask = null;

            if (this.exception == null) {
                if (pushTokenDeleted != null && pushTokenDeleted) {
                    // DeletePushToken OK
                    Log.i(TAG, "Push Token deleted");
                    callback.pushTokenDeleted();
                } else {
                    // DeletePushToken FAILED
                    Log.e(TAG, "Error deleting push token");
                    callback.pushTokenDeleteFailed("Push token delete failed");
                }
            } else {
                // Every caught exception goes straight to the callback with its message.
                Log.e(TAG, "Delete pushToken Error: " + this.exceptionMessage);
                callback.pushTokenDeleteFailed(this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // As with the other tasks, cancellation clears the guard and the callback hears
            // nothing.
            mDeletePushTokenTask = null;
            Log.e(TAG, "Delete pushToken error (Cancelled)");
        }
    }
}
