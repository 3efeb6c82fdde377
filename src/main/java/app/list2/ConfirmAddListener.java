/*
 * Positive button handler for the add-stock-item confirmation; it hands the clicked shift entry to
 * the adapter, which inserts a delivery line and finishes the activity.
 */
package app.list2;

import android.content.DialogInterface;

class ConfirmAddListener implements DialogInterface.OnClickListener {
    final StockItemClickListener listener;
    
    ConfirmAddListener(StockItemClickListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
    	listener.adapter.addItemToDelivery(listener.item);
    }
}
