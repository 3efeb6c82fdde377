/*
 * Cancel button handler for the add-stock-item confirmation dialog; it only dismisses the dialog
 * and adds nothing to the delivery.
 */
package app.list2;

import android.content.DialogInterface;

class CancelAddListener implements DialogInterface.OnClickListener {
    final StockItemClickListener listener;
    
    CancelAddListener(StockItemClickListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
