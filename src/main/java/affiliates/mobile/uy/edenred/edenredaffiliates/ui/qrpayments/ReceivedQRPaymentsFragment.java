/*
 * Lists the logged-in affiliate's branches and opens ReceivedQRPaymentsActivity for the tapped
 * branch, passing its uid as BRANCH_ID_EXTRA. onAttach stores the host activity, and onCreateView
 * sets up the views and starts a GetBranchesTask. loadBranches ignores requests while a task is
 * running rather than replacing it. The task's result fills BranchesAdapter and the click handler;
 * an expired token is refreshed and the load retried, and other failures show an error. The menu
 * button opens the host's sliding menu, and onResume updates the unread badge on it.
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

/**
 * Fragment that displays the branches belonging to the logged in affiliate
 */
public class ReceivedQRPaymentsFragment extends Fragment {

    public static final String TAG = "received_qrpayments_tag";

    private View mProgressView;
    private View mContainerView;
    private CustomMenuButton mCustomMenuButton;

    /**
     * Set in onAttach. loadBranches does nothing while it is null, and it is the context for
     * ServerUtils, the adapter and the HUD calls.
     */
    private Activity mActivity;
    /**
     * Non-null while a load runs. Unlike the payments activity, a second request made then is
     * dropped instead of replacing the running one.
     */
    private GetBranchesTask mGetBranchesTask;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The same list the adapter shows, so a clicked position indexes the branch drawn in that row.
     */
    private List<AffiliateBranch> mBranches;
    private BranchesAdapter mBranchesAdapter;

    public ReceivedQRPaymentsFragment() {
        // Required empty public constructor
    }

    public static ReceivedQRPaymentsFragment newInstance() {
        ReceivedQRPaymentsFragment fragment = new ReceivedQRPaymentsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View retView = inflater.inflate(R.layout.fragment_received_qr_payments, container, false);
        setupView(retView);
        // onAttach runs before onCreateView, so mActivity is already set when this load checks it.
        loadBranches();
        return retView;
    }

    private void setupView(View view) {
        mProgressView =  view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.received_qrpayments_container);
        mListView = view.findViewById(R.id.branches_listview);

        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity)mActivity).openSlidingMenu();
            }
        });

        // Set up the refresh listener
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                        // The swipe indicator is hidden at once because the fragment's own
                        // progress view shows the load.
                        mSwipeRefreshLayout.setRefreshing(false);
                        loadBranches();
                    }
                }
        );
    }

    /**
     * Load all the affiliate branches using the GetBranchesTask
     */
    private void loadBranches() {
        // With no attached activity there is no context for the task or the HUD, so the request is
        // skipped.
        if (mActivity == null) return;
        // A refresh made while a task runs is ignored, and its result will still arrive from the
        // running task.
        if (mGetBranchesTask != null) {
            return;
        }
        showProgress(true);
        mGetBranchesTask = new GetBranchesTask();
        mGetBranchesTask.execute((Void)null);
    }

    private void setupListView(List<AffiliateBranch> branches) {
        if(branches!=null) {
            mBranches = branches;
            //set the listview adapter
            mBranchesAdapter = new BranchesAdapter(mActivity, mBranches);
            mListView.setAdapter(mBranchesAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    AffiliateBranch clickedBranch =  mBranches.get(position);
                    Intent intent = new Intent(mActivity, ReceivedQRPaymentsActivity.class);
                    // ReceivedQRPaymentsActivity reads this extra with getInt.
                    intent.putExtra(ReceivedQRPaymentsActivity.BRANCH_ID_EXTRA, clickedBranch.getUid());
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Task to get the branches belonging to the logged in user.
     */
    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch> > {

        /**
         * Built from mActivity when the task is constructed, and loadBranches only constructs it
         * when mActivity is non-null.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;

        GetBranchesTask() {
        }

        @Override
        protected List<AffiliateBranch> doInBackground(Void... args) {
            try {
                return serverUtils.getAffiliateBranches();
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<AffiliateBranch> resultBranches) {
            // Cleared before the result is handled so that loadBranches, called again from
            // tokenUpdated, passes its running-task guard.
            mGetBranchesTask = null;
            if (exception == null) {
                showProgress(false);
                //Ok response
                if (resultBranches != null) setupListView(resultBranches);
                else Log.e(TAG, "Error getting branches");
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                /*
                 * The token expired: update it and load the branches again.
                 */
                new TokenSessionManager(mActivity).updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadBranches();
                    }

                    @Override
                    public void tokenUpdateFailed(String message) {
                        showProgress(false);
                        showError(message);
                    }
                });
            } else {
                showProgress(false);
                showError(this.exceptionMessage);
                Log.e(TAG, "GetBranches Error: " + this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            // Clearing the field lets the next loadBranches call start a new task.
            mGetBranchesTask = null;
            showError(getResources().getString(R.string.get_branches_error));
        }
    }

    /**
     * ListView Adapter for the branches list
     */
    public class BranchesAdapter extends BaseAdapter {

        private Context context;
        /**
         * Must be non-null for getCount. setupListView only builds the adapter for a non-null
         * list.
         */
        private List<AffiliateBranch> mBranches;

        public BranchesAdapter(Context context, List<AffiliateBranch> data) {
            this.context = context;
            this.mBranches = data;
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
        public boolean isEnabled( int position ){
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return  0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            return mBranches.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is, since there is a single view type.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                v = inflater.inflate(R.layout.list_item_branch, parent, false);
            }
            // Get all the information from the model
            AffiliateBranch branch = mBranches.get(position);
            TextView branchName = v.findViewById(R.id.branch_name);
            branchName.setText(branch.getNameOrAddress());
            return v;
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so a change to the unread count shows when the user returns.
        // mCustomMenuButton is set in onCreateView, which runs before onResume.
        if(getActivity() != null) {
            int unreadCount = SessionHelper.getNotificationMessagesUnreadCount(getActivity());
            mCustomMenuButton.setBadgeVisibility(unreadCount != 0);
        }
    }

    /**
     * Hides the progress UI and shows the supplied error message.
     */
    private void showError(String message) {
        showProgress(false);
        HudUtils.showError(mActivity, message);
    }

    /**
     * Shows or hides the progress UI in place of the content container.
     */
    private void showProgress(final boolean show) {
        // Uses mActivity as the context, so it depends on onAttach having run.
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

}
