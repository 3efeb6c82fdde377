package com.zalvevel.mealreg;

import adapter.student.BluetoothService;
import adapter.student.DateSyncActivity;
import adapter.student.StudentListAdapter;
import adapter.student.YearClassAdapter;
import adapter.student.YearGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.DateUtils;
import app.util2.Logger;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Lists the year, class or key-stage groups and drives the Bluetooth link between devices. The
 * Bluetooth fields are static, so connection state outlives any one instance of this activity, and
 * every handler below runs on the main looper.
 */
public class CyMRegStdYear extends DateSyncActivity {
    private ExpandableListView yearListView;
    private YearClassAdapter adapter;
    public ArrayList yearGroups;

    private TextView emptyView;
    private TextView messageView;
    private GridView gridView;

    /*
     * Information for bluetooth devices
     */
    private int menuOption = 0;

    private ProgressDialog progressDialog;
    private ProgressDialog secondaryProgressDialog;

    public static int btDeviceStatus;
    public static Boolean btAllowed = true;
    private int pendingRequestCode = -1;
    public static BluetoothService btConnection;
    private Dialog optionDialog = null;
    private int lastOptionIndex = -1;
    private boolean discoverable = false;
    private Activity activity;

    public static Boolean btConnected = false;
    private AlertDialog alertDialog;
    /*
     * Information for resuming bluetooth
     */
    public static Boolean btReconnecting = false;
    private AlertDialog reconnectDialog;
    int reconnectAttempts = 0;
    private long autoSyncTime;
    private boolean btDisconnectHandled = false;

    /*
     * Timeout Handler
     */
    private Handler timeoutHandler;
    private boolean connecting = false;

    /*
     * Messages for bottom of list
     */
    private double cashTotal = 0;
    private double chequeTotal = 0;
    private int cashCount = 0;
    private int chequeCount = 0;

    public static HashMap menuItemAllergens = new HashMap();
    public static HashMap selectionsByDate = new HashMap();
    public static HashMap studentDietary = new HashMap();
    public static HashMap dietaryFlags;

    public static HashMap cache = new HashMap();

    public static boolean filterEnabled = false;

    ArrayList mealCategories;

    String cutOffTime = "";
    boolean parentPreselection = false;

