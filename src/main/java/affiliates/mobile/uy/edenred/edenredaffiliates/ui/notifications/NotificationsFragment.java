/*
 * Shows the signed-in user's notification messages in a paged list and lets the user refresh it,
 * load more by scrolling, delete several at once, or open one in a detail screen. onCreateView
 * wires the views in setupView and then calls reloadNotifications. loadNotifications starts a
 * GetNotificationsTask, whose onPostExecute either replaces mNotificationMessages with the first
 * page or appends a later page to it. Scrolling to the last row asks for the next page, gated by
 * loadingMoreNotifications and noMoreNotifications. Batch delete collects the selected rows' uids
 * and runs a DeleteNotificationTask. Either task refreshes the session token on expiry and then
 * retries.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.notifications;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.NotificationMessage;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.NotificationMessagesResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomDialog;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the platform android.app.Fragment, so the host arrives through onAttach(Activity) and
 * results come back through this fragment's onActivityResult.
 */
public class NotificationsFragment extends Fragment {
    /**
     * Tag for every Log call in this file.
     */
    public static final String TAG = "notifications_tag";
    /**
     * Argument key shared by newInstance, which writes it, and onCreate, which reads it.
     */
    private static final String NOTIFICATION_ID_TO_OPEN = "notificationIdToOpen";
    private View mProgressView;
    /**
     * Set in onAttach and used as the Context for server calls, dialogs, toasts, session counts
     * and the detail intent; it is checked for null before loading and before badge updates.
     */
    private Activity mActivity;
    /**
     * Non-null while a delete is running; deleteNotifications uses it to allow one delete at a
     * time.
     */
    private DeleteNotificationTask mDeleteNotificationTask;
    /**
     * Non-null while a fetch is running; loadNotifications uses it to drop later pages or cancel a
     * fetch that is replaced.
     */
    private GetNotificationsTask mGetNotificationsTask;
    private TextView mNoNotificationsText;
    private View mContainerView;
    private RecyclerView mListView;
    /**
     * Holds the rows on screen and is null until the first page arrives. The same list is handed
     * to the adapter, so appending later pages and calling notifyDataSetChanged shows them without
     * a new adapter.
     */
    private List<NotificationMessage> mNotificationMessages;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomMenuButton mCustomMenuButton;
    private CustomBackButton mCustomBackButton;
    private ImageButton mDeleteMessagesButton;
    private ImageButton mToggleSelectionModeButton;

    /**
     * Set to the number of rows loaded for each further page and reset to 0 by a reload.
     */
    private int mOffset = 0;        // current offset
    /**
     * Rows asked for per request. A response with fewer rows than this marks the end of the list.
     */
    private int mPageSize = 20;     // current page size

    /**
     * True from the moment scrolling asks for a page until any fetch finishes, so repeated scroll
     * events at the bottom do not ask for the same page again.
     */
    private boolean loadingMoreNotifications = false;
    /**
     * Set when a page comes back short and cleared by reloadNotifications, so scrolling stops
     * asking for pages once the end is reached.
     */
    private boolean noMoreNotifications = false;

    /**
     * Request code for the detail screen; onActivityResult matches on it.
     */
    private static final int REQUEST_NOTIFICATION_DETAIL = 1020;

    /**
     * Id of a notification to open as soon as the view exists; 0 means none.
     */
    private int notificationIdToOpen;

