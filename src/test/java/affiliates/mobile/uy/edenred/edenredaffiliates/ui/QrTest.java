/*
 * Robolectric tests of the two QR flows. The first is charging by QR from the main drawer's
 * checkout screen. The second is confirming a pending QR payment through the payment list, step 1,
 * step 2 and success screens. Each test logs in as a user id, opens MainActivity and moves through
 * the drawer and screens. It then asserts on views, dialog text and the server's JSON data, which
 * some tests edit first to force an error case. idle() runs between an action that reaches the
 * server and the check that depends on its answer.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui;

import static affiliates.mobile.uy.edenred.edenredaffiliates.ui.ListsTest.click;
import static affiliates.mobile.uy.edenred.edenredaffiliates.ui.ListsTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.CurrencyHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ConfirmQRPaymentListActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ConfirmQRPaymentStep1Activity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ConfirmQRPaymentStep2Activity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ConfirmQrPaymentSuccessActivity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

public class QrTest extends AppTestCase {

    @Test
    public void qrChargeShowsTheCheckoutQrFromTheDefaults() throws Exception {
        // The stored branch, default product and checkout preselect the spinners, so the checkout
        // spinner already shows "Caja 2" without the test choosing anything.
        login(1001);
        SessionHelper.updateSelectedBranchId(context, 11);
        SessionHelper.updateSelectedDefaultProductId(context, 1);
        SessionHelper.updateSelectedCheckoutId(context, 2);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_qr_code_charge);
        assertEquals("Caja 2", ((Spinner) main.findViewById(R.id.spinner_checkout)).getSelectedItem().toString());

        main.findViewById(R.id.continue_button).performClick();
        idle();
        ImageView qr = main.findViewById(R.id.image_qr_view);
        // The width matches the 200 by 200 QR image that the server encodes, so the bitmap was
        // built from the code the server sent.
        assertEquals(200, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void qrChargeErrsWithoutChoicesOrQrAndListsTheLastChoice() throws Exception {
        // Marks the first checkout of the first affiliate's first branch as having no QR code,
        // before the app loads anything.
        server.data().getJSONArray("affiliates").getJSONObject(0).getJSONArray("sucursales").getJSONObject(0)
                .getJSONArray("cajas").getJSONObject(0).put("sinQR", true);
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_qr_code_charge);
        // With no branch, product or checkout stored, unlike the previous test, continuing shows
        // the missing-data message instead of a code.
        main.findViewById(R.id.continue_button).performClick();
        idle();
        assertEquals(string(R.string.qr_data_missing), dialogText());

        ((Spinner) main.findViewById(R.id.spinner_branch_number)).setSelection(1);
        idle();
        // A product changed while the checkouts of the first one load: the last one's are listed.
        holdRequests();
        ((Spinner) main.findViewById(R.id.spinner_product)).setSelection(1);
        idle();
        ((Spinner) main.findViewById(R.id.spinner_product)).setSelection(2);
        idle();
        // Both product loads are answered only now, after the second selection. The list must
        // therefore end up holding the checkouts of the product chosen last, not those of
        // whichever answer came back last.
        runHeld();
        Spinner checkouts = main.findViewById(R.id.spinner_checkout);
        assertEquals(2, checkouts.getAdapter().getCount());

        // That checkout has no QR code yet.
        checkouts.setSelection(1);
        idle();
        main.findViewById(R.id.continue_button).performClick();
        idle();
        // This is a different message from the earlier one: the choices are complete, but no QR
        // code came back for the checkout.
        assertEquals(string(R.string.qr_get_error), dialogText());
    }

    @Test
    public void qrChargeWithoutBranchesOffersWhatsApp() throws Exception {
        login(1003);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_qr_code_charge);
        // A user without branches gets the no-QR dialog as soon as the screen opens, with no
        // button pressed.
        assertEquals(string(R.string.no_qr_functionality), dialogText());
    }

    @Test
    public void confirmingAQrPaymentShowsItsCodeAndARefusalErrs() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_confirm_qr_payment);
        // Picking the first branch leads to its pending payments, two of them here.
        click(main.findViewById(R.id.branches_listview), 0);
        ConfirmQRPaymentListActivity list = follow(main, ConfirmQRPaymentListActivity.class);
        assertEquals(2, ((ListView) list.findViewById(R.id.qr_payments_online_listview)).getAdapter().getCount());
        click(list.findViewById(R.id.qr_payments_online_listview), 0);

        ConfirmQRPaymentStep1Activity step1 = follow(list, ConfirmQRPaymentStep1Activity.class);
        assertEquals(string(R.string.confirm_qr_payment_checkout_branch, 1, "Av. Italia 1234"), text(step1, R.id.unconfirmed_qrpayment_branch_checkout));
        // Continue stays disabled until both the invoice and the amount hold something usable.
        assertFalse(step1.findViewById(R.id.continue_button).isEnabled());
        ((EditText) step1.findViewById(R.id.ticket_invoice_edit_text)).setText("123456789");
        EditText amount = step1.findViewById(R.id.amount_edit_text);
        // The digits are read as cents: "12345" is shown on step 2 as 123.45 and stored as
        // montoGravado 123.45.
        amount.setText("12345");
        assertTrue(step1.findViewById(R.id.continue_button).isEnabled());
        // No digit left: no amount to go on with.
        amount.setText("");
        assertFalse(step1.findViewById(R.id.continue_button).isEnabled());
        // A lone comma holds no digit, so it counts as empty, just like "".
        amount.setText(",");
        assertFalse(step1.findViewById(R.id.continue_button).isEnabled());
        amount.setText("12345");
        ((Spinner) step1.findViewById(R.id.spinner_vat_law)).setSelection(1);
        assertTrue(step1.findViewById(R.id.continue_button).isEnabled());
        step1.findViewById(R.id.continue_button).performClick();

        // The step-2 intent is peeked, so it stays queued for follow(). The kept copy lets the
        // test replay the same confirmation at the end.
        Intent step2Intent = shadowOf(step1).peekNextStartedActivity();
        ConfirmQRPaymentStep2Activity step2 = follow(step1, ConfirmQRPaymentStep2Activity.class);
        assertEquals(CurrencyHelper.formatAmount(123.45), text(step2, R.id.amount_value_text_view));
        step2.findViewById(R.id.confirm_button).performClick();
        idle();
        ConfirmQrPaymentSuccessActivity success = follow(step2, ConfirmQrPaymentSuccessActivity.class);
        // The server formats its running count of confirmations as C plus six digits, so the first
        // confirmation is C000001.
        assertEquals(string(R.string.confirm_qr_payment_success_number, "C000001"), text(success, R.id.payment_number_text_view));
        // The server appends the confirmed payment to the branch's received payments, so index 3
        // is the new entry.
        JSONObject received = server.data().getJSONArray("affiliates").getJSONObject(0).getJSONArray("sucursales")
                .getJSONObject(0).getJSONArray("pagosRecibidos").getJSONObject(3);
        assertEquals(123.45, received.getDouble("montoGravado"), 0.001);
        assertEquals(2, received.getInt("idTipoDescuentoIVA"));

        success.findViewById(R.id.finish_button).performClick();
        // Finishing the success screen goes back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());

        // The same payment again: no longer pending, so the server refuses it.
        ConfirmQRPaymentStep2Activity again = launch(ConfirmQRPaymentStep2Activity.class, step2Intent);
        again.findViewById(R.id.confirm_button).performClick();
        idle();
        assertEquals(string(R.string.confirm_qr_payment_error), dialogText());
    }
}
