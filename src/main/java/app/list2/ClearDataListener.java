/*
 * Neutral "clear" button of the pending-data dialog: empties the selected item's answer, comment,
 * pendingValue and pendingComment and removes the row icon. It calls neither refresh nor
 * saveSection.
 */
package app.list2;

import android.content.DialogInterface;

class ClearDataListener implements DialogInterface.OnClickListener {
    final ItemClickListener owner;

    ClearDataListener(ItemClickListener itemClickListener) {
        this.owner = itemClickListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface arg0, int arg1) {
        this.owner.adapter.selectedItem.answer = "";
        this.owner.adapter.selectedItem.comment = "";
        this.owner.adapter.selectedItem.pendingValue = "";
        this.owner.adapter.selectedItem.pendingComment = "";
        this.owner.holder.iconView.setImageDrawable(null);
    }
}
