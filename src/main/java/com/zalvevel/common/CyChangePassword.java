/*
 * Lets the signed-in user change their password on the server and in the local Users table. On OK,
 * validatePasswords calls getValidationError, which checks the three fields in a fixed order. The
 * first failing rule becomes the dialog text. Only when every check passes is the new password
 * sent to the ChangePassword web call. On an "ok" reply it updates GlobalDataStore.userPassword,
 * the Users row (with an optional expiry date) and the failed-login counters. When
 * GlobalDataStore.hasNewData is set, the old-password field is hidden and its checks are skipped.
 * Cancel then returns result 999.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;

public class CyChangePassword extends CyBaseActivity {
    private Activity activity;
    private EditText oldPassword, newPassword, confirmPassword;

    /**
     * Written by getValidationError on every check, so the OK handler sends the trimmed value that
     * was just validated.
     */
    private String newPasswordValue = "";

    /**
     * Returns false after showing the first rule that failed, and true with no dialog when
     * getValidationError returns an empty string.
     */
    private boolean validatePasswords() {
        Logger.log("CyChangePassword ValidatePasswords");
        boolean isValid = true;
        String value = getValidationError();

        // Checking the length of error message value to show the message
        if (value.length() > 0) {
            isValid = false;
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.change_password_title);
            dialog.setMessage(value);

            dialog.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                        }
                    });

            dialog.show();
        }

        return isValid;
    }

    /*
     * This function is called from validatePasswords(). It returns the first
     * validation error for the entered passwords, or an empty string.
     */
    private String getValidationError() {

        String oldPwd = oldPassword.getText().toString().trim();
        newPasswordValue = newPassword.getText().toString().trim();
        String confirmPwd = confirmPassword.getText().toString().trim();


        // Checks run top-down and the first match wins. With hasNewData set, both old-password
        // checks are skipped, to match the hidden field.
        if (!GlobalDataStore.hasNewData && oldPwd.length() == 0)
            return getString(R.string.enter_old_password);
        else if (newPasswordValue.length() == 0)
            return getString(R.string.enter_new_password);
        else if (confirmPwd.length() == 0)
            return getString(R.string.enter_confirm_password);
        else if (!GlobalDataStore.hasNewData && !GlobalDataStore.userPassword
                .equals(oldPwd)) {
            return getString(R.string.old_password_not_match);
        } else if (GlobalDataStore.userPassword
                .equalsIgnoreCase(newPasswordValue)) {
            return getString(R.string.old_new_password_must_be_different);
        }
        // Stricter rules: length, letters and digits, and no company, site or area names
        else if (GlobalDataStore.hasPendingUpload) {
            // The regex needs a run of letters, digits 1 to 9, then letters, starting where at
            // least eight characters remain and an upper-case letter follows. "Abcd1234xy" passes;
            // "Abcd0xyz" fails because 0 is not in 1-9, and "Ab1c" fails for length.
            if (!newPasswordValue.matches("^.*(?=.{8,10})(?=.*[A-Z])([a-zA-Z]{1,}[1-9]{1,}[a-zA-Z]{1,}).*$"))
                return getString(R.string.password_must_be_between);
            else if (newPasswordValue.toLowerCase().contains(GlobalDataStore.userPassword.toLowerCase()))
                return getString(R.string.password_must_not_contain);
            else {
                // SQL lowers each stored name and the password is lowered here, so all three name
                // checks ignore case.
                ArrayList<Row> dtCheckInput = GlobalDataStore.database.selectRows("SELECT LOWER(CompanyName) AS CompanyName FROM AppInfo");
                for (Row oData : dtCheckInput)
                    if (containsName(newPasswordValue.toLowerCase(), oData.getValue("CompanyName")))
                        return getString(R.string.password_must_not_contain_customer);
                dtCheckInput = GlobalDataStore.database.selectRows("SELECT LOWER(Address1) AS Address1 FROM locations");
                for (Row oData : dtCheckInput)
                    if (containsName(newPasswordValue.toLowerCase(), oData.getValue("Address1")))
                        return getString(R.string.password_must_not_contain_site);
                dtCheckInput = GlobalDataStore.database.selectRows("SELECT LOWER(Description) AS Description FROM Ref_Area");
                for (Row oData : dtCheckInput)
                    if (containsName(newPasswordValue.toLowerCase(), oData.getValue("Description")))
                        return getString(R.string.password_must_not_contain_group);
            }
        } else if (!newPasswordValue.matches("^.*(?=.{6,})(?=.*[A-Z])(?=.*[\\d]).*$"))
            return getString(R.string.password_must_be_at_least);
        // Reached when the stricter rules find nothing, or when the basic rule passes. That basic
        // rule needs six or more characters with an upper-case letter and a digit, so "Secret1"
        // passes and "secret1" does not. The reserved-word and confirmation checks then apply to
        // both rule sets.
        if (newPasswordValue.toLowerCase().contains("vendorsoft")) {
            return getString(R.string.password_must_not_contain_reserved);
        } else if (!confirmPwd.equals(newPasswordValue)) {
            return getString(R.string.confirm_new_passwords_must_be_same);
        }

        return "";
    }

    /**
     * A null or empty name never matches; otherwise any substring occurrence counts.
     */
    private static boolean containsName(String password, CharSequence name) {
        return name != null && name.length() > 0 && password.contains(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("CyChangePassword onCreate ");
        setContentView(R.layout.change_password);
        activity = this;

        oldPassword = (EditText) findViewById(R.id.oldPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);

        // The fields start empty on every creation, so a recreated screen does not refill them
        // from saved state.
        oldPassword.setText("");
        newPassword.setText("");
        confirmPassword.setText("");

        // Disable copy cut paste
        GlobalDataStore.disableTextSelection(oldPassword);
        GlobalDataStore.disableTextSelection(newPassword);
        GlobalDataStore.disableTextSelection(confirmPassword);


        Button btnOK = (Button) findViewById(R.id.btnChangePwdOk);

        // Hiding the old-password row here goes with the hasNewData checks skipped in
        // getValidationError.
        if (GlobalDataStore.hasNewData) {
            TextView textViewMessage = (TextView) findViewById(R.id.textView3);
            EditText editText = (EditText) findViewById(R.id.oldPassword);
            textViewMessage.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
        }

        btnOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                Logger.log("CyChangePassword onCreate btnChangePwdOk");
                if (validatePasswords()) {
                    String sHtml = "";
                    String changePasswordResult = "";

                    try {
                        RequestParams params = new RequestParams();
                        params.add("UserId", GlobalDataStore.userGuid);
                        params.add("NewPassword", newPasswordValue);

                        changePasswordResult = GlobalDataStore.webService.call("ChangePassword", params);

                        // Any capitalisation of "ok" counts as success; any other reply, including
                        // null, is a failure.
                        if (changePasswordResult != null
                                && changePasswordResult.toLowerCase().equalsIgnoreCase("ok")) {
                            GlobalDataStore.userPassword = newPasswordValue;

                            String sql = "UPDATE Users SET Password = '"
                                    + newPasswordValue.replace("'", "''") + "' WHERE UserGuid = '"
                                    + GlobalDataStore.userGuid + "'";
                            // passwordExpiresIn is read as a number of weeks: "4" sets
                            // PasswordExpiresOn to now plus 28 days. A value that does not parse
                            // leaves the statement without the expiry column.
                            if (GlobalDataStore.enablePasswordExpiry && GlobalDataStore.passwordExpiresIn.length() > 0) {
                                try {
                                    String dateNow = DateUtils.nowPlusDays(Integer.parseInt(GlobalDataStore.passwordExpiresIn) * 7);
                                    sql = "UPDATE Users SET Password = '"
                                            + newPasswordValue.replace("'", "''") + "', PasswordExpiresOn = '" + dateNow
                                            + "'  WHERE UserGuid = '"
                                            + GlobalDataStore.userGuid + "'";
                                } catch (Exception ex) {
                                }
                            }
                            // The local update runs only after the server accepted the change.
                            GlobalDataStore.database.executeSql(sql);

                            // Reset the invalid login attempt counter
                            SharedPreferences preferences;
                            SharedPreferences.Editor editor;
                            // A successful change clears the failure count and waiting timer
                            // stored under CyInvalidLoginAttempt.
                            preferences = CyChangePassword.this.getSharedPreferences("CyInvalidLoginAttempt", Context.MODE_PRIVATE);
                            editor = preferences.edit();
                            editor.putInt("LoginFailedCount", 0);
                            editor.putLong("LoginWaitingTimer", 0);
                            editor.commit();
                            sHtml = getString(R.string.your_password_successfully_changed);
                        } else {
                            sHtml = getString(R.string.failed_change_password);
                        }
                    } catch (
                            CypDatabase.DatabaseException e) {
                        sHtml = getString(R.string.failed_change_password);
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            activity);
                    dialog.setTitle(R.string.change_password_title);
                    dialog.setMessage(sHtml);

                    // Closing this dialog returns result 1 on success and on failure alike.
                    dialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    activity.setResult(1);
                                    activity.finish();
                                }
                            });

                    dialog.show();
                }
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnChangePwdCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Logger.log("CyChangePassword onCreate btnChangePwdCancel");
                // When hasNewData is set, cancelling raises passwordChangeCancelled and returns
                // result 999 so the caller can react; otherwise it finishes with the default
                // result.
                if (GlobalDataStore.hasNewData) {
                    GlobalDataStore.passwordChangeCancelled = true;
                    activity.setResult(999);
                }
                activity.finish();
            }
        });

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyChangePassword onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both branches finish; only a pendingCount of 999 sets result 999 first.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
                activity.finish();
            } else
                activity.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
