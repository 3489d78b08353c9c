/*
 * Collects the merchant's input for confirming a QR payment. It shows the payment passed in the
 * intent, lets the user type an invoice number and an amount, and pick one of three VAT law
 * options, then forwards everything to ConfirmQRPaymentStep2Activity. onCreate must run setupView
 * before setupVatLawSpinner, because the spinner setup uses the spinner that setupView looks up.
 * MoneyTextWatcher reformats the amount as it is typed, keeps the parsed value in the shared
 * amount field and enables or disables Continue. The Continue click reads that field, the invoice
 * text and the spinner position as they are at the moment of the tap.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.VatLawUtil;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.UnconfirmedQrPayment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomBackButton;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class ConfirmQRPaymentStep1Activity extends AppCompatActivity {
    public final static String TAG = "confirm_qrpmt_step1_tag";

    /**
     * These keys, and the three declared below, are matched by string value in
     * ConfirmQRPaymentStep2Activity, which declares its own copies, so a change here must be made
     * there too.
     */
    private final static String QR_PAYMENT_DATA_EXTRA = "QR_PAYMENT_DATA_EXTRA";
    private final static String BRANCH_NAME_EXTRA = "BRANCH_NAME_EXTRA";

    private UnconfirmedQrPayment mUnconfirmedQrPayment;
    private String mBranchName;

    private EditText invoiceEditText;
    private Spinner spinnerVatLaw;
    private Button continueButton;

    /**
     * Boxed and assigned only by MoneyTextWatcher, so it is null while no amount is typed.
     */
    private Double amount;

    private static final String QR_PAYMENT_INVOICE_EXTRA = "QR_PAYMENT_INVOICE_EXTRA";
    private static final String QR_PAYMENT_INPUT_AMOUNT_EXTRA = "QR_PAYMENT_INPUT_AMOUNT_EXTRA";
    private static final String QR_PAYMENT_VAT_LAW_EXTRA = "QR_PAYMENT_VAT_LAW_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_qr_payment_step1);
        setupView();
        setupVatLawSpinner();
    }


    /**
     * Fills the payment summary from the extras and wires the Continue, amount and back controls.
     * A missing extra is only logged, so the summary keeps the layout's texts and the related
     * fields stay null.
     */
    private void setupView(){

        invoiceEditText = findViewById(R.id.ticket_invoice_edit_text);
        spinnerVatLaw = findViewById(R.id.spinner_vat_law);

        View paymentDataLayout = findViewById(R.id.payment_data_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Leer los datos del pago y mostrarlos
            if (extras.containsKey(QR_PAYMENT_DATA_EXTRA)) {
                mUnconfirmedQrPayment = extras.getParcelable(QR_PAYMENT_DATA_EXTRA);

                TextView paymentDateTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_date);
                String paymentDateDisplay = DateHelper.serverDateTimeToDisplayDateTime(mUnconfirmedQrPayment.getPaymentDate());
                // When DateHelper returns null, as for a date it cannot convert, the raw server
                // string is shown instead.
                paymentDateTextView.setText(paymentDateDisplay != null?paymentDateDisplay: mUnconfirmedQrPayment.getPaymentDate());

                TextView paymentAmountTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_amount);
                paymentAmountTextView.setText(CurrencyHelper.formatAmount(mUnconfirmedQrPayment.getAmount()));

                TextView productDescTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_prod_desc);
                productDescTextView.setText(mUnconfirmedQrPayment.getProduct());

                if (extras.containsKey(BRANCH_NAME_EXTRA)) {
                    mBranchName = extras.getString(BRANCH_NAME_EXTRA);

                    TextView branchCheckoutTextView = paymentDataLayout.findViewById(R.id.unconfirmed_qrpayment_branch_checkout);
                    // The format resource receives the checkout number and the branch name, in
                    // that order.
                    branchCheckoutTextView.setText(getString(R.string.confirm_qr_payment_checkout_branch, mUnconfirmedQrPayment.getCheckoutNumber(), mBranchName));
                } else {
                    Log.e(TAG, "Extra " + BRANCH_NAME_EXTRA + " missing");
                }
            } else {
                Log.e(TAG, "Extra " + QR_PAYMENT_DATA_EXTRA + " missing");
            }
        } else {
            Log.e(TAG, "Extra data not provided");
        }

        continueButton = findViewById(R.id.continue_button);
        // The payment and branch name are passed on unchanged, so step 2 can redraw the same
        // summary without another request.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToNextStep = new Intent(ConfirmQRPaymentStep1Activity.this, ConfirmQRPaymentStep2Activity.class);
                goToNextStep.putExtra(QR_PAYMENT_DATA_EXTRA, mUnconfirmedQrPayment);
                goToNextStep.putExtra(BRANCH_NAME_EXTRA, mBranchName);
                goToNextStep.putExtra(QR_PAYMENT_INVOICE_EXTRA, invoiceEditText.getText().toString());
                goToNextStep.putExtra(QR_PAYMENT_INPUT_AMOUNT_EXTRA, amount);
                // Spinner positions 0, 1 and 2 map to VAT law ids 1, 2 and 3, matching the order
                // in which setupVatLawSpinner builds the labels; picking the second entry sends 2.
                goToNextStep.putExtra(QR_PAYMENT_VAT_LAW_EXTRA, spinnerVatLaw.getSelectedItemPosition() + 1);
                startActivity(goToNextStep);
            }
        });

        EditText amountEditText = findViewById(R.id.amount_edit_text);
        // The watcher reaches the field only through a weak reference, so it does not keep the
        // view alive on its own.
        amountEditText.addTextChangedListener(new MoneyTextWatcher(amountEditText));

        CustomBackButton customBackButton = findViewById(R.id.custom_back_button);
        customBackButton.setListener(new CustomBackButton.CustomBackButtonListener() {
            @Override
            public void onButtonClick() {
                finish();
            }
        });
    }

    /**
     * Treats the typed digits as cents. On every change the text is stripped to its digits, parsed
     * and divided by 100, then shown again in currency format and stored in amount.
     */
    public class MoneyTextWatcher implements TextWatcher{
        private final WeakReference<EditText> editTextWeakReference;

        public MoneyTextWatcher(EditText editText) {
            editTextWeakReference = new WeakReference<EditText>(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // If the field has already been collected, the change is ignored and amount keeps its
            // last value.
            EditText editText = editTextWeakReference.get();
            if (editText == null) return;
            String s = editable.toString();
            // Text without digits, as after clearing the field, is left alone: there is no amount
            // then, and Continue is disabled.
            if(s.replaceAll("[^0-9]", "").isEmpty()) {
                amount = null;
                continueButton.setEnabled(false);
                return;
            }
            // The listener is detached while the text is replaced. Otherwise setText would call
            // afterTextChanged again on the formatted string and reformat it in a loop.
            editText.removeTextChangedListener(this);


            String cleanString = s.replaceAll("[^0-9]", "").trim();
            // Example: typing 1, 2, 3, 4 leaves the digits "1234"; at scale 2 that is 1234.00, and
            // dividing by 100 at that scale gives 12.34. Deleting the last digit leaves "123",
            // which gives 1.23.
            BigDecimal parsed = new BigDecimal(cleanString)
                    .setScale(2, BigDecimal.ROUND_FLOOR)
                    .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

            amount = parsed.doubleValue();

            String formatted = CurrencyHelper.formatInputAmount(parsed);

            editText.setText(formatted);
            // The cursor goes to the end so the next digit is appended after the formatted text.
            editText.setSelection(formatted.length());
            editText.addTextChangedListener(this);
            // Only a positive amount enables Continue; digits that are all zeros, such as "000",
            // give 0.00 and keep it disabled.
            continueButton.setEnabled(amount > 0);
        }
    }

    /**
     * Builds the labels for VAT law ids 1 to 3 through VatLawUtil. Their order defines the
     * position-to-id mapping that the Continue click relies on.
     */
    private void setupVatLawSpinner(){
        String [] levels = {VatLawUtil.getStringForLawId(1, this), VatLawUtil.getStringForLawId(2, this), VatLawUtil.getStringForLawId(3, this) };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_qrpmt_vat_law, levels){
            @Override
            public boolean isEnabled(int position){
                return true;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse the default view and only have their text recolored. This
                // means the row layout must have a TextView as its root, or the cast fails.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.colorEdenredGray3));
                return view;
            }
        };
        spinnerVatLaw.setAdapter(adapter);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }


    private void showError(String errorMessage) {
        HudUtils.showError(this, errorMessage);
    }
}
