/*
 * Runs the screen that lists a site's students in year, class or key stage groups with today's
 * meal counts or payment totals, and links two tablets over Bluetooth so that one can drive the
 * other's list. onCreate restores preferences and dietary flags, settles a meal category, then
 * posts to optionProgressHandler. That handler's worker thread queues loadTodaysMenus on the UI
 * thread and runs loadYears itself. loadYears queries the local database, refills yearGroups and
 * the cash totals, and posts to refreshHandler to redraw the title and adapters. Bluetooth events
 * arrive through btMessageHandler, which passes received "type:params" strings to handleBtMessage,
 * while sendBtMessage writes the same format back. State is shared through GlobalDataStore
 * statics, the CyStudentListPrefsFile preferences and static fields such as btConnection,
 * btConnected and btDeviceStatus.
 */
package com.zalvevel.mealreg;

import adapter.student.BluetoothService;
import adapter.student.DateSyncActivity;
import adapter.student.StudentListAdapter;
import adapter.student.StudentListFragment;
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
import android.view.Window;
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
import java.util.Locale;
import java.util.Set;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import app.util2.RequestParams;
import app.util2.Row;
import com.zalvevel.common.CyWebView;
import adapter.student.CountedText;
import adapter.student.StudentRecord;
import androidx.core.app.ActivityCompat;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import java.util.UUID;
import adapter.student.ClassStats;
import com.zalvevel.common.CypDatabase;
import app.util2.CalendarEvents;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import adapter.student.FormState;
import adapter.student.MealRecordState;
import adapter.student.Settings2;
import java.util.Arrays;
import android.database.DatabaseUtils;
import com.zalvevel.common.CypDatabase.DatabaseException;

/**
 * Every Handler field below is bound to the main looper, so a message sent from a worker thread
 * still runs its handleMessage on the UI thread.
 */
public class CyMRegStdYear extends DateSyncActivity {
    private ExpandableListView yearListView;
    private YearClassAdapter adapter;
    /**
     * Group rows built by loadYears and read by refreshHandler. handleBtMessage cases 1 and 11
     * look rows up by the positions the other tablet sends. loadYears clears and refills this same
     * list object, which lets an adapter built on it see the new rows after notifyDataSetChanged.
     */
    public ArrayList yearGroups;

    /**
     * Starts hidden. refreshHandler reuses it for the cash and cheque summary line, but only in
     * cash collection mode when loadYears found payment totals.
     */
    private TextView emptyView;
    private TextView messageView;
    /**
     * Shown instead of yearListView when yearClassView is 2, and fed a new StudentListAdapter on
     * every refresh.
     */
    private GridView gridView;

    /*
     * Information for bluetooth devices
     */
    private int menuOption = 0;

    /**
     * Shared by most flows in this class, and replaced by setupMessaging2 and by handleBtMessage
     * case 0. Every dismiss handler acts on whichever instance the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * In this class it is created in onCreate and otherwise only touched by onDestroy, which
     * dismisses it if it is showing.
     */
    private ProgressDialog secondaryProgressDialog;

    /**
     * Role of this tablet in the link: connectAsMaster sets 1 and connectAsSlave sets 2. A refused
     * Bluetooth enable request resets it to 0. onCreate reloads it from the "btDeviceStatus"
     * preference when it is relaunched to reconnect.
     */
    public static int btDeviceStatus;
    /**
     * While false, a lost connection shuts things down instead of reconnecting. The back key with
     * pendingCount 999, result 999, and messages 16 and 17 clear it, onCreate sets it to the
     * opposite of staffMode, and result 12 sets it from btToggleLocked.
     */
    public static Boolean btAllowed = true;
    /**
     * Position of the group last expanded in yearListView, or -1 before any. The expand listener
     * uses it to collapse the previously open group.
     */
    private int pendingRequestCode = -1;
    /**
     * Static, so it outlives this activity. connectAsMaster and connectToSavedMaster stop the old
     * service before they replace it. setupMessaging2 replaces it without stopping the old one, so
     * onBluetoothEnabled stops it first.
     */
    public static BluetoothService btConnection;
    /**
     * Meal category picker built by getMealSession when more than one category exists.
     */
    private Dialog optionDialog = null;
    /**
     * Row chosen in the category picker. getMealSession sets it to 0 to match the row it
     * pre-checks, and the OK button reads it.
     */
    private int lastOptionIndex = -1;
    /**
     * Set once the adapter is known to be discoverable, either already at makeDiscoverable or when
     * request 4 returns. Message 14 only starts syncBluetoothDevices while it is true.
     */
    private boolean discoverable = false;
    /**
     * Set to this in onCreate. The null checks in btMessageHandler stop toasts from using it
     * before onCreate has run.
     */
    private Activity activity;

    /**
     * Set by service message 4 and cleared by message 6. It hides menu items, fixes the text scale
     * in loadPreferences, and ends the retry loop in connectToSavedMaster.
     */
    public static Boolean btConnected = false;
    /**
     * One slot shared by message 10, message 18 and result 12, which create blocking dialogs, and
     * by messages 12, 13, 15 and 19, which dismiss. Only the most recent dialog is reachable from
     * here.
     */
    private AlertDialog alertDialog;
    /*
     * Information for resuming bluetooth
     */
    public static Boolean btReconnecting = false;
    /**
     * Null means no reconnect dialog is up, and showReconnectDialog only builds one while it is
     * null. Message 4 and both dialog buttons dismiss it and set it back to null.
     */
    private AlertDialog reconnectDialog;
    /**
     * Counts taps on the client reconnect dialog's neutral button. This class only ever increments
     * it, so taps from earlier dialogs count toward the five.
     */
    int reconnectAttempts = 0;
    /**
     * Last sync time, in epoch milliseconds, that the other tablet sent in message 14.
     * checkBtDevicesSync compares it with this device's own time.
     */
    private long autoSyncTime;
    /**
     * Lets the connectDevice retry thread call connect once and then wait. The thread sets it true
     * when it calls connect. Message 7 (interrupted) sets it false, so the next four-second round
     * tries again.
     */
    private boolean btDisconnectHandled = false;

    /*
     * Timeout Handler
     */
    private Handler timeoutHandler;
    /**
     * True while the connectDevice thread is in its first nine rounds. Message 7 uses it to hold
     * back the toast on a client while another attempt is still due.
     */
    private boolean connecting = false;

    /*
     * Messages for bottom of list
     */
    private double cashTotal = 0;
    /**
     * cashTotal, chequeTotal and the two counts are rebuilt by loadYears from the group or class
     * rows, and refreshHandler shows them in emptyView.
     */
    private double chequeTotal = 0;
    private int cashCount = 0;
    private int chequeCount = 0;

    /**
     * These static maps hold the GlobalDataStore map objects read when this class was loaded. The
     * load methods clear and refill those same objects in place, so both names see the new
     * entries.
     */
    public static HashMap<String, ArrayList<CountedText>> menuItemAllergens = GlobalDataStore.menuItemAllergens;
    /**
     * Keyed by student guid: each value lists that student's allergens as CountedText, with the
     * allergen id in count and the short description in text. loadStudentAllergens fills it.
     */
    public static HashMap<String, ArrayList<CountedText>> selectionsByDate = GlobalDataStore.studentAllergens;
    /**
     * Keyed by student guid: each value lists StudentRecord entries with the dietary id in count,
     * the description in name and the photo, or "", in guid.
     */
    public static HashMap<String, ArrayList<StudentRecord>> studentDietary = GlobalDataStore.studentDietary;
    /**
     * DietaryID mapped to the Boolean IsInverted, built by loadDietaryFlags in onCreate.
     * filterMenuItems unboxes these values, so a dietary id that is missing from the map throws
     * there.
     */
    public static HashMap dietaryFlags;

    /**
     * Menu item guid mapped to its dietary entries, in the same StudentRecord layout as
     * studentDietary. loadMenuItemDietary fills it.
     */
    public static HashMap<String, ArrayList<StudentRecord>> cache = GlobalDataStore.menuItemDietary;

    /**
     * Set true by loadTodaysMenus when a theme day row replaced the day menu guid. It is reset to
     * false before each such check.
     */
    public static boolean filterEnabled = false;

    /**
     * Rows from loadWeekMenus with MenuCategoryId, Description and WeekMenuGuid. They feed the
     * category picker, the Session submenu and selectMenuCategory. Null until loadWeekMenus first
     * runs.
     */
    ArrayList mealCategories;

    /**
     * Read from the location details row in loadTodaysMenus, falling back to
     * GlobalDataStore.preOrderCutOffTime when that value is empty. Kept as a field because the
     * banner text is built inside a Runnable.
     */
    String cutOffTime = "";
    /**
     * Stays false unless a location row has a ParentPreselectionEnabled value that parses as true.
     * Once true, later reloads in this instance do not reset it.
     */
    boolean parentPreselection = false;

