package com.zalvevel.mealreg;

import adapter.student.BluetoothService;
import adapter.student.DateSyncActivity;
import adapter.student.YearClassAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;
import com.zalvevel.common.CySync;
import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This screen lists students by all, year, class or lunch grouping. It manages the meal session
 * menu and the optional Bluetooth master or slave link.
 */
public class CyMRegStdYear  extends DateSyncActivity {

    private ExpandableListView yearListView;
    private YearClassAdapter adapter;
    public static HashMap dietaryFlags;
    private double cashTotal = 0;
    private Activity activity;
    private ProgressDialog progressDialog = null;
    private ProgressDialog secondaryProgressDialog = null;
    private int pendingRequestCode = -1;
    private TextView messageView;
    private TextView emptyView;
    TextView statusTextView;
    private int menuOption = 0;
    public static BluetoothService btConnection;
    public static Boolean btAllowed = true;
    public static Boolean btConnected;
    private String btMasterAddress = "";
    public static int btDeviceStatus;
    private boolean busy = false;
    ArrayList mealCategories;
    private BluetoothAdapter bluetoothAdapter = null;
    private String connectedDeviceName = null;

    public static HashMap cache = new HashMap();
    private GridView gridView;

    /**
     * This handler is bound to the main looper so worker threads can close progressDialog on the
     * UI thread. It is a no-op when the dialog is no longer showing.
     */
    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyMRegStdYear onCreate");
        setContentView(R.layout.year_view);
        activity = this;
        this.setTitle(this.getString(R.string.lblStudentList));

        progressDialog = new ProgressDialog(activity);
        secondaryProgressDialog = new ProgressDialog(activity);

        messageView = (TextView) findViewById(R.id.messageView);
        emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        yearListView = (ExpandableListView) findViewById(R.id.yearList);
        gridView = (GridView) findViewById(R.id.gridview);
        statusTextView = (TextView)findViewById(R.id.statusTextView);

