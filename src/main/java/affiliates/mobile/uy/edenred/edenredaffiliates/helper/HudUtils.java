/*
 * Swaps a content view for a progress view with matching short fades. It also shows error text in
 * a CustomDialog whose single accept button closes it. showOfflineError passes the offline_message
 * string resource to showError.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;

public class HudUtils {

    public static void showProgress(final boolean show, final Context context, final View mContainer, final View mProgressView) {
        // With a null context the call does nothing, since the animation duration is read from the
        // context's resources.
        if (context != null) {
            // Fade between the content and the progress spinner
            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

            if (mContainer != null) {
                // Visibility is set before the fade starts and set again in onAnimationEnd, so the
                // view ends in the requested state once the animation finishes. Either view may be
                // null and is then skipped.
                mContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                mContainer.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
            }
            if (mProgressView != null) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

    public static void showError(Activity activity, String errorMessage) {
        if (activity != null) {
            final CustomDialog dialog = new CustomDialog();
            // The click listener captures the final dialog so the button dismisses the same
            // instance it belongs to. For a null activity no dialog is shown.
            dialog.showDialog(activity, errorMessage, "", activity.getResources().getString(R.string.accept), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismissDialog();
                }
            }, true);
        }
    }

    public static void showOfflineError(Activity activity) {
        showError(activity, activity.getResources().getString(R.string.offline_message));
    }
}
