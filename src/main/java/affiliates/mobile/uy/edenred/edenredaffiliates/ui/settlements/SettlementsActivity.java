/*
 * Lists a branch's settlements as a server-paged list: the first page loads on open, the next
 * loads when the last row is scrolled into view, and pull-to-refresh starts again from the top.
 * Tapping a row opens SettlementDetailsActivity for that settlement's payroll. loadSettlements
 * holds a single GetSettlementsTask reference that fetches in the background and, back on the main
 * thread, either replaces the list, appends to it, or renews an expired token and resends. The
 * loadingMoreSettlements and noMoreSettlements flags decide when scrolling may ask for more.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Settlement;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.SettlementsResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;

import android.content.Context;
import android.content.Intent;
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

public class SettlementsActivity extends AppCompatActivity {

    private static final String TAG = "SettlementsActivity";

    /**
     * Intent extra key; without it onCreate loads nothing.
     */
    public static final String BRANCH_ID_EXTRA = "BRANCH_ID_EXTRA";
    private int mBranchId;

    /**
     * The running request, or null. loadSettlements drops further-page calls while it is set and
     * cancels it for a refresh.
     */
    private GetSettlementsTask mGetSettlementsTask;

    private View mProgressView;
    private View mContainerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Raised before a further page is requested and lowered in onPostExecute whatever the outcome,
     * so one scroll to the bottom yields one request.
     */
    private boolean loadingMoreSettlements = false;
    /**
     * Becomes true when a page has fewer than mPageSize rows; only pull-to-refresh clears it.
     */
    private boolean noMoreSettlements = false;

    private View mNoContentView;
    private ListView mListView;

    /**
     * Shared by reference with the adapter and the row click handler. It is null until the first
     * page is loaded.
     */
    private List<Settlement> mSettlements;
    private SettlementsAdapter mSettlementAdapter;

    /**
     * Offset of the last requested page. A further page starts at the number of rows loaded, so
     * pages start at 0, 20, 40 and so on.
     */
    private int mOffset = 0;
    /**
     * Rows per request, and the size below which a page counts as the last.
     */
    private int mPageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlements);

        // Setup layout elements
        mProgressView = findViewById(R.id.progress);
        // HudUtils.showProgress toggles between this container and the progress view.
        mContainerView = findViewById(R.id.settlements_container);
        mNoContentView = findViewById(R.id.no_settlements_msg);
        mListView = findViewById(R.id.settlements_listview);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs when the last row becomes visible. With 40 rows, first visible 33 and 7
                // visible, 33 + 7 == 40, so offset 40 is requested. A zero total count means no
                // adapter yet, which keeps mSettlements from being read while null.
                if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMoreSettlements && !noMoreSettlements) {
                    loadingMoreSettlements = true;
                    Log.i(TAG, "Load more Settlements: offset:" + mSettlements.size() + " -pageSize: " + mPageSize);
                    mOffset = mSettlements.size();
                    loadSettlements(mBranchId, mOffset, mPageSize);
                }
            }

        });

        // Get extra values
        Bundle extras = getIntent().getExtras();
        // A missing branch id is only logged, and no request is made.
        if (extras != null && extras.containsKey(BRANCH_ID_EXTRA)) {
            mBranchId = extras.getInt(BRANCH_ID_EXTRA);
            loadSettlements(mBranchId, 0, mPageSize);
        } else {
            Log.e(TAG, "Branch Id not provided");
        }

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The pull indicator is dismissed immediately and the HUD progress shows
                        // the reload instead.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mOffset = 0;
                        // Re-enables paging for a list that had already reached its last page.
                        noMoreSettlements = false;
                        loadSettlements(mBranchId, mOffset, mPageSize);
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
        // ViewPump wraps the base context so this screen's inflated views go through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        // A load still running is cancelled, so it no longer holds or touches this screen.
        if (mGetSettlementsTask != null) {
            mGetSettlementsTask.cancel(true);
            mGetSettlementsTask = null;
        }
        super.onDestroy();
    }

    /**
     * Called only for a first page, so each refresh installs a fresh adapter and click listener.
     */
    private void setupListView(final List<Settlement> settlements) {
        if (settlements != null) {
            mSettlementAdapter = new SettlementsAdapter(this, settlements);
            mListView.setAdapter(mSettlementAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The click position indexes mSettlements, the list the adapter draws from, so
                    // tapping the third row opens the payroll of mSettlements.get(2).
                    Settlement settlement =  mSettlements.get(i);
                    Intent transactionDetailsIntent = new Intent(SettlementsActivity.this, SettlementDetailsActivity.class);
                    transactionDetailsIntent.putExtra(SettlementDetailsActivity.PAYROLL_ID_EXTRA, settlement.getPayrollId());
                    // The detail screen loads only when it receives both the payroll id and the
                    // branch id, so the branch id is passed along too.
                    transactionDetailsIntent.putExtra(SettlementDetailsActivity.BRANCH_ID_EXTRA, mBranchId);
                    startActivity(transactionDetailsIntent);
                }
            });
        }
    }

    private void loadSettlements(int branchId, int offset, int size) {
        // mOffset is updated even when a running task makes this call return early. A further
        // page asked for while a load runs is dropped; a refresh from the top cancels that load.
        this.mOffset = offset;
        if (mGetSettlementsTask != null) {
            if (offset != 0) {
                return;
            }
            mGetSettlementsTask.cancel(true);
        }

        // The HUD progress is shown here and hidden by onPostExecute, onCancelled or a failed
        // token update.
        showProgress(true);
        mGetSettlementsTask = new GetSettlementsTask(branchId, offset, size);
        // doInBackground runs on a worker thread and onPostExecute back on the main thread. The
        // null argument is ignored.
        mGetSettlementsTask.execute((Void) null);
    }

    private void showError(String errorDescription) {
        showProgress(false);
        HudUtils.showError(this, errorDescription);
    }

    private void showProgress(boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    /**
     * Loads one page of settlements. Its branch, offset and size are stored so that a retry after
     * a token renewal sends the same request. Failures are saved in fields for onPostExecute,
     * because the UI cannot be touched from the worker.
     */
    private class GetSettlementsTask extends AsyncTask<Void, Void, SettlementsResponse> {

        private final ServerUtils serverUtils = new ServerUtils(SettlementsActivity.this);
        private Exception exception;
        private String exceptionMessage;

        private int branchId;
        private int offset;
        private int size;

        GetSettlementsTask(int branchId, int offset, int size) {
            this.branchId = branchId;
            this.offset = offset;
            this.size = size;
        }

        @Override
        protected SettlementsResponse doInBackground(Void... params) {
            try {
                return serverUtils.getSettlements(branchId, offset, size);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final SettlementsResponse serverResponse) {

            // Cleared before anything else so loadSettlements can start again, including the retry
            // after a token update. Whatever the outcome, no page is pending any more.
            mGetSettlementsTask = null;
            loadingMoreSettlements = false;

            if (exception == null) {
                showProgress(false);

                // SUCCESS:
                if (serverResponse != null) {
                    // The first page replaces list and adapter, and shows the no-content message if
                    // it is empty. Later pages are appended in place.
                    if (offset == 0) {
                        // The no-content message depends only on the first page; an empty later
                        // page changes nothing on screen.
                        if (serverResponse.getSettlementList().size() == 0) {
                            mNoContentView.setVisibility(View.VISIBLE);
                        } else {
                            mNoContentView.setVisibility(View.GONE);
                        }
                        mSettlements = serverResponse.getSettlementList();
                        setupListView(mSettlements);
                    } else {
                        if (serverResponse.getSettlementList().size() > 0) {
                            mSettlements.addAll(serverResponse.getSettlementList());
                            mSettlementAdapter.notifyDataSetChanged();
                        }
                    }
                    // For example, 20 rows leave paging open, while 5 rows or none mark the end,
                    // so the scroll listener stops asking.
                    if (serverResponse.getSettlementList().size() < mPageSize) {
                        noMoreSettlements = true;
                    }
                } else {
                    // A null response without an exception hides the progress, keeps the list as
                    // it was and is only logged.
                    Log.e(TAG,  "Error getting Settlements");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                TokenSessionManager updateTokenManager = new TokenSessionManager(SettlementsActivity.this);
                updateTokenManager.updateToken(SettlementsActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Token updated. Call again.
                        loadSettlements(branchId, offset, size);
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
                // showError hides the progress before showing the message.
                showError(exceptionMessage);
                Log.e(TAG, "GetSettlements Error: " + exceptionMessage);
            }

        }

        @Override
        protected void onCancelled() {
            // Replaced by a refresh, or cancelled with the screen: nothing is left to show on.
            if (mGetSettlementsTask != this) return;
            showProgress(false);
            mGetSettlementsTask = null;

            showError(getResources().getString(R.string.get_settlements_error));
        }
    }

    /**
     * Draws rows directly from the list it was given, without copying it, so appended pages appear
     * after notifyDataSetChanged.
     */
    public class SettlementsAdapter extends BaseAdapter {

        private Context context;
        private List<Settlement> mSettlements;

        public SettlementsAdapter(Context context, List<Settlement> settlements) {
            this.context = context;
            this.mSettlements = settlements;
        }


        @Override
        public int getCount() {
            return mSettlements.size();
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

            // A recycled row is reused, and all of its fields are overwritten below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.list_item_settlement, parent, false);
            } else {
                rowView = convertView;
            }

            final Settlement settlement = this.mSettlements.get(position);

            TextView settlementDate = rowView.findViewById(R.id.settlement_date);
            // Shows the date only; the raw server string is used when formatting returns null.
            String formattedDate = DateHelper.serverDateTimeToDisplayDate(settlement.getDate());
            settlementDate.setText(formattedDate != null ? formattedDate : settlement.getDate());

            TextView transCount = rowView.findViewById(R.id.settlement_trans_count);
            // Exactly one gives the singular label, so the text reads "1 TRANSACCIÓN" but "0
            // TRANSACCIONES" or "3 TRANSACCIONES".
            String transCountText = settlement.getTransactionCount() == 1 ? " TRANSACCIÓN" : " TRANSACCIONES";
            transCount.setText(settlement.getTransactionCount() + transCountText);

            TextView amount = rowView.findViewById(R.id.settlement_amount);
            amount.setText(CurrencyHelper.formatAmount(settlement.getAmount()));

            return rowView;

        }

    }
}
