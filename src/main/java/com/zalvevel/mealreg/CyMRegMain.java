/*
 * Runs the meal-register dashboard. onCreate shows a blocking progress dialog and starts
 * loadInitialData on a background thread. That method reads icons, location, date and cash-session
 * state from the local database, builds the dashboard tiles, and either asks for a staff login or
 * opens CyMRegStdYear directly. It also compares local and server pre-order counts. Anything that
 * touches views goes back to the main thread through runOnUiThread or the three main-looper
 * handlers. Static members hold the logged-in staff identity and the shared login dialog for use
 * by other activities. Result codes 999 and 10 from child activities are passed up the activity
 * chain, and tablet-login records are written on exit paths when a staff member is logged in.
 */
package com.zalvevel.mealreg;

import adapter.student.DateSyncActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

import app.util2.CommonUtils;
import app.util2.DashboardAdapter;
import app.util2.DateUtils;
import app.util2.DownloadItem;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Refreshable;
import app.util2.Row;

public class CyMRegMain extends DateSyncActivity implements Refreshable {

    private GridView grid;
    /**
     * This is the same list object handed to gridAdapter in onCreate, so it is only cleared and
     * refilled on the UI thread, followed by notifyDataSetChanged. It holds DownloadItem tiles.
     */
    private ArrayList tiles = null;
    private DashboardAdapter gridAdapter = null;
    /**
     * This dialog is created and shown in onCreate and stays up until hideProgressHandler
     * dismisses it after the first load finishes.
     */
    private ProgressDialog progressDialog = null;
    private Activity activity;
    /**
     * This is read from the btDevicesNeedReConnect extra. When true, loadInitialData skips its
     * direct launch of CyMRegStdYear and hideProgressHandler relaunches it once the load ends,
     * with the reconnect extra set.
     */
    private boolean reconnectDevices = false;

    /**
     * An empty string means no staff member is logged in. Every tablet-login write in this class
     * is skipped while it is empty. It is static so the register screens can read it and the
     * static login helpers can set it.
     */
    public static String currentStaffGuid = "";
    public static String currentStaffName = "";

    /**
     * This is the single staff login dialog shared by the static helpers. showStaffLoginDialog
     * replaces it, and loginStaffByPayroll cancels it after a successful login.
     */
    static Dialog dialog;
    public static Boolean unusedBoolean=false;
    public static boolean preOrderToggleDisabled = false;

