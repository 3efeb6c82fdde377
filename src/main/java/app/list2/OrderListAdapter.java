/*
 * Binds a list of order records to list rows and turns a tap on a row into navigation to an order
 * screen. getView reuses or inflates a row and caches its child views in a ViewHolder. It then
 * fills in the supplier, the order ID, a status label and colour bar, the created date, the
 * delivery date and the note, and can tint the row gold or briefly yellow. The click listener it
 * attaches reads the same Row again. Depending on the order status, it either fills the shared
 * static AppSettings fields and a Bundle and starts a details activity at once, or builds an
 * ActionPopup whose four reusable action items do the same work when chosen. A Timer task and
 * HidePopupTask clear the highlight and dismiss the popup after 5000 ms.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.AppSettings;
import com.zalvevel.kit.CyKitDeliveryDetails;
import com.zalvevel.kit.CyKitOrderDetails;
import com.zalvevel.kit.CyKitOrders;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

/**
 * Adapter over a raw list whose elements must be Row instances, because getItem, getView and every
 * click handler cast them without checking. The adapter keeps references to the last highlighted
 * row and the last popup in fields, so background tasks can reach them after getView returns.
 */
public class OrderListAdapter extends BaseAdapter {
    /**
     * Host activity: the source of the inflater and resources, the thread used for UI updates, and
     * the caller of startActivityForResult for every screen opened from a row.
     */
    private Activity activity;
    /**
     * Held by reference and not copied, so changes the caller makes to this list are what getCount
     * and getView see next.
     */
    public ArrayList items; // datalist
    private LayoutInflater inflater;
    /**
     * Container of the last bound row whose OrderGuid matched AppSettings.orderGuid; only one is
     * kept, so a later match replaces it and the reset task clears only that one.
     */
    private RelativeLayout highlightedRow = null;

    /**
     * The four action items are created once in the constructor and shared by every row; each
     * click re-assigns their listeners, so they always act on the row tapped last.
     */
    private ActionItem confirmationAction;
    private ActionItem orderAction;
    private ActionItem deliveryAction;
    private ActionItem deliveryNoteAction;
    /**
     * Replaced by a new ActionPopup on each row click, so the action handlers and HidePopupTask
     * always dismiss the popup that is currently open.
     */
    private ActionPopup popup;

    /**
     * A single instance, so that v.removeCallbacks can find and cancel a hide that is still
     * pending before a new one is posted.
     */
    private HidePopupTask hidePopupTask = new HidePopupTask();

    /**
     * Called from the Timer thread scheduled in getView; the background change has to run on the
     * UI thread, so it is posted through the activity.
     */
    private void resetHighlight() {
        activity.runOnUiThread(clearHighlightTask);
    }

    /**
     * Makes the highlighted container transparent again; it does nothing if no row has been
     * highlighted yet.
     */
    private Runnable clearHighlightTask = new Runnable() {
        public void run() {
            if (highlightedRow != null) {
                highlightedRow.setBackgroundResource(android.R.color.transparent);
            }
        }
    };

