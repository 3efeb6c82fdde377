/*
 * Routes a tap on a row's action button to one of three outcomes: the refund dialog, a direct
 * label print, or a popup offering both. The choice depends on the adapter's mode,
 * CyCCMainForm.refundMode and GlobalDataStore.orderLabelPrintingEnabled. The popup is stored on
 * the adapter, so RefundClickListener and PrintClickListener can dismiss it later.
 */
package app.menu;

import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import app.util2.ActionPopup;

class ActionClickListener implements View.OnClickListener {
    final OrderListAdapter adapter;
    final int position;
    final View rowView;

    ActionClickListener(OrderListAdapter orderListAdapter, int i, View view) {
        this.adapter = orderListAdapter;
        this.position = i;
        this.rowView = view;
    }

    @Override
    public void onClick(View v) {
        Boolean pinRequired = Boolean.FALSE;
        Boolean printRequired = Boolean.FALSE;

        // Mode 3 always prints directly, whatever the refund settings. Otherwise, a nonzero
        // refundMode without label printing goes to showRefundDialog. A nonzero refundMode with
        // printing leaves both flags false and reaches the popup. refundMode 0 without printing
        // returns and does nothing.
        if (adapter.mode == 3) {
            printRequired = Boolean.TRUE;
        } else if (CyCCMainForm.refundMode != 0) {
            if (!GlobalDataStore.orderLabelPrintingEnabled) {
                pinRequired = Boolean.TRUE;
            }
        } else if (GlobalDataStore.orderLabelPrintingEnabled == true) {
            printRequired = Boolean.TRUE;
        } else {
            return;
        }

        if (pinRequired == true) {
            adapter.showRefundDialog(position);
        } else if (printRequired == true) {
            adapter.printLabel(position);
        } else {
            // Both refund and label printing are available: offer them in a popup menu
            adapter.actionMenu = new ActionPopup(rowView);
            // The adapter's single refundItem and printItem are reused for every popup, so each
            // tap replaces their listeners with ones bound to this row's position.
            adapter.refundItem.setClickListener(new RefundClickListener(this));
            adapter.printItem.setClickListener(new PrintClickListener(this));
            adapter.actionMenu.addActionItem(adapter.refundItem);
            adapter.actionMenu.addActionItem(adapter.printItem);
            adapter.actionMenu.setStyle(4);
            adapter.actionMenu.show();
        }
    }
}
