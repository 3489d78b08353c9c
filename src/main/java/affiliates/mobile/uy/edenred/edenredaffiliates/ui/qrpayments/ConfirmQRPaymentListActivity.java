/*
 * Lists the QR payments of one branch that still await confirmation, and opens the next
 * confirmation step for a tapped payment. onCreate reads the branch id and name from the launching
 * intent, fixes a date window that ends one day after now, and calls loadUnconfirmedQRPayments.
 * That method clears the list and starts GetUnconfirmedQrPaymentsTask, which asks ServerUtils for
 * the payments in the window. On a non-empty result, onPostExecute stores the list in
 * mUnconfirmedQrPayments and setupListView binds it; an empty result shows the no-content message.
 * The task field blocks overlapping loads until the task ends, and an expired token is refreshed
 * before the load is retried.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.UnconfirmedQrPayment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConfirmQRPaymentListActivity extends AppCompatActivity {

    /**
     * Public so callers can build the intent. ConfirmQRPaymentFragment sends the same key string.
     */
    public static final String BRANCH_ID_EXTRA = "BRANCH_ID_EXTRA";
    /**
     * Key under which the tapped payment object is passed to ConfirmQRPaymentStep1Activity.
     */
    private static final String QR_PAYMENT_DATA_EXTRA = "QR_PAYMENT_DATA_EXTRA";
    public static final String BRANCH_NAME_EXTRA = "BRANCH_NAME_EXTRA";
    public static final String TAG = "confirm_qrpmt_list_tag";

    /**
     * Non-null only while a fetch runs. It gates loadUnconfirmedQRPayments and is cleared when the
     * task ends or is cancelled.
     */
    private GetUnconfirmedQrPaymentsTask mGetUnconfirmedQrPaymentsTask;

    /**
     * Stays 0 if the intent carries no branch id.
     */
    private int mBranchId;
    private String mBranchName;
    private View mProgressView;
    private View mContainerView;
    private View mNoContentView;
    private ListView mListView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private UnconfirmedQrPaymentsAdapter mUnconfirmedQrPaymentsAdapter;
    /**
     * Filled only by a non-empty server result; the item click handler reads from it by position.
     */
    private List<UnconfirmedQrPayment> mUnconfirmedQrPayments;

    /**
     * The query window passed to each fetch. It is set once in onCreate, so every swipe refresh
     * reuses the same end point.
     */
    private Date startDate;
    private Date endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_qr_payment_list);

        mProgressView = findViewById(R.id.progress);
        mContainerView = findViewById(R.id.qr_payments_online_container);
        mNoContentView = findViewById(R.id.no_qr_payments_online_msg);
        mListView = findViewById(R.id.qr_payments_online_listview);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The window ends one day ahead of the current moment, which keeps payments made later
        // today inside it.
        cal.add(Calendar.DATE, 1);
        endDate = cal.getTime();

        // set(year, month, day) leaves the hour, minute and second at the current values.
        Calendar cal2 = Calendar.getInstance();
        cal2.set(2021, Calendar.JANUARY, 1);
        startDate = cal2.getTime();

        Bundle extras = getIntent().getExtras();
        // Without a branch id no initial load happens, though a later swipe refresh still loads
        // using the default id of 0. The load needs only mProgressView, mContainerView and
        // mListView, which are all found above.
        if (extras != null && extras.containsKey(BRANCH_ID_EXTRA)) {
            mBranchId = extras.getInt(BRANCH_ID_EXTRA);
            if (extras.containsKey(BRANCH_NAME_EXTRA))
                mBranchName = extras.getString(BRANCH_NAME_EXTRA);

            loadUnconfirmedQRPayments();
        }
        else {
            Log.e(TAG, "Branch Id not provided");
        }

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once and the progress view marks the load. If a fetch
                // is already in flight, the call below does nothing.
                mSwipeRefreshLayout.setRefreshing(false);
                loadUnconfirmedQRPayments();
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

    private void loadUnconfirmedQRPayments() {
        if (mGetUnconfirmedQrPaymentsTask != null)
            return;

        showProgress(true);

        // An empty adapter goes in first so stale rows disappear while the new fetch runs. An
        // empty result leaves it in place.
        mUnconfirmedQrPaymentsAdapter = new UnconfirmedQrPaymentsAdapter(this, new ArrayList<UnconfirmedQrPayment>());
        mListView.setAdapter(mUnconfirmedQrPaymentsAdapter);

        // The task captures the branch id and the two Date references as they are at this point.
        mGetUnconfirmedQrPaymentsTask = new GetUnconfirmedQrPaymentsTask(mBranchId, startDate, endDate);
        mGetUnconfirmedQrPaymentsTask.execute((Void) null);
    }

    private void setupListView(List<UnconfirmedQrPayment> payments) {
        // A null list leaves the current adapter untouched.
        if (payments != null) {
            mUnconfirmedQrPaymentsAdapter = new UnconfirmedQrPaymentsAdapter(this, payments);
            mListView.setAdapter(mUnconfirmedQrPaymentsAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Reads the activity field, not the adapter's list. This lookup depends on
                    // onPostExecute assigning that field before it calls setupListView.
                    final UnconfirmedQrPayment unconfirmedQrPayment = mUnconfirmedQrPayments.get(position);

                    Intent intent = new Intent(ConfirmQRPaymentListActivity.this, ConfirmQRPaymentStep1Activity.class);
                    // The whole payment object is put in the intent, so UnconfirmedQrPayment must
                    // be Parcelable or Serializable for this putExtra overload.
                    intent.putExtra(QR_PAYMENT_DATA_EXTRA, unconfirmedQrPayment);
                    intent.putExtra(BRANCH_NAME_EXTRA, mBranchName);
                    startActivity(intent);
                }

            });
        }
    }

    /**
     * Single row type. getItem and getItemId return placeholders, so row data is read from the
     * list directly.
     */
    public class UnconfirmedQrPaymentsAdapter extends BaseAdapter {
        private Context context;

        private List<UnconfirmedQrPayment> mUnconfirmedQrPayments;

        public UnconfirmedQrPaymentsAdapter(Context context, List<UnconfirmedQrPayment> unconfirmedQrPayments) {
            this.context = context;
            this.mUnconfirmedQrPayments = unconfirmedQrPayments;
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
            return mUnconfirmedQrPayments.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_unconfirmed_qr_payments, parent, false);
            }

            UnconfirmedQrPayment unconfirmedQrPayment = mUnconfirmedQrPayments.get(position);
            TextView date = convertView.findViewById(R.id.unconfirmed_qrpayment_date);
            String serverFormat = unconfirmedQrPayment.getPaymentDate();
            // When DateHelper cannot convert the server date and returns null, the raw server
            // string is shown instead.
            String dateToShow = DateHelper.serverDateTimeToDisplayDateTime(serverFormat);
            date.setText(dateToShow == null ? serverFormat : dateToShow);

            TextView branchAndCheckout = convertView.findViewById(R.id.unconfirmed_qrpayment_branch_checkout);
            // The checkout number and the activity's branch name fill the format string resource,
            // so every row shows the same branch.
            branchAndCheckout.setText(getString(R.string.confirm_qr_payment_checkout_branch, unconfirmedQrPayment.getCheckoutNumber(), mBranchName));

            TextView productDesc = convertView.findViewById(R.id.unconfirmed_qrpayment_prod_desc);
            productDesc.setText(unconfirmedQrPayment.getProduct());

            TextView amount = convertView.findViewById(R.id.unconfirmed_qrpayment_amount);
            amount.setText(CurrencyHelper.formatAmount(unconfirmedQrPayment.getAmount()));

            return convertView;
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showError(String errorMsg) {
        showProgress(false);
        HudUtils.showError(this, errorMsg);
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

    private class GetUnconfirmedQrPaymentsTask extends AsyncTask<Void, Void, List<UnconfirmedQrPayment>> {

        /**
         * Bound to this activity as its Context when the task is created.
         */
        private final ServerUtils serverUtils = new ServerUtils(ConfirmQRPaymentListActivity.this);

        private Exception exception;
        private String exceptionMessage;

        private int branchId;
        private Date startDate;
        private Date endDate;

        GetUnconfirmedQrPaymentsTask(int anBranchId, Date startDate, Date endDate) {
            branchId = anBranchId;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected List<UnconfirmedQrPayment> doInBackground(Void... voids) {

            // Failures are kept in fields and null is returned, so onPostExecute on the UI thread
            // decides how to react.
            try {
                return serverUtils.getUnconfirmedQRPayments(branchId, this.startDate, this.endDate);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<UnconfirmedQrPayment> unconfirmedQrPayments) {
            // Cleared before any branching so the token-refresh retry can pass the guard in
            // loadUnconfirmedQRPayments.
            mGetUnconfirmedQrPaymentsTask = null;

            if (exception == null) {
                showProgress(false);
                if (unconfirmedQrPayments != null) {
                    // An empty list shows the no-content message and skips setupListView. The
                    // empty adapter from the load stays, and mUnconfirmedQrPayments keeps its
                    // earlier value.
                    if (unconfirmedQrPayments.size() == 0) {
                        mNoContentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // A non-empty result hides the message again, which matters when a refresh
                        // follows an empty result.
                        mNoContentView.setVisibility(View.GONE);
                        mUnconfirmedQrPayments = unconfirmedQrPayments;
                        setupListView(mUnconfirmedQrPayments);
                    }
                } else {
                    // With no exception, a null result is only logged.
                    Log.e(TAG, "Error getting Settlements");
                }
            } else {
                if (exception instanceof ServerUtils.TokenExpiredException)  {
                    // The progress view stays shown during the refresh. On success the whole load
                    // restarts with a fresh empty adapter; on failure the callback's message is
                    // shown.
                    new TokenSessionManager(ConfirmQRPaymentListActivity.this).updateToken(ConfirmQRPaymentListActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadUnconfirmedQRPayments();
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
                    Log.e(TAG, "GetSettlements Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the progress and the task field so the next refresh can run, then shows the
            // generic error string.
            showProgress(false);

            mGetUnconfirmedQrPaymentsTask = null;

            showError(getResources().getString(R.string.get_settlements_error));
        }
    }

}
