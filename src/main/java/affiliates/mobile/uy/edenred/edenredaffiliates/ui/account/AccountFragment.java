/*
 * Shows the signed-in user's account details, lets the user edit email, address, phone and birth
 * date, and change the password. Creating the view wires the widgets and starts GetUserTask, whose
 * result is kept in mUser and copied into the fields. Save builds a new User from mUser's id and
 * name plus the field values and sends it with UpdateUserTask, while the password dialog starts
 * UpdateUserPasswordTask. Each task is held in its own field, which blocks a second start of the
 * same kind until onPostExecute clears it. An expired token is refreshed through
 * TokenSessionManager and the same request is then started again, with progress and errors shown
 * through HudUtils.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.ui.account;

import affiliates.mobile.uy.edenred.edenredaffiliates.R;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.DateHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.HudUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.ServerUtils;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.SessionHelper;
import affiliates.mobile.uy.edenred.edenredaffiliates.helper.Utils;
import affiliates.mobile.uy.edenred.edenredaffiliates.managers.TokenSessionManager;
import affiliates.mobile.uy.edenred.edenredaffiliates.model.User;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.general.CustomMenuButton;
import affiliates.mobile.uy.edenred.edenredaffiliates.ui.main.MainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class AccountFragment extends Fragment {

    private static final String TAG = "AccountFragment";

    /**
     * Last user loaded from the server; null until GetUserTask succeeds, and while it is null Save
     * only logs.
     */
    private User mUser;
    /**
     * Set in onAttach, which the framework calls before onCreateView, so the load started there
     * sees it; every task builds its ServerUtils with it.
     */
    private Activity mActivity;

    /**
     * Non-null while a task of that kind runs; the start methods return early when it is set, so
     * taps during a request are dropped.
     */
    private GetUserTask mGetUserTask = null;
    private UpdateUserTask mUpdateUserTask = null;
    private UpdateUserPasswordTask mUpdateUserPasswordTask = null;
    /**
     * The scroll view and the progress view are swapped by showProgress while a request runs.
     */
    private ScrollView mScrollView;
    private View mProgressView;

    // User inputs
    private EditText mNameField;
    private EditText mEmailField;
    private TextView mPasswordText;
    private EditText mAddressField;
    private EditText mPhoneNumberField;
    private TextView mBirthdateField;

    private CustomMenuButton mCustomMenuButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_account, container, false);
        setupView(fragmentView);
        loadUserFromServer();
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Tasks still running are cancelled with the view they would fill; a recreated view loads
        // the user again. While the screen only pauses they go on.
        if (mGetUserTask != null) {
            mGetUserTask.cancel(true);
            mGetUserTask = null;
        }
        if (mUpdateUserTask != null) {
            mUpdateUserTask.cancel(true);
            mUpdateUserTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The badge shows whenever the stored unread count is not zero; it is read again on every
        // resume.
        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(getActivity()) == 0 ? false : true);
    }

    private void setupView(View view) {

        mScrollView = view.findViewById(R.id.account_scrollView);
        mProgressView = view.findViewById(R.id.progress);

        // Version number
        TextView versionNumberText = view.findViewById(R.id.account_version_number);
        versionNumberText.setText("v" + "1.1.0" + " (" + 6 + ")");

        // Menu button
        mCustomMenuButton = view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {

            @Override
            public void onButtonClick() {
                // The cast requires the host to be MainActivity; any other host throws
                // ClassCastException here.
                MainActivity mainActivity = (MainActivity) mActivity;
                mainActivity.openSlidingMenu();
            }
        });

        mNameField = view.findViewById(R.id.account_username);
        // Display only: Save takes the name from mUser, not from this field.
        mNameField.setEnabled(false);

        mEmailField = view.findViewById(R.id.account_email);

        mPasswordText = view.findViewById(R.id.account_password);
        // Fixed placeholder; the real password is never loaded or shown.
        mPasswordText.setText("--------");

        ImageButton editPasswordButton = view.findViewById(R.id.account_edit_password);
        View.OnClickListener passwordButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        };
        editPasswordButton.setOnClickListener(passwordButtonListener);
        // Tapping either the icon or the placeholder text opens the same dialog.
        mPasswordText.setOnClickListener(passwordButtonListener);

        mAddressField = view.findViewById(R.id.account_address);

        mPhoneNumberField = view.findViewById(R.id.account_phone);

        mBirthdateField = view.findViewById(R.id.account_birthdate);
        mBirthdateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker writes its choice back into mBirthdateField through the activity's
                // view tree, in onDateSet.
                DialogFragment newFragment = new AccountBirthDatePickerFragment();
                newFragment.show(getFragmentManager(), "kAccountBirthDatePicker");
            }
        });

        Button saveButton = view.findViewById(R.id.account_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i(TAG, "Save user info");

                if (mUser != null) {

                    // A fresh User is filled instead of editing mUser, so mUser keeps the loaded
                    // values even after a successful save.
                    User updatedUser = new User();
                    updatedUser.setUserId(mUser.getUserId());
                    updatedUser.setEmail(mEmailField.getText().toString());
                    updatedUser.setFullName(mUser.getFullName());
                    updatedUser.setAddress(mAddressField.getText().toString());
                    updatedUser.setPhoneNumber(mPhoneNumberField.getText().toString());

                    // Text that DateHelper cannot turn into a date gives null, and the birth date
                    // is then left unset on the User that is sent.
                    Date birthDate = DateHelper.dateFromString(mBirthdateField.getText().toString());
                    if (birthDate != null) {
                        updatedUser.setBirthDate(birthDate);
                    }

                    updateUser(updatedUser);

                } else {
                    Log.e(TAG, "Could not update user.");
                }
            }
        });
    }

    private void loadUserInputsData() {

        // With no loaded user nothing is changed.
        if (mUser != null) {

            mNameField.setText(mUser.getFullName());
            mEmailField.setText(mUser.getEmail());
            mAddressField.setText(mUser.getAddress());
            mPhoneNumberField.setText(mUser.getPhoneNumber());

            // With no birth date the field keeps whatever text it already had.
            if (mUser.getBirthDate() != null) {
                Log.i(TAG, "Birthdate null");
                mBirthdateField.setText(DateHelper.stringDate(mUser.getBirthDate()));
            }
        }
    }

    private void loadUserFromServer() {

        // Without an attached activity nothing starts and no progress is shown.
        if (mActivity != null) {

            // The retry after a token refresh gets past this check because onPostExecute clears
            // the field before refreshing.
            if (mGetUserTask != null) {
                return;
            }

            showProgress(true);

            mGetUserTask = new GetUserTask();
            mGetUserTask.execute((Void) null);
        }
    }

    private void updateUser(User user) {

        if (mActivity != null) {

            if (mUpdateUserTask != null) {
                return;
            }

            showProgress(true);

            mUpdateUserTask = new UpdateUserTask(user);
            mUpdateUserTask.execute((Void) null);
        }
    }

    private void showChangePasswordDialog() {
        // Passing null as parent leaves placing the view to the AlertDialog.
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_change_password, null);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.account_password)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The three entries are read when Save is tapped and passed exactly as
                        // typed; nothing here compares the new password with the repeat.
                        updateUserPassword(((EditText) dialogView.findViewById(R.id.password_current)).getText().toString(),
                                ((EditText) dialogView.findViewById(R.id.password_new)).getText().toString(),
                                ((EditText) dialogView.findViewById(R.id.password_repeat)).getText().toString());
                    }
                })
                .show();
    }

    private void updateUserPassword(String oldPassword, String newPassword, String repeatNewPassword) {

        if (mActivity != null) {

            // Only one password change runs at a time.
            if (mUpdateUserPasswordTask != null) {
                return;
            }

            showProgress(true);

            mUpdateUserPasswordTask = new UpdateUserPasswordTask(oldPassword, newPassword, repeatNewPassword);
            mUpdateUserPasswordTask.execute((Void) null);
        }
    }

    /**
     * Hides the progress before showing the HUD error, so callers need only this call.
     */
    private void showError(String errorMessage) {
        showProgress(false);
        HudUtils.showError(mActivity, errorMessage);
    }

    private void showProgress(final boolean show) {

        HudUtils.showProgress(show, mActivity, mScrollView, mProgressView);
    }


    /**
     * Static so the framework can recreate it without an outer fragment; it reaches the account
     * screen only through getActivity().
     */
    public static class AccountBirthDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months are zero-based, so March arrives as 2 and is written as 3: day 5,
            // month 2, year 2000 joins the formatted 5, the formatted 3 and 2000 with slashes.
            String birthdate = Utils.formattedDayOrMonth(day) + "/" + Utils.formattedDayOrMonth(month + 1) + "/" + year;
            Log.i(TAG, "BirthDate selected: " + birthdate);

            // Looked up on the activity, so this works only while the account layout is in the
            // activity's view tree.
            TextView birthdateText = getActivity().findViewById(R.id.account_birthdate);
            birthdateText.setText(birthdate);
        }
    }

    private class GetUserTask extends AsyncTask<Void, Void, User> {

        /**
         * The result fields are filled in doInBackground and read in onPostExecute on the main
         * thread; AsyncTask orders the two calls, so no locking is used.
         */
        private final ServerUtils serverUtils;
        private String exceptionMessage;
        private Exception exception;
        private Context context;
        private ServerUtils.TokenExpiredException tokenExpiredException;


        GetUserTask() {
            serverUtils = new ServerUtils(mActivity);
        }

        @Override
        protected User doInBackground(Void... params) {

            User user = null;

            // Token expiry is kept apart from other failures because it leads to a refresh and a
            // retry instead of an error.
            try {
                user = serverUtils.getUser();
            } catch (ServerUtils.TokenExpiredException ex) {
                tokenExpiredException = ex;
            } catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException | ServerUtils.ServerException | JSONException ex) {
                exception = ex;
                exceptionMessage = ex.getMessage();
            }

            return user;
        }

        @Override
        protected void onPostExecute(final User user) {

            // Cleared first, so the retry started below, or any later load, passes the guard in
            // loadUserFromServer.
            mGetUserTask = null;

            if (exception == null && tokenExpiredException == null) {

                showProgress(false);

                // A null user with no exception only logs; the fields stay as they were.
                if (user != null) {
                    mUser = user;
                    loadUserInputsData();
                } else {
                    Log.e(TAG, "Error getting user");
                }
            } else if (tokenExpiredException != null) {
                // Refresh token
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadUserFromServer();
                    }

                    @Override
                    public void tokenUpdateFailed(String errorTitle) {
                        showProgress(false);
                        showError(errorTitle);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "GetUser Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with its view: nothing is left to show on.
            if (mGetUserTask != this) return;

            showProgress(false);
            mGetUserTask = null;
            showError(getResources().getString(R.string.get_user_error));
        }
    }

    /**
     * Sends the edited User; every exception is caught here and token expiry is told apart by type
     * in onPostExecute.
     */
    private class UpdateUserTask extends AsyncTask<Void, Void, Boolean> {

        private final ServerUtils serverUtils;
        private String exceptionMessage;
        private Exception exception;
        private User user;


        UpdateUserTask(User user) {
            serverUtils = new ServerUtils(mActivity);
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                return serverUtils.updateUser(user);
            } catch (Exception ex) {
                exception = ex;
                exceptionMessage = ex.getMessage();
                // A null result goes with a stored exception, and onPostExecute tests exception
                // first, so this null never reaches the unboxing of updateSuccess.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean updateSuccess) {

            mUpdateUserTask = null;

            if (exception == null) {

                showProgress(false);

                if (updateSuccess) {

                    // isAdded is checked because getString needs the fragment attached to an
                    // activity.
                    if (isAdded()) {
                        Toast.makeText(mActivity, getString(R.string.data_updated), Toast.LENGTH_LONG).show();
                    }

                    if (mActivity != null) {
                        MainActivity mainActivity = (MainActivity) mActivity;
                        // Set on MainActivity after a successful save; this fragment does not read
                        // the flag.
                        mainActivity.userInfoNeedsRefresh = true;
                    }
                } else {
                    Log.e(TAG, "Error updating user");
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                // Refresh token
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // After a refresh, the same update is sent again.
                        updateUser(user);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorTitle) {
                        showProgress(false);
                        showError(errorTitle);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "UpdateUser Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled with its view: nothing is left to show on.
            if (mUpdateUserTask != this) return;

            showProgress(false);
            mUpdateUserTask = null;
            showError(getResources().getString(R.string.update_user_error));
        }
    }

    /**
     * Sends the current password and the new one twice. An expired token is refreshed and the
     * change is sent again.
     */
    private class UpdateUserPasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The password fields are final, so a retry after a token refresh resends exactly what was
         * typed.
         */
        private final ServerUtils serverUtils;
        private String exceptionMessage;
        private Exception exception;
        private final String oldPassword;
        private final String newPassword;
        private final String repeatNewPassword;

        UpdateUserPasswordTask(String oldPassword, String newPassword, String repeatNewPassword) {
            serverUtils = new ServerUtils(mActivity);
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.repeatNewPassword = repeatNewPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                return serverUtils.updateUserPassword(oldPassword, newPassword, repeatNewPassword);
            } catch (Exception ex) {
                exception = ex;
                exceptionMessage = ex.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean updateSuccess) {

            mUpdateUserPasswordTask = null;

            if (exception == null) {

                showProgress(false);

                // A false result with no exception ends with the progress hidden and no message.
                if (updateSuccess && isAdded()) {
                    Toast.makeText(mActivity, getString(R.string.data_updated), Toast.LENGTH_LONG).show();
                }

            } else if (exception instanceof ServerUtils.TokenExpiredException) {
                TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        // Starts a new task; onPostExecute has already cleared the field, so the
                        // guard in updateUserPassword lets it through.
                        updateUserPassword(oldPassword, newPassword, repeatNewPassword);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorTitle) {
                        showError(errorTitle);
                    }
                });
            } else {
                showError(exceptionMessage);
                Log.e(TAG, "UpdateUserPassword Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {

            // Unlike the other two tasks, the field is cleared and the error shown on every
            // cancellation.
            mUpdateUserPasswordTask = null;
            showError(getResources().getString(R.string.update_user_error));
        }
    }
}
