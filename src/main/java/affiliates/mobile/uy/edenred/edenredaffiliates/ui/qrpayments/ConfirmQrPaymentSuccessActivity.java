/*
 * Shows the number returned by a successful QR payment confirmation and offers a single way out:
 * the Finish button opens MainActivity on a cleared task.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ConfirmQrPaymentSuccessActivity  extends AppCompatActivity {
    public final static String TAG = "confirm_qrpmt_success_tag";
    /**
     * Must equal the key under which ConfirmQRPaymentStep2Activity puts the server response.
     */
    private final static String QR_PAYMENT_SUCCESS_CODE = "QR_PAYMENT_SUCCESS_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_qr_payment_success);
        setupView();
    }

    private void setupView(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without this extra, the number view keeps the layout's own text.
            if (extras.containsKey(QR_PAYMENT_SUCCESS_CODE)) {
                TextView paymentNumberTextView = findViewById(R.id.payment_number_text_view);
                paymentNumberTextView.setText(getString(R.string.confirm_qr_payment_success_number, extras.getString(QR_PAYMENT_SUCCESS_CODE)));
            }
        }

        Button finishButton = findViewById(R.id.finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToMain = new Intent(ConfirmQrPaymentSuccessActivity.this, MainActivity.class);
                // Clearing the task drops this screen, so Back from MainActivity cannot return to
                // it.
                goToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(goToMain);

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // ViewPump wraps the base context so that its inflation interceptors apply to this
        // screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
