/*
 * Shows a device and session information screen: app version, database name from AppData, the
 * user's name, device and SIM identifiers, and a switch that turns fingerprint login on or off.
 * Changing the switch runs canUseFingerprint, and if every check passes, showFingerprintDialog
 * starts an authentication bound to a cipher from GlobalDataStore. FingerprintAuthCallback then
 * reports to onSuccess or onError, and only onSuccess changes the saved flag. The "ZalvevelDEVICE"
 * preferences hold both that flag and the database backup flag, which opening the context menu on
 * the name line sets. A result code of 999 is passed up the activity stack on Back or when a child
 * returns it.
 */
package com.zalvevel.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import javax.crypto.Cipher;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.Row;

public class CySystemInfo extends CyBaseActivity implements FingerprintAuthCallback.FingerprintResultListener {

    /**
     * Shows the user's name. It turns green once backup is on and is registered for the context
     * menu only while backup is off.
     */
    private TextView dbInfoView;

    private Activity activity;
    /**
     * Saved fingerprint login state. The switch listener compares against it to tell a user change
     * from a reset made in code, and only onSuccess changes it.
     */
    private boolean fingerprintLoginEnabled = false;
    /**
     * Dialog shown while waiting for a fingerprint. Its cancel button or a successful scan
     * dismisses it.
     */
    private Dialog fingerprintDialog;
    /**
     * Set in onCreate before the switch listener exists, and written by onSuccess.
     */
    private SharedPreferences prefs;
    private Switch fingerprintSwitch;
    /**
     * Set only when a cipher was obtained, so onDestroy checks it for null before cancelling.
     */
    private FingerprintAuthCallback fingerprintHelper;


