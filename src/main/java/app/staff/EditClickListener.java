package app.staff;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.staff.CyStaffInfo;

import app.util2.Logger;

/**
 * Opens CyStaffInfo for this row's staff GUID, with GlobalDataStore.currentLocationGuid sent under the
 * LocationGuid key. It uses request code 333, like the other staff screens.
 */
class EditClickListener implements View.OnClickListener {
    final ItemClickListener itemListener;

    EditClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(final View v) {
        Logger.log("StaffArrayAdapter StaffArrayAdapter btnEdit");
        this.itemListener.adapter.popup.dismiss();

        Bundle b = new Bundle();
        b.putString("StaffGuid", this.itemListener.row.getValue("StaffGuid"));
        b.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
        Intent i = new Intent(this.itemListener.adapter.activity, CyStaffInfo.class);
        i.putExtras(b);
        this.itemListener.adapter.activity.startActivityForResult(i, 333);
    }
}
