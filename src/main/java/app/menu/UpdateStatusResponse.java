/*
 * Handles a successful status update. It removes the order at the adapter's selectedGroupPos,
 * closes the progress dialog and adjusts the shared per-status counters in CyCCMainForm. It then
 * either redraws through refreshList or tells the adapter's activity to close through onDismiss.
 * Accepted orders also get their new id, are copied into the parent adapter when one exists, and
 * are sent to label printing when it is on. Any exception, including a reply that is not JSON,
 * only closes the dialog.
 */
package app.menu;

import com.android.volley.Response;

import android.util.Log;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import org.json.JSONArray;
import org.json.JSONObject;

class UpdateStatusResponse implements Response.Listener {
    final UpdateStatusTask task;

    UpdateStatusResponse(UpdateStatusTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(Object response) {
        handleUpdateResponse((String) response);
    }

    public void handleUpdateResponse(String response) {
        Log.v("OrderApp", "Response (UpdateOrderStatus " + this.task.status + "): " + response.toString());
        try {
            JSONObject json = new JSONObject(response);
            OrderListAdapter orderListAdapter = this.task.handler.adapter;
            // Removal happens before the switch, so the length tests below count the list without
            // the updated order, while selectedOrder still holds the updated order object.
            orderListAdapter.orders = CyCCMainForm.removeOrder(orderListAdapter.orders, orderListAdapter.selectedGroupPos);
            orderListAdapter.progressDismissHandler.sendEmptyMessage(0);
            switch (this.task.status) {
                case 2: // accepted
                    // The order number comes back with the acceptance. It is stored on the object
                    // so the parent list can show it after "Order No: ".
                    orderListAdapter.selectedOrder.put("id", json.getString("orderId"));
                    CyCCMainForm.pendingOrderCount--;
                    CyCCMainForm.acceptedOrderCount++;
                    if (orderListAdapter.parentAdapter != null) {
                        // statusId is set to 2 so the parent's getGroupView draws the order as
                        // Accepted; expanding group 0 opens the first order in the parent list.
                        orderListAdapter.selectedOrder.put("statusId", 2);
                        orderListAdapter.parentAdapter.orders.put(orderListAdapter.selectedOrder);
                        if (orderListAdapter.parentAdapter.orders.length() > 0) {
                            orderListAdapter.parentAdapter.listView.expandGroup(0);
                        }
                        orderListAdapter.parentAdapter.notifyDataSetChanged();
                    }
                    if (GlobalDataStore.orderLabelPrintingEnabled) {
                        JSONArray labelOrders = new JSONArray();
                        labelOrders.put(orderListAdapter.selectedOrder);
                        CyCCMainForm.printLabels(labelOrders);
                    }
                    // The list stays open when at least two orders remain or when the pending
                    // counter does not exceed what is left; otherwise the activity is dismissed.
                    // Example: one order left with pendingOrderCount 3 gives 1 < 2 and 3 > 1, so
                    // onDismiss runs. With pendingOrderCount 1, the list is refreshed.
                    if (orderListAdapter.orders.length() >= 2 || CyCCMainForm.pendingOrderCount <= orderListAdapter.orders.length()) {
                        orderListAdapter.refreshList();
                        return;
                    } else {
                        ItemActionListener actionListener = (ItemActionListener) orderListAdapter.activity;
                        actionListener.onDismiss();
                        return;
                    }
                case 4: // rejected
                    CyCCMainForm.pendingOrderCount--;
                    CyCCMainForm.rejectedOrderCount++;
                    if (orderListAdapter.orders.length() >= 2 || CyCCMainForm.pendingOrderCount <= orderListAdapter.orders.length()) {
                        orderListAdapter.refreshList();
                        return;
                    } else {
                        ItemActionListener actionListener = (ItemActionListener) orderListAdapter.activity;
                        actionListener.onDismiss();
                        return;
                    }
                case 3: // fulfilled
                    CyCCMainForm.acceptedOrderCount--;
                    CyCCMainForm.fulfilledOrderCount++;
                    // With a parent adapter the list is always refreshed, whatever the counts.
                    if (orderListAdapter.parentAdapter != null) {
                        orderListAdapter.refreshList();
                        return;
                    } else if (orderListAdapter.orders.length() >= 2 || CyCCMainForm.acceptedOrderCount <= orderListAdapter.orders.length()) {
                        orderListAdapter.refreshList();
                        return;
                    } else {
                        ItemActionListener actionListener = (ItemActionListener) orderListAdapter.activity;
                        actionListener.onDismiss();
                        return;
                    }
                case 5: // refunded
                    int remaining = 0;
                    // A refund decrements the counter of the list being shown, chosen by
                    // currentListStatus. For any other list value, remaining stays 0, so the test
                    // below always refreshes.
                    if (CyCCMainForm.currentListStatus == 2) {
                        remaining = CyCCMainForm.acceptedOrderCount - 1;
                        CyCCMainForm.acceptedOrderCount = remaining;
                    }
                    if (CyCCMainForm.currentListStatus == 3) {
                        remaining = CyCCMainForm.fulfilledOrderCount - 1;
                        CyCCMainForm.fulfilledOrderCount = remaining;
                    }
                    CyCCMainForm.refundedOrderCount++;
                    if (orderListAdapter.orders.length() >= 2 || remaining <= orderListAdapter.orders.length()) {
                        orderListAdapter.refreshList();
                        return;
                    } else {
                        ItemActionListener actionListener = (ItemActionListener) orderListAdapter.activity;
                        actionListener.onDismiss();
                        return;
                    }
                // Any other status leaves the counters unchanged and neither refreshes nor
                // dismisses, although the order has already been removed from orders.
                default:
                    return;
            }
        } catch (Exception e) {
            this.task.handler.adapter.progressDismissHandler.sendEmptyMessage(0);
        }
    }
}