    /**
     * Returns true only on API 23 or later when hardware is detected, USE_FINGERPRINT is granted,
     * a fingerprint is enrolled and the lock screen is secure. Each nested check replaces the
     * message with the first reason that fails.
     */
    private boolean canUseFingerprint() {

        // Kept as the message when the API level is below 23 or no fingerprint hardware is found,
        // because no later check runs in those cases.
        String result = getString(R.string.please_add_fingerprint_login);

        boolean canUse = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    result = getString(R.string.permission_not_granted);
                } else {
                    // Check whether at least one fingerprint is registered
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        result = getString(R.string.no_fingerprint_registered);
                    } else {
                        // Checks whether lock screen security is enabled or not
                        if (!keyguardManager.isKeyguardSecure()) {
                            result = getString(R.string.lock_screen_not_enabled);
                        } else {
                            canUse = true;
                        }
                    }
                }
            }
        }

        // Unchecking here fires the switch listener again. After a failed attempt to enable,
        // isChecked is false and equals the saved flag of false, so the listener returns early
        // with no second prompt.
        if (!canUse) {
            fingerprintSwitch.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.fingerprint_login);
            builder.setMessage(result);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }

        return canUse;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CySystemInfo onCreate");
        setContentView(R.layout.sysinfo);
        activity = this;

        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        appVersion.setText("");
        TextView sql = (TextView) findViewById(R.id.sql);
        sql.setText("");
        dbInfoView = (TextView) findViewById(R.id.dbInfo);
        // The suffix is shown in parentheses only when pinChangeAllowed is set. For example, name
        // "A B" with suffix "7" shows "A B (7)", and without pinChangeAllowed it shows just "A B".
        dbInfoView.setText(
                GlobalDataStore.userFullName +
                        (GlobalDataStore.pinChangeAllowed ? " (" + GlobalDataStore.userNameSuffix + ")" : ""));
        // The "ZalvevelDEVICE" file also holds the fingerprint flag and is written by
        // onCreateContextMenu.
        SharedPreferences sharedPrefs = activity.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
        Boolean backupDb = sharedPrefs.getBoolean("BackupDB", false);
        // When backup is already on, no context menu is registered, so the long press that enables
        // it cannot fire again.
        if (backupDb) {
            dbInfoView.setTextColor(Color.GREEN);
        } else {
            registerForContextMenu(dbInfoView);
        }
        // Failures here are swallowed. If the package lookup throws, the version stays empty and
        // the query never runs. Only the first row's ConfigValue is used.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            appVersion.setText(pi.versionName);
            ArrayList<Row> variables = GlobalDataStore.database.query("SELECT ConfigValue FROM AppData WHERE ConfigName = 'DBName';");
            if (!variables.isEmpty())
                sql.setText(variables.get(0).getValue("ConfigValue"));
        } catch (Exception e) {

        }

        // Both identifiers stay empty when READ_PHONE_STATE is not granted or either call throws.
        String imei = "";
        String simno = "";
        TextView deviceIdView = (TextView) findViewById(R.id.deviceID);
        TextView simnoView = (TextView) findViewById(R.id.simno);
        final TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = telephonyManager.getDeviceId();
                simno = telephonyManager.getSimSerialNumber();
            }
        } catch (Exception e) {
        }
        deviceIdView.setText(imei);
        simnoView.setText(simno);

        GlobalDataStore.currentActivity2 = this;

        prefs = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
        fingerprintLoginEnabled = prefs.getBoolean("enableFingerPrintLogin", false);
        fingerprintSwitch = (Switch) findViewById(R.id.fingerprintSwitch);
        // The initial state is set before the listener is attached, so restoring the saved value
        // does not open a prompt.
        fingerprintSwitch.setChecked(fingerprintLoginEnabled);
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked == fingerprintLoginEnabled) {
                    // Switch was set back to the saved state; nothing to ask for.
                    return;
                }
                // The listener handles both directions. showFingerprintDialog reads the saved flag
                // to word the prompt as enabling or disabling.
                if (canUseFingerprint()) {
                    showFingerprintDialog();
                }

            }
        });
    }

    /**
     * Builds and shows the prompt dialog and starts authentication before the dialog appears. The
     * title and message depend on the current saved flag, so a saved true asks to disable and a
     * saved false asks to enable.
     */
    private void showFingerprintDialog() {

        // Show dialog for waiting for the fingerprint to be scanned.
        fingerprintDialog = new Dialog(activity);
        View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_fingerprint, null);
        TextView title = (TextView) mView.findViewById(R.id.enableFingerPrintLoginTitle);
        TextView message = (TextView) mView.findViewById(R.id.enableFingerPrintLoginMessage);
        TextView cancel = (TextView) mView.findViewById(R.id.enableFingerPrintLoginCancel);

        if (fingerprintLoginEnabled) {
            title.setText(R.string.disable_fingerprint_login);
            message.setText(R.string.fingerprint_disable_auth_required);
        } else {
            title.setText(R.string.enable_fingerprint_login);
            message.setText(R.string.fingerprint_enable_auth_required);
        }

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restoring the saved flag makes the listener see an equal value and return
                // without a new prompt.
                fingerprintSwitch.setChecked(fingerprintLoginEnabled);
                fingerprintDialog.dismiss();
            }
        });

        GlobalDataStore.createAesKey();
        // The cipher backs the CryptoObject. When getCipher returns null, no authentication starts
        // and the dialog closes only through cancel.
        Cipher cipher = GlobalDataStore.getCipher();
        if (cipher != null) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            fingerprintHelper = new FingerprintAuthCallback(activity, this);
            fingerprintHelper.authenticate(fingerprintManager, cryptoObject);
        }


        fingerprintDialog.setContentView(mView);
        fingerprintDialog.show();

    }

    /**
     * Flips the saved flag before updating the switch, so the listener sees matching values and
     * returns early. The preference is written with apply, so the write finishes in the
     * background.
     */
    @Override
    public void onSuccess() {
        fingerprintLoginEnabled = !fingerprintLoginEnabled;
        fingerprintSwitch.setChecked(fingerprintLoginEnabled);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("enableFingerPrintLogin", fingerprintLoginEnabled);
        ed.apply();
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Only the switch is reset and a toast is shown. The dialog stays open.
        fingerprintSwitch.setChecked(fingerprintLoginEnabled);
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds no menu items. Opening the context menu on the name line is the trigger that turns on
     * database backup. The flag is saved with commit, which writes synchronously, and the next
     * onCreate shows the line green and skips registration.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        Logger.log("CySystemInfo onCreateContextMenu");
        Log.v("ZalvevelSQM", "Enable DB Backup");
        dbInfoView.setTextColor(Color.GREEN);
        GlobalDataStore.dbBackupEnabled = true;
        SharedPreferences sharedPrefs = getSharedPreferences("ZalvevelDEVICE",
                0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("BackupDB", true);
        editor.commit();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.log("CySystemInfo onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Setting 999 before finishing hands the code to the caller's onActivityResult. Both
            // branches finish the activity.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
                activity.finish();
            } else
                activity.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending fingerprint authentication so it does not call back into a destroyed
        // activity.
        if (fingerprintHelper != null) fingerprintHelper.cancel();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registers this activity again as the current one, then passes a 999 result up by setting
        // it and finishing. Each screen that does the same lets the code climb the whole stack.
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }
}
