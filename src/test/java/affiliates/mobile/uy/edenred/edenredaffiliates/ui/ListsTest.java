/*
 * Drives the list screens reached from the main drawer: settlements by branch, the transactions of
 * a settlement, unsettled transactions and received QR payments, all backed by the test server's
 * data. The static helpers select a drawer entry, click a row or scroll to the last row, then idle
 * the main looper so the requests and screen starts they trigger finish before the next step;
 * other tests reuse navigate as well. The counts show pages of 20: a first load shows 20 rows, and
 * scrolling to the end adds the rest.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import affiliates.mobile.uy.edenred.edenredaffiliates.AppTestCase;
import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ReceivedQRPaymentsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements.SettlementDetailsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements.SettlementsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.transactions.UnsettledTransactionsActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ListsTest extends AppTestCase {

    static void navigate(MainActivity main, int entry) {
        // Calls the activity's menu handler directly with the drawer item, as a tap would, without
        // opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(entry));
        idle();
    }

    static void click(ListView list, int position) {
        // The row view is built from the adapter for that position and passed to performItemClick,
        // which fires the list's item-click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Scrolls to the last row, which asks for the next page. */
    static int scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        // The count is read after idling, so it includes any page the scroll loaded.
        return list.getAdapter().getCount();
    }

    /**
     * Both the page request from the scroll and the refresh's request are held, then run in the
     * order they started; the callers expect the refresh's single first page to remain.
     */
    private void refreshWhileTheNextPageLoads(Activity activity, ListView list) throws Exception {
        holdRequests();
        scrollToEnd(list);
        pullToRefresh(activity.findViewById(R.id.swiperefresh));
        runHeld();
    }

    static int rows(Activity activity, int list) {
        return ((ListView) activity.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void settlementsGoFromBranchToPagedSettlementsToTransactions() throws Exception {
        // The first settlement of the first branch gets 20 copies of its first transaction
        // appended, so its detail list runs past one page.
        JSONArray transactions = server.data().getJSONArray("affiliates").getJSONObject(0).getJSONArray("sucursales")
                .getJSONObject(0).getJSONArray("liquidaciones").getJSONObject(0).getJSONArray("transacciones");
        for (int i = 0; i < 20; i++) {
            transactions.put(new JSONObject(transactions.getJSONObject(0).toString()));
        }
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_settlements);
        ListView branches = main.findViewById(R.id.branches_listview);
        // Affiliate 1001 has two branches, so a branch list is shown first.
        assertEquals(2, branches.getAdapter().getCount());
        click(branches, 0);

        SettlementsActivity settlements = follow(main, SettlementsActivity.class);
        ListView list = settlements.findViewById(R.id.settlements_listview);
        assertEquals(20, list.getAdapter().getCount());
        // The first page holds 20 settlements, and the scroll loads the remaining 5 of 25.
        assertEquals(25, scrollToEnd(list));

        click(list, 0);
        SettlementDetailsActivity details = follow(settlements, SettlementDetailsActivity.class);
        ListView detailRows = details.findViewById(R.id.transactions_listview);
        // A refresh while the next page loads replaces that load; paging goes on from its rows.
        refreshWhileTheNextPageLoads(details, detailRows);
        // The refresh leaves exactly one page of 20, and scrolling fetches the rest up to 22 (the
        // 2 original rows plus 20 copies), so the held page added no duplicates.
        assertEquals(20, detailRows.getAdapter().getCount());
        assertEquals(22, scrollToEnd(detailRows));
    }

    @Test
    public void oneBranchGoesStraightToItsSettlements() throws Exception {
        // Affiliate 1002 has a single branch, so choosing settlements skips the branch list and
        // starts the settlements screen directly.
        login(1002);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_settlements);
        SettlementsActivity settlements = follow(main, SettlementsActivity.class);
        assertEquals(3, rows(settlements, R.id.settlements_listview));
    }

    @Test
    public void unsettledTransactionsOfABranchComeInPages() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_unsettled_transactions);
        click(main.findViewById(R.id.branches_listview), 0);
        UnsettledTransactionsActivity transactions = follow(main, UnsettledTransactionsActivity.class);
        ListView list = transactions.findViewById(R.id.transactions_online_listview);
        assertEquals(20, list.getAdapter().getCount());
        // A refresh while the next page loads replaces that load; paging goes on from its rows.
        refreshWhileTheNextPageLoads(transactions, list);
        // Again one page of 20 after the refresh, then the rest up to 23 on scrolling.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(23, scrollToEnd(list));
    }

    @Test
    public void receivedQrPaymentsAreFilteredByDate() throws Exception {
        login(1001);
        MainActivity main = launch(MainActivity.class);
        navigate(main, R.id.drawer_received_qr_payments);
        click(main.findViewById(R.id.branches_listview), 0);
        ReceivedQRPaymentsActivity payments = follow(main, ReceivedQRPaymentsActivity.class);
        // The default filter shows one payment, and the second and third spinner entries show two
        // and three.
        assertEquals(1, rows(payments, R.id.qr_payments_online_listview));

        Spinner filter = payments.findViewById(R.id.spinner_date_filter);
        filter.setSelection(1);
        idle();
        assertEquals(2, rows(payments, R.id.qr_payments_online_listview));
        filter.setSelection(2);
        idle();
        assertEquals(3, rows(payments, R.id.qr_payments_online_listview));
    }
}
