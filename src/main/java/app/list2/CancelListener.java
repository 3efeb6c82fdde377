/*
 * Negative button of the pending-data dialog; its handler is empty, so the dialog just closes and
 * the item keeps its data.
 */
package app.list2;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final ItemClickListener owner;

    CancelListener(ItemClickListener itemClickListener) {
        this.owner = itemClickListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface arg0, int arg1) {
    }
}