    /**
     * Stores the activity and the list, then prepares the inflater and the four popup actions,
     * which share one icon and differ only in their titles.
     */
    public OrderListAdapter(Activity activity, ArrayList items, boolean oneSupplier) {
        this.activity = activity;
        this.items = items;

        // The inflater comes from the activity, so inflated rows use its theme and resources.
        inflater = LayoutInflater.from(activity);

        // Each action item gets a fixed English title; its click behaviour is attached later,
        // inside the row click listener.
        orderAction = new ActionItem();
        orderAction.setTitle("Order");
        orderAction.setIcon(this.activity.getResources().getDrawable(R.drawable.category5x));
        confirmationAction = new ActionItem();
        confirmationAction.setTitle("Confirmation");
        confirmationAction.setIcon(this.activity.getResources().getDrawable(R.drawable.category5x));
        deliveryNoteAction = new ActionItem();
        deliveryNoteAction.setTitle("Delivery Note");
        deliveryNoteAction.setIcon(this.activity.getResources().getDrawable(R.drawable.category5x));
        deliveryAction = new ActionItem();
        deliveryAction.setTitle("Delivery");
        deliveryAction.setIcon(this.activity.getResources().getDrawable(R.drawable.category5x));
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Casts the list element to Row; a non-Row element throws ClassCastException, and a position
     * outside the list throws IndexOutOfBoundsException.
     */
    public Row getItem(int position) {
        return (Row) items.get(position);
    }

    /**
     * Every item reports ID 0, so no item ID can tell one row from another.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds or recycles the view for one position, binds the Row data into it, and attaches a
     * click listener that captures this Row. Because recycled views keep their old backgrounds and
     * texts, each bind first resets the backgrounds and the note.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the view supplied by ListView is null.
        if (convertView == null) {
            // Both layouts must contain every ID looked up below, because the holder does not
            // check for null and later setText calls would fail.
            if (AppSettings.useLayout2015)
                convertView = inflater.inflate(R.layout.project_list_row_2015, parent, false);
            else
                convertView = inflater.inflate(R.layout.project_list_row, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            // The container is the view that is tinted yellow when highlighted and reset to
            // transparent on each bind.
            holder.container = (RelativeLayout) convertView.findViewById(R.id.listrow_container);
            holder.supplierText = (TextView) convertView.findViewById(R.id.ordersuppliernameTextView);
            holder.statusBar = convertView.findViewById(R.id.statusbarView);
            holder.orderIdText = (TextView) convertView.findViewById(R.id.orderidTextView);
            holder.createdDateText = (TextView) convertView.findViewById(R.id.createddateTextView);
            holder.deliveryDateText = (TextView) convertView.findViewById(R.id.deliverdateTextView);
            holder.statusText = (TextView) convertView.findViewById(R.id.statusTextView);
            holder.noteText = (TextView) convertView.findViewById(R.id.orderidTextViewNote);

            // The holder is stored on the row view, so a recycled convertView returns it through
            // getTag without any new lookups.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder
        final Row row = (Row) items.get(position);

        // Supplier name and order ID are copied straight from the Row fields with the same names.
        holder.supplierText.setText(row.getValue("Supplier"));
        holder.orderIdText.setText(row.getValue("OrderID"));

        // Resets both backgrounds, because a recycled view may still show the gold tint or the
        // yellow highlight of the row it showed before.
        convertView.setBackgroundResource(R.drawable.alternatingrow_defaultrow_selector);
        holder.container.setBackgroundResource(android.R.color.transparent);
        // Cleared on every bind because only type 6 orders set a note below; otherwise a recycled
        // view would keep another order's note.
        holder.noteText.setText("");

        // A missing or non-numeric Status falls back to 0. For example, "abc" gives 0, so the row
        // shows as not placed and a tap opens it editable.
        int status = 0;
        try {
            status = Integer.parseInt(row.getValue("Status"));
        } catch (Exception e) {
        }

        // Highlight
        if (AppSettings.orderGuid != null && AppSettings.orderGuid.equalsIgnoreCase(row.getValue("OrderGuid"))) {
            // Highlights the row of the order named in AppSettings.orderGuid, compared without
            // regard to case, then schedules a reset 5000 ms later on the shared Timer. Every bind
            // of that row, for example while scrolling, schedules another reset.
            highlightedRow = (RelativeLayout) convertView.findViewById(R.id.listrow_container);
            // Highlight color
            highlightedRow.setBackgroundResource(R.color.yellow);

            // reset background after delay
            AppSettings.timer.schedule(new TimerTask() {
                public void run() {
                    resetHighlight();
                }
            }, 5000);
        }

        String displaydate = "";
        String modifieddate = row.getValue("SubmittedDate");

        // Dark gray is the default label colour; only a placed order that is not new switches it
        // to black. Setting it here undoes the colour left by a recycled view.
        holder.statusText.setTextColor(this.activity.getResources().getColor(R.color.darkGray));

        // Picks the label and the bar colour from the status. A value with no case here leaves the
        // label and bar as they already were.
        switch (status) {
            // The four negative statuses share the blue bar and the cancelled label. The later
            // checks then relabel -5 as emergency deleted and -15 as cancelled by the manager app;
            // for example, -5 first gets the cancelled label and is then overwritten.
            case -15:
            case -10:
            case -5:
            case -1:
                holder.statusBar.setBackgroundResource(R.color.holdblue);
                holder.statusText.setText(R.string.cancelled);
                if (status == -5)
                    holder.statusText.setText(R.string.emergencydeleted);
                if (status == -15)
                    holder.statusText.setText("Cancelled by Manager App");
                displaydate = row.getValue("ModifiedDate");
                break;

            // Status 0 shows as not placed with an orange bar.
            case 0:
                holder.statusText.setText(R.string.notplaced);
                holder.statusBar.setBackgroundResource(R.color.notplacedorange);
                displaydate = row.getValue("CreatedDate");
                break;
            case 5:
                holder.statusText.setText(R.string.approvalsubmmitted);
                holder.statusBar.setBackgroundResource(R.color.approvalsubmmitted);
                displaydate = row.getValue("ModifiedDate");
                break;
            // Statuses 10 and 12 show as placed. A Rec_Status of "-1" replaces the label with the
            // new-order text and keeps it dark gray; any other value keeps the placed label and
            // turns it black.
            case 10:
            case 12:
                holder.statusText.setText(R.string.placed);
                holder.statusBar.setBackgroundResource(R.color.placedpurple);
                displaydate = row.getValue("ModifiedDate");
                if (row.getValue("Rec_Status").equalsIgnoreCase("-1")) // show
                // as
                // a
                // new
                // order;
                {
                    holder.statusText.setText(R.string.newtext);
                } else // show as normal
                {
                    holder.statusText.setTextColor(this.activity.getResources().getColor(R.color.black));
                }
                break;
            // Statuses 15 through 45 each map to their own label and bar colour: sent,
            // acknowledged, amended, confirmed, delivered and part delivered.
            case 15:
                holder.statusBar.setBackgroundResource(R.color.order_sent);
                holder.statusText.setText(R.string.order_status_sent);
                break;
            case 20:
                holder.statusBar.setBackgroundResource(R.color.order_acknowledged);
                holder.statusText.setText(R.string.order_status_acknowledged);
                break;
            case 21:
                holder.statusBar.setBackgroundResource(R.color.order_amended);
                holder.statusText.setText(R.string.order_status_amended);
                break;
            case 30:
                holder.statusBar.setBackgroundResource(R.color.order_confirmed);
                holder.statusText.setText(R.string.order_status_confirmed);
                break;
            case 40:
                holder.statusBar.setBackgroundResource(R.color.order_delivered);
                holder.statusText.setText(R.string.order_status_delivered_short);
                break;
            case 45:
                holder.statusBar.setBackgroundResource(R.color.order_part_delivered);
                holder.statusText.setText(R.string.order_status_part_delivered);
                break;
            // Statuses 50 and 52 show as invoiced and 55 and 60 as completed, and all four share
            // the completed bar colour.
            case 50:
            case 52:
                holder.statusBar.setBackgroundResource(R.color.order_completed);
                holder.statusText.setText(R.string.order_status_invoiced);
                break;
            case 55:
            case 60:
                holder.statusBar.setBackgroundResource(R.color.order_completed);
                holder.statusText.setText(R.string.order_status_completed);
                break;
        }

        // The delivery date line shows ForWCDate, or DeliveredDate once the status is 50 or more;
        // for example, status 45 uses ForWCDate and 52 uses DeliveredDate.
        String groupstring = row.getValue("ForWCDate");

        if (status >= 50)
            groupstring = row.getValue("DeliveredDate");

        switch (CyKitOrders.sortMode) {
            case 1:
                row.getValue("CreatedDate");
                break;
            case 2:
                row.getValue("ForWCDate");
                break;
        }

        // Only orders whose Type parses to 6 show their OrderNote, with null shown as empty; a
        // missing or non-numeric Type leaves the note blank.
        try {
            int orderType = Integer.parseInt(row.getValue("Type"));
            if (orderType == 6) {
                holder.noteText.setText(row.getValue("OrderNote") != null ? row.getValue("OrderNote") : "");
            }
        } catch (Exception e) {

        }
        // Tints the whole row gold when a non-empty ConfirmTot differs numerically from OrderTot.
        // For example, "120.50" against "125" is gold, but "120.5" against "120.50" is equal and
        // stays plain. Any parse failure keeps the default background.
        try {
            String cos = row.getValue("ConfirmTot");
            if (cos != null && (cos.length() > 0) && (Double.parseDouble(cos) != Double.parseDouble(row.getValue("OrderTot")))) {
                convertView.setBackgroundResource(R.color.gold);
            }
        } catch (Exception e) {
        }


        // The created date shows as a lower-case time such as "9:05 am" when it falls on the same
        // day as now; otherwise it shows as month and day, such as "Mar 4". Any exception leaves
        // the raw string from the Row in place.
        String createdDateString = row.getValue("CreatedDate");

        String nowIso = DateUtils.getNowIso();
        DateFormat convertDateFormat = new SimpleDateFormat("MMM d");
        boolean convert = false;
        if (createdDateString != null) {
            try {
                if (createdDateString.length() > 0) {
                    boolean sameDay = DateUtils.isSameDayOf(nowIso, createdDateString);
                    if (sameDay) {
                        convertDateFormat = new SimpleDateFormat("h:mm aa");
                        convert = true;
                    }
                    Date cDate = DateUtils.parseDate(createdDateString);
                    createdDateString = convertDateFormat.format(cDate);
                    if (convert) createdDateString = createdDateString.toLowerCase();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.createdDateText.setText(createdDateString);

        // A non-empty group date is reformatted to month and day; if parsing fails, the raw value
        // is shown instead.
        DateFormat conversionOutFormat = new SimpleDateFormat("MMM d");
        if (groupstring != null) {
            try {
                if (groupstring.length() > 0) {
                    Date cDate = DateUtils.parseDate(groupstring);
                    groupstring = conversionOutFormat.format(cDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The fixed prefix and its four spaces are part of the displayed text.
        groupstring = "Delivery Date    " + groupstring;
        holder.deliveryDateText.setText(groupstring);

        // Row clicked: open the order directly or show the actions popup
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The status is parsed again from the captured Row, with the same fallback to 0,
                // and is copied into finalStatus for the inner handlers.
                int status = 0;
                try {
                    status = Integer.parseInt(row.getValue("Status"));
                } catch (Exception e) {
                }
                // LookupDeliveryStatus is used only for statuses 40 to 60, where it decides which
                // extra actions the popup offers; an empty or missing value counts as 0.
                String lookupDeliveryStatusStr = row.getValue("LookupDeliveryStatus");
                int lookupDeliveryStatus = 0;

                if (lookupDeliveryStatusStr != null && lookupDeliveryStatusStr.length() > 0)
                    lookupDeliveryStatus = Integer.parseInt(lookupDeliveryStatusStr);

                final int finalStatus = status;
                // Each tap creates a new popup anchored to the tapped row and stores it in the
                // field, where the action handlers and HidePopupTask reach it.
                popup = new ActionPopup(v);

                popup.setAnimationStyle(4);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });

                // Cleared on every tap; only the confirmation and delivery actions set it back to
                // true before opening their screens.
                AppSettings.deliveryMode = false;
                // Opens the order details read-only with LookupDeliveryStatus 0, after loading the
                // supplier's ordering rules from the Row into AppSettings.
                orderAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        Bundle b = new Bundle();
                        Intent in = new Intent(activity, CyKitOrderDetails.class);

                        // order details use
                        AppSettings.deliveryGuid = row.getValue("DeliveryGuid");
                        AppSettings.orderGuid = row.getValue("OrderGuid");
                        AppSettings.currentOrderId = row.getValue("OrderID");
                        AppSettings.supplierGuid = row.getValue("SupplierGuid");
                        AppSettings.supplierName = row.getValue("Supplier");
                        // These fields are reset before the optional parsing below, so values from
                        // a previously opened order do not carry over when this Row lacks them.
                        AppSettings.selectedMinDaysToDeliver = 0;
                        AppSettings.orderOption = 0;
                        try {
                            AppSettings.orderType = Integer.parseInt(row.getValue("Type"));
                        } catch (Exception e) {
                        }
                        AppSettings.allowEmergencyOrders = false;
                        AppSettings.emergencyCutoffTime = "";
                        AppSettings.ordersNeedApproval = false;

                        // If either flag field is null, equalsIgnoreCase throws a
                        // NullPointerException, which is caught here and leaves the false
                        // defaults. A null at the first flag also skips the approval check.
                        try {
                            if (row.getValue("AllowEmergencyOrders").equalsIgnoreCase("true")) {
                                AppSettings.allowEmergencyOrders = true;
                                AppSettings.emergencyCutoffTime = row.getValue("EmergencyOrderCutoffTime");
                            }
                            if (row.getValue("OrdersNeedApproval").equalsIgnoreCase("true")) {
                                AppSettings.ordersNeedApproval = true;
                            }
                        } catch (Exception ex) {
                        }
                        // OrderOption has its own try block, so a bad value sets only this field
                        // to 0 and does not stop the limit parsing below.
                        try {
                            AppSettings.orderOption = Integer.valueOf(row.getValue("OrderOption"));
                        } catch (Exception ex) {
                            AppSettings.orderOption = 0;
                        }

                        // Get min order information
                        try {
                            // These fields are parsed in order and the first failure skips the
                            // rest: those keep their earlier AppSettings values, and only the
                            // minimum order value is reset to 0. DaysToDeliver is overwritten at
                            // once by MinDaysToDeliver, so its only effect is to skip the rest of
                            // the block if it does not parse.
                            AppSettings.selectedMinimumOrderValue = Double.valueOf(row.getValue("MinimumOrderValue"));
                            AppSettings.selectedMinDaysToDeliver = Integer.valueOf(row.getValue("DaysToDeliver"));

                            AppSettings.selectedMinDaysToDeliver = Integer.valueOf(row.getValue("MinDaysToDeliver"));

                            AppSettings.selectedMaxItemLimitSoft = Double.valueOf(row.getValue("MaximumItemLimitSoft"));
                            AppSettings.selectedMaxItemLimitHard = Double.valueOf(row.getValue("MaximumItemLimitHard"));
                            // A hard limit of 0 from the Row falls back to the global limit; for
                            // example, MaximumItemLimitHard "0" becomes
                            // AppSettings.maxItemValueLimit.
                            if (AppSettings.selectedMaxItemLimitHard == 0) AppSettings.selectedMaxItemLimitHard = AppSettings.maxItemValueLimit;

                            AppSettings.selectedMaxOrderLimitSoft = Double.valueOf(row.getValue("MaximumOrderLimitSoft"));
                            AppSettings.selectedMaxOrderLimitHard = Double.valueOf(row.getValue("MaximumOrderLimitHard"));
                            if (AppSettings.selectedMaxOrderLimitHard == 0) AppSettings.selectedMaxOrderLimitHard = AppSettings.maxOrderTotalLimit;
                        } catch (Exception ex) {
                            AppSettings.selectedMinimumOrderValue = 0.0;
                        }
                        AppSettings.orderByTime = row.getValue("OrderByTime");
                        // A null order-by time is stored as an empty string.
                        if (AppSettings.orderByTime == null) AppSettings.orderByTime = "";

                        b.putString("SupplierGuid", AppSettings.supplierGuid);
                        b.putString("SupplierName", AppSettings.supplierName);
                        b.putString("OrderGuid", AppSettings.orderGuid);
                        String fwcd = row.getValue("ForWCDate");
                        // Both a null value and the literal text "null" are passed as an empty
                        // string.
                        if (fwcd == null || fwcd.equalsIgnoreCase("null")) fwcd = "";
                        b.putString("ForWCDate", fwcd);
                        b.putString("OrderID", AppSettings.currentOrderId);

                        b.putBoolean("NewOrder", false);
                        b.putBoolean("ReadOnly", true); // must be readonly
                        // from order status view

                        b.putString("FavouriteGuid", "");

                        b.putInt("LookupDeliveryStatus", 0);
                        b.putInt("OrderStatusID", Integer.parseInt(row.getValue("Status")));
                        b.putInt("Rec_Status", Integer.parseInt(row.getValue("Rec_Status")));

                        b.putString("OrderNote", row.getValue("OrderNote") != null ? row.getValue("OrderNote") : "");
                        in.putExtras(b);

                        // Every screen opened from this adapter uses request code 550.
                        activity.startActivityForResult(in, 550);
                    }
                });
                // Opens the order details in delivery mode with LookupDeliveryStatus 30. It sets
                // only the identity fields and order type, and zeroes the minimum order value.
                confirmationAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        AppSettings.deliveryMode = true;
                        Bundle b = new Bundle();
                        Intent in = new Intent(activity, CyKitOrderDetails.class);

                        // order details use
                        AppSettings.deliveryGuid = row.getValue("DeliveryGuid");
                        AppSettings.orderGuid = row.getValue("OrderGuid");
                        AppSettings.currentOrderId = row.getValue("OrderID");
                        AppSettings.supplierGuid = row.getValue("SupplierGuid");
                        AppSettings.supplierName = row.getValue("Supplier");
                        try {
                            AppSettings.orderType = Integer.parseInt(row.getValue("Type"));
                        } catch (Exception e) {
                        }

                        AppSettings.selectedMinimumOrderValue = 0.0;

                        b.putString("SupplierGuid", AppSettings.supplierGuid);
                        b.putString("SupplierName", AppSettings.supplierName);
                        b.putString("OrderGuid", AppSettings.orderGuid);
                        String fwcd = row.getValue("ForWCDate");
                        if (fwcd == null || fwcd.equalsIgnoreCase("null")) fwcd = "";
                        b.putString("ForWCDate", fwcd);
                        b.putString("OrderID", AppSettings.currentOrderId);

                        b.putBoolean("NewOrder", false);
                        b.putBoolean("ReadOnly", true); // must be readonly
                        // from order status view

                        b.putString("FavouriteGuid", "");

                        b.putInt("LookupDeliveryStatus", 30);
                        b.putInt("OrderStatusID", Integer.parseInt(row.getValue("Status")));
                        b.putInt("Rec_Status", Integer.parseInt(row.getValue("Rec_Status")));

                        b.putString("OrderNote", row.getValue("OrderNote") != null ? row.getValue("OrderNote") : "");
                        in.putExtras(b);

                        activity.startActivityForResult(in, 550);
                    }
                });
                // Same as the confirmation action but with LookupDeliveryStatus 40. It leaves
                // deliveryMode at the false value set when the row was tapped.
                deliveryNoteAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        Bundle b = new Bundle();
                        Intent in = new Intent(activity, CyKitOrderDetails.class);

                        // order details use
                        AppSettings.deliveryGuid = row.getValue("DeliveryGuid");
                        AppSettings.orderGuid = row.getValue("OrderGuid");
                        AppSettings.currentOrderId = row.getValue("OrderID");
                        AppSettings.supplierGuid = row.getValue("SupplierGuid");
                        AppSettings.supplierName = row.getValue("Supplier");

                        try {
                            AppSettings.orderType = Integer.parseInt(row.getValue("Type"));
                        } catch (Exception e) {
                        }
                        AppSettings.selectedMinimumOrderValue = 0.0;

                        b.putString("SupplierGuid", AppSettings.supplierGuid);
                        b.putString("SupplierName", AppSettings.supplierName);
                        b.putString("OrderGuid", AppSettings.orderGuid);
                        String fwcd = row.getValue("ForWCDate");
                        if (fwcd == null || fwcd.equalsIgnoreCase("null")) fwcd = "";
                        b.putString("ForWCDate", fwcd);
                        b.putString("OrderID", AppSettings.currentOrderId);

                        b.putBoolean("NewOrder", false);
                        b.putBoolean("ReadOnly", true); // must be readonly
                        // from order status view

                        b.putString("FavouriteGuid", "");

                        b.putInt("LookupDeliveryStatus", 40);
                        b.putInt("OrderStatusID", Integer.parseInt(row.getValue("Status")));
                        b.putInt("Rec_Status", Integer.parseInt(row.getValue("Rec_Status")));

                        b.putString("OrderNote", row.getValue("OrderNote") != null ? row.getValue("OrderNote") : "");
                        in.putExtras(b);

                        activity.startActivityForResult(in, 550);
                    }
                });
                // Opens the delivery screen instead of the order details. It passes the submitted
                // date as PurchaseOrderDate and the Row's delivery note ID format through
                // AppSettings.
                deliveryAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        AppSettings.deliveryMode = true;
                        Bundle b = new Bundle();
                        Intent in = new Intent(activity, CyKitDeliveryDetails.class);

                        // order details use
                        AppSettings.orderGuid = row.getValue("OrderGuid");
                        AppSettings.currentOrderId = row.getValue("OrderID");
                        AppSettings.supplierGuid = row.getValue("SupplierGuid");
                        AppSettings.supplierName = row.getValue("Supplier");
                        AppSettings.deliveryNotePattern = row.getValue("DeliveryNoteIdFormat");

                        AppSettings.selectedMinimumOrderValue = 0.0;

                        b.putString("SupplierGuid", AppSettings.supplierGuid);
                        b.putString("SupplierName", AppSettings.supplierName);
                        b.putString("OrderGuid", AppSettings.orderGuid);
                        b.putString("PurchaseOrderDate", row.getValue("SubmittedDate"));
                        b.putString("OrderID", AppSettings.currentOrderId);

                        // The delivery screen is editable until the order reaches status 50; for
                        // example, 45 is editable and 50 is read-only.
                        b.putBoolean("ReadOnly", false);
                        int status = Integer.parseInt(row.getValue("Status"));
                        if (status >= 50) {
                            b.putBoolean("ReadOnly", true);
                        }

                        // Passes the Row's lookup delivery status when it is present, and 0 when
                        // it is null or empty.
                        b.putInt("LookupDeliveryStatus", row.getValue("LookupDeliveryStatus") != null && row.getValue("LookupDeliveryStatus").length() > 0 ? Integer.parseInt(row.getValue("LookupDeliveryStatus")) : 0);
                        b.putInt("OrderStatusID", Integer.parseInt(row.getValue("Status")));
                        b.putInt("Rec_Status", Integer.parseInt(row.getValue("Rec_Status")));

                        in.putExtras(b);

                        activity.startActivityForResult(in, 550);
                    }
                });

                // This Bundle is used only by the branches that open the order details directly,
                // without a popup.
                Bundle b = new Bundle();
                // Statuses -15 through 5 open the order details at once; 10 and 12 open a popup
                // for new orders and the details otherwise. Statuses 15 to 21 offer Order and
                // Delivery, 30 adds Confirmation, and 40 to 60 depend on the lookup delivery
                // status. Any other value opens nothing, but the hide task is still scheduled.
                switch (finalStatus) {
                    case -15:
                    case -10:
                    case -5:
                    case -1:
                    case 0:
                    case 5: {
                        // Of these six statuses, only 0, an order not yet placed, opens the
                        // details editable.
                        if (finalStatus == -15 || finalStatus == -10 || finalStatus == -5 || finalStatus == 5
                                || finalStatus == -1) {
                            b.putBoolean("ReadOnly", true);
                        } else if (finalStatus == 0)
                            b.putBoolean("ReadOnly", false);

                        Intent in = new Intent(activity, CyKitOrderDetails.class);

                        // order details use
                        AppSettings.deliveryGuid = row.getValue("DeliveryGuid");
                        AppSettings.orderGuid = row.getValue("OrderGuid");
                        AppSettings.currentOrderId = row.getValue("OrderID");
                        AppSettings.supplierGuid = row.getValue("SupplierGuid");
                        AppSettings.supplierName = row.getValue("Supplier");
                        AppSettings.selectedMinDaysToDeliver = 0;
                        AppSettings.orderOption = 0;
                        try {
                            AppSettings.orderType = Integer.parseInt(row.getValue("Type"));
                        } catch (Exception e) {
                        }
                        AppSettings.allowEmergencyOrders = false;
                        AppSettings.emergencyCutoffTime = "";
                        AppSettings.ordersNeedApproval = false;

                        try {
                            if (row.getValue("AllowEmergencyOrders").equalsIgnoreCase("true")) {
                                AppSettings.allowEmergencyOrders = true;
                                AppSettings.emergencyCutoffTime = row.getValue("EmergencyOrderCutoffTime");
                            }
                            if (row.getValue("OrdersNeedApproval").equalsIgnoreCase("true")) {
                                AppSettings.ordersNeedApproval = true;
                            }
                        } catch (Exception ex) {
                        }
                        // Unlike the order action, OrderOption is parsed inside the same try. A
                        // failure at MinimumOrderValue or MinDaysToDeliver therefore leaves
                        // orderOption at the 0 set above.
                        try {
                            // Get min order information
                            AppSettings.selectedMinimumOrderValue = Double.valueOf(row.getValue("MinimumOrderValue"));
                            AppSettings.selectedMinDaysToDeliver = Integer.valueOf(row.getValue("MinDaysToDeliver"));
                            AppSettings.orderOption = Integer.valueOf(row.getValue("OrderOption"));

                            AppSettings.selectedMinDaysToDeliver = Integer.valueOf(row.getValue("MinDaysToDeliver"));

                            AppSettings.selectedMaxItemLimitSoft = Double.valueOf(row.getValue("MaximumItemLimitSoft"));
                            AppSettings.selectedMaxItemLimitHard = Double.valueOf(row.getValue("MaximumItemLimitHard"));
                            if (AppSettings.selectedMaxItemLimitHard == 0) AppSettings.selectedMaxItemLimitHard = AppSettings.maxItemValueLimit;

                            AppSettings.selectedMaxOrderLimitSoft = Double.valueOf(row.getValue("MaximumOrderLimitSoft"));
                            AppSettings.selectedMaxOrderLimitHard = Double.valueOf(row.getValue("MaximumOrderLimitHard"));
                            if (AppSettings.selectedMaxOrderLimitHard == 0) AppSettings.selectedMaxOrderLimitHard = AppSettings.maxOrderTotalLimit;
                        } catch (Exception ex) {
                            AppSettings.selectedMinimumOrderValue = 0.0;
                        }

                        AppSettings.orderByTime = row.getValue("OrderByTime");
                        if (AppSettings.orderByTime == null) AppSettings.orderByTime = "";

                        b.putString("SupplierGuid", AppSettings.supplierGuid);
                        b.putString("SupplierName", AppSettings.supplierName);
                        b.putString("OrderGuid", AppSettings.orderGuid);
                        String fwcd = row.getValue("ForWCDate");
                        if (fwcd == null || fwcd.equalsIgnoreCase("null")) fwcd = "";
                        b.putString("ForWCDate", fwcd);
                        b.putString("OrderID", AppSettings.currentOrderId);

                        b.putBoolean("NewOrder", false);
                        b.putString("FavouriteGuid", "");
                        b.putInt("LookupDeliveryStatus", 0);
                        // Passes the status parsed at tap time, so an unparsable Status is sent as
                        // 0 here.
                        b.putInt("OrderStatusID", finalStatus);
                        b.putInt("Rec_Status", Integer.parseInt(row.getValue("Rec_Status")));

                        b.putString("OrderNote", row.getValue("OrderNote") != null ? row.getValue("OrderNote") : "");
                        in.putExtras(b);

                        activity.startActivityForResult(in, 550);
                        break;
                    }
                    case 10:
                    case 12:
                        // A Rec_Status of "-1" marks a new order and gets the Order and Delivery
                        // popup; any other value opens the details read-only at once.
                        if (row.getValue("Rec_Status").equalsIgnoreCase("-1")) // show
                        // as
                        // a
                        // new
                        // order;
                        {
                            popup.addAction(orderAction);
                            popup.addAction(deliveryAction);

                            // showing the popup menu
                            popup.show();
                        } else // show as normal delivery record;
                        {
                            b.putBoolean("ReadOnly", true);

                            // This branch sets only the identity fields, so the minimum order
                            // value, the limits and the emergency settings keep whatever an
                            // earlier open left in AppSettings.
                            Intent in1 = new Intent(activity, CyKitOrderDetails.class);

                            // order details use
                            AppSettings.deliveryGuid = row.getValue("DeliveryGuid");
                            AppSettings.orderGuid = row.getValue("OrderGuid");
                            AppSettings.currentOrderId = row.getValue("OrderID");
                            AppSettings.supplierGuid = row.getValue("SupplierGuid");
                            AppSettings.supplierName = row.getValue("Supplier");

                            b.putString("SupplierGuid", AppSettings.supplierGuid);
                            b.putString("SupplierName", AppSettings.supplierName);
                            b.putString("OrderGuid", AppSettings.orderGuid);
                            String fwcd = row.getValue("ForWCDate");
                            if (fwcd == null || fwcd.equalsIgnoreCase("null")) fwcd = "";
                            b.putString("ForWCDate", fwcd);
                            b.putString("OrderID", AppSettings.currentOrderId);

                            b.putBoolean("NewOrder", false);
                            b.putString("FavouriteGuid", "");
                            b.putInt("LookupDeliveryStatus", 0);
                            b.putInt("OrderStatusID", finalStatus);
                            b.putInt("Rec_Status", Integer.parseInt(row.getValue("Rec_Status")));
                            b.putString("OrderNote", row.getValue("OrderNote") != null ? row.getValue("OrderNote") : "");
                            in1.putExtras(b);

                            activity.startActivityForResult(in1, 550);
                        }
                        break;
                    case 15:
                    case 20:
                    case 21:
                        // Sent, acknowledged and amended orders offer Order and Delivery, in that
                        // order.
                        popup.addAction(orderAction);
                        popup.addAction(deliveryAction);

                        // showing the popup menu
                        popup.show();
                        break;

                    // Confirmed orders also offer Confirmation, placed between Order and Delivery.
                    case 30:
                        popup.addAction(orderAction);
                        popup.addAction(confirmationAction);
                        popup.addAction(deliveryAction);

                        // showing the popup menu
                        popup.show();
                        break;
                    case 40:
                    case 45:
                    case 50:
                    case 52:
                    case 55:
                    case 60:
                        // For example, lookup status 30 gives Order, Confirmation and Delivery; 40
                        // gives Order, Confirmation, Delivery Note and Delivery; any other value
                        // gives Order and Delivery.
                        popup.addAction(orderAction);
                        if (lookupDeliveryStatus == 30) {
                            popup.addAction(confirmationAction);
                        } else if (lookupDeliveryStatus == 40) {
                            popup.addAction(confirmationAction);
                            popup.addAction(deliveryNoteAction);
                        }

                        popup.addAction(deliveryAction);

                        // showing the popup menu
                        popup.show();
                        break;
                }

                // Cancels any pending hide, then posts a new one, so every tap gives the popup a
                // full 5000 ms before it is dismissed.
                v.removeCallbacks(hidePopupTask);
                v.postDelayed(hidePopupTask, 5000);
            }
        });

        return convertView;
    }

    /**
     * Dismisses whichever popup the field currently holds; the null check covers the case where no
     * row has been tapped yet.
     */
    class HidePopupTask implements Runnable {
        @Override
        public void run() {
            if (popup != null)
                popup.dismiss();
        }
    }

    /**
     * The holder design pattern generates a layout only once and then simply loads the data through the adapter the subsequent times
     */
    public static class ViewHolder {
        // used in view only, do not add anything related to original data type
        public TextView supplierText;
        /**
         * A plain View, used only to show the status colour through its background.
         */
        public View statusBar;
        public TextView statusText;
        public TextView orderIdText;
        public TextView createdDateText;
        public TextView deliveryDateText;
        /**
         * Shows the order note, but only for orders of type 6.
         */
        public TextView noteText;

        /**
         * The row's inner layout, looked up again in getView as the view to highlight.
         */
        public RelativeLayout container;
    }
}
