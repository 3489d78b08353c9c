/*
 * Offers three ways to get in touch about signing up: a phone call, an email draft and a chat
 * message through an external app. onCreate logs the action and data of the launching intent, then
 * setupUI puts a click listener on each of the three layouts. The call path asks for CALL_PHONE at
 * runtime when needed. It places the call either right away or from onRequestPermissionsResult.
 * Failures appear through HudUtils.showError.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.signup;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignupActivity extends AppCompatActivity {

    private static final String TAG = "SignupActivity";
    /**
     * Ties the permission result to the request made from the call button; any int works as long
     * as both sides use the same one.
     */
    private static final int CALL_PERM_REQUEST_CODE = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();
        Log.i(TAG, "Action from DeepLink: " + action);
        // getData is null when the activity is opened without a link, and then the log shows
        // "null".
        Log.i(TAG, "Data from DeepLink: " + data);
        setupUI();
    }

    private void setupUI() {
        // Call
        LinearLayout callLayout = findViewById(R.id.signup_call_inner_layout);
        // Runtime permission checks apply only from API 23 (M); earlier versions grant CALL_PHONE
        // at install, so the call is placed directly.
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check API version to know if we need to request the call permission first
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    //check for permission
                    if(ContextCompat.checkSelfPermission(SignupActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                        //we have permission
                        llamar();
                    }
                    else{
                        // The user's answer arrives later in onRequestPermissionsResult under
                        // CALL_PERM_REQUEST_CODE.
                        ActivityCompat.requestPermissions(SignupActivity.this,
                                new String[]{android.Manifest.permission.CALL_PHONE},
                                CALL_PERM_REQUEST_CODE);
                    }
                }
                else {
                    //Call
                    llamar();
                }
            }
        });
        // Mail
        LinearLayout mailLayout = findViewById(R.id.signup_mail_inner_layout);
        mailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps.
                // Recipient, subject and an empty body go in as extras.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.signup_mail)});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.signup_mail_subject));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, getString(R.string.signup_mail_intent_choose_title)));
            }
        });
        // Whatsapp
        LinearLayout whatsappLayout = findViewById(R.id.signup_whatsapp_inner_layout);
        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = getPackageManager();

                try {
                    String text = "";

                    String toNumber = getString(R.string.sac_whatsapp);
                    // The text is URL-encoded because it goes into a query string; URLEncoder
                    // turns spaces into "+". The checked UnsupportedEncodingException must be
                    // caught even though UTF-8 is always available.
                    text = URLEncoder.encode(getString(R.string.signup_whatsapp_text), "UTF-8");

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String url = "https://api.whatsapp.com/send?phone="+ toNumber +"&text=" + text;
                    // Limiting the intent to one package makes resolveActivity return null when
                    // that app is not installed, so an error is shown instead of startActivity
                    // throwing.
                    i.setPackage("com.whatsapp");
                    i.setData(Uri.parse(url));
                    if (i.resolveActivity(packageManager) != null) {
                        startActivity(i);
                    }
                    else{
                        showError(getString(R.string.signup_no_whatsapp_error));
                    }
                } catch (UnsupportedEncodingException e) {
                    showError(getString(R.string.whatsapp_open_error));
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {

            case CALL_PERM_REQUEST_CODE: {
                // An empty grantResults means the request was interrupted, and here it counts as a
                // denial.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    llamar();
                }
                else{
                    showError(getString(R.string.signup_phone_call_permission_error));
                }

                return;
            }
        }
    }

    private void llamar() {
        // ACTION_CALL places the call without a dialer step and needs CALL_PHONE. It is reached
        // only after the permission check or on devices below M.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+getString(R.string.signup_phone)));
        startActivity(intent);
    }

    private void showError(String error) {
        HudUtils.showError(this, error);
    }
}
