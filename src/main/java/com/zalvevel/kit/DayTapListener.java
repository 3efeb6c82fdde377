/*
 * Applies the value picked for one staff day. It turns the number picker's reading into signed
 * minutes in the adapter's shared pendingMinutes and refuses anything over 12 hours. It then does
 * one of three things: asks for an overtime PIN (handled by PinCheckListener and
 * PinCancelListener), books the value against the staff member's pool of extra minutes and saves
 * it, or starts CyKitStaffHours with request code 98. It works through the adapter's dialog and
 * pinDialog fields, closing the day editor that openDayEditor opened.
 */
package com.zalvevel.kit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import app.list2.StaffRoster;
import app.util2.CommonUtils;

// Day cell OK click inside the numeric picker dialog
class DayTapListener implements View.OnClickListener {
    final StaffHoursAdapter adapter;
    final CyNumberPicker picker;
    final StaffRoster roster;
    final int day;

    DayTapListener(StaffHoursAdapter adapter, CyNumberPicker picker, StaffRoster roster, int day) {
        this.adapter = adapter;
        this.picker = picker;
        this.roster = roster;
        this.day = day;
    }

    @Override
    public void onClick(View view) {
        // Set when a positive value is above worked plus extra minutes. For example, worked 480,
        // extra 60 and picked 600 give 540 < 600, so the PIN is needed.
        boolean pinNeeded = false;

        picker.clearFocus();

        // The day is left alone only when it was shown blank, the picker is still blank, and its
        // hour and minute match the stored minutes. A blank picker on a day that was not blank
        // counts as a new value.
        if (roster.days.get(day).blankIfZero && picker.isEmpty() && (roster.days.get(day).minutes / 60) == picker.getHour() && (roster.days.get(day).minutes % 60) == picker.getMinute()) {
            // Unchanged: nothing to do
        } else {
            // Staff type 1 with the option set takes the picked total as worked minutes
            if (roster.staffTypeId == 1 && GlobalDataStore.mobileStaffContractHours) {
                // This overwrites worked minutes before the checks below, so the PIN, range and
                // pool tests all compare against the picked total.
                roster.days.get(day).workedMinutes = com.zalvevel.kit.CyKitStaffMain.pickedTotalMinutes;
            }

            Log.v("ZalvevelSQM", "Hrs - " + String.valueOf(picker.getHour()) + " MM - " + String.valueOf(picker.getMinute()));

            adapter.pendingMinutes = (picker.getHour() * 60) + picker.getMinute();

            // For a negative hour the minutes are subtracted, so hour -2 with minute 30 gives -150
            // rather than -90.
            if (picker.getHour() < 0) {
                adapter.pendingMinutes = (picker.getHour() * 60) - picker.getMinute();
            } else if (picker.getHour() == 0) {
                // With hour zero the hour carries no sign, so the picker's text value is parsed
                // and a negative result is negated. A value that does not parse leaves it
                // positive.
                try {
                    if (Double.parseDouble(picker.getValue()) < 0) {
                        adapter.pendingMinutes *= -1;
                    }
                } catch (Exception ignored) {
                }
            }

            // A value above worked plus extra minutes may need the overtime PIN
            if (adapter.pendingMinutes > 0 && roster.days.get(day).workedMinutes + roster.extraMinutes < adapter.pendingMinutes)
                pinNeeded = true;

            // 720 is 12 × 60. Returning here skips every cancel call, so the day editor stays open
            // for another value.
            if (adapter.pendingMinutes > 720) {
                // More than 12 hours in a day: show error
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                builder.setTitle(adapter.activity.getString(R.string.dayhrs_bad24hr_title));
                builder.setMessage(adapter.activity.getString(R.string.dayhrs_bad24hr));
                builder.setPositiveButton(R.string.btn_ok_copy, new DayErrorOkListener(this));
                builder.show();

                return;
            }

            // Ask for the overtime PIN
            if (pinNeeded && GlobalDataStore.staffOvertimePin) {
                // The day editor is not cancelled on this path. PinCheckListener closes it after a
                // correct PIN, and PinCancelListener leaves it open.
                adapter.pinDialog = new Dialog(adapter.activity);
                adapter.pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View pinView = adapter.inflater.inflate(R.layout.kit_number_picker_dialog, null);

                final CyNumberPicker pinPicker = pinView.findViewById(R.id.cny_cyNumberPicker);

                Button pinOk = pinView.findViewById(R.id.btn_ok_button);
                Button pinCancel = pinView.findViewById(R.id.btn_cancel_button);
                Button pinChange = pinView.findViewById(R.id.btn_modify_button);

                pinChange.setVisibility(View.GONE);

                pinPicker.setPasswordMode();
                pinPicker.setLength("4,2");
                pinPicker.setType(false);
                pinPicker.setValue("");

                TextView dlgText = pinView.findViewById(R.id.tv_picker_date);
                dlgText.setText(adapter.activity.getString(R.string.numberpicker_prompt_otpin));

                adapter.pinDialog.setContentView(pinView);

                pinOk.setOnClickListener(new PinCheckListener(this, pinPicker));
                pinCancel.setOnClickListener(new PinCancelListener(this));

                adapter.pinDialog.show();
            } else {
                // New value lies between worked and worked plus extra and rounded minutes
                if ((roster.days.get(day).workedMinutes <= adapter.pendingMinutes) && ((roster.days.get(day).workedMinutes + roster.extraMinutes + roster.days.get(day).roundedMinutes) >= adapter.pendingMinutes)) {

                    // Nothing to record for zero minutes
                    if (adapter.pendingMinutes == 0 && roster.days.get(day).workedMinutes == 0) {
                        // Picking zero on a day with zero worked minutes just closes the dialog
                        // without saving.
                        adapter.dialog.cancel();
                    } else {
                        // Delta between new pending and current worked
                        int diff = adapter.pendingMinutes - roster.days.get(day).workedMinutes;

                        // For example, worked 480, extra 60, rounded 0 and picked 510 give diff
                        // 30, extra 30 and rounded 30. Editing again to 540 gives diff 60, extra 0
                        // and rounded 60. Each booking keeps extraMinutes plus this day's
                        // roundedMinutes unchanged, so a re-edit first returns the day's earlier
                        // share.
                        roster.days.get(day).blankIfZero = picker.isEmpty();
                        roster.days.get(day).minutes = adapter.pendingMinutes;

                        roster.days.get(day).overtimeMinutes = CommonUtils.normalizeType(roster.days.get(day).overtimeMinutes);

                        // Take the delta from extraMinutes
                        roster.extraMinutes -= diff;

                        // Add back existing roundedMinutes
                        roster.extraMinutes += roster.days.get(day).roundedMinutes;

                        // Now set roundedMinutes
                        roster.days.get(day).roundedMinutes = diff;

                        // Saves the pool, refreshes this list and the activity's staff list, then
                        // writes the day's timesheet with the delta.
                        roster.saveExtraHours();
                        adapter.notifyDataSetChanged();
                        adapter.activity.staffAdapter.notifyDataSetChanged();

                        CyKitStaffMain.saveTimesheet(roster.days.get(day), picker.isEmpty(), diff);
                    }
                } else {
                    // Beyond worked plus extra and rounded minutes: with extra hours on, use them all up
                    if (GlobalDataStore.enableStaffExtraHours && (roster.days.get(day).workedMinutes + roster.extraMinutes + roster.days.get(day).roundedMinutes < adapter.pendingMinutes)) {
                        // The whole pool goes to this day. After the steps below, extraMinutes is
                        // 0 and roundedMinutes holds the old extra plus rounded: extra 30 and
                        // rounded 20 give rounded 50. The day's minutes field is not set on this
                        // path.
                        int diff = roster.extraMinutes + roster.days.get(day).roundedMinutes;

                        roster.days.get(day).overtimeMinutes = CommonUtils.normalizeType(roster.days.get(day).overtimeMinutes);

                        // Take the delta from extraMinutes
                        roster.extraMinutes -= diff;

                        // Add back existing roundedMinutes
                        roster.extraMinutes += roster.days.get(day).roundedMinutes;

                        // Now set roundedMinutes
                        roster.days.get(day).roundedMinutes = diff;

                        roster.saveExtraHours();

                        CyKitStaffMain.saveTimesheet(roster.days.get(day), picker.isEmpty(), diff);
                    }

                    // Open the hours screen for this day
                    Bundle args = new Bundle();
                    // Reached when the value is below worked minutes or above the pool. With extra
                    // hours off, nothing is booked before the hours screen opens.
                    args.putString("Name", roster.staffName);
                    args.putInt("Day", day);
                    args.putInt("MinutesWorked", adapter.pendingMinutes);
                    args.putBoolean("ShowWorkedHrs", true);
                    args.putBoolean("LoadDiffs", false);

                    // This uses extraMinutes as just updated, so once the pool is used up this is
                    // a test against worked minutes alone.
                    if (roster.days.get(day).workedMinutes + roster.extraMinutes < adapter.pendingMinutes) {
                        args.putBoolean("OrderTimeHours", true);
                    } else {
                        args.putBoolean("OrderTimeHours", false);
                    }

                    GlobalDataStore.currentRoster = roster;
                    GlobalDataStore.pendingTimeEntry = roster.days.get(day);

                    Intent request = new Intent(adapter.activity, CyKitStaffHours.class);
                    request.putExtras(args);
                    adapter.activity.startActivityForResult(request, 98);
                }

                adapter.dialog.cancel();
            }

            // Copy the activity's selection onto this day if set
            if (roster.days.get(day) != null && com.zalvevel.kit.CyKitStaffMain.selectedRoleGuid != null) {
                roster.days.get(day).sourceGuid = com.zalvevel.kit.CyKitStaffMain.selectedRoleDescription;
                roster.days.get(day).guid = com.zalvevel.kit.CyKitStaffMain.selectedRoleGuid;
            }
        }
    }
}
