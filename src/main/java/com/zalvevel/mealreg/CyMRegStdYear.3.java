package com.zalvevel.mealreg;

import adapter.student.BluetoothService;
import adapter.student.ClassStats;
import adapter.student.DateSyncActivity;
import adapter.student.YearClassAdapter;
import adapter.student.YearGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import app.util2.CalendarEvents;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CyMRegStdYear extends DateSyncActivity   {
    public static int btDeviceStatus;
    private Activity activity;
    private TextView txtErrorMessage;
    private ExpandableListView expLisStudents;
    private YearClassAdapter adapter;
    private double cashTotal = 0.0;
    private double chequeTotal = 0.0;
    private ProgressDialog pd = null;
    private int BTDevice = -1;
    private boolean discoverable = false;
    int reconnectAttempts = 0;
    private long autoSyncTime;
    private AlertDialog alertDialog;
    private boolean connecting = false;
    public static BluetoothService btConnection;
    ArrayList mealCategories;
    public ArrayList yearGroups;
    public static Boolean btAllowed = true;

    String cutOffTime = "";
    boolean parentPreselection = false;

    // Menu option of the uptake location
    private int menuOption = 0;
    private boolean btConnected = false;

    public static HashMap dietaryFlags;

    // Set when a theme day menu is used for today
    public static boolean filterEnabled;

    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;

    // Name of the connected device
    private String connectedDeviceName = null;
    private String connectedDeviceAddress = null;
    private AlertDialog dialog;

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
            rows = (ArrayList) GlobalDataStore.database.executeQuery(query);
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

    private boolean btDisconnectHandled = false;

    private void connectDevice(final BluetoothDevice device) {

        pd.setMessage("Trying to connect cook device");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        btDisconnectHandled = false;

        Thread thread = new Thread() {

            @Override
            public void run() {
                connecting = true;
                for (int i = 0; i < 10; i++) {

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


    private void handleBtMessage(String message) {
        Logger.log("CyMRegStdYear HandleBTReceivedMessage " + message);
        try {

            // Messages have the form "<type>:<parameters>"
            String[] messageParts1 = message.split(":");
            String[] messageParts2;
            int messageVal = Integer.parseInt(messageParts1[0]);

            SharedPreferences appPrefs = activity.getSharedPreferences("CyStudentListPrefsFile", 0);
            SharedPreferences.Editor PrefEdit = appPrefs.edit();
            int sortOrder = 1;
            switch (messageVal) {
                case -1:
                    // Close the child tab and reload the years
                    GlobalDataStore.currentActivity2.finish();
                    loadYears();
                    break;
                case 0:
                    // Sort order and year/class view
                    if (btDeviceStatus == 2) {
                        insertAlreadySelectedStudents();
                    }
                    sortOrder = 1;
                    PrefEdit.putInt("StudentNameOrder", sortOrder);
                    PrefEdit.apply();
                    CyMRegStudentListFA.sortOrder = sortOrder;

                    int viewAllOld = GlobalDataStore.yearClassView;
                    if (messageParts1[1].equalsIgnoreCase("0")) {
                        GlobalDataStore.yearClassView = 0;
                        Drawable myDrawable = getResources().getDrawable(R.drawable.year_groups);
                        expLisStudents.setGroupIndicator(myDrawable);
                    } else {
                        GlobalDataStore.yearClassView = Integer.parseInt(messageParts1[1]);
                        expLisStudents.setGroupIndicator(null);
                    }
                    PrefEdit.putInt("YearClassView", GlobalDataStore.yearClassView);
                    PrefEdit.commit();

                    CyMRegMain.unusedBoolean = false;

                    // Show progress while the years reload
                    pd = new ProgressDialog(activity);
                    pd.setMessage(getString(R.string.alert_loading_students));
                    pd.setIndeterminate(true);
                    pd.setCancelable(false);
                    pd.show();

                    if (viewAllOld != GlobalDataStore.yearClassView) {
                        Thread newThread = new Thread(new Runnable() {
                            public void run() {
                                loadYears();
                            }
                        });
                        newThread.setPriority(Thread.MAX_PRIORITY);
                        newThread.start();
                    } else {
                        pd.dismiss();
                    }
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    break;
                case 1:
                    // Open the student list for the selected class
                    messageParts2 = messageParts1[1].split(",");
                    int classIndex = Integer.parseInt(messageParts2[0]);
                    int classGroup = Integer.parseInt(messageParts2[1]);
                    YearGroup ys = (YearGroup) yearGroups.get(classIndex);
                    ClassStats cs = (ClassStats) ys.classes.get(classGroup);
                    GlobalDataStore.selectedYearGuid = ys.yearGuid;//Set selected year group
                    GlobalDataStore.selectedClassLabel = ys.yearName + " Class " + cs.className ;
                    GlobalDataStore.selectedClassName = cs.className;

                    Intent studentList = null;
                    if (GlobalDataStore.useCashStudentList) {
                        studentList = new Intent(activity, CyMRegCshStudentList.class);
                    } else {
                        studentList = new Intent(activity, CyMRegStudentListFA.class);
                    }

                    activity.startActivityForResult(studentList, 0);
                    break;
                case 2:
                    messageParts2 = messageParts1[1].split(",");
                    int classIndex2 = Integer.parseInt(messageParts2[0]);
                    String studentGuid = messageParts2[1];
                    GlobalDataStore.studentListHelper.refreshStudents(studentGuid, 1);
                    break;
                case 3:
                    String student = messageParts1[1];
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
                    student = messageParts1[1];
                    if (!student.isEmpty()) {
                        removeBtStudentSelection(student);
                    }
                    GlobalDataStore.currentActivity2.setResult(113);
                    GlobalDataStore.currentActivity2.finish();
                    break;
                case 6:
                    // Student view settings
                    messageParts2 = messageParts1[1].split(",");
                    CyMRegStudentListFA.pendingAction = Integer.parseInt(messageParts2[0]);
                    CyMRegStudentListFA.pageIndex = Integer.parseInt(messageParts2[1]);
                    CyMRegStudentListFA.loadCount = Integer.parseInt(messageParts2[2]);
                    PrefEdit.putInt("StudentView", CyMRegStudentListFA.pendingAction);
                    PrefEdit.commit();
                    GlobalDataStore.studentListHelper.reloadStudents("Other");
                    break;
                case 7:
                    // Student name sort order

                    CyMRegStudentListFA.sortOrder = Integer.parseInt(messageParts1[1]);
                    PrefEdit.putInt("StudentNameOrder", CyMRegStudentListFA.sortOrder);
                    PrefEdit.commit();
                    GlobalDataStore.studentListHelper.reloadStudents("Other");

                    break;
                case 8:
                    GlobalDataStore.studentListHelper.refreshStudents("", 2);
                    break;
                case 9:
                    GlobalDataStore.studentListHelper.refreshStudents("", 3);
                    break;
                case 10:
                    // Year/class view changed
                    if (messageParts1[1].equalsIgnoreCase("0")) {
                        GlobalDataStore.yearClassView = 0;
                        Drawable myDrawable = getResources().getDrawable(R.drawable.year_groups);
                        expLisStudents.setGroupIndicator(myDrawable);
                    } else {
                        GlobalDataStore.yearClassView = Integer.parseInt(messageParts1[1]);
                        expLisStudents.setGroupIndicator(null);
                    }
                    CyMRegMain.unusedBoolean = false;
                    alertDialog = new AlertDialog.Builder(this)
                            .setTitle(2131821709)
                            .setMessage(2131821179)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .create();
                    if (!activity.isFinishing()) {
                        alertDialog.show();
                    }
                    break;
                case 11:
                    // Open the student list for the selected year group
                    int tabItemIndex = Integer.parseInt(messageParts1[1].split(",")[0]);
                    YearGroup yg = (YearGroup) yearGroups.get(tabItemIndex);
                    if (GlobalDataStore.yearClassView == 0) {
                        GlobalDataStore.selectedYearGuid = yg.yearGuid;
                        GlobalDataStore.selectedClassLabel = yg .yearName;
                        GlobalDataStore.selectedClassName = "";
                    } else if (GlobalDataStore.yearClassView == 3) {
                        GlobalDataStore.selectedYearKey = yg.yearKey;
                        GlobalDataStore.selectedClassLabel = yg.yearName;
                    } else {
                        GlobalDataStore.selectedClassName =  yg.yearName;
                        GlobalDataStore.selectedClassLabel =   yg.yearName;
                    }
                    Intent studentList2 = null;
                    if (GlobalDataStore.useCashStudentList) {
                        studentList2 = new Intent(activity, CyMRegCshStudentList.class);
                    } else {
                        studentList2 = new Intent(activity, CyMRegStudentListFA.class);
                    }
                    activity.startActivityForResult(studentList2, 0);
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

                    if (messageParts1[1].equalsIgnoreCase("true")) {
                        Toast.makeText(getApplicationContext(), "Child tab finished sync.",
                                Toast.LENGTH_SHORT).show();
                    } else {

                        // Create dialog and show option
                        final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);

                        MyAlertDialog.setTitle(2131820600);
                        MyAlertDialog.setMessage(2131820599);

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
                    autoSyncTime = Long.parseLong(messageParts1[1]);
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

                        MyAlertDialog.setTitle(2131820600);
                        MyAlertDialog.setMessage(2131820599);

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
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }
                    break;
                case 17:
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
                    alertDialog = new AlertDialog.Builder(GlobalDataStore.currentActivity2)
                            .setTitle(2131821709)
                            .setMessage(2131821709)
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


    private void loadTodaysMenus() {
        Logger.log("CyMRegStdYear LoadTodaysMenus");

        Log.v("ZalvevelSQM", "LoadTodaysMenus Start    - " + DateUtils.getNowIso());

        GlobalDataStore.todaysMenuItems.clear();
        GlobalDataStore.dayMenuGroups.clear();

        txtErrorMessage.setVisibility(View.GONE);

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

        query = "SELECT MenuOption, PreOrderLeadDays, PreOrderCutOffTime, ParentPreselectionEnabled FROM Ref_UptakeLocationDetails WHERE LocationGuid IN (SELECT LocationGuid FROM Users)";
        rows = (ArrayList) GlobalDataStore.database.executeQuery(query);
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

            if (parentPreselection && preOrderLeadDays != null && cutOffTime != null && preOrderLeadDays.equals("0") && !cutOffTime.equals("")) { // Check for parent preselection alert to display

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText("Parents are able to select up to " + cutOffTime + ". Please sync after this time to obtain all meal selections");
                    }
                });
            }

            if (menuOptionStr != null && !menuOptionStr.isEmpty()) {


                try {
                    menuOption = Integer.parseInt(menuOptionStr);
                } catch (Exception ex) {

                }
            }

            // Check if inside a system holiday period and apply no menu option if so
            if (CalendarEvents.isStudentHoliday(DateUtils.getNowIso())) {

                menuOption = 0;
            }

            if (menuOption == 1) {

                String weekCommencingDate = DateUtils.getWeekStartString().substring(0, 10);
                String dayOfWeekId = DateUtils.getDayAbbrev();

                query = "SELECT " + dayOfWeekId + " AS DayMenuID, W.WeekMenuGuid" +
                        " FROM  WeekMenu W INNER JOIN lnk_WeekMenuWC L ON L.WeekMenuGuid = W.WeekMenuGuid" +
                        " AND SUBSTR(L.WeekCommencingDate, 0, 11) = '" + weekCommencingDate + "'" +
                        " AND L.MenuTemplateGuid = '" + GlobalDataStore.menuTemplateGuid + "'" +
                        " WHERE CategoryId = " + GlobalDataStore.categoryId;
                if (GlobalDataStore.onlyDrinksAllowed) {

                    query = "SELECT " + dayOfWeekId + " AS DayMenuID, W.WeekMenuGuid" +
                            " FROM  WeekMenu W INNER JOIN lnk_WeekMenuWC L ON L.WeekMenuGuid = W.WeekMenuGuid" +
                            " AND SUBSTR(L.WeekCommencingDate, 0, 11) = '" + weekCommencingDate + "'" +
                            " AND L.MenuTemplateGuid = '" + GlobalDataStore.menuTemplateGuid + "'" +
                            " WHERE CategoryId = 1";
                }
                rows = (ArrayList) GlobalDataStore.database.executeQuery(query);
                if (!rows.isEmpty()) {
                    Row dayRow = (Row) rows.get(0);
                    dayGuid = dayRow.getValue("DayMenuID");
                }

                filterEnabled = false;

                if (GlobalDataStore.onlyDrinksAllowed || GlobalDataStore.categoryId <= 1) {

                    // Check for theme day overrides
                    query = "SELECT DayMenuGuid FROM ThemeDays WHERE SUBSTR(Date, 0, 11) = '" + DateUtils.getNowIso().substring(0, 10) + "' AND MenuTemplateGuid = '" + GlobalDataStore.menuTemplateGuid + "' AND LocationGuid = '" + GlobalDataStore.locationGuid + "' ";
                    rows = (ArrayList) GlobalDataStore.database.executeQuery(query);
                    if (!rows.isEmpty()) {
                        dayGuid = ((Row) rows.get(0)).getValue("DayMenuGuid");
                        filterEnabled = true;
                    }
                }

                GlobalDataStore.selectedDayMenuGuid = dayGuid;
                GlobalDataStore.dayMenuGroups = loadDayMenuGroups(dayGuid);
                GlobalDataStore.todaysMenuItems.addAll(GlobalDataStore.allMenuItems);
            }
        }

        Log.v("ZalvevelSQM", "LoadTodaysMenus finished - " + DateUtils.getNowIso());
    }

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
}