        // This makes the list work as an accordion: expanding a group collapses the previously
        // expanded one. pendingRequestCode holds the last expanded position, and -1 means none.
        yearListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int pos) {
                if (pendingRequestCode > -1 && pendingRequestCode != pos)
                    yearListView.collapseGroup(pendingRequestCode);
                pendingRequestCode = pos;
            }
        });

        // Search mode is reset on every creation, including after returning from a search.
        GlobalDataStore.searchMode = false;

        loadDietaryFlags();

        loadPreferences();

        GlobalDataStore.currentActivity = this;

        // Bluetooth is not allowed in staff mode.
        btAllowed = !GlobalDataStore.staffMode;

        boolean btDevicesNeedReConnect = getIntent().getBooleanExtra("btDevicesNeedReConnect", false);
        boolean waitForBTDevicesReconnecting = getIntent().getBooleanExtra("waitForBTDevicesReconnecting", false);

        SharedPreferences pref = getSharedPreferences("CyStudentListPrefsFile", 0);

        // The saved btDeviceStatus picks the role: 1 reconnects as master without asking, and 2
        // reconnects as slave. Any other value skips reconnection.
        if (btDevicesNeedReConnect) {

            btDeviceStatus =  pref.getInt("btDeviceStatus", 0);

            if (btDeviceStatus == 1) {
                showReconnectDialog();
                connectAsMaster(false);
            } else if (btDeviceStatus == 2) {
                showReconnectDialog();

                // If the device has no Bluetooth adapter, onCreate returns here, before any meal
                // session is loaded.
                if (waitForBTDevicesReconnecting) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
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

        // Finish-meal and single-session modes always start with session -1.
        if (GlobalDataStore.finishMealMode || GlobalDataStore.singleSessionMode) {
            GlobalDataStore.currentMealSession = -1;

            progressDialog.setMessage(this.getString(R.string.lblLoadPleaseWait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            optionProgressHandler.sendEmptyMessage(0);
        } else {
            if (btDevicesNeedReConnect) {
                // This restores the session that was active before the reconnect. The defaults are
                // -1 and an empty guid.
                GlobalDataStore.currentMealSession = pref.getInt("btDeviceCurrentMealSession", -1);
                GlobalDataStore.currentMealSessionWeekMenuGuid = pref.getString("btDeviceCurrentMealSessionWeekMenuGuid", "");

                progressDialog.setMessage(this.getString(R.string.lblLoadPleaseWait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                loadWeekMenus();

                optionProgressHandler.sendEmptyMessage(0);
            } else {
                getMealSession();
            }
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.log("CyMRegStdYear onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_right, menu);

        SubMenu menuSession = menu.findItem(R.id.mnSession).getSubMenu();
        menuSession.clear();

        if (mealCategories != null && mealCategories.size() > 0 && !GlobalDataStore.hideMealCategories) {
            for (Object category : mealCategories) {
                // Each category's MenuCategoryId becomes the item id in group 11. Later lookups
                // and the default case of onOptionsItemSelected rely on this. A non-numeric id
                // makes parseInt throw.
                menuSession.add(11, Integer.parseInt(((Row) category).get("MenuCategoryId")), 0,
                        ((Row) category).get("Description"));
            }
        } else {
            // Without categories, one "Lunch" item with id -1 stands in, and the session is reset
            // to match it.
            GlobalDataStore.currentMealSession = -1;
            GlobalDataStore.currentMealSessionWeekMenuGuid = "";
            MenuItem item = menuSession.add(11, -1, 0, "Lunch");
            item.setChecked(true);
        }

        // An exclusive checkable group makes the session items behave as radio buttons.
        menuSession.setGroupCheckable(11, true, true);

        menu.findItem(R.id.mnCurrentDate).setTitle(DateUtils.getDateLongDisplay());

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger.log("CyMRegStdYear onPrepareOptionsMenu");

        // btConnected is a Boolean, so it must be non-null by the time the menu is prepared,
        // because unboxing a null here throws.
        if (btConnected) {
            // A slave shows no menu at all.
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

        // Adding students and connecting are offered only for session 1.
        if (GlobalDataStore.currentMealSession != 1) {
            menu.findItem(R.id.mnAddStudents).setVisible(false);
            menu.findItem(R.id.mnConnect).setVisible(false);
        }

        MenuItem item2 = null;
        // yearClassView 0 maps to All, 1 to Year and 2 to Class. Any other value maps to Lunch.
        switch (GlobalDataStore.yearClassView) {
            case 0:
                item2 = menu.findItem(R.id.mnAll);
                break;
            case 1:
                item2 = menu.findItem(R.id.mnYear);
                break;
            case 2:
                item2 = menu.findItem(R.id.mnClass);
                break;
            default:
                item2 = menu.findItem(R.id.mnLunch);
                break;
        }
        item2.setChecked(true);

        // Finish meal shows only when finishMealMode and busy are both true.
        if (!GlobalDataStore.finishMealMode) {
            menu.findItem(R.id.mnFinishMeal).setVisible(false);
        }

        if (!busy) {
            menu.findItem(R.id.mnFinishMeal).setVisible(false);
        }

        // Search is offered only outside finish-meal and single-session modes, and never on a
        // connected master.
        item2 = menu.findItem(R.id.mnSearch);
        item2.setVisible(false);

        if(!GlobalDataStore.finishMealMode && !GlobalDataStore.singleSessionMode)
            item2.setVisible(true);

        if(btConnected && btDeviceStatus == 1)
            item2.setVisible(false);

        item2 = menu.findItem(R.id.mnClearSelected);
        item2.setVisible(false);

        // Clear selected appears only when StudentsSelected holds at least one row.
        ArrayList result = GlobalDataStore.database.query("Select count(1) as count from StudentsSelected");
        if(!result.isEmpty()) {
            if(Integer.parseInt(((Row)result.get(0)).get("count")) > 0)
                menu.findItem(R.id.mnClearSelected).setVisible(true);
        }

        item2 = menu.findItem(R.id.mnMeals);
        item2.setVisible(GlobalDataStore.mealsMenuEnabled);
        // Meals is hidden in finish-meal or single-session mode, or when there are no meals, even
        // if the menu is enabled.
        if(GlobalDataStore.finishMealMode || GlobalDataStore.singleSessionMode || GlobalDataStore.meals.size() == 0)
            item2.setVisible(false);

        if(GlobalDataStore.finishMealMode)
            menu.findItem(R.id.mnLunch).setVisible(false);

        if(btConnected)
            menu.findItem(R.id.mnPin).setVisible(false);


        if (GlobalDataStore.fontScale == GlobalDataStore.fontScaleSmall)
            item2 = menu.findItem(R.id.mnFontSmall);
        else if (GlobalDataStore.fontScale == GlobalDataStore.fontScaleLarge)
            item2 = menu.findItem(R.id.mnFontLarge);
        else
            item2 = menu.findItem(R.id.mnFontMedium);
        item2.setChecked(true);

        // menu.findItem also searches submenus, so these ids are the category ids added in
        // onCreateOptionsMenu. If no item has that id, setChecked throws on the null result, and
        // the catch logs it and leaves nothing checked. Session values other than -1 to 3 check
        // nothing.
        try {
            switch (GlobalDataStore.currentMealSession) {
                case -1:
                    item2 = menu.findItem(-1);
                    item2.setChecked(true);
                    break;
                case 1:
                    item2 = menu.findItem(1);
                    item2.setChecked(true);
                    break;
                case 2:
                    item2 = menu.findItem(2);
                    item2.setChecked(true);
                    break;
                case 3:
                    item2 = menu.findItem(3);
                    item2.setChecked(true);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        item2 = menu.findItem(R.id.mnStaffLogin);
        // Staff login stays visible unless staff mode is on and a staff guid is set.
        if(!GlobalDataStore.staffMode || CyMRegMain.currentStaffGuid.isEmpty())
            item2.setVisible(true);
        else
            item2.setVisible(false);

        item2 = menu.findItem(R.id.mnSwitchStaff);
        item2.setVisible(!GlobalDataStore.switchStaffDisabled);

        item2 = menu.findItem(R.id.mnGenericMeal);
        // The title offers the opposite of the current generic meal setting. The item shows only
        // when generic meals are enabled and the session is 1.
        item2.setTitle(CyMRegMain.showGenericMeal? R.string.lblHideGenericMeals : R.string.lblShowGenericMeals);
        item2.setVisible((GlobalDataStore.genericMealsEnabled && GlobalDataStore.currentMealSession == 1)?true:false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("CyMRegStdYear onDestroy");

        // The Bluetooth link is static and is stopped whenever this screen is destroyed.
        if (btConnection != null)
            btConnection.stop();

        // Dialogs still showing are closed so they do not outlive the activity's window.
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
            // Exit code 999 sends "17", turns Bluetooth off, returns result 999 and finishes.
            // After finish() the handler still runs the checks below.
            if (GlobalDataStore.pendingCount == 999) {
                btAllowed = false;
                sendBtMessage("17");
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled())
                    adapter.disable();
                activity.setResult(999);
                activity.finish();
            }

            // The slave side swallows Back, so it cannot leave on its own.
            if (btConnected && btDeviceStatus == 2) return true;

            // The master must confirm. Yes sends "16", turns Bluetooth off and finishes.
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

            // While a meal is in progress and not finished, leaving goes through exitApp(false)
            // after confirmation.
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
        // A single editor serves every branch. The generic meal dialog captures it and commits it
        // later, when the user answers.
        final SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", 0).edit();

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
                // The assignment inside putFloat updates the global scale and stores the same
                // value. commit writes synchronously, so the activity rebuilt by recreate() reads
                // the new scale.
                editor.putFloat("FontReSizeMode", GlobalDataStore.fontScale = (float) GlobalDataStore.fontScaleSmall);
                editor.commit();
                recreate();

                break;
            case R.id.mnFontMedium:
                editor.putFloat("FontReSizeMode", GlobalDataStore.fontScale = GlobalDataStore.fontScaleMedium);
                editor.commit();
                recreate();

                break;
            case R.id.mnFontLarge:
                editor.putFloat("FontReSizeMode", GlobalDataStore.fontScale = (float) GlobalDataStore.fontScaleLarge);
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
                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                builder1.setTitle(R.string.lblGenericMeals);
                builder1.setMessage(CyMRegMain.showGenericMeal ? R.string.msgHideGenericMeals : R.string.msgShowGenericMeals);
                // The buttons are swapped here: the button labelled No sits in the positive slot
                // and does nothing. The one labelled Yes sits in the negative slot and does the
                // toggle.
                builder1.setPositiveButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder1.setNegativeButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CyMRegMain.showGenericMeal = !CyMRegMain.showGenericMeal;

                        editor.putBoolean("ShowGenericMeal", CyMRegMain.showGenericMeal);
                        editor.commit();
                    }
                });
                if (!activity.isFinishing())
                    builder1.show();
                break;

            case R.id.mnConfirmStaff:
                CyMRegMain.confirmSwitchStaff(this, statusTextView, 2);
                break;

            case R.id.mnFinishMeal:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setTitle(R.string.lblFinishMeal);
                builder2.setMessage(R.string.msgFinishMeal);
                builder2.setPositiveButton(R.string.lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Cash collection is completed before the reload and auto sync start.
                        completeCashCollection();

                        progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // This worker reloads the years and then opens CySync with AutoSync set.
                        // It shares request code 1101 with the manual sync item.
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
                builder2.setNegativeButton(R.string.lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                if (!activity.isFinishing())
                    builder2.show();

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

                        // A null or empty reply is treated as "Fail". Only a real URL opens the
                        // web view, which shares request code 4123 with the meals screen.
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

                        // This runs off the UI thread, so the dialog is closed through the
                        // main-looper handler on both paths.
                        dismissHandler.sendEmptyMessage(0);
                    }
                });

                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();

                break;
            case R.id.mnSync:
                startActivityForResult(new Intent(this, CySync.class), 1101);
                break;
            case R.id.mnYear:
                item.setChecked(true);
                // Reloading happens only when the view actually changes. Re-selecting the current
                // view just keeps it checked.
                if (GlobalDataStore.yearClassView != 1) {
                    GlobalDataStore.yearClassView = 1;
                    editor.putInt("YearClassView", 1);
                    editor.commit();
                    // Grouped views hide the expand arrow. Only the All view sets one.
                    yearListView.setGroupIndicator(null);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread myThread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    myThread1.setPriority(Thread.MAX_PRIORITY);
                    myThread1.start();

                    // The master forwards the new view to connected devices, for example "0:1" for
                    // the year view.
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

                    final Thread myThread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    myThread1.setPriority(Thread.MAX_PRIORITY);
                    myThread1.start();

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
                    // apply writes in the background. The other view options use a synchronous
                    // commit.
                    editor.apply();
                    yearListView.setGroupIndicator(null);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread myThread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    myThread1.setPriority(Thread.MAX_PRIORITY);
                    myThread1.start();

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
                    Drawable drawable = getResources().getDrawable(R.drawable.right_arrow_selector);
                    yearListView.setGroupIndicator(drawable);

                    progressDialog.setMessage(getString(R.string.lblLoadPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    final Thread myThread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadYears();
                        }
                    });
                    myThread1.setPriority(Thread.MAX_PRIORITY);
                    myThread1.start();

                    if (btDeviceStatus == 1) {
                        sendBtMessage("0:" + GlobalDataStore.yearClassView);
                    }
                }
                break;
            case R.id.mnSearch:
                // The search criteria are cleared before the list opens in search mode. onCreate
                // turns search mode off again.
                GlobalDataStore.searchText = "";
                GlobalDataStore.searchYear = "";
                GlobalDataStore.searchClass = "";
                GlobalDataStore.searchMode = true;

                Intent intent1 = new Intent(activity, CyMRegStudentListFA.class);
                activity.startActivityForResult(intent1, 0);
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
                // Any other id is a meal category from the session submenu.
                selectMenuCategory(item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("CyMRegStdYear onResume");
    }

}
