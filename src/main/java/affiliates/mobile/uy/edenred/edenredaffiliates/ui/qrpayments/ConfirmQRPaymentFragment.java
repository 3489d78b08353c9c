/*
 * Shows the affiliate's branches in a list so the user can pick the branch whose pending QR
 * payments should be confirmed. When the view is created, loadBranches starts a background
 * GetBranchesTask that asks ServerUtils for the branches. On success, setupListView fills a
 * BranchesAdapter and makes each tap open ConfirmQRPaymentListActivity with the branch uid and
 * name as extras. The mGetBranchesTask field is shared state: while it is non-null it blocks
 * further loads, and the task clears it when it finishes. An expired token triggers a token
 * refresh and then a fresh load; other failures hide the progress and show an error.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateBranch;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class ConfirmQRPaymentFragment extends Fragment {

    /**
     * These key strings must match the BRANCH_ID_EXTRA and BRANCH_NAME_EXTRA values in
     * ConfirmQRPaymentListActivity, because that activity reads the extras by those keys.
     */
    private static final String BRANCH_ID_EXTRA = "BRANCH_ID_EXTRA";
    private static final String BRANCH_NAME_EXTRA = "BRANCH_NAME_EXTRA";
    public static final String TAG = "confirm_qrpayment_tag";

    /**
     * Non-null only while a fetch is in flight. loadBranches returns early while it is set, and
     * onPostExecute and onCancelled reset it to null.
     */
    private GetBranchesTask mGetBranchesTask;
    /**
     * Host activity, captured in onAttach. loadBranches does nothing while this is still null.
     */
    private Activity mActivity;

    private View mProgressView;
    private View mContainerView;
    private View mNoContentView;
    private ListView mListView;
    private CustomMenuButton mCustomMenuButton;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BranchesAdapter mBranchesAdapter;
    /**
     * The same list the adapter shows. The item click handler indexes it by position because the
     * adapter's getItem returns null.
     */
    private List<AffiliateBranch> mBranches;

    public static ConfirmQRPaymentFragment newInstance() {
        ConfirmQRPaymentFragment fragment = new ConfirmQRPaymentFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_confirm_qr_payment, container, false);
        setupView(fragView);

        // The fetch starts on every view creation, so recreating the view reloads the branches.
        loadBranches();

        return fragView;
    }

    private void setupView(View fragView) {
        mProgressView = fragView.findViewById(R.id.progress);
        mContainerView = fragView.findViewById(R.id.confirm_qrpayment_container);

        mListView = fragView.findViewById(R.id.branches_listview);

        mCustomMenuButton = fragView.findViewById(R.id.custom_menu_button);
        // Menu taps assume the host is MainActivity; with any other host, the cast fails when the
        // button is pressed.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity)mActivity).openSlidingMenu();
            }
        });

        mSwipeRefreshLayout = fragView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

                // The swipe spinner stops at once, and the progress view shown by loadBranches
                // marks the load instead. If a fetch is already running, the call below returns
                // without starting another.
                mSwipeRefreshLayout.setRefreshing(false);
                loadBranches();
            }
        });
    }

    private void loadBranches() {
        if (mActivity != null) {
            // Blocks overlapping fetches, so a second swipe while the first request runs is
            // ignored.
            if (mGetBranchesTask != null)
                return;
            // The progress view hides the container until onPostExecute, onCancelled or a token
            // callback turns it off.
            showProgress(true);
            mGetBranchesTask = new GetBranchesTask();
            mGetBranchesTask.execute((Void) null);
        }
    }

    private void setupListView(List<AffiliateBranch> branches) {
        // A null list leaves the previous adapter, if any, on screen.
        if (branches != null) {
            mBranches = branches;
            mBranchesAdapter = new BranchesAdapter(mActivity, mBranches);
            mListView.setAdapter(mBranchesAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    final AffiliateBranch branch = mBranches.get(position);

                    // The receiving activity reads the id with getInt and the name with getString
                    // under these keys.
                    Intent intent = new Intent(mActivity, ConfirmQRPaymentListActivity.class);
                    intent.putExtra(BRANCH_ID_EXTRA, branch.getUid());
                    intent.putExtra(BRANCH_NAME_EXTRA, branch.getNameOrAddress());
                    startActivity(intent);
                }

            });
        }
    }

    /**
     * Minimal adapter with a single row type. getItem and getItemId return placeholders, so
     * callers must look rows up in the list directly.
     */
    public class BranchesAdapter extends BaseAdapter {
        private Context context;

        private List<AffiliateBranch> mBranches;

        public BranchesAdapter(Context context, List<AffiliateBranch> branches) {
            this.context = context;
            this.mBranches = branches;
        }


        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public int getItemViewType(int position) { return 0; }

        @Override
        public boolean isEnabled(int position) { return true; }

        @Override
        public int getCount() {
            return mBranches.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated once and then recycled; only the name text is rebound for each
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_branch, parent, false);
            }

            AffiliateBranch branch = mBranches.get(position);
            TextView name = convertView.findViewById(R.id.branch_name);
            name.setText(branch.getNameOrAddress());

            return convertView;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The badge shows whenever the stored unread notification count is not zero.
            // mCustomMenuButton is already set here because onCreateView runs before onResume.
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
        }
    }

    private void showError(String errorMsg) {
        showProgress(false);
        HudUtils.showError(mActivity, errorMsg);
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch>> {

        /**
         * Built when the task is created, so it uses whatever mActivity holds when the fetch
         * starts.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);

        private Exception exception;
        private String exceptionMessage;

        @Override
        protected List<AffiliateBranch> doInBackground(Void... voids) {

            // Any exception is stored rather than thrown, and null is returned so onPostExecute on
            // the UI thread can branch on it.
            try {
                return serverUtils.getAffiliateBranches();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<AffiliateBranch> branches) {
            // Cleared first so the retry in tokenUpdated, which goes through loadBranches, is not
            // blocked by this finished task.
            mGetBranchesTask = null;

            if (exception == null) {
                showProgress(false);
                // With no exception, a null result is only logged and the list is left unchanged.
                if (branches != null) {
                    setupListView(branches);
                } else {
                    Log.e(TAG, "Error getting branches");
                }
            } else {
                if (exception instanceof ServerUtils.TokenExpiredException)  {
                    // The progress view stays visible while the token refreshes. On success the
                    // load restarts through the guard cleared above; on failure the callback's
                    // message is shown.
                    new TokenSessionManager(mActivity).updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadBranches();
                        }

                        @Override
                        public void tokenUpdateFailed(String errorMessage) {
                            showProgress(false);
                            showError(errorMessage);
                        }
                    });
                }
                else {
                    showProgress(false);

                    showError(exceptionMessage);
                    Log.e(TAG, "GetBranches Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the progress and the task field so a later refresh can start, then shows the
            // generic branch error text.
            showProgress(false);

            mGetBranchesTask = null;

            showError(getResources().getString(R.string.get_branches_error));
        }
    }

}
