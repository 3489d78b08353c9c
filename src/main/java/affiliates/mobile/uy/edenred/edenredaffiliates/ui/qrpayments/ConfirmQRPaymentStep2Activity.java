/*
 * Shows the payment summary together with the invoice, amount and VAT law chosen in step 1. On
 * Confirm it sends them to the server through ServerUtils.confirmQRPayment on an AsyncTask, and
 * handles the outcome on the UI thread. An expired token triggers a token refresh and, if that
 * succeeds, the same request again. A response with error code 100 opens
 * ConfirmQrPaymentSuccessActivity on a cleared task; other outcomes hide the progress indicator
 * and either show an error or only log it. The confirmQRPaymentTask field is the one guard against
 * concurrent requests, and it is cleared when the task ends.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.VatLawUtil;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.UnconfirmedQrPayment;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response.QrPaymentConfirmationResponse;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;

public class ConfirmQRPaymentStep2Activity extends AppCompatActivity {
    public final static String TAG = "confirm_qrpmt_step2_tag";

    /**
     * These keys must equal the ones ConfirmQRPaymentStep1Activity uses to put the extras; they
     * are matched by string value only.
     */
    private final static String QR_PAYMENT_DATA_EXTRA = "QR_PAYMENT_DATA_EXTRA";
    private final static String BRANCH_NAME_EXTRA = "BRANCH_NAME_EXTRA";

    private UnconfirmedQrPayment mUnconfirmedQrPayment;

    private View mProgressView;

    private static final String QR_PAYMENT_INVOICE_EXTRA = "QR_PAYMENT_INVOICE_EXTRA";
    private static final String QR_PAYMENT_INPUT_AMOUNT_EXTRA = "QR_PAYMENT_INPUT_AMOUNT_EXTRA";
    private static final String QR_PAYMENT_VAT_LAW_EXTRA = "QR_PAYMENT_VAT_LAW_EXTRA";

    /**
     * This is non-null only while a request runs: confirmQRPayment checks it, and onPostExecute
     * and onCancelled reset it.
     */
    private ConfirmQRPaymentTask confirmQRPaymentTask;

    private String invoice;
    /**
     * Stays 0.0 when the amount extra is absent.
     */
    private double amount;

    /**
     * Holds the VAT law id 1 to 3 sent by step 1 (the spinner position plus one), or 0 when the
     * extra is absent.
     */
    private int vatLaw;

    /**
     * Must equal the key that ConfirmQrPaymentSuccessActivity reads.
     */
    private final static String QR_PAYMENT_SUCCESS_CODE = "QR_PAYMENT_SUCCESS_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_qr_payment_step2);
        setupView();
    }

    /**
     * Each extra is read on its own, so one missing extra only leaves its own view and field empty
     * and logs the fact; the others are still shown.
     */
    private void setupView(){
        mProgressView = findViewById(R.id.progress);

        View paymentDataLayout = findViewById(R.id.payment_data_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Leer los datos del pago y mostrarlos
            if (extras.containsKey(QR_PAYMENT_DATA_EXTRA)) {
                mUnconfirmedQrPayment = extras.getParcelable(QR_PAYMENT_DATA_EXTRA);

                TextView paymentDateTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_date);
                String paymentDateDisplay = DateHelper.serverDateTimeToDisplayDateTime(mUnconfirmedQrPayment.getPaymentDate());
                paymentDateTextView.setText(paymentDateDisplay != null?paymentDateDisplay: mUnconfirmedQrPayment.getPaymentDate());

                TextView paymentAmountTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_amount);
                paymentAmountTextView.setText(CurrencyHelper.formatAmount(mUnconfirmedQrPayment.getAmount()));

                TextView productDescTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_prod_desc);
                productDescTextView.setText(mUnconfirmedQrPayment.getProduct());

                if (extras.containsKey(BRANCH_NAME_EXTRA)) {
                    String branchName = extras.getString(BRANCH_NAME_EXTRA);
                    TextView branchCheckoutTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_branch_checkout);
                    branchCheckoutTextView.setText(getString(R.string.confirm_qr_payment_checkout_branch, mUnconfirmedQrPayment.getCheckoutNumber(), branchName));
                } else {
                    Log.e(TAG, "Extra " + BRANCH_NAME_EXTRA + " missing");
                }
            } else {
                Log.e(TAG, "Extra " + QR_PAYMENT_DATA_EXTRA + " missing");
            }

            if (extras.containsKey(QR_PAYMENT_INVOICE_EXTRA)) {
                TextView invoiceTextView = findViewById(R.id.invoice_value_text_view);
                invoiceTextView.setText(extras.getString(QR_PAYMENT_INVOICE_EXTRA));
                invoice = extras.getString(QR_PAYMENT_INVOICE_EXTRA);
            } else {
                Log.e(TAG, "Extra " + QR_PAYMENT_INVOICE_EXTRA + " missing");
            }

            if (extras.containsKey(QR_PAYMENT_INPUT_AMOUNT_EXTRA)) {
                TextView amountTextView = findViewById(R.id.amount_value_text_view);
                // Bundle.getDouble returns its default of 0.0 when the key maps to null, which is
                // what step 1 sends if no amount was ever typed.
                amountTextView.setText(CurrencyHelper.formatAmount(extras.getDouble(QR_PAYMENT_INPUT_AMOUNT_EXTRA)));
                amount = extras.getDouble(QR_PAYMENT_INPUT_AMOUNT_EXTRA);
            } else {
                Log.e(TAG, "Extra " + QR_PAYMENT_INPUT_AMOUNT_EXTRA + " missing");
            }

            if (extras.containsKey(QR_PAYMENT_VAT_LAW_EXTRA)) {
                TextView vatLawTextView = findViewById(R.id.vat_law_value_text_view);
                vatLaw = extras.getInt(QR_PAYMENT_VAT_LAW_EXTRA);
                // VatLawUtil turns the id back into the same label the user picked in step 1.
                vatLawTextView.setText(VatLawUtil.getStringForLawId(vatLaw, this));
            } else {
                Log.e(TAG, "Extra " + QR_PAYMENT_VAT_LAW_EXTRA + " missing");
            }
        }

        CustomBackButton customBackButton = findViewById(R.id.custom_back_button);
        customBackButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                finish();
            }
        });

        Button confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmQRPayment();
            }
        });

    }

    /**
     * The call is skipped while a request is running, so repeated taps on Confirm send a single
     * request. The retry after a token refresh also comes through here, which is why onPostExecute
     * clears the field first.
     */
    private void confirmQRPayment() {
        if(confirmQRPaymentTask != null) {
            //already requesting
            return;
        }

        showProgress(true);
        // The id and auth number come from the payment extra, so that extra must have been
        // present. The other three values are the fields filled in by setupView.
        confirmQRPaymentTask = new ConfirmQRPaymentTask(mUnconfirmedQrPayment.getId(), mUnconfirmedQrPayment.getCabalAuthNumber(), invoice, amount, vatLaw);
        confirmQRPaymentTask.execute((Void) null);
    }

    /**
     * Runs the confirmation off the UI thread. Failures are recorded in fields rather than thrown,
     * because doInBackground cannot report them to the UI; onPostExecute reads them afterwards on
     * the UI thread.
     */
    private class ConfirmQRPaymentTask extends AsyncTask<Void, Void, QrPaymentConfirmationResponse> {
        private final ServerUtils serverUtils;
        private Exception exception;
        private ServerUtils.TokenExpiredException tokenExpiredException;
        private String exceptionMessage;
        private int paymentId;
        private String cabalAuthNumber;
        private String invoice;
        private double amount;
        /**
         * Receives the VAT law id that the activity passes in as vatLaw.
         */
        private int vatDiscount;

        ConfirmQRPaymentTask(int paymentId, String cabalAuthNumber, String invoice, double amount, int vatDiscount) {

            this.serverUtils = new ServerUtils(ConfirmQRPaymentStep2Activity.this);

            this.paymentId = paymentId;
            this.cabalAuthNumber = cabalAuthNumber;
            this.invoice = invoice;
            this.amount = amount;
            this.vatDiscount = vatDiscount;
        }

        @Override
        protected QrPaymentConfirmationResponse doInBackground(Void... params) {
            QrPaymentConfirmationResponse qrPaymentConfirmationResponse;

            try {
                qrPaymentConfirmationResponse = serverUtils.confirmQRPayment(paymentId, cabalAuthNumber, invoice, amount, vatDiscount);

            } catch (ServerUtils.TokenExpiredException e) {
                // An expired token is kept apart from the other failures so that onPostExecute can
                // refresh the token instead of showing an error.
                tokenExpiredException = e;
                return null;
            } catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException
                    | ServerUtils.ServerException | JSONException e) {
                // All four of these failures end in the same generic error message; only the
                // logged text differs.
                exception = e;
                exceptionMessage = exception.getMessage();
                return null;
            }

            return qrPaymentConfirmationResponse;
        }

        @Override
        protected void onPostExecute(final QrPaymentConfirmationResponse response) {
            // The field is cleared first, so that confirmQRPayment, called again after a token
            // refresh, is not stopped by its own guard.
            confirmQRPaymentTask = null;

            if(exception != null || tokenExpiredException != null){
                if(tokenExpiredException != null){
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(ConfirmQRPaymentStep2Activity.this);
                    // The progress indicator stays on during the refresh. On success the whole
                    // request is rebuilt from the activity fields; on failure the refresh's own
                    // message is shown.
                    tokenSessionManager.updateToken(ConfirmQRPaymentStep2Activity.this, new TokenSessionManager.UpdateTokenCallback(){
                        @Override
                        public void tokenUpdated() {
                            confirmQRPayment();
                        }
                        @Override
                        public void tokenUpdateFailed(String errorMessage) {
                            showProgress(false);
                            showError(errorMessage);
                        }
                    });
                } else {
                    // Show error
                    showProgress(false);
                    showError(getString(R.string.confirm_qr_payment_error));
                    Log.e(TAG, "ConfirmQRPayment Error: " + exceptionMessage);
                }
            } else {
                showProgress(false);
                if (response != null) {
                    // Only error code 100 counts as success; any other code gets the generic
                    // confirmation error.
                    if (response.getErrorCode() == 100) {
                        Intent goToSuccess = new Intent(ConfirmQRPaymentStep2Activity.this, ConfirmQrPaymentSuccessActivity.class);
                        // The server's response value becomes the payment number shown on the
                        // success screen.
                        goToSuccess.putExtra(QR_PAYMENT_SUCCESS_CODE, response.getResponse());
                        // Clearing the task removes both confirmation steps from the back stack,
                        // so Back on the success screen cannot return to a payment that is already
                        // confirmed.
                        goToSuccess.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goToSuccess);
                    } else {
                        showError(getString(R.string.confirm_qr_payment_error));
                    }
                } else {
                    // A null response with no recorded failure is only logged. Progress is already
                    // hidden and nothing is shown to the user.
                    Log.e(TAG, "Error getting notifications");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onCancelled() {
            // Resetting the field lets a new confirmation start after a cancellation.
            confirmQRPaymentTask = null;
            showError(getString(R.string.confirm_qr_payment_error));
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    private void showError(String errorMessage) {
        HudUtils.showError(this, errorMessage);
    }

    /**
     * Passes this screen's progress view to HudUtils, which is used both when a request starts and
     * at each way it ends.
     */
    private void showProgress(boolean show) {
        HudUtils.showProgress(show, this, null, mProgressView);
    }
}
