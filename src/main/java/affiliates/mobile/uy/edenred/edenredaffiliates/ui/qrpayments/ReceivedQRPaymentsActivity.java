/*
 * Shows the QR payments one branch received within a date window picked from a spinner. onCreate
 * reads the branch id from the intent, sets the window end to this time tomorrow and the start to
 * now, and starts a load. The spinner moves the start back 0, 7 or 30 days. Each load clears the
 * list and starts a GetReceivedQrPaymentsTask, whose result fills the adapter, shows the
 * empty-state message, refreshes an expired token and retries, or shows an error. The field
 * mGetReceivedQrPaymentsTask is shared by the activity and its tasks and marks the one load whose
 * result still counts.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.ReceivedQrPayment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity that displays the received QR payments associated to a particular branch
 * belonging to the logged in affiliate
 */
public class ReceivedQRPaymentsActivity extends AppCompatActivity {

    public static final String TAG = "received_qr_pmt_act_tag";
    /**
     * Key of the int extra read in onCreate; ReceivedQRPaymentsFragment fills it with the tapped
     * branch's uid.
     */
    public static final String BRANCH_ID_EXTRA = "BRANCH_ID_EXTRA";

    private View mProgressView;
    private View mContainerView;
    private View mNoContentView;
    private GetReceivedQrPaymentsTask mGetReceivedQrPaymentsTask;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Spinner spinnerDate;
    /**
     * Stays 0 when the extra is absent, and loads started by the spinner then run with 0.
     */
    private int mBranchId;
    private List<ReceivedQrPayment> mReceivedQrPayments;
    private ReceivedQrPaymentsAdapter mReceivedQrPaymentsAdapter;
    /**
     * Lower bound of the query window, replaced by the spinner handler with a new Date each time.
     */
    private Date startDate;
    /**
     * Upper bound of the query window, set once in onCreate and not recomputed on refresh or
     * filter change.
     */
    private Date endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_qr_payments);

        mProgressView = findViewById(R.id.progress);
        mContainerView = findViewById(R.id.qr_payments_online_container);
        mNoContentView = findViewById(R.id.no_qr_payments_online_msg);
        mListView = findViewById(R.id.qr_payments_online_listview);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Example: created at 10:00 on the 5th gives endDate 10:00 on the 6th and startDate about
        // 10:00 on the 5th.
        cal.add(Calendar.DATE, 1);
        endDate = cal.getTime();
        startDate = new Date();

        spinnerDate = findViewById(R.id.spinner_date_filter);
        // The listener is registered before the adapter is set at the end of onCreate. The
        // spinner's initial selection can therefore call onItemSelected, which resets startDate to
        // now and asks for a load. If the load started from the extras is still running, that
        // request replaces it.
        spinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Positions follow the order of the array in setupDateFilterSpinner: 0 today, 1
                // week, anything else month. Position 0 sets the start to the current moment, so
                // that window runs from now to endDate.
                if (pos == 0) {
                    startDate = new Date();
                } else if (pos == 1) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // Example: picked at 09:00 on the 10th, the start becomes 09:00 on the 3rd.
                    cal.add(Calendar.DATE, -7);
                    startDate = cal.getTime();
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    cal.add(Calendar.DATE, -30);
                    startDate = cal.getTime();
                }
                // If a task is already running, it is cancelled and this load replaces it.
                loadReceivedQRPayments();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        Bundle bundle = getIntent().getExtras();
        // Get the Branch Id
        if (bundle != null && bundle.containsKey(BRANCH_ID_EXTRA)) {
            // Set before the load below, because the task copies the branch id when it is
            // constructed.
            this.mBranchId = bundle.getInt(BRANCH_ID_EXTRA);
            loadReceivedQRPayments();
        } else {
            Log.e(TAG, "Branch Id not provided");
        }

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe indicator is hidden at once because showProgress in the load
                        // shows the activity's own progress view instead.
                        mSwipeRefreshLayout.setRefreshing(false);
                        loadReceivedQRPayments();
                    }
                }
        );

        // Set up the back button listener
        CustomBackButton mCustomBackButton = findViewById(R.id.custom_back_button);
        mCustomBackButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                finish();
            }
        });

        setupDateFilterSpinner();
    }

    @Override
    protected void onDestroy() {
        // A load still running is cancelled, so it no longer holds or touches this screen.
        if (mGetReceivedQrPaymentsTask != null) {
            // With the field cleared, the cancelled task's later onCancelled sees it is no longer
            // current and returns without showing an error.
            mGetReceivedQrPaymentsTask.cancel(true);
            mGetReceivedQrPaymentsTask = null;
        }
        super.onDestroy();
    }

    private void setupDateFilterSpinner() {
        // The array order fixes the positions that onItemSelected maps to day offsets.
        String[] dateFilters = {
                getString(R.string.received_qr_payments_filter_today),
                getString(R.string.received_qr_payments_filter_week),
                getString(R.string.received_qr_payments_filter_month)
        };

        final ArrayAdapter<String> dateFilterAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, dateFilters) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                // The cast needs the root of R.layout.spinner_item to be a TextView.
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.colorEdenredGray3));
                return view;
            }
        };

        // Initialize the spinner
        spinnerDate.setAdapter(dateFilterAdapter);
    }

    /**
     * Load the received QR payments using a GetReceivedQrPaymentsTask
     */
    private void loadReceivedQRPayments() {
        // Only one task runs at a time. A request made while one is running cancels it and takes
        // its place, so the list follows the latest filter.
        if (mGetReceivedQrPaymentsTask != null) {
            // The cancelled task's onCancelled runs later on the main thread. By then the field
            // points to the new task, so the old one returns early and shows nothing.
            mGetReceivedQrPaymentsTask.cancel(true);
        }

        showProgress(true);
        // Set the listview adapter
        mReceivedQrPaymentsAdapter = new ReceivedQrPaymentsAdapter(ReceivedQRPaymentsActivity.this, new ArrayList<ReceivedQrPayment>());
        mListView.setAdapter(mReceivedQrPaymentsAdapter);
        // The task keeps the current Date references. The spinner assigns new Date objects rather
        // than changing these, so a running task keeps its own window.
        mGetReceivedQrPaymentsTask = new GetReceivedQrPaymentsTask(mBranchId, startDate, endDate);
        mGetReceivedQrPaymentsTask.execute((Void) null);
    }

    private void setupListView(List<ReceivedQrPayment> receivedQrPayments) {
        // A null list leaves the current adapter in place.
        if(receivedQrPayments!=null) {
            //set the listview adapter
            mReceivedQrPaymentsAdapter = new ReceivedQrPaymentsAdapter(ReceivedQRPaymentsActivity.this, receivedQrPayments);
            mListView.setAdapter(mReceivedQrPaymentsAdapter);
        }
    }

    /**
     * Task to get the received QR payments associated to a branch.
     */
    private class GetReceivedQrPaymentsTask extends AsyncTask<Void, Void, List<ReceivedQrPayment> > {

        /**
         * Built when the task is constructed, which happens on the main thread inside
         * loadReceivedQRPayments.
         */
        private final ServerUtils serverUtils = new ServerUtils(ReceivedQRPaymentsActivity.this);
        private int branchId;
        private Date startDate;
        private Date endDate;
        /**
         * Set only in the background when the request throws. onPostExecute uses it to tell a
         * failure from a plain null result.
         */
        private Exception exception;
        private String exceptionMessage;

        GetReceivedQrPaymentsTask(int branchId, Date startDate, Date endDate) {
            this.branchId = branchId;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected List<ReceivedQrPayment> doInBackground(Void... voids) {
            try {
                return serverUtils.getReceivedQRPayments(this.branchId, this.startDate, this.endDate);
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<ReceivedQrPayment> resultReceivedQrPayments) {
            // Cleared first so that onDestroy does not cancel a finished task, and so that the
            // retry after a token refresh finds no task to cancel.
            mGetReceivedQrPaymentsTask = null;
            if (exception == null) {
                showProgress(false);
                //Ok response
                if(resultReceivedQrPayments!=null) {
                    //load the list
                    //Check if is the empty result
                    if(resultReceivedQrPayments.size()==0) {
                        mNoContentView.setVisibility(View.VISIBLE);
                    } else {
                        mNoContentView.setVisibility(View.GONE);
                        mReceivedQrPayments = resultReceivedQrPayments;
                        setupListView(mReceivedQrPayments);
                    }
                } else {
                    // A null result without an exception is only logged: progress is already
                    // hidden and the list stays empty.
                    Log.e(TAG, "Error getting Settlements");
                }
            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                /*
                 * The token expired: update it and load the payments again.
                 */
                new TokenSessionManager(ReceivedQRPaymentsActivity.this).updateToken(ReceivedQRPaymentsActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadReceivedQRPayments();
                    }

                    @Override
                    public void tokenUpdateFailed(String message) {
                        showProgress(false);
                        showError(message);
                    }
                });
            } else {
                showProgress(false);
                // showError hides progress as well, so the call above is repeated here without
                // harm.
                showError(this.exceptionMessage);
                Log.e(TAG, "GetSettlements Error: " + this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Replaced by a newer request, or cancelled with the screen: nothing is left to show on.
            if (mGetReceivedQrPaymentsTask != this) return;
            showProgress(false);
            mGetReceivedQrPaymentsTask = null;
            showError(getResources().getString(R.string.get_settlements_error));
        }
    }

    /**
     * ListView Adapter for the received QR payments list
     */
    public class ReceivedQrPaymentsAdapter extends BaseAdapter {

        private Context context;
        /**
         * Rows are read straight from this list, and getItem and getItemId are not used for
         * content.
         */
        private List<ReceivedQrPayment> mReceivedQrPayments;

        public ReceivedQrPaymentsAdapter(Context context, List<ReceivedQrPayment> data) {
            this.context = context;
            this.mReceivedQrPayments = data;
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
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            // The list must be non-null. Both places that build this adapter pass a non-null list.
            return mReceivedQrPayments.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row can be reused directly because getViewTypeCount reports a single view
            // type.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                v = inflater.inflate(R.layout.list_item_received_qr_payments, parent, false);
            }
            // Get all the information from the model
            ReceivedQrPayment receivedQrPayment = mReceivedQrPayments.get(position);
            TextView qrPaymentDate = v.findViewById(R.id.received_qrpayment_date);
            String displayDateTime = DateHelper.serverDateTimeToDisplayDateTime(receivedQrPayment.getPaymentDate());
            // Falls back to the raw server string when DateHelper cannot convert it and returns
            // null.
            if(displayDateTime==null) {
                qrPaymentDate.setText(receivedQrPayment.getPaymentDate());
            } else {
                qrPaymentDate.setText(displayDateTime);
            }
            TextView qrPaymentProduct = v.findViewById(R.id.received_qrpayment_prod_desc);
            qrPaymentProduct.setText(receivedQrPayment.getProduct());
            TextView qrPaymentAmount = v.findViewById(R.id.received_qrpayment_amount);
            qrPaymentAmount.setText(CurrencyHelper.formatAmount(Double.valueOf(receivedQrPayment.getAmount())));

            return v;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Hides the progress UI and shows the supplied error message.
     */
    private void showError(String message) {
        showProgress(false);
        HudUtils.showError(this, message);
    }

    /**
     * Shows or hides the progress UI in place of the content container.
     */
    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }

}
