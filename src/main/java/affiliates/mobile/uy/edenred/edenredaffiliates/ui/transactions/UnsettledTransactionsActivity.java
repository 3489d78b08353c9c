/*
 * Lists a branch's unsettled transactions, fetched from the server one page at a time as the user
 * scrolls. onCreate reads the branch id from the intent and requests the first page. The scroll
 * listener asks for the next page once the last row is visible, and pull-to-refresh starts again
 * from offset zero. Each request runs in a GetTransactionsOnlineTask, whose onPostExecute builds a
 * new adapter for a first page or appends to the shared list for later pages. The task field and
 * the two loading flags together decide whether a new request may start, and an expired token is
 * renewed before the same page is retried.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.transactions;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Transaction;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.TransactionsResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

public class UnsettledTransactionsActivity extends AppCompatActivity {

    /**
     * Non-null while a request is running. loadTransactionsOnline drops further pages while it is
     * set, and onPostExecute or onCancelled clears it.
     */
    private GetTransactionsOnlineTask mGetTransactionsOnlineTask;

    private TransactionsOnlineAdapter mTransactionsOnlineAdapter;
    private ListView mListView;
    /**
     * The same list object the adapter holds, so appending to it and notifying the adapter shows
     * new rows without building a new adapter.
     */
    private List<Transaction> mTransactionsOnline;

    // UI references.
    private View mProgressView;
    private View mContainerView;
    private View mNoContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static final String BRANCH_ID_EXTRA = "BRANCH_ID_EXTRA";
    /**
     * Stays 0 when the intent carries no id; no first load starts then, and a later refresh uses
     * that 0.
     */
    private int mBranchId;
    private static final String TAG = "TransactionsOlActivity";
    /**
     * Set when a scroll triggers the next page and cleared when a load ends, whatever its outcome.
     */
    private boolean loadingMoreTransactionsOnline = false;
    /**
     * Set when a page returns fewer rows than mPageSize; it stops scroll-triggered loads until a
     * refresh resets it.
     */
    private boolean noMoreTransactionsOnline = false;
    /**
     * mOffset is the offset of the latest requested page, the number of rows loaded. With size 20,
     * scrolling requests 0, then 20, then 40.
     */
    private int mOffset = 0, mPageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsettled_transactions);

        mProgressView = findViewById(R.id.progress);
        mContainerView = findViewById(R.id.transactions_online_container);
        mNoContentView = findViewById(R.id.no_transactions_online_msg);
        mListView = findViewById(R.id.transactions_online_listview);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // totalItemCount is the row count; zero means nothing is loaded yet. When
                // first-visible index plus visible count equals that total, the last row is on
                // screen.
                if(totalItemCount != 0) {
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        // Both flags must be clear. The first stops repeat requests while the last
                        // row stays visible and onScroll keeps firing; the second stops requests
                        // past the end.
                        if(!loadingMoreTransactionsOnline && !noMoreTransactionsOnline) {
                            loadingMoreTransactionsOnline = true;
                            // The logged offset is the current list size, where the next page starts.
                            Log.i(TAG, "Load more Transactions: offset:" + mTransactionsOnline.size() + " -pageSize: " + mPageSize);
                            //update offset
                            mOffset = mTransactionsOnline.size();
                            //load more items..
                            loadTransactionsOnline(mBranchId, mOffset, mPageSize);
                        }
                    }
                }
            }
        });

        // get branch ID
        Bundle extras = getIntent().getExtras();
        // Without the extra, no page is requested and the list stays empty.
        if(extras != null && extras.containsKey(BRANCH_ID_EXTRA)) {
            mBranchId = extras.getInt(BRANCH_ID_EXTRA);
            // load first page of transactions
            loadTransactionsOnline(mBranchId, 0, mPageSize);
        }
        else{
            Log.e(TAG, "Branch Id not provided");
        }

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);
                // Resetting noMoreTransactionsOnline lets scrolling page again. Offset 0 makes
                // loadTransactionsOnline cancel any running task rather than drop this request.
                mOffset = 0;
                noMoreTransactionsOnline = false;
                loadTransactionsOnline(mBranchId, mOffset, mPageSize);
            }
        });

        CustomBackButton customBackButton = findViewById(R.id.custom_back_button);
        customBackButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so its inflation interceptors apply to this
        // activity's layouts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        // A load still running is cancelled, so it no longer holds or touches this screen.
        if (mGetTransactionsOnlineTask != null) {
            mGetTransactionsOnlineTask.cancel(true);
            mGetTransactionsOnlineTask = null;
        }
        super.onDestroy();
    }

    /**
     * A first page gets a fresh adapter over the given list; later pages are shown through
     * notifyDataSetChanged instead.
     */
    private void setupListView(List<Transaction> settlements) {
        if(settlements != null) {
            mTransactionsOnlineAdapter = new TransactionsOnlineAdapter(this, settlements);
            mListView.setAdapter(mTransactionsOnlineAdapter);
       }
    }

    private void loadTransactionsOnline(int branchID, int offset, int pageSize) {
        // The offset is recorded before the guard, so a request dropped because a task is running
        // still changes mOffset. A further page is dropped then; a refresh from the top cancels
        // the running task instead.
        this.mOffset = offset;
        if(mGetTransactionsOnlineTask != null) {
            if (offset != 0)
                return;
            // The field is replaced just below, so when the cancelled task's onCancelled runs it
            // is no longer the current task and returns without touching the UI.
            mGetTransactionsOnlineTask.cancel(true);
        }

        // Progress is shown for every page, scroll-triggered ones included.
        this.showProgress(true);
        mGetTransactionsOnlineTask = new GetTransactionsOnlineTask(branchID, offset, pageSize);
        mGetTransactionsOnlineTask.execute((Void) null);
    }

    private void showError(String error) {
        showProgress(false);
        HudUtils.showError(this, error);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    private class GetTransactionsOnlineTask extends AsyncTask<Void, Void, TransactionsResponse> {
        /**
         * Created with the task on the main thread. branchId, offset and size are fixed for each
         * task, so a retry after renewal repeats exactly the same page.
         */
        private final ServerUtils serverUtils = new ServerUtils(UnsettledTransactionsActivity.this);
        private Exception exception;
        private String exceptionMessage;
        private int branchId, offset, size;

        GetTransactionsOnlineTask(int branchId, int offset, int size){
            super();
            this.branchId = branchId;
            this.offset = offset;
            this.size = size;
        }

        @Override
        protected TransactionsResponse doInBackground(Void... params) {
            try {
                return serverUtils.getTransactionsOnline(branchId, offset, size);
            }
            catch(Exception ex){
                // Stored rather than thrown so onPostExecute can choose, on the main thread,
                // between token renewal and an error message.
                exception = ex;
                exceptionMessage = ex.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final TransactionsResponse response) {
            // Cleared before any branch below, so the retry after token renewal is not dropped by
            // the running-task guard.
            mGetTransactionsOnlineTask = null;
            //Flag loading completed, whatever the outcome
            loadingMoreTransactionsOnline = false;

            if(exception == null) {
                //hide progress
                showProgress(false);

                if(response != null) {

                    // The task's own offset picks the branch, not mOffset, which a scroll or
                    // refresh may have changed while the request ran.
                    if(offset == 0) {
                        // An empty first page also shows the no-content view.
                        if(response.getTransactionList().size() == 0) {
                            //No movements
                            mNoContentView.setVisibility(View.VISIBLE);
                        }
                        else {
                            mNoContentView.setVisibility(View.GONE);
                        }
                        // Store the transactions online
                        mTransactionsOnline = response.getTransactionList();
                        // Load listview
                        setupListView(mTransactionsOnline);
                    }
                    else {
                        if (response.getTransactionList().size() > 0) {
                            // Appends into the list the adapter already holds; notifying it
                            // redraws in place, where setting a new adapter would jump back to the
                            // top.
                            mTransactionsOnline.addAll(response.getTransactionList());
                            mTransactionsOnlineAdapter.notifyDataSetChanged();
                        }
                    }

                    //Check if we have loaded all data
                    if(response.getTransactionList().size() < mPageSize) {
                        // With a page size of 20, a reply of 20 rows allows another scroll load. A
                        // reply of 19 or fewer, an empty first page included, ends paging until a
                        // refresh.
                        noMoreTransactionsOnline = true;
                    }
                }
                else
                    Log.e(TAG, "Error getting Settlements");
            }
            else {
                // The progress view stays up while the token is renewed. tokenUpdated reissues the
                // same branch, offset and size, and a failed renewal shows the renewal's message.
                if(exception instanceof ServerUtils.TokenExpiredException){
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(UnsettledTransactionsActivity.this);
                    tokenSessionManager.updateToken(UnsettledTransactionsActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadTransactionsOnline(branchId, offset, size);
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
                    // getMessage can be null for exceptions that carry no message, and that null
                    // is what reaches showError and the log.
                    showError(exceptionMessage);
                    Log.e(TAG, "GetSettlements Error: " + exceptionMessage);
                }
            }
        }

        /**
         * Runs instead of onPostExecute on cancellation. It also clears the guard so later loads
         * can start. A task replaced by a refresh or cancelled with the screen shows nothing.
         */
        @Override
        protected void onCancelled() {
            if (mGetTransactionsOnlineTask != this) return;
            showProgress(false);
            mGetTransactionsOnlineTask = null;
            showError(getResources().getString(R.string.get_settlements_error));
        }
    }

    /**
     * One row per transaction. getItem and getItemId return placeholders, and rows are read
     * straight from the list given to the constructor.
     */
    public class TransactionsOnlineAdapter extends BaseAdapter {

        private Context context;
        private List<Transaction> mTransactionsOnline;

        public TransactionsOnlineAdapter(Context context, List<Transaction> transactions){
            this.context = context;
            mTransactionsOnline = transactions;
        }

        public int getCount() {
            return mTransactionsOnline.size();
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

            View view = convertView;

            // Recycled rows are reused, so every field below is set on each call or it would show
            // an earlier transaction.
            if (view == null) {
                // inflating the layout
                LayoutInflater inflater = LayoutInflater.from(context);
                int layout = R.layout.list_item_unsettled_transaction;
                view = inflater.inflate(layout, parent, false);
            }

            //setting data
            final Transaction transaction = mTransactionsOnline.get(position);
            // date
            TextView tv = view.findViewById(R.id.transaction_online_date);
            String datePart = DateHelper.serverDateTimeToDisplayDateTime(transaction.getDate());
            // When the date helper returns null, the raw server string is shown instead.
            if(datePart == null)
                datePart = transaction.getDate();
            tv.setText(datePart);
            // name & number
            tv = view.findViewById(R.id.transaction_online_desc_and_number);
            // Description and number are joined with " | "; Java string concatenation writes a
            // null part as the text "null".
            tv.setText(transaction.getTransactionDescription() + " | " + transaction.getNumber());
            // product description
            tv = view.findViewById(R.id.transaction_online_prod_desc);
            tv.setText(transaction.getProductDesc());
            // amount
            tv = view.findViewById(R.id.transaction_online_amount);
            tv.setText(CurrencyHelper.formatAmount(transaction.getAmount()));

            return view;
        }
    }

}