    /**
     * Reloads the groups off the UI thread; the progress dialog is dismissed only after loadYears
     * has returned.
     */
    final Handler optionProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyMRegStdYear " + "hideOptionProgress");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ddddddddddddddd", "start");
                    // Menus are loaded only in plain meal-register mode. The load is posted to the
                    // UI thread, so it can still be pending while loadYears runs.
                    if (!GlobalDataStore.cashCollectionMode && !GlobalDataStore.transactionsMode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadTodaysMenus();
                            }
                        });
                    }

                    loadYears();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ddddddddddddddd", "finished");
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };
    private String btMasterAddress = "";

    /**
     * Posted 60 s after setup when btDeviceStatus is 1. It acts only if the connect dialog is
     * still up, and hideConnectionProgressHandler removes it once a device connects.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("CyMRegStdYear " + "btConnectionProgressRunnable");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "No Device found.",
                        Toast.LENGTH_SHORT).show();

            }

        }
    };

    /**
     * Receives BluetoothService events, keyed by msg.what as labelled in each case.
     */
    private final Handler btMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            Logger.log("CyMRegStdYear " + "mHandler");

            switch (msg.what) {
                case 4: { // device connected
                    btReconnecting = false;
                    if (reconnectDialog != null) {
                        reconnectDialog.dismiss();
                        reconnectDialog = null;
                    }
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString("device_name");
                    connectedDeviceAddress = msg.getData().getString("device_address");
                    saveConnectionState(true);
                    // Keep the screen on while connected
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btConnected = true;
                    initBtStudentSelection();
                    if (null != activity) {
                        Toast.makeText(activity, "Connected to " + connectedDeviceName,
                                Toast.LENGTH_SHORT).show();
                    }
                    hideConnectionProgressHandler.sendEmptyMessage(0);
                    // Every new connection resets the student list to view 0 and name order 1, in
                    // memory and in the prefs.
                    CyMRegStudentListFA.sortOrder = 1;
                    SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", 0)
                            .edit();
                    editor.putInt("StudentView", 0);
                    editor.putInt("StudentNameOrder", CyMRegStudentListFA.sortOrder);
                    editor.apply();
                    if (btDeviceStatus == 2) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The payload is the prefix followed by getDeviceLastSyncTime().
                        sendBtMessage("14:" + getDeviceLastSyncTime());

                        CyMRegMain.showStaffName(statusTextView);
                    }
                    break;
                }
                case 5: // toast
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"),
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 2: { // message read
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in
                    // the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.v("ZalvevelSQM", "Got Message " + readMessage);
                    handleBtMessage(readMessage);
                    break;
                }
                case 3: { // message written
                    byte[] sendBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String sendMessage = new String(sendBuf);
                    Log.v("ZalvevelSQM", "Message sent " + sendMessage);
                    break;
                }

                case 7: { // connection interrupted
                    // Nothing to do while reconnecting
                    if (btReconnecting) {
                        // Returns rather than breaks, so the stored connection prefs and
                        // btDisconnectHandled stay untouched during a reconnect.
                        return;
                    }
                    if (null != activity) {
                        if (btDeviceStatus == 2) {
                            // With status 2, the toast is suppressed while a connect attempt is
                            // still in progress.
                            if (!connecting) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } else
                            Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                                    .show();
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", 0)
                            .edit();
                    editor.putBoolean("btDeviceConnected", false);
                    // Clearing the saved master means the next setupMessaging2 with status 2 finds
                    // no address and opens BTDeviceListActivity.
                    editor.putString("BTMaster_Connected", "");
                    editor.apply();

                    btDisconnectHandled = false;
                    break;
                }
                case 6: { // connection lost
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                                .show();
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btConnected = false;
                    // Fullscreen is cleared together with keep-screen-on, so the window returns to
                    // normal once the link is gone.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    // Attempt to reconnect if appropriate
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!btAllowed) {
                        saveConnectionState(false);
                    }
                    if (btDeviceStatus == 2) {
                        if (btAllowed) {
                          // If another activity is in front, this one is relaunched with CLEAR_TOP
                          // and reconnect extras, and cash and transactions modes are reset, so
                          // the reconnect always runs here.
                          if (GlobalDataStore.currentActivity2 != (CyMRegStdYear.this)) {
                                GlobalDataStore.cashCollectionMode = false;
                                GlobalDataStore.transactionsMode = false;
                                Intent intent = new Intent(GlobalDataStore.currentActivity2,
                                        CyMRegStdYear.class);
                                intent.putExtra("btDevicesNeedReConnect", true);
                                intent.putExtra("waitForBTDevicesReconnecting", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               activity.startActivityForResult(intent,1000);
                            } else {
                                showReconnectDialog();
                                if (!bluetoothAdapter.isEnabled()) {
                                    connectAsSlave();
                                } else {
                                    connectToSavedMaster();
                                }
                            }

                        } else {
                            // When Bluetooth is not allowed, the adapter is turned off, result 10
                            // goes to the front activity, and the whole task is closed. Any
                            // exception from finishing is printed and ignored.
                            if (bluetoothAdapter.isEnabled())
                                bluetoothAdapter.disable();
                            try {
                                GlobalDataStore.currentActivity2.setResult(10);
                                GlobalDataStore.currentActivity2.finish();
                                CyMRegStdYear.this.finishAffinity();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (btAllowed) {
                            if (GlobalDataStore.currentActivity2 != CyMRegStdYear.this) {
                                GlobalDataStore.cashCollectionMode = false;
                                GlobalDataStore.transactionsMode = false;
                                Intent intent = new Intent(GlobalDataStore.currentActivity2,
                                        CyMRegStdYear.class);
                                intent.putExtra("btDevicesNeedReConnect", true);
                                intent.putExtra("waitForBTDevicesReconnecting", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivityForResult(intent,1000);
                            } else {
                                // For any status other than 2, the master side restarts listening
                                // before the dialog appears.
                                connectAsMaster(false);
                                showReconnectDialog();
                            }
                        }
                    }
                    break;
                }
            }
        }
    };
    final Handler hideConnectionProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyMRegStdYear " + "hideProgressOnConnection");

            progressDialog.dismiss();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(connectTimeoutTask);
            }
        }
    };
    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyMRegStdYear " + "handleMessage");

            // The title and counts are updated only for a non-empty list. The dialog dismissal and
            // menu refresh below always run.
            if (yearGroups != null && !yearGroups.isEmpty()) {
                // Show number of students done out of number to total in activty name
                int total = 0;
                int done = 0;
                // Example: groups with done/total 4/10 and 15/20 give "  (19/30)".
                for (YearGroup yearGroup : (ArrayList<YearGroup>) yearGroups) {
                    total += yearGroup.total;
                    done += yearGroup.done;
                }

                // In cash collection mode only show the total
                String countText = "  (" + done + "/" + total + ")";
                // Cash collection shows only the total, e.g. "  (30)". Transactions mode drops the
                // count and takes its own title.
                if(GlobalDataStore.cashCollectionMode && !GlobalDataStore.transactionsMode)
                    countText = "  (" + total + ")";

                String appName = "Cash Collection - ";
                if (!GlobalDataStore.cashCollectionMode){
                    appName = "Meal Register - ";
                }
                if(GlobalDataStore.transactionsMode){
                    appName = "Transactions - ";
                    countText = "";
                }

                // groupLevel 0 is titled Years, 1 and 2 Classes, and any other value Key stage.
                if (GlobalDataStore.groupLevel == 0) {
                    activity.setTitle(appName + GlobalDataStore.syncDbPath + ": Years" + countText);
                } else if (GlobalDataStore.groupLevel == 1 || GlobalDataStore.groupLevel == 2) {
                    activity.setTitle(appName + GlobalDataStore.syncDbPath + ": Classes" + countText);
                } else {
                    activity.setTitle(appName +GlobalDataStore.syncDbPath + ": Key stage" + countText);
                }

                // Display number of cash payments in empty view
                emptyView.setVisibility(View.GONE);
                // Totals are shown only while busy. "%1.2f" prints two decimals in the default
                // locale, e.g. 12.5 becomes 12.50.
                if (GlobalDataStore.cashCollectionMode && busy && !GlobalDataStore.transactionsMode) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("Cash (" + cashCount + "): \u00A3" + String.format("%1.2f", cashTotal) + "   Cheques (" + chequeCount + "): \u00A3" + String.format("%1.2f", chequeTotal));
                }
                updateViewVisibility();

                // Level 2 gets a new grid adapter on every refresh. Other levels create the list
                // adapter once and then only notify it.
                if (GlobalDataStore.groupLevel != 2) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new YearClassAdapter(activity, yearGroups);
                        yearListView.setAdapter(adapter);
                    }
                }
                else {
                    StudentListAdapter stdAdapter = new StudentListAdapter(yearGroups, activity);
                    gridView.setAdapter( stdAdapter);
                }

            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activity.invalidateOptionsMenu();

        }
    };
    private BluetoothAdapter bluetoothAdapter = null;
    private String connectedDeviceName = null;
    private String connectedDeviceAddress = null;

    /**
     * Creates a new BluetoothService on each call and starts it only from state 0. Status 1 waits
     * up to 60 s for a peer; status 2 looks for its saved master.
     */
    private void setupMessaging2() {
        Logger.log("CyMRegStdYear " + "setupMessaging");
        Log.v("ZalvevelSQM", "setupMessaging()");

        btConnection = new BluetoothService(activity, btMessageHandler);
        if (btConnection.getState() == 0) {
            btConnection.start2();
        }
        if (btDeviceStatus == 1) {
            makeDiscoverable();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(this.getString(R.string.PleaseWait_Connecting_to));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(connectTimeoutTask, 60000L);

        }
        if (btDeviceStatus == 2) {
            // See whether preferred connection to a master already exists
            SharedPreferences prefs = getSharedPreferences("CyStudentListPrefsFile", 0);
            btMasterAddress = prefs.getString("BTMaster_Connected", "");
            // Try and connect to last recorded master connection
            Boolean found = false;
            BluetoothDevice savedMaster = null;
            // An empty saved address skips the bonded-device lookup and goes straight to the
            // device list (request code 1).
            if (!btMasterAddress.isEmpty()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (!pairedDevices.isEmpty()) {
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        // Addresses are compared case-insensitively against bonded devices only;
                        // an unpaired saved master counts as not found.
                        if (bluetoothDevice.getAddress().equalsIgnoreCase(btMasterAddress)) {
                            savedMaster = bluetoothDevice;
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                // No saved master found or not paired
                Intent serverIntent = new Intent(activity, BTDeviceListActivity.class);
                startActivityForResult(serverIntent, 1);
            } else {
                 if (savedMaster != null) {
                    connectDevice(savedMaster);
                }
            }
        }
    }
    TextView statusTextView;
    private boolean busy = false;

    /**
     * Exactly one of the grid (level 2) and the list (other levels) is visible.
     */
    private void updateViewVisibility() {
        if (GlobalDataStore.groupLevel == 2) {
            gridView.setVisibility(View.VISIBLE);
            yearListView.setVisibility(View.GONE);
        } else {
            yearListView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Built at most once. Later calls do nothing until Cancel, five presses, or a successful
     * connect set reconnectDialog back to null.
     */
    private void showReconnectDialog() {
        // Show a dialog while the device reconnects
        if (reconnectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (btDeviceStatus == 1) {
                reconnectDialog = builder.setTitle(R.string.MessageTitle)
                        .setMessage("Reconnecting device..")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton(R.string.Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        btReconnecting = false;
                                        saveConnectionState(false);
                                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                        }
                                        reconnectDialog.dismiss();
                                        reconnectDialog = null;
                                    }
                                }).create();
                if (!activity.isFinishing()) {
                    reconnectDialog.show();
                }
            } else {
                reconnectDialog = builder.setTitle(R.string.MessageTitle)
                        .setMessage("Reconnecting device..")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNeutralButton(".", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                if (!activity.isFinishing()) {
                    reconnectDialog.show();
                }
                // Pressing the hidden button five times gives up and closes the app
                reconnectDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The count is an activity field, so presses add up across reconnect
                        // dialogs of this instance.
                        reconnectAttempts++;
                        if (reconnectAttempts >= 5) {
                            btReconnecting = false;
                            saveConnectionState(false);
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.disable();
                            }
                            reconnectDialog.dismiss();
                            reconnectDialog = null;
                            finishAffinity();
                        }
                    }
                });

            }
        }
    }

    /**
     * btDeviceNeedToReconnect is written on every call as the inverse of
     * requirePayrollNoMealRegister, whichever way the connection went.
     */
    private void saveConnectionState(boolean connected) {
        SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", 0).edit();
        editor.putBoolean("btDeviceConnected", connected);
        editor.putBoolean("btDeviceNeedToReconnect", !GlobalDataStore.requirePayrollNoMealRegister);
        if (connected) {
            editor.putString("BTMaster_Connected", connectedDeviceAddress);
            // Keep a note of the device connection status
            editor.putInt("btDeviceStatus", btDeviceStatus);
            editor.putInt("btDeviceCurrentMealSession", GlobalDataStore.currentMealSession );
            editor.putString("btDeviceCurrentMealSessionWeekMenuGuid", GlobalDataStore.dbName);
        } else {
            // Clear the stored connection status
            editor.putInt("btDeviceStatus", 0);
            editor.putInt("btDeviceCurrentMealSession", 1 );
            editor.putString("btDeviceCurrentMealSessionWeekMenuGuid", GlobalDataStore.dbName);

        }
        editor.apply();
    }

    /**
     * If the devices are due a sync, the peer gets "10:" plus the group level and CySync runs with
     * AutoSync (request 1101). Otherwise the peer gets "0:" plus the level.
     */
    private void syncBluetoothDevices() {
        Logger.log("CyMRegStdYear " + "syncBTDevices");
        if (checkBtDevicesSync(autoSyncTime, 2)) {
            sendBtMessage("10:" + GlobalDataStore.groupLevel);
            Bundle extras = new Bundle();
            extras.putBoolean("AutoSync", true);
            Intent intent = new Intent(this, CySync.class);
            intent.putExtras(extras);
            startActivityForResult(intent, 1101);
        } else {
            sendBtMessage("0:" + GlobalDataStore.groupLevel);
        }
    }

    public static void addBtStudentSelection(String guid) {
        try {
            Logger.log("CyMRegStdYear " + "BTStudentsSelection_Add " + guid);
            // Single quotes are doubled so the guid cannot end the SQL literal. A null guid is
            // stored as the text "null". Failures are swallowed.
            String insertSQL = "INSERT INTO StudentsSelected (StudentGuid) VALUES('"
                    + String.valueOf(guid).replace("'", "''") + "')";
            GlobalDataStore.database.execSqlUpdate(insertSQL);
        } catch (Exception e) {

        }

    }

    /**
     * Creates the selection table if needed and empties it once per calendar day, using the
     * formatted short date as the day key.
     */
    public static void initBtStudentSelection() {
        Logger.log("CyMRegStdYear " + "BTStudentsSelection_Init");
        try {
            GlobalDataStore.database.execSql("CREATE TABLE IF NOT EXISTS StudentsSelected "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, StudentGuid TEXT);");
            // Uses the ZalvevelDEVICE prefs of the front activity, not the CyStudentListPrefsFile
            // used elsewhere in this class.
            SharedPreferences prefs = GlobalDataStore.currentActivity2.getSharedPreferences(
                    "ZalvevelDEVICE", 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String strDate = DateUtils.formatDateShort(new Date(), false);
            String lastSelectionDate = prefs.getString("StudentsSelected_Date", "");
            // Clear the selections once a day
            if (!strDate.equalsIgnoreCase(lastSelectionDate)) {
                // The new date is saved before the delete, so a delete that throws is not retried
                // until the date changes.
                prefsEditor.putString("StudentsSelected_Date", strDate);
                prefsEditor.apply();
                GlobalDataStore.database.execSql("DELETE FROM StudentsSelected ");
            }

        } catch (Exception e) {

        }

    }

    public static void removeBtStudentSelection(String guid) {
        try {
            Logger.log("CyMRegStdYear " + "BTStudentsSelection_Remove " + guid);
            // Removes every row for the guid, duplicates included, with the same quote doubling as
            // on insert.
            String deleteSQL = "DELETE FROM StudentsSelected WHERE StudentGuid ='"
                    + String.valueOf(guid).replace("'", "''") + "'";
            GlobalDataStore.database.execSqlUpdate(deleteSQL);
        } catch (Exception e) {

        }
    }

}
