/*
 * Shows the affiliate's branches as a tappable list and opens SettlementsActivity for the chosen
 * branch. onCreateView inflates the layout, wires the menu button and pull-to-refresh, and starts
 * a load. loadBranches runs a GetBranchesTask, and its result replaces the list's adapter on the
 * main thread. The task field works as a guard, so only one load runs at a time. An expired token
 * is renewed through TokenSessionManager and the load retried; other failures hide the progress
 * view and show an error.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements;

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

public class SettlementsFragment extends Fragment {

    /**
     * Non-null only while a load is running: loadBranches refuses to start another, and
     * onPostExecute or onCancelled clears it.
     */
    private GetBranchesTask mGetBranchesTask;

    private BranchesAdapter mBranchesAdapter;
    private ListView mListView;
    /**
     * The list most recently given to setupListView. The click listener maps a tapped position
     * into it, because the adapter's getItem returns null.
     */
    private List<AffiliateBranch> mBranches;

    // UI references.
    private View mProgressView;
    private View mContainerView;
    private CustomMenuButton mCustomMenuButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // activity context
    private Activity mActivity;
    public static final String TAG = "settlements_tag";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settlements, container, false);
        setupView(rootView);
        // Starts a load only if mActivity is already set; the framework calls onAttach before
        // onCreateView.
        loadBranches();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the helpers, the task and the menu cast; loadBranches does nothing while it is
        // null.
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so the badge follows the stored unread count each time the
        // fragment returns to the front; any non-zero count shows it.
        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
    }

    private void setupView(View rootView) {
        mProgressView = rootView.findViewById(R.id.progress);
        mContainerView = rootView.findViewById(R.id.settlements_container);
        mListView = rootView.findViewById(R.id.branches_listview);
        mCustomMenuButton = rootView.findViewById(R.id.custom_menu_button);
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException on tap.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity)mActivity).openSlidingMenu();
            }
        });
        mSwipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                // The layout's own spinner is stopped at once, and the progress view shown by
                // loadBranches covers the load instead. A swipe during a running load is dropped
                // by the guard.
                mSwipeRefreshLayout.setRefreshing(false);
                loadBranches();
            }
        });
    }

    private void showError(String error) {
        showProgress(false);
        HudUtils.showError(mActivity, error);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    private void loadBranches() {
        if (mActivity == null)
            return;
        // Skip if a load is already running
        if (mGetBranchesTask != null)
            return;

        showProgress(true);
        mGetBranchesTask = new GetBranchesTask();
        mGetBranchesTask.execute((Void) null);
    }

    /**
     * A null list leaves the current rows on screen. Each call builds a new adapter, so a reload
     * replaces the rows rather than appending.
     */
    private void setupListView(List<AffiliateBranch> branches) {
        if (branches == null)
            return;

        mBranches = branches;
        mBranchesAdapter = new BranchesAdapter(mActivity, mBranches);
        mListView.setAdapter(mBranchesAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes mBranches directly, which matches the rows because the adapter
                // was built over the same list.
                AffiliateBranch selectedBranch = mBranches.get(position);
                Intent intent = new Intent(mActivity, SettlementsActivity.class);
                intent.putExtra("BRANCH_ID_EXTRA", selectedBranch.getUid());
                startActivity(intent);
            }
        });
    }

    /**
     * Shows one row per branch with its name or address. getItem and getItemId return
     * placeholders, so callers read rows from the list they passed in.
     */
    public class BranchesAdapter extends BaseAdapter {

        private Context context;
        private List<AffiliateBranch> mBranches;

        public BranchesAdapter(Context context, List<AffiliateBranch> branches){
            this.context = context;
            mBranches = branches;
        }

        public int getCount() {
            return mBranches.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final AffiliateBranch currentBranch;
            View view = convertView;

            // A recycled row is reused as is, so the text below must be set on every call or it
            // would still show an earlier branch.
            if (view == null) {
                // inflating the layout
                LayoutInflater inflater = LayoutInflater.from(context);
                int layout = R.layout.list_item_branch;
                view = inflater.inflate(layout, parent, false);
            }

            //setting data
            currentBranch = mBranches.get(position);
            TextView tvName = view.findViewById(R.id.branch_name);
            tvName.setText(currentBranch.getNameOrAddress());

            return view;
        }
    }

    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch>> {
        /**
         * Built when the task is created, on the main thread, with the activity held at that
         * moment.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected List<AffiliateBranch> doInBackground(Void... params) {
            try {
                return serverUtils.getAffiliateBranches();
            }
            catch(Exception ex){
                // The failure is stored rather than thrown because the background thread cannot
                // touch the UI; onPostExecute decides what to show.
                exception = ex;
                exceptionMessage = ex.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<AffiliateBranch> result) {
            // Cleared first so that loadBranches, called again after a token renewal, gets past
            // the running-load guard.
            mGetBranchesTask = null;

            if(exception == null) {
                //hide progress
                showProgress(false);
                // A null result with no exception only logs, and the list stays unchanged.
                if(result != null)
                    setupListView(result);
                else
                    Log.e(TAG, "Error getting branches");
            }
            else {
                // The progress view stays up while the token is renewed. On success loadBranches
                // starts a fresh task; on failure the renewal's message is shown.
                if(exception instanceof ServerUtils.TokenExpiredException){
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadBranches();
                        }

                        @Override
                        public void tokenUpdateFailed(String errMsg) {
                            //hide progress
                            showProgress(false);
                            showError(errMsg);
                        }
                    });
                }
                else {
                    //hide progress
                    showProgress(false);
                    showError(exceptionMessage);
                    Log.e(TAG, "GetBranches Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            // Clearing the guard lets a later swipe start a new load.
            mGetBranchesTask = null;
            showError(getResources().getString(R.string.get_branches_error));
        }
    }
}
