/*
 * Checks the overtime PIN typed into the dialog DayTapListener opens, comparing it without case
 * against GlobalDataStore.getAdminPin for the trimmed device seed. A match closes the PIN dialog,
 * starts CyKitStaffHours with request code 98 for the same day and pendingMinutes, and closes the
 * day editor. A mismatch shows an alert and leaves both dialogs open for another try.
 */
package com.zalvevel.kit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

// OK handler inside the PIN picker: checks the overtime PIN
class PinCheckListener implements View.OnClickListener {
    final DayTapListener tapListener;
    final CyNumberPicker picker;

    PinCheckListener(DayTapListener tapListener, CyNumberPicker picker) {
        this.tapListener = tapListener;
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        if (GlobalDataStore.getAdminPin(GlobalDataStore.deviceSeed.trim()).equalsIgnoreCase(picker.getValue())) {
            // PIN OK -> open hours editor for this day
            tapListener.adapter.pinDialog.cancel();

            Bundle args = new Bundle();
            args.putString("Name", tapListener.roster.staffName);
            args.putInt("Day", tapListener.day);
            args.putInt("MinutesWorked", tapListener.adapter.pendingMinutes);
            args.putBoolean("ShowWorkedHrs", true);
            args.putBoolean("LoadDiffs", false);
            // Always true here, because this listener is only reached when the picked value was
            // above worked plus extra minutes.
            args.putBoolean("OrderTimeHours", true);

            // Roster and day reach the hours screen through these shared globals, as on
            // DayTapListener's path.
            GlobalDataStore.currentRoster = tapListener.roster;
            GlobalDataStore.pendingTimeEntry = tapListener.roster.days.get(tapListener.day);

            Intent request = new Intent(tapListener.adapter.activity, CyKitStaffHours.class);
            request.putExtras(args);
            tapListener.adapter.activity.startActivityForResult(request, 98);

            tapListener.adapter.dialog.cancel();
        } else {
            // Invalid PIN
            AlertDialog.Builder builder = new AlertDialog.Builder(tapListener.adapter.activity);
            builder.setTitle(tapListener.adapter.activity.getString(R.string.alert_invalid_otpin_title));
            builder.setMessage(tapListener.adapter.activity.getString(R.string.alert_invalid_otpin_mbm));

            builder.setPositiveButton(tapListener.adapter.activity.getString(R.string.btn_ok_copy), new PinErrorOkListener(this));
            builder.show();
        }
    }
}
