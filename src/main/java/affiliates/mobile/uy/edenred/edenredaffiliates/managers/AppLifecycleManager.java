/*
 * Checks, each time an activity other than the splash screen resumes, whether the server's minimum
 * Android version forces an update, and blocks the app with an update-or-exit dialog when
 * ForceUpdateUtil says so. Resume callbacks go through loadVersions, which keeps at most one
 * GetVersionsTask running through the static mGetVersionsTask; a resume while it runs only
 * retargets the task's activity. The task fetches versions off the main thread. Back on the main
 * thread it runs checkVersion, refreshes an expired session token and retries, or shows the error.
 * The other lifecycle callbacks do nothing.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.managers;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ForceUpdateUtil;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Versions;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomDialog;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.splash.SplashActivity;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * APP ACTIVITY LIFECYCLE MANAGER
 */
public class AppLifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppLifecycleManager";
    /**
     * Non-null while a version request is in flight. Resumes during that time start no second
     * request, but hand it their activity. Cleared in onPostExecute and onCancelled.
     */
    private static GetVersionsTask mGetVersionsTask;

    /**
     * The platform calls this on every resume, not only the first, so coming back from the
     * background checks the version again.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // En el Spash no hay que chequear
        if (!(activity instanceof SplashActivity)) {
            loadVersions(activity);
        }
    }

    /**
     * Only called on the main thread, from lifecycle callbacks and from the token-refresh callback
     * in onPostExecute, so this check-then-assign on the static field is not raced.
     */
    private static void loadVersions(Activity activity){
        if (mGetVersionsTask != null) {
            // The request in flight shows its outcome on the activity resumed last.
            mGetVersionsTask.context = activity;
            return;
        }

        // The task is stored before execute, so a resume that comes while the request runs finds
        // it and starts no duplicate.
        mGetVersionsTask = new GetVersionsTask(activity);
        mGetVersionsTask.execute((Void) null);
    }

    /**
     * Only the Android minimum is read from versions. When an update is required, both dialog
     * buttons end in finishAffinity, so the user cannot go on using the app without updating.
     */
    private static void checkVersion(Versions versions, final Activity activity){
        if(ForceUpdateUtil.hasToUpdate(versions.getAndroid().getMin(), activity)){
            final CustomDialog cDialog = new CustomDialog();
            cDialog.showDialog(activity, activity.getString(R.string.app_update_has_to_update),
                    activity.getString(R.string.app_update_update),
                    activity.getString(R.string.app_update_exit), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The market scheme opens the store page for this package. If no
                                // app handles it, startActivity throws ActivityNotFoundException,
                                // which is only logged, and the app still closes below.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "No app store to open", e);
                            }
                            cDialog.dismissDialog();
                            // Finishes this activity and the ones below it in the task that share
                            // its affinity, leaving no screen of the app to return to.
                            activity.finishAffinity();
                        }
                    }, new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            cDialog.dismissDialog();
                            activity.finishAffinity();
                        }
                    }, false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Holds the activity resumed last until the request ends. Results and errors are shown on
     * that activity.
     */
    private static class GetVersionsTask extends AsyncTask<Void, Void, Versions> {
        private final ServerUtils serverUtils;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in order,
         * so the values set in the background are seen on the main thread.
         */
        private String exceptionMessage;
        private Exception exception;
        private Activity context;

        GetVersionsTask(Activity context) {
                this.context = context;
                // ServerUtils is built once with the first activity; a later retarget of context
                // does not change it.
                serverUtils = new ServerUtils(this.context);
        }

        @Override
        protected Versions doInBackground(Void... params) {
            // Every exception, including an expired token, is caught and kept. onPostExecute tells
            // failure apart by whether exception is set, not by the null result alone.
            try{
                return serverUtils.getVersions();
            }
            catch(Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }
        @Override
        protected void onPostExecute(Versions versions) {
            // Cleared before anything else, so the token-refresh retry below can start a new task
            // through loadVersions. A resume that comes after this can also start one.
            mGetVersionsTask = null;
            // That activity has gone with none resumed after it: nothing is left to show on.
            if (context.isFinishing() || context.isDestroyed()) {
                return;
            }
            if(exception == null){
                // A null result with no exception is only logged; the user sees no dialog.
                if (versions != null) {
                    checkVersion(versions, context);
                }
                else {
                    Log.e(TAG, "Error getting versions");
                }

            } else if(exception instanceof ServerUtils.TokenExpiredException){
                // On success the retry calls loadVersions with this activity. If a resume has
                // started a new task meanwhile, the retry only retargets that task to this
                // activity.
                TokenSessionManager sessionManager = new TokenSessionManager(context);
                sessionManager.updateToken(context, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadVersions(context);
                    }

                    @Override
                    public void tokenUpdateFailed(String answer) {
                        HudUtils.showError(context, answer);
                    }
                });

            } else {
                // GetVersionsTask failed
                HudUtils.showError(context, exceptionMessage);
                Log.e(TAG, "GetVersions Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets the next resume start a fresh request.
            mGetVersionsTask = null;
            HudUtils.showError(context, context.getResources().getString(R.string.app_update_error_getting_versions));
        }
    }
}
