/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments inside one content
 * frame. Some items start a separate activity instead, for the one branch, when the affiliate has
 * exactly one branch. On start it commits the home fragment, then either opens affiliate selection
 * when arriving from login or fetches the branch list in the background. GetBranchesTask fills
 * mBranches, which navigate reads through hasOneBranch. GetUserTask runs when the drawer opens and
 * fills the header's name, email, selected affiliate and unread badge. Both tasks ask
 * TokenSessionManager for a new token on expiry and run again once it succeeds, and fragment tags
 * map back to drawer item ids so the checked item follows the back stack.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.main;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.KeyboardUtil;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Affiliate;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateBranch;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.User;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.account.AccountFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomDialog;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.home.HomeFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.notifications.NotificationsFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrcharges.EnterQRParamsFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ConfirmQRPaymentFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ConfirmQRPaymentListActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ReceivedQRPaymentsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrpayments.ReceivedQRPaymentsFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.select_affiliate.SelectAffiliateFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.settings.SettingsFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements.SettlementsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.settlements.SettlementsFragment;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.transactions.UnsettledTransactionsActivity;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.transactions.UnsettledTransactionsFragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Key in the launch intent and in fragment arguments; true means the activity was opened right
     * after login, which makes onCreate show affiliate selection instead of loading branches.
     */
    public static final String GO_TO_AFFILIATES_FROM_LOGIN_EXTRA = "FROM_LOGIN_EXTRA";
    /**
     * Key for the Parcelable affiliate list, read from the launch intent and copied into
     * SelectAffiliateFragment's arguments.
     */
    public static final String AFFILIATES_EXTRA = "AFFILIATES_EXTRA";
    /**
     * Key for a notice id; onCreate turns the value to a string and parses it as an int, so it may
     * arrive as an int or a numeric string, and a non-numeric value makes parseInt throw.
     */
    public static final String NOTIFICATION_ID_EXTRA = "NOTIFICATION_ID_EXTRA";
    private static final String TAG = "MainActivity";
    /**
     * Each fragment tag is also used as its back-stack entry name, and getCurrentFragmentId maps
     * it back to a drawer item, so a new tag needs a case there as well.
     */
    private static final String kUnsettledTransactionsFragmentTag = "unsettled_transact_tag";
    private static final String kSettlementsFragmentTag = "settlements_tag";
    private static final String kAccountFragmentTag = "account_tag";
    private static final String kQRChargeFragmentTag = "qr_charge_tag";
    private static final String kReceivedQRPaymentsFragmentTag = "received_qrpayments_tag";
    private static final String kConfirmQRPaymentFragmentTag = "confirm_qrpayment_tag";
    private static final String kSettingsFragmentTag = "settings_tag";
    private static final String kHomeFragmentTag = "home_tag";
    private static final String kNotificationsTag = "notifications_tag";
    private static final String kSelectAffiliateFragmentTag = "select_affiliate_tag";
    private static final String kExitFragmentTag = "exit_tag";
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * the delayed navigation runs on the UI thread.
     */
    private final Handler mDrawerActionHandler = new Handler();
    /**
     * Set to false once GetUserTask returns a user.
     */
    public boolean userInfoNeedsRefresh = true;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Starts as the list passed by the login intent, if any, and is replaced by the affiliates of
     * each fetched user; may stay null.
     */
    private List<Affiliate> mAffiliates;
    /**
     * Null until GetBranchesTask succeeds; hasOneBranch treats null as not one branch, so before
     * the load ends the branch items show their list fragments.
     */
    private List<AffiliateBranch> mBranches;
    private NavigationView mNavigationView;
    private TextView mNameTextView;
    private TextView mEmailTextView;
    private TextView mSelectedAffiliateTextView;
    private DrawerLayout mDrawerLayout;
    /**
     * Each task field is non-null only while its task runs; both are cleared in onPostExecute and
     * onCancelled.
     */
    private GetBranchesTask mGetBranchesTask;
    private GetUserTask mGetUserTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        FragmentManager fragmentManager = getFragmentManager();
        // Listening here lets onBackStackChanged re-check the drawer item whenever the shown
        // fragment changes through Back or a pop.
        fragmentManager.addOnBackStackChangedListener(this);

        //Setup the NavigationView
        mNavigationView = findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The drawer's first header view holds the name, email and affiliate labels that
        // GetUserTask fills.
        mNameTextView = mNavigationView.getHeaderView(0).findViewById(R.id.menu_name);
        mEmailTextView = mNavigationView.getHeaderView(0).findViewById(R.id.menu_email);
        mSelectedAffiliateTextView = mNavigationView.getHeaderView(0).findViewById(R.id.menu_selected_affiliate);

        //Setup the Toggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,  R.string.drawer_close) {

            //Called when a drawer's position changes.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            //Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                // Each time the drawer settles open the user is fetched again, unless a fetch is
                // still running.
                refreshUserNameAndEmailFromServer();
            }

            //Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View v) { }

            //Called when the drawer motion state changes.
            @Override
            public void onDrawerStateChanged(int newState) {}
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toggle's indicator to the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // Home is checked at start; later changes come from onBackStackChanged.
        mNavigationView.getMenu().findItem(R.id.drawer_home).setChecked(true);

        Bundle bundle = getIntent().getExtras();
        boolean isFromLogin = false;
        // Affiliates in the intent are read only together with the login flag; without the flag
        // they are ignored.
        if (bundle != null && bundle.containsKey(GO_TO_AFFILIATES_FROM_LOGIN_EXTRA)) {
            isFromLogin = bundle.getBoolean(GO_TO_AFFILIATES_FROM_LOGIN_EXTRA);
            if (bundle.containsKey(AFFILIATES_EXTRA)) {
                mAffiliates = bundle.getParcelableArrayList(AFFILIATES_EXTRA);
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Home is committed without a back-stack entry, so it is the base that popping returns to.
        fragmentTransaction.replace(R.id.content_frame, new HomeFragment(), kHomeFragmentTag);
        fragmentTransaction.commit();

        if (isFromLogin) {
            Fragment fragment = new SelectAffiliateFragment();
            Bundle fragmentBundle = new Bundle();
            if (mAffiliates != null) {
                fragmentBundle.putParcelableArrayList(AFFILIATES_EXTRA, new ArrayList<>(mAffiliates));
            }
            fragmentBundle.putBoolean(GO_TO_AFFILIATES_FROM_LOGIN_EXTRA, true);
            fragment.setArguments(fragmentBundle);
            // Removes the top back-stack entry, if any, before affiliate selection is pushed; with
            // an empty stack the pop does nothing.
            fragmentManager.popBackStack();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, kSelectAffiliateFragmentTag);
            // Pushed onto the back stack, so Back leaves affiliate selection and shows home.
            fragmentTransaction.addToBackStack(kSelectAffiliateFragmentTag);
            fragmentTransaction.commit();
        } else {
            // Only the non-login path fetches branches here; loadBranches is public and is also
            // run again after a token renewal.
            loadBranches();
            // A tapped push notice hands its id on: the notice list opens with that notice.
            if (bundle != null && bundle.containsKey(NOTIFICATION_ID_EXTRA)) {
                // setFragment pushes the notice list onto the back stack, so Back from it returns
                // to home.
                setFragment(NotificationsFragment.newInstance(Integer.parseInt(String.valueOf(bundle.get(NOTIFICATION_ID_EXTRA)))), kNotificationsTag);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of configuration changes so its indicator is redrawn for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Lets fragments open another screen: hides the keyboard, replaces the content frame and
     * pushes an entry named by the tag, so Back returns to the previous fragment. Unlike navigate
     * it pops nothing first, so repeated calls stack entries.
     */
    public void setFragment(Fragment fragment, String tag) {
        KeyboardUtil.hideKeyboard(this);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the app-bar home button goes to the toggle, which opens or closes the drawer; other
        // items take the default handling.
        if (item.getItemId() == android.R.id.home) {
            return mDrawerToggle.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Set item in checked state
        item.setChecked(true);
        //Set action to perform
        final int navItemId = item.getItemId();

        //Close drawer
        mDrawerLayout.closeDrawer(Gravity.START);

        // Launch selected fragment
        // NOTE: By delaying, we allow the drawer close animation to finish.
        // We don't use postAtFrontOfQueue here because otherwise
        // we might see the fragment GUI earlier than the animation
        // because the layout change of the activity generates an elevated priority runnable
        // that would cause the fragment change to occur before the drawer close animation completion
        mDrawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(navItemId);
            }
        }, 350);

        // Returning true keeps the tapped item shown as selected.
        return true;
    }

    private void updateSelectedAffiliate() {
        // With no session the header label keeps its previous text.
        if (SessionHelper.getSession(this) != null) {
            int affiliateId = SessionHelper.getSession(this).getAffiliateId();
            Log.i(TAG,"Selected Affiliate: " + affiliateId);
            // The affiliate id is formatted into the affiliate_name string, so an id of 42 fills
            // that string's placeholder with 42.
            mSelectedAffiliateTextView.setText(getString(R.string.affiliate_name, affiliateId));
        }
    }

    /**
     * Launch selected fragment.
     *
     * @param id Selected navigation item id
     */
    private void navigate(int id) {
        // Choosing the screen already shown is a no-op, so its fragment and state are kept.
        if (getCurrentFragmentId() == id) {
            return;
        }
        // tag and fragmentMain stay empty and null for items that start an activity, open a dialog
        // or do nothing, which skips the commit at the end.
        String tag = "";
        Fragment fragmentMain = null;
        switch (id) {
            case R.id.drawer_home:
                fragmentMain = new HomeFragment();
                tag = kHomeFragmentTag;
                break;
            case R.id.drawer_settlements:
                // With exactly one branch, its activity opens directly with that branch's uid and
                // nothing is committed here; otherwise the settlements fragment replaces the
                // frame.
                if (hasOneBranch()) {
                    AffiliateBranch branch = mBranches.get(0);
                    Intent intent = new Intent(MainActivity.this, SettlementsActivity.class);
                    intent.putExtra("BRANCH_ID_EXTRA", branch.getUid());
                    startActivity(intent);
                } else {
                    fragmentMain = new SettlementsFragment();
                    tag = kSettlementsFragmentTag;
                }
                break;
            case R.id.drawer_unsettled_transactions:
                // Same rule as settlements: one branch opens the transactions activity for it, any
                // other count shows the fragment.
                if (hasOneBranch()) {
                    AffiliateBranch branch = mBranches.get(0);
                    Intent intent = new Intent(MainActivity.this, UnsettledTransactionsActivity.class);
                    intent.putExtra("BRANCH_ID_EXTRA", branch.getUid());
                    startActivity(intent);
                } else {
                    fragmentMain = new UnsettledTransactionsFragment();
                    tag = kUnsettledTransactionsFragmentTag;
                }
                break;
            case R.id.drawer_notifications:
                fragmentMain = new NotificationsFragment();
                tag = kNotificationsTag;
                break;
            case R.id.drawer_select_affiliate:
                fragmentMain = new SelectAffiliateFragment();
                Bundle fragmentBundle = new Bundle();
                // The cached affiliates are copied into the arguments only when a list exists.
                if (mAffiliates != null) {
                    fragmentBundle.putParcelableArrayList(AFFILIATES_EXTRA, new ArrayList<>(mAffiliates));
                    fragmentMain.setArguments(fragmentBundle);
                }
                fragmentBundle.putBoolean(GO_TO_AFFILIATES_FROM_LOGIN_EXTRA, false);
                tag = kSelectAffiliateFragmentTag;
                break;
            case R.id.drawer_account:
                fragmentMain = new AccountFragment();
                tag = kAccountFragmentTag;
                break;
            case R.id.drawer_qr_code_charge:
                fragmentMain = EnterQRParamsFragment.newInstance();
                tag = kQRChargeFragmentTag;
                break;
            case R.id.drawer_received_qr_payments:
                // With exactly one branch the received-payments activity opens for it; otherwise
                // the fragment is shown.
                if (hasOneBranch()) {
                    //If there's only branch, start list there.
                    AffiliateBranch branch = mBranches.get(0);
                    Intent intent = new Intent(this, ReceivedQRPaymentsActivity.class);
                    intent.putExtra("BRANCH_ID_EXTRA", branch.getUid());
                    startActivity(intent);
                } else {
                    fragmentMain = ReceivedQRPaymentsFragment.newInstance();
                    tag = kReceivedQRPaymentsFragmentTag;
                }
                break;
            case R.id.drawer_confirm_qr_payment:
                if (hasOneBranch()) {
                    //If there's only branch, start list there.
                    AffiliateBranch branch = mBranches.get(0);
                    Intent intent = new Intent(this, ConfirmQRPaymentListActivity.class);
                    intent.putExtra("BRANCH_ID_EXTRA", branch.getUid());
                    // Unlike the other branch activities, this one also gets the branch's name or
                    // address.
                    intent.putExtra("BRANCH_NAME_EXTRA", branch.getNameOrAddress());
                    startActivity(intent);
                } else {
                    fragmentMain = ConfirmQRPaymentFragment.newInstance();
                    tag = kConfirmQRPaymentFragmentTag;
                }
                break;
            case R.id.drawer_settings:
                fragmentMain = SettingsFragment.newInstance();
                tag = kSettingsFragmentTag;
                break;
            case R.id.drawer_whatsapp: {
                PackageManager pm = getPackageManager();
                try {
                    // The help message includes the selected affiliate id; it is URL-encoded into
                    // the text parameter and the support number from resources goes in phone.
                    String text = getString(R.string.whatsapp_help_default_message, SessionHelper.getSelectedAffiliateId(this));
                    String encoded_message = URLEncoder.encode(text, "UTF-8");
                    String url = "https://api.whatsapp.com/send?phone=" + getString(R.string.sac_whatsapp) + "&text=" + encoded_message;
                    Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                    // Restricting the intent to one package means resolveActivity finds a handler
                    // only if that app is installed; when it is not, an error is shown instead.
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.setData(Uri.parse(url));
                    if (whatsappIntent.resolveActivity(pm) != null) {
                        //An activity handling WhatsApp is installed and should be started.
                        startActivity(whatsappIntent);
                    } else {
                        showError(getString(R.string.signup_no_whatsapp_error));
                    }
                } catch (UnsupportedEncodingException e) {
                    showError(getString(R.string.whatsapp_open_error));
                    e.printStackTrace();
                }

            }
            break;
            case R.id.drawer_exit:
                // Logout only opens a confirmation dialog; fragmentMain stays null, so nothing is
                // committed below.
                showLogoutConfirmation();
                tag = kExitFragmentTag;
                break;
            default:
                break;
        }

        if (fragmentMain != null) {
            //Clear current backstack to refresh view
            FragmentManager fragmentManager = getFragmentManager();
            // popBackStack removes only the top entry, and choosing home ends here, leaving
            // whatever lies under that entry on screen.
            fragmentManager.popBackStack();
            //Popping the backstack already shows home.
            // If trying to replace home, the default transition will displays leggy.
            //Therefore, if not navigating to home, we replace fragment
            if (id != R.id.drawer_home) {
                // The new screen is pushed with its tag as entry name, so getCurrentFragmentId can
                // identify it and Back pops it off.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragmentMain, tag);
                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commit();
            }
        }
    }

    private int getCurrentFragmentId() {
        // Maps the tag of the fragment in the content frame to its drawer item id, returning 0 for
        // tags not listed. A fragment with a tag must be in the frame, since switching on a null
        // String throws.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        switch (fragment.getTag()) {
            case kUnsettledTransactionsFragmentTag:
                return R.id.drawer_unsettled_transactions;
            case kSettlementsFragmentTag:
                return R.id.drawer_settlements;
            case kAccountFragmentTag:
                return R.id.drawer_account;
            case kQRChargeFragmentTag:
                return R.id.drawer_qr_code_charge;
            case kReceivedQRPaymentsFragmentTag:
                return R.id.drawer_received_qr_payments;
            case kConfirmQRPaymentFragmentTag:
                return R.id.drawer_confirm_qr_payment;
            case kSettingsFragmentTag:
                return R.id.drawer_settings;
            case kHomeFragmentTag:
                return R.id.drawer_home;
            case kNotificationsTag:
                return R.id.drawer_notifications;
            case kSelectAffiliateFragmentTag:
                return R.id.drawer_select_affiliate;
            case kExitFragmentTag:
                return R.id.drawer_exit;
            default:
                return 0;
        }
    }

    public boolean hasOneBranch() {
        // True only for exactly one branch; false while branches are unloaded and when there are
        // zero or several.
        return mBranches != null && mBranches.size() == 1;
    }

    public void loadBranches() {
        Log.i(TAG, "loadBranches");
        // Each call makes a new task and replaces the field; the result reaches mBranches on the
        // main thread in onPostExecute.
        mGetBranchesTask = new GetBranchesTask();
        mGetBranchesTask.execute((Void) null);
    }

    public List<AffiliateBranch> getBranches() {
        // Null before the first successful load.
        return mBranches;
    }

    private void showError(String error) {
        HudUtils.showError(this, error);
    }

    @Override
    public void onBackStackChanged() {
        int id = getCurrentFragmentId();
        //Some fragments are not registered in getCurrentFragmentId()
        if (id != 0) {
            // Keeps the drawer in step when Back changes the shown fragment, so Back from
            // settlements checks home again.
            mNavigationView.getMenu().findItem(id).setChecked(true);
        }
    }

    private void showLogoutConfirmation() {
        final CustomDialog dialog = new CustomDialog();
        dialog.showDialog(this,
                getString(R.string.logout_message),
                getString(R.string.drawer_exit),
                "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before logout begins.
                        dialog.dismissDialog();
                        Log.i(TAG, "Logout");
                        // The push token is deleted first, since it needs the session that logout
                        // clears. The user is logged out whatever the result.
                        new TokenSessionManager(MainActivity.this).deletePushToken(MainActivity.this, new TokenSessionManager.DeletePushTokenCallback() {
                            @Override
                            public void pushTokenDeleted() {
                                SessionHelper.logoutUser(MainActivity.this);
                            }

                            @Override
                            public void pushTokenDeleteFailed(String answer) {
                                SessionHelper.logoutUser(MainActivity.this);
                            }
                        });
                    }
                },
                null, true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it pop fragments or
        // finish the activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    public void openSlidingMenu() {
        // Opens the drawer from the start edge, as a swipe or the toggle would.
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private void updateNotificationsBadge(int count){
        // The notifications item's action view is a TextView used as a badge.
        TextView notifications = (TextView) mNavigationView.getMenu().findItem(R.id.drawer_notifications).getActionView();
        notifications.setText(count + "");
        // A count of 0 hides the badge while INVISIBLE keeps its space; a count of 3 shows "3".
        notifications.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void refreshUserNameAndEmailFromServer() {
        // While a fetch runs, new drawer openings return here, so at most one user request is in
        // flight at a time.
        if (mGetUserTask != null) {
            return;
        }

        mGetUserTask = new GetUserTask();
        mGetUserTask.execute((Void) null);
    }

    /**
     * Fetches the current user off the main thread; any exception is caught and kept, and
     * onPostExecute then either shows the data, renews the token or logs the error.
     */
    private class GetUserTask extends AsyncTask<Void, Void, User> {

        private Exception exception;
        private String exceptionMessage;
        /**
         * Built on the main thread when the task is constructed, with the application context.
         */
        private final ServerUtils serverUtils = new ServerUtils(getApplicationContext());

        @Override
        protected User doInBackground(Void... params) {
            try {
                return serverUtils.getUser();
            } catch (Exception e) {
                this.exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(User result) {
            // Cleared first so a new fetch can start, including the one run after a token renewal.
            mGetUserTask = null;

            if (this.exception == null) {
                if (result != null) {
                    userInfoNeedsRefresh = false;
                    mNameTextView.setText(result.getFullName());
                    mEmailTextView.setText(result.getEmail());
                    // Replaces the affiliates from login with the server's list, which the
                    // select-affiliate item passes on.
                    mAffiliates = result.getAffiliates();
                    updateSelectedAffiliate();
                    updateNotificationsBadge(result.getUnreadMessagesCount());
                    Log.i(TAG, "Update unread: " + result.getUnreadMessagesCount());
                    // The unread count goes both to the drawer badge and to the count stored
                    // through SessionHelper.
                    SessionHelper.updateNotificationMessagesUnreadCount(MainActivity.this, result.getUnreadMessagesCount());
                } else {
                    Log.e(TAG, "Error getting user");
                }
            } else {
                // An expired token starts a renewal, and a successful renewal fetches the user
                // again; any other failure is only logged, leaving the header as it was.
                if (this.exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager sessionManager = new TokenSessionManager(MainActivity.this);
                    sessionManager.updateToken(MainActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            refreshUserNameAndEmailFromServer();
                        }

                        @Override
                        public void tokenUpdateFailed(String message) {
                            Log.e(TAG, "Error updating token");
                        }
                    });
                } else {
                    Log.e(TAG, "GetUser Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation also clears the field; otherwise the guard in
            // refreshUserNameAndEmailFromServer would block every later fetch.
            mGetUserTask = null;
        }
    }

    /**
     * Fetches the affiliate's branches off the main thread in the same way as GetUserTask, except
     * that failures are shown to the user.
     */
    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch>> {

        private Exception exception;
        private String exceptionMessage;
        /**
         * Built with the activity as context, on the main thread when the task is constructed.
         */
        private final ServerUtils serverUtils = new ServerUtils(MainActivity.this);

        @Override
        protected List<AffiliateBranch> doInBackground(Void... params) {
            try {
                return serverUtils.getAffiliateBranches();
            } catch (Exception e) {
                this.exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AffiliateBranch> result) {
            // Cleared first, as in GetUserTask, before the result is examined.
            mGetBranchesTask = null;

            if (exception == null) {
                if (result != null) {
                    mBranches = result;
                    if (mBranches.size() == 1) {
                        // A single branch is also saved as the selected branch in the session,
                        // matching navigate, which opens that branch's screens directly.
                        SessionHelper.updateSelectedBranchId(MainActivity.this, mBranches.get(0).getUid());
                    }
                } else {
                    Log.e(TAG, "Error getting branches");
                }
            } else {
                // An expired token starts a renewal and reloads the branches on success; a failed
                // renewal shows its message.
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager sessionManager = new TokenSessionManager(MainActivity.this);
                    sessionManager.updateToken(MainActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadBranches();
                        }

                        @Override
                        public void tokenUpdateFailed(String message) {
                            showError(message);
                        }
                    });
                } else {
                    // Other failures show the exception message and log it; mBranches keeps its
                    // previous value.
                    showError(exceptionMessage);
                    Log.e(TAG, "GetBranches Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetBranchesTask = null;
            // Cancellation shows the generic branch error, unlike GetUserTask, whose cancellation
            // is silent.
            showError(getResources().getString(R.string.get_branches_error));
        }
    }
}
