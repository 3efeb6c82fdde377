/*
 * Handles the Documents action in a staff row popup. It closes the popup, then passes the row's
 * PinCode, along with the staff GUID and name that the row tap stored in GlobalDataStore, to the
 * adapter's PIN check.
 */
package app.staff;

import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import app.util2.Logger;

class DocumentsClickListener implements View.OnClickListener {

    final ItemClickListener itemListener;

    DocumentsClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(final View v) {
        Logger.log("StaffArrayAdapter StaffArrayAdapter btnDocuments");
        this.itemListener.adapter.popup.dismiss();

        this.itemListener.adapter.requestPinChange(this.itemListener.row.getValue("PinCode"), GlobalDataStore.alternateUserGuid, GlobalDataStore.selectedStaffName);
    }
}
