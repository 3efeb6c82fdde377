/*
 * Screen for viewing and editing one supplier order. It reads the order and supplier identifiers
 * from the launching intent, loads the supplier's delivery days, and fills an expandable list of
 * stock lines grouped by category from the local database. Edits are held in the ShiftEntry
 * objects of categoryGroups. saveChanges writes them to OrderItems first and then inserts or
 * updates the Orders row; it runs on back, on list-mode switches, after a favourite is applied and
 * before submitting. The date picker and the Submit menu path check the requested delivery date
 * against delivery days, lead times, cutoff times and value limits. submitOrder then sets the
 * final status and may start the sync screen. GlobalDataStore carries shared state both ways,
 * including the current order guid, the displayed order total and the change flags.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import app.util2.CalendarEvents;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.OrderExpandableAdapter;
import app.list2.ShiftEntry;
import app.list2.ShiftGroup;
import app.list2.ToggleCounter;
import app.list2.BaseActivity;

/**
 * Holds one order across many callbacks. onCreate must fill the intent-derived fields
 * (supplierGuid, readOnly, orderStatus, requestedDate and the rest) before loadDeliveryDays,
 * loadItems or saveChanges run, because each of these builds SQL or makes decisions from those
 * fields.
 */
public class CyKitOrderDetails extends BaseActivity {


    /**
     * Set to this in onCreate. It is the Context for every dialog, the adapter and the sync
     * intent, and the target of setResult and finish in the menu and submit paths.
     */
    private Activity activity;

    private EditText supplierNameField;
    private EditText statusField;
    /**
     * Assigned the txtDeliveryDate EditText in onCreate. It shows requestedDate formatted short,
     * opens the date picker when tapped, and is refocused after each date-related alert.
     */
    private TextView deliveryDateField;
    /**
     * Created once in onCreate with today's date and dateSetListener. The click handler moves it
     * to a suggested or stored date before each show.
     */
    private DatePickerDialog datePicker;
    private ExpandableListView itemsList;
    private RelativeLayout headerLayout;
    /**
     * Per location and supplier order settings, loaded in onCreate. A getCount() of zero makes
     * submitOrder choose status 21 and adds the not-integrated note to the submit warnings.
     * saveOrder stores getEnabled() and getCount() on the Orders row.
     */
    private ToggleCounter integrationSettings;

    /**
     * Hidden by default and shown only when askHideOrderValue is set; delivery note views
     * (lookupDeliveryStatus 30 or 40) hide it again.
     */
    private RelativeLayout deliveryLayout;

    /**
     * Supplier for this order, from the intent. Every stock query and the delivery-day lookup
     * filter on it, and new orders and favourites store it.
     */
    private String supplierGuid = "";
    private String supplierName = "";
    private String orderGuid = "";
    /**
     * ISO date text from DateUtils.formatIso. Null or empty means no date is chosen, which blocks
     * Submit and blocks leaving the screen with unsaved changes.
     */
    private String requestedDate = "";
    /**
     * A non-empty value from the intent makes onCreate apply that favourite's quantities after the
     * first load.
     */
    private String favouriteGuid = "";
    /**
     * onCreate replaces a null with an empty string before showing it. The note dialog replaces it
     * with trimmed text.
     */
    private String orderNote;

    /**
     * One ShiftGroup per stock category, in query order, each holding its ShiftEntry lines.
     * loadItems rebuilds it. saveOrderItems, loadFavourite and the submit, favourite and expand
     * menu paths all read it.
     */
    private ArrayList categoryGroups = new ArrayList();
    /**
     * Null after a load that returned no rows, so searchWatcher and the submit title check for
     * null before using it.
     */
    private OrderExpandableAdapter itemsAdapter = null;

    /**
     * From the intent. When true, saveChanges returns at once, the date picker and note OK button
     * are disabled, and the submit and list-mode menu items are hidden.
     */
    private boolean readOnly = false;
    /**
     * True for an order not yet stored. The first saveOrder inserts the Orders row and clears it,
     * so every later save runs an UPDATE instead.
     */
    private boolean newOrder = false;
    /**
     * Weekday delivery flags filled by loadDeliveryDays. After that call at least one flag is
     * true, which the date checks and the loop in nextDeliveryDate depend on.
     */
    private boolean deliversMonday;
    private boolean deliversTuesday;
    private boolean deliversWednesday;
    private boolean deliversThursday;
    private boolean deliversFriday;
    private boolean deliversSaturday;
    private boolean deliversSunday;

    /**
     * Status from the intent. It picks the status label, is passed to the adapter, is stored on a
     * new Orders row, and gates removeDiscontinuedItems and the emergency-delete menu item.
     * submitOrder uses a local of the same name and leaves this field unchanged.
     */
    private int orderStatus = 0;
    /**
     * List content selector for loadItems. 0 loads only lines on this order (buildStockSql); 1
     * loads all active stock of the supplier. onCreate sets 1 only for status 0; menu item 5 and
     * loadFavourite flip it.
     */
    private int listMode = 1;
    /**
     * When above zero, buildStockSql looks for an OrderDeliveryHeader of this order with that
     * StatusId and lists its delivery lines instead. 30 and 40 also retitle the screen.
     */
    private int lookupDeliveryStatus = 0;
    /**
     * From the intent. A value of -1 changes the status-10 label and hides the emergency delete.
     * saveOrder passes it through CommonUtils.normalizeType.
     */
    private int recStatus = 0;

    /**
     * Tracks whether category groups are shown expanded. onPrepareOptionsMenu derives the title
     * and icon of menu item 3 from it.
     */
    private boolean expanded = true;

    /**
     * Reassigned by both the note dialog and the favourite-name dialog. Their button listeners
     * cancel whichever dialog was assigned last.
     */
    private Dialog dialog = null;

    private EditText searchField = null;
    private EditText noteField = null;
    /**
     * Read from lnk_LocationSupplierAccounts. When false and auto submit is enabled, submitOrder
     * gives status 5.
     */
    private boolean ordersNotNeedApproval = false;
    /**
     * Comma-separated list of allowed weekday names, appended to the invalid-delivery-day message.
     */
    private String deliveryDaysText = "";

    /**
     * Filters the item list as the search text changes. Only afterTextChanged acts.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // No adapter exists after an empty load, so there is nothing to filter.
            if (itemsAdapter == null) return;
            // A single character is ignored. Typing "b" leaves the list unchanged, "be" filters
            // it, and deleting back to empty passes the empty text to the filter. Each filter
            // marks the groups as expanded for the menu.
            if(searchField.getText().toString().length() == 0 || searchField.getText().toString().length() > 1) {
                itemsAdapter.getFilter().filter(s);
                expanded = true;
            }
        }
    };

    /**
     * Checks the date picked in the picker and stores it as requestedDate only when it is allowed.
     * Every rejected case leaves the previous date in place.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            try {

                // The window runs from one to fourteen days ahead, both as DateUtils parses its
                // formatted output.
                Date earliestDate = DateUtils.parseDate(DateUtils.nowPlusDays(1));
                Date latestDate = DateUtils.parseDate(DateUtils.nowPlusDays(14));

                // Starts from the current instant, so the picked date keeps today's time of day;
                // only year, month and day are replaced.
                Calendar pickerDate = Calendar.getInstance();
                pickerDate.set(Calendar.YEAR, year);
                pickerDate.set(Calendar.MONTH, monthOfYear);
                pickerDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date selectedDate = pickerDate.getTime();


                // Dates from tomorrow on go through the weekday check. Earlier dates are accepted
                // only as a same-day emergency order.
                if (selectedDate.getTime() >= earliestDate.getTime()) {

                    boolean validDate = false;

                    Calendar selectedDay = Calendar.getInstance();
                    selectedDay.setTime(selectedDate);
                    int weekDay = selectedDay.get(Calendar.DAY_OF_WEEK);
                    // Maps the weekday to its flag. For example, picking a Saturday when DelSa was
                    // not "true" gives the invalid-day dialog listing deliveryDaysText.
                    switch (weekDay) {
                        case Calendar.SUNDAY:
                            validDate = deliversSunday;
                            break;
                        case Calendar.MONDAY:
                            validDate = deliversMonday;
                            break;
                        case Calendar.TUESDAY:
                            validDate = deliversTuesday;
                            break;
                        case Calendar.WEDNESDAY:
                            validDate = deliversWednesday;
                            break;
                        case Calendar.THURSDAY:
                            validDate = deliversThursday;
                            break;
                        case Calendar.FRIDAY:
                            validDate = deliversFriday;
                            break;
                        case Calendar.SATURDAY:
                            validDate = deliversSaturday;
                            break;
                    }

                    // The date is stored and dirty is set before the holiday or too-late dialogs
                    // appear. Those dialogs only warn; the next saveChanges writes ForWCDate.
                    if (validDate) {

                        // Save Order Details
                        requestedDate = DateUtils.formatIso(selectedDate);

                        deliveryDateField.setText(DateUtils.formatDateShort(DateUtils.parseDate(requestedDate), false));
                        dirty = true;

                        // The holiday warning takes precedence, so a holiday more than fourteen
                        // days away shows only the holiday message.
                        if (CalendarEvents.isHoliday(DateUtils.formatIso(selectedDate))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.order_delivery_date_title);
                            builder.setMessage(R.string.order_delivery_date_holiday);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    deliveryDateField.requestFocus();
                                }
                            });
                            builder.show();
                        } else {
                            // For example, a date twenty days ahead is past latestDate and is
                            // kept, with a warning.
                            if (selectedDate.getTime() > latestDate.getTime()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.order_delivery_date_title);
                                builder.setMessage(R.string.order_delivery_date_too_late);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        deliveryDateField.requestFocus();
                                    }
                                });
                                builder.show();
                            }
                        }

                    } else {

                        // Rejected weekday: requestedDate and the field keep their previous
                        // values.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.order_invalid_delivery_day_title);
                        builder.setMessage(getString(R.string.order_invalid_delivery_day_message) + "\n" + deliveryDaysText);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                deliveryDateField.requestFocus();

                            }
                        });
                        builder.show();
                    }
                } else {

                    // Same-day delivery skips the weekday flags entirely and is allowed only when
                    // emergency orders are enabled globally. Any other past date is refused.
                    if (GlobalDataStore.allowEmergencyOrders && DateUtils.isSameDate(selectedDate, new Date())) {

                        // Save Order Details
                        requestedDate = DateUtils.formatIso(selectedDate);

                        deliveryDateField.setText(DateUtils.formatDateShort(DateUtils.parseDate(requestedDate), false));
                        dirty = true;
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.order_delivery_too_early_title);
                        builder.setMessage(R.string.order_delivery_too_early_message);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.show();
                    }
                }

            } catch (ParseException e) {

                // A parse failure from DateUtils leaves the date and dirty flag unchanged.
                e.printStackTrace();
            }
        }
    };

    /**
     * Guards the save run by the back key so a repeated back press during saveChanges does not
     * start a second save.
     */
    private boolean closing = false;

