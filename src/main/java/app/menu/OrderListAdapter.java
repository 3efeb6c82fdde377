/*
 * Backs an expandable list in which each group is one order object from the orders JSONArray and
 * each child is an entry of that order's menuItems array. Only the last child of a group carries
 * action buttons. A button tap goes through applyStatusAt, which records selectedOrder and
 * selectedGroupPos, then through sendStatusUpdate, which shows the shared progress dialog and
 * posts to a main-looper handler that starts the network task. PIN-guarded refunds pass through
 * showRefundDialog, verifyPinCode, pinCodeHandler and refundHandler before reaching applyStatusAt
 * with status 5. UpdateStatusResponse later removes the order at selectedGroupPos, so that field
 * must still name the updated order when the reply arrives.
 */
package app.menu;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.DateUtils;

public class OrderListAdapter extends BaseExpandableListAdapter {
    /**
     * Chooses the buttons the last child row shows and how they act. Mode 1 offers accept and
     * reject. Mode 2 offers fulfil plus refund or label actions. Mode 3 may offer refund and label
     * printing. Mode 4 shows none. Mode 1 with singleGroup 1 also limits the list to one group.
     */
    int mode = 0;
    public Activity activity;
    /**
     * Built by ActionClickListener when both actions apply; the popup's item listeners dismiss it
     * through this field.
     */
    ActionPopup actionMenu;
    /**
     * Created once per adapter and reused in every popup; their click listeners are replaced each
     * time a popup is built.
     */
    ActionItem refundItem, printItem;
    /**
     * Hold the last view returned by getGroupView and getChildView and are overwritten on every
     * call.
     */
    public View groupView, childView;
    private LayoutInflater inflater;
    /**
     * When 1 and mode is 1, getGroupCount reports at most one group.
     */
    private int singleGroup = 0;
    public ExpandableListView listView = null;
    /**
     * Replaced by the array CyCCMainForm.removeOrder returns after a successful update, so code
     * must read this field again rather than keep the old array.
     */
    public JSONArray orders = null;
    /**
     * Set by applyStatusAt, and selectedOrder also by printLabel. UpdateStatusResponse reads both
     * to remove the updated order and, on accept, to forward it.
     */
    JSONObject selectedOrder = null;
    int selectedGroupPos = 0;
    /**
     * Set only by the six-argument constructor. On acceptance, UpdateStatusResponse appends the
     * order to this adapter's orders, expands its first group and redraws it.
     */
    OrderListAdapter parentAdapter = null;
    /**
     * One dialog is shared by PIN checks, status updates and token refreshes. It is created on
     * first use, shown again later, and closed through progressDismissHandler or
     * invalidPinHandler.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set by showRefundDialog when a PIN is needed; refundHandler cancels it after a PIN matches.
     */
    private Dialog pinDialog;

    /**
     * Top-level constructor: leaves parentAdapter null and gives the popup items the full-size
     * icons.
     */
    public OrderListAdapter(Activity activity, JSONArray orders, ExpandableListView listView, int mode, int singleGroup) {
        this.orders = orders;
        inflater = LayoutInflater.from(activity);
        this.listView = listView;
        this.activity = activity;
        this.mode = mode;
        this.singleGroup = singleGroup;
        refundItem = new ActionItem();
        refundItem.setTitle("Refund");
        refundItem.setIcon(this.activity.getResources().getDrawable(R.drawable.order_minus));
        printItem = new ActionItem();
        printItem.setTitle("Print Label");
        printItem.setIcon(this.activity.getResources().getDrawable(R.drawable.print));
    }

    /**
     * Same setup as the other constructor, but it links parent, which UpdateStatusResponse updates
     * when an order is accepted, and it uses the small icon variants.
     */
    public OrderListAdapter(Activity activity, JSONArray orders, ExpandableListView listView, int mode, int singleGroup, OrderListAdapter parent) {
        this.orders = orders;
        inflater = LayoutInflater.from(activity);
        this.listView = listView;
        this.activity = activity;
        this.mode = mode;
        this.singleGroup = singleGroup;
        this.parentAdapter = parent;
        refundItem = new ActionItem();
        refundItem.setTitle("Refund");
        refundItem.setIcon(this.activity.getResources().getDrawable(R.drawable.order_minus_small));
        printItem = new ActionItem();
        printItem.setTitle("Print Label");
        printItem.setIcon(this.activity.getResources().getDrawable(R.drawable.print_small));
    }

