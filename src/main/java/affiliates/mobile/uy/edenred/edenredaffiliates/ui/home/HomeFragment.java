/*
 * Keeps the home screen's affiliate name and unread badge current. On each resume it shows the
 * stored name and badge at once, then asks the server for a fresh count in the background. A good
 * answer is saved through SessionHelper and updates the badge. An expired token triggers a token
 * refresh, then one more request. mActivity, captured in onAttach, serves as context for the task
 * and as the host for the menu button.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.home;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Home screen: the menu button with the unread badge, and the selected affiliate's name.
 */
public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";

    private Activity mActivity;
    private CustomMenuButton mCustomMenuButton;
    private TextView mAffiliateNameText;
    /**
     * Non-null while a request runs. onPostExecute and onCancelled clear it, so a later resume can
     * start a new request.
     */
    private GetUnreadCountTask mGetUnreadCountTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mAffiliateNameText = view.findViewById(R.id.home_affiliate_name);
        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        // The host must be a MainActivity, or the cast fails when the button is tapped.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        mAffiliateNameText.setText(SessionHelper.getSelectedAffiliateName(mActivity));
        // Uses the stored count until the server answers, e.g. a stored 3 shows the badge and a
        // stored 0 hides it.
        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity) != 0);
        loadUnreadCount();
    }

    private void loadUnreadCount() {
        // A resume while a request is still running starts no second request.
        if (mGetUnreadCountTask != null) {
            return;
        }
        mGetUnreadCountTask = new GetUnreadCountTask();
        mGetUnreadCountTask.execute((Void) null);
    }

    private class GetUnreadCountTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Built when the task is constructed, on the main thread, with the host activity as its
         * context.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return serverUtils.getNotificationMessagesUnreadCount();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                // Failure is signalled through the stored exception, not through the null count.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Cleared first so that the retry after a token refresh can start a new task.
            mGetUnreadCountTask = null;

            if (exception == null) {
                SessionHelper.updateNotificationMessagesUnreadCount(mActivity, count);
                mCustomMenuButton.setBadgeVisibility(count != 0);
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // Refreshes the token, then calls loadUnreadCount once more when the refresh
                // succeeds.
                new TokenSessionManager(mActivity).updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadUnreadCount();
                    }

                    @Override
                    public void tokenUpdateFailed(String answer) {
                        // After a failed refresh the badge keeps the state it took from the stored
                        // count.
                        Log.e(TAG, "Error updating token");
                    }
                });
            } else {
                Log.e(TAG, "GetUnreadCount Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mGetUnreadCountTask = null;
        }
    }
}