    /**
     * This handler is bound to the main looper so the background load can dismiss the progress
     * dialog and start an activity. loadInitialData sends to it as its last step.
     */
    final Handler hideProgressHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Logger.log("CyMRegMain hideProgress");
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            if (reconnectDevices)
            {

                // The flag is cleared before relaunching, so a later refreshData run that ends
                // here does not reconnect again.
                reconnectDevices = false;

                //--- Allow the devices to be reconnected
                GlobalDataStore.btDevicesConnecting = false;
                GlobalDataStore.btDevicesConnected = false;

                // The register is started for result with request 1000, the same code used by the
                // normal launch paths.
                Intent intent = new Intent(activity, CyMRegStdYear.class);
                intent.putExtra("btDevicesNeedReConnect", true);
                activity.startActivityForResult(intent, 1000);
            }
        }
    };

    /**
     * The background load uses this handler to show the toast on the main thread, both when the
     * device is offline and when the server count call throws.
     */
    final Handler noInternetHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Logger.log  ("CyMRegMain shoNoInternet");
            Toast.makeText(activity, R.string.uptoDateWifiTitle, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * This handler shows the sync prompt on the main thread. It expects the message data to carry
     * the meal-count difference under MealCount.
     */
    final Handler notUpToDateHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Logger.log  ("CyMRegMain showNotUptodate");

            int mealCount = msg.getData().getInt("MealCount");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            syncDialog = builder.setTitle(R.string.uptoDateTitle)
                    .setMessage(getString(R.string.uptoDateMsg) + " " + String.valueOf(mealCount) + " "
                            + getString(R.string.uptoDateMessage))
                    .setPositiveButton(R.string.sync, new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Bundle b = new Bundle();
                            b.putBoolean("AutoSync", true);

                            Intent i = new Intent(activity, CySync.class);
                            i.putExtras(b);
                            // AutoSync is passed in the extras bundle. The sync result comes back
                            // with request code 1101, which onActivityResult handles in its
                            // general branches.
                            startActivityForResult(i, 1101);
                        }
                    })
                    .setNegativeButton(R.string.not_now, new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.finish();
                        }
                    }).create();

            // The dialog is only shown while the activity is not finishing, because showing a
            // dialog for a finishing activity can fail once its window is gone.
            if (!activity.isFinishing())
                syncDialog.show();
        }
    };

    private AlertDialog syncDialog = null;

    /**
     * This method sets the shared open-session flag and id from the first session with StatusId 0
     * at the current location. The session counts as open only if its SessionDateTime is
     * non-empty.
     */
    private void checkCashSessions()
    {
        Logger.log  ("CyMRegMain CheckCashSessions");

        // The flag is reset first so that a true value left from an earlier check does not survive
        // when no open session is found now. openCashSessionId is left as it was.
        GlobalDataStore.cashSessionOpen = false;

        String sqlStr = "SELECT Rec_Id, SessionDateTime FROM CashCollectSessions WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid
                + "' AND StatusId = 0";
        ArrayList sessions = GlobalDataStore.database.query(sqlStr);

        if (!sessions.isEmpty())
        {
            Row sessionRow = (Row) sessions.get(0);
            String endDate = sessionRow.getValue("SessionDateTime");
            if (endDate != null && endDate.length() > 0)
            {
                GlobalDataStore.cashSessionOpen = true;
                GlobalDataStore.openCashSessionId = sessionRow.getValue("Rec_Id");
            }
        }      
    }

    /**
     * Sets the result code and finishes. A back-press exit passes 999 up. Any other exit passes 10
     * and records a staff exit row when a login is required and someone is logged in. Within this
     * class it is only called from the exit confirmation, with false.
     */
    private void exitApp(boolean backPressed)
    {
        Logger.log  ("CyMRegMain ExitApp " + backPressed);
        if (backPressed)
            setResult(999);
        else
        {
            setResult(10);

            if ((GlobalDataStore.requirePayrollNoMealRegister)&&(!currentStaffGuid.equals("")))
                GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeExit);
        }
        finish();
    }

    /**
     * Runs off the UI thread, from onCreate and refreshData. It fills shared location and date
     * state, builds the tiles in a local list, routes to login or the register, and checks
     * pre-order counts. It then posts the tile swap and the progress dismissal to the main thread
     * in that order.
     */
    private void loadInitialData()
    {
        Logger.log  ("CyMRegMain LoadInitialData");

        String mealRegDesc = "";
        String mealreg = "";
        String prebookings = "";
        String transactions = "";

        // Setup module images
        String sql = "SELECT ModuleId, Icon, ModuleName FROM TabletModuleIcons WHERE ModuleId IN (11, 201, 202)";

        ArrayList result = GlobalDataStore.database.query(sql);

        // ModuleId must parse as an integer, or parseInt throws out of the whole load. A module
        // with no row leaves its icon, and for module 11 its name, as an empty string.
        for (Row row : (ArrayList<Row>) result)
        {
            if (Integer.parseInt(row.getValue("ModuleId")) == 11) // mealreg
            {
                mealreg = row.getValue("Icon");
                mealRegDesc = row.getValue("ModuleName");
            }
            if (Integer.parseInt(row.getValue("ModuleId")) == 201) // prebookings
                prebookings = row.getValue("Icon");
            if (Integer.parseInt(row.getValue("ModuleId")) == 202) // transactions
                transactions = row.getValue("Icon");
        }

        // Load the buttons
        final ArrayList<DownloadItem> newTiles = new ArrayList<DownloadItem>();

        // totalBytes serves as the tile code here: 200 for the meal register, 202 for
        // transactions, 201 for cash collection. The later loops find the cash collection tile by
        // the value 201. The meal register tile is always added first.
        DownloadItem t = new DownloadItem();
        t.totalBytes = 200;
        t.fileName = mealRegDesc;
        t.guid = mealreg;
        newTiles.add(t);

        // Load the position
        String loadSQL = "SELECT LocationGuid,Address1,AreaGuid, LocationTypeGuid FROM Locations WHERE Locations.LocationGuid IN (SELECT LocationGuid FROM Users) ";

        // Only the first matching location is used. If there is none, the shared location fields
        // keep their earlier values and default meal prices are not loaded, so the later queries
        // filter on whatever currentLocationGuid already held.
        ArrayList rows = GlobalDataStore.database.query(loadSQL);
        if (!rows.isEmpty())
        {
            Row row = (Row) rows.get(0);
            GlobalDataStore.currentLocationGuid = row.getValue("LocationGuid");
            GlobalDataStore.locationAddress = row.getValue("Address1");
            GlobalDataStore.areaGuid = row.getValue("AreaGuid");
            GlobalDataStore.locationTypeGuid = row.getValue("LocationTypeGuid");

            GlobalDataStore.loadDefaultSiteMealPrices();
        }
        
        GlobalDataStore.currentDateIso = DateUtils.getNowIso();

        // Truncate today's date to the start of the day
        try
        {
            // The date is cut to the start of the day, and its first ten characters become
            // currentDate, which the pre-order query compares against. If parsing or formatting
            // throws, currentDateIso stays as the untruncated now value and currentDate is left
            // unchanged.
            String dateIso = GlobalDataStore.currentDateIso;
            dateIso = DateUtils.formatIso(DateUtils.truncateToDay(DateUtils.parseDate(dateIso)));
            GlobalDataStore.currentDateIso = dateIso;
            String dateStr = dateIso.substring(0, 10);
            GlobalDataStore.currentDate = dateStr;
        }
        catch (Exception ex) {}

        //--- If enabled add shortcut to the transactions menu
        if (GlobalDataStore.transactionsEnabled==true)
        {

            t = new DownloadItem();
            t.totalBytes = 202;
            t.guid = transactions;
            t.fileName = "Transaction";
            newTiles.add(t);
        }

        //--- If using cash collection add shortcut to the prebookings menu
        if (GlobalDataStore.cashCollection==true)
        {

            t = new DownloadItem();
            t.totalBytes = 201;
            t.guid = prebookings;
            t.fileName = "Cash Collection";
            // cashSessionOpen can still hold the result of an earlier check at this point. The
            // loop after checkCashSessions below sets this flag again from fresh data. For
            // example, a stale true followed by no open session gives 1 here and 0 afterwards.
            if (GlobalDataStore.cashSessionOpen==true)
                t.retryCount = 1; //flags an open cash collection session
            newTiles.add(t);
        }

        //--- If the staff member has to log in then do so, otherwise go straight through to the meal register
        if (GlobalDataStore.requirePayrollNoMealRegister==true)
        {
            // Show staff login dialog
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // initialActionId 1 makes a successful login open the meal register, unless
                    // cash collection is on.
                    showStaffLoginDialog(CyMRegMain.this, null, 1);
                }
            });
        } else
        {
            // With cash collection on, the dashboard stays up so its tiles can be chosen. With
            // reconnectDevices set, hideProgressHandler does the launch instead.
            if ((GlobalDataStore.cashCollection==false)&&(!reconnectDevices))
            {
                Intent intent = new Intent(activity, CyMRegStdYear.class);
                activity.startActivityForResult(intent, 1000);
            }
        }

        int totalMealsRegistered = 0;
        int totalMealsSales = 0;

        // This counts distinct students whose pre-orders for currentDate have StatusId 3 or 4. A
        // parse failure leaves the count at 0.
        String mealPreOrdersSql = "SELECT COUNT(DISTINCT(StudentGuid)) AS nCount FROM MealsPreOrdered WHERE SUBSTR(RequiredDate, 0, 11) = '" + GlobalDataStore.currentDate + "' AND StatusId IN (3,4) ";
        ArrayList mealPreOrdersRS = GlobalDataStore.database.query(mealPreOrdersSql);
        if (!rows.isEmpty())
        {
            try
            {
                totalMealsRegistered = Integer.parseInt(((Row)mealPreOrdersRS.get(0)).getValue("nCount"));
            }
            catch (Exception ex) { totalMealsRegistered = 0; }
        }

        // The server total is requested only when the device is online. Offline, both counts are
        // forced to 0, so no sync prompt appears and only the toast is shown.
        if (CommonUtils.isOnline(activity))
        {
            RequestParams rp = new RequestParams();
            rp.put("LocationId", GlobalDataStore.currentLocationGuid);
            rp.put("Date", DateUtils.getNowIso());
            try
            {
                totalMealsSales = Integer.parseInt(GlobalDataStore.webService.callService("TotalMealsPreSelected", rp));
            } catch (Exception ex)
            {
                noInternetHandler.sendEmptyMessage(0);
                totalMealsSales = 0;
            }
        } else {
            noInternetHandler.sendEmptyMessage(0);
            totalMealsRegistered = 0;
            totalMealsSales = 0;
        }

        // Any difference shows the sync prompt with sales minus registered. For example, a server
        // total of 12 against 9 local students shows 3.
        if (totalMealsRegistered != totalMealsSales)
        {

            //--- Show the not up to date dialog via a message so it runs on the main thread
            Message msg = notUpToDateHandler.obtainMessage();
            Bundle notUptoDateBundle = new Bundle();
            notUptoDateBundle.putInt("MealCount", totalMealsSales - totalMealsRegistered);
            msg.setData(notUptoDateBundle);
            notUpToDateHandler.sendMessage(msg);
        }

        // This must run after the Locations row has set currentLocationGuid, because the session query
        // filters on it.
        checkCashSessions();
        //--- Flag the cash collection tile if a session is open
        for(DownloadItem dI : newTiles)
        {
            if (dI.totalBytes == 201) //Cash collection - pre-books
            {
                dI.retryCount = (GlobalDataStore.cashSessionOpen==true) ? 1 : 0 ;
                break;
            }

        }

        // newTiles replaces the adapter's list on the UI thread. This runnable is queued before
        // the hide message below, so the tiles are in place when the progress dialog closes.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tiles.clear();
                tiles.addAll(newTiles);
                gridAdapter.notifyDataSetChanged();
            }
        });

        hideProgressHandler.sendEmptyMessage(0);
    }

    /**
     * Can be called from any screen holding the staff label; a null label is ignored. When login
     * is required, the name is hidden while a Bluetooth device is connected with status 2 and
     * shown otherwise. When login is not required, the label is hidden and the staff identity is
     * cleared.
     */
    public static void showStaffName(TextView staffNameLblTv)
    {
        if (staffNameLblTv==null) return;

        if (GlobalDataStore.requirePayrollNoMealRegister)
        {
            if ((CyMRegStdYear.btConnected)&&(CyMRegStdYear.btDeviceStatus==2))
            {
                staffNameLblTv.setVisibility(View.GONE);
            } else
            {
                staffNameLblTv.setVisibility(View.VISIBLE);
                staffNameLblTv.setText(currentStaffName);
            }
        } else
        {
            staffNameLblTv.setVisibility(View.GONE);
            currentStaffName = "";
            currentStaffGuid = "";
        }
    }

    /**
     * Replaces any dialog still showing and then clears the staff identity and the exit-request
     * flag. The dialog cannot be dismissed by back or outside taps, so only its three buttons
     * close or act on it.
     */
    public static void showStaffLoginDialog(final Activity activity, final TextView staffNameLblTv, final int initialActionId)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View staffLayout = inflater.inflate(R.layout.staff_select_user_layout, null);
        Button setup = (Button) staffLayout.findViewById(R.id.confirm);
        Button cancel = (Button) staffLayout.findViewById(R.id.cancel);
        Button sync = (Button) staffLayout.findViewById(R.id.sync);

        if (dialog != null && dialog.isShowing())
            dialog.cancel();

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final EditText payrollNo = (EditText) staffLayout.findViewById(R.id.payrollNo);
        GlobalDataStore.disableTextSelection(payrollNo);
        dialog.setContentView(staffLayout);
        dialog.setCancelable(false);
        GlobalDataStore.staffExitRequested = false;

        currentStaffGuid = "";
        currentStaffName = "";

        sync.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {                            
                Intent intent = new Intent(activity, CySync.class);
                intent.putExtra("AutoSync", true);
                // The sync is started from currentActivity2 with request 13. When this activity is
                // currentActivity2, its onActivityResult shows the login dialog again after the
                // sync.
                GlobalDataStore.currentActivity2.startActivityForResult(intent, 13);
            }
        });
        
        setup.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                String payRollNoEntered = payrollNo.getText().toString().trim();
                loginStaffByPayroll(activity, payRollNoEntered, staffNameLblTv, initialActionId);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
                
                //Leave the meal register as if back had been pressed
                try                   
                { 
                    // The cancel button marks pendingCount and staffExitRequested, sets result 999
                    // on currentActivity2, and sends it a back key-down. The back handler of that
                    // activity then performs the exit, as onKeyDown here does for the pendingCount
                    // value 999.
                    GlobalDataStore.pendingCount = 999;
                    Activity ca = GlobalDataStore.currentActivity2;
                    if (ca != null)
                    {                   
                        ca.setResult(999);
                        GlobalDataStore.staffExitRequested = true;
                        GlobalDataStore.currentActivity2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));                    
                        Log.v("ZalvevelSQM", "Exit from Meal Register due to no staff logging");
                    }
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }             
            }
        });

        dialog.show();
    }

    //------------------ Confirm logout option
    public static void confirmSwitchStaff(final Activity activity, final TextView staffNameLblTv, final int initialActionId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Confirm Action");
        builder.setMessage("Would you like to switch to a different staff user?");

        // Add "Yes" and "No" buttons
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                
                if ((CyMRegStdYear.btConnected)&&(CyMRegStdYear.btDeviceStatus==1))
                {
                    CyMRegStdYear.sendBtMessage("18"); //Tell the bt device we are logging out
                }
                
                // The record is written before showStaffLoginDialog, because that call clears
                // currentStaffGuid.
                GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeSwitchUser);
                //-- Ensure that the staff log in dialog box is shown
                showStaffLoginDialog(activity, staffNameLblTv, initialActionId);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // Show the dialog
        builder.show();
    }

    //------------------ Staff log in by payroll number
    public static void loginStaffByPayroll(final Activity activity, String payRollNoLoggingIn, final TextView staffNameLblTv, final int initialActionId)
    {
        // Escape quotes so the entered payroll number cannot alter the query
        String payRollNoSql = "SELECT StaffGuid, Name FROM staff WHERE PayRollNumber = '" + payRollNoLoggingIn.replace("'", "''") + "'";
        ArrayList rows = GlobalDataStore.database.query(payRollNoSql);

        if (!rows.isEmpty())
        {
            try
            {
                currentStaffGuid = ((Row)rows.get(0)).getValue("StaffGuid");
                currentStaffName = ((Row)rows.get(0)).getValue("Name");
                GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeLogIn);

                if(staffNameLblTv!=null)
                {
                    showStaffName(staffNameLblTv);
                }

                // This relies on showStaffLoginDialog having created the shared dialog. Any
                // exception in this block is swallowed, which skips the later steps.
                dialog.cancel(); //Ensure that the staff log in dialog box is no longer shown

                //-- tell bt device that we are logging in
                if ((CyMRegStdYear.btConnected)&&(CyMRegStdYear.btDeviceStatus==1))
                {
                    CyMRegStdYear.sendBtMessage("19"); //Tell the bt device we are logging in
                }

                //--- Display this staff members meal register -- if required
                if ((initialActionId==1)&&(GlobalDataStore.cashCollection==false))
                {
                    Intent intent = new Intent(activity, CyMRegStdYear.class);
                    activity.startActivityForResult(intent, 1000);
                }
            } catch (Exception ex) {}
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Staff Log In");
            builder.setMessage("Couldn’t find the staff member for this payroll number. Please try again.");

            // Add "OK" button
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            // Show the dialog
            builder.show();
        }
    }

    //------------------ Refresh data when an update is carried out
    @Override
    public void refreshData()
    {
        // loadInitialData is run on a background thread when refreshing, like the initial load
        // in onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadInitialData();
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // currentActivity2 is reset to this activity, because the login dialog's sync and cancel
        // buttons act on it.
        GlobalDataStore.currentActivity2 = this;        
        Logger.log("CyMRegMain onActivityResult " + resultCode);

        // Result 10 is passed up as a full exit. Result 999 is passed up as a back-press exit
        // after the logout handling. Any other result is routed by request code and the cash
        // collection setting.
        if (resultCode != 10)
        {
            if (resultCode == 999)
            {
                // A logout record is written only for a logged-in staff member.
                // staffExitRequested, set by the login dialog's cancel button, records a plain
                // exit. Otherwise staffLogoutMode decides, and modes other than 1 or 2 write
                // nothing.
                if ((GlobalDataStore.requirePayrollNoMealRegister)&&(!currentStaffGuid.equals("")))
                {
                    if (GlobalDataStore.staffExitRequested)
                    {
                        GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeExit);
                    } else
                    {

                        if (GlobalDataStore.staffLogoutMode == 1) //1 = ask whether to log out
                        {
                            GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeAskLogout);
                        } else  if (GlobalDataStore.staffLogoutMode == 2) //2 = log out
                        {
                            GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeLogout);
                        }
                    }
                }

                activity.setResult(999);
                activity.finish();
            }
            else
            {
                if (requestCode == 13)// Cashcollection sync

                {
                    // After a sync started from the login dialog, the login prompt is shown again
                    // so a staff member can still log in.
                    if (GlobalDataStore.requirePayrollNoMealRegister)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showStaffLoginDialog(CyMRegMain.this, null, 1);
                            }
                        });
                    }
                } else if (GlobalDataStore.cashCollection == true)
                {
                    //--- Refresh the open cash collection session flag on the cash collection tile
                    checkCashSessions();
                    // A child screen may have opened or closed a cash session, so the open flag on
                    // the existing cash collection tile is refreshed in place.
                    for(DownloadItem dI : (ArrayList<DownloadItem>) tiles)
                    {
                        if (dI.totalBytes == 201) //Cash collection - pre-books
                        {
                            dI.retryCount = (GlobalDataStore.cashSessionOpen ==true) ? 1 : 0 ;
                            break;
                        }

                    }
                    try
                    {
                        gridAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e){ Log.v("ZalvevelSQM", "Check if you have attached this location to a package"); }
                } 
                else  //========== Generic housekeeping on exit
                { 
                    // With no cash collection, returning from the register with any other result
                    // closes the dashboard as well, after recording the staff exit.
                    if ((GlobalDataStore.requirePayrollNoMealRegister)&&(!currentStaffGuid.equals("")))
                        GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeExit);
                        
                    finish();
                }
            }
        }
        else //^^^^^^^^^^ RC=10
        {
            activity.setResult(10); 
            activity.finish();

            // finish does not end this method, so the exit record is still written after the
            // activity is marked finishing.
            if ((GlobalDataStore.requirePayrollNoMealRegister)&&(!currentStaffGuid.equals("")))
                GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeExit);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.log("CyMRegMain onCreate");
        if (GlobalDataStore.useTabletLayout)
            setContentView(R.layout.tablet_main_student);
        else
            setContentView(R.layout.main_student);

        activity = this;

        currentStaffGuid = "";
        currentStaffName = "";
        // Staff identity is cleared on every creation, so a login from an earlier dashboard does
        // not carry over.
        reconnectDevices = getIntent().getBooleanExtra("btDevicesNeedReConnect", false);

        // Check to see if the module is in use (11 = meal register)
        GlobalDataStore.checkInModuleUsage(11);

        // The progress dialog, tile list and adapter are all created before the loading thread
        // starts, because loadInitialData posts work that uses all three.
        progressDialog = new ProgressDialog(activity);
        grid = (GridView) findViewById(R.id.grid);
        tiles = new ArrayList<DownloadItem>();
        gridAdapter = new DashboardAdapter(activity, tiles);
        grid.setAdapter(gridAdapter);
        progressDialog.setMessage(getString(R.string.SyncLoadingMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread initialLoadingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loadInitialData();
            }
        });
        // The loading thread runs at maximum priority while the progress dialog blocks the screen.
        initialLoadingThread.setPriority(Thread.MAX_PRIORITY);
        initialLoadingThread.start();

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.log("CyMRegMain onDestroy");
        // Both dialogs are dismissed here so that none stays attached to the destroyed activity's
        // window.
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();

        if (syncDialog != null)
            if (syncDialog.isShowing())
                syncDialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.log("CyMRegMain onKeyDown");
        // Back is always consumed, and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The exit confirmation appears only when moduleCount is 1 and no staff login is
            // required. Confirming exits with result 10.
            if ((GlobalDataStore.moduleCount == 1)&&(!GlobalDataStore.requirePayrollNoMealRegister))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirm_exit_title);
                builder.setMessage(R.string.confirm_exit_later);
                builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        exitApp(false);
                    }
                });

                builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Return to the dashboard
                    }
                });

                if(!activity.isFinishing())
                    builder.show();
            }
            else
            {                           
                // pendingCount 999 marks an exit started by the login dialog's cancel button. That
                // path passes 999 up and applies the same logout rules as onActivityResult. A
                // plain back press records an exit for a logged-in staff member and finishes with
                // whatever result was last set.
                if (GlobalDataStore.pendingCount==999)
                {
                     activity.setResult(999);
                     if (GlobalDataStore.requirePayrollNoMealRegister && !currentStaffGuid.equals(""))
                     {
                            if (GlobalDataStore.staffExitRequested)
                            {
                                GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeExit);
                            } else
                            {

                                if (GlobalDataStore.staffLogoutMode == 1) //1 = ask whether to log out
                                {
                                    GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeAskLogout);
                                } else if (GlobalDataStore.staffLogoutMode == 2) //2 = log out
                                {
                                    GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeLogout);
                                }
                            }
                      }  
                } else  if ((GlobalDataStore.requirePayrollNoMealRegister)&&(!currentStaffGuid.equals("")))
                  GlobalDataStore.insertTabletLogin(2, currentStaffGuid, GlobalDataStore.loginTypeExit);  
              
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