    /**
     * Receives PinCode, GroupPos and Status from verifyPinCode. It starts a thread that queues a
     * GET to /kitchen/verify/ followed by the PIN. The returned userGuid is compared with
     * GlobalDataStore.userGuid: a match posts to refundHandler, a mismatch to invalidPinHandler,
     * and a reply that cannot be parsed only closes the progress dialog.
     */
    final Handler pinCodeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String pinCode = msg.getData().getString("PinCode");
            int groupPos = msg.getData().getInt("GroupPos");
            int status = msg.getData().getInt("Status");

            Thread thread = new Thread(new Runnable(){
                public void run() {
                    String apiUrl = CyCCMainForm.apiBaseUrl + "/kitchen/verify/" + pinCode;

                    // GET request
                    StringRequest request = new StringRequest(0, apiUrl, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            handlePinResponse((String)response);
                        }
                        public void handlePinResponse(String response) {
                            Log.v("OrderApp", "Response (CheckPinCode): " + response.toString());
                            try {
                                JSONObject jResponse = new JSONObject(response);
                                String userGuid = jResponse.getString("userGuid");

                                // The PIN is accepted only when it resolves to the user already
                                // signed in, ignoring case, and that user is passed on as the
                                // refunding user.
                                if (GlobalDataStore.userGuid.equalsIgnoreCase(userGuid) == true) {
                                    String refundBy = GlobalDataStore.userGuid;
                                    Message msgRefund = refundHandler.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("GroupPos", groupPos);
                                    bundle.putString("RefundByGuid", refundBy);
                                    bundle.putInt("Status", status);
                                    msgRefund.setData(bundle);
                                    refundHandler.sendMessage(msgRefund);
                                } else {
                                    invalidPinHandler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                                progressDismissHandler.sendEmptyMessage(0);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                // An error with an empty body is treated as a wrong PIN. Any other
                                // body is parsed for a message, logged, and only the progress
                                // dialog is closed. When no networkResponse is present, the
                                // dereference throws and the catch closes the dialog.
                                String data = new String(error.networkResponse.data, "UTF-8");
                                if(data.length() == 0) {
                                    // Invalid PIN code
                                    invalidPinHandler.sendEmptyMessage(0);
                                } else {
                                    JSONObject jError = new JSONObject(data);
                                    Log.v("OrderApp", "Error checking PIN code order - " + String.valueOf(error.networkResponse.statusCode) + " - " + jError.get("message"));
                                    progressDismissHandler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDismissHandler.sendEmptyMessage(0);
                            }
                        }
                    }) {
                        @Override
                        public Map getHeaders() {
                            String locationKey = CyCCMainForm.accessToken;
                            String header = "Bearer " + " " + locationKey;
                            Map<String,String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", header);
                            return headers;
                        }
                    };
                    CyCCMainForm.requestQueue.add(request);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    /**
     * Closes the shared progress dialog only if it exists and is showing, so posting it more than
     * once has no further effect.
     */
    final Handler progressDismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Shows the ErrorMessage text from the message bundle in a plain alert; UpdateStatusError
     * posts it for status 410.
     */
    final Handler errorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.v("OrderApp", "Refund Error");
            String message = msg.getData().getString("ErrorMessage");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Order");
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    };

    /**
     * Runs after a PIN match. It closes the PIN dialog, then starts the status update with the
     * verified user's guid as the refunding user.
     */
    final Handler refundHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int groupPos = msg.getData().getInt("GroupPos");
            String refundBy = msg.getData().getString("RefundByGuid");
            int status = msg.getData().getInt("Status");

            if(pinDialog != null) {
                pinDialog.cancel();
            }

            applyStatusAt(groupPos, status, refundBy);
        }
    };