    /**
     * Runs the load after a meal category has been settled. A worker thread queues loadTodaysMenus
     * on the UI thread, because it touches messageView, and then runs loadYears itself without
     * waiting for the menus. The two therefore overlap in time.
     */
    final Handler optionProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyMRegStdYear " + "hideOptionProgress");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ddddddddddddddd", "start");
                    // Cash collection and transactions modes skip the menu load entirely. Only the
                    // group counts are rebuilt.
                    if (!GlobalDataStore.cashCollectionMode && !GlobalDataStore.transactionsMode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadTodaysMenus();
                            }
                        });
                    }

                    loadYears();

                    // Dismisses after loadYears returns. refreshHandler dismisses as well, so
                    // whichever runs first closes the dialog and the other finds it already
                    // hidden.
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
     * Posted 60 seconds after setupMessaging2 shows the master's wait dialog. If the dialog is
     * still up, no device has connected: it cancels the dialog and tells the user.
     * hideConnectionProgressHandler removes it when a device connects.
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
     * Receives BluetoothService events as message codes and keeps this class's connection state in
     * step with them. Code 2 carries received bytes in obj and their length in arg1. Codes 5, 6
     * and 7 carry a "toast" string in their data bundle.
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
                    // Creates the StudentsSelected table if needed and empties it on the first
                    // connection of a day, before any selection messages arrive.
                    initBtStudentSelection();
                    if (null != activity) {
                        Toast.makeText(activity, "Connected to " + connectedDeviceName,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Closes the wait dialog and removes connectTimeoutTask, so the 60-second "No
                    // Device found." toast cannot appear after a successful connect.
                    hideConnectionProgressHandler.sendEmptyMessage(0);
                    // Each new connection resets the student list to view 0 and name order 1, in
                    // both the static field and the preferences. handleBtMessage case 0 forces the
                    // same order again.
                    CyMRegStudentListFA.sortOrder = 1;
                    SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE)
                            .edit();
                    editor.putInt("StudentView", 0);
                    editor.putInt("StudentNameOrder", CyMRegStudentListFA.sortOrder);
                    editor.apply();
                    // A client (status 2) sends "14:" plus its last sync time. The master stores
                    // that value in autoSyncTime and, once discoverable, decides in
                    // syncBluetoothDevices whether both tablets sync.
                    if (btDeviceStatus == 2) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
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
                    // The service reuses a buffer that can be larger than the message, so only the
                    // first arg1 bytes are decoded, with the platform default charset that
                    // sendBtMessage also uses.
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

                // An interrupted link clears the stored master address. The next setupMessaging2
                // or connectAsSlave call then opens the device picker instead of reconnecting to
                // that address.
                case 7: { // connection interrupted
                    // Nothing to do while reconnecting
                    if (btReconnecting) {
                        // Returns rather than breaks, so during a reconnect attempt the
                        // preferences and btDisconnectHandled are left untouched.
                        return;
                    }
                    if (null != activity) {
                        if (btDeviceStatus == 2) {
                            // While the connectDevice thread still has rounds left, the client
                            // keeps its wait dialog and hides the toast, because another attempt
                            // comes within four seconds.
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

                    SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean("btDeviceConnected", false);
                    editor.putString("BTMaster_Connected", "");
                    editor.apply();

                    // Re-arms the connectDevice loop: its next round calls connect again with the
                    // same device.
                    btDisconnectHandled = false;
                    break;
                }
                // Case 6 undoes the connected state: the screen may sleep again, the fullscreen
                // flag set by case 0 is removed, and btConnected is cleared before any reconnect
                // starts.
                case 6: { // connection lost
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                                .show();
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btConnected = false;
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    // Attempt to reconnect if appropriate
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // When disconnecting is expected, the stored state is cleared, so a later
                    // onCreate relaunch does not try to reconnect.
                    if (!btAllowed) {
                        saveConnectionState(false);
                    }
                    if (btDeviceStatus == 2) {
                        if (btAllowed) {
                          // If another screen is in front, this activity is started over it with
                          // CLEAR_TOP and the two reconnect extras that onCreate reads. Both
                          // tablet modes are switched off first.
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
                                // In front: the blocking dialog first. With Bluetooth off,
                                // connectAsSlave asks for it to be enabled, and request 3 then
                                // leads to setupMessaging2. With it on, connectToSavedMaster
                                // retries every eight seconds.
                                showReconnectDialog();
                                if (!bluetoothAdapter.isEnabled()) {
                                    connectAsSlave();
                                } else {
                                    connectToSavedMaster();
                                }
                            }

                        } else {
                            // Reconnection not allowed: turns Bluetooth off, finishes the front
                            // screen with result 10 and closes every activity in this task.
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
                        // A master that lost its link restarts its listening service through
                        // connectAsMaster(false) and waits behind the reconnect dialog for the
                        // client to come back.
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
    /**
     * Sent only by btMessageHandler case 4. It dismisses without a null check, relying on onCreate
     * having created progressDialog already.
     */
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
    /**
     * Lets the web address thread in onOptionsItemSelected close the dialog from a worker thread.
     */
    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Redraws the group screen after loadYears. It builds the title, the cash summary and the
     * adapter, then dismisses the load dialog and rebuilds the options menu. With no groups, only
     * the last two steps run.
     */
    final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyMRegStdYear " + "handleMessage");

            if (yearGroups != null && !yearGroups.isEmpty()) {
                // Show number of students done out of number to total in activty name
                int total = 0;
                int done = 0;
                for (YearGroup yearGroup : (ArrayList<YearGroup>) yearGroups) {
                    total += yearGroup.totalCount;
                    done += yearGroup.studentCount;
                }

                // In cash collection mode only show the total
                String countText = "  (" + done + "/" + total + ")";
                if(GlobalDataStore.cashCollectionMode && !GlobalDataStore.transactionsMode)
                    countText = "  (" + total + ")";

                // The prefix is decided in order: cash collection by default, meal register when
                // cash mode is off, and transactions overrides both and drops the count.
                String appName = "Cash Collection - ";
                if (!GlobalDataStore.cashCollectionMode){
                    appName = "Meal Register - ";
                }
                if(GlobalDataStore.transactionsMode){
                    appName = "Transactions - ";
                    countText = "";
                }

                if (GlobalDataStore.yearClassView == 0) {
                    activity.setTitle(appName + GlobalDataStore.locationAddress + ": Years" + countText);
                } else if (GlobalDataStore.yearClassView == 1 || GlobalDataStore.yearClassView == 2) {
                    activity.setTitle(appName + GlobalDataStore.locationAddress + ": Classes" + countText);
                } else {
                    activity.setTitle(appName +GlobalDataStore.locationAddress + ": Key stage" + countText);
                }

                // Display number of cash payments in empty view
                emptyView.setVisibility(View.GONE);
                // busy is set by loadYears when any row had a CashTotal or ChequeTotal. For
                // example, cashTotal 12.5 is shown as "12.50".
                if (GlobalDataStore.cashCollectionMode && busy && !GlobalDataStore.transactionsMode) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("Cash (" + cashCount + "): \u00A3" + String.format("%1.2f", cashTotal) + "   Cheques (" + chequeCount + "): \u00A3" + String.format("%1.2f", chequeTotal));
                }
                updateViewVisibility();

                // Views other than 2 reuse the adapter, because loadYears refills the same list it
                // was built on. View 2 builds a new StudentListAdapter for the grid each time.
                if (GlobalDataStore.yearClassView != 2) {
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
            // Forces onPrepareOptionsMenu to run again, so items that depend on busy, btConnected
            // and the StudentsSelected count are updated.
            activity.invalidateOptionsMenu();

        }
    };
    /**
     * Set by connectAsSlave, connectAsMaster and the onCreate reconnect path. setupMessaging2,
     * makeDiscoverable and connectDevice(Intent) read it and need one of those to have run first.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The name and address come from the bundle of message 4. The address is saved as
     * BTMaster_Connected by saveConnectionState(true).
     */
    private String connectedDeviceName = null;
    private String connectedDeviceAddress = null;

    /**
     * Creates a new BluetoothService bound to btMessageHandler and starts it when idle. A master
     * then becomes discoverable and waits up to 60 seconds. A client connects straight to its
     * saved master if that device is still paired, or else opens BTDeviceListActivity, which
     * returns through request 1.
     */
    private void setupMessaging2() {
        Logger.log("CyMRegStdYear " + "setupMessaging");
        Log.v("ZalvevelSQM", "setupMessaging()");

        btConnection = new BluetoothService(activity, btMessageHandler);
        // State 0 is the idle state, as noted in connectToSavedMaster. Only an idle service is
        // started.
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
            // A plain Handler() binds to the calling thread's looper. Callers reach this method
            // from the UI thread, through connectAsSlave or onBluetoothEnabled.
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(connectTimeoutTask, 60000L);

        }
        if (btDeviceStatus == 2) {
            // See whether preferred connection to a master already exists
            SharedPreferences prefs = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);
            btMasterAddress = prefs.getString("BTMaster_Connected", "");
            // Try and connect to last recorded master connection
            Boolean found = false;
            BluetoothDevice savedMaster = null;
            if (!btMasterAddress.isEmpty()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (!pairedDevices.isEmpty()) {
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        if (bluetoothDevice.getAddress().equalsIgnoreCase(btMasterAddress)) {
                            savedMaster = bluetoothDevice;
                            found = true;
                            break;
                        }
                    }
                }
            }
            // The picker's result arrives in onActivityResult as request 1, and RESULT_OK hands
            // the chosen address to connectDevice(Intent, boolean).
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
    /**
     * Shows the current staff name, or holds the anchor for the staff login dialog opened from
     * loadYears.
     */
    TextView statusTextView;
    /**
     * True when the last loadYears found any cash or cheque total. It gates the Finish Meal item
     * and the cash summary line.
     */
    private boolean busy = false;

    /**
     * Shows exactly one of the two views: the grid for view 2 and the expandable list for any
     * other value.
     */
    private void updateViewVisibility() {
        if (GlobalDataStore.yearClassView == 2) {
            gridView.setVisibility(View.VISIBLE);
            yearListView.setVisibility(View.GONE);
        } else {
            yearListView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the blocking reconnect dialog once. A master's dialog has a Cancel button that gives
     * up at once. A client's dialog has a "." button that needs five taps before it closes the
     * app.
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
                                    // Giving up on a master: stops the retry loop in
                                    // connectToSavedMaster, clears the stored connection and turns
                                    // Bluetooth off, but leaves the activity running.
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
     * Saves the connection under CyStudentListPrefsFile. While connected it stores the master
     * address, the role, the meal category and the week menu guid, and onCreate restores these
     * when relaunched to reconnect. Disconnecting stores role 0 and category 1 and keeps the week
     * menu guid. btDeviceNeedToReconnect is always written as the inverse of
     * requirePayrollNoMealRegister.
     */
    private void saveConnectionState(boolean connected) {
        SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("btDeviceConnected", connected);
        editor.putBoolean("btDeviceNeedToReconnect", !GlobalDataStore.requirePayrollNoMealRegister);
        if (connected) {
            editor.putString("BTMaster_Connected", connectedDeviceAddress);
            // Keep a note of the device connection status
            editor.putInt("btDeviceStatus", btDeviceStatus);
            editor.putInt("btDeviceCurrentMealSession", GlobalDataStore.menuCategoryId );
            editor.putString("btDeviceCurrentMealSessionWeekMenuGuid", GlobalDataStore.weekMenuGuid);
        } else {
            // Clear the stored connection status
            editor.putInt("btDeviceStatus", 0);
            editor.putInt("btDeviceCurrentMealSession", 1 );
            editor.putString("btDeviceCurrentMealSessionWeekMenuGuid", GlobalDataStore.weekMenuGuid);

        }
        editor.apply();
    }

    /**
     * Called on the master after the client's message 14. With status 2 passed in,
     * checkBtDevicesSync treats autoSyncTime as the other tablet's time. If a sync is needed,
     * "10:<view>" puts up the client's updating dialog and CySync starts here with AutoSync. If
     * not, "0:<view>" just puts the client on the same view.
     */
    private void syncBluetoothDevices() {
        Logger.log("CyMRegStdYear " + "syncBTDevices");
        if (checkBtDevicesSync(autoSyncTime, 2)) {
            sendBtMessage("10:" + GlobalDataStore.yearClassView);
            Bundle extras = new Bundle();
            extras.putBoolean("AutoSync", true);
            Intent intent = new Intent(this, CySync.class);
            intent.putExtras(extras);
            startActivityForResult(intent, 1101);
        } else {
            sendBtMessage("0:" + GlobalDataStore.yearClassView);
        }
    }

    /**
     * Adds a row per call. The table created by initBtStudentSelection has no unique key, so a
     * repeated guid gives repeated rows, and removeBtStudentSelection deletes them all. Doubling
     * single quotes keeps the guid inside the SQL literal. Any exception is swallowed.
     */
    public static void addBtStudentSelection(String guid) {
        try {
            Logger.log("CyMRegStdYear " + "BTStudentsSelection_Add " + guid);
            String insertSQL = "INSERT INTO StudentsSelected (StudentGuid) VALUES('"
                    + String.valueOf(guid).replace("'", "''") + "')";
            GlobalDataStore.database.execSqlUpdate(insertSQL);
        } catch (Exception e) {

        }

    }

    /**
     * Creates StudentsSelected if it is missing, then empties it the first time it runs on a new
     * day. Message 4 calls it on every connection. Errors, including a null currentActivity2, are
     * swallowed.
     */
    public static void initBtStudentSelection() {
        Logger.log("CyMRegStdYear " + "BTStudentsSelection_Init");
        try {
            GlobalDataStore.database.execSql("CREATE TABLE IF NOT EXISTS StudentsSelected "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, StudentGuid TEXT);");
            // Uses the ZalvevelDEVICE prefs of the front activity, not the CyStudentListPrefsFile
            // used elsewhere in this class.
            SharedPreferences prefs = GlobalDataStore.currentActivity2.getSharedPreferences(
                    "ZalvevelDEVICE", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Today's short date is compared with the stored one. When they differ, the new date
            // is saved first and then the table is emptied, so later calls on the same day keep
            // the selections.
            String strDate = DateUtils.formatDateShort(new Date(), false);
            String lastSelectionDate = prefs.getString("StudentsSelected_Date", "");
            // Clear the selections once a day
            if (!strDate.equalsIgnoreCase(lastSelectionDate)) {
                prefsEditor.putString("StudentsSelected_Date", strDate);
                prefsEditor.apply();
                GlobalDataStore.database.execSql("DELETE FROM StudentsSelected ");
            }

        } catch (Exception e) {

        }

    }

    /**
     * Deletes every row for the guid, with quotes doubled as in addBtStudentSelection. Errors are
     * swallowed.
     */
    public static void removeBtStudentSelection(String guid) {
        try {
            Logger.log("CyMRegStdYear " + "BTStudentsSelection_Remove " + guid);
            String deleteSQL = "DELETE FROM StudentsSelected WHERE StudentGuid ='"
                    + String.valueOf(guid).replace("'", "''") + "'";
            GlobalDataStore.database.execSqlUpdate(deleteSQL);
        } catch (Exception e) {

        }
    }


    // ---- from CyMRegStdYear.7 ----

    public void onCreate(Bundle savedInstanceState) {
        // Startup order matters. The views are looked up before loadPreferences, which changes
        // yearListView's indicator and visibility. Dietary flags are loaded before any menu
        // filtering. Reconnect handling runs before the meal session is chosen.
        super.onCreate(savedInstanceState);
        Logger.log("CyMRegStdYear onCreate");
        setContentView(R.layout.year_view);
        activity = this;
        this.setTitle(this.getString(R.string.lblStudentList));

        // Both dialogs exist from here on. Later flows call setMessage and show on progressDialog
        // without creating it.
        progressDialog = new ProgressDialog(activity);
        secondaryProgressDialog = new ProgressDialog(activity);

        messageView = (TextView) findViewById(R.id.messageView);
        emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        yearListView = (ExpandableListView) findViewById(R.id.yearList);
        gridView = (GridView) findViewById(R.id.gridview);
        statusTextView = (TextView)findViewById(R.id.statusTextView);

        // Behaves as an accordion: expanding a group collapses the one opened before it.
        yearListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int pos) {
                if (pendingRequestCode > -1 && pendingRequestCode != pos)
                    yearListView.collapseGroup(pendingRequestCode);
                pendingRequestCode = pos;
            }
        });

        // Cleared on entry. The Search menu item sets it true before it opens the student list.
        GlobalDataStore.showAllClasses = false;

        loadDietaryFlags();

        loadPreferences();

        // Other code reaches the front screen through this static. handleBtMessage finishes it,
        // and the relaunch path in btMessageHandler starts this activity from it.
        GlobalDataStore.currentActivity2 = this;

        btAllowed = !GlobalDataStore.staffMode;

        // Both extras come from the relaunch in btMessageHandler case 6.
        // waitForBTDevicesReconnecting chooses the eight-second retry loop over a fresh
        // connectAsSlave.
        boolean btDevicesNeedReConnect = getIntent().getBooleanExtra("btDevicesNeedReConnect", false);
        boolean waitForBTDevicesReconnecting = getIntent().getBooleanExtra("waitForBTDevicesReconnecting", false);

        SharedPreferences pref = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);

        if (btDevicesNeedReConnect) {

            // The role saved by saveConnectionState. Role 0, meaning disconnected, skips both
            // reconnect branches.
            btDeviceStatus =  pref.getInt("btDeviceStatus", 0);

            if (btDeviceStatus == 1) {
                showReconnectDialog();
                connectAsMaster(false);
            } else if (btDeviceStatus == 2) {
                showReconnectDialog();

                if (waitForBTDevicesReconnecting) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        // On a device without Bluetooth, onCreate ends here and no meal session or
                        // group list is loaded.
                        return;
                    }
                    if (!bluetoothAdapter.isEnabled()) {
                        connectAsSlave();
                    } else {
                        connectToSavedMaster();
                    }
                } else {
                    connectAsSlave();
                }
            }
        }

        // Finish-meal and single-session modes skip category selection: category -1 and a direct
        // load.
        if (GlobalDataStore.finishMealMode || GlobalDataStore.singleSessionMode) {
            GlobalDataStore.menuCategoryId = -1;

            progressDialog.setMessage(this.getString(R.string.lblLoadPleaseWait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            optionProgressHandler.sendEmptyMessage(0);
        } else {
            if (btDevicesNeedReConnect) {
                // A relaunch to reconnect restores the category and week menu saved at connection
                // time, so this tablet comes back in the session it was in. loadWeekMenus still
                // runs to fill the Session submenu.
                GlobalDataStore.menuCategoryId = pref.getInt("btDeviceCurrentMealSession", -1);
                GlobalDataStore.weekMenuGuid = pref.getString("btDeviceCurrentMealSessionWeekMenuGuid", "");

                progressDialog.setMessage(this.getString(R.string.lblLoadPleaseWait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                loadWeekMenus();

                optionProgressHandler.sendEmptyMessage(0);
            } else {
                // The normal path. getMealSession chooses the category, prompting when there are
                // several, and then starts the load.
                getMealSession();
            }
        }

    }

    /**
     * Fills the Session submenu from mealCategories, using each row's MenuCategoryId as the item
     * id. A click on one falls to the default branch of onOptionsItemSelected and reaches
     * selectMenuCategory. When no categories exist or they are hidden, the submenu gets a single
     * "Lunch" item with id -1, and the session globals are reset to match it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.log("CyMRegStdYear onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_right, menu);

        SubMenu menuSession = menu.findItem(R.id.mnSession).getSubMenu();
        menuSession.clear();

        if (mealCategories != null && mealCategories.size() > 0 && !GlobalDataStore.hideMealCategories) {
            for (Object category : mealCategories) {
                menuSession.add(11, Integer.parseInt(((Row) category).getValue("MenuCategoryId")), 0,
                        ((Row) category).getValue("Description"));
            }
        } else {
            GlobalDataStore.menuCategoryId = -1;
            GlobalDataStore.weekMenuGuid = "";
            MenuItem item = menuSession.add(11, -1, 0, "Lunch");
            item.setChecked(true);
        }

        // Group 11 is made exclusive-checkable, so checking one session unchecks the others.
        menuSession.setGroupCheckable(11, true, true);

        menu.findItem(R.id.mnCurrentDate).setTitle(DateUtils.getDateLongDisplay());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reapplied after each invalidateOptionsMenu. A connected client gets an empty menu. A
     * connected master loses items that would change the session or the link.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger.log("CyMRegStdYear onPrepareOptionsMenu");

        if (btConnected) {
            if (btDeviceStatus == 2) {
                menu.clear();
                return true;
            }
            menu.findItem(R.id.mnAddStudents).setVisible(false);
            menu.findItem(R.id.mnConnect).setVisible(false);
            menu.findItem(R.id.mnSync).setVisible(false);
            menu.findItem(R.id.mnMeals).setVisible(false);
            menu.findItem(R.id.mnWeb).setVisible(false);
            menu.findItem(R.id.mnSession).setVisible(false);
        }

        if (!GlobalDataStore.staffMode) {
            menu.findItem(R.id.mnConfirmStaff).setVisible(false);
        }

        // Add Students and Connect are offered only in category 1.
        if (GlobalDataStore.menuCategoryId != 1) {
            menu.findItem(R.id.mnAddStudents).setVisible(false);
            menu.findItem(R.id.mnConnect).setVisible(false);
        }

        MenuItem item = null;
        // Radio state follows yearClassView: 0 is All, 1 Year, 2 Class, and any other value, in
        // practice 3, the Lunch item.
        switch (GlobalDataStore.yearClassView) {
            case 0:
                item = menu.findItem(R.id.mnAll);
                break;
            case 1:
                item = menu.findItem(R.id.mnYear);
                break;
            case 2:
                item = menu.findItem(R.id.mnClass);
                break;
            default:
                item = menu.findItem(R.id.mnLunch);
                break;
        }
        item.setChecked(true);

        if (!GlobalDataStore.finishMealMode) {
            menu.findItem(R.id.mnFinishMeal).setVisible(false);
        }

        // Finish Meal needs finishMealMode and busy, so it only appears when loadYears found
        // payment totals.
        if (!busy) {
            menu.findItem(R.id.mnFinishMeal).setVisible(false);
        }

        item = menu.findItem(R.id.mnSearch);
        item.setVisible(false);

        if(!GlobalDataStore.finishMealMode && !GlobalDataStore.singleSessionMode)
            item.setVisible(true);

        if(btConnected && btDeviceStatus == 1)
            item.setVisible(false);

        item = menu.findItem(R.id.mnClearSelected);
        item.setVisible(false);

        // The count query runs on every menu preparation. It expects the StudentsSelected table
        // that initBtStudentSelection creates.
        ArrayList result = GlobalDataStore.database.query("Select count(1) as count from StudentsSelected");
        if(!result.isEmpty()) {
            if(Integer.parseInt(((Row)result.get(0)).getValue("count")) > 0)
                menu.findItem(R.id.mnClearSelected).setVisible(true);
        }

        item = menu.findItem(R.id.mnMeals);
        item.setVisible(GlobalDataStore.mealsMenuEnabled);
        if(GlobalDataStore.finishMealMode || GlobalDataStore.singleSessionMode || GlobalDataStore.meals.size() == 0)
            item.setVisible(false);

        if(GlobalDataStore.finishMealMode)
            menu.findItem(R.id.mnLunch).setVisible(false);

        if(btConnected)
            menu.findItem(R.id.mnPin).setVisible(false);


        if (GlobalDataStore.textScale == GlobalDataStore.defaultTextScale)
            item = menu.findItem(R.id.mnFontSmall);
        else if (GlobalDataStore.textScale == GlobalDataStore.textScaleExtraLarge)
            item = menu.findItem(R.id.mnFontLarge);
        else
            item = menu.findItem(R.id.mnFontMedium);
        item.setChecked(true);

        try {
            // Session item ids equal category ids, so the current category's item is checked by
            // id. Ids other than -1 to 3 check nothing. An id missing from the menu returns null,
            // and the resulting exception is caught below.
            switch (GlobalDataStore.menuCategoryId) {
                case -1:
                    item = menu.findItem(-1);
                    item.setChecked(true);
                    break;
                case 1:
                    item = menu.findItem(1);
                    item.setChecked(true);
                    break;
                case 2:
                    item = menu.findItem(2);
                    item.setChecked(true);
                    break;
                case 3:
                    item = menu.findItem(3);
                    item.setChecked(true);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        item = menu.findItem(R.id.mnStaffLogin);
        // Staff login shows unless staff mode is on and a staff guid is already set.
        if(!GlobalDataStore.staffMode || CyMRegMain.currentStaffGuid.isEmpty())
            item.setVisible(true);
        else
            item.setVisible(false);

        item = menu.findItem(R.id.mnSwitchStaff);
        item.setVisible(!GlobalDataStore.switchStaffDisabled);

        item = menu.findItem(R.id.mnGenericMeal);
        // The title flips between hide and show according to CyMRegMain.unusedBoolean. The item is
        // only visible in category 1 with generic meals enabled.
        item.setTitle(CyMRegMain.unusedBoolean? R.string.lblHideGenericMeals : R.string.lblShowGenericMeals);
        item.setVisible((GlobalDataStore.genericMealsEnabled && GlobalDataStore.menuCategoryId == 1)?true:false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("CyMRegStdYear onDestroy");

        // Stops the static service, so leaving this screen drops the Bluetooth link for the whole
        // app.
        if (btConnection != null)
            btConnection.stop();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (secondaryProgressDialog != null && secondaryProgressDialog.isShowing()) {
            secondaryProgressDialog.dismiss();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.log("CyMRegStdYear onKeyDown");

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // pendingCount 999 tells the other tablet "17", switches Bluetooth off and finishes
            // with result 999 before the checks below run.
            if (GlobalDataStore.pendingCount == 999) {
                btAllowed = false;
                sendBtMessage("17");
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled())
                    adapter.disable();
                activity.setResult(999);
                activity.finish();
            }

            // A connected client ignores the back key, so only the master can end the session.
            if (btConnected && btDeviceStatus == 2) return true;

            // On a connected master, back asks before ending. Yes sends "16", which makes the
            // other tablet turn its Bluetooth off, then turns this one's off and finishes.
            if (btConnected && btDeviceStatus == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.lblTerminateSession);
                builder.setMessage(R.string.msgTerminateSession);

                builder.setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        btAllowed = false;
                        sendBtMessage("16");
                        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter.isEnabled())
                            adapter.disable();
                        activity.finish();
                    }

                });
                builder.setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                if (!activity.isFinishing())
                    builder.show();

                return true;
            }

            // With a meal in progress (mealStatus 1 and not finished), back asks first. Yes goes
            // through exitApp(false), which sets result 10.
            if (GlobalDataStore.mealStatus == 1 && !GlobalDataStore.mealFinished) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.lblFinishMealExit);
                builder.setMessage(R.string.msgFinishMealExit);

                builder.setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp(false);
                    }

                });
                builder.setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                if (!activity.isFinishing())
                    builder.show();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        // Created up front because the generic meal dialog's listener uses it later.
        final SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE).edit();

        Logger.log("CyMRegStdYear onOptionsItemSelected " + item.getItemId());

        switch (item.getItemId()) {

            case R.id.mnHistory:
            case R.id.mnStaffLogin:
            case R.id.mnSwitchStaff:
            case R.id.mnSettings:
            case R.id.mnHelp:
                GlobalDataStore.handleMenuClick(item.getItemId(), this, 2);
                break;

            case R.id.mnFontSmall:
                // The assignment inside the call sets the global scale and stores it. commit()
                // writes synchronously, so the onCreate run by recreate reads the new value in
                // loadPreferences. That value is ignored while btConnected.
                editor.putFloat("FontReSizeMode", GlobalDataStore.textScale = GlobalDataStore.defaultTextScale);
                editor.commit();
                recreate();

                break;
            case R.id.mnFontMedium:
                editor.putFloat("FontReSizeMode", GlobalDataStore.textScale = GlobalDataStore.textScaleLarge);
                editor.commit();
                recreate();

                break;
            case R.id.mnFontLarge:
                editor.putFloat("FontReSizeMode", GlobalDataStore.textScale = GlobalDataStore.textScaleExtraLarge);
                editor.commit();
                recreate();

                break;

            case R.id.mnClearSelected:

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.lblClearSelected);
                builder.setMessage(R.string.msgClearSelected);
                builder.setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteStudentSelectedTable();
                    }

                });
                builder.setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                if (!activity.isFinishing())
                    builder.show();
                break;
            case R.id.mnGenericMeal:
                AlertDialog.Builder genericMealsBuilder = new AlertDialog.Builder(activity);
                genericMealsBuilder.setTitle(R.string.lblGenericMeals);
                // The button labelled Yes is the negative one and does the toggle. The positive
                // button, labelled No, does nothing.
                genericMealsBuilder.setMessage(CyMRegMain.unusedBoolean ? R.string.msgHideGenericMeals : R.string.msgShowGenericMeals);
                genericMealsBuilder.setPositiveButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                genericMealsBuilder.setNegativeButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CyMRegMain.unusedBoolean = !CyMRegMain.unusedBoolean;

                        editor.putBoolean("ShowGenericMeal", CyMRegMain.unusedBoolean);
                        editor.commit();
                    }
                });
                if (!activity.isFinishing())
                    genericMealsBuilder.show();
                break;

            case R.id.mnConfirmStaff:
                CyMRegMain.confirmSwitchStaff(this, statusTextView, 2);
                break;

            case R.id.mnFinishMeal:
                AlertDialog.Builder finishMealBuilder = new AlertDialog.Builder(activity);
                finishMealBuilder.setTitle(R.string.lblFinishMeal);
                finishMealBuilder.setMessage(R.string.msgFinishMeal);
                finishMealBuilder.setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Archives the pending transactions on the UI thread before the dialog
                        // opens. The worker then reloads the groups and starts CySync with
                        // AutoSync from that worker thread.
                        completeCashCollection();

                        progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        Thread myThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadYears();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("AutoSync", true);

                                Intent cySync = new Intent(activity, CySync.class);
                                cySync.putExtras(bundle);
                                startActivityForResult(cySync, 1101);
                            }
                        });
                        myThread.setPriority(Thread.MAX_PRIORITY);
                        myThread.start();
                    }
                });
                finishMealBuilder.setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                if (!activity.isFinishing())
                    finishMealBuilder.show();

                break;
            case R.id.mnWeb:

                progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams params = new RequestParams();
                        params.add("LocationGuid", GlobalDataStore.locationGuid);

                        // A null or empty response counts as "Fail". Any other reply is taken as
                        // the address for CyWebView. The dialog is closed through dismissHandler
                        // because this code runs on a worker.
                        String ret = GlobalDataStore.webService.call("GetMealSelectionURL", params);
                        if (ret == null || ret.isEmpty())
                            ret = "Fail";

                        if (!ret.equalsIgnoreCase("Fail")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("URL", ret);

                            Intent webView = new Intent(activity, CyWebView.class);
                            webView.putExtras(bundle);
                            activity.startActivityForResult(webView, 4123);
                        }

                        dismissHandler.sendEmptyMessage(0);
                    }
                });

                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();

                break;
            case R.id.mnSync:
                startActivityForResult(new Intent(this, CySync.class), 1101);
                break;
            // Each view item does nothing if that view is already active. Otherwise it stores the
            // new view, clears the group indicator, reloads on a worker and, on a master, sends
            // "0:<view>" so the client switches too. Class, Lunch and All below follow the same
            // pattern.
            case R.id.mnYear:
                item.setChecked(true);
                if (GlobalDataStore.yearClassView != 1) {
                    GlobalDataStore.yearClassView = 1;
                    editor.putInt("YearClassView", 1);
                    editor.commit();
                    yearListView.setGroupIndicator(null);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread loadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    loadThread.setPriority(Thread.MAX_PRIORITY);
                    loadThread.start();

                    if (btDeviceStatus == 1) {
                        sendBtMessage("0:" + GlobalDataStore.yearClassView);
                    }
                }
                break;
            case R.id.mnClass:
                item.setChecked(true);
                if (GlobalDataStore.yearClassView != 2) {
                    GlobalDataStore.yearClassView = 2;
                    editor.putInt("YearClassView", 2);
                    editor.commit();
                    yearListView.setGroupIndicator(null);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread loadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    loadThread.setPriority(Thread.MAX_PRIORITY);
                    loadThread.start();

                    if (btDeviceStatus == 1) {
                        sendBtMessage("0:" + GlobalDataStore.yearClassView);
                    }
                }
                break;
            case R.id.mnLunch:
                item.setChecked(true);
                if (GlobalDataStore.yearClassView != 3) {
                    GlobalDataStore.yearClassView = 3;
                    editor.putInt("YearClassView", 3);
                    editor.apply();
                    yearListView.setGroupIndicator(null);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread loadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    loadThread.setPriority(Thread.MAX_PRIORITY);
                    loadThread.start();

                    if (btDeviceStatus == 1) {
                        sendBtMessage("0:" + GlobalDataStore.yearClassView);
                    }
                }
                break;
            case R.id.mnAll:
                item.setChecked(true);
                if (GlobalDataStore.yearClassView != 0) {
                    GlobalDataStore.yearClassView = 0;
                    editor.putInt("YearClassView", 0);
                    editor.commit();
                    // Only the year view, which is expandable, shows an arrow indicator.
                    Drawable drawable = getResources().getDrawable(R.drawable.right_arrow_selector);
                    yearListView.setGroupIndicator(drawable);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread loadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    loadThread.setPriority(Thread.MAX_PRIORITY);
                    loadThread.start();

                    if (btDeviceStatus == 1) {
                        sendBtMessage("0:" + GlobalDataStore.yearClassView);
                    }
                }
                break;
            case R.id.mnSearch:
                // Search opens the student list with the filters cleared and showAllClasses set,
                // instead of one group.
                GlobalDataStore.searchText = "";
                GlobalDataStore.searchYear = "";
                GlobalDataStore.searchClass = "";
                GlobalDataStore.showAllClasses = true;

                Intent searchIntent = new Intent(activity, CyMRegStudentListFA.class);
                activity.startActivityForResult(searchIntent, 0);
                break;
            case R.id.mnMeals:
                final Intent sIntent = new Intent(this, CyMRegMeals.class);
                startActivityForResult(sIntent, 4123);
                break;
            case R.id.mnAddStudents:
                connectAsMaster(true);
                break;
            case R.id.mnConnect:
                connectAsSlave();
                break;
            default:
                // Session submenu items use category ids as item ids, so they land here. Any other
                // unhandled id that matches no category is ignored by selectMenuCategory.
                selectMenuCategory(item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("CyMRegStdYear onResume");
    }


    // ---- from CyMRegStdYear.2 ----

    private boolean completeCashCollection()
    {
        Logger.log("CyMRegStdYear CompleteCashCollection ");
        boolean result = false;

        // One session guid and one timestamp are shared by every row this archive touches.
        String sessionGuid = UUID.randomUUID().toString();
        String theDateTime = DateUtils.getNowIso();

        // The totals are read from PDAMealsAndPayments before the transaction, because the
        // transaction deletes those rows.
        String cashTotal = getTotals(true);
        String chequeTotal = getTotals(false);

        try {
            // The update, copy, session insert and delete commit together. An exception skips
            // setTransactionSuccessful, so endTransaction rolls all of them back.
            GlobalDataStore.database.database.beginTransaction();

            // Stamp all pending transactions with the collection time and mark them dirty
            ContentValues mCT = new ContentValues();
            mCT.put("TransactionDate", theDateTime);
            mCT.put("DataDirty", "1");
            // A null where clause updates every pending row. The count it returns becomes the
            // session's TransactionCount.
            int mealsAndPayCount = GlobalDataStore.database.database.update("PDAMealsAndPayments", mCT, null, null);
            GlobalDataStore.dataModified = true;

            // Archive the transactions to the MealsAndPayments table
            GlobalDataStore.database.execute("INSERT INTO MealsAndPayments " +
                    "(Rec_Id, Rec_Status, TransactionGuid, LocationGuid, StudentGuid, TransactionDate, UserGuid, " +
                    "YearGuid, Class, " +
                    "TransactionTypeId, EntitledtoFreeSchoolLunch, PaymentTypeId, Description, RefNumber, " +
                    "CreatedDateTime, ParentTransactionGuid, Amount, ChequeTotal, Void, RateLow, RateHigh, " +
                    "AddedFrom, ModifiedOn, MenuItemTypeId, MenuItemCategoryId" +
                    " )" +
                    "SELECT " +
                    "Rec_Id, Rec_Status, TransactionGuid, LocationGuid, StudentGuid, TransactionDate, UserGuid, " +
                    "YearGuid, Class, " +
                    "TransactionTypeId, EntitledtoFreeSchoolLunch, PaymentTypeId, Description, RefNumber, " +
                    "CreatedDateTime, ParentTransactionGuid, Amount, ChequeTotal, Void, RateLow, RateHigh, " +
                    "1, ModifiedOn, -1, 0" +
                    " FROM PDAMealsAndPayments");


            // Create the cash collection session record
            ContentValues newSessionValues = new ContentValues();
            // StatusId 0 is what loadYears checks when it looks for an open cash session at this
            // location.
            newSessionValues.put("Rec_Id", sessionGuid);
            newSessionValues.put("Rec_Status", "3");
            newSessionValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);
            newSessionValues.put("SessionDateTime", theDateTime);
            newSessionValues.put("UserGuid", GlobalDataStore.userGuid);
            newSessionValues.put("TransactionCount", String.valueOf(mealsAndPayCount));
            newSessionValues.put("CashTotal", cashTotal);
            newSessionValues.put("ChequeTotal", chequeTotal);
            newSessionValues.put("StatusId", "0");
            newSessionValues.put("ModifiedOn", DateUtils.getNowIso());
            GlobalDataStore.database.database.insertOrThrow("CashCollectSessions", null, newSessionValues);
            GlobalDataStore.dataModified = true;


            // and finally delete all the rows in the current PDAMealsAndPayments table
            GlobalDataStore.database.database.delete("PDAMealsAndPayments", null, null);

            // End the Transaction
            GlobalDataStore.database.database.setTransactionSuccessful();
            GlobalDataStore.dataModified = true;
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "CompleteCashCollection - " + e.getMessage());
        } finally {
            GlobalDataStore.database.database.endTransaction();
        }

        return result;

    }

    private void exitApp(boolean bool)
    {
        // Result 10 or 999 is the pair of codes that this class's own onActivityResult finishes
        // on, and 999 also disables Bluetooth there.
        Logger.log("CyMRegStdYear ExitApp " + bool);
        if (!bool)
        {
            setResult(10);
        }
        else
        {
            setResult(999);
        }
        finish();
    }

    private void getMealSession()
    {
        // Chooses the meal category. Drinks-only mode and an empty mealCategories both use -1. A
        // single category is taken at once. Several categories open a picker whose OK button sets
        // the globals. Every path except Cancel ends by showing the dialog and posting to
        // optionProgressHandler.
        Logger.log("CyMRegStdYear GetMealSession");
        if (!GlobalDataStore.onlyDrinksAllowed)
        {
            loadWeekMenus();
            if ((mealCategories != null) && (!mealCategories.isEmpty()))
            {
                if (mealCategories.size() > 1)
                {
                    // i and j advance together, so each description goes into the slot with the
                    // same position as its row.
                    String[] arrayOfString = new String[mealCategories.size()];
                    int i = 0;
                    int n=mealCategories.size();
                    for (int j = 0; j < n; j++)
                    {
                        Row row = (Row)mealCategories.get(j);
                        arrayOfString[i] = row.getValue("Description");
                        i++;
                    }
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_option_list, null);
                    ListView optionListView = (ListView)dialogView.findViewById(R.id.dialog_list);
                    Button okButton = (Button)dialogView.findViewById(R.id.btn_dialog_ok);
                    Button cancelButton = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
                    optionDialog = new Dialog(activity);
                    optionDialog.setCancelable(false);
                    // FEATURE_NO_TITLE must be requested before setContentView.
                    optionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    TextView titleText = (TextView)dialogView.findViewById(R.id.dialog_title_text);
                    titleText.setText(R.string.select_meal_category);
                    optionDialog.setContentView(dialogView);
                    optionListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Forces black text on the white list, whatever the theme's defaults.
                    ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, arrayOfString)
                    {
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            TextView tv_result = (TextView)super.getView(i, view, viewGroup);
                            tv_result.setTextColor(Color.BLACK);
                            return tv_result;
                        }
                    };
                    optionListView.setAdapter(arrayAdapter);

                    optionListView.setBackgroundColor(Color.WHITE);
                    lastOptionIndex = 0;
                    optionListView.setItemChecked(0, true);
                    optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
                        {
                            lastOptionIndex = i;
                        }
                    });
                    try
                    {
                        // Until OK is pressed, weekMenuGuid comes from the first row, but menuCategoryId
                        // is the literal 1 rather than that row's value. A missing first row is
                        // silently ignored.
                        GlobalDataStore.menuCategoryId = 1;
                        Row row = (Row)mealCategories.get(0);
                        GlobalDataStore.weekMenuGuid = row.getValue("WeekMenuGuid");
                    }
                    catch (Exception ignored) {}
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            optionDialog.dismiss();
                            finish();
                        }
                    });

                    okButton.setOnClickListener(new View.OnClickListener()
                    {
                                public void onClick(View paramView)
                                {
                                    try
                                    {
                                        // If lastOptionIndex is out of range or the id does not
                                        // parse, the exception is ignored and the values set
                                        // before the dialog opened stay in place.
                                        Row categoryRow = (Row) mealCategories.get(lastOptionIndex);
                                        String categoryId = categoryRow.getValue("MenuCategoryId");
                                        GlobalDataStore.menuCategoryId = Integer.parseInt(categoryId);
                                        String weekMenuGuid = categoryRow.getValue("WeekMenuGuid");
                                        GlobalDataStore.weekMenuGuid = weekMenuGuid;
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                    optionDialog.cancel();
                                    progressDialog.setMessage(getString(R.string.progress_loading));
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    optionProgressHandler.sendEmptyMessage(0);
                                }
                    });
                    optionDialog.show();
                }
                else
                {
                    Row categoryRow = (Row) mealCategories.get(0);
                    String categoryId = categoryRow.getValue("MenuCategoryId");
                    GlobalDataStore.menuCategoryId = Integer.parseInt(categoryId);
                    String weekMenuGuid = categoryRow.getValue("WeekMenuGuid");

                    GlobalDataStore.weekMenuGuid = weekMenuGuid;
                    progressDialog.setMessage(getString(R.string.progress_loading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    optionProgressHandler.sendEmptyMessage(0);

                }

            }
            else
            {
                GlobalDataStore.menuCategoryId = -1;
                progressDialog.setMessage(getString(R.string.progress_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                optionProgressHandler.sendEmptyMessage(0);
            }
        }
        else
        {
            GlobalDataStore.menuCategoryId = -1;
            progressDialog.setMessage(getString(R.string.progress_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            optionProgressHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Two steps: the distinct menu item guids, then one joined query per guid for its allergens in
     * id order. A guid whose links match no Ref_Allergens row gets no entry. A non-numeric
     * AllergenId ends the loop, and the map keeps the entries added so far.
     */
    public static void loadMenuItemAllergens()
    {
        String query;
        ArrayList resultRows;
        CountedText allergenObj = new CountedText();
        ArrayList<CountedText> menuItemAllergenList;
        menuItemAllergens.clear();
        try {
            resultRows = GlobalDataStore.database.query("SELECT DISTINCT MenuItemGuid FROM Lnk_MenuItemAllergens");
            if (!resultRows.isEmpty()) {

                int n=resultRows.size();
                for (int i = 0; i < n; i++) {
                    Row row = (Row) resultRows.get(i);
                    String menuItemGuid = row.getValue("MenuItemGuid");

                    menuItemAllergenList = new ArrayList<CountedText>();
                    query = "SELECT REF.AllergenId, ShortDescription FROM Lnk_MenuItemAllergens LS INNER JOIN Ref_Allergens REF ON LS.AllergenId = REF.AllergenId WHERE LS.MenuItemGuid = '" + menuItemGuid + "' ORDER BY REF.AllergenId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int linkCount=alergenLinkList.size();
                    for (int j = 0; j < linkCount; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        allergenObj = new CountedText();
                        int nn = Integer.parseInt(nRow.getValue("AllergenId"));
                        allergenObj.count = nn;
                        String ss = nRow.getValue("ShortDescription");
                        allergenObj.text = ss;
                        menuItemAllergenList.add(allergenObj);
                    }
                    menuItemAllergens.put(menuItemGuid, menuItemAllergenList);
                }
            }
        } catch (Exception ignored) {
        }

        // Runs after the try block, so the table name is removed from modifiedTables whether or
        // not the load finished.
        GlobalDataStore.modifiedTables.remove("lnk_menuitemallergens");

    }

    /**
     * Same pattern as loadMenuItemAllergens, for dietary links. Each StudentRecord carries the
     * dietary id in count, the description in name and the photo in guid, with a null photo stored
     * as "".
     */
    public static void loadMenuItemDietary()
    {
        String query;
        ArrayList resultRows;
        StudentRecord allergenObj = new StudentRecord();
        ArrayList<StudentRecord> menuItemAllergenList;
        cache.clear();
        try {
            resultRows = GlobalDataStore.database.query("SELECT DISTINCT MenuItemGuid FROM Lnk_MenuDietary");
            if (!resultRows.isEmpty()) {

                int n=resultRows.size();
                for (int i = 0; i < n; i++) {
                    Row row = (Row) resultRows.get(i);
                    String menuItemGuid = row.getValue("MenuItemGuid");

                    menuItemAllergenList = new ArrayList<StudentRecord>();
                    query = "SELECT REF.DietaryId, REF.Description,REF.Photo FROM Lnk_MenuDietary LS INNER JOIN Ref_Dietary REF ON LS.DietaryId = REF.DietaryId WHERE LS.MenuItemGuid = '" + menuItemGuid + "' ORDER BY REF.DietaryId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int linkCount=alergenLinkList.size();
                    for (int j = 0; j < linkCount; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        allergenObj = new StudentRecord();
                        int nn = Integer.parseInt(nRow.getValue("DietaryId"));
                        allergenObj.count = nn;
                        String ss = nRow.getValue("Description");
                        allergenObj.name = ss;
                        if(nRow.getValue("Photo")==null) {
                            allergenObj.guid = "";
                        }
                        else
                            allergenObj.guid = nRow.getValue("Photo");

                        menuItemAllergenList.add(allergenObj);
                    }
                    cache.put(menuItemGuid, menuItemAllergenList);
                }
            }
        } catch (Exception ignored) {
        }

        GlobalDataStore.modifiedTables.remove("lnk_menudietary");

    }

    /**
     * Adds a zero-amount adjustment transaction for the student on today's date, unless one
     * already exists with TransactionTypeId 1, PaymentTypeId 9 and Rec_Status 3. The LEFT JOIN
     * returns the student even when nothing matches, with a null TransactionGuid. An unknown
     * student returns no rows and nothing is inserted. Only the first joined row is examined.
     */
    public static void insertFsmAdjustment(String StudentGuid, String today) {
        Row row=null;

        String yearGuid = "";
        String studentClass = "";

        String query = "SELECT S.YearGuid, S.class, S.FirstNames, S.LastName, M.TransactionGuid " +
            "FROM Students AS S " +
            "LEFT JOIN mealsAndPayments AS M ON (S.StudentGuid = M.StudentGuid AND M.TransactionTypeId = '1' " +
            "AND M.PaymentTypeId = '9' AND M.Rec_Status = '3' AND SUBSTR(M.TransactionDate, 0, 11) = '" + String.valueOf(today).replace("'", "''") + "')" +
            " WHERE S.StudentGuid = '" + String.valueOf(StudentGuid).replace("'", "''") + "' ";

        ArrayList A = GlobalDataStore.database.query(query);

        if (!A.isEmpty()) {
            row = (Row) A.get(0);

            // If there is a transaction guid then exit
            String transactionId = row.getValue("TransactionGuid");
            // A null guid means no adjustment exists yet. An empty guid is treated the same way.
            if (transactionId == null ? false : !transactionId.isEmpty()) {
                return;
            }

            yearGuid = row.getValue("yearGuid");
            studentClass = row.getValue("class");
            row.getValue("FirstNames");
            row.getValue("LastName");

            // Year and class are copied from the student row, so the adjustment groups with the
            // student's other transactions.
            ContentValues mCT = new ContentValues();
            mCT.put("Rec_Status", "3");
            mCT.put("ModifiedDateTime", DateUtils.getNowIso());
            mCT.put("ModifiedOn", DateUtils.getNowIso());
            mCT.put("Rec_Id", java.util.UUID.randomUUID().toString());
            mCT.put("TransactionGuid", java.util.UUID.randomUUID().toString());
            mCT.put("StudentGuid", StudentGuid);
            mCT.put("LocationGuid", GlobalDataStore.currentLocationGuid);
            mCT.put("TransactionDate", today);
            mCT.put("Amount", "0");
            mCT.put("TransactionTypeId", "1");
            mCT.put("PaymentTypeId", "9");
            mCT.put("EntitledtoFreeSchoolLunch", "false");
            mCT.put("UIFSM", "false");

            mCT.put("CreatedDateTime", DateUtils.getNowIso());

            mCT.put("Note", "FSM adjustment record");
            mCT.put("Description", "Adjustment");
            mCT.put("UserGuid", "11111111-0000-1111-0000-111111111111");

            mCT.put("Void", "false");
            mCT.put("RecordStartBalance", "0");
            mCT.put("AddedFrom", "1");
            mCT.put("YearGuid", yearGuid);
            mCT.put("Class", studentClass);
            mCT.put("MenuItemTypeId", "-1");
            mCT.put("MenuItemCategoryId", "-1");

            mCT.put("FreePortion", "0");

            mCT.put("DutyMeal", "false");

            GlobalDataStore.database.database.insertOrThrow("mealsAndPayments", null, mCT);
        }

    }

    /**
     * Same two-step load as the menu item version, keyed by student guid and written into
     * selectionsByDate.
     */
    public static void loadStudentAllergens()
    {
        String query;
        ArrayList resultRows;
        CountedText allergenObj = new CountedText();
        ArrayList<CountedText> studentAllergenList;
        selectionsByDate.clear();
        try {
            resultRows = GlobalDataStore.database.query("SELECT DISTINCT StudentGuid FROM Lnk_StudentAllergens");
            if (!resultRows.isEmpty()) {

                int n=resultRows.size();
                for (int i = 0; i < n; i++) {
                    Row row = (Row) resultRows.get(i);
                    String studentGuid = row.getValue("StudentGuid");

                    studentAllergenList = new ArrayList<CountedText>();
                    query = "SELECT REF.AllergenId, ShortDescription FROM Lnk_StudentAllergens LS INNER JOIN Ref_Allergens REF ON LS.AllergenId = REF.AllergenId WHERE LS.StudentGuid = '" + studentGuid + "' ORDER BY REF.AllergenId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int linkCount=alergenLinkList.size();
                    for (int j = 0; j < linkCount; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        allergenObj = new CountedText();
                        int nn = Integer.parseInt(nRow.getValue("AllergenId"));
                        allergenObj.count = nn;
                        String ss = nRow.getValue("ShortDescription");
                        allergenObj.text = ss;
                        studentAllergenList.add(allergenObj);
                    }
                    selectionsByDate.put(studentGuid, studentAllergenList);
                }
            }
        } catch (Exception ignored) {
        }
        GlobalDataStore.modifiedTables.remove("lnk_studentallergens");

    }

    /**
     * Decides whether the tablets must sync. The parameter shadows the field; the only caller
     * passes 2, so childSyncTime is the other tablet's time. It returns true if either time is
     * over an hour old or the child's is not newer. Example, with t as now: master at t−30 min and
     * child at t−15 min give false. A child at t−40 min gives true. A 0 from getDeviceLastSyncTime
     * always gives true.
     */
    private boolean checkBtDevicesSync(long lastTimeSyncHappen, int btDeviceStatus)
    {
        Logger.log("CyMRegStdYear checkBTDevicesSync ");
        long masterSyncTime;
        long childSyncTime ;
        long oneHourTime = System.currentTimeMillis() - (1000*60*60);

        if (btDeviceStatus == 2) { // this device is the client
            childSyncTime = lastTimeSyncHappen;
            masterSyncTime = getDeviceLastSyncTime();
        } else {
            childSyncTime = getDeviceLastSyncTime();
            masterSyncTime = lastTimeSyncHappen;
        }
        Log.d("dddddddddd", "masterTabLastSyncTime milisecond " + masterSyncTime);
        Log.d("dddddddddd", "childTabSyncTime milisecond " + childSyncTime);
        Log.d("dddddddddd", "past5MinuteTime milisecond " + oneHourTime);
        return (oneHourTime >= masterSyncTime || oneHourTime >= childSyncTime || childSyncTime <= masterSyncTime);
    }

    /**
     * Same pattern as loadMenuItemDietary, keyed by student guid into studentDietary.
     */
    public static void loadStudentDietary()
    {
        String query;
        ArrayList resultRows;
        StudentRecord rec = new StudentRecord();
        ArrayList<StudentRecord> studentAllergenList;
        studentDietary.clear();
        try {
            resultRows = GlobalDataStore.database.query("SELECT DISTINCT StudentGuid FROM Lnk_StudentDietary");
            if (!resultRows.isEmpty()) {

                int n=resultRows.size();
                for (int i = 0; i < n; i++) {
                    Row row = (Row) resultRows.get(i);
                    String studentGuid = row.getValue("StudentGuid");

                    studentAllergenList = new ArrayList<StudentRecord>();
                    query = "SELECT REF.DietaryId, REF.Description,REF.Photo FROM Lnk_StudentDietary LS INNER JOIN Ref_Dietary REF ON LS.DietaryId = REF.DietaryId WHERE LS.StudentGuid = '" + studentGuid + "' ORDER BY REF.DietaryId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int linkCount=alergenLinkList.size();
                    for (int j = 0; j < linkCount; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        rec = new StudentRecord();
                        int nn = Integer.parseInt(nRow.getValue("DietaryId"));
                        rec.count = nn;
                        String ss = nRow.getValue("Description");
                        rec.name = ss;
                        if (nRow.getValue("Photo") == null){
                            rec.guid = "";
                        } else
                            rec.guid = nRow.getValue("Photo");
                        studentAllergenList.add(rec);
                    }
                    studentDietary.put(studentGuid, studentAllergenList);
                }
            }
        } catch (Exception ignored) {
        }
        GlobalDataStore.modifiedTables.remove("lnk_studentdietary");
    }

    /**
     * Sets this tablet up as the client (status 2). The role is set before the permission check,
     * so it stays at 2 even when this call returns to wait for permission. After that, the flow
     * goes either through the Bluetooth enable request or to a connection to the saved master.
     */
    private void connectAsSlave()
    {
        Log.v("ZalvevelSQM",  "This is slave");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if ( bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
        }
        else {
            btDeviceStatus = 2;
            // The API 31 test makes the API 23 test redundant. -1 is
            // PackageManager.PERMISSION_DENIED. The method returns right after requesting, without
            // connecting.
            if ((Build.VERSION.SDK_INT >= 23) && (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == -1) && ((Build.VERSION.SDK_INT >= 31))) {
                String[] currentPermissions = new String[] { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" };
                ActivityCompat.requestPermissions(activity  , currentPermissions, 2);
                return;
            }
            // Bluetooth off: the system enable dialog returns as request 3, and onBluetoothEnabled
            // then runs setupMessaging2.
            if (!bluetoothAdapter.isEnabled()) {
                Intent disabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(disabler, 3);
            }
            else
            {
                Log.v("ZalvevelSQM", "Bluetooth is OK");
                // With no service yet, setupMessaging2 builds one and performs the lookup. An
                // existing service is reused, and the same saved-master lookup runs here directly.
                if (btConnection == null)
                    setupMessaging2();
                else
                {
                    SharedPreferences mPrefs = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);
                    btMasterAddress = mPrefs.getString("BTMaster_Connected","");
                    BluetoothDevice device=null;
                    Boolean bFound = false;
                    if(!btMasterAddress.isEmpty()) {
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        if (!pairedDevices.isEmpty()) {
                            for (BluetoothDevice dev :  pairedDevices) {
                                if(dev.getAddress().equalsIgnoreCase(btMasterAddress)) {
                                    bFound = true;
                                    device = dev;
                                    break;
                                }
                            }
                        }
                    }
                    if(!bFound) {
                        Intent serverIntent = new Intent(activity, BTDeviceListActivity.class);
                        startActivityForResult(serverIntent, 1);
                    }
                    else {
                        if(device!=null)
                            connectDevice(device);
                    }
                }
            }
        }
    }

    /**
     * Sets this tablet up as the master (status 1). It names the adapter after the location and
     * then either waits for Bluetooth to be enabled or restarts the listening service. The role is
     * only set after the permission check passes.
     */
    private void connectAsMaster(boolean repairDiscoverable)
    {
        Log.v("ZalvevelSQM", "This is master");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
            return;
        }
        if ((Build.VERSION.SDK_INT >= 23) && (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == -1) && ((Build.VERSION.SDK_INT >= 31))) {
            String[] currentPermissions = new String[] { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" };
            ActivityCompat.requestPermissions(activity, currentPermissions, 2);
            return;
        }
        String modelName = GlobalDataStore.locationAddress + " - " + "Master";
        bluetoothAdapter.setName(modelName);
        btDeviceStatus = 1;
        if (!bluetoothAdapter.isEnabled()) {
            Intent disabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(disabler, 3);
        }
        else
        {
            // Add Students passes true. Bluetooth is switched off and re-enabled, so the enable
            // result (request 3) reaches setupMessaging2, which shows the wait dialog and requests
            // discoverability again.
            if (repairDiscoverable)
            {
                bluetoothAdapter.disable();
                Intent disabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(disabler, 3);
            }
            else
            {
                // Without a repair, the old service is stopped and a new one replaces it, ready to
                // accept the client again.
                if (btConnection != null)
                    btConnection.stop();
                btConnection = new BluetoothService(activity, btMessageHandler);

                if (btConnection.getState() == 0) {
                    btConnection.start2();
                }
            }

            Log.v("ZalvevelSQM", "Bluetooth is OK");
        }
        return;
    }

    /**
     * Restores the grouping view, text scale and generic meal flag from CyStudentListPrefsFile. It
     * must run after the views are looked up, since it changes yearListView and calls
     * updateViewVisibility.
     */
    private void loadPreferences()
    {
        Logger.log("CyMRegStdYear GetPreferences");
        SharedPreferences sharedPreferences = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);

        int i = sharedPreferences.getInt("YearClassView", 0);
        GlobalDataStore.yearClassView = i;

        // Cash collection has no key stage view, so a stored 3 becomes the year view, 1, for this
        // session. The preference itself keeps 3.
        if ((GlobalDataStore.cashCollectionMode) && (GlobalDataStore.yearClassView == 3)) {
            GlobalDataStore.yearClassView = 1;
        }

        if (GlobalDataStore.yearClassView != 0) {
            yearListView.setGroupIndicator(null);
        }

        if (btConnected) {
            // A connected tablet always uses scale 1.0, whatever font size is stored.
            GlobalDataStore.textScale = 1.0F;
        } else {
            float f = sharedPreferences.getFloat("FontReSizeMode", 1.0F);
            GlobalDataStore.textScale = f;
        }
        try {
            SharedPreferences.Editor pe = sharedPreferences.edit();
            String theString;
            Date dt = new Date();

            theString = DateUtils.formatDateShort(dt, false);
            String prefString = sharedPreferences.getString("ShowGenericMeal_Date","");
            // The generic meal flag lasts one day: when the stored date differs from today, it is
            // reset to false and the date is updated.
            if (!theString.equalsIgnoreCase(prefString)){
                // new day so reset the preference
                pe.putString("ShowGenericMeal_Date",theString);

                pe.putBoolean("ShowGenericMeal",false);
                pe.apply();
            }
            // Even when the stored flag is true, generic meals only show while genericSchoolMeal
            // is also set.
            CyMRegMain.unusedBoolean = ((sharedPreferences.getBoolean("ShowGenericMeal", false)) && (GlobalDataStore.genericSchoolMeal));

        } catch (Exception e) {
        }
        updateViewVisibility();

    }

    /**
     * Request 1 result: looks up the chosen address on the adapter set earlier by connectAsSlave
     * and passes the device to the retry loop.
     */
    private void connectDevice(Intent data, boolean secure) {
        Logger.log("CyMRegStdYear connectDevice");
        String address = data.getExtras().getString(BTDeviceListActivity.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        connectDevice(device);
    }


    // ---- from CyMRegStdYear.3 ----
    private int BTDevice = -1;
    private AlertDialog dialog;

    /**
     * Returns the sum as a string: Amount for PaymentTypeId 1 when cash is true, ChequeTotal for
     * PaymentTypeId 2 otherwise. SUM over no rows yields NULL, which becomes "0". A query error is
     * logged and also gives "0".
     */
    private String getTotals(boolean cash) {
        Logger.log("CyMRegStdYear GetTotals ");
        String result = "0";
        ArrayList rows = new ArrayList();
        String query = "";
        try {
            if (cash) {
                query = "SELECT SUM(Amount) AS TotalVal FROM PDAMealsAndPayments WHERE PaymentTypeId = 1";
            } else {
                query = "SELECT SUM(ChequeTotal) AS TotalVal FROM PDAMealsAndPayments WHERE PaymentTypeId = 2";
            }
            rows = GlobalDataStore.database.executeQuery(query);
            if (!rows.isEmpty()) {
                result = ((Row) rows.get(0)).getValue("TotalVal");
                if (result == null) {
                    result = "0";
                }
            }
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "GetTotals - " + ex.getMessage());
        }

        return result;
    }

    /**
     * Tries to connect from a background thread for ten rounds of four seconds, about 40 seconds.
     * The first round always calls connect. A later round calls it again only after message 7 has
     * re-armed btDisconnectHandled. The thread does not stop early on success; it only sleeps out
     * the remaining rounds. It needs btConnection to exist, which both callers' paths make sure
     * of.
     */
    private void connectDevice(final BluetoothDevice device) {

        progressDialog.setMessage("Trying to connect cook device");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        btDisconnectHandled = false;

        Thread thread = new Thread() {

            @Override
            public void run() {
                connecting = true;
                for (int i = 0; i < 10; i++) {

                    // The last round clears connecting, so an interruption reported after that is
                    // toasted instead of waiting for another try.
                    if (i == 9) {
                        connecting = false;
                    }
                    // Up to 10 rounds; a connection is requested only while none is pending
                    try {
                        if (!btDisconnectHandled) {
                            btDisconnectHandled = true;
                            btConnection.connect(device, true);
                        }

                        // 4 second delay
                        sleep(4000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }


    /**
     * Carries out a command from the other tablet. Messages are "<type>:<parameters>", with
     * parameters separated by commas. Any failure is logged and the message is dropped, including
     * a missing ":" part, an index past yearGroups, or no student list fragment.
     */
    private void handleBtMessage(String message) {
        Logger.log("CyMRegStdYear HandleBTReceivedMessage " + message);
        try {

            // Messages have the form "<type>:<parameters>"
            String[] messageParts = message.split(":");
            String[] parameterParts;
            int messageVal = Integer.parseInt(messageParts[0]);

            SharedPreferences appPrefs = activity.getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor PrefEdit = appPrefs.edit();
            int sortOrder = 1;
            switch (messageVal) {
                case -1:
                    // Close the child tab and reload the years
                    GlobalDataStore.currentActivity2.finish();
                    // Runs the database reload here, on the thread that called this method.
                    loadYears();
                    break;
                case 0:
                    // Sort order and year/class view
                    if (btDeviceStatus == 2) {
                        // A client re-marks students who already have an open meal today, so they
                        // stay out of the counts, before it follows the master's view.
                        insertAlreadySelectedStudents();
                    }
                    sortOrder = 1;
                    PrefEdit.putInt("StudentNameOrder", sortOrder);
                    PrefEdit.apply();
                    CyMRegStudentListFA.sortOrder = sortOrder;

                    int viewAllOld = GlobalDataStore.yearClassView;
                    // "0" is the year view and gets the expandable indicator. Any other number is
                    // used as the view directly.
                    if (messageParts[1].equalsIgnoreCase("0")) {
                        GlobalDataStore.yearClassView = 0;
                        Drawable myDrawable = getResources().getDrawable(R.drawable.year_groups);
                        yearListView.setGroupIndicator(myDrawable);
                    } else {
                        GlobalDataStore.yearClassView = Integer.parseInt(messageParts[1]);
                        yearListView.setGroupIndicator(null);
                    }
                    PrefEdit.putInt("YearClassView", GlobalDataStore.yearClassView);
                    PrefEdit.commit();

                    CyMRegMain.unusedBoolean = false;

                    // Show progress while the years reload
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(getString(R.string.alert_loading_students));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // The groups are only reloaded when the view actually changed. Otherwise the
                    // dialog shown just above is dismissed at once.
                    if (viewAllOld != GlobalDataStore.yearClassView) {
                        Thread newThread = new Thread(new Runnable() {
                            public void run() {
                                loadYears();
                            }
                        });
                        newThread.setPriority(Thread.MAX_PRIORITY);
                        newThread.start();
                    } else {
                        progressDialog.dismiss();
                    }
                    // Goes fullscreen on the commanded view. btMessageHandler case 6 removes the
                    // flag when the link is lost.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    break;
                case 1:
                    // Open the student list for the selected class
                    parameterParts = messageParts[1].split(",");
                    int classIndex = Integer.parseInt(parameterParts[0]);
                    int classGroup = Integer.parseInt(parameterParts[1]);
                    YearGroup ys = (YearGroup) yearGroups.get(classIndex);
                    ClassStats cs = (ClassStats) ys.classes.get(classGroup);
                    GlobalDataStore.selectedGuId = ys.guId;//Set selected year group
                    GlobalDataStore.selectedTitle = ys.name + " Class " + cs.className ;
                    GlobalDataStore.classFilter = cs.className;

                    Intent studentList = null;
                    if (GlobalDataStore.cashCollectionMode) {
                        studentList = new Intent(activity, CyMRegCshStudentList.class);
                    } else {
                        studentList = new Intent(activity, CyMRegStudentListFA.class);
                    }

                    activity.startActivityForResult(studentList, 0);
                    break;
                case 2:
                    // Only the student guid, the second parameter, is used. It is selected on the
                    // front student list fragment in mode 1.
                    parameterParts = messageParts[1].split(",");
                    int classIndex2 = Integer.parseInt(parameterParts[0]);
                    String studentGuid = parameterParts[1];
                    ((StudentListFragment) GlobalDataStore.studentListFragment).selectStudent(studentGuid, 1);
                    break;
                case 3:
                    // Records the student as selected, then closes the front screen with result
                    // 113. An empty guid only closes the screen.
                    String student = messageParts[1];
                    if (!student.isEmpty()) {

                        addBtStudentSelection(student);
                    }
                    GlobalDataStore.currentActivity2.setResult(113);
                    GlobalDataStore.currentActivity2.finish();
                    break;
                case 4:
                    GlobalDataStore.currentActivity2.finish();
                    break;
                case 5:
                    // The mirror of case 3: removes the selection and then closes the front screen
                    // with 113.
                    student = messageParts[1];
                    if (!student.isEmpty()) {
                        removeBtStudentSelection(student);
                    }
                    GlobalDataStore.currentActivity2.setResult(113);
                    GlobalDataStore.currentActivity2.finish();
                    break;
                case 6:
                    // Student view settings
                    parameterParts = messageParts[1].split(",");
                    CyMRegStudentListFA.pendingAction = Integer.parseInt(parameterParts[0]);
                    CyMRegStudentListFA.pageIndex = Integer.parseInt(parameterParts[1]);
                    CyMRegStudentListFA.loadCount = Integer.parseInt(parameterParts[2]);
                    PrefEdit.putInt("StudentView", CyMRegStudentListFA.pendingAction);
                    PrefEdit.commit();
                    ((StudentListFragment) GlobalDataStore.studentListFragment).saveData("Other");
                    break;
                case 7:
                    // Student name sort order

                    CyMRegStudentListFA.sortOrder = Integer.parseInt(messageParts[1]);
                    PrefEdit.putInt("StudentNameOrder", CyMRegStudentListFA.sortOrder);
                    PrefEdit.commit();
                    ((StudentListFragment) GlobalDataStore.studentListFragment).saveData("Other");

                    break;
                // Messages 8 and 9 call selectStudent with no guid, in modes 2 and 3.
                case 8:
                    ((StudentListFragment) GlobalDataStore.studentListFragment).selectStudent("", 2);
                    break;
                case 9:
                    ((StudentListFragment) GlobalDataStore.studentListFragment).selectStudent("", 3);
                    break;
                case 10:
                    // Year/class view changed
                    if (messageParts[1].equalsIgnoreCase("0")) {
                        GlobalDataStore.yearClassView = 0;
                        Drawable myDrawable = getResources().getDrawable(R.drawable.year_groups);
                        yearListView.setGroupIndicator(myDrawable);
                    } else {
                        GlobalDataStore.yearClassView = Integer.parseInt(messageParts[1]);
                        yearListView.setGroupIndicator(null);
                    }
                    CyMRegMain.unusedBoolean = false;
                    alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.please_wait_alert)
                            .setMessage(R.string.student_list_updating)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .create();
                    if (!activity.isFinishing()) {
                        alertDialog.show();
                    }
                    break;
                case 11:
                    // Open the student list for the selected year group
                    int tabItemIndex = Integer.parseInt(messageParts[1].split(",")[0]);
                    YearGroup yg = (YearGroup) yearGroups.get(tabItemIndex);
                    if (GlobalDataStore.yearClassView == 0) {
                        GlobalDataStore.selectedGuId = yg.guId;
                        GlobalDataStore.selectedTitle = yg .name;
                        GlobalDataStore.classFilter = "";
                    } else if (GlobalDataStore.yearClassView == 3) {
                        GlobalDataStore.selectedYearId = yg.yearId;
                        GlobalDataStore.selectedTitle = yg.name;
                    } else {
                        GlobalDataStore.classFilter =  yg.name;
                        GlobalDataStore.selectedTitle =   yg.name;
                    }
                    Intent studentListIntent = null;
                    if (GlobalDataStore.cashCollectionMode) {
                        studentListIntent = new Intent(activity, CyMRegCshStudentList.class);
                    } else {
                        studentListIntent = new Intent(activity, CyMRegStudentListFA.class);
                    }
                    activity.startActivityForResult(studentListIntent, 0);
                    break;

                case 12:
                    // Open the automatic sync
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    Bundle args = new Bundle();
                    args.putBoolean("AutoSync", true);
                    Intent syncIntent = new Intent(this, CySync.class);
                    syncIntent.putExtras(args);
                    startActivityForResult(syncIntent, 1101);

                    break;
                case 13:
                    // Sync finished
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    // "true" is what a client sends after result 12. Any other value shows the
                    // failure dialog.
                    if (messageParts[1].equalsIgnoreCase("true")) {
                        Toast.makeText(getApplicationContext(), "Child tab finished sync.",
                                Toast.LENGTH_SHORT).show();
                    } else {

                        // Create dialog and show option
                        final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);

                        MyAlertDialog.setTitle(R.string.child_sync_failed_title);
                        MyAlertDialog.setMessage(R.string.child_sync_failed_message);

                        // Set the icon for the dialog
                        MyAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                        MyAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                        if (!activity.isFinishing()) {
                            MyAlertDialog.show();
                        }
                    }

                    break;
                case 14:
                    // Stores the client's last sync time. Only a tablet that is already
                    // discoverable, in practice the master, goes on to decide about syncing.
                    autoSyncTime = Long.parseLong(messageParts[1]);
                    if (discoverable) syncBluetoothDevices();

                    break;
                case 15:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    // Send message to server
                    if (btDeviceStatus == 1) {
                        sendBtMessage("0:" + GlobalDataStore.yearClassView);

                        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);

                        MyAlertDialog.setTitle(R.string.child_sync_failed_title);
                        MyAlertDialog.setMessage(R.string.child_sync_failed_message);

                        // Set the icon for the dialog
                        MyAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                        MyAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                        if (!activity.isFinishing()) {
                            MyAlertDialog.show();
                        }
                        Toast.makeText(getApplicationContext(), R.string.sync_completed, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 16:
                    btAllowed = false;
                    // This local shadows the field. Case 17 reassigns it, since both cases share
                    // the switch block's scope.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }
                    break;
                case 17:
                    // Ends the link for good: clears the stored connection and switches Bluetooth
                    // off. A master also shows a notice on the front screen.
                    btAllowed = false;
                    saveConnectionState(false);

                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }

                    if (btDeviceStatus == 1) {
                        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(GlobalDataStore.currentActivity2);
                        logoutDialog.setTitle("Connection loss")
                                .setMessage("Student mode tablet logged out due to inactivity")
                                .setIcon(android.R.drawable.ic_dialog_alert);
                        logoutDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        if (!activity.isFinishing()) {
                            logoutDialog.show();
                        }
                    }
                    break;
                case 18:
                    // Built on the front screen, not necessarily this activity. Message 19, or a
                    // later dismiss of alertDialog, closes it.
                    alertDialog = new AlertDialog.Builder(GlobalDataStore.currentActivity2)
                            .setTitle(R.string.please_wait_alert)
                            .setMessage(R.string.please_wait_alert)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .create();
                    if (!activity.isFinishing()) {
                        alertDialog.show();
                    }
                    break;
                case 19:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("ZalvevelSQM", "Error " + ex.getMessage());
        }
    }

    /**
     * The clear confirmed from the menu. The reload runs on the calling thread, here the UI thread
     * of the dialog click.
     */
    private void deleteStudentSelectedTable() {
        Logger.log("CyMRegStdYear deleteStudentSelectedTable");
        try {
            String query = "DELETE FROM StudentsSelected ";
            GlobalDataStore.database.executeNonQuery(query);
            loadYears();
        } catch (CypDatabase.DatabaseException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Refreshes the allergen and dietary maps, then reads the location's menu settings. When the
     * menu option is 1, it resolves today's day menu guid, with a theme day taking precedence, and
     * rebuilds GlobalDataStore.dayMenuGroups and todaysMenuItems. optionProgressHandler queues it
     * on the UI thread.
     */
    private void loadTodaysMenus() {
        Logger.log("CyMRegStdYear LoadTodaysMenus");

        Log.v("ZalvevelSQM", "LoadTodaysMenus Start    - " + DateUtils.getNowIso());

        GlobalDataStore.todaysMenuItems.clear();
        GlobalDataStore.dayMenuGroups.clear();

        messageView.setVisibility(View.GONE);

        String query = "";
        ArrayList rows = new ArrayList();
        String dayGuid = "";
        String menuOptionStr = "";
        String preOrderLeadDays = "";
        String parentPreselectionCheck = "";

        // Load allergen and dietary data for menu items and students
        loadMenuItemAllergens();

        loadStudentAllergens();

        loadMenuItemDietary();

        loadStudentDietary();

        // Only the first row is read. With no row, nothing below runs and the menu lists stay
        // empty after the clears above.
        query = "SELECT MenuOption, PreOrderLeadDays, PreOrderCutOffTime, ParentPreselectionEnabled FROM Ref_UptakeLocationDetails WHERE LocationGuid IN (SELECT LocationGuid FROM Users)";
        rows = GlobalDataStore.database.executeQuery(query);
        if (!rows.isEmpty()) {
            Row row = (Row) rows.get(0);
            menuOptionStr = row.getValue("MenuOption");
            preOrderLeadDays = row.getValue("PreOrderLeadDays");
            cutOffTime = row.getValue("PreOrderCutOffTime");
            try {
                parentPreselectionCheck = row.getValue("ParentPreselectionEnabled");

                if (parentPreselectionCheck != null && !parentPreselectionCheck.isEmpty()) {

                    parentPreselection = Boolean.parseBoolean(parentPreselectionCheck);
                }
            } catch (Exception ex) {

            }

            if (cutOffTime == null || cutOffTime.isEmpty()) cutOffTime = GlobalDataStore.preOrderCutOffTime;

            // The banner only appears when parents preselect on the same day (lead days "0") with
            // a cut-off set. It is posted through runOnUiThread, which runs at once when already
            // on the UI thread.
            if (parentPreselection && preOrderLeadDays != null && cutOffTime != null && preOrderLeadDays.equals("0") && !cutOffTime.equals("")) { // Check for parent preselection alert to display

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText("Parents are able to select up to " + cutOffTime + ". Please sync after this time to obtain all meal selections");
                    }
                });
            }

            if (menuOptionStr != null && !menuOptionStr.isEmpty()) {


                try {
                    // A value that does not parse keeps the previous menuOption.
                    menuOption = Integer.parseInt(menuOptionStr);
                } catch (Exception ex) {

                }
            }

            // Check if inside a system holiday period and apply no menu option if so
            if (CalendarEvents.isStudentHoliday(DateUtils.getNowIso())) {

                // A student holiday forces option 0, which skips all menu loading below.
                menuOption = 0;
            }

            if (menuOption == 1) {

                // The first ten characters of the week start must match WeekCommencingDate. The
                // day abbreviation is used as a column name of WeekMenu, so the query selects that
                // day's menu guid.
                String weekCommencingDate = DateUtils.getWeekStartString().substring(0, 10);
                String dayOfWeekId = DateUtils.getDayAbbrev();

                query = "SELECT " + dayOfWeekId + " AS DayMenuID, W.WeekMenuGuid" +
                        " FROM  WeekMenu W INNER JOIN lnk_WeekMenuWC L ON L.WeekMenuGuid = W.WeekMenuGuid" +
                        " AND SUBSTR(L.WeekCommencingDate, 0, 11) = '" + weekCommencingDate + "'" +
                        " AND L.MenuTemplateGuid = '" + GlobalDataStore.menuTemplateGuid + "'" +
                        " WHERE CategoryId = " + GlobalDataStore.menuCategoryId;
                // Drinks-only mode always reads the category 1 week menu, whatever category is
                // selected.
                if (GlobalDataStore.onlyDrinksAllowed) {

                    query = "SELECT " + dayOfWeekId + " AS DayMenuID, W.WeekMenuGuid" +
                            " FROM  WeekMenu W INNER JOIN lnk_WeekMenuWC L ON L.WeekMenuGuid = W.WeekMenuGuid" +
                            " AND SUBSTR(L.WeekCommencingDate, 0, 11) = '" + weekCommencingDate + "'" +
                            " AND L.MenuTemplateGuid = '" + GlobalDataStore.menuTemplateGuid + "'" +
                            " WHERE CategoryId = 1";
                }
                rows = GlobalDataStore.database.executeQuery(query);
                if (!rows.isEmpty()) {
                    Row dayRow = (Row) rows.get(0);
                    dayGuid = dayRow.getValue("DayMenuID");
                }

                filterEnabled = false;

                // Theme days can replace the day menu only for the lunch categories (-1 and 1) or
                // in drinks-only mode. filterEnabled records whether that happened.
                if (GlobalDataStore.onlyDrinksAllowed || GlobalDataStore.menuCategoryId <= 1) {

                    // Check for theme day overrides
                    query = "SELECT DayMenuGuid FROM ThemeDays WHERE SUBSTR(Date, 0, 11) = '" + DateUtils.getNowIso().substring(0, 10) + "' AND MenuTemplateGuid = '" + GlobalDataStore.menuTemplateGuid + "' AND LocationGuid = '" + GlobalDataStore.locationGuid + "' ";
                    rows = GlobalDataStore.database.executeQuery(query);
                    if (!rows.isEmpty()) {
                        dayGuid = ((Row) rows.get(0)).getValue("DayMenuGuid");
                        filterEnabled = true;
                    }
                }

                GlobalDataStore.selectedDayMenuGuid = dayGuid;
                // loadDayMenuGroups refills GlobalDataStore.menuItems as a side effect, and that
                // list is then copied into todaysMenuItems.
                GlobalDataStore.dayMenuGroups = loadDayMenuGroups(dayGuid);
                GlobalDataStore.todaysMenuItems.addAll(GlobalDataStore.menuItems);
            }
        }

        Log.v("ZalvevelSQM", "LoadTodaysMenus finished - " + DateUtils.getNowIso());
    }

    /**
     * Returns the Users table's LastSynchronised value in epoch milliseconds. An empty table, or a
     * string that does not match the pattern, returns 0 and so counts as out of date in
     * checkBtDevicesSync.
     */
    private long getDeviceLastSyncTime() {
        Logger.log("CyMRegStdYear getDeviceLastSyncTime");
        ArrayList rows = new ArrayList();
        String query = "Select LastSynchronised from Users";
        rows = GlobalDataStore.database.executeQuery(query);
        if (!rows.isEmpty()) {

            String lastSyncTime = ((Row) rows.get(0)).getValue("LastSynchronised");

            DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                Date date = isoFormat.parse(lastSyncTime);
                return date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    // ---- from CyMRegStdYear.4 ----
    /**
     * Rebuilds yearGroups for the current register date, location, meal category and grouping
     * mode, then sends message 0 to refreshHandler. GlobalDataStore.currentLocationGuid is matched against
     * LocationGuid throughout. A groupingMode of 0 groups by year, 3 groups by key stage, and any
     * other value groups by class. spareFlagJ6 replaces the meal counts with payment totals. All
     * queries run on the calling thread.
     */
    private void loadYears() {
        Logger.log("CyMRegStdYear LoadYears " + GlobalDataStore.yearClassView + " / " + GlobalDataStore.menuCategoryId + " / " + GlobalDataStore.cashCollectionMode);
        Log.d("ddddddddddddddd", "LoadYears");

        // Refreshes GlobalDataStore.freeMealAllowance on every reload.
        loadFsmAllowance();

        // The staff prompt goes through runOnUiThread because loadYears usually runs on a worker
        // thread.
        runOnUiThread(new Runnable() {
           @Override
           public void run() {
              if (GlobalDataStore.requirePayrollNoMealRegister) {
                  if (CyMRegMain.currentStaffGuid.isEmpty()) {
                      CyMRegMain.showStaffLoginDialog(CyMRegStdYear.this, statusTextView, 2);
                  }
                  else {
                      CyMRegMain.showStaffName(statusTextView);
                  }
              }
              else {
                  CyMRegMain.showStaffName(statusTextView);
              }
           }
        });

        // Reset before the query. It is set again only if a row carries a cash or cheque total.
        busy = false;

        String sql = null;
        if (GlobalDataStore.yearClassView == 0) {
            // MealCount counts distinct students with a meal transaction (type 10) for the
            // register date. The transaction must not be void, must not be tied to a meal order,
            // and must have a Rec_Status other than 5. Under SQLite rules SUBSTR with a start of 0
            // returns one character fewer than the length asked for. This therefore compares the
            // first 10 characters of TransactionDate with GlobalDataStore.currentDate, which must
            // use that same 10-character form.
            sql = "SELECT '' AS KeyStageId, Ref_StudentYear.YearGuid, Ref_StudentYear.Description AS Year, (SELECT COUNT(DISTINCT(StudentGuid)) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.currentDate + "' AND TransactionTypeId = 10 ";
            if (GlobalDataStore.menuCategoryId <= 1) {
               sql += "AND MenuItemCategoryId IN (1, -1) ";
            }
            else {
               sql += "AND MenuItemCategoryId = " + GlobalDataStore.menuCategoryId + " ";
            }
            // Students already in StudentsSelected are left out of both counts, and StdCount also
            // leaves out students with MarkPresent set.
            sql += "AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND YearGuid = Ref_StudentYear.YearGuid AND StudentStatusId = 1 AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND Students.Type2Id = 0 )) AS MealCount, (SELECT COUNT(Students.StudentGuid) FROM Students WHERE Students.YearGuid = Ref_StudentYear.YearGuid AND Students.StudentStatusId = 1 AND Students.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ";

            // Breakfast (category 2) and break (category 3) leave out students who opted out of
            // them. Other categories count only Type2Id 0 students.
            if (GlobalDataStore.menuCategoryId == 2) {
               sql += "AND (Students.DisableBreakfast IS NULL OR Students.DisableBreakfast != 'true') ";
            }
            else if (GlobalDataStore.menuCategoryId == 3) {
               sql += "AND (Students.DisableBreak IS NULL OR Students.DisableBreak != 'true') ";
            }
            else {
               sql += "AND Students.Type2Id = 0 ";
            }

            // Only years with at least one Type2Id 0 student at this location are listed, in
            // SpareInt1 order.
            sql += " ) AS StdCount FROM Ref_StudentYear WHERE YearGuid IN ";
            sql += "(SELECT DISTINCT YearGuid FROM Students ";
            sql += " WHERE Students.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Students.Type2Id = 0 ) ";
            sql += "ORDER BY Ref_StudentYear.SpareInt1";

            // Cash collection replaces the meal counts with payment figures per year: MealCount 0,
            // cash and cheque totals and counts, Auto rows and transaction rows. For categories -1
            // and 1 the Type2Id 0 filter is added throughout.
            if (GlobalDataStore.cashCollectionMode) {
               sql = "SELECT '' AS KeyStageId, Ref_StudentYear.YearGuid, Ref_StudentYear.Description AS Year, 0 AS MealCount, ";
               sql += "(SELECT COUNT(Students.StudentGuid) FROM Students WHERE Students.YearGuid = Ref_StudentYear.YearGuid AND Students.StudentStatusId = 1 AND Students.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "') AS StdCount , ";

               sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid))  AS CashTotal , ";
               sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid))  AS CashCount , ";
               sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS ChequeTotal , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS ChequeCount , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS CheckedCnt , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS TxnCnt ";

               sql += "FROM Ref_StudentYear WHERE YearGuid IN ";
               sql += "(SELECT DISTINCT YearGuid FROM Students ";
               sql += " WHERE Students.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) ";
               sql += "ORDER BY Ref_StudentYear.SpareInt1";

               if (GlobalDataStore.menuCategoryId <= 1) {
                  sql = "SELECT '' AS KeyStageId, Ref_StudentYear.YearGuid, Ref_StudentYear.Description AS Year, 0 AS MealCount, ";
                  sql += "(SELECT COUNT(Students.StudentGuid) FROM Students WHERE Students.YearGuid = Ref_StudentYear.YearGuid AND Students.StudentStatusId = 1 AND Students.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Students.Type2Id = 0 ) AS StdCount , ";

                  sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 ))  AS CashTotal , ";
                  sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 ))  AS CashCount , ";
                  sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS ChequeCount , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS TxnCnt ";

                  sql += "FROM Ref_StudentYear WHERE YearGuid IN ";
                  sql += "(SELECT DISTINCT YearGuid FROM Students ";
                  sql += " WHERE Students.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Students.Type2Id = 0 ) ";
                  sql += "ORDER BY Ref_StudentYear.SpareInt1";
               }
            }
        }
        else if (GlobalDataStore.yearClassView == 3) {
            // Key stage view. The WHERE clause uses the StdCount alias, so key stages with no
            // counted students are dropped.
            sql = "SELECT KeyStageId, '' AS YearGuid, K.Description AS Year, (SELECT COUNT(DISTINCT(StudentGuid)) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.currentDate + "' AND TransactionTypeId = 10 ";
            if (GlobalDataStore.menuCategoryId <= 1) {
               sql += "AND MenuItemCategoryId IN (1, -1) ";
            }
            else {
               sql += "AND MenuItemCategoryId = " + GlobalDataStore.menuCategoryId + " ";
            }
            sql += "AND StudentGuid IN (SELECT StudentGuid FROM Students AS S INNER JOIN Ref_StudentYear AS RS ON S.YearGuid = RS.YearGuid INNER JOIN Ref_KeyStages AS RK ON RS.keystageId = RK.keystageId WHERE S.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND RK.KeyStageId = K.KeyStageId AND S.StudentStatusId = 1 AND S.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND S.Type2Id = 0 )) AS MealCount, (SELECT COUNT(1) FROM Students S INNER JOIN Ref_StudentYear AS RS ON S.YearGuid = RS.YearGuid INNER JOIN Ref_KeyStages AS RK ON RS.keystageId = RK.keystageId WHERE S.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND S.StudentStatusId = 1 AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND RK.KeyStageId = K.KeyStageId AND MarkPresent = 'false' ";

            if (GlobalDataStore.menuCategoryId == 2) {
               sql += "AND (S.DisableBreakfast IS NULL OR S.DisableBreakfast != 'true') ";
            }
            else if (GlobalDataStore.menuCategoryId == 3) {
               sql += "AND (S.DisableBreak IS NULL OR S.DisableBreak != 'true') ";
            }
            else {
               sql += "AND S.Type2Id = 0 ";
            }

            sql += ") AS StdCount FROM Ref_KeyStages AS K WHERE StdCount > 0 ORDER BY LOWER(Description)";

            // In cash collection mode the key stage view falls back to the same per-class figures
            // as the class view.
            if (GlobalDataStore.cashCollectionMode) {
               sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
               sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class) AS StdCount , ";

               sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashTotal , ";
               sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashCount , ";
               sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeTotal , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeCount , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS CheckedCnt , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS TxnCnt ";

               sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1 ";
               sql += "GROUP BY stdMain.Class ";
               sql += "ORDER BY LOWER(stdMain.Class)";

               if (GlobalDataStore.menuCategoryId <= 1) {
                  sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
                  sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class AND stdCnt.Type2Id = 0 ) AS StdCount , ";

                  sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashTotal , ";
                  sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashCount , ";
                  sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeCount , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS TxnCnt ";

                  sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1  AND stdMain.Type2Id = 0 ";
                  sql += "GROUP BY stdMain.Class ";
                  sql += "ORDER BY LOWER(stdMain.Class)";
               }
            }
        }
        else {
            // Any view other than 0 and 3 groups students by their Class value.
            sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, (SELECT COUNT(DISTINCT(StudentGuid)) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.currentDate + "' AND TransactionTypeId = 10 ";
            if (GlobalDataStore.menuCategoryId <= 1) {
               sql += "AND MenuItemCategoryId IN (1, -1) ";
            }
            else {
               sql += "AND MenuItemCategoryId = " + GlobalDataStore.menuCategoryId + " ";
            }
            sql += "AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Class = stdMain.Class AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND StudentStatusId = 1 AND Students.Type2Id = 0 )) AS MealCount, (SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.StudentStatusId = 1 AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND stdCnt.Class = stdMain.Class AND MarkPresent = 'false' ";

            if (GlobalDataStore.menuCategoryId == 2) {
               sql += "AND (stdCnt.DisableBreakfast IS NULL OR stdCnt.DisableBreakfast != 'true') ";
            }
            else if (GlobalDataStore.menuCategoryId == 3) {
               sql += "AND (stdCnt.DisableBreak IS NULL OR stdCnt.DisableBreak != 'true') ";
            }
            else {
               sql += "AND stdCnt.Type2Id = 0 ";
            }

            sql += " ) AS StdCount FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1  AND stdMain.Type2Id = 0 ";
            sql += "GROUP BY stdMain.Class ";
            sql += "ORDER BY LOWER(stdMain.Class)";

            if (GlobalDataStore.cashCollectionMode) {
               sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
               sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class) AS StdCount , ";

               sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashTotal , ";
               sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashCount , ";
               sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeTotal , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeCount , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS CheckedCnt , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS TxnCnt ";

               sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1 ";
               sql += "GROUP BY stdMain.Class ";
               sql += "ORDER BY LOWER(stdMain.Class)";

               if (GlobalDataStore.menuCategoryId <= 1) {
                  sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
                  sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class AND stdCnt.Type2Id = 0 ) AS StdCount , ";

                  sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashTotal , ";
                  sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashCount , ";
                  sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeCount , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS TxnCnt ";

                  sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1  AND stdMain.Type2Id = 0 ";
                  sql += "GROUP BY stdMain.Class ";
                  sql += "ORDER BY LOWER(stdMain.Class)";
               }
            }
        }

        // All queries run on the calling thread, which is a worker except where
        // deleteStudentSelectedTable or handleBtMessage case -1 calls this method.
        ArrayList rows = GlobalDataStore.database.query(sql);

        // The list is created only once and otherwise refilled in place, so an adapter already
        // bound to it stays valid.
        if (yearGroups == null) {
            yearGroups = new ArrayList<>();
        }

        yearGroups.clear();

        // With no rows, the totals, counts and cash session flags keep their previous values.
        if (!rows.isEmpty()) {
            cashTotal = 0.0;
            chequeTotal = 0.0;

            cashCount = 0;
            chequeCount = 0;

            for (Row row : (ArrayList<Row>) rows) {
                YearGroup yearGroup = new YearGroup();

                yearGroup.guId = row.getValue("YearGUID");
                yearGroup.yearId = row.getValue("KeyStageId");

                if (GlobalDataStore.yearClassView == 0) {
                    yearGroup.name = "Year " + row.getValue("Year");
                }
                else {
                    yearGroup.name = row.getValue("Year");
                }

                // These two columns are parsed without a null check. Every query variant above
                // supplies them: MealCount is 0 in cash mode, and the COUNT subqueries never
                // return NULL.
                yearGroup.studentCount = Integer.parseInt(row.getValue("MealCount"));
                yearGroup.totalCount = Integer.parseInt(row.getValue("StdCount"));

                String tmpValue = row.getValue("CashTotal");
                // A total is only present in cash mode. Its presence marks the screen busy, which
                // turns on the summary line and the Finish Meal item.
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.cashTotal = Double.parseDouble(tmpValue);
                    busy = true;
                }

                tmpValue = row.getValue("ChequeTotal");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.chequeTotal = Double.parseDouble(tmpValue);
                    busy = true;
                }

                tmpValue = row.getValue("CheckedCnt");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.markedCount = Integer.parseInt(tmpValue);
                }

                tmpValue = row.getValue("TxnCnt");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.mealCount = Integer.parseInt(tmpValue);
                }

                tmpValue =  row.getValue("CashCount");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.cashCount = Integer.parseInt(tmpValue);
                }

                tmpValue = row.getValue("ChequeCount");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.chequeCount = Integer.parseInt(tmpValue);
                }

                // In year view each year also gets its classes, with the same filters narrowed to
                // that year. The grand totals are summed from the classes here, not from the year
                // row, so each payment is added once.
                if (GlobalDataStore.yearClassView == 0) {
                    // Attempt to get the class student count for this group.
                    String classSql = "SELECT DISTINCT StdMain.Class, (SELECT COUNT( DISTINCT StudentGuid) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.currentDate + "' AND TransactionTypeId = 10 ";
                    if (GlobalDataStore.menuCategoryId <= 1) {
                        classSql += "AND MenuItemCategoryId IN (1, -1) ";
                    }
                    else {
                        classSql += "AND MenuItemCategoryId = " + GlobalDataStore.menuCategoryId + " ";
                    }
                    classSql += "AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND YearGuid = '" + yearGroup.guId + "' AND Class = StdMain.Class AND StudentStatusId = 1 AND Students.Type2Id = 0 )) AS MealCount, (SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.YearGuid = '" + yearGroup.guId + "' AND stdCnt.Class = StdMain.Class AND stdCnt.StudentStatusId = 1 ";

                    if (GlobalDataStore.menuCategoryId == 2) {
                        classSql += "AND (stdCnt.DisableBreakfast IS NULL OR stdCnt.DisableBreakfast != 'true') ";
                    }
                    else if (GlobalDataStore.menuCategoryId == 3) {
                        classSql += "AND (stdCnt.DisableBreak IS NULL OR stdCnt.DisableBreak != 'true') ";
                    }
                    else {
                        classSql += "AND stdCnt.Type2Id = 0 ";
                    }

                    classSql += ") AS StdCount FROM Students StdMain WHERE StdMain.YearGuid = '" + yearGroup.guId + "' AND StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1  AND StdMain.Type2Id = 0 ORDER BY LOWER(StdMain.Class)";

                    if (GlobalDataStore.cashCollectionMode) {
                        classSql = "SELECT DISTINCT StdMain.Class, 0 AS MealCount, ";
                        classSql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.YearGuid = '" + yearGroup.guId + "' AND stdCnt.Class = StdMain.Class AND stdCnt.StudentStatusId = 1) AS StdCount , ";

                        classSql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class))  AS CashTotal , ";
                        classSql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class))  AS CashCount , ";
                        classSql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class)) AS ChequeTotal , ";
                        classSql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class)) AS ChequeCount , ";
                        classSql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class)) AS CheckedCnt , ";
                        classSql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class)) AS TxnCnt ";

                        classSql += "FROM Students StdMain WHERE StdMain.YearGuid = '" + yearGroup.guId + "' AND StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1 ";
                        classSql += "ORDER BY LOWER(StdMain.Class)";

                        if (GlobalDataStore.menuCategoryId <= 1) {
                            classSql = "SELECT DISTINCT StdMain.Class, 0 AS MealCount, ";
                            classSql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND stdCnt.YearGuid = '" + yearGroup.guId + "' AND stdCnt.Class = StdMain.Class AND stdCnt.StudentStatusId = 1 AND stdCnt.Type2Id = 0 ) AS StdCount , ";

                            classSql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashTotal , ";
                            classSql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashCount , ";
                            classSql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                            classSql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeCount , ";
                            classSql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                            classSql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.guId + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS TxnCnt ";

                            classSql += "FROM Students StdMain WHERE StdMain.YearGuid = '" + yearGroup.guId + "' AND StdMain.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StdMain.StudentStatusId = 1 AND StdMain.Type2Id = 0 ORDER BY LOWER(StdMain.Class)";
                        }
                    }

                    ArrayList classRows = GlobalDataStore.database.query(classSql);

                    if (!classRows.isEmpty()) {
                        for (Row classRow : (ArrayList<Row>) classRows) {
                            ClassStats classItem = new ClassStats();

                            classItem.className = classRow.getValue("Class");

                            classItem.studentCount = Integer.parseInt(classRow.getValue("MealCount"));
                            classItem.totalCount = Integer.parseInt(classRow.getValue("StdCount"));

                            tmpValue = classRow.getValue("CashTotal");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.cashTotal = Double.parseDouble(tmpValue);
                                cashTotal += classItem.cashTotal;
                                busy = true;
                            }

                            tmpValue = classRow.getValue("ChequeTotal");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.chequeTotal = Double.parseDouble(tmpValue);
                                chequeTotal += classItem.chequeTotal;
                                busy = true;
                            }

                            tmpValue = classRow.getValue("CheckedCnt");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.markedCount = Integer.parseInt(tmpValue);
                            }

                            tmpValue = classRow.getValue("TxnCnt");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.mealCount = Integer.parseInt(tmpValue);
                            }

                            tmpValue =  classRow.getValue("CashCount");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.cashCount = Integer.parseInt(tmpValue);
                                cashCount += classItem.cashCount;
                            }

                            tmpValue = classRow.getValue("ChequeCount");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.chequeCount = Integer.parseInt(tmpValue);
                                chequeCount += classItem.chequeCount;
                            }

                            yearGroup.classes.add(classItem);
                        }
                    }

                }
                else {
                    // Other views have no class level, so the totals come straight from the group
                    // row.
                    cashTotal += yearGroup.cashTotal;
                    cashCount += yearGroup.cashCount;
                    chequeTotal += yearGroup.chequeTotal;
                    chequeCount += yearGroup.chequeCount;
                }

                yearGroups.add(yearGroup);
            }

            GlobalDataStore.cashSessionOpen = false;

            // An open session is a StatusId 0 row with a non-empty SessionDateTime. Only the first
            // such row is used.
            if (GlobalDataStore.cashCollectionMode) {
                String sessionSql = "SELECT Rec_Id, SessionDateTime FROM CashCollectSessions WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StatusId = 0";

                ArrayList sessionRows = GlobalDataStore.database.query(sessionSql);

                if (!sessionRows.isEmpty()) {
                    Row row;
                    row = (Row)sessionRows.get(0);

                    String tmpValue = row.getValue("SessionDateTime");
                    if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                        GlobalDataStore.cashSessionOpen = true;
                        GlobalDataStore.cashSessionId = row.getValue("Rec_Id");
                    }
                }
            }
        }

        Log.d("ddddddddddddddd", "LoadYears finished");

        // Hands the new list to refreshHandler on the main looper, which redraws and dismisses the
        // progress dialog.
        refreshHandler.sendEmptyMessage(0);
    }

    // ---- from CyMRegStdYear.5 ----

    public static int combineFlags(boolean bit1, boolean bit0){
        // Packs two booleans into a two-bit number: for example (true, false) gives 2 and (true,
        // true) gives 3.
        if (bit1 && bit0) return 3;
        else if (bit1) return 2;
        else if (bit0) return 1;
        return 0;
    }
    /**
     * Takes a day menu guid, rebuilds GlobalDataStore.menuItems with one Settings2 per menu item
     * on that day, and returns them as MealRecordState groups. A group closes each time the item's
     * MenuTypeId changes. When maxMeals is at most 1, three fixed entries go at the front of the
     * first group. No rows returns an empty list and leaves menuItems empty.
     */
    public static ArrayList loadDayMenuGroups(String date) {
        com.zalvevel.common.GlobalDataStore.menuItems.clear();
        Settings2 menuItem = null;
        ArrayList year = new ArrayList();
        // quotes doubled so the value stays inside the SQL literal
        String dayMenuGuid = date == null ? null : date.replace("'", "''");

        String sqlQuery;
        sqlQuery = "SELECT MenuItem.MenuItemGuid, MenuItem.ShortName, MenuItem.Description, MenuItem.MenuTypeId, " +
        "MenuItem.MenuSubTypeId, Note, Photo, Ref_MenuItemTypes.Description AS MnuType, " +
        "MenuItem.StudentVisible, MenuItem.StaffVisible, " +
        "MenuItem.SpecialVisible, MenuItem.EmployeeDiscountVisible, " +
        "MenuItem.Other1Visible, MenuItem.Other2Visible, " +
                "Caleries, Ref_MenuItemTypes.NoOfItemsAllowed, DisabledTypes, Ref_MenuSubTypes.Colour, " +
                "MenuItem.AmalgamatedDietaryID, " +
        "CASE WHEN (MenuItemLabels.MenuItemLabelGuid = '' OR MenuItemLabels.MenuItemLabelGuid IS NULL) " +
                "THEN Ref_MenuItemTypes.MenuTypeId " +
                "ELSE MenuItemLabels.MenuItemLabelGuid " +
         "END AS MenuItemLabelGuid, " +
        "CASE WHEN (MenuItemLabels.ZIndex = '' OR MenuItemLabels.ZIndex IS NULL) " +
                "THEN -1 " +
                "ELSE MenuItemLabels.ZIndex " +
         "END AS MenuItemLabelZIndex, " +
        "CASE WHEN (MenuItemLabels.Description = '' OR MenuItemLabels.Description IS NULL) " +
                "THEN Ref_MenuItemTypes.Description " +
                "ELSE (MenuItemLabels.Description || ' (' || Ref_MenuItemTypes.Description || ')')  " +
         "END AS MenuItemLabel " +

        "FROM MenuItem " +
                "INNER JOIN Ref_MenuItemTypes ON Ref_MenuItemTypes.MenuTypeId = MenuItem.MenuTypeId " +
                "INNER JOIN lnk_dayMenuItems ON lnk_dayMenuItems.MenuItemGuid = MenuItem.MenuItemGuid " +
                    "AND lnk_dayMenuItems.DayMenuGuid = '" + dayMenuGuid + "' " +
                "LEFT JOIN MenuItemLabels ON MenuItem.MenuItemLabelGuid = MenuItemLabels.MenuItemLabelGuid " +
                "LEFT OUTER JOIN Ref_MenuSubTypes ON MenuItem.MenuSubTypeId = Ref_MenuSubTypes.MenuSubTypeId " +
        "ORDER BY Ref_MenuItemTypes.ZOrder, LOWER(MenuItemLabels.Description), lnk_dayMenuItems.ZOrder";//sort by MemuType
        // Drinks-only mode keeps only items with MenuTypeId 100, in the same sort order.
        if (com.zalvevel.common.GlobalDataStore.onlyDrinksAllowed){
            sqlQuery = "SELECT MenuItem.MenuItemGuid, MenuItem.ShortName, MenuItem.Description, MenuItem.MenuTypeId, " +
                    "MenuItem.MenuSubTypeId, Note, Photo, Ref_MenuItemTypes.Description AS MnuType, " +
                    "MenuItem.StudentVisible, MenuItem.StaffVisible, " +
                    "MenuItem.SpecialVisible, MenuItem.EmployeeDiscountVisible, " +
                    "MenuItem.Other1Visible, MenuItem.Other2Visible, " +
                    "Caleries, Ref_MenuItemTypes.NoOfItemsAllowed, DisabledTypes, Ref_MenuSubTypes.Colour, " +
                    "MenuItem.AmalgamatedDietaryID, " +
                    "CASE WHEN (MenuItemLabels.MenuItemLabelGuid = '' OR MenuItemLabels.MenuItemLabelGuid IS NULL) " +
                    "THEN Ref_MenuItemTypes.MenuTypeId " +
                    "ELSE MenuItemLabels.MenuItemLabelGuid " +
                    "END AS MenuItemLabelGuid, " +
                    "CASE WHEN (MenuItemLabels.ZIndex = '' OR MenuItemLabels.ZIndex IS NULL) " +
                    "THEN -1 " +
                    "ELSE MenuItemLabels.ZIndex " +
                    "END AS MenuItemLabelZIndex, " +
                    "CASE WHEN (MenuItemLabels.Description = '' OR MenuItemLabels.Description IS NULL) " +
                    "THEN Ref_MenuItemTypes.Description " +
                    "ELSE (MenuItemLabels.Description || ' (' || Ref_MenuItemTypes.Description || ')')  " +
                    "END AS MenuItemLabel " +

                    "FROM MenuItem " +
                    "INNER JOIN Ref_MenuItemTypes ON Ref_MenuItemTypes.MenuTypeId = MenuItem.MenuTypeId " +
                    "INNER JOIN lnk_dayMenuItems ON lnk_dayMenuItems.MenuItemGuid = MenuItem.MenuItemGuid " +
                    "AND lnk_dayMenuItems.DayMenuGuid = '" + dayMenuGuid + "' " +
                    "LEFT JOIN MenuItemLabels ON MenuItem.MenuItemLabelGuid = MenuItemLabels.MenuItemLabelGuid " +
                    "LEFT OUTER JOIN Ref_MenuSubTypes ON MenuItem.MenuSubTypeId = Ref_MenuSubTypes.MenuSubTypeId " +
                    "WHERE MenuItem.MenuTypeId = 100 " +
                    "ORDER BY Ref_MenuItemTypes.ZOrder, LOWER(MenuItemLabels.Description), lnk_dayMenuItems.ZOrder";//sort by MemuType
        }
        ArrayList keys = com.zalvevel.common.GlobalDataStore.database.query(sqlQuery);
        if (!keys.isEmpty()) {
            for (int i = 0, size = keys.size(); i < size; i++) {
                Row row = (Row) keys.get(i);
                menuItem = new Settings2();
                // Settings2 fields are reused for menu data: startTime holds ShortName, endTime
                // Description, code the item guid, suffix Note, format Photo and label Caleries.
                menuItem.startTime = row.getValue("ShortName");
                String caption = row.getValue("Description");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.endTime = row.getValue("Description");
                }

                menuItem.code = row.getValue("MenuItemGuid");
                menuItem.suffix = row.getValue("Note");
                menuItem.format = row.getValue("Photo");
                menuItem.label = row.getValue("Caleries");
                caption = row.getValue("Colour");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.location = row.getValue("Colour");
                }

                // Each visibility flag is cleared only by an explicit "false". A null or empty
                // column leaves the Settings2 default.
                String value = row.getValue("StudentVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showTitle = false;
                value = row.getValue("StaffVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showSubtitle = false;
                value = row.getValue("SpecialVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showCode = false;
                value = row.getValue("EmployeeDiscountVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showLevel = false;
                value = row.getValue("Other1Visible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showBadge = false;
                value = row.getValue("Other2Visible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showDate = false;

                caption = row.getValue("MenuTypeId");
                if (caption != null && !caption.isEmpty()) {
                    // minValue holds the menu type, step the number of items allowed and prefix
                    // the type description. A parse failure leaves whatever had been set before
                    // it.
                    try {
                        menuItem.minValue = Integer.parseInt(row.getValue("MenuTypeId"));
                        menuItem.step = Integer.parseInt(row.getValue("NoOfItemsAllowed"));
                        menuItem.prefix = row.getValue("MnuType");
                    } catch (Exception ignored) {
                    }
                }
                caption = row.getValue("MenuSubTypeId");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.maxValue = Integer.parseInt(row.getValue("MenuSubTypeId"));
                }

                caption = row.getValue("DisabledTypes");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.hint = row.getValue("DisabledTypes");
                }

                caption = row.getValue("MenuItemLabel");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.pattern = row.getValue("MenuItemLabel");
                }
                caption = row.getValue("MenuItemLabelGuid");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.unit = row.getValue("MenuItemLabelGuid");
                }

                caption = row.getValue("AmalgamatedDietaryID");
                if (caption != null && !caption.isEmpty()) {
                    // An empty AmalgamatedDietaryID leaves count at its default, and the
                    // compatibility query below still runs with that value.
                    menuItem.count = Integer.parseInt(row.getValue("AmalgamatedDietaryID"));
                }
                // Collects the student diet ids compatible with this item into items.
                // filterMenuItems checks that list when updatedDietaryLogic is on.
                String sqCmd = "SELECT StudentAmalgamatedDietaryID FROM Ref_StudentDietTypeCompatibilities WHERE MenuItemAmalgamatedDietaryID = " + menuItem.count;
                ArrayList table = com.zalvevel.common.GlobalDataStore.database.query(sqCmd);
                for (Row item : (ArrayList<Row>) table) {
                    menuItem.items.add(Integer.valueOf(item.getValue("StudentAmalgamatedDietaryID")));
                }
                Boolean isCustom = Boolean.FALSE;
                menuItem.options = com.zalvevel.common.GlobalDataStore.getAllergens(isCustom, menuItem.code);
                menuItem.choices = com.zalvevel.common.GlobalDataStore.getDietaryList(isCustom, menuItem.code);
                // remark becomes a comma list of allergen ids, and note and memo become comma
                // lists of dietary ids and photos. For example, allergens 3 and 7 give "3,7".
                // filterMenuItems splits note on commas.
                if ( menuItem.options != null) {
                    for (CountedText entryName : (ArrayList<CountedText>) menuItem.options) {
                        if (menuItem.remark.isEmpty()) {
                            menuItem.remark = String.valueOf(entryName.count);
                        } else {
                            menuItem.remark = menuItem.remark + "," + entryName.count;
                        }
                    }
                }
                if ( menuItem.choices != null) {
                    for (StudentRecord choice : (ArrayList<StudentRecord>) menuItem.choices) {
                        if (menuItem.note.isEmpty()) {
                            menuItem.note = String.valueOf(choice.count);
                        } else {
                            menuItem.note = menuItem.note + "," + choice.count;
                        }
                        if (menuItem.memo.isEmpty()) {
                            menuItem.memo = choice.guid;
                        } else {
                            menuItem.memo = menuItem.memo + "," + choice.guid;
                        }
                    }
                }

                com.zalvevel.common.GlobalDataStore.menuItems.add(menuItem);
            }

            // The first item's type opens the first group, so the fixed entries below join the
            // first group whatever minValue they carry.
            int type = com.zalvevel.common.GlobalDataStore.menuItems.get(0).minValue;
            MealRecordState meal = new MealRecordState();
            meal.kind = type;
            meal.guid = com.zalvevel.common.GlobalDataStore.menuItems.get(0).prefix;
            meal.sortOrder = 1;

            // The three fixed entries, with their own guids and hint list, are only added when at
            // most one meal is allowed. Each one also becomes GlobalDataStore.currentItem in turn.
            if (com.zalvevel.common.GlobalDataStore.maxMeals<=1) {
                menuItem = new Settings2();
                com.zalvevel.common.GlobalDataStore.currentItem = menuItem;
                menuItem.startTime = "Present - Meal required";
                menuItem.code = "99999999-9999-9999-9999-999999999999";
                menuItem.suffix = "";
                menuItem.format = "";
                menuItem.label = "";
                menuItem.minValue = 0;
                menuItem.step = 1;
                menuItem.prefix = "Special";
                menuItem.pattern = "Special";
                menuItem.unit = "-1";
                meal.entries.add(menuItem);

                    menuItem = new Settings2();
                    com.zalvevel.common.GlobalDataStore.currentItem = menuItem;
                    menuItem.startTime = "Present - Meal not required";
                    menuItem.code = "99999999-9999-9999-9999-888888888888";
                    menuItem.suffix = "";
                    menuItem.format = "";
                    menuItem.label = "";
                    menuItem.minValue = -1;
                    menuItem.step = 1;
                    menuItem.prefix = "Special";
                    menuItem.pattern = "Special";
                    menuItem.unit = "-1";
                    meal.entries.add(menuItem);

                menuItem = new Settings2();
                com.zalvevel.common.GlobalDataStore.currentItem = menuItem;
                menuItem.startTime = com.zalvevel.common.GlobalDataStore.mealNotRequiredTitle;
                menuItem.code = com.zalvevel.common.GlobalDataStore.blankItemGuid;
                menuItem.suffix = "";
                menuItem.format = "";
                menuItem.label = "";
                menuItem.minValue = 1;
                menuItem.step = 1;
                menuItem.prefix = "Main";
                menuItem.pattern = "Main";
                menuItem.unit = "1";
                menuItem.hint = "-1;-2;5;6;100;101;500";
                meal.entries.add(menuItem);
            }

            // Grouping depends on the query's order keeping each type's items next to each other.
            // For example, types 1, 1, 5 give two groups: the fixed entries plus two items, then
            // one item.
            for (Settings2 r : com.zalvevel.common.GlobalDataStore.menuItems) {
                if (type != r.minValue) {
                    year.add(meal);
                    type = r.minValue;

                    meal = new MealRecordState();
                    meal.kind = type;
                    meal.guid = r.prefix;
                    meal.sortOrder = r.step;
                }
                meal.entries.add(r);
            } // end for
            year.add(meal);
        }//end if

        return year;
    }
    /**
     * Returns the items to leave out, in input order; the callers remove them.
     */
    public static ArrayList filterMenuItems(ArrayList menuItems, FormState order) {
        // Goes through each record and decides whether to return it. With order.step 3, records
        // below 100 are skipped and never returned. updatedDietaryLogic returns records whose
        // compatible diet list lacks order.index. Otherwise each id in order.hintText is tested
        // against the record's note ids.
        ArrayList menuItemsF = new ArrayList();
        boolean recalled;
        String[] stateArray = order.hintText.split(",");
        for (Settings2 record : (ArrayList<Settings2>) menuItems) {
            recalled = false;
            if (order.step==3 && record.minValue<100) continue;
            if (com.zalvevel.common.GlobalDataStore.updatedDietaryLogic) {
                recalled = !record.items.contains(order.index);
            }
            else if (order.hintText.length() > 0) {
                String[] entryArray = record.note.split(",");
                // the first form value that qualifies the item keeps it
                for (String stateText : stateArray) {
                    try {
                        if (dietaryFlags!=null){
                            // An inverted dietary id returns the record when the record has that
                            // id. For a normal id, the record is returned when it lacks the id.
                            // For id "0", the record is returned when it has neither "0" nor "1".
                            // For example, with flag 4 false, note "2,4" is kept and note "2" is
                            // returned.
                            if ((boolean)dietaryFlags.get(Integer.parseInt(stateText))) {
                                if (Arrays.asList(entryArray).contains(stateText)) {
                                    recalled = true;
                                    break;
                                }
                            }
                            else {
                                if (stateText.equals("0")) {
                                    if (!(Arrays.asList(entryArray).contains("0") || Arrays.asList(entryArray).contains("1"))) {
                                        recalled = true;
                                        break;
                                    }
                                }
                                else {
                                    if (!Arrays.asList(entryArray).contains(stateText)) {
                                        recalled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A non-numeric id, or one missing from dietaryFlags, which throws when
                        // unboxed, also returns the record.
                        e.printStackTrace();
                        recalled = true;
                        break;
                    }
                }
            }

            // The blank item is never returned, whatever the checks above decided.
            if (record.code.equals(com.zalvevel.common.GlobalDataStore.blankItemGuid)) recalled = false;
            if (recalled) {
                menuItemsF.add(record);
            }
        }
        return menuItemsF;
    }


    // ---- from CyMRegStdYear.6 ----

	// dismisses the progress dialog on the main thread
	final Handler progressDismissHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};


	/**
	 * sqlEscapeString wraps the value in single quotes and doubles any inside, so O'Neil becomes
	 * 'O''Neil'. String.valueOf turns null into the text null.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Spreads the student's allowance for currentDate over that day's meals in query order,
	 * writing each meal's FreePortion, then stores what is left in Lnk_StudentFSMAllowance. The
	 * initialAllowance argument counts only when no allowance row exists for the date. A new row
	 * records GlobalDataStore.freeMealAllowance as InitialAllowance, not this argument.
	 */
	public static void applyFreeMealAllowance(FormState formState, double initialAllowance, String currentDate) {
		// Nothing to do when neither form flag is set. dirty is the flag paired with the fsm
		// options and valid the one paired with the uifsm options.
		if ((!formState.dirty && !formState.valid)) return;
		
    	// Category 2 returns when neither option is enabled. When exactly one is enabled, it also
    	// returns unless the matching form flag is set. For example, fsm on, uifsm off and dirty
    	// false returns. Category 3 below follows the same rule.
    	if (GlobalDataStore.menuCategoryId == 2 && !GlobalDataStore.fsmForCategory2 && !GlobalDataStore.uifsmForCategory2) return;
		if (GlobalDataStore.menuCategoryId == 2 && (!GlobalDataStore.fsmForCategory2 || !GlobalDataStore.uifsmForCategory2)) {
			if (GlobalDataStore.fsmForCategory2 && !formState.dirty) return;
			if (GlobalDataStore.uifsmForCategory2 && !formState.valid) return;
		}
    	
    	if (GlobalDataStore.menuCategoryId == 3 && !GlobalDataStore.fsmForCategory3 && !GlobalDataStore.uifsmForCategory3) return;
		if (GlobalDataStore.menuCategoryId == 3 && (!GlobalDataStore.fsmForCategory3 || !GlobalDataStore.uifsmForCategory3)) {
			if (GlobalDataStore.fsmForCategory3 && !formState.dirty) return;
			if (GlobalDataStore.uifsmForCategory3 && !formState.valid) return;
		}
		
		if (formState.saved) return;
    	
    	// Categories 1 and -1 are always covered, and 2 or 3 are added when an enabled option
    	// matches a form flag. For example, fsmForCategory2 with dirty gives "1, -1, 2".
    	String menuCategories = "1, -1";
	    if (GlobalDataStore.fsmForCategory2 || GlobalDataStore.uifsmForCategory2) {
	    	if (GlobalDataStore.fsmForCategory2 && formState.dirty) menuCategories += ", 2";
	    	else if (GlobalDataStore.uifsmForCategory2 && formState.valid) menuCategories += ", 2";
	    }
	    if (GlobalDataStore.fsmForCategory3 || GlobalDataStore.uifsmForCategory3) {
	    	if (GlobalDataStore.fsmForCategory3 && formState.dirty) menuCategories += ", 3";
	    	else if (GlobalDataStore.uifsmForCategory3 && formState.valid) menuCategories += ", 3";
	    }
	    
	    double pendingOrdersBalance = 0;
	    // total of the student's pending orders for the day
	    String sqlQry = "select SUM(MealOrderItems.Quantity * MealOrderItems.MenuItemPrice) AS totalPrice"
				+ " from MealOrders INNER JOIN MealOrderItems ON MealOrders.OrderGuid = MealOrderItems.OrderGuid "
	    		+ "WHERE MealOrders.StatusId = 1"
	    		+ " AND MealOrders.studentGuid = " + quote(formState.name) + " "
	    		+ "AND SUBSTR(MealOrders.TransactionDate, 0, 11) = " + quote(currentDate) + " "
	    		;
		// Status 1 orders for the day are taken off the allowance first. They are added back when
		// the remainder is stored.
		ArrayList rows = GlobalDataStore.database.executeQuery(sqlQry);
		if(!rows.isEmpty()) {
			Row row = (Row) rows.get(0);
			String total = row.getValue("totalPrice");	
			if (total != null && !total.isEmpty()) pendingOrdersBalance = Double.parseDouble(total);
		}
		
	    sqlQry = "SELECT Rec_Id, InitialAllowance FROM Lnk_StudentFSMAllowance WHERE StudentGuid = " + quote(formState.name) + " AND SUBSTR(Date, 0, 11) = " + quote(currentDate) + " ";
    	// An existing row for the day overrides the argument, with an empty value counting as 0.
    	// Its Rec_Id is updated at the end.
    	rows = GlobalDataStore.database.executeQuery(sqlQry);

    	if (!rows.isEmpty()) {
    		Row row = (Row) rows.get(0);
    		String allowance = row.getValue("InitialAllowance");
    		if (allowance != null && !allowance.isEmpty()) initialAllowance = Double.parseDouble(allowance);
    		else initialAllowance = 0;
    	}
    	
    	// For example, an allowance of 2.50 with 1.00 of pending orders leaves 1.50 to spread over
    	// today's meals.
    	double remAllowanceWithPendingOrders = initialAllowance - pendingOrdersBalance; // allowance left once pending orders are taken off
    	if (remAllowanceWithPendingOrders < 0) remAllowanceWithPendingOrders = 0;
    	
    	// X lists one entry per non-order category and one per meal order, each with its earliest
    	// creation time. Y lists the costed transactions. The allowance therefore goes to the
    	// earliest group first and, within a group, to the highest cost first.
    	String MealsAndPaymentsQry = "SELECT Y.Cost, Y.TransactionGuid, Y.UploadedToExternal FROM "
    	+ "(SELECT MenuItemCategoryId, MIN(CreatedDateTime) AS CreatedDateTime, '00000000-0000-0000-0000-000000000000' AS MealOrderGuid FROM MealsAndPayments WHERE StudentGuid = " + quote(formState.name)
    	+ " AND SUBSTR(TransactionDate, 0, 11) = " + quote(currentDate)
    	+ " AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND TransactionTypeId = 10"
    	+ " AND (void = 'false' OR void IS NULL OR void = '')"
    	+ " AND (DutyMeal = 'false' OR DutyMeal IS NULL OR DutyMeal = '')"
    	+ " AND menuItemCategoryId IN (" + menuCategories + ")"
    	+ " GROUP BY MenuItemCategoryId "
    	+ "UNION SELECT 1 AS MenuItemCategoryId, MIN(CreatedDateTime) AS CreatedDateTime, MealOrderGuid FROM MealsAndPayments WHERE StudentGuid = " + quote(formState.name)
		+ " AND SUBSTR(TransactionDate, 0, 11) = " + quote(currentDate)
		+ " AND (MealOrderGuid IS NOT NULL AND MealOrderGuid != '')" 
		+ " AND TransactionTypeId = 10"
    	+ " AND (void = 'false' OR void IS NULL OR void = '')"
    	+ " AND (DutyMeal = 'false' OR DutyMeal IS NULL OR DutyMeal = '')"
    	+ " GROUP BY MealOrderGuid "
    	+ ") AS X "
    	+ "LEFT OUTER JOIN (SELECT (Quantity * MealPrice) AS Cost, menuItemCategoryId, TransactionGuid, UploadedToExternal, (CASE WHEN (MealOrderGuid IS NULL OR MealOrderGuid == '') THEN '00000000-0000-0000-0000-000000000000' ELSE MealOrderGuid END) AS MealOrderGuid, MenuItemTypeId" 
	    + " from mealsAndPayments WHERE studentGuid = " + quote(formState.name)
	    + " AND TransactionTypeId = 10"
	    + " AND SUBSTR(TransactionDate, 0, 11) = " + quote(currentDate)
        + " AND (void = 'false' OR void IS NULL OR void = '')"
        + " AND (DutyMeal = 'false' OR DutyMeal IS NULL OR DutyMeal = '')"
        + " ) Y ON X.MenuItemCategoryId = Y.MenuItemCategoryId AND X.MealOrderGuid = Y.MealOrderGuid "
    	+ "ORDER BY X.CreatedDateTime, Y.Cost DESC, Y.MenuItemTypeId ASC"
    	;
    	ArrayList mealRows = GlobalDataStore.database.executeQuery(MealsAndPaymentsQry);
    	
    	boolean allTransactionsUploadedToExternal = true;
    	for (Row row : (ArrayList<Row>) mealRows) {
			String cost = row.getValue("Cost");
			// An X entry with no matching transaction has no cost, is skipped, and does not affect
			// the upload check.
			if (cost == null || cost.isEmpty()) continue;
			double price = Double.parseDouble(cost);
			String transactionGuid = row.getValue("TransactionGuid");
			String ExternalFlag = row.getValue("UploadedToExternal");
			
    		boolean dutyMeal = false, valid = false;
			String freeMealQry;
    		if (ExternalFlag == null || ExternalFlag.equals("") || ExternalFlag.equalsIgnoreCase("false")) allTransactionsUploadedToExternal = false;
    		// A meal fully covered keeps the form flags, and the remainder is rounded to two
    		// decimals with Locale.US so the string parses back. Otherwise the meal gets the
    		// remainder as its free portion, with both flags false. Example: with 1.50 left, a
    		// 2.00 meal gets 1.50, and a following 1.00 meal gets 0.
    		if (remAllowanceWithPendingOrders >= price) {
    			remAllowanceWithPendingOrders -= price;
				remAllowanceWithPendingOrders = Double.parseDouble(String.format(Locale.US, "%.2f", remAllowanceWithPendingOrders));
				dutyMeal = formState.dirty;
				valid = formState.valid;
    		}
    		else {
    			// only the remaining allowance is free, nothing is left afterwards
    			price = remAllowanceWithPendingOrders;
    			remAllowanceWithPendingOrders = 0; 
    		}
    		
			// Each costed transaction gets its free portion and flags. Rec_Status '-1' is moved to
			// '4', and other statuses are kept.
			freeMealQry =
		    "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, FreePortion = '" + price + "', EntitledtoFreeSchoolLunch = '" + dutyMeal  + "', UIFSM = '" + valid + "', ModifiedOn = '" + DateUtils.getNowIso() + "' WHERE TransactionGuid = " + quote(transactionGuid);

			try {
				GlobalDataStore.database.executeNonQuery(freeMealQry);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
        } // end loop

		// Applies only to the two listed area guids, and only when today had at least one row and
		// every costed row is marked uploaded.
		if ((GlobalDataStore.areaGuid.equals("22222222-2222-2222-2222-222222222222") || GlobalDataStore.areaGuid.equals("33333333-3333-3333-3333-333333333333")) && allTransactionsUploadedToExternal && (!mealRows.isEmpty())) {
			// only create adjustment records once every transaction has been uploaded to the external system
			insertFsmAdjustment(formState.name, currentDate);
		}
		
		// Clear free portions on voided meals
		String resetQry =
		"UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, FreePortion = '0', EntitledtoFreeSchoolLunch = 'false', UIFSM = 'false', DutyMeal = 'false', ModifiedOn = '" + DateUtils.getNowIso() + "' WHERE StudentGuid = " + quote(formState.name) + " AND Void = 'true' AND FreePortion > 0 ";

		try {
			GlobalDataStore.database.executeNonQuery(resetQry);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		// Continuing the example: a remainder of 0 plus 1.00 pending gives 1.00 stored as
		// RemainingAllowance.
		double remAllowanceWithoutPendingOrders = remAllowanceWithPendingOrders + pendingOrdersBalance; // remaining balance with the pending orders added back
		Log.d("ddddddddddd", "pendingOrdersBalance " + pendingOrdersBalance);
		Log.d("ddddddddddd", "remAllowanceWithPendingOrders " + remAllowanceWithPendingOrders);
		Log.d("ddddddddddd", "realRemainingBalance " + remAllowanceWithoutPendingOrders);
		// Persist remaining allowance
		if (!rows.isEmpty()) {
			Row row = (Row) rows.get(0);
			String recordId = row.getValue("Rec_Id");
			String sqlQ = "UPDATE Lnk_StudentFSMAllowance SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, RemainingAllowance = '" + remAllowanceWithoutPendingOrders + "', ModifiedOn = '" + DateUtils.getNowIso() + "' WHERE Rec_Id = " + quote(recordId);
			
			try {
				GlobalDataStore.database.executeNonQuery(sqlQ);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
		}
		else {
			ContentValues values = new ContentValues();
			values.put("Rec_Status", "3");
			values.put("StudentGuid", formState.name);
			values.put("Date", currentDate);
			values.put("InitialAllowance", GlobalDataStore.freeMealAllowance);
			
			values.put("RemainingAllowance", remAllowanceWithoutPendingOrders);
			values.put("CreatedOn", DateUtils.getNowIso());
			values.put("AddedFrom", "1");
			values.put("ModifiedOn", DateUtils.getNowIso());
			values.put("Rec_Id", UUID.randomUUID().toString());

			GlobalDataStore.database.database.insertOrThrow("Lnk_StudentFSMAllowance", null, values);
		}
	}

    private void loadDietaryFlags() {
    	// Rebuilt in onCreate. A null or empty IsInverted counts as false, and parseBoolean treats
    	// any text other than "true" (case ignored) as false.
    	dietaryFlags = new HashMap();
    	
    	String sqlQuery = "SELECT DietaryID, IsInverted FROM Ref_Dietary";
    	
		ArrayList rows = GlobalDataStore.database.executeQuery(sqlQuery);

		for (Object temp : rows) {
    		Row row = (Row) temp;
    		
    		int dietaryId = Integer.parseInt(row.getValue("DietaryID"));
    		boolean isInverted = (row.getValue("IsInverted") != null && !row.getValue("IsInverted").equals("")) ? Boolean.parseBoolean(row.getValue("IsInverted")) : false;

    		dietaryFlags.put(dietaryId, isInverted);
    	}
	}
	
	/**
	 * Used by a client before it follows the master and after its own sync. It copies today's meal
	 * transactions with Rec_Status -1 in the current category into StudentsSelected. Rows already
	 * present are inserted again, and any error is logged.
	 */
	private void insertAlreadySelectedStudents() {
		Logger.log("CyMRegStdYear insertAlreadySelectedStuData ");
    	// The first ten characters of currentDateTime are compared with SUBSTR(..., 1, 10), the
    	// same range as SUBSTR(..., 0, 11) elsewhere.
    	String currentDate = GlobalDataStore.currentDateTime.substring(0, 10);

		try {
			String qry = "SELECT StudentGuid FROM MealsAndPayments WHERE Rec_Status = -1 AND MenuItemCategoryId = " + GlobalDataStore.menuCategoryId + " AND Void = 'false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND TransactionTypeId = 10 AND SUBSTR(TransactionDate, 1, 10) = " + quote(currentDate) + " ";
			ArrayList rows = GlobalDataStore.database.executeQuery(qry);
			for (Object temp : rows) {

				Row row = (Row)temp;
				String StudentGuid = row.getValue("StudentGuid");

				String selectQry = "INSERT INTO StudentsSelected (StudentGuid) VALUES(" + quote(StudentGuid) + ")";
				GlobalDataStore.database.executeNonQueryAutoSync(selectQry);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadFsmAllowance() {
    	// Starts at 0, which stays when no usable row is found or the value is empty.
    	GlobalDataStore.freeMealAllowance = 0;
    	String sQry = "SELECT Allowance FROM FSMAllowances WHERE locationGuid = " + quote(GlobalDataStore.locationGuid) + " AND Allowance IS NOT NULL AND Allowance != '' ";
    	ArrayList rows = GlobalDataStore.database.executeQuery(sQry);
    	
    	// When the location has no non-empty allowance row, a second query without the non-empty
    	// filter is tried.
    	if (rows.isEmpty()) {
    		sQry = "SELECT Allowance FROM FSMAllowances WHERE locationGuid = '00000000-0000-0000-0000-000000000000' ";
    		rows = GlobalDataStore.database.executeQuery(sQry);
    	}
    	
    	if (!rows.isEmpty()) {
    		Row row = (Row) rows.get(0);
    		String allowance = row.getValue("Allowance");
    		if (allowance != null && !allowance.equals("")) {
    			GlobalDataStore.freeMealAllowance = Double.parseDouble(allowance);
    		}
    	}
	}
	
	
	private void loadWeekMenus() {
		// Categories that have a week menu for the current template and this week, in ascending id
		// order. DISTINCT covers all three columns, so a category linked to two week menus appears
		// twice.
		String sqlQry =
				"SELECT DISTINCT C.MenuCategoryId, C.Description, WC.WeekMenuGuid " +
				"FROM WeekMenu WM " +
				"INNER JOIN lnk_WeekMenuWC WC ON WM.WeekMenuGuid = WC.WeekMenuGuid AND WC.MenuTemplateGuid = " + quote(GlobalDataStore.menuTemplateGuid) + " AND SUBSTR(WC.WeekCommencingDate, 0, 11) = " + quote(DateUtils.getWeekStartString().substring(0,10)) + " " +
				"INNER JOIN Ref_MenuCategories C ON WM.CategoryId = C.MenuCategoryId " +
				"ORDER BY C.MenuCategoryId ASC";
		mealCategories = GlobalDataStore.database.executeQuery(sqlQry);
	}
	
	private void selectMenuCategory(int menuCategId) {
		// -1 is the fallback Lunch item. Any other id must match a loaded category. An unknown id
		// returns before the dialog is shown, so it changes nothing.
		if (menuCategId == -1) {
			GlobalDataStore.menuCategoryId = -1; 
			GlobalDataStore.weekMenuGuid = ""; 
		}
		else {
			if (mealCategories == null) return;
			
			boolean found = false;
			for (Object temp : mealCategories) {
				Row row = (Row) temp;
				
				int catId = Integer.parseInt(row.getValue("MenuCategoryId"));
				if (catId != menuCategId) continue;
				GlobalDataStore.menuCategoryId = catId;
				GlobalDataStore.weekMenuGuid = row.getValue("WeekMenuGuid");
				found = true;
				break;
			}
			if (!found) return;
		}
		
    	progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(false);
	    progressDialog.show();
		
		optionProgressHandler.sendEmptyMessage(0);	
	}
	
	
	//BT funcs from here
	private void makeDiscoverable() {

		Logger.log("CyMRegStdYear makeDiscoverable");
		// Renames the adapter after the device, replacing the location name set by
		// connectAsMaster. A duration of 0 asks the system to stay discoverable with no time
		// limit.
		bluetoothAdapter.setName(GlobalDataStore.deviceName + " - Master");
		if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			Log.v("ZalvevelSQM", "Discoverable ");
			startActivityForResult(discoverableIntent, 4); // discoverable request
		}
		else{
			discoverable = true;
		}

	}




	/**
	 * Flags the reconnect before anything else, so message 7 is ignored until a connection is
	 * made. The master's address is looked up among the paired devices; when none matches, no
	 * thread starts and btReconnecting stays true until message 4 or a dialog button clears it.
	 * The thread stops once btConnected is set or btReconnecting is cleared.
	 */
	private void connectToSavedMaster(){
		//connect to the master tablet device if an address is stored for it in shared prefs
		// a thread retries the connection to the saved master every 8 seconds
		btReconnecting = true;

		// get the address of the current master device
		SharedPreferences settings = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);
		btMasterAddress = settings.getString("BTMaster_Connected", "");
		
        if (btConnection != null) {
			btConnection.stop();
		}

		// Initialize the bluetooth service to perform bluetooth connections
        btConnection = new BluetoothService(activity, btMessageHandler);

        // Start the service if it is idle (state 0)
		if (btConnection.getState() == 0) {
        	btConnection.start2();
		}

		// If there are paired devices
		boolean found = false;
		BluetoothDevice target = null;
		if (!btMasterAddress.isEmpty()) {
			// Get the Bluetooth devices
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			if (!pairedDevices.isEmpty()) {
				for (BluetoothDevice device : pairedDevices) {

					// See if we connected previously to this device
					if (device.getAddress().equalsIgnoreCase(btMasterAddress)) {
						found = true;
						target = device;
						break;
					}
				}
			}
		}

		if (found) {
			final BluetoothDevice finalTarget = target;
			new Thread(new Runnable() {
				@Override
				public void run() {

					while (!btConnected && btReconnecting) {
						try {
							//sleep to allow connection on master if needed!
							Thread.sleep(8000);
							if (btReconnecting) {
								btConnection.connect(finalTarget, true);
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}).start();
		}

	}

	/**
	 * Writes only while the static service exists and reports state 3. Otherwise, or for an empty
	 * message, it returns silently. Bytes use the platform default charset, matching the decoding
	 * in btMessageHandler.
	 */
	public static void sendBtMessage(String message){
		Logger.log("CyMRegStdYear sendBTMessage");
		if(btConnection == null){
			return;
		}
		// state 3 means connected
		if (btConnection.getState() != 3) {
			return;
		}
		if (message.length() > 0) {
			byte[] send = message.getBytes();
			btConnection.write(send);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
		Logger.log("CyMRegStdYear onActivityResult "+requestCode+" / "+resultCode);

		// Points the front screen back at this activity, which handleBtMessage and the static
		// helpers finish or use.
		GlobalDataStore.currentActivity2 = this;
        switch (resultCode) {

    		// Result 999 tells the other tablet "17" before switching Bluetooth off and passing
    		// 999 up.
    		case 999:
    			// exit the app
    			btAllowed = false;
    			sendBtMessage("17");
    			BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    			if(myBluetoothAdapter.isEnabled()){ //only do this if BT was enabled
    				myBluetoothAdapter.disable();
    			}

					activity.setResult(999);
					activity.finish();


    			break;
    			
	        // Result 10 finishes this screen and passes 10 up.
	        case 10:
	        	activity.setResult(10);
    			activity.finish();
	        	break;

	        case 23:
	        	startActivityForResult(new Intent(this, CyMRegStudentListFA.class), 0);
	        	break;


    		// With a link, a master sends "12:" so the client starts its own auto sync, then
    		// blocks until told which category to use. A client re-marks its selections and sends
    		// "13:true". Without a link, the class selection is cleared.
    		case 12:

				//take a note if BT user is allowed to disable bluetooth
    			btAllowed= !GlobalDataStore.btToggleLocked;

				if (btConnected) {
					//ensure second tablet is prompted and the cook tab is informed
					if (btDeviceStatus == 1) {	//second tab
						sendBtMessage("12:");

						alertDialog = new AlertDialog.Builder(this)
								.setTitle(R.string.waiting)
								.setMessage(R.string.choose_category_from_master_tab)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false).create();

						if(!activity.isFinishing()){
							alertDialog.show();
						}

					} else if (btDeviceStatus == 2) {	//cook
						insertAlreadySelectedStudents();
						sendBtMessage("13:true");
						Toast.makeText(getApplicationContext(), "Cook tab ok", Toast.LENGTH_SHORT).show();
					}
				}
				else{	//no BT
					GlobalDataStore.classSelected = false;

					if(!GlobalDataStore.keepBluetoothOn){
						CyMRegMain.unusedBoolean = false;
					}
				}

				// With no category chosen, getMealSession asks again. Otherwise the week menus and
				// groups are reloaded for the current category.
				if (GlobalDataStore.menuCategoryId == -1) {
					getMealSession();
					break; //all menu categories chosen
				}

				loadWeekMenus();

    	    	progressDialog.setMessage(getString(R.string.please_wait));
    		    progressDialog.setIndeterminate(true);
    		    progressDialog.setCancelable(false);
    		    progressDialog.show();
			
    			optionProgressHandler.sendEmptyMessage(0);	
	        	break;
	        	
	        // Reloads the groups on a worker after clearing the class selection.
	        case 13:
				GlobalDataStore.classSelected = false;

				//show progress dialog first
    	    	progressDialog.setMessage(getString(R.string.please_wait));
    		    progressDialog.setIndeterminate(true);
    		    progressDialog.setCancelable(false);
    		    progressDialog.show();
    		    
    		    
    		    // load off the UI thread
    		    Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						loadYears();
					}
				});
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
	    		
	        	break;
	        	
	        // Result 14 sends "15". On a master, which also shows a notice here, the client is
	        // then put back on the view stored in btSyncState.
	        case 14:

	        	sendBtMessage("15");
	        	if (btDeviceStatus == 1) {
			    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.information);
					builder.setMessage(R.string.cannot_exit_page_orders);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					
					builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			        		
						}
					});
		        	if(!activity.isFinishing()){
	        			builder.show();
	      			}

					Toast.makeText(getApplicationContext(), R.string.bluetooth_reconnecting, Toast.LENGTH_LONG).show();
					sendBtMessage("0:"+GlobalDataStore.btSyncState);

				}
	        	
	        	break;
        }
        

        {
        	switch (requestCode) {
        	
        	case 1: // connect device request
        		
        		// A picker that returns without RESULT_OK leaves the tablet unconnected.
        		if (resultCode == Activity.RESULT_OK){
        			connectDevice(data, true);
        		}
            	
        		break;
        
        	case 3: // enable bluetooth request

            	// When the request to enable Bluetooth returns
            	if (resultCode == Activity.RESULT_OK) {
            		onBluetoothEnabled();
            	} else {
						// User did not enable Bluetooth or an error occurred
            			Toast.makeText(activity, "BT not enabled", Toast.LENGTH_LONG).show();
            			// A refused enable request leaves the tablet with no role, so the
            			// role-specific menus and checks treat it as unconnected.
            			btDeviceStatus = 0; //not setup yet as a master/secondary tab
            	}
        		break;
        	}
        }
        // Request 4 marks the adapter discoverable whatever the result code. If a client is
        // already linked, the sync check runs now instead of waiting for the next message 14.
        if(requestCode == 4){
			// if been granted discovery request
			discoverable = true;
			if(btConnected){
				syncBluetoothDevices();
			}
		}
        
    }

    /** Bluetooth was switched on at the user's request (request 3): set up the link for this tablet's role. */
    private void onBluetoothEnabled() {
        // setupMessaging2 always creates a new service, so the old one is stopped first.
        if (btConnection != null) btConnection.stop();
        setupMessaging2();
    }
}
