/*
 * Shows the affiliate's branches in a list, loaded from the server off the main thread, and opens
 * the unsettled transactions screen for the branch the user taps. onCreateView builds the views
 * and calls loadBranches, which starts a GetBranchesTask; the task's result either fills the list
 * or shows an error. The field mGetBranchesTask is shared state: while it is non-null no second
 * load starts, and onDestroyView cancels and clears it. When the server reports an expired token,
 * the token is renewed and the load is retried. Swipe-to-refresh and that retry both go through
 * loadBranches.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.transactions;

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

public class UnsettledTransactionsFragment extends Fragment {

    public static final String TAG = "unsettled_transact_tag";

    /**
     * Set in onAttach, which runs before onCreateView, so the views, the task and the adapter all
     * have a context when they first use it.
     */
    private Activity mActivity;
    private View mProgressView;
    private View mContainerView;
    private ListView mListView;
    private GetBranchesTask mGetBranchesTask;
    private BranchesAdapter mBranchesAdapter;
    private List<AffiliateBranch> mBranches;
    private CustomMenuButton mCustomMenuButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_unsettled_transactions, container, false);
        setupView(view);
        loadBranches();
        return view;
    }

    @Override
    public void onDestroyView() {
        // A load still running is cancelled with the view it would fill; a recreated view loads
        // the branches again.
        if (mGetBranchesTask != null) {
            mGetBranchesTask.cancel(true);
            mGetBranchesTask = null;
        }
        super.onDestroyView();
    }

    private void setupView(View view) {

        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.transactions_online_container);

        mListView = view.findViewById(R.id.branches_listview);

        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        // Opening the sliding menu casts the host to MainActivity, so this fragment can only be
        // hosted by that activity.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                MainActivity activity = (MainActivity) mActivity;
                activity.openSlidingMenu();
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                        // The swipe spinner is stopped at once because loadBranches shows the
                        // fragment's own progress view for the same load.
                        mSwipeRefreshLayout.setRefreshing(false);
                        loadBranches();
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set visibility of pending messages badge
        mCustomMenuButton.setBadgeVisibility(
                SessionHelper.getNotificationMessagesUnreadCount(getActivity())
                != 0);
    }

    private void showError(String errorMessage) {
        showProgress(false);
        HudUtils.showError(mActivity, errorMessage);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    /**
     * Nothing happens while detached or while a load is already running, so repeated swipes start
     * at most one request; the task clears the field in onPostExecute, which allows the next load.
     */
    private void loadBranches() {
        if (mActivity != null) {
            if (mGetBranchesTask != null) {
                return;
            }
            showProgress(true);
            mGetBranchesTask = new GetBranchesTask();
            mGetBranchesTask.execute((Void) null);
        }
    }

    private void setupListView(List<AffiliateBranch> branches) {

        if (branches != null) {

            // The fragment keeps the same list it gives to the adapter, so a click position maps
            // straight to the branch drawn at that row.
            mBranches = branches;
            mBranchesAdapter = new BranchesAdapter(mActivity, mBranches);
            mListView.setAdapter(mBranchesAdapter);

            // Add OnItemClickListener
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position from the ListView indexes mBranches, the list the adapter draws
                    // from.
                    AffiliateBranch branch = mBranches.get(position);
                    // Open unsettled transactions activity for the selected branch
                    Intent intent = new Intent(mActivity, UnsettledTransactionsActivity.class);
                    // The selected branch's uid is passed under the key BRANCH_ID_EXTRA.
                    intent.putExtra("BRANCH_ID_EXTRA",
                            branch.getUid());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Draws one row per branch with a single row layout; getCount is the only size the ListView
     * uses.
     */
    public class BranchesAdapter extends BaseAdapter {

        private Context context;
        private List<AffiliateBranch> mBranches;

        public BranchesAdapter(Context context, List<AffiliateBranch> mBranches) {

            this.context = context;
            this.mBranches = mBranches;
        }

        @Override
        public int getCount() {
            return mBranches.size();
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
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Inflates a row only when the ListView has no recycled view to reuse; a reused row
            // just gets its text replaced.
            if(view == null){

                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_item_branch , parent, false);
            }

            AffiliateBranch branch = mBranches.get(position);

            // Set name
            TextView nameText = view.findViewById(R.id.branch_name);
            nameText.setText(branch.getNameOrAddress());

            return view;
        }
    }

    /**
     * Fetches the branch list on a background thread and reports back on the main thread, where
     * the fragment's fields are changed.
     */
    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch>> {

        /**
         * Filled in doInBackground and read in onPostExecute, so a failure reaches the UI thread
         * as data instead of as a thrown exception.
         */
        private Exception exception;
        private String exceptionMessage;

        /**
         * Created when the task is constructed in loadBranches, on the main thread, using the
         * activity attached at that time.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);


        @Override
        protected List<AffiliateBranch> doInBackground(Void... params) {

            try {

                return serverUtils.getAffiliateBranches();

            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AffiliateBranch> branches) {

            // Cleared first so that a retry after a token update, or a later swipe, can start a
            // new task.
            mGetBranchesTask = null;
            if (exception == null) {

                showProgress(false);
                // When there is no exception but also no list, only a log entry is written, and
                // the list stays as it was.
                if (branches != null) {
                    setupListView(branches);
                } else {
                    Log.e(TAG, "Error getting branches");
                }
            }
            else {

                if (exception instanceof ServerUtils.TokenExpiredException) {
                    // Update token and retry
                    TokenSessionManager sessionManager = new TokenSessionManager(mActivity);
                    sessionManager.updateToken(mActivity,
                            new TokenSessionManager.UpdateTokenCallback() {
                                @Override
                                public void tokenUpdated() {

                                    loadBranches();
                                }

                                @Override
                                public void tokenUpdateFailed(String updateErrorMessage) {

                                    showProgress(false);
                                    showError(updateErrorMessage);
                                }
                            });
                }
                else  {

                    showProgress(false);
                    showError(exceptionMessage);
                    Log.e(TAG, "GetBranches Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with the view: nothing is left to show on.
            if (mGetBranchesTask != this) return;

            showProgress(false);
            mGetBranchesTask = null;
            showError(getResources().getString(R.string.get_branches_error));
        }
    }
}
