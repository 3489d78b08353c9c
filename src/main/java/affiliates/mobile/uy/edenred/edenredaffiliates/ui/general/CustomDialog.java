/*
 * Builds and shows a dialog without a title bar, with a message and up to two buttons, and keeps
 * it in a field so dismissDialog can close it later. The confirm button appears only when it has
 * text; otherwise the cancel button stands alone. Errors while showing are logged rather than
 * thrown.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.general;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog {

    private Dialog dialog = null;

    public void showDialog(Activity activity, String dialogText, String confirmButtonText, String cancelButtonText,
                            View.OnClickListener confirmOnClickListener, View.OnClickListener cancelOnClickListener, boolean isCancelable) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        // This later call decides: isCancelable sets whether back and outside touches close the
        // dialog.
        dialog.setCancelable(isCancelable);

        // Copied from the window's attributes and applied after show, so the shown window wraps
        // its content in both directions.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView dialogTextView = dialog.findViewById(R.id.dialog_text);
        dialogTextView.setText(dialogText);

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        if (cancelOnClickListener != null) {
            cancelButton.setOnClickListener(cancelOnClickListener);
        } else {
            // With no cancel listener the button only dismisses; a listener that is given replaces
            // this, so it must dismiss the dialog itself if that is wanted.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        // Null or empty text keeps the label from the layout.
        if (cancelButtonText != null && !cancelButtonText.equals("")) {
            cancelButton.setText(cancelButtonText);
        }

        Button confirmButton = dialog.findViewById(R.id.confirm_button);
        if (confirmButtonText != null && !confirmButtonText.equals("")) {
            confirmButton.setText(confirmButtonText);
            confirmButton.setOnClickListener(confirmOnClickListener);
        } else {
            // In this case confirmOnClickListener is not used, the divider is removed too, and the
            // lone cancel button takes the accent color.
            confirmButton.setVisibility(View.GONE);
            dialog.findViewById(R.id.button_divider).setVisibility(View.GONE);
            cancelButton.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        }

        // show can throw when the activity's window is gone; the error is logged and the
        // wrap-content size is then not applied.
        try {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception err) {
            Log.e("WarningAlert", "Error: could not show dialog");
        }
    }

    /**
     * Needs a prior showDialog call, since only showDialog sets the dialog field.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }
}
