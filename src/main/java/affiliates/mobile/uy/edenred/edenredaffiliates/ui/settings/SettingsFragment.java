/*
 * Builds the settings screen where the user picks a branch, a default product and a checkout (QR
 * code), then stores the three ids through SessionHelper. Branches and products are fetched in
 * parallel by background tasks when the view is created, and each list goes into a spinner headed
 * by a "(Seleccione)" row whose id is -1. Whenever the branch or product selection changes, the
 * checkout spinner is emptied, and if both ids are real a QR-code task fetches checkouts for that
 * pair. Each task clears its own field when it finishes. An expired token is refreshed and the
 * same load is retried, and any other failure is shown as an error. Saving reads the three spinner
 * positions, writes them to the session and pops the fragment off the back stack.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.settings;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateBranch;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateProduct;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.ProductQrCodes;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    /**
     * Log tag for every error this class logs.
     */
    public static final String TAG = "settings_tag";

    // UI references.
    private View mProgressView;
    /**
     * Holds the save button view and is passed with mProgressView to HudUtils.showProgress.
     */
    private View mContainerView;
    private CustomMenuButton mCustomMenuButton;
    private Spinner spinnerBranch;
    private Spinner spinnerDefaultProduct;
    private Spinner spinnerCheckout;
    /**
     * Set in onAttach; stays null before that, and the load methods do nothing while it is null.
     */
    private Activity mActivity;

    /**
     * Each of these lists is rebuilt on every setup call, with the -1 placeholder always at index
     * 0.
     */
    private List<AffiliateBranch> mBranches;
    private List<AffiliateProduct> mProducts;
    private List<ProductQrCodes> mCheckouts;

    /**
     * -1 means no real choice, either because nothing has been picked yet or because the
     * placeholder row is selected.
     */
    private int selectedBranchId;
    private int selectedProductId;
    private int selectedCheckoutId;
    /**
     * Reset to null together with selectedCheckoutId by cleanCheckoutSpinner.
     */
    private ProductQrCodes selectedCheckout;

    /**
     * Non-null only while a request is pending. loadBranches and loadProducts use this to skip
     * starting a duplicate, and onCancelled uses it to tell a current request from a replaced one.
     */
    private GetBranchesTask mGetBranchesTask;
    private GetProductsTask mGetProductsTask;
    private GetQrCodesTask mGetQrCodesTask;

    //Adapters
    private AffiliateBranchAdapter adapterBranch;
    private ProductAdapter adapterProduct;
    private CheckoutAdapter adapterCheckout;


    /**
     * Sets no arguments; the screen reads its stored choices from SessionHelper instead.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Reset before the listeners run, so a QR load waits until both real ids have come through
        // spinner selections.
        selectedBranchId = -1;
        selectedProductId = -1;
        selectedCheckoutId = -1;

        setupView(mainView);

        // The two requests run independently, and either one may finish first.
        loadBranches();
        loadProducts();
        if(selectedBranchId != -1 && selectedProductId != -1) {
            loadQrCodes();
        }
        return mainView;
    }

    @Override
    public void onDestroyView() {
        // Requests still running are cancelled with the view they would fill; a recreated view
        // loads again.
        if (mGetBranchesTask != null) {
            mGetBranchesTask.cancel(true);
            mGetBranchesTask = null;
        }
        if (mGetProductsTask != null) {
            mGetProductsTask.cancel(true);
            mGetProductsTask = null;
        }
        if (mGetQrCodesTask != null) {
            mGetQrCodesTask.cancel(true);
            mGetQrCodesTask = null;
        }
        super.onDestroyView();
    }

    private void setupView(View mainView) {

        mProgressView = mainView.findViewById(R.id.progress);
        mContainerView = mainView.findViewById(R.id.save_button);

        //setup custom menu button
        mCustomMenuButton = mainView.findViewById(R.id.custom_menu_button);
        // The cast requires the host activity to be a MainActivity, otherwise the click throws
        // ClassCastException.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });

        spinnerBranch = mainView.findViewById(R.id.spinner_branch_number);
        spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The checkout list belongs to one branch and product pair, so any change to
                // either one drops the current checkouts first.
                cleanCheckoutSpinner();
                // The placeholder row has uid -1, so picking it never starts a QR request.
                selectedBranchId = adapterBranch.getItem(position).getUid();
                if(selectedBranchId != -1 && selectedProductId != -1) {
                    loadQrCodes();
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        spinnerDefaultProduct = mainView.findViewById(R.id.spinner_default_product);
        spinnerDefaultProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cleanCheckoutSpinner();
                // Same rule as the branch listener, since the placeholder product id is -1.
                selectedProductId = adapterProduct.getItem(position).getProductId();
                if(selectedBranchId != -1 && selectedProductId != -1) {
                    loadQrCodes();
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        spinnerCheckout = mainView.findViewById(R.id.spinner_checkout);
        spinnerCheckout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the choice; nothing is fetched from a checkout selection.
                selectedCheckoutId = adapterCheckout.getItem(position).getCheckoutId();
                selectedCheckout = adapterCheckout.getItem(position);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        Button saveBtn = mainView.findViewById(R.id.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Values come from the current spinner positions, not from the selected* fields. A
                // placeholder row saves -1, which the setup methods treat as "nothing stored". A
                // spinner whose list did not load, or that shows no row, has nothing to save.
                if (spinnerBranch.getSelectedItemPosition() < 0 || spinnerDefaultProduct.getSelectedItemPosition() < 0
                        || spinnerCheckout.getSelectedItemPosition() < 0) {
                    showError(getString(R.string.settings_data_missing));
                    return;
                }
                // These stored ids are the ones the setup methods read back to preselect rows the
                // next time lists load.
                SessionHelper.updateSelectedBranchId(getActivity(), adapterBranch.getItem(spinnerBranch.getSelectedItemPosition()).getUid());
                SessionHelper.updateSelectedCheckoutId(getActivity(), adapterCheckout.getItem(spinnerCheckout.getSelectedItemPosition()).getCheckoutId());
                SessionHelper.updateSelectedDefaultProductId(getActivity(), adapterProduct.getItem(spinnerDefaultProduct.getSelectedItemPosition()).getProductId());
                Toast.makeText(mActivity, getString(R.string.settings_updated), Toast.LENGTH_LONG).show();
                // Leaves the settings screen once the choices are stored.
                getFragmentManager().popBackStack();
            }
        });
    }

    private void loadBranches() {
        if(mActivity != null) {
            // A request already in flight will fill the spinner, so a second call returns without
            // starting another.
            if (mGetBranchesTask != null) {
                return;
            }
            showProgress(true);
            mGetBranchesTask = new GetBranchesTask();
            mGetBranchesTask.execute((Void) null);
        }
    }

    private void loadProducts() {
        if(mActivity != null) {
            if (mGetProductsTask != null) {
                return;
            }
            showProgress(true);
            mGetProductsTask = new GetProductsTask();
            mGetProductsTask.execute((Void) null);
        }
    }

    private void loadQrCodes() {

        // At most one QR request runs at a time; a selection change made while one is in flight
        // cancels it and asks for the new selection.
        if (mGetQrCodesTask != null) {
            mGetQrCodesTask.cancel(true);
        }

        showProgress(true);
        // The ids are copied into the task now, so selection changes made after this point do not
        // alter this request.
        mGetQrCodesTask = new GetQrCodesTask(selectedBranchId, selectedProductId);
        mGetQrCodesTask.execute((Void) null);
    }

    private void setupBranchSpinner(List<AffiliateBranch> affiliateBranches){
        if (affiliateBranches != null) {
            // Example: two server branches give a three-row list: placeholder (-1), then the two
            // branches in server order.
            mBranches = new ArrayList<>();
            AffiliateBranch elem = new AffiliateBranch(-1, "(Seleccione)");
            mBranches.add(elem);
            mBranches.addAll(affiliateBranches);
            // isEnabled returning true keeps every row selectable, including the placeholder; the
            // drop-down rows are recoloured gray.
            adapterBranch = new AffiliateBranchAdapter(getActivity(), R.layout.spinner_item, mBranches) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(getResources().getColor(R.color.colorEdenredGray3));
                    return view;
                }
            };
            this.spinnerBranch.setAdapter(adapterBranch);
            // Selects the placeholder first, so with no stored id the spinner shows
            // "(Seleccione)". That selection fires the listener with uid -1.
            this.spinnerBranch.setSelection(adapterBranch.getPosition(elem));
            if(SessionHelper.getSelectedBranchId(getActivity()) != -1){
                // The probe carries only the stored id. ArrayAdapter.getPosition finds it by list
                // equality, so the match depends on how AffiliateBranch defines equals.
                AffiliateBranch selectedElem = new AffiliateBranch(SessionHelper.getSelectedBranchId(getActivity()), null);
                this.spinnerBranch.setSelection(adapterBranch.getPosition(selectedElem));
            }
        }
    }

    private void setupProductSpinner(List<AffiliateProduct> affiliateProducts){
        if (affiliateProducts != null) {
            mProducts = new ArrayList<>();
            // Same layout as the branch list: a -1 placeholder followed by the server products.
            AffiliateProduct elem = new AffiliateProduct(-1, "(Seleccione)", null);
            mProducts.add(elem);
            mProducts.addAll(affiliateProducts);
            adapterProduct = new ProductAdapter(getActivity(), R.layout.spinner_item, mProducts) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(getResources().getColor(R.color.colorEdenredGray3));
                    return view;
                }
            };
            this.spinnerDefaultProduct.setAdapter(adapterProduct);
            this.spinnerDefaultProduct.setSelection(adapterProduct.getPosition(elem));
            if(SessionHelper.getSelectedDefaultProductId(getActivity()) != -1){
                // Same id-only probe lookup, relying on AffiliateProduct equality.
                AffiliateProduct selectedElem = new AffiliateProduct(SessionHelper.getSelectedDefaultProductId(getActivity()), null, null);
                this.spinnerDefaultProduct.setSelection(adapterProduct.getPosition(selectedElem));
            }
        }
    }

    private void setupCheckoutSpinner(List<ProductQrCodes> checkouts){
        if (checkouts != null) {
            mCheckouts = new ArrayList<>();
            // Called both with server results and with an empty list from cleanCheckoutSpinner. In
            // the empty case the spinner holds only this placeholder.
            ProductQrCodes elem = new ProductQrCodes(-1, "(Seleccione)");
            mCheckouts.add(elem);
            mCheckouts.addAll(checkouts);
            adapterCheckout = new CheckoutAdapter(getActivity(), R.layout.spinner_item, mCheckouts) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(getResources().getColor(R.color.colorEdenredGray3));
                    return view;
                }
            };
            this.spinnerCheckout.setAdapter(adapterCheckout);
            this.spinnerCheckout.setSelection(adapterCheckout.getPosition(elem));
            // Preselects the stored checkout only when it appears among the loaded rows; the
            // lookup again relies on ProductQrCodes equality.
            if(SessionHelper.getSelectedCheckoutId(getActivity()) != -1){
                ProductQrCodes selectedElem = new ProductQrCodes(SessionHelper.getSelectedCheckoutId(getActivity()), null);
                this.spinnerCheckout.setSelection(adapterCheckout.getPosition(selectedElem));
            }
        }
    }

    /**
     * Leaves the checkout spinner holding only the placeholder and clears the recorded checkout,
     * so a save before new checkouts arrive stores -1.
     */
    private void cleanCheckoutSpinner(){
        mCheckouts = new ArrayList<>();
        setupCheckoutSpinner(new ArrayList<ProductQrCodes>());

        selectedCheckoutId = -1;
        selectedCheckout = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
        }
    }

    /**
     * Loads the affiliate branches from the server in the background.
     */
    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch>> {

        /**
         * Built on the main thread when the task is constructed, using the attached activity.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;

        GetBranchesTask() {}

        @Override
        protected List<AffiliateBranch> doInBackground(Void... params) {

            // Any exception is caught and stored instead of thrown, so onPostExecute can choose
            // how to react on the main thread.
            try {
                return this.serverUtils.getAffiliateBranches();
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<AffiliateBranch> branches) {

            // Cleared before the branches below, so the retry after a token refresh is not skipped
            // by loadBranches' duplicate check.
            mGetBranchesTask = null;

            if (this.exception == null) {
                showProgress(false);
                // A null result with no exception leaves the spinner as it was and is only logged.
                if(branches != null)
                {
                    setupBranchSpinner(branches);
                }else {
                    Log.e(TAG, "Error getting branches");
                }
            } else if (this.exception instanceof ServerUtils.TokenExpiredException) {
                // Progress stays visible here. It is hidden by the retried request, or by the
                // error when the refresh fails.
                final TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadBranches();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                showProgress(false);
                showError(this.exceptionMessage);
                Log.e(TAG, "GetBranches Error: " + this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with the view: nothing is left to show on.
            if (mGetBranchesTask != this) return;
            showProgress(false);
            mGetBranchesTask = null;
            showError(getResources().getString(R.string.get_branches_error));
        }
    }

    /**
     * Loads the affiliate products from the server in the background.
     */
    private class GetProductsTask extends AsyncTask<Void, Void, List<AffiliateProduct>> {

        /**
         * Follows the same flow as GetBranchesTask: catch and store, clear the field first, then
         * show results, refresh the token and retry, or show the error.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;

        GetProductsTask() {}

        @Override
        protected List<AffiliateProduct> doInBackground(Void... params) {

            try {
                return this.serverUtils.getAffiliateProducts();
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<AffiliateProduct> products) {

            // Cleared first so the retry through loadProducts can start.
            mGetProductsTask = null;

            if (this.exception == null) {
                showProgress(false);
                if(products != null)
                {
                    setupProductSpinner(products);
                }else {
                    Log.e(TAG, "Error getting branches");
                }
            } else if (this.exception instanceof ServerUtils.TokenExpiredException) {
                final TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Retries through loadProducts, which starts a fresh task because the
                        // field was already cleared.
                        loadProducts();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                showProgress(false);
                showError(this.exceptionMessage);
                Log.e(TAG, "GetBranches Error: " + this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with the view: nothing is left to show on.
            if (mGetProductsTask != this) return;
            showProgress(false);
            mGetProductsTask = null;
            showError(getResources().getString(R.string.get_branches_error));
        }
    }

    /**
     * Loads the QR codes of the selected branch and product in the background.
     */
    private class GetQrCodesTask extends AsyncTask<Void, Void, List<ProductQrCodes>> {

        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;
        /**
         * Fixed at construction to the pair that was selected when loadQrCodes ran.
         */
        private int branchId;
        private int productId;

        GetQrCodesTask(int branchId, int productId) {
            this.branchId = branchId;
            this.productId = productId;
        }

        @Override
        protected List<ProductQrCodes> doInBackground(Void... params) {

            try {
                return this.serverUtils.getProductQrCodes(this.branchId, this.productId);
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<ProductQrCodes> qrCodes) {

            // A replaced task never reaches this point, because AsyncTask calls onCancelled
            // instead of onPostExecute for cancelled tasks.
            mGetQrCodesTask = null;

            if (this.exception == null) {
                showProgress(false);
                if(qrCodes != null)
                {
                    // Rebuilds the checkout spinner and preselects the stored checkout when one is
                    // present.
                    setupCheckoutSpinner(qrCodes);
                }else {
                    Log.e(TAG, "Error getting Product QR Codes");
                }
            } else if (this.exception instanceof ServerUtils.TokenExpiredException) {
                final TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // The retry goes through loadQrCodes, which reads the current
                        // selectedBranchId and selectedProductId rather than this task's branchId
                        // and productId.
                        loadQrCodes();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                showProgress(false);
                showError(this.exceptionMessage);
                Log.e(TAG, "GetQrCodes Error: " + this.exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Replaced by a newer request, or cancelled with the view: nothing is left to show on.
            if (mGetQrCodesTask != this) return;
            showProgress(false);
            mGetQrCodesTask = null;
            showError(getResources().getString(R.string.qr_get_error));
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // Called with true before each load and with false when a load ends or fails.
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    /**
     * Hides progress first, so callers on error paths do not need to do it themselves.
     */
    private void showError(String errorMessage) {
        showProgress(false);
        HudUtils.showError(mActivity, errorMessage);
    }

    /**
     * Keeps the same list that is passed to ArrayAdapter, so getCount and getItem read exactly the
     * rows the setup method built.
     */
    public class AffiliateBranchAdapter extends ArrayAdapter<AffiliateBranch> {

        private List<AffiliateBranch> affiliateBranches;

        public AffiliateBranchAdapter(Context context, int textViewResourceId,
                                      List<AffiliateBranch> objects) {
            super(context, textViewResourceId, objects);
            this.affiliateBranches = objects;
        }

        @Override
        public int getCount(){
            return affiliateBranches.size();
        }

        @Override
        public AffiliateBranch getItem(int position){
            return affiliateBranches.get(position);
        }

        @Override
        public long getItemId(int position){
            // Every row reports id 0, so the selection listeners look rows up by position and
            // never use the id argument.
            return 0;
        }
    }

    /**
     * Works the same way as AffiliateBranchAdapter, over the product list with its placeholder
     * first.
     */
    public class ProductAdapter extends ArrayAdapter<AffiliateProduct> {

        private List<AffiliateProduct> products;

        public ProductAdapter(Context context, int textViewResourceId,
                                      List<AffiliateProduct> objects) {
            super(context, textViewResourceId, objects);
            this.products = objects;
        }

        @Override
        public int getCount(){
            return products.size();
        }

        @Override
        public AffiliateProduct getItem(int position){
            return products.get(position);
        }

        @Override
        public long getItemId(int position){
            return 0;
        }
    }

    /**
     * Works the same way over checkouts. Once cleanCheckoutSpinner has run it holds only the
     * placeholder until a QR request succeeds.
     */
    public class CheckoutAdapter extends ArrayAdapter<ProductQrCodes> {

        private List<ProductQrCodes> checkouts;

        public CheckoutAdapter(Context context, int textViewResourceId,
                              List<ProductQrCodes> objects) {
            super(context, textViewResourceId, objects);
            this.checkouts = objects;
        }

        @Override
        public int getCount(){
            return checkouts.size();
        }

        @Override
        public ProductQrCodes getItem(int position){
            return checkouts.get(position);
        }

        @Override
        public long getItemId(int position){
            // Row ids are unused here as well; the checkout listener reads the item at the
            // selected position.
            return 0;
        }
    }
}
