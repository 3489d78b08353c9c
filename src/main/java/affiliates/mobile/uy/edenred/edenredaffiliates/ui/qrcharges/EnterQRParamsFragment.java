/*
 * Lets the user pick a branch, a product and a checkout, then opens a fragment showing the first
 * QR code image of that checkout. When the view is created, two background requests start, one for
 * branches and one for products. Each fills its spinner with a "(Seleccione)" placeholder first
 * and then preselects the id saved in the session, if there is one. Once both a branch id and a
 * product id are set, choosing either one clears the checkout spinner and starts a third request
 * for that pair. Each request is an AsyncTask held in a field that also marks it as running; an
 * expired token leads to a token refresh and a retry, and any other failure shows an error. The
 * selected ids use -1 for "no choice", and the continue button will not go on while any of them is
 * -1.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrcharges;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateBranch;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.AffiliateProduct;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.ProductQrCodes;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomDialog;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnterQRParamsFragment extends Fragment {

    /**
     * Tag for the error logs written by this fragment.
     */
    public static final String TAG = "qr_charge_tag";
    private View mProgressView;
    private View mContainerView;
    private Activity mActivity;
    /**
     * Each task field is non-null only while its request runs. It is set when the request starts
     * and cleared in onPostExecute, onCancelled or onDestroyView. The loaders read it to skip or
     * cancel a request, and onCancelled compares it with itself.
     */
    private GetBranchesTask mGetBranchesTask;
    private GetProductsTask mGetProductsTask;
    private GetQrCodesTask mGetQrCodesTask;
    private Spinner spinnerBranch;
    private Spinner spinnerDefaultProduct;
    private Spinner spinnerCheckout;
    private AffiliateBranchAdapter adapterBranch;
    private ProductAdapter adapterProduct;
    private CheckoutAdapter adapterCheckout;
    /**
     * -1 means nothing is chosen. The placeholder rows are built with -1, so choosing one puts the
     * id back to -1, and both the QR reload and the continue button test for it.
     */
    private int selectedBranchId;
    private int selectedProductId;
    private int selectedCheckoutId;
    /**
     * The checkout object behind selectedCheckoutId, whose QR code list the continue button reads.
     * cleanCheckoutSpinner sets it to null.
     */
    private ProductQrCodes selectedCheckout;
    /**
     * Spinner contents: the placeholder at index 0, then the loaded items. The same list backs the
     * matching adapter, so a spinner position indexes straight into it.
     */
    private List<AffiliateBranch> mBranches;
    private List<AffiliateProduct> mProducts;
    private List<ProductQrCodes> mCheckouts;
    private CustomMenuButton mCustomMenuButton;

    public static EnterQRParamsFragment newInstance() {
        return new EnterQRParamsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_enter_params, container, false);

        // Reset on every view creation, so a recreated view starts with no choices until its
        // spinners are filled again.
        selectedBranchId = -1;
        selectedProductId = -1;
        selectedCheckoutId = -1;

        // Spinners and their listeners must exist before the requests start, because the results
        // are put into these spinners.
        setupView(view);

        // Load all branches
        loadBranches();

        // Load all products
        loadProducts();

        // Load QR codes
        if (selectedBranchId != -1 && selectedProductId != -1) {
            loadQrCodes();
        }

        return view;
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

    private void setupView(View view) {
        mProgressView = view.findViewById(R.id.progress);
        // This is looked up by the continue button's id, so the view passed to HudUtils together
        // with the progress view is that button.
        mContainerView = view.findViewById(R.id.continue_button);

        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });

        spinnerBranch = view.findViewById(R.id.spinner_branch_number);
        // Example: with branches [placeholder(-1), 12, 15] and product 3 chosen, picking position
        // 2 sets selectedBranchId to 15 and requests the checkouts for (15, 3). Picking the
        // placeholder clears the checkouts and requests nothing.
        spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int spinnerPosition, long viewId) {
                // Clean checkout spinner
                cleanCheckoutSpinner();

                // Get selected branch
                selectedBranchId = adapterBranch.getItem(spinnerPosition).getUid();
                if (selectedBranchId != -1 && selectedProductId != -1) {
                    loadQrCodes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerDefaultProduct = view.findViewById(R.id.spinner_product);
        // Works the same way as the branch listener. A product change also empties the checkouts
        // first, so the old pair's checkouts are gone before the new ones arrive.
        spinnerDefaultProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int spinnerPosition, long viewId) {
                // Clean checkout spinner
                cleanCheckoutSpinner();

                // Get selected product
                selectedProductId = adapterProduct.getItem(spinnerPosition).getProductId();
                if (selectedBranchId != -1 && selectedProductId != -1) {
                    loadQrCodes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerCheckout = view.findViewById(R.id.spinner_checkout);
        // Stores the id and the object together. Choosing the placeholder gives id -1, which the
        // continue button rejects before it touches the object.
        spinnerCheckout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int spinnerPosition, long viewId) {

                // Get selected checkout
                selectedCheckoutId = adapterCheckout.getItem(spinnerPosition).getCheckoutId();
                selectedCheckout = adapterCheckout.getItem(spinnerPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button btnContinue = view.findViewById(R.id.continue_button);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a MainActivity host can swap in the next fragment, so the click does
                // nothing when there is another host or no host.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    try {

                        // Checking selectedCheckoutId first also covers a null selectedCheckout.
                        // Every place that sets a real checkout id also sets the object, and
                        // cleanCheckoutSpinner clears both.
                        if (selectedBranchId == -1 || selectedProductId == -1 || selectedCheckoutId == -1) {
                            // Show error
                            showError(getString(R.string.qr_data_missing));
                            return;
                        }
                        // A checkout without QR codes has none to show.
                        if (selectedCheckout.getQrCodes().isEmpty()) {
                            showError(getString(R.string.qr_get_error));
                            return;
                        }

                        // Open new fragment
                        DisplayQRFragment newFragment = new DisplayQRFragment();

                        // Pass qr data
                        Bundle bundle = new Bundle();
                        // Only the first QR code of the chosen checkout is passed on.
                        bundle.putString("qrCodeImage", selectedCheckout.getQrCodes().get(0).getImage());
                        newFragment.setArguments(bundle);

                        ((MainActivity) getActivity()).setFragment(newFragment, "GenerateQRFragment");
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid QR value", e);
                    }
                }
            }
        });
    }

    /**
     * Make call to server for getting branches
     */
    private void loadBranches() {
        // mActivity is set in onAttach, which runs before onCreateView. The inner check stops a
        // second request while one is running. The token-refresh retry gets past it only because
        // onPostExecute clears the field first.
        if (mActivity != null) {
            if (mGetBranchesTask != null) {
                return;
            }

            // Progress stays on until the task's onPostExecute or onCancelled hides it. During a
            // token refresh it stays on until the retry ends or the refresh fails.
            showProgress(true);
            mGetBranchesTask = new GetBranchesTask();
            mGetBranchesTask.execute((Void) null);
        }
    }

    /**
     * Make call to server for getting products
     */
    private void loadProducts() {
        if (mActivity != null) {
            if (mGetProductsTask != null) {
                return;
            }

            showProgress(true);
            mGetProductsTask = new GetProductsTask();
            mGetProductsTask.execute((Void) null);
        }
    }

    /**
     * Make call to server for getting checkout for products
     */
    private void loadQrCodes() {
        // A new branch or product choice cancels the QR request still running for the previous
        // one, and asks for its own.
        if (mGetQrCodesTask != null) {
            mGetQrCodesTask.cancel(true);
        }

        showProgress(true);
        // Starts at once, with no mActivity check and no skip, because each branch or product
        // change needs its own fresh result.
        mGetQrCodesTask = new GetQrCodesTask(selectedBranchId, selectedProductId);
        mGetQrCodesTask.execute((Void) null);
    }

    /**
     * This is the request to the server for getting all the branches for the affiliate
     */
    private class GetBranchesTask extends AsyncTask<Void, Void, List<AffiliateBranch>> {
        /**
         * doInBackground stores any failure here instead of throwing. onPostExecute, back on the
         * main thread, chooses its path from this value.
         */
        private Exception exception;
        /**
         * Created together with the task object, on the main thread, from the attached activity.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private String exceptionMessage;

        @Override
        protected List<AffiliateBranch> doInBackground(Void... params) {
            List<AffiliateBranch> affiliateBranches = null;
            try {
                affiliateBranches = serverUtils.getAffiliateBranches();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            return affiliateBranches;
        }

        @Override
        protected void onPostExecute(final List<AffiliateBranch> branches) {
            // Cleared before anything else, so a reload started from here, such as the
            // token-refresh retry, is not skipped by loadBranches.
            mGetBranchesTask = null;

            if (exception == null) {
                showProgress(false);

                if (branches != null) {

                    // Get branches
                    if (branches.size() > 0) {

                        // Setup spinner with the branches
                        setupBranchSpinner(branches);
                    } else {  // Display error

                        //No QR functionality enabled, show alert
                        final CustomDialog errorDialog = new CustomDialog();
                        // The dialog's second button dismisses it and pops this fragment off the
                        // back stack. The first button tries to open WhatsApp and then does the
                        // same.
                        errorDialog.showDialog(mActivity, getString(R.string.no_qr_functionality), getString(R.string.request_qr_functionality), "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        //Send whatsapp message
                                        try {

                                            PackageManager packageManager = mActivity.getPackageManager();
                                            // The phone number comes from a string resource. The
                                            // message text is formatted with the selected
                                            // affiliate id and URL-encoded as UTF-8, so it stays
                                            // one query parameter.
                                            String url = "https://api.whatsapp.com/send?phone=" + getString(R.string.sac_whatsapp) + "&text=" + URLEncoder.encode(getString(R.string.request_qr_functionality_whatsapp_text, SessionHelper.getSelectedAffiliateId(mActivity)), "UTF-8");
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            // Because the intent is limited to the WhatsApp
                                            // package, resolveActivity returns null when that app
                                            // is not installed, and the user sees an error instead
                                            // of a browser.
                                            i.setPackage("com.whatsapp");
                                            i.setData(Uri.parse(url));
                                            if (i.resolveActivity(packageManager) != null) {
                                                startActivity(i);
                                            } else {
                                                showError(getString(R.string.signup_no_whatsapp_error));
                                            }
                                            // Reached whether or not WhatsApp opened, so in both
                                            // cases the dialog closes and the screen goes back.
                                            // Only an encoding failure skips this and leaves the
                                            // dialog open.
                                            errorDialog.dismissDialog();

                                            // Go back
                                            getFragmentManager().popBackStack();

                                        } catch (UnsupportedEncodingException e) {
                                            showError(getString(R.string.whatsapp_open_error));
                                            e.printStackTrace();
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        errorDialog.dismissDialog();

                                        // Go back
                                        getFragmentManager().popBackStack();
                                    }
                                }, false
                        );
                    }
                } else {
                    // A null list with no exception is only logged. Progress is already hidden and
                    // the spinner stays without a branch list.
                    Log.e(TAG, "Error getting branches");
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {

                // Progress is left showing here. tokenUpdated starts a new task through
                // loadBranches, and only tokenUpdateFailed hides the progress.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Reload branches
                        loadBranches();
                    }

                    @Override
                    public void tokenUpdateFailed(final String errorMsg) {
                        // Hide progress
                        showProgress(false);
                        // Show error
                        showError(errorMsg);
                    }
                });
            } else {
                showProgress(false);
                // The exception's own message is both shown to the user and logged.
                showError(exceptionMessage);
                Log.e(TAG, "GetBranches Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with the view: nothing is left to show on.
            if (mGetBranchesTask != this) return;
            // Reached only while this task is still the current one. It hides progress, frees the
            // slot for a new request and reports that the branches failed to load.
            showProgress(false);
            mGetBranchesTask = null;

            showError(getResources().getString(R.string.get_branches_error));
        }
    }

    /**
     * This is the request to the server for getting all the products for the dropdown
     */
    private class GetProductsTask extends AsyncTask<Void, Void, List<AffiliateProduct>> {
        private Exception exception;
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private String exceptionMessage;

        @Override
        protected List<AffiliateProduct> doInBackground(Void... params) {
            List<AffiliateProduct> affiliateProducts = null;
            try {
                affiliateProducts = serverUtils.getAffiliateProducts();
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            return affiliateProducts;
        }

        @Override
        protected void onPostExecute(final List<AffiliateProduct> products) {
            // As with branches, the slot is cleared first so the token-refresh retry can start a
            // new request.
            mGetProductsTask = null;

            if (exception == null) {
                showProgress(false);

                // An empty product list is not treated as an error, unlike branches. The spinner
                // then holds only the placeholder, so no QR request can start.
                if (products != null) {

                    // Setup spinner for products
                    setupProductSpinner(products);

                } else {
                    Log.e(TAG, "Error getting branches");
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {

                // Same refresh-and-retry path as the branch task. The retry goes through
                // loadProducts, which shows progress again.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Reload products
                        loadProducts();
                    }

                    @Override
                    public void tokenUpdateFailed(final String errorMsg) {
                        // Hide progress
                        showProgress(false);
                        // Show error
                        showError(errorMsg);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "GetProducts Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with the view: nothing is left to show on.
            if (mGetProductsTask != this) return;
            showProgress(false);
            mGetProductsTask = null;

            // Reports the products failure only when this task is still current, for the same
            // reason as in the branch task.
            showError(getResources().getString(R.string.get_products_error));
        }
    }

    /**
     * This is the request to the server for getting all checkout for the product for affiliate branch
     */
    private class GetQrCodesTask extends AsyncTask<Void, Void, List<ProductQrCodes>> {
        private Exception exception;
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private String exceptionMessage;
        /**
         * Fixed when the task is built, so the request always uses the pair that was chosen when
         * loadQrCodes ran, even if the spinners change while it is running.
         */
        private int branchId;
        private int productId;

        GetQrCodesTask(int branchId, int productId) {
            this.branchId = branchId;
            this.productId = productId;

        }

        @Override
        protected List<ProductQrCodes> doInBackground(Void... params) {
            List<ProductQrCodes> codes = null;
            try {
                codes = serverUtils.getProductQrCodes(branchId, productId);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            return codes;
        }

        @Override
        protected void onPostExecute(final List<ProductQrCodes> products) {
            // Cleared here so a later loadQrCodes finds nothing to cancel.
            mGetQrCodesTask = null;

            if (exception == null) {
                showProgress(false);

                if (products != null) {
                    // Setup spinner for checkouts
                    setupCheckoutSpinner(products);


                } else {
                    Log.e(TAG, "Error getting Product QR Codes");
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {

                // The retry goes through loadQrCodes, so it uses selectedBranchId and
                // selectedProductId as they are when the token comes back, not this task's own
                // ids.
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Reload QR codes
                        loadQrCodes();
                    }

                    @Override
                    public void tokenUpdateFailed(final String errorMsg) {
                        // Hide progress
                        showProgress(false);
                        // Show error
                        showError(errorMsg);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "GetQrCodes Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Replaced by a newer request, or cancelled with the view: nothing is left to show on.
            if (mGetQrCodesTask != this) return;
            showProgress(false);
            mGetQrCodesTask = null;

            // Runs only when this task is still current and was cancelled. The reload in
            // loadQrCodes replaces the field first, so it never reaches here.
            showError(getResources().getString(R.string.qr_get_error));
        }
    }

    /**
     * AdapterBranch for Branch spinner
     */

    public class AffiliateBranchAdapter extends ArrayAdapter<AffiliateBranch> {

        /**
         * The same list that is passed to ArrayAdapter, so getCount and getItem read exactly the
         * rows the spinner shows.
         */
        private List<AffiliateBranch> affiliateBranches;

        public AffiliateBranchAdapter(Context context, int textViewResourceId,
                                      List<AffiliateBranch> objects) {
            super(context, textViewResourceId, objects);
            this.affiliateBranches = objects;
        }

        @Override
        public int getCount() {
            return affiliateBranches.size();
        }

        @Override
        public AffiliateBranch getItem(int position) {
            return affiliateBranches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The selection listeners use positions, never this id.
            return 0;
        }
    }

    /**
     * ProductAdapter for Product spinner
     */

    public class ProductAdapter extends ArrayAdapter<AffiliateProduct> {

        /**
         * Shares its list with ArrayAdapter, so a position picked in the spinner is an index into
         * mProducts.
         */
        private List<AffiliateProduct> products;

        public ProductAdapter(Context context, int textViewResourceId,
                              List<AffiliateProduct> objects) {
            super(context, textViewResourceId, objects);
            this.products = objects;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public AffiliateProduct getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A constant id for every row. Product ids are read from the items themselves, not
            // from here.
            return 0;
        }
    }

    /**
     * CheckoutAdapter for Checkout spinner
     */

    public class CheckoutAdapter extends ArrayAdapter<ProductQrCodes> {

        /**
         * Holds the list that mCheckouts points to when the adapter is built, with the placeholder
         * at index 0.
         */
        private List<ProductQrCodes> checkouts;

        public CheckoutAdapter(Context context, int textViewResourceId,
                               List<ProductQrCodes> objects) {
            super(context, textViewResourceId, objects);
            this.checkouts = objects;
        }

        @Override
        public int getCount() {
            return checkouts.size();
        }

        @Override
        public ProductQrCodes getItem(int position) {
            return checkouts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A constant id for every row. Checkout ids come from getCheckoutId on the item.
            return 0;
        }
    }

    /**
     * Setup spinner with all the loaded branches to choose from
     *
     * @param branches
     */
    private void setupBranchSpinner(List<AffiliateBranch> branches) {
        // A new list is built on each load so the placeholder always sits at index 0, before the
        // loaded branches.
        if (branches != null) {

            mBranches = new ArrayList<>();

            AffiliateBranch emptyBranch = new AffiliateBranch(-1, "(Seleccione)");
            mBranches.add(emptyBranch);
            mBranches.addAll(branches);

            adapterBranch =
                    new AffiliateBranchAdapter(getActivity(), R.layout.spinner_item, mBranches) {
                        @Override
                        public boolean isEnabled(int position) {
                            // Every row can be chosen, including the placeholder, which is why the
                            // selection code checks for -1.
                            return true;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView,
                                                    ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            // The cast holds because an ArrayAdapter built from a layout id alone
                            // requires that layout to be a TextView.
                            TextView tv = (TextView) view;

                            // Only the drop-down rows get this gray. The closed spinner keeps the
                            // layout's own color, because getView is not overridden.
                            tv.setTextColor(getResources().getColor(R.color.colorEdenredGray3));

                            return view;
                        }
                    };
            spinnerBranch.setAdapter(adapterBranch);

            //Select branch from session
            spinnerBranch.setSelection(adapterBranch.getPosition(emptyBranch));

            // getPosition finds the branch with the list's indexOf, so the match depends on how
            // AffiliateBranch defines equality for an object built from the id alone.
            // selectedBranchId takes the saved id at once, without waiting for a selection
            // callback.
            if (SessionHelper.getSelectedBranchId(getActivity()) != -1) {
                AffiliateBranch sessionBranch = new AffiliateBranch(SessionHelper.getSelectedBranchId(getActivity()), null);

                spinnerBranch.setSelection(adapterBranch.getPosition(sessionBranch));
                selectedBranchId = sessionBranch.getUid();
            }
        }
    }

    /**
     * Setup spinner with all the loaded products to choose from
     *
     * @param products
     */
    private void setupProductSpinner(List<AffiliateProduct> products) {
        if (products != null) {

            mProducts = new ArrayList<>();

            AffiliateProduct emptyProduct = new AffiliateProduct(-1, "(Seleccione)", null);
            mProducts.add(emptyProduct);
            mProducts.addAll(products);

            adapterProduct =
                    new ProductAdapter(getActivity(), R.layout.spinner_item, mProducts) {
                        @Override
                        public boolean isEnabled(int position) {
                            return true;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView,
                                                    ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            TextView tv = (TextView) view;

                            tv.setTextColor(getResources().getColor(R.color.colorEdenredGray3));

                            return view;
                        }
                    };
            spinnerDefaultProduct.setAdapter(adapterProduct);

            //Select product from session
            spinnerDefaultProduct.setSelection(adapterProduct.getPosition(emptyProduct));

            // Same preselection as for branches, matched against a product built from the saved id
            // alone.
            if (SessionHelper.getSelectedDefaultProductId(getActivity()) != -1) {
                AffiliateProduct sessionProduct = new AffiliateProduct(SessionHelper.getSelectedDefaultProductId(getActivity()), null, null);
                spinnerDefaultProduct.setSelection(adapterProduct.getPosition(sessionProduct));

                selectedProductId = sessionProduct.getProductId();
            }
        }
    }

    /**
     * Setup spinner with all the loaded checkouts to choose from
     *
     * @param checkouts
     */
    private void setupCheckoutSpinner(List<ProductQrCodes> checkouts) {
        // Also called by cleanCheckoutSpinner with an empty list, which leaves only the
        // placeholder and id -1.
        if (checkouts != null) {

            mCheckouts = new ArrayList<>();

            ProductQrCodes emptyCheckout = new ProductQrCodes(-1, "(Seleccione)");
            mCheckouts.add(emptyCheckout);
            mCheckouts.addAll(checkouts);

            adapterCheckout = new CheckoutAdapter(getActivity(), R.layout.spinner_item, mCheckouts) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;

                    tv.setTextColor(getResources().getColor(R.color.colorEdenredGray3));

                    return view;
                }
            };
            spinnerCheckout.setAdapter(adapterCheckout);

            //Select checkout from session
            spinnerCheckout.setSelection(adapterCheckout.getPosition(emptyCheckout));
            // Only the id is reset here, not selectedCheckout, which is why cleanCheckoutSpinner
            // clears the object itself.
            selectedCheckoutId = -1;

            // Example: loaded checkouts 7 and 9 with saved id 9 select position 2, because the
            // placeholder is at 0. A saved id of 4 matches nothing, so 7 is chosen at position 1.
            // With no saved id, the placeholder stays chosen.
            if (checkouts.size() > 0) {

                int sessionCheckoutId = SessionHelper.getSelectedCheckoutId(getActivity());
                if (sessionCheckoutId != -1) {

                    // See if the session saved checkout is one of ones loaded
                    ProductQrCodes sessionCheckout = selectedCheckoutIsOk(sessionCheckoutId);

                    if (sessionCheckout != null) {
                        spinnerCheckout.setSelection(adapterCheckout.getPosition(sessionCheckout));

                        selectedCheckoutId =
                                sessionCheckout.getCheckoutId();
                        selectedCheckout = sessionCheckout;
                    } else { // Select the first one from loaded checkouts

                        spinnerCheckout.setSelection(adapterCheckout.getPosition(checkouts.get(0)));
                        selectedCheckoutId = checkouts.get(0).getCheckoutId();
                        selectedCheckout = checkouts.get(0);
                    }
                }
            }
        }
    }

    /**
     * Check if session saved checkout is one of the loaded checkouts
     *
     * @param sessionCheckoutId
     * @return loaded checkout or null
     */
    private ProductQrCodes selectedCheckoutIsOk(int sessionCheckoutId) {
        // Scans mCheckouts, placeholder included, and returns the first checkout whose id matches.
        // The caller only asks for ids other than -1, which is the placeholder's id.
        ProductQrCodes sessionCheckout = null;

        Iterator<ProductQrCodes> iterator = mCheckouts.iterator();
        while (iterator.hasNext()) {

            ProductQrCodes checkout = iterator.next();
            if (checkout.getCheckoutId() == sessionCheckoutId) {
                sessionCheckout = checkout;
                break;
            }
        }
        return sessionCheckout;
    }

    /**
     * Clean Checkout spinner and load empty selection
     */
    private void cleanCheckoutSpinner() {
        // Runs before each branch or product change takes effect, so the old pair's checkouts do
        // not stay selectable while the new ones load.
        mCheckouts = new ArrayList<>();
        setupCheckoutSpinner(new ArrayList<ProductQrCodes>());
        selectedCheckoutId = -1;
        selectedCheckout = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for the loaders, the tasks and the dialogs, which use it as their context.
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Badge
            int unreadCount = SessionHelper.getNotificationMessagesUnreadCount(getActivity());
            // The badge shows for any nonzero unread count. It is refreshed on each resume, so
            // counts that changed elsewhere show up on return.
            mCustomMenuButton.setBadgeVisibility(unreadCount != 0);
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // The branch and product requests can run at the same time, and each one hides progress
        // when it ends. The first to finish therefore hides it while the other may still be
        // loading.
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    private void showError(String errMsg) {
        // Hides progress first, so every error path also ends the progress display.
        showProgress(false);
        HudUtils.showError(mActivity, errMsg);
    }
}
