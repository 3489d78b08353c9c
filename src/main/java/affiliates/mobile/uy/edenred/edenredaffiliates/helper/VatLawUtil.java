/*
 * Maps a numeric VAT law id to a localized label taken from the app's string resources.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;

import android.content.Context;

public class VatLawUtil {
    public static String getStringForLawId(int vatLawId, Context context){
        // Any id other than 1, 2 or 3, such as 0 or a negative value, keeps this unspecified
        // label, since the switch has no default branch.
        String lawName = context.getString(R.string.confirm_qr_payment_vat_law_unspecified);
        switch (vatLawId) {
            case 1: // None
                lawName = context.getString(R.string.confirm_qr_payment_vat_law_none);
                break;
            case 2:
                lawName = context.getString(R.string.confirm_qr_payment_vat_law_17934);
                break;
            case 3:
                lawName = context.getString(R.string.confirm_qr_payment_vat_law_19210);
                break;
        }
        return lawName;
    }
}