    /**
     * Tells the user the PIN was wrong and closes the progress dialog, while the PIN dialog stays
     * open for another try.
     */
    final Handler invalidPinHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Invalid Pin Code");
            builder.setMessage("Please enter a valid pin code");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Fed by sendStatusUpdate; starts UpdateStatusTask on a new thread for each message.
     */
    final Handler updateStatusHandler = new StatusUpdateHandler(this, Looper.getMainLooper());

    /**
     * Fed by refreshTokenAndRetry after an update gets 401; starts the token refresh that resends
     * the update.
     */
    final Handler refreshAuthHandler = new RefreshAuthHandler(this, Looper.getMainLooper());

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        JSONObject json = null;
        try {
            json = orders.getJSONObject(groupPosition).getJSONArray("menuItems").getJSONObject(childPosition);
        } catch (Exception e) {

        }
        return json;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0L;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final ChildViewHolder holder;

        childView = convertView;
        if (convertView == null) {
            childView = inflater.inflate(R.layout.orderitemlistrow, null);
            holder = new ChildViewHolder();
            holder.rowLayout = (RelativeLayout)childView.findViewById(R.id.item_rowLayout);
            holder.nameText = (TextView)childView.findViewById(R.id.item_name);
            holder.quantityText = (TextView)childView.findViewById(R.id.item_qty);
            holder.extraText = (TextView)childView.findViewById(R.id.item_extra);
            holder.buttonBar =(LinearLayout)childView.findViewById(R.id.buttonBar);
            holder.refundButton = (Button)childView.findViewById(R.id.rejectButton);
            holder.printActionButton = (Button)childView.findViewById(R.id.printActionButton);
            holder.secondButton = (Button)childView.findViewById(R.id.acceptButton);
            holder.actionButton = (Button)childView.findViewById(R.id.actionButton);

            childView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Default background, replaced below for the last child.
        holder.rowLayout.setBackgroundResource(R.drawable.list_item_background);

        try {
            holder.nameText.setText(getChild(groupPosition, childPosition).getString("name"));
            holder.quantityText.setText(getChild(groupPosition, childPosition).getString("quantity"));
        } catch (Exception e) {

        }
        holder.buttonBar.setVisibility(View.GONE);
        holder.refundButton.setBackgroundColor(CyCCMainForm.fulfilledColor);
        holder.refundButton.setVisibility(View.GONE);
        holder.printActionButton.setBackgroundColor(CyCCMainForm.rejectedColor);
        holder.printActionButton.setVisibility(View.GONE);
        holder.secondButton.setBackgroundColor(CyCCMainForm.acceptedColor);
        holder.secondButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.GONE);

