/*
 * Displays a QR code that arrives as Base64 image text in the fragment arguments. onCreateView
 * inflates the layout and binds the views, so onViewCreated can then decode the text into a bitmap
 * and hide the progress indicator, or show an error when the argument is absent. The menu button
 * opens the sliding menu of a MainActivity host, and the continue button leaves by popping the
 * back stack. The activity stored in onAttach is the context for the progress and error calls.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.qrcharges;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class DisplayQRFragment extends Fragment {
    public static final String TAG = "GenerateQRFragment";
    /**
     * Argument key whose value must be the Base64 text of an encoded image.
     */
    public static final String QR_CODE_IMAGE = "qrCodeImage";
    // UI references.
    private ImageView imageViewQrCode;
    private View mProgressView;
    private View mContainerView;
    private CustomMenuButton mCustomMenuButton;
    // activity
    private Activity mActivity;
    private Button continueButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_qr_display, container, false);
        // Views are bound here because onViewCreated, which runs afterwards, reads imageViewQrCode
        // and the progress views.
        setupView(view);
        return view;
    }

    private void setupView(final View view) {
        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.scan_qr_container);
        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                // With any other host activity the tap does nothing.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openSlidingMenu();
                }
            }
        });
        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inclusive pop also removes the entry named qr_charge_tag, returning to the
                // screen shown before that transaction was added.
                getActivity().getFragmentManager().popBackStackImmediate("qr_charge_tag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        imageViewQrCode = view.findViewById(R.id.image_qr_view);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No arguments at all and arguments without the key both take the error path, which also
        // hides the progress view.
        if (getArguments() != null && getArguments().containsKey(QR_CODE_IMAGE)) {
            setupQrCode(getArguments().getString(QR_CODE_IMAGE));
        } else {
            showError(getString(R.string.qr_get_error));
        }
    }

    private void setupQrCode(final String qrCode) {
        final byte[] encodeByte = Base64.decode(qrCode, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image, so the view is
        // left empty.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        imageViewQrCode.setImageBitmap(bitmap);
        showProgress(false);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Recomputed on every resume, so an unread count of 3 shows the badge and 0 hides it.
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
        }
    }

    private void showError(final String error) {
        showProgress(false);
        // mActivity, set in onAttach, supplies the context for the error display.
        HudUtils.showError(mActivity, error);
    }

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

}
