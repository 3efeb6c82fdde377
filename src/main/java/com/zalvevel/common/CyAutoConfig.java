/*
 * Sets up the app's server connection from an organisation name the user types, or from a JSON
 * configuration found on the clipboard. The OK button runs getOrganisationName, which asks an
 * AutoConfig web service for the service URL. It writes that URL and the capitalised name into the
 * AppData table, GlobalDataStore.webService and shared preferences, then finishes with result 1.
 * Cancel, or exit from the back-key dialog, finishes with result 10. The options menu offers help,
 * a reset that wipes local data and restarts this screen, a web page and the system settings. The
 * shared message field carries the text that the failure dialog shows.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.zalvevel.sqm.cyMain;

import org.json.JSONObject;

import app.util2.CommonUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.WebService;

public class CyAutoConfig extends AppCompatActivity {
    /**
     * Preferences file that receives DataBaseName here; the reset option clears it.
     */
    public final String prefsFileName = "CyInfoPrefsFile";
    /**
     * Filled by getOrganisationName on each failure path and shown by the OK button's dialog.
     */
    private String message;
    private Activity activity = null;

    /**
     * Result 10 tells the caller that the user chose not to configure.
     */
    private void exitApp() {
        Logger.log("CyAutoConfig ExitApp ");
        setResult(10);
        activity.finish();
    }

    /**
     * Returns true only after both AppData rows, the web service URL and the preference are all
     * stored. An empty name, no connection, a reply of one character or less, or a
     * DatabaseException give false. Only the first two and the exception set message; a short
     * reply leaves message at its previous value.
     */
    private Boolean getOrganisationName() {
        Logger.log("CyAutoConfig GetOrganisationName ");
        Boolean result = false;
        try {
            EditText txtAccessCode = (EditText) findViewById(R.id.etAccessCode);
            String client = txtAccessCode.getText().toString().trim().toLowerCase();

            if (client != null && client.length() != 0) {
                if (CommonUtils.isOnline(this)) {
                    String webServiceUrl = "https://sync.vendorsoft.example/androidsync/service.asmx";
                    // Any name containing "_dev" is sent to the testing endpoint instead of the
                    // production one.
                    if (client.contains("_dev"))
                        webServiceUrl = "https://app-testing.vendorsoft.example/androidsync/service.asmx";

                    WebService svc = new WebService();
                    svc.url = webServiceUrl;

                    RequestParams params = new RequestParams();
                    params.add("Client", client);
                    params.add("Attribute", "ServiceURL");

                    String response = svc.call("AutoConfig", params);
                    // A reply of one character or less counts as no configuration for this name.
                    if (response.length() > 1)
                    {
                        // Deleting first keeps a single row per ConfigName when the screen is run
                        // again.
                        GlobalDataStore.database.execute("DELETE FROM AppData WHERE ConfigName = 'WebServiceURL';");
                        GlobalDataStore.database.execute("DELETE FROM AppData WHERE ConfigName = 'DBName';");

                        var query = "INSERT INTO AppData (ConfigName, ConfigValue) VALUES('WebServiceURL', '" + response.replace("'", "''") + "');";
                        GlobalDataStore.database.execute(query);

                        // Capitalises only the first character: "north_dev" becomes "North_dev".
                        // The length check above guarantees that at least one character exists.
                        client = client.substring(0, 1).toUpperCase().concat(client.substring(1, client.length()));
                        query = "INSERT INTO AppData (ConfigName, ConfigValue) VALUES('DBName', '" + client.replace("'", "''") + "');";
                        GlobalDataStore.database.execute(query);

                        // Later calls through the shared web service use the new URL at once,
                        // without waiting for a restart.
                        GlobalDataStore.webService.url = response;

                        // Save the value in preferences
                        SharedPreferences mPref = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putString("DataBaseName", client);
                        editor.commit();

                        result = true;
                    }
                } else
                    message = getString(R.string.no_internet_access);

            } else
                message = getString(R.string.enter_valid_org_name);
        } catch (CypDatabase.DatabaseException e) {
            Logger.log("CyAutoConfig GetOrganisationName " + e.message);
            message = e.message;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyAutoConfig onCreate");
        setContentView(R.layout.confirm_organisation_name);

        GlobalDataStore.releaseActivity(this);
        GlobalDataStore.checkRootAccess(this);
        GlobalDataStore.warnUsbDebugging(this);

        activity = this;
        // This prompt is what a failed OK shows if no other message has been set.
        message = getString(R.string.enter_org_name);

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Logger.log("CyAutoConfig onCreate btnOK");
                // On failure the dialog's button only closes it, so the user stays on this screen
                // to retry.
                if (getOrganisationName()) {
                    setResult(1);
                    activity.finish();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(R.string.organisation);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });

                    dialog.show();
                }
            }
        });


        // Cancel Button
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Logger.log("CyAutoConfig onCreate btnCancel");
                exitApp();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("CyAutoConfig onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.cyautoconfig_options, menu);

        // The cancelAutoconfig item shows only when adbWarningShown is set.
        if(GlobalDataStore.adbWarningShown)
            menu.findItem(R.id.cancelAutoconfig).setVisible(true);
        else
            menu.findItem(R.id.cancelAutoconfig).setVisible(false);

        // Item id 10254 is handled by the matching case in onOptionsItemSelected.
        MenuItem action_view = menu.add(0, 10254, 0, "Help");
        action_view.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        action_view.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.help, null));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyAutoConfig onKeyDown ");
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back does not leave directly: Exit calls exitApp, and Cancel only dismisses the
            // dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.connection_clarification);
            dialog.setMessage(R.string.cancel_auto_configure_message);

            dialog.setPositiveButton(R.string.exit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            exitApp();
                        }
                    });

            dialog.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                        }
                    });

            dialog.show();

            // Returning true stops the default back handling, which would finish the activity
            // without result 10.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("CyAutoConfig onOptionsItemSelected " + item.getItemId());
        // Handle item selection
        switch (item.getItemId()) {

            case 10254:
                GlobalDataStore.openWebView(this);
                break;

            case R.id.resetConfiguration:

                Dialog dialog = new Dialog(activity);
                View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_imagedownload, null);
                final EditText inputfield = (EditText) view.findViewById(R.id.editTextInput);
                TextView textViewMessage = (TextView) view.findViewById(R.id.txtConfirm);
                Button ok = (Button) view.findViewById(R.id.Btn_popOK);
                Button cancel = (Button) view.findViewById(R.id.Btn_popCancel);


                textViewMessage.setText(R.string.imagedownload_confirm);
                textViewMessage.setVisibility(View.VISIBLE);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView txtConfirmation = (TextView) view.findViewById(R.id.txtImageConfirm);

                txtConfirmation.setText(R.string.auto_configure_confirm);

                dialog.setContentView(view);

                // Typing "confirm" wipes the local data and settings and restarts the configuration
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputString = inputfield.getText().toString().trim().toLowerCase();
                        // Trimmed and lower-cased input is compared, so " Confirm " also matches;
                        // anything else just closes the dialog.
                        if (inputString.equalsIgnoreCase("confirm")) {

                            // If an image download thread exists, message 0 is sent to its handler
                            // before the database is deleted underneath it.
                            if (GlobalDataStore.imageDownloadThread != null)
                                GlobalDataStore.imageDownloadHandler.sendEmptyMessage(0);


                            GlobalDataStore.deleteDatabase();

                            // Both preference files are emptied: the sync settings and this
                            // screen's own DataBaseName.
                            SharedPreferences preferences = CyAutoConfig.this.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edt = preferences.edit();
                            edt.clear();
                            edt.commit();

                            SharedPreferences mPref = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor edt2 = mPref.edit();
                            edt2.clear();
                            edt2.commit();

                            // A fresh CyAutoConfig is opened for result 1 on top of this one, so
                            // configuration starts over from blank state.
                            Intent intent = new Intent(activity, CyAutoConfig.class);
                            startActivityForResult(intent, 1);
                        }
                        // Runs on both branches, so a wrong word also closes the dialog.
                        dialog.cancel();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();

                break;

            // Opens a fixed status page in CyWebView, passed through the URL extra.
            case R.id.min_sdk_version:

                Bundle bundle_W = new Bundle();
                bundle_W.putString("URL", "https://sync.vendorsoft.example/isonline");

                Intent intent_W = new Intent(this, CyWebView.class);
                intent_W.putExtras(bundle_W);
                startActivity(intent_W);

                break;

            case R.id.Settings:
                Intent callGPSSettingIntent = new Intent(
                        android.provider.Settings.ACTION_SETTINGS);
                startActivity(callGPSSettingIntent);
                break;
        }

        // Every case falls through to the superclass, which receives the selection as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                // Apply a configuration copied to the clipboard
                ClipboardManager cpMgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData cpData = cpMgr.getPrimaryClip();

                // getPrimaryClip can return null for an empty clipboard; the resulting exception,
                // or one from text that is not valid JSON, lands in the catch and is only printed.
                ClipData.Item item = cpData.getItemAt(0);
                if (item.getText() != null) {
                    // When the clip has no text, pendingConfig keeps any earlier value and is
                    // offered to insertConfigData again below.
                    cyMain.pendingConfig = new JSONObject(String.valueOf(item.getText()));
                }

                // The screen finishes with result 1, as a typed name does, only when
                // insertConfigData reports success.
                if (cyMain.pendingConfig != null && cyMain.insertConfigData(cyMain.pendingConfig)) {
                    setResult(1);
                    activity.finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
