/*
 * Positive button of the pending-data dialog: makes the owner's section current in AppSettings,
 * then opens the details of the adapter's selected item.
 */
package app.list2;

import android.content.DialogInterface;

import com.zalvevel.common.AppSettings;

class ApplyDataListener implements DialogInterface.OnClickListener {
    final ItemClickListener owner;

    ApplyDataListener(ItemClickListener itemClickListener) {
        this.owner = itemClickListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface arg0, int arg1) {
        // Set before openItemDetails is called, so the section is already current when the details
        // open.
        AppSettings.currentSection = this.owner.section;
        this.owner.adapter.openItemDetails(this.owner.adapter.selectedItem);
    }
}
