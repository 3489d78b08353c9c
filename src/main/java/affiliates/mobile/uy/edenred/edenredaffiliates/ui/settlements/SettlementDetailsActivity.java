/*
 * Shows the transactions of one payroll for one branch as a list that is paged from the server,
 * loads the next page when the user scrolls to the last row, and restarts from the top on
 * pull-to-refresh. onCreate reads both ids from the intent and asks for the first page. Scrolling
 * and refreshing both go through loadTransactions, which keeps one GetTransactionsTask reference,
 * fetches off the main thread and returns to onPostExecute. That callback replaces or extends the
 * list, marks the end when a page comes back short, or renews an expired token and repeats the
 * same request. The loadingMoreTransactions and noMoreTransactions flags gate the scroll listener.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

public class SettlementDetailsActivity extends AppCompatActivity {

    private static final String TAG = "TransactionsActivity";

    /**
     * Intent extra keys; onCreate starts loading only when both are present.
     */
    public static final String PAYROLL_ID_EXTRA = "PAYROLL_ID_EXTRA";
    public static final String BRANCH_ID_EXTRA = "BRANCH_ID_EXTRA";
    private int mBranchId;
    private int mPayrollId;

    /**
     * The request in flight, or null when idle; loadTransactions reads it to drop a further page
     * or to cancel it for a refresh.
     */
    private GetTransactionsTask mGetTransactionsTask;

    private View mProgressView;
    private View mContainerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set by the scroll listener before it asks for a further page and cleared in onPostExecute,
     * so one bottom-of-list scroll produces one request.
     */
    private boolean loadingMoreTransactions = false;
    /**
     * Set once a page returns fewer than mPageSize rows and reset by pull-to-refresh; while true,
     * the scroll listener requests nothing.
     */
    private boolean noMoreTransactions = false;

    private View mNoContentView;
    private ListView mListView;

    /**
     * The same list object the adapter reads, so appending to it and notifying the adapter shows
     * later pages without a new adapter. It is null until the first page arrives.
     */
    private List<Transaction> mTransactions;
    private TransactionsAdapter mTransactionsAdapter;

    /**
     * Offset of the last requested page. A further page starts at the number of rows loaded, so
     * pages start at 0, 20, 40 and so on.
     */
    private int mOffset = 0;
    /**
     * Rows asked for per request, and also the threshold that marks the last page.
     */
    private int mPageSize = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlement_details);

        // Setup layout elements
        mProgressView = findViewById(R.id.progress);
        // The container and the progress view are swapped by HudUtils.showProgress while a request
        // runs.
        mContainerView = findViewById(R.id.transactions_container);
        mNoContentView = findViewById(R.id.no_transactions_msg);
        mListView = findViewById(R.id.transactions_listview);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is on screen. For example, with 20 rows, first visible
                // 12 and 8 visible, 12 + 8 == 20, so the next page is asked for at offset 20. The
                // non-zero count keeps it quiet before the first page arrives, which also means
                // mTransactions is never read while still null.
                if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMoreTransactions && !noMoreTransactions) {
                    loadingMoreTransactions = true;
                    Log.i(TAG, "Load more Transactions: offset:" + mTransactions.size() + " -pageSize: " + mPageSize);
                    mOffset = mTransactions.size();
                    loadTransactions(mBranchId, mPayrollId, mOffset, mPageSize);
                }
            }

        });

        // Get extra values
        Bundle extras = getIntent().getExtras();
        // Without both ids, nothing is loaded and the error is only logged; the screen keeps its
        // initial layout.
        if (extras != null && extras.containsKey(BRANCH_ID_EXTRA) && extras.containsKey(PAYROLL_ID_EXTRA)) {
            mPayrollId = extras.getInt(PAYROLL_ID_EXTRA);
            mBranchId = extras.getInt(BRANCH_ID_EXTRA);
            loadTransactions(mBranchId, mPayrollId, 0, mPageSize);
        } else {
            Log.e(TAG, "Branch Id not provided");
        }

        // Setup pull to refresh
        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is hidden at once; the HUD progress from showProgress
                        // stands in for it while the reload runs.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mOffset = 0;
                        // Cleared so that paging works again after a list that had reached its end
                        // is reloaded.
                        noMoreTransactions = false;
                        loadTransactions(mBranchId, mPayrollId, mOffset, mPageSize);
                    }
                }
        );

        CustomBackButton backButton = findViewById(R.id.custom_back_button);
        backButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated by this screen pass through
        // its inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        // A load still running is cancelled, so it no longer holds or touches this screen.
        if (mGetTransactionsTask != null) {
            mGetTransactionsTask.cancel(true);
            mGetTransactionsTask = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a new adapter each time it is called, which only happens for a first page. Later
     * pages reuse the adapter through notifyDataSetChanged.
     */
    private void setupListView(final List<Transaction> transactions) {
        if (transactions != null) {
            mTransactionsAdapter = new TransactionsAdapter(this, transactions);
            mListView.setAdapter(mTransactionsAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });
        }
    }

    private void loadTransactions(int branchId, int payrollId, int offset, int size) {
        // mOffset takes the new value even when the call returns early below. Only one request
        // runs at a time: a further page asked for while one is in flight is dropped, and a
        // refresh from the top cancels the one in flight.
        this.mOffset = offset;
        if (mGetTransactionsTask != null) {
            if (offset != 0) {
                return;
            }
            mGetTransactionsTask.cancel(true);
        }

        // Progress stays visible until onPostExecute, onCancelled or a failed token update hides
        // it.
        showProgress(true);
        mGetTransactionsTask = new GetTransactionsTask(branchId, payrollId, offset, size);
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
        // The single null argument is not read.
        mGetTransactionsTask.execute((Void) null);
    }

    private void showError(String errorDescription) {
        showProgress(false);
        HudUtils.showError(this, errorDescription);
    }

    private void showProgress(boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    /**
     * Renders rows straight from the list it is given and keeps no copy, so its count follows that
     * list as pages are appended.
     */
    public class TransactionsAdapter extends BaseAdapter {

        private Context context;
        private List<Transaction> mTransactions;

        public TransactionsAdapter(Context context, List<Transaction> transactions) {
            this.context = context;
            this.mTransactions = transactions;
        }


        @Override
        public int getCount() {
            return mTransactions.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // A recycled row is reused, and every field is set below, so no stale text is left
            // from its previous item.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.list_item_settlement_transaction, parent, false);
            } else {
                rowView = convertView;
            }

            final Transaction transaction = this.mTransactions.get(position);

            TextView transactionDate = rowView.findViewById(R.id.transaction_date);
            // When the formatter returns null, the raw server date string is shown instead.
            String formattedDate = DateHelper.serverDateTimeToDisplayDateTime(transaction.getDate());
            transactionDate.setText(formattedDate != null ? formattedDate : transaction.getDate());

            TextView transactionDescAndNumber = rowView.findViewById(R.id.transaction_desc_and_number);
            // Joined with a bar, so description "A" and number 7 become "A | 7".
            transactionDescAndNumber.setText(transaction.getTransactionDescription() + " | " + transaction.getNumber());

            TextView prodDesc = rowView.findViewById(R.id.transaction_prod_desc);
            prodDesc.setText(transaction.getProductDesc());

            TextView amount = rowView.findViewById(R.id.transaction_amount);
            amount.setText(CurrencyHelper.formatAmount(transaction.getAmount()));

            return rowView;

        }

    }

    /**
     * Fetches one page. Its ids, offset and size are kept so that a token renewal can repeat
     * exactly the same request. Errors are stored in fields because doInBackground must not touch
     * the UI.
     */
    private class GetTransactionsTask extends AsyncTask<Void, Void, TransactionsResponse> {

        private final ServerUtils serverUtils = new ServerUtils(SettlementDetailsActivity.this);
        private Exception exception;
        private String exceptionMessage;

        private int branchId;
        private int payrollId;
        private int offset;
        private int size;

        GetTransactionsTask(int branchId, int payrollId, int offset, int size) {
            this.branchId = branchId;
            this.payrollId = payrollId;
            this.offset = offset;
            this.size = size;
        }

        @Override
        protected TransactionsResponse doInBackground(Void... params) {
            try {
                return serverUtils.getTransactions(branchId, payrollId, offset, size);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final TransactionsResponse serverResponse) {

            // Cleared first so loadTransactions accepts new calls, including the retry after a
            // token update below. Whatever the outcome, no page is pending any more.
            mGetTransactionsTask = null;
            loadingMoreTransactions = false;

            if (exception == null) {
                showProgress(false);

                // SUCCESS:
                if (serverResponse != null) {
                    // Offset 0 replaces the list and the adapter, and an empty first page also shows
                    // the no-content message. Later pages are appended to the existing list.
                    if (offset == 0) {
                        // Only an empty first page shows the no-content message; an empty later
                        // page leaves the list as it is.
                        if (serverResponse.getTransactionList().size() == 0) {
                            mNoContentView.setVisibility(View.VISIBLE);
                        } else {
                            mNoContentView.setVisibility(View.GONE);
                        }
                        mTransactions = serverResponse.getTransactionList();
                        setupListView(mTransactions);
                    } else {
                        if (serverResponse.getTransactionList().size() > 0) {
                            mTransactions.addAll(serverResponse.getTransactionList());
                            mTransactionsAdapter.notifyDataSetChanged();
                        }
                    }
                    // A full page of 20 keeps paging open. A page of 13, or an empty one, is taken
                    // as the last, so scrolling stops requesting.
                    if (serverResponse.getTransactionList().size() < mPageSize) {
                        noMoreTransactions = true;
                    }
                } else {
                    // A null response with no exception hides the progress and leaves the list
                    // untouched; the case is only logged.
                    Log.e(TAG,  "Error getting Transactions");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                TokenSessionManager updateTokenManager = new TokenSessionManager(SettlementDetailsActivity.this);
                updateTokenManager.updateToken(SettlementDetailsActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Token updated. Call again.
                        loadTransactions(branchId, payrollId, offset, size);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorDescription) {
                        showProgress(false);
                        showError(errorDescription);
                    }
                });

            } else {
                // Error on request
                showProgress(false);
                // showError also hides the progress, so the list container is visible behind the
                // error.
                showError(exceptionMessage);
                Log.e(TAG, "GetTransactions Error: " + exceptionMessage);
            }

        }

        @Override
        protected void onCancelled() {
            // Replaced by a refresh, or cancelled with the screen: nothing is left to show on.
            if (mGetTransactionsTask != this) return;
            showProgress(false);
            mGetTransactionsTask = null;

            showError(getResources().getString(R.string.get_transactions_error));
        }
    }
}