        // Listeners are recreated on every bind so they capture this call's groupPosition rather
        // than that of the row the view was first made for.
        holder.secondButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Accept order
                applyStatusAt(groupPosition, 2, "");
            }
        });

        holder.printActionButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Reject order
                applyStatusAt(groupPosition, 4, "");
            }
        });

        // In mode 3 this button refunds through showRefundDialog; in every other mode it sends
        // status 3.
        holder.refundButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 3) {
                    showRefundDialog(groupPosition);
                } else {
                    //Fulfil order
                    applyStatusAt(groupPosition, 3, "");
                }
            }
        });

        // The popup, if one is shown, anchors to this child row.
        holder.actionButton.setOnClickListener(new ActionClickListener(this, groupPosition, childView));

        try {
            // studentStatusId is read as a string, and the value "2" suppresses the refund option
            // below. If the key is missing, the catch skips all button setup and the bar stays
            // hidden from the reset above.
            String status = getGroup(groupPosition).getString("studentStatusId");
            if (isLastChild) {
                holder.buttonBar.setVisibility(View.VISIBLE);
                holder.rowLayout.setBackgroundResource(R.drawable.list_item_background_last);
                switch (mode) {
                    case 1:
                        holder.refundButton.setVisibility(View.GONE);
                        holder.printActionButton.setVisibility(View.VISIBLE);
                        holder.secondButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        holder.refundButton.setVisibility(View.VISIBLE);
                        holder.printActionButton.setVisibility(View.GONE);
                        holder.secondButton.setVisibility(View.GONE);
                        // Mode 2 example with refundMode 1 and studentStatusId "1". With printing
                        // on, the button reads "Actions" and ActionClickListener opens the popup.
                        // With printing off, it reads "Refund" and goes straight to
                        // showRefundDialog.
                        if (CyCCMainForm.refundMode != 0 && !status.equalsIgnoreCase("2")) {
                            if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                                holder.actionButton.setText("Actions");
                            } else {
                                if (!status.equalsIgnoreCase("2")) {
                                    holder.actionButton.setBackgroundColor(CyCCMainForm.refundedColor);
                                    holder.actionButton.setText("Refund");
                                }
                            }
                            holder.actionButton.setVisibility(View.VISIBLE);
                        } else {
                            if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                                holder.actionButton.setText("Print Label");
                                holder.actionButton.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 3:
                        holder.refundButton.setVisibility(View.GONE);
                        holder.printActionButton.setVisibility(View.GONE);
                        holder.secondButton.setVisibility(View.GONE);

                        // In mode 3, refunds use refundButton, whose listener calls
                        // showRefundDialog in this mode. actionButton only prints, because
                        // ActionClickListener prints directly in mode 3.
                        if (CyCCMainForm.refundMode != 0) {
                            if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                                holder.actionButton.setText("Print Label");
                                holder.actionButton.setVisibility(View.VISIBLE);
                            }

                            if (!status.equalsIgnoreCase("2")) {
                                holder.refundButton.setBackgroundColor(CyCCMainForm.refundedColor);
                                holder.refundButton.setText("Refund");
                                holder.refundButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                                holder.actionButton.setText("Print Label");
                                holder.actionButton.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 4:
                        holder.refundButton.setVisibility(View.GONE);
                        holder.printActionButton.setVisibility(View.GONE);
                        holder.secondButton.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {

        }


        return childView;
    }

    /**
     * Caches the child row's subviews in the view's tag, so findViewById runs only when a row is
     * first inflated.
     */
    public static class ChildViewHolder {
        public RelativeLayout rowLayout;
        public TextView nameText;
        public TextView quantityText;
        public TextView extraText;
        public Button refundButton;
        public Button printActionButton;
        public Button secondButton;
        public Button actionButton;
        public LinearLayout buttonBar;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            count = orders.getJSONObject(groupPosition).getJSONArray("menuItems").length();
        } catch (Exception e) {

        }
        return count;
    }

    @Override
    public JSONObject getGroup(int groupPosition) {
        JSONObject json = null;
        try {
            json = orders.getJSONObject(groupPosition);
        } catch (Exception e) {

        }

        return json;
    }

    @Override
    public int getGroupCount() {
        int count = orders.length();
        // if singleGroup is flagged, only display the first order
        if(singleGroup == 1 && mode == 1 && count > 0){
            count = 1;
        }
        return count;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0L;
    }

    /**
     * Caches the group row's subviews in the view's tag for reuse across recycled rows.
     */
    public static class GroupViewHolder {
        public RelativeLayout container;
        public TextView orderNumberText;
        public TextView statusText;
        public TextView orderedByText;
        public TextView slotText;
        public TextView locationText;
        public TextView dateText;
        public TextView statusBar;
        public TextView printStatusText;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final GroupViewHolder holder;
        groupView = convertView;

        if (convertView == null) {
            groupView = inflater.inflate(R.layout.orderlistrow, null);
            holder = new GroupViewHolder();
            holder.container = (RelativeLayout)groupView.findViewById(R.id.rowLayout);
            holder.orderNumberText = (TextView)groupView.findViewById(R.id.orderNumberText);
            holder.orderedByText = (TextView)groupView.findViewById(R.id.orderByText);
            holder.statusText = (TextView)groupView.findViewById(R.id.statusText);
            holder.slotText = (TextView)groupView.findViewById(R.id.slotText);
            holder.locationText = (TextView)groupView.findViewById(R.id.locationText);
            holder.dateText = (TextView)groupView.findViewById(R.id.dateText);
            holder.statusBar = (TextView)groupView.findViewById(R.id.statusBar);
            holder.printStatusText = (TextView)groupView.findViewById(R.id.printStatusText);
            groupView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.orderNumberText.setText("");
        holder.orderedByText.setText("");
        holder.slotText.setText("");
        holder.locationText.setText("");
        holder.dateText.setText("");
        holder.statusText.setText("");
        holder.printStatusText.setText("");
        try {

            JSONObject order = getGroup(groupPosition);
            if (order.has("id")) {
                holder.orderNumberText.setText("Order No: " + order.getString("id"));
            } else {
                holder.orderNumberText.setText("Order No: ");
            }
            holder.orderedByText.setText(order.getString("orderedBy"));
            holder.slotText.setText(order.getString("collectionTimeSlot"));
            holder.locationText.setText(order.getString("collectionLocation"));
            holder.dateText.setText(DateUtils.formatDateShort(DateUtils.parseDate(order.getString("transactionDate")), Boolean.FALSE));
            switch(order.getInt("statusId")) {
                case 1:
                    holder.statusText.setText("Pending");
                    holder.statusBar.setBackgroundColor(CyCCMainForm.pendingColor);
                    holder.statusText.setTextColor(CyCCMainForm.pendingColor);
                    break;
                case 2:
                    holder.statusText.setText("Accepted");
                    holder.statusBar.setBackgroundColor(CyCCMainForm.acceptedColor);
                    holder.statusText.setTextColor(CyCCMainForm.acceptedColor);
                    if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                        holder.printStatusText.setText("Not Printed");
                        // "Not Printed" is written first and overwritten only when isLabelPrinted
                        // is true; a missing key throws into the catch and leaves "Not Printed".
                        if (order.getBoolean("isLabelPrinted") == true) {
                            holder.printStatusText.setText("Printed");
                        }
                    }
                    break;
                case 4:
                    holder.statusText.setText("Rejected");
                    holder.statusBar.setBackgroundColor(CyCCMainForm.rejectedColor);
                    holder.statusText.setTextColor(CyCCMainForm.rejectedColor);
                    if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                        holder.printStatusText.setText("Not Printed");
                        if (order.getBoolean("isLabelPrinted") == true) {
                            holder.printStatusText.setText("Printed");
                        }
                    }
                    break;
                case 5:
                    holder.statusText.setText("Refunded");
                    holder.statusBar.setBackgroundColor(CyCCMainForm.refundedColor);
                    holder.statusText.setTextColor(CyCCMainForm.refundedColor);
                    if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                        holder.printStatusText.setText("Not Printed");
                        if (order.getBoolean("isLabelPrinted") == true) {
                            holder.printStatusText.setText("Printed");
                        }
                    }
                    break;
                case 3:
                    holder.statusText.setText("Fulfilled");
                    holder.statusBar.setBackgroundColor(CyCCMainForm.fulfilledColor);
                    holder.statusText.setTextColor(CyCCMainForm.fulfilledColor);
                    if (GlobalDataStore.orderLabelPrintingEnabled == true) {
                        holder.printStatusText.setText("Not Printed");
                        if (order.getBoolean("isLabelPrinted") == true) {
                            holder.printStatusText.setText("Printed");
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }

        // Collapsed groups get 20 px of bottom padding as a gap to the next order. Expanded groups
        // drop it and switch background, so their children attach directly.
        holder.container.setBackgroundResource(R.drawable.list_background_all);
        if(isExpanded){
            groupView.setPadding(0, 0, 0, 0);
            holder.container.setBackgroundResource(R.drawable.list_background_last);
        }else{
            groupView.setPadding(0, 0, 0, 20);
        }
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Shows the shared progress dialog, creating it non-cancelable on first use. It then hands the
     * PIN, group position and target status to pinCodeHandler. The dialog stays up until a later
     * handler closes it.
     */
    private void verifyPinCode(String pin, int groupPos, int status) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.actionLoadingText));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            if (progressDialog.isShowing() == false) {
                progressDialog.show();
            }
        }

        Message msg = pinCodeHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("PinCode", pin);
        bundle.putInt("GroupPos", groupPos);
        bundle.putInt("Status", status);
        msg.setData(bundle);
        pinCodeHandler.sendMessage(msg);
    }

    /**
     * Both branches end in applyStatusAt with status 5. The PIN branch gets there only through
     * verifyPinCode, pinCodeHandler and refundHandler, and it also passes the verifying user's
     * guid as refundBy.
     */
    final void showRefundDialog(int groupPos) {
        // Refund mode 1 only asks for confirmation, other modes require a PIN code
        if(CyCCMainForm.refundMode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Refund Order");
            builder.setMessage("Do you want to refund this order?");
            builder.setPositiveButton(R.string.mailYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applyStatusAt(groupPos, 5, "");
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.mailNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } else {
            // Kept in a field so refundHandler can close it after a PIN match; each call replaces
            // the previous dialog.
            pinDialog = new Dialog(activity);
            pinDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            View layout = inflater.inflate(R.layout.pin_picker_dialog, null);

            final CyNumberPicker picker = (CyNumberPicker) layout.findViewById(R.id.pinPadView);
            final Button okButton = (Button) layout.findViewById(R.id.okButton);
            final Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
            final Button userButton = (Button) layout.findViewById(R.id.userButton);

            userButton.setVisibility(View.GONE);
            picker.setPasswordMode();
            picker.setLength("4,2");
            picker.setType(false);
            picker.setValue("");

            final TextView label = (TextView) layout.findViewById(R.id.labelLbl);
            label.setText("Enter PIN Code:");

            pinDialog.setContentView(layout);

            okButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pinCode = picker.getValue();
                    // The PIN dialog stays open while the PIN is checked, so a wrong entry can be
                    // retried.
                    verifyPinCode(pinCode, groupPos, 5);
                }
            });
            cancelButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinDialog.cancel();
                }
            });
            pinDialog.show();
        }
    }

    /**
     * Records the order and its position before sending, because UpdateStatusResponse uses them to
     * remove the order and, on accept, forward it. An out-of-range position or a missing orderGuid
     * is swallowed, and nothing is sent.
     */
    private void applyStatusAt(int groupPos, int status, String refundByGuid) {
        try {
            selectedOrder = orders.getJSONObject(groupPos);
            selectedGroupPos = groupPos;
            sendStatusUpdate(selectedOrder.getString("orderGuid"), status, refundByGuid);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the progress dialog, then passes guid, status and refundBy to updateStatusHandler,
     * which runs UpdateStatusTask on a new thread. An empty refundBy makes the task choose the
     * user itself.
     */
    final void sendStatusUpdate(String guid, int status, String refundBy) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.actionLoadingText));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }else{
            if(progressDialog.isShowing()==false){
                progressDialog.show();
            }
        }

        Message msg = updateStatusHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("OrderGuid", guid);
        bundle.putString("RefundByGuid", refundBy);
        bundle.putInt("Status", status);
        msg.setData(bundle);
        updateStatusHandler.sendMessage(msg);
    }

    /**
     * Called by UpdateStatusError on 401. RefreshAuthTask fetches new tokens, and on success
     * RefreshTokenResponse calls sendStatusUpdate again for the same order and status.
     */
    final void refreshTokenAndRetry(String orderGuid, int status) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.actionLoadingText));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }else{
            if(progressDialog.isShowing()==false){
                progressDialog.show();
            }
        }

        Message msg = refreshAuthHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("OrderGuid", orderGuid);
        bundle.putInt("Status", status);
        msg.setData(bundle);
        refreshAuthHandler.sendMessage(msg);
    }

    /**
     * Wraps the one order in a new array for CyCCMainForm.printLabels; a bad row index is
     * swallowed and nothing is printed.
     */
    final void printLabel(int rowNum) {
        try {
            selectedOrder = orders.getJSONObject(rowNum);
            JSONArray selectedOrders = new JSONArray();
            selectedOrders.put(selectedOrder);
            CyCCMainForm.printLabels(selectedOrders);
        } catch (Exception e){

        }
    }

    /**
     * GlobalDataStore.currentActivity2 must implement ItemActionListener. Its onConfirm runs before
     * this adapter redraws.
     */
    final void refreshList() {
        ItemActionListener activeDelegate = (ItemActionListener)GlobalDataStore.currentActivity2;
        activeDelegate.onConfirm();

        // When called from UpdateStatusResponse, orders has already been replaced, so this redraw
        // shows the list without the updated order.
        OrderListAdapter.this.notifyDataSetChanged();
    }

}
