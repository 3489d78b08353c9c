/*
 * Shows a list of affiliates passed in the fragment's arguments and lets the user pick one as the
 * current selection. When the view is created, it reads the affiliate list and a from-login flag
 * from the arguments bundle. It wires the menu button to the host's sliding menu and binds the
 * list through the inner adapter. Tapping a row saves the affiliate's uid and name to the session,
 * resets branch, default product and checkout ids to -1, asks the activity to load branches and
 * pops the back stack. onResume re-reads the flag and refreshes the menu button's visibility and
 * unread-messages badge.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.select_affiliate;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.Affiliate;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectAffiliateFragment extends Fragment {

    public static final String TAG = "select_affiliate_tag";

    //region Variables

    private List<Affiliate> mAffiliates;

    //endregion

    //region UI Variables

    private AffiliatesAdapter mAdapter;
    private ListView mListView;
    /**
     * Set in onAttach, which runs before onCreateView, so it is already available when setupView
     * builds the adapter and when the session is updated.
     */
    private Activity mActivity;
    private CustomMenuButton mCustomMenuButton;

    //endregion

    //region Fragment Constants

    boolean fromLogin = false;

    //endregion

    

    // Required empty public constructor
    public SelectAffiliateFragment() {
    }

    /**
     * No arguments are set here. Without AFFILIATES_EXTRA and FROM_LOGIN_EXTRA supplied through
     * setArguments, the list gets no adapter and the menu button stays visible.
     */
    public static SelectAffiliateFragment newInstance() {
        SelectAffiliateFragment fragment = new SelectAffiliateFragment();
        return fragment;
    }

    //region Android lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_affiliate, container, false);
        Log.i(TAG, "onCreateView");

        setupView(view);
        return view;
    }

    private void setupView(View view) {
        Log.i(TAG, "setupView");

        // Check if we're getting affiliates
        Bundle bundle = getArguments();
        // With no bundle, mAffiliates stays null and fromLogin keeps its default of false.
        if (bundle != null) {
            if (bundle.containsKey("AFFILIATES_EXTRA")) {
                mAffiliates = bundle.getParcelableArrayList("AFFILIATES_EXTRA");
            }
            if (bundle.containsKey("FROM_LOGIN_EXTRA")) {
                fromLogin = bundle.getBoolean("FROM_LOGIN_EXTRA");
            }
        }

        mListView = view.findViewById(R.id.select_affiliate_listview);
        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);

        //region MenuButton

        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        // The click casts mActivity to MainActivity, so the host activity must be a MainActivity
        // or the tap throws a ClassCastException.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });

        // Hide the menu button when coming from login, show it otherwise
        if (fromLogin) {
            Log.i(TAG, "From login");
            // INVISIBLE keeps the button's layout space. onResume later uses GONE for the same
            // case, so the space collapses once the fragment resumes.
            mCustomMenuButton.setVisibility(View.INVISIBLE);
        } else {
            Log.i(TAG, "NOT from login");
            mCustomMenuButton.setVisibility(View.VISIBLE);
        }

        //endregion

        //region List

        if (mAffiliates != null && mAffiliates.size() > 0) {
            // The adapter and click listener are attached only for a non-empty list. A null or
            // empty list leaves the ListView with no adapter and no click handling.
            mAdapter = new AffiliatesAdapter(mActivity, mAffiliates);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    // The position indexes the same list the adapter displays, so the tapped row
                    // and the selected affiliate always match.
                    Affiliate selectedAffiliate = mAffiliates.get(position);

                    SessionHelper.updateSelectedAffiliateId(getActivity(),selectedAffiliate.getUid());

                    SessionHelper.updateSelectedAffiliateName(getActivity(), selectedAffiliate.getName());

                    // These three ids are cleared to -1 whenever a new affiliate is chosen.
                    SessionHelper.updateSelectedBranchId(mActivity, -1);
                    SessionHelper.updateSelectedDefaultProductId(mActivity, -1);
                    SessionHelper.updateSelectedCheckoutId(mActivity, -1);

                    ((MainActivity) getActivity()).loadBranches();

                    // All session writes and the loadBranches call happen before the fragment
                    // removes itself from the back stack.
                    getFragmentManager().popBackStack();
                }
            });
        }

        //endregion
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if there's a fromLogin parameter
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("FROM_LOGIN_EXTRA")) {
                fromLogin = bundle.getBoolean("FROM_LOGIN_EXTRA");
            }
        }

        // Hide the menu button when coming from login, show it otherwise
        if (fromLogin) {
            // Unlike setupView, this uses GONE, so the hidden button takes no layout space.
            mCustomMenuButton.setVisibility(View.GONE);
        } else {
            mCustomMenuButton.setVisibility(View.VISIBLE);
        }

        // Any non-zero count shows the badge. For example, 3 unread gives true and 0 gives false.
        boolean hasUnreadMessages = (SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
        mCustomMenuButton.setBadgeVisibility(hasUnreadMessages);
    }

    //endregion

    //region Affiliates Adapter class

    public class AffiliatesAdapter extends BaseAdapter {

        private List<Affiliate> affiliates;
        private Context context;

        public AffiliatesAdapter(Context context, List<Affiliate> affiliates) {
            this.context = context;
            this.affiliates = affiliates;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click handler looks rows up by position, so nothing here
            // depends on the id.
            return 0;
        }

        @Override
        public int getCount() {
            return affiliates.size();
        }

        @Override
        public Object getItem(int position) {
            return affiliates.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused and only inflated when convertView is null. All three text
            // fields are rewritten on every call, so a reused row never shows stale data.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater
                        .from(context);
                view = inflater.inflate(R.layout.list_item_affiliate, parent, false);
            }

            Affiliate affiliate = affiliates.get(position);

            TextView idTextView = view.findViewById(R.id.affiliate_item_id);
            // Uses the outer fragment's getString to put the uid into the affiliate_id format
            // resource, which requires the fragment to be attached.
            idTextView.setText(getString(R.string.affiliate_id, affiliate.getUid()));

            TextView nameTextView = view.findViewById(R.id.affiliate_item_name);
            nameTextView.setText(affiliate.getName());

            TextView businessNameTextView = view.findViewById(R.id.affiliate_item_business_name);
            businessNameTextView.setText(affiliate.getBusinessName());

            return view;
        }
    }

    //endregion
}
