/*
 * Fills a list with one row per StaffRoster, showing seven day columns of minutes and worked time,
 * weekly totals and a title built from the roster's extra minutes. A row whose mobileStaff is -1
 * acts as a totals row: each bind rebuilds its figures from the rows above -1, and it ignores
 * taps. Tapping the title opens showEditDialog to change extra minutes. Tapping a day cell goes
 * through checkPinAndOpen, which may ask for a staff PIN, to openDayEditor, which shows a picker
 * handled by DayTapListener or starts CyKitStaffHours. The pendingMinutes, dialog and pinDialog
 * fields are shared with DayTapListener and the PIN listeners.
 */
package com.zalvevel.kit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyChangePin;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import app.list2.StaffRoster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StaffHoursAdapter extends BaseAdapter {
    CyKitStaffMain activity;
    /**
     * Raw list expected to hold only StaffRoster objects; getItem and getView cast every element.
     */
    public ArrayList items;

    LayoutInflater inflater;

    /**
     * Last picked value in minutes. It is written by showEditDialog's OK handler and by
     * DayTapListener, and read by PinCheckListener when it opens the hours screen.
     */
    int pendingMinutes = 0;

    /**
     * The most recently opened editor or staff PIN dialog. Each new dialog overwrites it, so later
     * cancel calls reach only the latest one.
     */
    Dialog dialog;
    /**
     * Overtime PIN dialog created by DayTapListener and closed by PinCancelListener or
     * PinCheckListener.
     */
    Dialog pinDialog;

    public StaffHoursAdapter(CyKitStaffMain context, ArrayList items) {
        this.activity = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's views so recycled rows skip the lookups. The numbered label, icon and value
     * fields map to indexes 0 to 6 of roster.days.
     */
    public static class DayRowHolder {
        public RelativeLayout rowLayout;
        public TextView titleView;

        public LinearLayout detailsLayout;

        public TextView label0;
        public ImageView icon0;
        public TextView label1;
        public ImageView icon1;
        public TextView label2;
        public ImageView icon2;
        public TextView label3;
        public ImageView icon3;
        public TextView label4;
        public ImageView icon4;

        public TextView label5;
        public ImageView icon5;
        public TextView label6;
        public ImageView icon6;

        public TextView totalScheduledText;

        public TextView value0;
        public TextView value1;
        public TextView value2;
        public TextView value3;
        public TextView value4;
        public TextView value5;
        public TextView value6;

        public TextView totalWorkedText;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StaffRoster getItem(int position) {
        // Throws ClassCastException if the list holds anything other than a StaffRoster at this
        // position.
        return (StaffRoster) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        DayRowHolder holder;

        // ---- Inflate row layout -------------------------------------
        if (convertView == null) {
            // The layout is chosen only when a row is first inflated. A recycled view keeps the
            // layout it was built with, so a change to useAltLayout shows only on new rows.
            if (GlobalDataStore.useAltLayout) {
                row = inflater.inflate(R.layout.kit_item_staff_hours_alt2, null, false);
            } else {
                row = inflater.inflate(R.layout.kit_item_staff_hours, null, false);
            }

            holder = new DayRowHolder();
            holder.rowLayout = row.findViewById(R.id.rl_dayhours_row);
            holder.titleView = row.findViewById(R.id.tv_title);
            holder.detailsLayout = row.findViewById(R.id.ll_details);

            holder.label0 = row.findViewById(R.id.rl_col0_lbl);
            holder.icon0 = row.findViewById(R.id.col0_ico);
            holder.label1 = row.findViewById(R.id.rl_col1_lbl);
            holder.icon1 = row.findViewById(R.id.col1_ico);
            holder.label2 = row.findViewById(R.id.rl_col2_lbl);
            holder.icon2 = row.findViewById(R.id.col2_ico);
            holder.label3 = row.findViewById(R.id.rl_col3_lbl);
            holder.icon3 = row.findViewById(R.id.col3_ico);
            holder.label4 = row.findViewById(R.id.rl_col4_lbl);
            holder.icon4 = row.findViewById(R.id.col4_ico);
            holder.label5 = row.findViewById(R.id.rl_col5_lbl);
            holder.icon5 = row.findViewById(R.id.col5_ico);
            holder.label6 = row.findViewById(R.id.rl_col6_lbl);
            holder.icon6 = row.findViewById(R.id.col6_ico);

            holder.totalScheduledText = row.findViewById(R.id.tv_col_total_extraHrs);

            holder.value0 = row.findViewById(R.id.tv_col0_value);
            holder.value1 = row.findViewById(R.id.tv_col1_value);
            holder.value2 = row.findViewById(R.id.tv_col2_value);
            holder.value3 = row.findViewById(R.id.tv_col3_value);
            holder.value4 = row.findViewById(R.id.tv_col4_value);
            holder.value5 = row.findViewById(R.id.tv_col5_value);
            holder.value6 = row.findViewById(R.id.tv_col6_value);

            holder.totalWorkedText = row.findViewById(R.id.tv_col_total_value);

            // The holder is stored on the row so the recycled branch can fetch it with getTag.
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (DayRowHolder) row.getTag();
        }

        // ---- Default cell backgrounds -------------------------------
        holder.label0.setBackgroundResource(R.color.tran_schedule);
        // Backgrounds, icon visibility and click listeners are all set again on every bind,
        // because a recycled row still carries the previous roster's state.
        holder.value0.setBackgroundResource(R.color.tran_schedule);
        holder.label1.setBackgroundResource(R.color.tran_schedule);
        holder.value1.setBackgroundResource(R.color.tran_schedule);
        holder.label2.setBackgroundResource(R.color.tran_schedule);
        holder.value2.setBackgroundResource(R.color.tran_schedule);
        holder.label3.setBackgroundResource(R.color.tran_schedule);
        holder.value3.setBackgroundResource(R.color.tran_schedule);
        holder.label4.setBackgroundResource(R.color.tran_schedule);
        holder.value4.setBackgroundResource(R.color.tran_schedule);
        holder.label5.setBackgroundResource(R.color.tran_schedule);
        holder.value5.setBackgroundResource(R.color.tran_schedule);
        holder.label6.setBackgroundResource(R.color.tran_schedule);
        holder.value6.setBackgroundResource(R.color.tran_schedule);

        // ---- Bind roster data ---------------------------------------
        final StaffRoster roster = (StaffRoster) items.get(position);

        holder.rowLayout.setVisibility(View.GONE);
        if (GlobalDataStore.enableStaffExtraHours) {
            holder.rowLayout.setVisibility(View.VISIBLE);
        }

        holder.detailsLayout.setVisibility(View.GONE);
        // Both flags are needed; with weekends hidden the details block stays gone even when
        // showExtraColumn is on.
        if (GlobalDataStore.showExtraColumn && GlobalDataStore.showSaturdaySunday) {
            holder.detailsLayout.setVisibility(View.VISIBLE);
        }

        // Hide all status icons by default
        holder.icon0.setVisibility(View.GONE);
        holder.icon1.setVisibility(View.GONE);
        holder.icon2.setVisibility(View.GONE);
        holder.icon3.setVisibility(View.GONE);
        holder.icon4.setVisibility(View.GONE);
        holder.icon5.setVisibility(View.GONE);
        holder.icon6.setVisibility(View.GONE);

        // Special case: aggregate row (mobileStaff == -1)
        if (roster.mobileStaff == -1) {
            // The totals row's own figures are overwritten in place on each bind, so anything
            // stored in them earlier is lost.
            roster.extraMinutes = 0;

            // Reset totals for all 7 days (worked & scheduled)
            for (int d = 0; d < 7; d++) {
                // Assumes every roster, this one and each staff row, holds at least seven days.
                roster.days.get(d).workedMinutes = 0;
                roster.days.get(d).minutes = 0;
            }

            // Aggregate from all "real" staff rows
            for (StaffRoster staff : (ArrayList<StaffRoster>) items) {
                // Rows at -1 are left out, so the totals row never adds itself. Two staff with
                // extra minutes 30 and 45 give 75.
                if (staff.mobileStaff > -1) {
                    roster.extraMinutes += staff.extraMinutes;

                    for (int d = 0; d < 7; d++) {
                        roster.days.get(d).workedMinutes += staff.days.get(d).workedMinutes;
                        roster.days.get(d).minutes += staff.days.get(d).minutes;
                    }
                }
            }
        }

        // Title + per-day labels/values
        holder.titleView.setText(roster.formatExtraHours());

        // Labels show each day's minutes and values show its worked time, both formatted by the
        // day object.
        holder.label0.setText(roster.days.get(0).formatMinutes());
        holder.label1.setText(roster.days.get(1).formatMinutes());
        holder.label2.setText(roster.days.get(2).formatMinutes());
        holder.label3.setText(roster.days.get(3).formatMinutes());
        holder.label4.setText(roster.days.get(4).formatMinutes());
        holder.label5.setText(roster.days.get(5).formatMinutes());
        holder.label6.setText(roster.days.get(6).formatMinutes());

        holder.value0.setText(String.valueOf(roster.days.get(0).formatWorkedTime()));
        holder.value1.setText(String.valueOf(roster.days.get(1).formatWorkedTime()));
        holder.value2.setText(String.valueOf(roster.days.get(2).formatWorkedTime()));
        holder.value3.setText(String.valueOf(roster.days.get(3).formatWorkedTime()));
        holder.value4.setText(String.valueOf(roster.days.get(4).formatWorkedTime()));
        holder.value5.setText(String.valueOf(roster.days.get(5).formatWorkedTime()));
        holder.value6.setText(String.valueOf(roster.days.get(6).formatWorkedTime()));

        // Total worked for the week (optionally include weekend)
        int totalWorkedMinutes = roster.days.get(0).workedMinutes +
                roster.days.get(1).workedMinutes +
                roster.days.get(2).workedMinutes +
                roster.days.get(3).workedMinutes +
                roster.days.get(4).workedMinutes;

        // Days 0 to 4 always count; days 5 and 6 only when weekends are shown. For example, 480 on
        // each weekday plus 240 on Saturday gives 2400 without weekends or 2640 with them.
        if (GlobalDataStore.showSaturdaySunday) {
            totalWorkedMinutes += roster.days.get(5).workedMinutes +
                    roster.days.get(6).workedMinutes;
        }

        // formatHours turns 2640 into 44:00.
        holder.totalWorkedText.setText(formatHours(totalWorkedMinutes));

        // Total scheduled for the week (optionally include weekend)
        int totalScheduledMinutes = roster.days.get(0).minutes +
                roster.days.get(1).minutes +
                roster.days.get(2).minutes +
                roster.days.get(3).minutes +
                roster.days.get(4).minutes;

        // The scheduled total follows the same weekend rule as the worked total.
        if (GlobalDataStore.showSaturdaySunday) {
            totalScheduledMinutes += roster.days.get(5).minutes +
                    roster.days.get(6).minutes;
        }

        holder.totalScheduledText.setText(formatHours(totalScheduledMinutes));

        // ---- Highlight columns based on status flags ----------------
        if (roster.days.get(0).highlighted) {
            // Order matters: default colour first, then highlighted, then locked, then checked in,
            // so the later state wins when a day has several.
            holder.label0.setBackgroundResource(R.color.translucent);
            holder.value0.setBackgroundResource(R.color.translucent);
        }
        if (roster.days.get(1).highlighted) {
            holder.label1.setBackgroundResource(R.color.translucent);
            holder.value1.setBackgroundResource(R.color.translucent);
        }
        if (roster.days.get(2).highlighted) {
            holder.label2.setBackgroundResource(R.color.translucent);
            holder.value2.setBackgroundResource(R.color.translucent);
        }
        if (roster.days.get(3).highlighted) {
            holder.label3.setBackgroundResource(R.color.translucent);
            holder.value3.setBackgroundResource(R.color.translucent);
        }
        if (roster.days.get(4).highlighted) {
            holder.label4.setBackgroundResource(R.color.translucent);
            holder.value4.setBackgroundResource(R.color.translucent);
        }
        if (roster.days.get(5).highlighted) {
            holder.label5.setBackgroundResource(R.color.translucent);
            holder.value5.setBackgroundResource(R.color.translucent);
        }
        if (roster.days.get(6).highlighted) {
            holder.label6.setBackgroundResource(R.color.translucent);
            holder.value6.setBackgroundResource(R.color.translucent);
        }

        // Pending / adjusted icons
        if (roster.days.get(0).pendingMinutes != -100 || roster.days.get(0).adjustment > 0) {
            // -100 is the value openDayEditor also treats as having no pending value. Any other
            // pending value, or a positive adjustment, shows the day's icon.
            holder.icon0.setVisibility(View.VISIBLE);
        }
        if (roster.days.get(1).pendingMinutes != -100 || roster.days.get(1).adjustment > 0) {
            holder.icon1.setVisibility(View.VISIBLE);
        }
        if (roster.days.get(2).pendingMinutes != -100 || roster.days.get(2).adjustment > 0) {
            holder.icon2.setVisibility(View.VISIBLE);
        }
        if (roster.days.get(3).pendingMinutes != -100 || roster.days.get(3).adjustment > 0) {
            holder.icon3.setVisibility(View.VISIBLE);
        }
        if (roster.days.get(4).pendingMinutes != -100 || roster.days.get(4).adjustment > 0) {
            holder.icon4.setVisibility(View.VISIBLE);
        }
        if (roster.days.get(5).pendingMinutes != -100 || roster.days.get(5).adjustment > 0) {
            holder.icon5.setVisibility(View.VISIBLE);
        }
        if (roster.days.get(6).pendingMinutes != -100 || roster.days.get(6).adjustment > 0) {
            holder.icon6.setVisibility(View.VISIBLE);
        }

        // Locked days (not on the aggregate row) and checked-in days
        if (roster.mobileStaff > -1) {
            // Locked colouring is skipped on the totals row, but the checked-in colouring below
            // applies to every row.
            if (roster.days.get(0).locked) {
                holder.label0.setBackgroundResource(R.color.tran_locked);
                holder.value0.setBackgroundResource(R.color.tran_locked);
            }
            if (roster.days.get(1).locked) {
                holder.label1.setBackgroundResource(R.color.tran_locked);
                holder.value1.setBackgroundResource(R.color.tran_locked);
            }
            if (roster.days.get(2).locked) {
                holder.label2.setBackgroundResource(R.color.tran_locked);
                holder.value2.setBackgroundResource(R.color.tran_locked);
            }
            if (roster.days.get(3).locked) {
                holder.label3.setBackgroundResource(R.color.tran_locked);
                holder.value3.setBackgroundResource(R.color.tran_locked);
            }
            if (roster.days.get(4).locked) {
                holder.label4.setBackgroundResource(R.color.tran_locked);
                holder.value4.setBackgroundResource(R.color.tran_locked);
            }
            if (roster.days.get(5).locked) {
                holder.label5.setBackgroundResource(R.color.tran_locked);
                holder.value5.setBackgroundResource(R.color.tran_locked);
            }
            if (roster.days.get(6).locked) {
                holder.label6.setBackgroundResource(R.color.tran_locked);
                holder.value6.setBackgroundResource(R.color.tran_locked);
            }
        }

        // Checked-in days use the same colour as locked ones, and openDayEditor refuses both.
        if (roster.days.get(0).checkedIn) {
            holder.label0.setBackgroundResource(R.color.tran_locked);
            holder.value0.setBackgroundResource(R.color.tran_locked);
        }
        if (roster.days.get(1).checkedIn) {
            holder.label1.setBackgroundResource(R.color.tran_locked);
            holder.value1.setBackgroundResource(R.color.tran_locked);
        }
        if (roster.days.get(2).checkedIn) {
            holder.label2.setBackgroundResource(R.color.tran_locked);
            holder.value2.setBackgroundResource(R.color.tran_locked);
        }
        if (roster.days.get(3).checkedIn) {
            holder.label3.setBackgroundResource(R.color.tran_locked);
            holder.value3.setBackgroundResource(R.color.tran_locked);
        }
        if (roster.days.get(4).checkedIn) {
            holder.label4.setBackgroundResource(R.color.tran_locked);
            holder.value4.setBackgroundResource(R.color.tran_locked);
        }
        if (roster.days.get(5).checkedIn) {
            holder.label5.setBackgroundResource(R.color.tran_locked);
            holder.value5.setBackgroundResource(R.color.tran_locked);
        }
        if (roster.days.get(6).checkedIn) {
            holder.label6.setBackgroundResource(R.color.tran_locked);
            holder.value6.setBackgroundResource(R.color.tran_locked);
        }

        // ---- Click listeners ----------------------------------------

        // Extra hours edit (only if not aggregate)
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (roster.mobileStaff != -1)
                    showEditDialog(roster);
            }
        });

        // Per-day click -> open timesheet editor
        holder.label0.setOnClickListener(new View.OnClickListener() {
            // A column's label and value open the same day. Listeners are rebuilt on every bind so
            // they capture this position's roster, not one left from a recycled row.
            @Override public void onClick(View v) { checkPinAndOpen(roster, 0); }
        });
        holder.label1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkPinAndOpen(roster, 1); }
        });
        holder.label2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkPinAndOpen(roster, 2); }
        });
        holder.label3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkPinAndOpen(roster, 3); }
        });
        holder.label4.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkPinAndOpen(roster, 4); }
        });
        holder.label5.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkPinAndOpen(roster, 5); }
        });
        holder.label6.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { checkPinAndOpen(roster, 6); }
        });

        holder.value0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 0); }
        });
        holder.value1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 1); }
        });
        holder.value2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 2); }
        });
        holder.value3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 3); }
        });
        holder.value4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 4); }
        });
        holder.value5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 5); }
        });
        holder.value6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkPinAndOpen(roster, 6); }
        });

        return row;
    }

    // Format minutes to h:mm with optional 15-min rounding
    public static String formatHours(int inputMinutes) {
        // Works on the absolute value and puts the sign back at the end, so -90 gives -1:30.
        boolean negative = false;

        if (inputMinutes < 0) {
            inputMinutes = inputMinutes * -1;
            negative = true;
        }

        int hours = inputMinutes / 60;
        int minutes = inputMinutes % 60;

        String result;

        // Both parts are non-negative here, so this holds only for zero, which prints 0:00 with no
        // sign.
        if (hours + minutes == 0) {
            result = "0:00";
        } else {
            // Exact or 15-min rounding
            if (GlobalDataStore.exactMinuteTimesheet) {
                // Exact mode pads minutes to two digits, so 125 gives 2:05.
                result = String.valueOf(hours) + ":" + String.format(Locale.getDefault(), "%02d", minutes);
            } else {
                double d = minutes;
                // Rounds minutes to the nearest quarter hour. 125 has 5 minutes, and 5/15 rounds
                // to 0, giving 2:00. 53 minutes rounds to 60 and carries into the hour, giving
                // 1:00. Whole minutes never fall exactly halfway between quarters.
                double m = (double) (Math.round(d / 15) * 15);
                int dm = (int) m;

                switch (dm) {
                    case 0:
                        result = String.valueOf(hours) + ":00";
                        break;
                    case 15:
                        result = String.valueOf(hours) + ":15";
                        break;
                    case 30:
                        result = String.valueOf(hours) + ":30";
                        break;
                    case 45:
                        result = String.valueOf(hours) + ":45";
                        break;
                    case 60:
                        result = String.valueOf(hours + 1) + ":00";
                        break;
                    // Minutes 0 to 59 always round to one of the five cases above.
                    default:
                        result = String.valueOf(hours) + ":00";
                }
            }

            // The sign is added after rounding, so -7 minutes rounds to 0:00 and prints -0:00.
            if (negative)
                result = "-" + result;
        }

        return result;
    }

    // ---- Helpers ----------------------------------------------------

    private void showEditDialog(StaffRoster roster) {
        // Extra-hours editor for this row
        dialog = new Dialog(activity);
        // The new dialog replaces any earlier one in the shared field, and the OK and Cancel
        // handlers close it through that field.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogView = inflater.inflate(R.layout.kit_number_picker_dialog, null);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd", Locale.getDefault());

        final CyNumberPicker picker = dialogView.findViewById(R.id.cny_cyNumberPicker);

        Button okButton = dialogView.findViewById(R.id.btn_ok_button);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel_button);
        Button pinButton = dialogView.findViewById(R.id.btn_modify_button);

        pinButton.setVisibility(View.GONE);

        TextView dayText = dialogView.findViewById(R.id.tv_picker_date);
        dayText.setText(activity.getString(R.string.numberpicker_prompt_extrahrs, roster.staffName));

        dialog.setContentView(dialogView);

        // Configure the picker for hours and minutes
        picker.setHeader("");
        picker.setLength("2,2");
        picker.setType(true);
        picker.setTimeFormat(true);
        if (GlobalDataStore.exactMinuteTimesheet) picker.setTimeEntry(true);
        // Java division and remainder keep the sign, so 135 shows as 2 and 15, and -90 as -1 and
        // -30.
        picker.setHour(roster.extraMinutes / 60);
        picker.setMinute(roster.extraMinutes % 60);
        // Zero is shown as an empty picker rather than 0:00.
        if (roster.extraMinutes == 0) picker.clear();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picker.clearFocus();

                // Nothing is saved unless the hour or minute changed; the dialog closes either
                // way.
                if (roster.extraMinutes / 60 != picker.getHour() || roster.extraMinutes % 60 != picker.getMinute()) {
                    Log.v("ZalvevelSQM", "Hrs - " + String.valueOf(picker.getHour()) + " MM - " + String.valueOf(picker.getMinute()));

                    // The sign is worked out as in DayTapListener: hour -1 with minute 30 gives
                    // -90, and with hour zero a negative text value flips the result.
                    pendingMinutes = (picker.getHour() * 60) + picker.getMinute();
                    if (picker.getHour() < 0) pendingMinutes = (picker.getHour() * 60) - picker.getMinute();
                    else if (picker.getHour() == 0) try {
                        if (Double.parseDouble(picker.getValue()) < 0) pendingMinutes *= -1;
                    } catch (Exception ignored) {
                    }

                    // 10080 is 7 × 1440, one week of minutes. Returning keeps the editor open. No
                    // lower limit is checked, so negative totals are stored.
                    if (pendingMinutes > 10080) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.app_name_zalvevel_sqm));
                        builder.setMessage(activity.getString(R.string.dayhrs_badmulti));

                        builder.setPositiveButton(R.string.btn_ok_copy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();

                        return;
                    }

                    // Both lists are refreshed so the totals row and the activity's staff list
                    // show the new pool, then it is saved.
                    roster.extraMinutes = pendingMinutes;
                    notifyDataSetChanged();
                    activity.staffAdapter.notifyDataSetChanged();
                    roster.saveExtraHours();
                }

                // Closes the editor after a save and also when nothing changed.
                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Gate for every day-cell tap: skips the totals row, records the day for the activity, then
     * applies the staff PIN rule before openDayEditor runs.
     */
    private void checkPinAndOpen(StaffRoster roster, int dayIndex) {
        // The aggregate row is not editable
        if (roster.mobileStaff == -1) return;

        // Remember which day row is being edited
        try {
            // The day's worked minutes, guid and sourceGuid go into CyKitStaffMain's static fields
            // before any prompt, so they are set even if the PIN is then refused. An exception
            // here is printed and the flow carries on.
            if (roster != null && roster.days != null) {
                CyKitStaffMain.pendingCount = roster.days.get(dayIndex).workedMinutes;
                CyKitStaffMain.staffNameFilter = roster.days.get(dayIndex).guid;
                CyKitStaffMain.staffCodeFilter = roster.days.get(dayIndex).sourceGuid;
            }
        } catch (Exception e) { e.printStackTrace(); }

        // If PINs are enabled, prompt for staff PIN before editing the day
        if (GlobalDataStore.staffPinInAttendance) {
            final String pin = roster.pinCode;

            // A missing or empty stored PIN means no prompt.
            if (pin == null || pin.length() == 0) {
                openDayEditor(roster, dayIndex);
            } else if (pin.equalsIgnoreCase("1234") || pin.equalsIgnoreCase("12345")) {
                // A default PIN has to be changed first
                Bundle args = new Bundle();
                // Request code 1000; the day is not opened on this tap. ShowOld is false here and
                // true from the Change PIN button below.
                args.putString("OldPin", pin);
                args.putString("Guid", roster.staffGuid);
                args.putBoolean("ShowOld", false);

                Intent request = new Intent(activity, CyChangePin.class);
                request.putExtras(args);
                activity.startActivityForResult(request, 1000);
            } else {
                // Staff PIN dialog
                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View dialogView = inflater.inflate(R.layout.kit_number_picker_dialog, null);

                final CyNumberPicker picker = dialogView.findViewById(R.id.cny_cyNumberPicker);

                Button okButton = dialogView.findViewById(R.id.btn_ok_button);
                Button cancelButton = dialogView.findViewById(R.id.btn_cancel_button);
                Button pinButton = dialogView.findViewById(R.id.btn_modify_button);

                pinButton.setText("Change PIN");

                picker.setPasswordMode();
                // The length string is the configured PIN length followed by ",2", e.g. "4,2" for
                // four digits, the same form the overtime PIN picker uses.
                picker.setLength(String.valueOf(GlobalDataStore.staffPinLength) + ",2");
                picker.setType(false);
                picker.setValue("");

                TextView dayText = dialogView.findViewById(R.id.tv_picker_date);
                // The prompt here is a fixed English string, not a string resource.
                dayText.setText(roster.staffName + "; Enter PIN Code:");

                dialog.setContentView(dialogView);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Compared without case. A wrong PIN shows an alert over the PIN dialog,
                        // which stays open for another try.
                        if (pin.equalsIgnoreCase(picker.getValue())) {
                            // Valid PIN -> open day editor
                            dialog.cancel();
                            // The PIN dialog is cancelled first because openDayEditor overwrites
                            // the shared dialog field, after which the PIN dialog could not be
                            // reached through it.
                            openDayEditor(roster, dayIndex);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.alert_invalid_staff_pin_title);
                            builder.setMessage(R.string.alert_invalid_staff_pin_mbm);

                            builder.setPositiveButton(R.string.btn_ok_copy, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            builder.show();
                        }
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                // Opens CyChangePin with the current PIN and ShowOld true under request code 1000,
                // then closes the PIN dialog without opening the day.
                pinButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Bundle pinArgs = new Bundle();
                        pinArgs.putString("OldPin", pin);
                        pinArgs.putString("Guid", roster.staffGuid);
                        pinArgs.putBoolean("ShowOld", true);

                        Intent intent = new Intent(activity, CyChangePin.class);
                        intent.putExtras(pinArgs);
                        activity.startActivityForResult(intent, 1000);

                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        } else {
            openDayEditor(roster, dayIndex);
        }
    }

    /**
     * Locked and checked-in days are refused. A day with no pending value is edited in a number
     * picker; otherwise CyKitStaffHours is started when its condition holds.
     */
    private void openDayEditor(StaffRoster roster, int dayIndex) {
        if (roster.days.get(dayIndex).locked) return;

        if (roster.days.get(dayIndex).checkedIn) return;

        // With no pending value and neither option set, edit the day in a number picker.
        if (roster.days.get(dayIndex).pendingMinutes == -100 &&
                !GlobalDataStore.populateHoursFromAttendance &&
                !GlobalDataStore.allowNonProductiveHours) {

            // The picker path is taken only when pendingMinutes is -100 and both
            // populateHoursFromAttendance and allowNonProductiveHours are off.
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View dialogView = inflater.inflate(R.layout.kit_number_picker_dialog, null);

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd", Locale.getDefault());

            final CyNumberPicker picker = dialogView.findViewById(R.id.cny_cyNumberPicker);

            Button okButton = dialogView.findViewById(R.id.btn_ok_button);
            Button cancelButton = dialogView.findViewById(R.id.btn_cancel_button);
            Button pinButton = dialogView.findViewById(R.id.btn_modify_button);

            pinButton.setVisibility(View.GONE);

            // Fill in the day's details via the activity's helpers
            CyKitStaffMain.bindRoleCell(dialogView, roster.days.get(dayIndex), activity);

            LinearLayout rowsContainer = dialogView.findViewById(R.id.content_container_parent_ll);
            // Adds the timesheet rows for this staff GUID and day date into the dialog's
            // container.
            CyKitStaffMain.addTimesheetRows(rowsContainer, roster.staffGuid, roster.days.get(dayIndex).date, activity);

            CyKitStaffMain.bindHoursCell(dialogView, roster.days.get(dayIndex), roster.staffTypeId, activity);

            TextView dayText = dialogView.findViewById(R.id.tv_picker_date);
            // The prompt includes the staff name and the date as full weekday plus day of month,
            // e.g. Monday 07.
            dayText.setText(activity.getString(R.string.numberpicker_prompt_hrs,
                    roster.staffName, sdf.format(roster.days.get(dayIndex).date)));

            dialog.setContentView(dialogView);

            // Bind picker to the day's minutes
            picker.setHeader("");
            // Same picker settings as the extra-hours editor in showEditDialog.
            picker.setLength("2,2");
            picker.setType(true);
            picker.setTimeFormat(true);
            if (GlobalDataStore.exactMinuteTimesheet) picker.setTimeEntry(true);
            // Seeds the picker with stored minutes, e.g. 450 as hour 7 and minute 30. blankIfZero
            // then clears it, and DayTapListener's unchanged test depends on that.
            picker.setHour(roster.days.get(dayIndex).minutes / 60);
            picker.setMinute(roster.days.get(dayIndex).minutes % 60);
            if (roster.days.get(dayIndex).blankIfZero) picker.clear();

            // Day editor OK
            okButton.setOnClickListener(new DayTapListener(this, picker, roster, dayIndex));

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });

            dialog.show();
        } else {
            // Open the hours screen directly with the day's minutes
            if (!GlobalDataStore.populateHoursFromAttendance ||
                    roster.days.get(dayIndex).minutes != roster.days.get(dayIndex).workedMinutes ||
                    GlobalDataStore.allowNonProductiveHours) {

                // Started only when attendance population is off, the day's minutes differ from
                // its worked minutes, or non-productive hours are allowed. With attendance
                // population on, equal values and non-productive hours off, the tap does nothing.
                Bundle args = new Bundle();
                args.putString("Name", roster.staffName);
                args.putInt("Day", dayIndex);
                args.putBoolean("ShowWorkedHrs", true);
                args.putInt("MinutesWorked", roster.days.get(dayIndex).minutes);

                // True when worked minutes are below the stored minutes, e.g. worked 420 against
                // 480.
                if (roster.days.get(dayIndex).workedMinutes < roster.days.get(dayIndex).minutes) {
                    args.putBoolean("OrderTimeHours", true);
                } else {
                    args.putBoolean("OrderTimeHours", false);
                }

                // LoadDiffs is true on this path and false when DayTapListener or PinCheckListener
                // start the same screen.
                args.putBoolean("LoadDiffs", true);

                GlobalDataStore.currentRoster = roster;
                // Roster and day reach the hours screen through these shared globals, as in
                // DayTapListener.
                GlobalDataStore.pendingTimeEntry = roster.days.get(dayIndex);

                Intent request = new Intent(activity, CyKitStaffHours.class);
                request.putExtras(args);
                activity.startActivityForResult(request, 98);
            }
        }
    }
}