    /**
     * Returns the NotificationsFragment used for showing the list of notifications.
     */
    public static NotificationsFragment newInstance(int notificationIdToOpen) {

        // The id travels in the arguments Bundle, which the framework keeps when it recreates the
        // fragment, and onCreate reads it back from there.
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(NOTIFICATION_ID_TO_OPEN, notificationIdToOpen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key, 0 or a negative id leaves notificationIdToOpen at 0, so nothing is
        // opened.
        if (getArguments() != null && getArguments().containsKey(NOTIFICATION_ID_TO_OPEN)) {
            int notificationId = getArguments().getInt(NOTIFICATION_ID_TO_OPEN, 0);
            if (notificationId > 0) {
                notificationIdToOpen = notificationId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupView must run before reloadNotifications, because loadNotifications and the task's
        // result use mNoNotificationsText, mContainerView and the list view.
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        setupView(view);
        reloadNotifications();
        // The list starts loading in the background first, then the detail screen opens over it.
        if (notificationIdToOpen > 0) {
            Log.i(NotificationsFragment.TAG, "Open notification detail");
            openNotificationDetail(notificationIdToOpen);
            // Opened once: a view recreated later does not open it again.
            notificationIdToOpen = 0;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // A fetch still running is cancelled with the view it would fill; a recreated view loads
        // the list again.
        if (mGetNotificationsTask != null) {
            mGetNotificationsTask.cancel(true);
            mGetNotificationsTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateView runs, so loads started from onCreateView have a Context.
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null) {
            // Recomputes the badge from the stored unread count each time the screen shows again,
            // for example after returning from the detail screen.
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity)!= 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored: any return from the detail screen reloads from the top,
        // because reading a message can change its state and the unread count.
        if (requestCode == REQUEST_NOTIFICATION_DETAIL) {
            reloadNotifications();
        }
    }

    private void setupView(View view) {
        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.notifications_container);
        mNoNotificationsText = view.findViewById(R.id.no_notifications_msg);

        mListView = view.findViewById(R.id.notifications_listview);
        // Drives infinite scrolling: each scroll checks whether the last row is fully visible.
        mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast expects the list to use a LinearLayoutManager.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last item is fully visible; with 20 rows loaded, position 19
                // triggers a request at offset 20, the number of rows loaded.
                if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition()
                        == mNotificationMessages.size() - 1) {
                    // At most one page request at a time, and none after a short page has marked
                    // the end.
                    if (!loadingMoreNotifications && !noMoreNotifications) {
                        loadingMoreNotifications = true;
                        // The next offset is the number of rows held. After 20 and then 20 more
                        // rows it is 40.
                        mOffset = mNotificationMessages.size();
                        Log.i(NotificationsFragment.TAG, "Load more Notifications: offset:"+ mOffset + " -pageSize: " + mPageSize);
                        loadNotifications(mOffset, mPageSize);
                    }
                }
            }
        });

        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        // The cast means this fragment must be hosted by MainActivity for the menu button to work.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity)mActivity).openSlidingMenu();
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(NotificationsFragment.TAG, "onRefresh called from SwipeRefreshLayout");
                        // The swipe spinner is hidden at once; the progress view shown by
                        // loadNotifications marks the reload instead.
                        mSwipeRefreshLayout.setRefreshing(false);
                        reloadNotifications();
                    }
                }
        );

        mCustomBackButton = view.findViewById(R.id.custom_back_button);
        mDeleteMessagesButton = view.findViewById(R.id.notifications_batch_delete_button);
        mToggleSelectionModeButton = view.findViewById(R.id.notification_select_mode_button);

        // The adapter owns the selection state. This button flips it, then the toolbar buttons are
        // switched to match the new state.
        mToggleSelectionModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NotificationsAdapter) mListView.getAdapter()).toggleSelectionMode();
                if (((NotificationsAdapter) mListView.getAdapter()).getSelectionMode()) {
                    // Selección (hide menu, back button y delete button visibles)
                    enterSelectionMode();
                } else {
                    // Salgo de selección (show menu button y toggle button)
                    exitSelectionMode();
                }
            }
        });

        // Leaving through the back button flips the adapter out of selection mode and restores the
        // normal toolbar.
        mCustomBackButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                ((NotificationsAdapter) mListView.getAdapter()).toggleSelectionMode();
                exitSelectionMode();
            }
        });
        mDeleteMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted until the user confirms. The confirm listener closes the
                // dialog, then starts the delete.
                final CustomDialog dialog = new CustomDialog();
                dialog.showDialog(mActivity, getString(R.string.delete_multiple_notifications_confirmation),
                        getString(R.string.delete), "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismissDialog();
                                deleteNotificationsButtonAction();
                            }
                        }, null, true);
            }
        });
    }

    /**
     * Selection toolbar: back and delete show; menu and toggle hide. exitSelectionMode is its
     * exact mirror.
     */
    private void enterSelectionMode() {
        mCustomMenuButton.setVisibility(View.GONE);
        mCustomBackButton.setVisibility(View.VISIBLE);
        mDeleteMessagesButton.setVisibility(View.VISIBLE);
        mToggleSelectionModeButton.setVisibility(View.GONE);
    }

    private void exitSelectionMode() {
        mCustomMenuButton.setVisibility(View.VISIBLE);
        mCustomBackButton.setVisibility(View.GONE);
        mDeleteMessagesButton.setVisibility(View.GONE);
        mToggleSelectionModeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Show an error dialog
     *
     * @param errorText The error message to be shown.
     */
    private void showError(String errorText) {
        // Hides the progress view first, so the error is not shown over a spinner.
        showProgress(false);
        HudUtils.showError(mActivity, errorText);
    }

    /**
     * Show or hide progress bar while data is being loaded
     *
     * @param showProgress Show or hide progress bar
     */
    private void showProgress(final boolean showProgress) {
        // HudUtils switches between the list container and the progress view.
        HudUtils.showProgress(showProgress, mActivity, mContainerView, mProgressView);
    }

    private void reloadNotifications() {
        // Clearing the end marker lets paging start again after a reload, even if the list had
        // been scrolled to its end.
        noMoreNotifications = false;
        // Offset 0 tells the task to replace the list rather than append to it.
        loadNotifications(0, mPageSize);
    }

    private void loadNotifications(int offset, int size) {
        // Records the offset of the latest request, even one that is then dropped by the guard
        // below.
        this.mOffset = offset;
        Log.i(NotificationsFragment.TAG, "Loading notifications: offset="+this.mOffset+" size="+size);
        // Before onAttach there is no Context, so nothing is loaded.
        if (mActivity != null) {
            mNoNotificationsText.setVisibility(View.GONE);
            // Only one fetch runs at a time. A further page asked for while one is in flight is
            // dropped, not queued; a reload from the top cancels the one in flight instead.
            if (mGetNotificationsTask != null && offset != 0) {
                return;
            } else {
                if (mGetNotificationsTask != null) {
                    mGetNotificationsTask.cancel(true);
                }
                // Show a progress spinner, and kick off a background task to
                // perform the user notifications request.
                showProgress(true);
                // The task keeps offset and size so its result knows whether to replace or append,
                // and what size to retry with.
                mGetNotificationsTask = new GetNotificationsTask(offset, size);
                mGetNotificationsTask.execute((Void) null);
            }
        }
    }

    /**
     * Deletes every row the adapter marks as selected and then reloads the list from the top.
     */
    private void deleteNotificationsButtonAction() {
        // Obtener los id de las notificaciones seleccionadas
        List<NotificationMessage> notificationMessagesTemp = ((NotificationsAdapter) mListView.getAdapter()).getNotifications();
        List<Integer> selectedMessageIdsToDelete = new ArrayList<>();
        // Walks every row the adapter holds and keeps the uid of each selected one. With no rows
        // selected the list of ids is empty but is still sent.
        for (NotificationMessage notification : notificationMessagesTemp) {
            if (notification.isSelected()) {
                selectedMessageIdsToDelete.add(notification.getUid());
            }
        }
        // Restores the normal toolbar buttons before the requests start.
        this.exitSelectionMode();
        // The delete and the reload are started one after the other without waiting. With
        // AsyncTask.execute on its default serial executor, the fetch's background work runs after
        // the delete's background work.
        deleteNotifications(selectedMessageIdsToDelete);
        reloadNotifications();
    }

    private void deleteNotifications(List<Integer> notificationIds) {
        // Only one delete at a time: a request made while one is running is dropped, not queued.
        if (mDeleteNotificationTask != null) {
            return;
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the notifications delete request.
            showProgress(true);
            mDeleteNotificationTask = new DeleteNotificationTask(notificationIds);
            mDeleteNotificationTask.execute((Void) null);
        }
    }

    private void openNotificationDetail(int notificationId) {
        // The detail screen gets the id under the "NOTIFICATION_ID_EXTRA" key.
        Intent intent = new Intent(mActivity, NotificationDetailActivity.class);
        intent.putExtra("NOTIFICATION_ID_EXTRA", notificationId);
        // Launched from this fragment with REQUEST_NOTIFICATION_DETAIL, so the result comes back to
        // its onActivityResult and the list is reloaded when the detail returns.
        startActivityForResult(intent, REQUEST_NOTIFICATION_DETAIL);
    }

    /**
     * Builds a new adapter on each first page, which shows the list from its top. It binds
     * mNotificationMessages, the same list its caller passes in.
     */
    private void setupListView(List<NotificationMessage> list) {
        if (list != null) {
            // Set adapter
            mListView.setAdapter(new NotificationsAdapter(mActivity, mNotificationMessages));
            // Add the divider only once, reloads call this again
            if (mListView.getItemDecorationCount() == 0) {
                mListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            }
        }
    }

    /**
     * Represents an asynchronous task used to get all the notification messages.
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, NotificationMessagesResponse> {

        /**
         * Created with mActivity when the task object is built on the main thread, before execute
         * is called.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        /**
         * The failure is caught in the background and kept here, so onPostExecute can act on it on
         * the main thread.
         */
        private Exception exception;
        private String exceptionMessage;
        private int offset;
        private int size;

        GetNotificationsTask(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }

        @Override
        protected NotificationMessagesResponse doInBackground(Void... params) {
            try {
                // Asks the server for size messages starting at offset, together with the current
                // unread count.
                return serverUtils.getMessages(offset, size);

            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            // Null here means the call threw and exception is set.
            return null;
        }

        @Override
        protected void onPostExecute(final NotificationMessagesResponse notificationMessagesResponse) {
            // Cleared before branching so the guard in loadNotifications lets the token-refresh
            // retry start a new task. Whatever the outcome, no page is pending any more.
            mGetNotificationsTask = null;
            loadingMoreNotifications = false;
            // Three outcomes: success, an expired token that is refreshed and retried, or any
            // other error, which is shown to the user.
            if (exception == null) {
                showProgress(false);
                if (notificationMessagesResponse != null) {
                    if (mActivity!=null) {
                        // Update unread count and notification icon
                        SessionHelper.updateNotificationMessagesUnreadCount(mActivity, notificationMessagesResponse.getUnreadCount());
                        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity)!= 0);
                    }

                    // Offset 0 means a first load or a reload, which replaces the list; any other
                    // offset means a later page, which is appended.
                    if (offset == 0) {
                        // First load of notifications
                        if (notificationMessagesResponse.getNotificationMessages().size() == 0) {
                            mNoNotificationsText.setVisibility(View.VISIBLE);
                        } else {
                            mNoNotificationsText.setVisibility(View.GONE);
                        }
                        // The response's list becomes the fragment's list and, through
                        // setupListView, the adapter's list too.
                        mNotificationMessages = notificationMessagesResponse.getNotificationMessages();
                        setupListView(mNotificationMessages);
                    } else {
                        if (notificationMessagesResponse.getNotificationMessages().size() > 0) {
                            // Appends to the same list the adapter holds, then tells the adapter
                            // its data changed so the new rows are drawn.
                            mNotificationMessages.addAll(notificationMessagesResponse.getNotificationMessages());
                            mListView.getAdapter().notifyDataSetChanged();
                        }
                    }
                    // With mPageSize 20, a page of 20 rows leaves paging on. A page of 7 rows, or
                    // an empty page, marks the end.
                    if (notificationMessagesResponse.getNotificationMessages().size() < mPageSize) {
                        noMoreNotifications = true;
                    }
                } else {
                    Log.e(NotificationsFragment.TAG, "Error getting notifications");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // The progress view stays visible while the token is refreshed.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // The retry always restarts from offset 0 with the same size, so an
                        // expired token during a later page reloads the list from the top.
                        loadNotifications(0, size);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(NotificationsFragment.TAG, "GetNotifications Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Replaced by a reload, or cancelled with the view: nothing is left to show on.
            if (mGetNotificationsTask != this) return;
            // Only the task still registered as current hides the progress view and reports an
            // error.
            showProgress(false);
            mGetNotificationsTask = null;
            showError(getResources().getString(R.string.get_notifications_error));
        }
    }

    /**
     * Represents an asynchronous task used to delete a list of notifications.
     */
    private class DeleteNotificationTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built on the main thread with mActivity, like the fetch task's ServerUtils.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;
        /**
         * The uids to delete, kept so a retry after a token refresh sends the same ones.
         */
        private List<Integer> notificationIds;

        DeleteNotificationTask(List<Integer> notificationIds) {
            this.notificationIds = notificationIds;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The server call returns whether the delete succeeded.
                return serverUtils.deleteNotificationMessages(notificationIds);

            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            // Null here means the call threw and exception is set.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean response) {
            // Cleared first, so the retry after a token refresh can pass the one-delete-at-a-time
            // guard in deleteNotifications.
            mDeleteNotificationTask = null;
            if (exception == null) {
                showProgress(false);
                // On false, only a log entry is written and the user sees no message; the reload
                // started after the delete updates the list either way.
                if (response) {
                    Log.i(NotificationsFragment.TAG, "Notifications deleted");
                    Toast.makeText(mActivity, R.string.delete_multiple_notifications_success, Toast.LENGTH_LONG).show();
                } else {
                    Log.e(NotificationsFragment.TAG, "Error deleting notification");
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // The progress view stays visible while the token is refreshed, then the same uids
                // are sent again.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // try again
                        deleteNotifications(notificationIds);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(NotificationsFragment.TAG, "Delete notifications Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the progress view and clears the task, so the next delete can start.
            showProgress(false);
            mDeleteNotificationTask = null;
            Log.i(NotificationsFragment.TAG, "onCancelled");
        }
    }
}
