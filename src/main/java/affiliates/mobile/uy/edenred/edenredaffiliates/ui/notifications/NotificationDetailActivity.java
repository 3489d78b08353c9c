/*
 * Shows one notification message fetched from the server by the id passed in the launching intent,
 * marks it read if it was unread, and lets the user delete it. Each server call runs in its own
 * AsyncTask subclass, held in a field that also serves as an in-flight guard. The matching starter
 * method checks that field, and onPostExecute or onCancelled clears it, so only one call of each
 * kind runs at a time. All three tasks recover from a TokenExpiredException the same way:
 * TokenSessionManager refreshes the token and, on success, the same starter method is called again
 * with the same arguments. A successful load is displayed and then triggers the read update, and a
 * successful delete closes the screen.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.notifications;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.NotificationMessage;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomDialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// ======================================================================================
//  TASK:
//  Retrieve notification message by id from server & display info
// ======================================================================================
public class NotificationDetailActivity extends AppCompatActivity {
    private static final String TAG = "NotificationDetailAct";
    /**
     * Key of the int extra holding the message id; NotificationsAdapter puts it when it launches
     * this screen.
     */
    public static final String NOTIFICATION_ID_EXTRA = "NOTIFICATION_ID_EXTRA";

    // Server API
    private GetNotificationDetailTask mGetNotificationDetailTask;
    /**
     * Each task field is non-null only while its request is running, which is what the starter
     * methods test before creating a new task.
     */
    private UpdateNotificationsStatusTask mUpdateNotificationsStatusTask;
    private DeleteNotificationTask mDeleteNotificationTask;

    // Views
    private View mProgressView;
    private View mContainerView;
    private TextView mNotificationTitle, mNotificationText, mNotificationDate;

    // Data
    private int notificationMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupView has to run after setContentView, because findViewById only finds views of the
        // inflated layout, and before loadNotificationDetail, because showProgress needs
        // mContainerView and mProgressView bound.
        setContentView(R.layout.activity_notification_detail);
        setupView();

        Bundle extras = this.getIntent().getExtras();
        // Without the extra, notificationMessageId keeps its default of 0 and no request is made,
        // so the fields stay empty.
        if (extras != null && extras.containsKey(NOTIFICATION_ID_EXTRA)) {
            notificationMessageId = extras.getInt(NOTIFICATION_ID_EXTRA);
            loadNotificationDetail(notificationMessageId);
        } else {
            Log.e(TAG, "Notification Message Id not provided");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void setupView() {
        // Bind components
        mNotificationTitle = findViewById(R.id.notification_detail_title);
        mNotificationDate = findViewById(R.id.notification_detail_date);
        mNotificationText = findViewById(R.id.notification_detail_text);
        mContainerView = findViewById(R.id.notification_detail_scrollview);
        mProgressView = findViewById(R.id.progress);

        // Button to delete notification message
        final ImageButton btnDelete = findViewById(R.id.notification_detail_delete_button);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Show Confirm Dialog
                final CustomDialog dialog = new CustomDialog();
                // Only the listener passed here starts the delete. It dismisses the dialog first
                // and then deletes the id stored in onCreate.
                dialog.showDialog(NotificationDetailActivity.this, getString(R.string.delete_notification_confirmation),
                        getString(R.string.delete),"",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismissDialog();
                                deleteNotification(notificationMessageId);
                            }
                        }, null, true);
            }
        });

        // Button to go back
        CustomBackButton backButton = findViewById(R.id.custom_back_button);
        backButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                finish(); // back
            }
        });
    }

    // ======================================================================================
    //  UI UPDATE
    // ======================================================================================
    private void displayNotificationInfo(NotificationMessage notificationMessage) {
        // Called from GetNotificationDetailTask.onPostExecute, so it runs on the UI thread as view
        // updates must.
        mNotificationTitle.setText(notificationMessage.getMessageTitle());
        mNotificationDate.setText(notificationMessage.getDate());
        mNotificationText.setText(notificationMessage.getMessageText());
    }

    // ======================================================================================
    //  TASK: Get Notification Message detail from server
    // ======================================================================================
    private void loadNotificationDetail(int notificationMessageId) {
        // Ignores the call while a load is running. The task clears this field at the start of
        // onPostExecute, so the retry after a token refresh is not blocked.
        if (mGetNotificationDetailTask != null) {
            return;
        }

        showProgress(true);
        mGetNotificationDetailTask = new GetNotificationDetailTask(notificationMessageId);
        mGetNotificationDetailTask.execute((Void) null);
    }

    /**
     * Unlike load and delete, this shows no progress indicator and runs silently behind the
     * displayed message.
     */
    private void updateNotificationReadStatus(List<Integer> notificationMessageIds, boolean isRead) {
        if (mUpdateNotificationsStatusTask != null) {
            return;
        }

        mUpdateNotificationsStatusTask = new UpdateNotificationsStatusTask(notificationMessageIds, isRead);
        mUpdateNotificationsStatusTask.execute((Void) null);
    }

    private void deleteNotification(int notificationMessageId) {
        // Wraps the single id in a list so that one delete reuses the batch path: id 42 becomes
        // [42].
        List<Integer> notificationMessageIds = new ArrayList<>();
        notificationMessageIds.add(notificationMessageId);
        deleteNotifications(notificationMessageIds);
    }

    private void deleteNotifications(List<Integer> notificationMessageIds) {
        // A second tap while a delete is running is ignored.
        if (mDeleteNotificationTask != null) {
            return;
        }

        showProgress(true);
        mDeleteNotificationTask = new DeleteNotificationTask(notificationMessageIds);
        mDeleteNotificationTask.execute((Void) null);
    }

    // ======================================================================================
    // ERROR AND PROGRESS UI UPDATE
    // ======================================================================================
    private void showError(final String error) {
        // Hides the progress indicator before showing the error, so a failed request never leaves
        // the spinner on screen.
        showProgress(false);
        HudUtils.showError(NotificationDetailActivity.this, error);
    }

    private void showProgress(final boolean show) {
        // HudUtils switches visibility between the content container and the progress view.
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    // ======================================================================================
    //  Get notification detail task
    // ======================================================================================
    private class GetNotificationDetailTask extends AsyncTask<Void, Void, NotificationMessage> {
        private final ServerUtils serverUtils = new ServerUtils(NotificationDetailActivity.this);
        private int notificationId;
        /**
         * The exception fields are written in doInBackground and read in onPostExecute on the UI
         * thread. AsyncTask makes those background writes visible there.
         */
        private Exception exception;
        private String exceptionMessage;
        private ServerUtils.TokenExpiredException tokenExpiredException;

        GetNotificationDetailTask(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        protected NotificationMessage doInBackground(Void... params) {
            NotificationMessage notification = null;
            try {
                // If any listed exception is thrown, notification stays null and the exception
                // fields tell onPostExecute which branch to take.
                notification = serverUtils.getMessageDetail(notificationId);

            } catch (ServerUtils.TokenExpiredException e) {
                tokenExpiredException = e;

            } catch (ServerUtils.InternalException |
                     ServerUtils.ServerConnectionException |
                     ServerUtils.ServerException |
                     JSONException e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return notification;
        }

        @Override
        protected void onPostExecute(final NotificationMessage notificationMessage) {
            // Clears the guard before any branch runs, so loadNotificationDetail can start a new
            // task from the token-refresh callback.
            mGetNotificationDetailTask = null;

            // Three outcomes: plain result (possibly null), expired token, or another server or
            // JSON failure.
            if (exception == null && tokenExpiredException == null) {
                showProgress(false);

                if (notificationMessage != null) {
                    // Notifications received!
                    displayNotificationInfo(notificationMessage);

                    // Mark notification as read
                    List<Integer> notificationMessageIds = new ArrayList<>();
                    // Uses the id this task was created with, not one read from the returned
                    // message.
                    notificationMessageIds.add(this.notificationId);
                    // Only an unread message triggers the update, so the stored unread count is
                    // decremented only for messages that were unread when opened.
                    if (!notificationMessage.isRead())
                        updateNotificationReadStatus(notificationMessageIds, true);

                } else {
                    // Some error ocurred
                    Log.e(TAG, "Error getting notifications");
                }

            } else if (tokenExpiredException != null) {
                // Token expired, update & retry
                TokenSessionManager sessionManager = new TokenSessionManager(NotificationDetailActivity.this);
                // The progress indicator stays visible while the token refreshes. On success,
                // loadNotificationDetail shows it again and starts a fresh task for the same id.
                sessionManager.updateToken(NotificationDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadNotificationDetail(notificationId);
                    }

                    @Override
                    public void tokenUpdateFailed(String message) {
                        showProgress(false);
                        showError(message);
                    }
                });

            } else {
                // API exception, show error
                showProgress(false);
                // The exception's own message is shown as is and may be null if the exception
                // carried none.
                showError(exceptionMessage);
                Log.e(TAG, "GetNotifications Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation is reported to the user as a generic load error, with progress hidden
            // and the guard cleared.
            showProgress(false);
            mGetNotificationDetailTask = null;
            showError(getResources().getString(R.string.get_notifications_error));
        }
    }

    /**
     * Sends the given read flag for a list of ids. Apart from the token-refresh path, failures are
     * only logged and the user sees nothing.
     */
    private class UpdateNotificationsStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final ServerUtils serverUtils = new ServerUtils(NotificationDetailActivity.this);
        private List<Integer> notificationIds;
        private boolean notificationRead;
        private Exception exception;
        private String exceptionMessage;
        private ServerUtils.TokenExpiredException tokenExpiredException;

        UpdateNotificationsStatusTask(List<Integer> notificationIds, boolean notificationRead) {
            this.notificationIds = notificationIds;
            this.notificationRead = notificationRead;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            try {
                // success stays false when an exception is caught, but onPostExecute checks the
                // exception fields before it reads this value.
                success = serverUtils.setNotificationMessagesRead(notificationIds, notificationRead);

            } catch (ServerUtils.TokenExpiredException e) {
                tokenExpiredException = e;
            } catch (ServerUtils.InternalException |
                    ServerUtils.ServerConnectionException |
                    ServerUtils.ServerException |
                    JSONException e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the token-refresh callback can call updateNotificationReadStatus
            // again.
            mUpdateNotificationsStatusTask = null;

            if (exception == null && tokenExpiredException == null) {
                if (success) {
                    Log.i(TAG, "Notifications read status updated!");

                    // Update number of Notification messages unread on session
                    int count = SessionHelper.getNotificationMessagesUnreadCount(NotificationDetailActivity.this);
                    // Decrements the stored unread count by one. For example, 3 becomes 2. The
                    // only caller passes a one-element list, so one message changed state.
                    SessionHelper.updateNotificationMessagesUnreadCount(NotificationDetailActivity.this, count-1);

                } else {
                    // Some error ocurred
                    Log.e(TAG, "Error updating notifications read status");
                }
            } else if (tokenExpiredException != null) {
                // Token expired, update & retry
                TokenSessionManager sessionManager = new TokenSessionManager(NotificationDetailActivity.this);
                // The retry resends the same ids and the same read flag.
                sessionManager.updateToken(NotificationDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        updateNotificationReadStatus(notificationIds, notificationRead);
                    }

                    @Override
                    public void tokenUpdateFailed(String message) {
                        showProgress(false);
                        showError(message);
                    }
                });
            } else {
                // API exception, only logged
                Log.e(TAG, "Update notifications read status Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Only clears the guard; no UI changes because this task never showed progress.
            mUpdateNotificationsStatusTask = null;
            Log.i(TAG, "onCancelled");
        }
    }

    /**
     * Unlike the other two tasks, this one catches every Exception into one field and recognises
     * an expired token by instanceof in onPostExecute.
     */
    private class DeleteNotificationTask extends AsyncTask<Void, Void, Boolean> {
        private final ServerUtils serverUtils = new ServerUtils(NotificationDetailActivity.this);
        private List<Integer> notificationIds;
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            try {
                // Returns false when any exception is caught, and the exception field then decides
                // the branch.
                success = serverUtils.deleteNotificationMessages(notificationIds);

            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return success;
        }

        DeleteNotificationTask(List<Integer> notificationIds) {
            this.notificationIds = notificationIds;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so deleteNotifications, called from the token-refresh callback, is not
            // ignored by its guard.
            mDeleteNotificationTask = null;

            if (exception == null) {
                showProgress(false);

                // A false result hides progress and is only logged, so the screen stays open with
                // the message still shown.
                if (success) {
                    // On success, finish() returns to the list screen that started this activity
                    // with startActivityForResult.
                    Log.i(TAG, "Notifications deleted");

                    // Notification deleted, close activity
                    finish();

                } else {
                    // Some error ocurred
                    Log.e(TAG, "Error deleting notification");
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // Token expired, update & retry
                TokenSessionManager sessionManager = new TokenSessionManager(NotificationDetailActivity.this);
                // Progress stays visible during the refresh. deleteNotifications shows it again
                // and resubmits the same id list.
                sessionManager.updateToken(NotificationDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        deleteNotifications(notificationIds);
                    }

                    @Override
                    public void tokenUpdateFailed(String message) {
                        showProgress(false);
                        showError(message);
                    }
                });

            } else {
                // API exception, show error
                showProgress(false);
                // Non-token failures show the exception message and keep the screen open so the
                // user can retry.
                showError(exceptionMessage);
                Log.e(TAG, "Update notifications read status Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides progress and clears the guard so the delete button works again.
            showProgress(false);
            mDeleteNotificationTask = null;
            Log.i(TAG, "onCancelled");
        }
    }
}
