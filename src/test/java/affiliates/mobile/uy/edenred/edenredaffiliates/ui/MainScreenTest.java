/*
 * Checks the main activity's shell: the affiliate picker shown after login, the navigation drawer
 * with its header and unread badge, and the home screen. Each test logs in through the base class,
 * launches MainActivity and reads the current screen from the tag of the fragment in the content
 * frame. Nothing is drawn under Robolectric, so settle steps the drawer's slide by hand before its
 * open state is checked.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

public class MainScreenTest extends AppTestCase {

    /** Nothing draws here, so the drawer's slide is stepped frame by frame. */
    static void settle(DrawerLayout drawer) {
        // 40 steps of 20 ms cover 800 ms; computeScroll after each step advances the drawer's
        // scroller, and a final idle runs anything the slide posted.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        idle();
    }

    private String currentTag(MainActivity main) {
        // MainActivity uses the framework fragment manager, so the fragment and its tag are looked
        // up there.
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getTag();
    }

    @Test
    public void pickingAnAffiliateStoresItReloadsBranchesAndReturns() throws Exception {
        // Affiliate 0 leaves none chosen, and the stored checkout of 3 lets the test see the pick
        // reset it to -1.
        login(0);
        SessionHelper.updateSelectedCheckoutId(context, 3);
        // These extras make MainActivity open on the picker, with the user's affiliates fetched
        // from the test server.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.GO_TO_AFFILIATES_FROM_LOGIN_EXTRA, true)
                .putParcelableArrayListExtra(MainActivity.AFFILIATES_EXTRA, new ArrayList<>(new ServerUtils(context).getUser().getAffiliates()));
        MainActivity main = launch(MainActivity.class, intent);
        assertEquals("select_affiliate_tag", currentTag(main));
        // The custom menu button is hidden on the picker screen.
        assertEquals(View.GONE, main.findViewById(R.id.custom_menu_button).getVisibility());

        ListView list = main.findViewById(R.id.select_affiliate_listview);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is affiliate 1002.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        idle();

        assertEquals(1002, SessionHelper.getSelectedAffiliateId(main));
        assertEquals("Parrilla del Puerto", SessionHelper.getSelectedAffiliateName(main));
        // Switching affiliate sets the checkout and default product back to -1.
        assertEquals(-1, SessionHelper.getSelectedCheckoutId(main));
        assertEquals(-1, SessionHelper.getSelectedDefaultProductId(main));
        // The new affiliate has one branch, which the reload selects.
        assertTrue(main.hasOneBranch());
        assertEquals(21, SessionHelper.getSelectedBranchId(main));
        assertEquals("home_tag", currentTag(main));
    }

    @Test
    public void drawerHoldsEveryEntryRefreshesItsHeaderAndClosesOnBack() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        NavigationView navigation = main.findViewById(R.id.navigation);
        // Every drawer entry id must exist in the menu; findItem returns null for a missing one.
        int[] entries = {R.id.drawer_home, R.id.drawer_select_affiliate, R.id.drawer_qr_code_charge, R.id.drawer_confirm_qr_payment,
                R.id.drawer_received_qr_payments, R.id.drawer_settlements, R.id.drawer_unsettled_transactions,
                R.id.drawer_notifications, R.id.drawer_account, R.id.drawer_settings, R.id.drawer_whatsapp, R.id.drawer_exit};
        for (int entry : entries) {
            assertNotNull(navigation.getMenu().findItem(entry));
        }

        main.openSlidingMenu();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        View header = navigation.getHeaderView(0);
        assertEquals("Ana Pérez", ((TextView) header.findViewById(R.id.menu_name)).getText().toString());
        assertEquals("ana@example.com", ((TextView) header.findViewById(R.id.menu_email)).getText().toString());
        assertEquals(string(R.string.affiliate_name, 1001), ((TextView) header.findViewById(R.id.menu_selected_affiliate)).getText().toString());
        // The notifications item's action view is its unread badge, which must be visible and show
        // the count.
        TextView badge = (TextView) navigation.getMenu().findItem(R.id.drawer_notifications).getActionView();
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Back with the drawer open closes the drawer and does not finish the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeShowsAffiliateAndUnreadBadgeAndOpensTheDrawer() throws Exception {
        login(1001);
        // A name stored after login is the one the home screen shows.
        SessionHelper.updateSelectedAffiliateName(context, "Almacén Central");
        MainActivity main = launch(MainActivity.class);
        assertEquals("home_tag", currentTag(main));
        assertEquals("Almacén Central", text(main, R.id.home_affiliate_name));
        // After launch the badge is visible and the session holds an unread count of 2.
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_badge).getVisibility());
        assertEquals(2, SessionHelper.getNotificationMessagesUnreadCount(main));

        main.findViewById(R.id.menu_button).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }
}
