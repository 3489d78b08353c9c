/*
 * Covers the notifications list and detail, notices opened from a push, the account form with its
 * password change, and the settings screen, all against the test server's user record, which the
 * tests read and edit through user(). Actions go through real views and dialogs, then the main
 * looper is idled so requests and their callbacks finish; confirmLatestDialog presses the app's
 * own confirm button on the newest dialog. Several tests point the API base URL property at an
 * unreachable port to make one load fail, then restore it. Others use holdRequests and runHeld to
 * keep a load in flight while the screen changes.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui;

import static affiliates.mobile.uy.edenred.edenredaffiliates.ui.ListsTest.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Session;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.notifications.NotificationDetailActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.splash.SplashActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class NoticesAndAccountTest extends AppTestCase {

    private JSONObject user() throws Exception {
        // This is the first user in the server data: changes the app makes show up here, and edits
        // made here are seen by the next request.
        return server.data().getJSONArray("users").getJSONObject(0);
    }

    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    /** Scrolls from the top to the last row, which asks for the next page. */
    private static int scrollToEnd(RecyclerView list) {
        // Starting from the top makes every call a real move to the end, even when the list
        // already sits there from an earlier call.
        list.scrollToPosition(0);
        idle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        return list.getAdapter().getItemCount();
    }

    @Test
    public void noticesListInPagesRefreshAndDeleteSelected() throws Exception {
        JSONArray messages = user().getJSONArray("mensajes");
        // Twenty copies of the fourth message, with ids 40 to 59, are appended so the list runs
        // past one page.
        for (int id = 40; id < 60; id++) {
            messages.put(new JSONObject(messages.getJSONObject(3).toString()).put("id", id));
        }
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_notifications);
        RecyclerView list = main.findViewById(R.id.notifications_listview);
        assertEquals(20, list.getAdapter().getItemCount());

        // A further page that fails does not stop paging.
        String apiBaseUrl = System.getProperty("affiliates.apiBaseUrl");
        // The next-page request goes to an unreachable port, so the count stays at 20 and the
        // offline dialog shows.
        System.setProperty("affiliates.apiBaseUrl", "http://127.0.0.1:9/api");
        assertEquals(20, scrollToEnd(list));
        assertEquals(string(R.string.offline_message), dialogText());
        System.setProperty("affiliates.apiBaseUrl", apiBaseUrl);
        // With the URL restored, scrolling again loads the remaining 4, so the failed page did not
        // stop paging; 24 means the data held 4 messages before the copies.
        assertEquals(24, scrollToEnd(list));

        // Removing index 4 twenty times drops exactly the appended copies, which sit after the 4
        // originals.
        for (int i = 0; i < 20; i++) {
            messages.remove(4);
        }

        // The fourth original is removed too, so the refresh must come back with 3 rows.
        user().getJSONArray("mensajes").remove(3);
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        list = main.findViewById(R.id.notifications_listview);
        assertEquals(3, list.getAdapter().getItemCount());

        // In selection mode a row click toggles the row's selection; rows 0 and 2 are selected
        // here, and the batch delete is then confirmed.
        main.findViewById(R.id.notification_select_mode_button).performClick();
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        main.findViewById(R.id.notifications_batch_delete_button).performClick();
        confirmLatestDialog();
        // Two of the three messages were deleted on the server; the one left has id 32, the middle
        // row.
        JSONArray left = user().getJSONArray("mensajes");
        assertEquals(1, left.length());
        assertEquals(32, left.getJSONObject(0).getInt("id"));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.notifications_listview)).getAdapter().getItemCount());
    }

    @Test
    public void noticeDetailMarksReadAndDeletes() throws Exception {
        login(1001);
        // Starting from 2 unread, opening notice 31 must lower the count to 1 and set leido on the
        // server's first message.
        SessionHelper.updateNotificationMessagesUnreadCount(context, 2);
        Intent intent = new Intent(context, NotificationDetailActivity.class).putExtra(NotificationDetailActivity.NOTIFICATION_ID_EXTRA, 31);
        NotificationDetailActivity detail = launch(NotificationDetailActivity.class, intent);
        assertEquals("Nueva liquidación", text(detail, R.id.notification_detail_title));
        assertEquals(1, SessionHelper.getNotificationMessagesUnreadCount(detail));
        assertTrue(user().getJSONArray("mensajes").getJSONObject(0).getBoolean("leido"));

        detail.findViewById(R.id.notification_detail_delete_button).performClick();
        confirmLatestDialog();
        // Deleting leaves 3 messages on the server and closes the detail screen.
        assertEquals(3, user().getJSONArray("mensajes").length());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pushNoticeOpensTheListWithThatNotice() throws Exception {
        login(1001);
        // The push carries the notice id as a String extra, which the splash screen passes on to
        // MainActivity.
        Intent push = new Intent(context, SplashActivity.class).putExtra(MainActivity.NOTIFICATION_ID_EXTRA, "32");
        MainActivity main = follow(launch(SplashActivity.class, push), MainActivity.class);
        assertEquals("notifications_tag", main.getFragmentManager().findFragmentById(R.id.content_frame).getTag());
        // The detail intent is peeked before follow takes it, so its result can be delivered back
        // to MainActivity below.
        Intent opened = shadowOf(main).peekNextStartedActivity();
        NotificationDetailActivity detail = follow(main, NotificationDetailActivity.class);
        assertEquals("Cobro con QR", text(detail, R.id.notification_detail_title));

        // Deleted in the detail: back on the list, the notice is gone.
        detail.findViewById(R.id.notification_detail_delete_button).performClick();
        confirmLatestDialog();
        // Even a RESULT_CANCELED result with no data must make the list reload without the deleted
        // notice.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.notifications_listview)).getAdapter().getItemCount());
    }

    @Test
    public void accountLoadsEditsAndSavesTheUser() throws Exception {
        Session session = login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_account);
        assertEquals("ana@example.com", ((EditText) main.findViewById(R.id.account_email)).getText().toString());
        assertEquals("15/03/1985", text(main, R.id.account_birthdate));

        ((EditText) main.findViewById(R.id.account_email)).setText("ana.perez@example.com");
        ((EditText) main.findViewById(R.id.account_address)).setText("Colonia 1500");
        ((EditText) main.findViewById(R.id.account_phone)).setText("098765432");
        ((TextView) main.findViewById(R.id.account_birthdate)).setText("02/01/1990");
        // The token expired meanwhile: it is refreshed and the same update sent again.
        expireStoredToken(session);
        // The save meets an expired token: the app refreshes it, repeats the update and then shows
        // data_updated.
        main.findViewById(R.id.account_save_button).performClick();
        idle();
        assertEquals(string(R.string.data_updated), ShadowToast.getTextOfLatestToast());
        JSONObject user = user();
        assertEquals("ana.perez@example.com", user.getString("email"));
        assertEquals("Colonia 1500", user.getString("direccion"));
        assertEquals("098765432", user.getString("telefono"));
        assertEquals("02/01/1990", user.getString("fechaNacimiento"));
        // The full name is not on the form and must be kept.
        assertEquals("Ana Pérez", user.getString("nombreCompleto"));
    }

    private void changePassword(MainActivity main, String current, String next, String repeat) {
        // Opens the password dialog from the account row, fills the three fields and presses the
        // positive button.
        main.findViewById(R.id.account_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_current)).setText(current);
        ((EditText) dialog.findViewById(R.id.password_new)).setText(next);
        ((EditText) dialog.findViewById(R.id.password_repeat)).setText(repeat);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void passwordRowChangesThePassword() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_account);
        changePassword(main, "mala", "nueva456", "nueva456");
        // A wrong current password shows the server's message in the app's dialog.
        assertEquals("La contraseña actual no es correcta", dialogText());

        changePassword(main, "clave123", "nueva456", "nueva456");
        assertEquals(string(R.string.data_updated), ShadowToast.getTextOfLatestToast());
        // The server's user record now holds the new password.
        assertEquals("nueva456", user().getString("password"));
    }

    @Test
    public void settingsSaveDefaultBranchProductAndCheckout() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        // Left before its lists arrive.
        holdRequests();
        // Settings is opened and left while its list requests are held; they run only after home
        // is shown and are expected to finish without error.
        navigate(main, R.id.drawer_settings);
        navigate(main, R.id.drawer_home);
        runHeld();

        // Lists that did not load leave nothing to save.
        String apiBaseUrl = System.getProperty("affiliates.apiBaseUrl");
        // Settings loads its lists from an unreachable port, so pressing save finds no data and
        // shows settings_data_missing.
        System.setProperty("affiliates.apiBaseUrl", "http://127.0.0.1:9/api");
        navigate(main, R.id.drawer_settings);
        System.setProperty("affiliates.apiBaseUrl", apiBaseUrl);
        main.findViewById(R.id.save_button).performClick();
        assertEquals(string(R.string.settings_data_missing), dialogText());

        // Going home and back reloads settings with the restored URL.
        navigate(main, R.id.drawer_home);
        navigate(main, R.id.drawer_settings);
        ((Spinner) main.findViewById(R.id.spinner_branch_number)).setSelection(1);
        idle();
        // A product changed while the checkouts of the first one load: the last one's are listed.
        holdRequests();
        ((Spinner) main.findViewById(R.id.spinner_default_product)).setSelection(2);
        idle();
        ((Spinner) main.findViewById(R.id.spinner_default_product)).setSelection(1);
        idle();
        runHeld();
        Spinner checkouts = main.findViewById(R.id.spinner_checkout);
        // The checkouts for product 2 were held, then product 1 was chosen; once both loads run,
        // the spinner must show product 1's three checkouts.
        assertEquals(3, checkouts.getAdapter().getCount());
        checkouts.setSelection(2);
        idle();
        main.findViewById(R.id.save_button).performClick();
        idle();

        // Branch row 1 is saved as id 11, product row 1 as id 1 and checkout row 2 as id 2.
        assertEquals(11, SessionHelper.getSession(main).getBranchId());
        assertEquals(1, SessionHelper.getSession(main).getDefaultProductId());
        assertEquals(2, SessionHelper.getSession(main).getCheckoutId());
        assertEquals(string(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
    }
}