    /**
     * Set by date picks, the note OK button and saveOrderItems. saveChanges clears it and writes
     * the Orders row only while it is true.
     */
    boolean dirty = false;

    final Handler expandHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int i=0;i<itemsAdapter.visibleGroups.size();i++) {
                        itemsList.expandGroup(i);
                    }
                }
            });
            backgroundThread.setPriority(Thread.MAX_PRIORITY);
            backgroundThread.start();
        }
    };

    /**
     * Doubles single quotes so the value can sit inside an SQL string literal; for example O'Neil
     * becomes O''Neil. String.valueOf turns null into the text "null".
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Final step of the Submit menu path, reached only after all checks and confirmations.
     */
    private void submitOrder() {

        // Saves first so the order lines and the Orders row exist and are current before the
        // status update below.
        saveChanges();

        int orderStatus;

        // The status is chosen in this order: 5 (the label awaiting approval) when approval is
        // needed and auto submit is on; otherwise 21 (amended) when the supplier has an
        // integration count of zero; otherwise 10 (placed).
        if(ordersNotNeedApproval == false && GlobalDataStore.autoSubmitEnabled) {
            orderStatus = 5;
        }
        else if(integrationSettings.getCount() == 0) {
            orderStatus = 21;
        }
        else {
            orderStatus = 10;
        }

        try {

            // Stamps both dates with the same current ISO time. The CASE turns Rec_Status -1 into
            // 4 and leaves every other value unchanged.
            String sql = "UPDATE Orders" +
                    " SET ModifiedDate = '" + DateUtils.getNowIso() + "'," +
                    " SubmittedDate = '" + DateUtils.getNowIso() + "'," +
                    " Status = " + orderStatus +
                    " , Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
                    " WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'";
            GlobalDataStore.database.executeNonQuery(sql);

        } catch (Exception ex) {
        }

        // The screen finishes before the sync is started. The sync intent is launched from this
        // activity with request code 550.
        activity.setResult(13);
        activity.finish();

        // Orders that get status 21 are not synced from here. All others start CySync with
        // AutoSync set.
        if(orderStatus != 21) {

            // Sync the submitted order
            Bundle goBundle = new Bundle();
            goBundle.putBoolean("AutoSync", true);
            Intent myIntent;
            myIntent = new Intent(activity, CySync.class);
            myIntent.putExtras(goBundle);
            startActivityForResult(myIntent, 550);
        }
    }

    /**
     * Returns the SQL for list mode 0. By default it selects the stock lines already on this
     * order; a matching delivery header switches it to that delivery's lines.
     */
    private String buildStockSql() {

        // The LEFT JOIN to OrderItems with "Quantity IS NOT NULL" keeps only stock that has a line
        // on this order whose Rec_Status is not 5. Discontinued stock appears only with a positive
        // quantity. UnitsOnOrder sums the quantities of this stock on orders with Status 1 or 2.
        // Ordering by category then name lets loadItems group consecutive rows.
        String stockSQL = "SELECT LocationStock.StockGuid, StockTemplateMain.Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus," +
                " PricedIn, LocationStock.SupplierGuid, StockTemplateMain.QuantityPerUnit," +
                " LocationStock.Note AS LNote, StockTemplateMain.PortionsPerPack," +
                " LocationStock.UnitPrice, LocationStock.ReorderLevel," +
                " OrderItems.Quantity AS NewStock, StockTemplateMain.UnitsPerPack, OrderItems.Note," +
                " LocationStock.UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken," +
                " OrderItems.Rec_Status, '0' AS IsHeader, LocationStock.SupplierGuid, 'X' AS LineAction," +
                " Lnk_StockPhotos.Photo, LocationStock.Discontinued," +
                " (SELECT SUM(Quantity) FROM OrderItems INNER JOIN Orders ON Orders.OrderGuid = OrderItems.OrderGuid AND Orders.Status IN (1, 2) AND OrderItems.Rec_Status <> '5' WHERE OrderItems.StockGuid = LocationStock.StockGuid) AS UnitsOnOrder," +
                " StockTemplateMain.Code, LocationStock.UnitsOnOpenOrder, LocationStock.CurrentOrderGuid, LocationStock.CategoryGuid" +
                " FROM LocationStock" +
                " INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid" +
                " INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid" +
                " LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid" +
                " LEFT OUTER JOIN OrderItems ON OrderItems.StockGuid = LocationStock.StockGuid AND OrderItems.OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "' AND OrderItems.Rec_Status <> '5'" +
                " WHERE (LocationStock.Discontinued = 0 OR (LocationStock.Discontinued = 1 AND OrderItems.Quantity > 0) )" +
                " AND LocationStock.SupplierGuid = '" + escapeLiteral(supplierGuid) + "'" +
                " AND OrderItems.Quantity IS NOT NULL" +
                " AND LocationStock.StatusId = 1 AND LocationStock.locationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +

                " ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";

        // Only when the intent gave a delivery status is the header looked up. With no matching
        // header, the default order query is kept.
        if(lookupDeliveryStatus > 0) {

            String sql = "SELECT OrderDeliveryGuid FROM OrderDeliveryHeader WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                    " AND StatusId = " + lookupDeliveryStatus;
            ArrayList deliveryRows = GlobalDataStore.database.executeQuery(sql);
            if(!deliveryRows.isEmpty()) {

                // Delivery lines are listed from OrderDeliveryDetails of the first matching
                // header. QtyToBeDelivered is exposed as NewStock, so loadItems treats each row as
                // an existing order line, and ReasonForChangeNote is exposed as Note.
                stockSQL = "SELECT OrderDeliveryDetails.StockGuid, StockTemplateMain.Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus," +
                        " PricedIn, LocationStock.SupplierGuid, StockTemplateMain.QuantityPerUnit," +
                        " OrderDeliveryDetails.ReasonForChangeNote AS Note, StockTemplateMain.PortionsPerPack," +
                        " LocationStock.UnitPrice, LocationStock.ReorderLevel," +
                        " OrderDeliveryDetails.QtyToBeDelivered AS NewStock, StockTemplateMain.UnitsPerPack," +
                        " LocationStock.UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken," +
                        " OrderDeliveryDetails.Rec_Status, '0' AS IsHeader, LocationStock.SupplierGuid," +
                        " 0 AS UnitsOnOrder, LineAction, Lnk_StockPhotos.Photo, StockTemplateMain.Code," +
                        " LocationStock.UnitsOnOpenOrder, LocationStock.CurrentOrderGuid, LocationStock.CategoryGuid, LocationStock.Discontinued" +
                        " FROM OrderDeliveryDetails" +
                        " INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = OrderDeliveryDetails.StockGuid" +
                        " INNER JOIN LocationStock ON LocationStock.StockGuid = OrderDeliveryDetails.StockGuid" +
                        " INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid" +
                        " LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid" +
                        " WHERE OrderDeliveryGuid = '" + ((Row)deliveryRows.get(0)).getValue("OrderDeliveryGuid") + "'" +
                        " AND LocationStock.locationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
                        " ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";
            }
        }

        return stockSQL;
    }

    /**
     * Returns how many calendar days ahead lie the first selectedMinDaysToDeliver weekdays,
     * counting from tomorrow. For example, with a minimum of 2 on a Friday: Saturday (1) and
     * Sunday (2) are skipped, Monday (3) and Tuesday (4) count, so it returns 4. A minimum of zero
     * or less returns 0.
     */
    private int countWorkingDays() {

        int minimumDays = GlobalDataStore.selectedMinDaysToDeliver;
        Calendar pickerDate = Calendar.getInstance(Locale.UK);
        int workingDays = 0;
        int daysTillDelivery = 0;

        while (workingDays < minimumDays) {
            daysTillDelivery++;
            try {
                pickerDate.add(Calendar.DAY_OF_MONTH, 1);
                // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so the MONDAY to FRIDAY range (2
                // to 6) matches exactly the weekdays.
                if(pickerDate.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY && pickerDate.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY ) {
                    workingDays++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure it falls back to the bare minimum, treating every day as a working
                // day.
                return minimumDays;
            }
        }

        return daysTillDelivery;
    }

    /**
     * Moves dateIn forward to the first weekday that is also a supplier delivery day. For example,
     * from a Saturday, with Monday off and Tuesday on, it returns that Tuesday. The picker click
     * handler uses it to suggest a date.
     */
    private Date nextDeliveryDate(Date dateIn) {

        Calendar pickerDate = Calendar.getInstance(Locale.UK);
        pickerDate.setTime(dateIn);
        try {

            // Weekend days are always skipped first, even when DelSa or DelSu is set.
            while(pickerDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || pickerDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                pickerDate.add(Calendar.DAY_OF_MONTH, 1);
            }

            boolean validDate = false;

            int weekDay = pickerDate.get(Calendar.DAY_OF_WEEK);
            switch (weekDay) {
                case Calendar.SUNDAY:
                    validDate = deliversSunday;
                    break;
                case Calendar.MONDAY:
                    validDate = deliversMonday;
                    break;
                case Calendar.TUESDAY:
                    validDate = deliversTuesday;
                    break;
                case Calendar.WEDNESDAY:
                    validDate = deliversWednesday;
                    break;
                case Calendar.THURSDAY:
                    validDate = deliversThursday;
                    break;
                case Calendar.FRIDAY:
                    validDate = deliversFriday;
                    break;
                case Calendar.SATURDAY:
                    validDate = deliversSaturday;
                    break;
            }

            // Ends within a week because loadDeliveryDays leaves at least one flag true. If only
            // weekend flags are true, it walks from Monday to Saturday.
            while(!validDate) {
                pickerDate.add(Calendar.DAY_OF_MONTH, 1);

                weekDay = pickerDate.get(Calendar.DAY_OF_WEEK);
                switch (weekDay) {
                    case Calendar.SUNDAY:
                        validDate = deliversSunday;
                        break;
                    case Calendar.MONDAY:
                        validDate = deliversMonday;
                        break;
                    case Calendar.TUESDAY:
                        validDate = deliversTuesday;
                        break;
                    case Calendar.WEDNESDAY:
                        validDate = deliversWednesday;
                        break;
                    case Calendar.THURSDAY:
                        validDate = deliversThursday;
                        break;
                    case Calendar.FRIDAY:
                        validDate = deliversFriday;
                        break;
                    case Calendar.SATURDAY:
                        validDate = deliversSaturday;
                        break;
                }
            }

            return pickerDate.getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only if the calendar work throws; the input date is then returned unchanged.
        return dateIn;
    }

    /**
     * Loads the delivery weekdays and the approval setting for this location and supplier, and
     * builds deliveryDaysText. It must run before any date check or nextDeliveryDate call.
     */
    private void loadDeliveryDays() {

        // Set Defaults
        deliversMonday = true;
        deliversTuesday = true;
        deliversWednesday = true;
        deliversThursday = true;
        deliversFriday = true;
        deliversSaturday = true;
        deliversSunday = true;

        String sql = "SELECT DelMo, DelTu, DelWe, DelTh, DelFr, DelSa, DelSu, OrdersNotNeedApproval" +
                " FROM lnk_LocationSupplierAccounts WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
                " AND SupplierGuid = '" + escapeLiteral(supplierGuid) + "'";
        ArrayList rows = GlobalDataStore.database.executeQuery(sql);

        try {

            if(!rows.isEmpty()) {
                Row row = (Row) rows.get(0);
                // A column counts as a delivery day only when its text equals "true", ignoring
                // case; any other text means no delivery.
                deliversMonday = row.getValue("DelMo").equalsIgnoreCase("true") ? true : false;
                deliversTuesday = row.getValue("DelTu").equalsIgnoreCase("true") ? true : false;
                deliversWednesday = row.getValue("DelWe").equalsIgnoreCase("true") ? true : false;
                deliversThursday = row.getValue("DelTh").equalsIgnoreCase("true") ? true : false;
                deliversFriday = row.getValue("DelFr").equalsIgnoreCase("true") ? true : false;
                deliversSaturday = row.getValue("DelSa").equalsIgnoreCase("true") ? true : false;
                deliversSunday = row.getValue("DelSu").equalsIgnoreCase("true") ? true : false;

                // A row with no delivery day at all is treated as allowing every day. This keeps
                // the picker usable and lets nextDeliveryDate finish.
                if(!(deliversMonday | deliversTuesday | deliversWednesday | deliversThursday | deliversFriday | deliversSaturday | deliversSunday)) {
                    deliversMonday = true;
                    deliversTuesday = true;
                    deliversWednesday = true;
                    deliversThursday = true;
                    deliversFriday = true;
                    deliversSaturday = true;
                    deliversSunday = true;
                }

                // Boolean.parseBoolean gives false for null or any text other than "true".
                ordersNotNeedApproval = Boolean.parseBoolean(row.getValue("OrdersNotNeedApproval"));
            }
        } catch (Exception ex) {
        }

        // Each step appends ", Day" when text already exists, or starts with "Day" when empty. For
        // example, Monday and Thursday only give "Monday, Thursday".
        deliveryDaysText = deliversMonday ? "Monday" : "";
        deliveryDaysText = deliveryDaysText.length() > 0 ?  deliveryDaysText + (deliversTuesday ? ", Tuesday" : "") : (deliversTuesday ? "Tuesday" : "");
        deliveryDaysText = deliveryDaysText.length() > 0 ?  deliveryDaysText + (deliversWednesday ? ", Wednesday" : "") : (deliversWednesday ? "Wednesday" : "");
        deliveryDaysText = deliveryDaysText.length() > 0 ?  deliveryDaysText + (deliversThursday ? ", Thursday" : "") : (deliversThursday ? "Thursday" : "");
        deliveryDaysText = deliveryDaysText.length() > 0 ?  deliveryDaysText + (deliversFriday ? ", Friday" : "") : (deliversFriday ? "Friday" : "");
        deliveryDaysText = deliveryDaysText.length() > 0 ?  deliveryDaysText + (deliversSaturday ? ", Saturday" : "") : (deliversSaturday ? "Saturday" : "");
        deliveryDaysText = deliveryDaysText.length() > 0 ?  deliveryDaysText + (deliversSunday ? ", Sunday" : "") : (deliversSunday ? "Sunday" : "");
    }

    /**
     * Applies the favourite's stock quantities to the loaded list, replacing any quantities shown.
     * If any item matched, it then saves and reloads in the other list mode.
     */
    private void loadFavourite() {

        String sql = "SELECT StockGuid, Qty FROM OrderFavourites WHERE FavouriteGuid = '" + escapeLiteral(favouriteGuid) + "'";

        ArrayList rows = null;
        try {
            rows = GlobalDataStore.database.executeQuery(sql);
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "LoadOrderFavourite items - " + ex.getMessage());
        }

        // Clears every line first. startMinute 0 lines are not written by saveOrderItems, so only
        // favourite items are stored.
        Iterator I = categoryGroups.iterator();
        while (I.hasNext()) {
            ShiftGroup category = (ShiftGroup) I.next();
            for (ShiftEntry shift : category.shifts) {
                shift.startMinute = 0;
                shift.extraTotal = 0;
            }
        }

        boolean foundFavItem = false;

        I = categoryGroups.iterator();
        while (I.hasNext()) {
            ShiftGroup category = (ShiftGroup) I.next();
            for (ShiftEntry shift : category.shifts) {
                for (Row row : (ArrayList<Row>) rows) {
                    // Matches stock guids ignoring case. Each line takes the quantity of the first
                    // favourite row with its stock.
                    if (shift.staffGuid.equalsIgnoreCase(row.getValue("StockGuid"))) {
                        // State 3 makes saveOrderItems insert the line, unless its recStatus is
                        // already 3 or 4, in which case it updates it.
                        shift.startMinute = 3; // New Item
                        shift.extraTotal = Double.parseDouble(row.getValue("Qty"));
                        foundFavItem = true;
                        break;
                    }
                }
            }
        }

        // Force Screen to redraw with favs
        if(foundFavItem) {

            // Flipping the mode forces loadItems to rebuild the list, which then shows the
            // favourite quantities as read back from OrderItems.
            if(listMode == 1) {
                listMode = 0;
            }
            else {
                if (listMode == 0) {
                    listMode = 1;
                }
            }

            // Mark as Dirty
            GlobalDataStore.hasChanges = true;

            // Saving before reloading makes sure the new lines are in OrderItems when the
            // ordered-only query (mode 0) runs.
            saveChanges();
            loadItems(listMode);
        }

    }

    /**
     * Rebuilds categoryGroups and the adapter from the database. showAllItems 0 uses
     * buildStockSql; 1 lists all active stock of the supplier with any quantities already on this
     * order.
     */
    private void loadItems(int showAllItems) {

        // The global stock list is replaced by a new empty list on every load.
        if (GlobalDataStore.stockList != null) {
            GlobalDataStore.stockList.clear();
            GlobalDataStore.stockList = null;
        }
        GlobalDataStore.stockList = new ArrayList();

        String sql = "";
        if (showAllItems == 0) {
            sql = buildStockSql();
        } else {
            switch (showAllItems) {
                case 1:
                    // Show All Items, including non-order items

                    sql = "SELECT LocationStock.StockGuid, StockTemplateMain.Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus," +
                            " PricedIn, LocationStock.SupplierGuid, StockTemplateMain.QuantityPerUnit," +
                            " LocationStock.Note AS LNote, StockTemplateMain.PortionsPerPack," +
                            " LocationStock.UnitPrice, LocationStock.ReorderLevel," +
                            " OrderItems.Quantity AS NewStock, StockTemplateMain.UnitsPerPack, OrderItems.Note," +
                            " LocationStock.UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken," +
                            " OrderItems.Rec_Status, '0' AS IsHeader, LocationStock.SupplierGuid, 'X' AS LineAction," +
                            " Lnk_StockPhotos.Photo, LocationStock.Discontinued," +
                            " (SELECT SUM(Quantity) FROM OrderItems INNER JOIN Orders ON Orders.OrderGuid = OrderItems.OrderGuid AND Orders.Status IN (1, 2) AND OrderItems.Rec_Status <> '5' WHERE OrderItems.StockGuid = LocationStock.StockGuid) AS UnitsOnOrder," +
                            " StockTemplateMain.Code, LocationStock.UnitsOnOpenOrder, LocationStock.CurrentOrderGuid, LocationStock.CategoryGuid" +
                            " FROM LocationStock" +
                            " INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid" +
                            " INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid" +
                            " LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid" +
                            " LEFT OUTER JOIN OrderItems ON OrderItems.StockGuid = LocationStock.StockGuid AND OrderItems.OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "' AND OrderItems.Rec_Status <> '5'" +
                            " WHERE (LocationStock.Discontinued = 0 OR (LocationStock.Discontinued = 1 AND OrderItems.Quantity > 0) )" +
                            " AND LocationStock.SupplierGuid = '" + escapeLiteral(supplierGuid) + "'" +
                            " AND LocationStock.StatusId = 1 AND LocationStock.locationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
                            " ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";
                    break;
            }
        }

        // All text columns come back as strings through Row.getValue, which is why every number
        // below is parsed.
        ArrayList rows = GlobalDataStore.database.executeQuery(sql);

        if (!rows.isEmpty()) {

            // totalItems counts the rows; loadedItems counts the rows that already carry an order
            // quantity.
            GlobalDataStore.totalItems = rows.size();
            GlobalDataStore.loadedItems = 0;

            if (categoryGroups != null) {
                categoryGroups.clear();
                categoryGroups = null;
            }
            categoryGroups = new ArrayList();

            // Rows arrive sorted by category, so a change of CategoryGuid closes the current
            // group. The placeholder created here is not added while its guid is empty.
            ShiftGroup category = new ShiftGroup();
            ArrayList shifts = null;

            for (Row row : (ArrayList<Row>) rows) {
                // For example, rows in categories A, A, B give group A with two lines, added when
                // B starts, and group B, added after the loop.
                if (!category.guid.equalsIgnoreCase(row.getValue("CategoryGuid"))) {
                    if (category.guid.length() > 0) {
                        category.shifts = shifts;
                        categoryGroups.add(category);
                    }
                    category = new ShiftGroup();
                    category.guid = row.getValue("CategoryGuid");
                    category.name = row.getValue("CateDesc");
                    shifts = new ArrayList();
                }

                // ShiftEntry fields carry order data. staffGuid holds StockGuid, timeSheetGuid the
                // name, note the code, sequence the Discontinued flag (0 or 1), status the
                // supplier guid, payRate the unit price, startTime the stock note and endTime the
                // order line note.
                ShiftEntry shift = new ShiftEntry();
                shift.staffGuid = row.getValue("StockGuid");
                shift.timeSheetGuid = row.getValue("Name");
                shift.note = row.getValue("Code");
                shift.sequence = Integer.parseInt(row.getValue("Discontinued"));

                shift.status = row.getValue("SupplierGuid");
                shift.title = supplierName;
                shift.payPerHourRaw = row.getValue("CategoryGuid");
                shift.roleGuidRaw = row.getValue("CateDesc");
                shift.roleTitle = row.getValue("QuantityPerUnit");
                shift.payRate = row.getValue("UnitPrice");
                shift.startTime = row.getValue("LNote");

                shift.endTime = row.getValue("Note");

                // PricedIn is optional; an unparsable value leaves count at its default.
                String intValue = row.getValue("PricedIn");
                if (intValue != null && intValue.length() > 0) {
                    try {
                        shift.count = Integer.parseInt(row.getValue("PricedIn"));
                    } catch (Exception ex) {
                    }
                }
                intValue = row.getValue("LineAction");
                if (intValue != null && intValue.length() > 0) {
                    shift.roleDescription = intValue;
                }
                // The UnitsInStock value fills both units and extraAmount.
                intValue = row.getValue("UnitsInStock");
                if (intValue != null && intValue.length() > 0) {
                    shift.units = Double.parseDouble(intValue);
                }
                intValue = row.getValue("UnitsInStock");
                if (intValue != null && intValue.length() > 0) {
                    shift.extraAmount = Double.parseDouble(intValue);
                }
                intValue = row.getValue("ReorderLevel");
                if (intValue != null && intValue.length() > 0) {
                    shift.rowIndex = Integer.parseInt(intValue);
                }
                // rowIndex holds the reorder level and sortOrder the units already on Status 1 or
                // 2 orders. Both parse as int, so a value with a decimal point throws here.
                intValue = row.getValue("UnitsOnOrder");
                if (intValue != null && intValue.length() > 0) {
                    shift.sortOrder = Integer.parseInt(intValue);
                }

                // Pack size defaults to "1". A stored "12.00" becomes "12"; "12.50" stays
                // unchanged because only ".00" is removed.
                shift.divisor = "1";
                intValue = row.getValue("UnitsPerPack");
                if (intValue != null && intValue.length() > 0) {
                    shift.divisor = intValue.replace(".00", "");
                }

                shift.extraText = "1";
                intValue = row.getValue("PortionsPerPack");
                if (intValue != null && intValue.length() > 0) {
                    shift.extraText = intValue.replace(".00", "");
                }

                // A NewStock value means the stock already has a line on this order. The line is
                // marked with state -1, its quantity goes to extraTotal and hours, and it counts
                // towards loadedItems. Lines without a value keep startMinute at its default.
                intValue = row.getValue("NewStock");
                if (intValue != null) {
                    try {
                        shift.extraTotal = Double.parseDouble(intValue);
                        shift.hours = shift.extraTotal;
                        shift.checked = true;
                        shift.recStatus = Integer.parseInt(row.getValue("Rec_Status"));
                        shift.startMinute = -1; // Existing order line

                        GlobalDataStore.loadedItems += 1;
                    } catch (Exception ex) {
                    }
                }

                // sourceId holds the photo, or an empty string when there is none.
                intValue = row.getValue("Photo");
                shift.sourceId = "";
                if (intValue != null && intValue.length() > 0) {
                    shift.sourceId = intValue;
                }

                shifts.add(shift);
            }
            // Closes the last open group, which the loop never adds itself.
            category.shifts = shifts;
            categoryGroups.add(category);
        } else {
            // With no rows, the list loses its adapter and categoryGroups is left empty.
            categoryGroups.clear();
            itemsAdapter = null;
            itemsList.setAdapter(itemsAdapter);
        }
        if (!categoryGroups.isEmpty()) {

            // Lines are editable only when the screen is not read only. The adapter also receives
            // the order status.
            itemsAdapter = new OrderExpandableAdapter(activity, categoryGroups, readOnly, (readOnly ? false : true), itemsList, orderStatus);

            itemsList.setAdapter(itemsAdapter);

            // default to expanded categories
            for (int i = 0; i < categoryGroups.size(); i++) {
                itemsList.expandGroup(i);
            }

            expanded = true;
        }
    }

    /**
     * For an order not yet placed (status 0), lines with zero quantity for discontinued stock get
     * Rec_Status 5. The queries here leave out Rec_Status 5 lines, so these lines stop appearing.
     */
    private void removeDiscontinuedItems() {

        // Remove 0 quantity Items Marked as Discontinued
        String sql = "UPDATE OrderItems SET Rec_Status = '5' WHERE OrderItems.OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) +
                "' AND OrderItems.Quantity = 0 AND OrderItems.StockGuid IN (SELECT LocationStock.StockGuid FROM LocationStock" +
                " WHERE StockGuid = OrderItems.StockGuid AND LocationStock.Discontinued = 1)";
        try {

            GlobalDataStore.database.executeNonQuery(sql);
        } catch (CypDatabase.DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes pending edits. Order lines are saved before the Orders row because saveOrder counts
     * the stored lines for OrderItemCount.
     */
    private void saveChanges() {

        if(readOnly) return;

        // The global skipSave flag suppresses all writes, including order lines.
        if (GlobalDataStore.skipSave == false) {

            // This also sets dirty whenever any line has a nonzero state, including loaded lines
            // (-1). So an order with existing lines always rewrites its Orders row here.
            saveOrderItems();

            if (dirty) {

                dirty = false;

                saveOrder();

                // Tell Orders screen we have changes
                activity.setResult(13);
            }
        }
    }

    /**
     * Inserts the Orders row on the first save of a new order, otherwise updates it. Exceptions
     * are only logged.
     */
    private void saveOrder() {

        ContentValues orderValues = new ContentValues();

        recStatus = CommonUtils.normalizeType(recStatus);

        try {

            orderValues.put("OrderGuid", GlobalDataStore.currentOrderGuid);
            orderValues.put("ModifiedDate", DateUtils.getNowIso());

            // Counts this order's lines whose Rec_Status is not 5, after saveOrderItems has run.
            String sql = "SELECT COUNT(1) AS OrderItemCount FROM OrderItems WHERE orderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                " AND Rec_Status != 5 ";
            ArrayList rows = GlobalDataStore.database.executeQuery(sql);
            int orderItemCount = Integer.parseInt(((Row)rows.get(0)).getValue("OrderItemCount"));
            orderValues.put("OrderItemCount", orderItemCount);

            // ForWCDate is put into the insert only when a date exists. The update branch always
            // writes it.
            if (requestedDate != null) {
                if (requestedDate.length() > 0) {
                    orderValues.put("ForWCDate", requestedDate);
                }
            }

            // After the insert succeeds, newOrder is cleared, so later saves take the update
            // branch. If insertOrThrow throws, newOrder stays true and the next save tries the
            // insert again.
            if(newOrder) {

                orderValues.put("Rec_Id", GlobalDataStore.currentOrderGuid);
                orderValues.put("OrderID", GlobalDataStore.currentOrderId);
                orderValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);
                orderValues.put("SupplierGuid", supplierGuid);
                // When PIN change is allowed, the alternate user is recorded as the order's user.
                orderValues.put("UserGuid", (GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid));
                orderValues.put("CreatedDate", DateUtils.getNowIso());
                orderValues.put("Status", String.valueOf(orderStatus));
                orderValues.put("Rec_Status", "3");
                orderValues.put("ModifiedOn", DateUtils.getNowIso());
                orderValues.put("LookupDeliveryStatus", "0");
                orderValues.put("Note", orderNote);

                orderValues.put("TestIntegration", String.valueOf(integrationSettings.getEnabled()));
                orderValues.put("IntegrationMethod", integrationSettings.getCount());

                GlobalDataStore.database.database.insertOrThrow("Orders", null, orderValues);
                GlobalDataStore.debugEnabled = true;

                newOrder = false;
            } else {

                // Update
                sql = "UPDATE Orders" +
                        " SET ModifiedDate = '" + DateUtils.getNowIso() + "'," +
                        " ForWCDate = '" + escapeLiteral(requestedDate) + "'," +
                        " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END," +
                        " Note = '" + CommonUtils.escapeSql(orderNote) + "'," +
                        " OrderItemCount = '" + String.valueOf(orderItemCount) + "'," +
                        " TestIntegration = '" + integrationSettings.getEnabled() + "'," +
                        " IntegrationMethod = '" + integrationSettings.getCount() + "'" +
                        " WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'";

                GlobalDataStore.database.executeNonQuery(sql);
                GlobalDataStore.debugEnabled = true;
            }

        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "Save Orders - " + ex.getMessage());
        }
    }

    /**
     * Writes the line edits held in categoryGroups to OrderItems. Line state is kept in
     * startMinute: 0 untouched, -1 loaded from the database, 3 new, 4 changed. Only positive
     * states are written.
     */
    private void saveOrderItems() {

        ContentValues orderItemValues = null;
        String sql = "";

        try {

            for (ShiftGroup category : (ArrayList<ShiftGroup>) categoryGroups) {

                for (ShiftEntry item : category.shifts) {

                    // Any nonzero state marks the order dirty, so loaded lines also count as a
                    // change.
                    if(item.startMinute != 0) {
                        dirty = true;
                    }
                    if(item.startMinute > 0) {

                        orderItemValues = new ContentValues();
                        orderItemValues.put("ModifiedDate", DateUtils.getNowIso());
                        // A nonzero quantity is inserted or updated; a zero quantity removes the
                        // line.
                        if (item.extraTotal != 0) {
                            orderItemValues.put("Quantity", String.valueOf(item.extraTotal));
                            orderItemValues.put("Note", item.endTime);
                            // A recStatus of 3 or 4 means a row for this stock is already stored
                            // on this order, so it is updated rather than inserted again.
                            if (item.recStatus == 3 || item.recStatus == 4) {
                                // Row already stored locally, update it

                                // Update
                                sql = "UPDATE OrderItems" +
                                        " SET ModifiedDate = '" + DateUtils.getNowIso() + "'," +
                                        " Note = '" + CommonUtils.escapeSql(item.endTime) + "'," +
                                        " Quantity = '" + String.valueOf(item.extraTotal) + "'," +
                                        " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
                                        " WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                                        " AND StockGuid = '" + item.staffGuid + "'";
                                GlobalDataStore.database.executeNonQuery(sql);
                                GlobalDataStore.debugEnabled = true;

                                dirty = true;
                            } else {
                                // The state is stored as Rec_Status for inserts; the insert below
                                // then overwrites it with "3".
                                orderItemValues.put("Rec_Status", String.valueOf(item.startMinute));
                                if (item.startMinute == 3) {

                                    // Insert
                                    orderItemValues.put("Rec_Id", UUID.randomUUID().toString());
                                    orderItemValues.put("OrderGuid", GlobalDataStore.currentOrderGuid);
                                    orderItemValues.put("OrderID", GlobalDataStore.currentOrderId);
                                    orderItemValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);
                                    orderItemValues.put("StockGuid", item.staffGuid);
                                    orderItemValues.put("UnitPrice", item.payRate);
                                    orderItemValues.put("Delivered", "0");
                                    orderItemValues.put("Discount", "0");
                                    orderItemValues.put("CreatedDate", DateUtils.getNowIso());
                                    orderItemValues.put("Status", "0");
                                    orderItemValues.put("Rec_Status", "3");
                                    orderItemValues.put("ModifiedOn", DateUtils.getNowIso());

                                    GlobalDataStore.database.database.insertOrThrow("OrderItems", null, orderItemValues);
                                    GlobalDataStore.debugEnabled = true;

                                    dirty = true;
                                    // After the insert, recStatus becomes 3. startMinute stays 3,
                                    // so the next save takes the update branch above instead of
                                    // inserting a duplicate.
                                    item.recStatus = 3; // Set as new item, so follow up changes do not create extra records, but updates instead
                                } else {
                                    // State 4 with a recStatus other than 3 or 4 is written as an
                                    // update. Other positive states with such a recStatus are not
                                    // written.
                                    if (item.startMinute == 4) {

                                        // Update
                                        sql = "UPDATE OrderItems" +
                                                " SET ModifiedDate = '" + DateUtils.getNowIso() + "'," +
                                                " Note = '" + CommonUtils.escapeSql(item.endTime) + "'," +
                                                " Quantity = '" + String.valueOf(item.extraTotal) + "'," +
                                                " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
                                                " WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                                                " AND StockGuid = '" + item.staffGuid + "'";
                                        GlobalDataStore.database.executeNonQuery(sql);
                                        GlobalDataStore.debugEnabled = true;

                                        dirty = true;
                                    }
                                }
                            }
                        } else {
                            // Removing a line deletes it outright when it was only stored locally
                            // (Rec_Status 3). Any remaining row is marked Rec_Status 5, which the
                            // queries here leave out.
                            try {
                                sql = "DELETE FROM OrderItems WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                                        " AND StockGuid = '" + item.staffGuid + "'" +
                                        " AND Rec_Status = '3'";
                                GlobalDataStore.database.executeNonQuery(sql);

                                sql = "UPDATE OrderItems SET Rec_Status = '5'" +
                                        " WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                                        " AND StockGuid = '" + item.staffGuid + "'";
                                GlobalDataStore.database.executeNonQuery(sql);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "Save OrderItems - " + ex.getMessage());
        }
    }

    /**
     * Called when a screen started from here returns. It restores this screen as currentActivity2
     * and passes result 999 back to the caller by finishing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;

        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    /**
     * Builds the screen and loads the order in a fixed order: views first, then intent fields,
     * then the date picker, status label, delivery days, optional discontinued cleanup, the item
     * list, the optional favourite and the note field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_details);

        try {

            // The portrait lock applies only to layouts that contain the table-mode title view.
            TextView tableMode = (TextView) findViewById(R.id.txtTableModeTitle);
            if (tableMode != null) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        } catch (Exception ex) {

        }

        // Clears the shared total text so the menu does not show a total from a previous order
        // before the adapter sets it.
        GlobalDataStore.orderTotalText = "";

        headerLayout = (RelativeLayout) findViewById(R.id.layoutBaseHeader);

        noteField = (EditText) findViewById(R.id.txtNote);

        // The base header is shown only on screen size tier 6.
        if(GlobalDataStore.screenSizeTier != 6) {

            headerLayout.setVisibility(View.GONE);
        }

        deliveryLayout = (RelativeLayout) findViewById(R.id.layoutOrderDeliveryDate);
        deliveryLayout.setVisibility(View.GONE);
        if(GlobalDataStore.askHideOrderValue) {
            deliveryLayout.setVisibility(View.VISIBLE);
        }


        searchField = (EditText) findViewById(R.id.txtSearch);
        searchField.addTextChangedListener(searchWatcher);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        ImageView btnClear = (ImageView) findViewById(R.id.btnClearSearch);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
                expanded = true;
                //hide keyboard on "Clear Filter" click
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        });

        // The search box takes focus only after it is touched, so the keyboard does not open for
        // it when the screen starts.
        searchField.setFocusableInTouchMode(false);
        searchField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        activity = this;

        // Shared touch listener that makes a view focusable in touch mode on first touch;
        // returning false lets the normal click still happen.
        View.OnTouchListener textTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                return false;
            }
        };

        activity.setTitle(getString(R.string.order_details_title));

        supplierNameField = (EditText) findViewById(R.id.txtCustomerName);
        supplierNameField.setFocusable(false);

        statusField = (EditText) findViewById(R.id.txtStatus);
        statusField.setFocusable(false);

        itemsList = (ExpandableListView) findViewById(R.id.lstOrderItems);

        // Get parameters from intent
        Bundle inputBundle = getIntent().getExtras();
        // getExtras is used without a null check, so this screen must be started with a bundle.
        // SupplierGuid, OrderGuid and the flags come from the caller.
        supplierGuid  = inputBundle.getString("SupplierGuid");
        supplierName  = inputBundle.getString("SupplierName");
        orderGuid  = inputBundle.getString("OrderGuid");
        // Other parts of this screen read the order guid only from this global, so it must be set
        // before any query runs.
        GlobalDataStore.currentOrderGuid = orderGuid;
        readOnly  = inputBundle.getBoolean("ReadOnly");
        recStatus = inputBundle.getInt("Rec_Status");
        lookupDeliveryStatus = inputBundle.getInt("LookupDeliveryStatus");

        requestedDate  = inputBundle.getString("ForWCDate");
        orderNote = inputBundle.getString("OrderNote");

        newOrder  = inputBundle.getBoolean("NewOrder");
        favouriteGuid = inputBundle.getString("FavouriteGuid");

        orderStatus = inputBundle.getInt("OrderStatusID");

        supplierNameField.setText(supplierName);

        deliveryDateField = (EditText) findViewById(R.id.txtDeliveryDate);
        deliveryDateField.setFocusable(true);

        // An unparsable stored date leaves the field empty but keeps requestedDate as it was.
        if(requestedDate != null) {

            if(requestedDate.length() > 0) {

                try {

                    deliveryDateField.setText(DateUtils.formatDateShort(DateUtils.parseDate(requestedDate), false));

                } catch (ParseException e) {
                }
            }
        }

        integrationSettings = GlobalDataStore.loadOrderSettings(GlobalDataStore.currentLocationGuid, supplierGuid);

        deliveryDateField.setOnTouchListener(textTouchListener);
        // Opens the picker at a suggested date, unless the screen is read only.
        deliveryDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(readOnly) return;

                Date earliestDate;
                try {

                    // The earliest date defaults to tomorrow. With a minimum lead time it becomes
                    // the working-day offset from countWorkingDays. Past the order-by time it
                    // moves one more day; for example, a cutoff of 14:00 at 15:30 adds a day.
                    earliestDate = DateUtils.parseDate(DateUtils.nowPlusDays(1));

                    if(GlobalDataStore.selectedMinDaysToDeliver > 0) {
                        earliestDate = DateUtils.parseDate(DateUtils.nowPlusDays(countWorkingDays()));
                        if(GlobalDataStore.orderByTime.length() > 0) {

                            try {
                                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                // Formatting both instants to HH:mm and parsing them back leaves
                                // only the time of day, so the comparison ignores the date.
                                Date cutoffTime = timeFormatter.parse(timeFormatter.format(DateUtils.parseDate(GlobalDataStore.orderByTime)));
                                Date now = timeFormatter.parse(timeFormatter.format(new Date()));

                                if (now.after(cutoffTime)) {
                                    // Set as next day
                                    earliestDate = DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(earliestDate), 1));
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                try {

                    // A stored date wins over the suggested next delivery day. Date.getYear counts
                    // from 1900 and getMonth from 0, which matches what updateDate expects.
                    Date pickerDate = nextDeliveryDate(earliestDate); // Set to next delivery day
                    if(requestedDate != null && requestedDate.length() > 0) {
                        pickerDate = DateUtils.parseDate(requestedDate);
                    }
                    datePicker.updateDate(pickerDate.getYear() + 1900, pickerDate.getMonth(), pickerDate.getDate());
                    datePicker.show();

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        datePicker = new DatePickerDialog(activity, dateSetListener, year, month, day);

        // Orders default to listing only their own lines; status 0 switches to listing all stock
        // below.
        listMode = 0;

        // The status code selects the label shown; -10 and -1 share the cancelled label, and 50
        // and 52 share the invoiced label. Unknown codes leave the field empty.
        switch (orderStatus) {
            case -15:
                statusField.setText("Cancelled by Manager App");
                break;
            case -10:
            case -1:
                statusField.setText(R.string.order_status_cancelled);
                break;
            case -5:
                statusField.setText(R.string.order_status_emergency_deleted);
                break;
            case 0:
                statusField.setText(R.string.order_status_not_placed);
                listMode = 1;
                break;
            case 5:
                statusField.setText(getString(R.string.order_status_awaiting_approval));
                break;
            case 10:
                statusField.setText(R.string.order_status_placed);
                if (recStatus == -1) {
                    statusField.setText(R.string.order_status_new);
                }
                break;
            case 12:
                statusField.setText(R.string.order_status_submitted);
                break;
            case 20:
                statusField.setText(R.string.order_status_acknowledged);
                break;
            case 21:
                statusField.setText(R.string.order_status_amended);
                break;
            case 30:
                statusField.setText(R.string.order_status_confirmed_by_supplier);
                break;
            case 40:
                statusField.setText(R.string.order_status_delivered);
                break;
            case 45:
                statusField.setText(R.string.order_status_part_delivered);
                break;
            case 50:
            case 52:
                statusField.setText(R.string.order_status_invoiced);
                break;
            case 60:
                statusField.setText(R.string.order_status_closed);
                break;
            default:
                break;
        }

        // DELIVERY NOTE
        switch (lookupDeliveryStatus) {
            case 30:
                activity.setTitle(getString(R.string.order_confirmation_title));
                deliveryLayout.setVisibility(View.GONE);
                break;
            case 40:
                activity.setTitle(getString(R.string.order_delivery_note_title));
                deliveryLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Delivery days must be loaded before any date is picked or checked.
        loadDeliveryDays();

        // Only orders not yet placed drop zero-quantity discontinued lines before loading.
        if (orderStatus == 0) {
            removeDiscontinuedItems();
        }

        GlobalDataStore.orderScreenActive = true;

        // Loading the list does not count as a change, so hasChanges is cleared afterwards.
        // loadFavourite sets it again when it applies quantities.
        loadItems(listMode);

        GlobalDataStore.hasChanges = false;

        // The favourite is applied after the first load because loadFavourite works on the lines
        // already in categoryGroups.
        if(favouriteGuid != null && favouriteGuid.length() > 0) {
            loadFavourite();
        }

        deliveryDateField.requestFocus();

        if (orderNote == null || orderNote.length() == 0) {

            orderNote = "";
        }
        noteField.setText(orderNote);
        // Opens an editing dialog for the order note, limited to 100 characters and six lines.
        noteField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = LayoutInflater.from(activity);
                View noteView = inflater.inflate(R.layout.dialog_note_view, null);

                // This local EditText has the same name as the field, so the field is reached
                // through CyKitOrderDetails.this.orderNote.
                final EditText orderNote = (EditText) noteView.findViewById(R.id.txtCommentText);
                Button okButton = (Button) noteView.findViewById(R.id.btnDialogOK);
                Button cancelButton = (Button) noteView.findViewById(R.id.btnDialogCancel);

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(100);
                orderNote.setFilters(filterArray);
                orderNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                TextView dialogTitleLabel = (TextView) noteView.findViewById(R.id.dialogTitle);
                dialogTitleLabel.setText(R.string.order_note_title);

                dialog.setContentView(noteView);

                orderNote.setText(CyKitOrderDetails.this.orderNote);
                orderNote.setLines(6);
                orderNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if(b && !readOnly) {
                            Window window = dialog.getWindow();
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                // In read-only mode the text cannot be typed and OK is hidden, so the dialog can
                // only be cancelled.
                if(readOnly) {
                    orderNote.setRawInputType(0);
                    okButton.setVisibility(View.INVISIBLE);
                }

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The trimmed text updates both the visible field and orderNote. dirty
                        // makes the next save write the note to Orders.
                        noteField.setText(orderNote.getText().toString().trim());

                        CyKitOrderDetails.this.orderNote = orderNote.getText().toString().trim();

                        dirty = true;

                        dialog.cancel();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        GlobalDataStore.currentActivity2 = this;

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Item ids here are the ones onOptionsItemSelected and onPrepareOptionsMenu switch on: 10
     * submit, 3 expand or collapse, 8 emergency delete, 9 discard, 11 mark delivered, 5 list mode,
     * 12 save favourite, 7 total.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_order_submit);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_collapse_items).setIcon(R.drawable.ic_menu_collapse); // Expand or Collapse
        menu.add(Menu.NONE, 8, Menu.NONE, R.string.menu_order_delete_emergency);
        menu.add(Menu.NONE, 9, Menu.NONE, R.string.menu_order_discard_changes);
        menu.add(Menu.NONE, 11, Menu.NONE, R.string.menu_order_mark_delivered);
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_order_show_ordered);
        menu.add(Menu.NONE, 12, Menu.NONE, R.string.menu_order_save_favourite);

        // A disabled, always-visible item shows GlobalDataStore.orderTotalText. The menu is built
        // once, so this is the text set at that time. The submit checks parse the same text.
        MenuItem itemClock = menu.add(Menu.NONE, 7, Menu.NONE, GlobalDataStore.orderTotalText);
        itemClock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemClock.setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is refused while there is no delivery date and the global hasChanges flag is set,
        // unless pendingCount is 999.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Allow backing out if order is saved
            if ((requestedDate == null || requestedDate.length() == 0) && GlobalDataStore.hasChanges && GlobalDataStore.pendingCount != 999) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.order_no_delivery_date_title);
                builder.setMessage(R.string.order_no_delivery_date_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deliveryDateField.requestFocus();
                    }
                });
                builder.show();

                return true;
            }

            // Saves once on the way out; closing stays true only while saveChanges runs.
            if(closing == false) {
                closing = true;

                saveChanges();

                closing = false;
            }

            // A pendingCount of 999 is passed back to the caller as result 999.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            }
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Switches between listing all stock and ordered lines only. It saves first so that
            // edits made in the current list are in the database before the other query runs.
            case 5:
                switch (listMode) {
                    case 0:
                        listMode = 1;
                        break;
                    case 1:
                        listMode = 0;
                        break;
                    default:
                        break;
                }

                saveChanges();

                loadItems(listMode);

                break;
            // After confirmation, sets the order's Status to -5 (the label emergency deleted) and
            // returns result 13.
            case 8:

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.order_delete_emergency_title);
                builder.setMessage(R.string.order_delete_emergency_message);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            String sql = "UPDATE Orders" +
                                    " SET ModifiedDate = '" + DateUtils.getNowIso() + "'," +
                                    " Status = -5," +
                                    " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
                                    " WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'";
                            GlobalDataStore.database.executeNonQuery(sql);

                        } catch (Exception ex) {
                        }

                        activity.setResult(13);
                        activity.finish();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
                break;
            // Discard: rows stored only locally (Rec_Status 3) are deleted. The Orders row that
            // remains is marked 5, and its remaining lines are set back to -1.
            case 9:

                builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.order_discard_changes_title);
                builder.setMessage(R.string.order_discard_changes_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {

                            String sql = "DELETE FROM Orders WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                                    " AND Rec_Status = '3'";
                            GlobalDataStore.database.executeNonQuery(sql);

                            sql = "UPDATE Orders SET Rec_Status = '5' WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'";
                            GlobalDataStore.database.executeNonQuery(sql);

                            sql = "DELETE FROM OrderItems WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'" +
                                    " AND Rec_Status = '3'";
                            GlobalDataStore.database.executeNonQuery(sql);

                            sql = "UPDATE OrderItems SET Rec_Status = '-1' WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'";
                            GlobalDataStore.database.executeNonQuery(sql);

                        } catch (Exception ex) {
                        }

                        activity.setResult(13);
                        activity.finish();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
                break;
            // After confirmation, marks the order delivered with Status 3, a delivered date and
            // DataDirty 1, then applies the same -1 to 4 Rec_Status rule as the other writes.
            case 11:

                builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.order_mark_delivered_title);
                builder.setMessage(R.string.order_mark_delivered_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ContentValues orderValues = new ContentValues();

                        try {
                            orderValues.put("OrderGuid", GlobalDataStore.currentOrderGuid);
                            orderValues.put("ModifiedDate", DateUtils.getNowIso());
                            orderValues.put("DeliveredDate", DateUtils.getNowIso());
                            orderValues.put("Status", "3");
                            orderValues.put("DataDirty", "1");
                            GlobalDataStore.database.database.update("Orders", orderValues, "OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'", null);

                            // Mark the order for sync
                            try {

                                String sql = "UPDATE Orders SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE OrderGuid = '" + escapeLiteral(GlobalDataStore.currentOrderGuid) + "'";
                                GlobalDataStore.database.executeNonQuery(sql);
                            } catch (Exception ex) {

                            }
                            GlobalDataStore.debugEnabled = true;

                        } catch (Exception ex) {
                        }

                        activity.setResult(13);
                        activity.finish();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
                break;
            // Submit runs its checks in this order: discontinued lines, weekend block, minimum
            // value, missing date, same-day emergency cutoff or lead-time rules, hard limit, then
            // the confirmations. Each failing check shows a dialog and stops; only a confirmation
            // reaches submitOrder.
            case 10: // Submit

                int integrationCount = integrationSettings.getCount();

                boolean quoteOnly = false;
                if (categoryGroups != null) {
                    Iterator I = categoryGroups.iterator();
                    quoteGroupsLoop:
                    while (I.hasNext()) {
                        ShiftGroup category = (ShiftGroup) I.next();
                        for (ShiftEntry shift : category.shifts) {
                            // A discontinued item (sequence 1) with a positive quantity makes the
                            // order quote only, so it cannot be submitted.
                            if (shift.sequence == 1 && shift.extraTotal > 0) { // Discontinued item still ordered
                                    quoteOnly = true;
                                    break quoteGroupsLoop;
                            }
                        }
                    }
                }
                if(quoteOnly) {

                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.order_submit_title);
                    builder.setMessage(R.string.order_quote_only);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                    break;
                }

                double total = 0;
                try {

                    // The total comes from the displayed text without the £ sign. Unparsable text
                    // counts as 0, which later triggers the empty-order message.
                    total = Double.parseDouble(GlobalDataStore.orderTotalText.replace("£", ""));
                } catch (Exception ex) {
                }
                Log.v("ZalvevelSQM", GlobalDataStore.orderTotalText.replace("£", ""));
                if(GlobalDataStore.disableOrderingSatSun && (DateUtils.getDayName().equalsIgnoreCase("Saturday") || DateUtils.getDayName().equalsIgnoreCase("Sunday"))) {

                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.order_submit_title);
                    builder.setMessage(R.string.order_weekend_disabled);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // User cancelled the dialog
                        }
                    });
                    builder.show();
                    break;
                } else if (GlobalDataStore.selectedMinimumOrderValue > 0 && GlobalDataStore.selectedMinimumOrderValue > total) {

                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.order_submit_title);
                    builder.setMessage("Minimum order value should be £" + String.format("%1.2f", GlobalDataStore.selectedMinimumOrderValue));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // User cancelled the dialog
                        }
                    });
                    builder.show();
                    break;
                } else if (requestedDate == null) {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.order_submit_title);
                    builder.setMessage(R.string.order_select_delivery_date);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            deliveryDateField.requestFocus();
                        }
                    });
                    builder.show();

                    break;
                } else if (requestedDate.length() == 0) {

                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.order_submit_title);
                    builder.setMessage(R.string.order_select_delivery_date);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            deliveryDateField.requestFocus();
                        }
                    });
                    builder.show();

                    break;
                } else {

                    // Tomorrow is set to midnight for the too-early check. If parsing fails, both
                    // dates stay at now.
                    Date earliestDate = new Date();
                    Date deliveryDeliveryDate = new Date();
                    try {
                        earliestDate = DateUtils.parseDate(DateUtils.nowPlusDays(1));
                        earliestDate.setHours(0);
                        earliestDate.setMinutes(0);
                        earliestDate.setSeconds(0);
                        deliveryDeliveryDate = DateUtils.parseDate(requestedDate);
                    } catch (Exception ex) {
                    }

                    // A same-day date with emergency orders enabled skips the lead-time checks.
                    // Only the emergency cutoff time applies; for example, a cutoff of 11:00 at
                    // 11:05 blocks it.
                    if(GlobalDataStore.allowEmergencyOrders && DateUtils.isSameDate(deliveryDeliveryDate, new Date())) {

                        Log.v("ZalvevelSQM", "Same day EmergencyOrder");
                        if(GlobalDataStore.emergencyCutoffTime != null && GlobalDataStore.emergencyCutoffTime.length() > 0) {

                            try {
                                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                Date cutoffTime = timeFormatter.parse(timeFormatter.format(DateUtils.parseDate(GlobalDataStore.emergencyCutoffTime)));
                                Date now = timeFormatter.parse(timeFormatter.format(new Date()));

                                if (now.after(cutoffTime)) {

                                    builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.order_cutoff_title);
                                    builder.setMessage(R.string.order_emergency_cutoff_passed);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    builder.show();

                                    break;
                                }
                            } catch (Exception ex) {
                            }
                        }
                    } else {

                        // Check Delivery Is Set

                        if (deliveryDeliveryDate.getTime() < earliestDate.getTime()) {

                            builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.order_delivery_too_early_title);
                            builder.setMessage(R.string.order_delivery_too_early_message);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // User cancelled the dialog
                                }
                            });
                            builder.show();

                            break;
                        }

                        // With a minimum lead time, the earliest allowed date is recomputed from
                        // countWorkingDays. Both dates are set to midnight so only calendar days
                        // are compared.
                        if (GlobalDataStore.selectedMinDaysToDeliver > 0) {

                            String formattedDeliveryDate = "";
                            try {

                                earliestDate = DateUtils.parseDate(DateUtils.nowPlusDays(countWorkingDays()));

                                Calendar earliest = Calendar.getInstance();
                                earliest.setTime(earliestDate);
                                earliest.set(Calendar.MILLISECOND, 0);
                                earliest.set(Calendar.SECOND, 0);
                                earliest.set(Calendar.MINUTE, 0);
                                earliest.set(Calendar.HOUR_OF_DAY, 0);
                                earliestDate = new Date(earliest.getTimeInMillis());

                                Calendar selectedDay = Calendar.getInstance();
                                selectedDay.setTime(deliveryDeliveryDate);
                                selectedDay.set(Calendar.MILLISECOND, 0);
                                selectedDay.set(Calendar.SECOND, 0);
                                selectedDay.set(Calendar.MINUTE, 0);
                                selectedDay.set(Calendar.HOUR_OF_DAY, 0);
                                deliveryDeliveryDate = new Date(selectedDay.getTimeInMillis());

                                formattedDeliveryDate = DateUtils.formatDateShort(DateUtils.parseDate(requestedDate), false);
                            } catch (Exception ex) {
                            }

                            // For example, a minimum of 2 on a Friday makes Tuesday the earliest
                            // date, so Monday is refused with the minimum-days message and the
                            // order-by time.
                            if (deliveryDeliveryDate.getTime() < earliestDate.getTime()) {

                                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                String orderCutoff = "";
                                try {
                                    orderCutoff = timeFormatter.format(DateUtils.parseDate(GlobalDataStore.orderByTime));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.order_min_days_title);
                                builder.setMessage(getString(R.string.order_min_days_message1) + " " + GlobalDataStore.selectedMinDaysToDeliver + " " + getString(R.string.order_min_days_message2) + " " + orderCutoff);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // User cancelled the dialog
                                    }
                                });
                                builder.show();

                                break;
                            }

                            // A date equal to the earliest allowed day is still refused once the
                            // order-by time of day has passed.
                            if (DateUtils.isSameDate(deliveryDeliveryDate, earliestDate)) {

                                Log.v("ZalvevelSQM", "Same day");

                                if(GlobalDataStore.orderByTime.length() > 0) {

                                    try {
                                        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                        Date cutoffTime = timeFormatter.parse(timeFormatter.format(DateUtils.parseDate(GlobalDataStore.orderByTime)));
                                        Date now = timeFormatter.parse(timeFormatter.format(new Date()));

                                        if (now.after(cutoffTime)) {

                                            builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(R.string.order_cutoff_title);
                                            builder.setMessage(getString(R.string.order_cutoff_message1) + " " + formattedDeliveryDate + getString(R.string.order_cutoff_message2));
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                            builder.show();

                                            break;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }

                            Log.v("ZalvevelSQM", "Submitting Order - MinDays: " +  GlobalDataStore.selectedMinDaysToDeliver + " Time: " + GlobalDataStore.orderByTime);
                        }
                    }

                    // Past the hard limit, submission is refused. Past the soft limit or above
                    // 1000, it needs a yes. Suppliers with an integration count of zero get a note
                    // that the order must also be placed directly.
                    if(GlobalDataStore.selectedMaxOrderLimitHard > 0 &&  total > GlobalDataStore.selectedMaxOrderLimitHard) {

                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.order_submit_title);
                        builder.setMessage(getString(R.string.order_hard_limit) + String.format("%1.2f", GlobalDataStore.selectedMaxOrderLimitHard));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // User cancelled the dialog
                            }
                        });
                        builder.show();
                        break;
                    } else if(GlobalDataStore.selectedMaxOrderLimitSoft > 0 &&  total > GlobalDataStore.selectedMaxOrderLimitSoft) {

                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.order_submit_title);
                        String orderWarning = getString(R.string.order_soft_limit) + String.format("%1.2f", GlobalDataStore.selectedMaxOrderLimitSoft) + ". Do you want to Submit this Order anyway? ";
                        if(integrationCount == 0) {
                            orderWarning = orderWarning + "\n\nNote: " + supplierName + " is not integrated with Zalvevel. The order must also be placed directly with the supplier.";
                        }
                        builder.setMessage(orderWarning);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                submitOrder();

                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                        builder.show();
                        break;
                    } else if(total > 1000) {

                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.order_submit_title);
                        String orderWarning = getString(R.string.order_large_value);
                        if (integrationCount == 0) {
                            orderWarning = orderWarning + "\n\nNote: " + supplierName + " is not integrated with Zalvevel. The order must also be placed directly with the supplier.";
                        }
                        builder.setMessage(orderWarning);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                submitOrder();

                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                        builder.show();
                        break;

                    } else {

                        // A total of zero, including unparsable total text, stops the submission.
                        if(total == 0) {
                            builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.order_submit_title);
                            builder.setMessage(R.string.order_empty);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.show();
                            break;
                        }

                        String titleMessage = getString(R.string.order_submit_title);

                        // The confirmation title shows the adapter's own total formatted to two
                        // decimals, which may differ from the parsed menu text.
                        if (itemsAdapter != null) {

                            titleMessage = titleMessage + " - Value £" + String.format("%1.2f", itemsAdapter.total);
                        }

                        String orderWarning = getString(R.string.order_submit_confirm);
                        if(integrationCount == 0) {
                            orderWarning = orderWarning + "\n\nNote: " + supplierName + " is not integrated with Zalvevel. The order must also be placed directly with the supplier.";
                        }

                        // Submit for Approval

                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle(titleMessage);
                        builder.setMessage(orderWarning);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                submitOrder();

                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                        builder.show();
                    }
                }
                break;
            // Saves every line with a positive quantity as one favourite. All rows share a new
            // FavouriteGuid and the entered name, which is limited to 20 characters.
            case 12:

                LayoutInflater inflater = LayoutInflater.from(activity);
                View layoutView = inflater.inflate(R.layout.dialog_note_view, null);

                final EditText txtFavourite = (EditText) layoutView.findViewById(R.id.txtCommentText);
                Button okButton = (Button) layoutView.findViewById(R.id.btnDialogOK);
                Button cancelButton = (Button) layoutView.findViewById(R.id.btnDialogCancel);

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(20);
                txtFavourite.setFilters(filterArray);
                txtFavourite.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                TextView titleLabel = (TextView) layoutView.findViewById(R.id.dialogTitle);
                titleLabel.setText(R.string.order_favourite_name_title);

                dialog.setContentView(layoutView);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String favName = txtFavourite.getText().toString().trim();
                        final String favGuid = UUID.randomUUID().toString();
                        // An empty name saves nothing and just closes the dialog.
                        if (favName.length() > 0) {

                            Iterator I = categoryGroups.iterator();
                            while (I.hasNext()) {
                                ShiftGroup category = (ShiftGroup) I.next();
                                for (ShiftEntry shift : category.shifts) {

                                    if (shift.extraTotal > 0) {

                                        ContentValues orderItemValues = new ContentValues();
                                        orderItemValues.put("ModifiedOn", DateUtils.getNowIso());
                                        orderItemValues.put("CreatedDate", DateUtils.getNowIso());
                                        orderItemValues.put("CreatedByGuid", (GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid));
                                        orderItemValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);

                                        orderItemValues.put("FavouriteGuid", favGuid);
                                        orderItemValues.put("Name", favName);
                                        orderItemValues.put("StockGuid", shift.staffGuid);
                                        orderItemValues.put("Qty", shift.extraTotal);
                                        orderItemValues.put("SupplierGuid", supplierGuid);

                                        orderItemValues.put("Rec_Id", UUID.randomUUID().toString());
                                        orderItemValues.put("Rec_Status", "3");

                                        GlobalDataStore.database.database.insertOrThrow("OrderFavourites", null, orderItemValues);
                                        GlobalDataStore.debugEnabled = true;

                                        Log.v("ZalvevelSQM", "Save Favourite - " + GlobalDataStore.currentLocationGuid + " " + shift.staffGuid + " " + shift.extraTotal);
                                    }
                                }
                            }

                            activity.setResult(13);
                        }

                        dialog.cancel();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.cancel();
                    }
                });

                dialog.show();
                break;
            // The current title decides the direction: a title equal to "Expand" expands every
            // group, any other title collapses them. The title and icon then switch to the
            // opposite action.
            case 3:

                if (item.getTitle().toString().equalsIgnoreCase("Expand")) {
                    expanded = true;
                    item.setTitle(R.string.menu_collapse_items);
                    item.setIcon(R.drawable.ic_menu_collapse);
                }
                else {
                    expanded = false;
                    item.setTitle(R.string.menu_expand_items);
                    item.setIcon(R.drawable.ic_menu_expand);
                }
                if(categoryGroups != null) {
                    for (int i = 0; i < categoryGroups.size(); i++) {
                        if (expanded == true) {
                            itemsList.expandGroup(i);
                        } else {
                            itemsList.collapseGroup(i);
                        }
                    }
                }

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before the menu is shown. It sets the list-mode title, always hides mark delivered and
     * emergency delete, and hides editing actions on read-only screens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(5);
        // The title shows the mode the user is in: ordered-only mode (0) shows the show-ordered
        // string and all-items mode (1) shows the show-all string.
        switch (listMode) {
            case 0:
                item.setTitle(R.string.menu_order_show_ordered);
                break;
            case 1:
                item.setTitle(R.string.menu_order_show_all);
                break;
        }
        item = menu.findItem(11);
        item.setVisible(false);
        item = menu.findItem(8);
        item.setVisible(false);

        if (readOnly) {

            // Modify Action Bar to reflect the read only nature
            if (categoryGroups.size() > 0) {
                item = menu.findItem(9);
                item.setVisible(false);
            }

            item = menu.findItem(10);
            item.setVisible(false);
            item = menu.findItem(5);
            item.setVisible(false);

            // Read-only placed orders (status 10) that do not have recStatus -1 get the emergency
            // delete item back.
            if(orderStatus == 10 && recStatus != -1) {
                item = menu.findItem(8);
                item.setVisible(true);
            }
        }

        item = menu.findItem(3);
        if (expanded == true) {
            item.setTitle(R.string.menu_collapse_items);
            item.setIcon(R.drawable.ic_menu_collapse);
        } else {
            item.setTitle(R.string.menu_expand_items);
            item.setIcon(R.drawable.ic_menu_expand);
        }

        return true;
    }

}
