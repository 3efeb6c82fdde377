/*
 * Binds a list of staff Row records to list rows that show the name, an optional photo and start
 * and end times, and turns a tap on a row into a clock-in or clock-out request. getView reuses
 * recycled rows through ViewHolder. When downloads are enabled it loads photos with Glide from a
 * private image folder. It replaces the zone offset of each time with the device's offset before
 * formatting it as HH:mm. The tap handler builds a Bundle of timesheet values, then opens the
 * clock screen (request code 99) directly, asks for the staff PIN in a dialog, or opens the
 * change-PIN screen (request code 1000). The handler sets the static AppSettings.isOffline flag
 * while it runs and returns at once if the flag is already set.
 */
package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.R;
import com.zalvevel.common.AppSettings;
import com.zalvevel.common.CyChangePin;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.kit.CyKitClockInOut;

import app.util2.DateUtils;
import app.util2.Row;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StaffListAdapter extends BaseAdapter {

    /**
     * Holds the PIN dialog built by the latest tap so the OK, Cancel and Change listeners can
     * cancel it; each new PIN prompt replaces the previous reference.
     */
    private Dialog pinDialog;

    /**
     * Caches the child views of one inflated staff_item row and is stored as the row's tag, so a
     * recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public RelativeLayout rowContainer;
        public ImageView photoView;
        public TextView nameText;
        public TextView startText;
        public TextView endText;
    }

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * StaffImage file names are resolved against this folder; it is set once in the constructor.
     */
    private File staffImageDir;
    /**
     * Reassigned for every bound row that has a photo; it only carries the file from the lookup to
     * the Glide call within one getView.
     */
    private File imageFile;

    /**
     * Shared with the caller, so changes made to this list appear after notifyDataSetChanged;
     * getCount reads its size directly.
     */
    public ArrayList items;

    /**
     * The list is kept by reference, not copied, and every element must be a Row because
     * getItem and getView cast it. Staff photos are looked up by file name under the Staff
     * subfolder of the private "images" directory.
     */
    public StaffListAdapter(Activity a, ArrayList objects) {
        activity = a;
        items = objects;
        inflater = LayoutInflater.from(a);
        ContextWrapper cw = new ContextWrapper(a);
        // getDir creates the private images directory if it does not exist; the Staff subfolder is
        // only named here, not created.
        staffImageDir = new File(cw.getDir("images", Context.MODE_PRIVATE)+"/Staff/");
    }

    /**
     * Casts the element at index to Row, so a non-Row element throws ClassCastException.
     */
    public Row getItem(int index){
        return (Row) this.items.get(index);
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns 0 for every row, so rows cannot be told apart by id.
     */
    public long getItemId(int pos) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available; otherwise the holder attached
        // earlier by setTag is reused.
        if (convertView == null) {
            // This a new view we inflate the new layout
            convertView = inflater.inflate(R.layout.staff_item, parent, false);
            holder = new ViewHolder();
            holder.rowContainer = (RelativeLayout) convertView.findViewById(R.id.list_item_container);
            holder.photoView = (ImageView) convertView.findViewById(R.id.itemImageView);
            holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
            holder.startText = (TextView) convertView.findViewById(R.id.startText);
            holder.endText = (TextView) convertView.findViewById(R.id.endText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Row record = (Row) this.items.get(position);

        // Height and photo visibility are reset on every bind because a recycled row may still
        // carry the photo layout from its previous use.
        holder.rowContainer.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.item_min_height);
        holder.photoView.setVisibility(View.GONE);

        // With downloads enabled the row takes the taller photo height and shows the photo view,
        // even when the record has no image.
        if(AppSettings.downloadEnabled)
        {
            holder.rowContainer.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.photo_item_min_height);
            holder.photoView.setVisibility(View.VISIBLE);
            // Any exception while loading the photo is swallowed, so the row is still bound
            // without the image.
            try{
                String image = record.getValue("StaffImage");

                if (image != null && image.length() > 0)
                {
                    imageFile = new File(staffImageDir, image);

                    // The signature is keyed on the file's last-modified time, so Glide reloads a
                    // replaced photo instead of serving its cached copy; a file that fails to load
                    // shows the notallowed drawable.
                    Glide
                            .with(activity.getApplicationContext())
                            .load(imageFile)
                            .apply(new RequestOptions().signature(new MediaStoreSignature("", imageFile.lastModified(), 1)).error(R.drawable.notallowed).placeholder(R.drawable.pressed_color))
                            .into(holder.photoView);
                }
                else
                {
                    // An empty or absent StaffImage shows the notallowed drawable directly.
                    holder.photoView.setImageResource(R.drawable.notallowed);
                }
            } catch (Exception ex) {

            }
        }

        // Get Current Timezone
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        // Pattern Z formats in the formatter's default (device) zone, not the GMT calendar's zone,
        // so localTime is the device's current offset, such as +0100.
        SimpleDateFormat date = new SimpleDateFormat("Z");
        String localTime = date.format(currentLocalTime);

        // Parsed times are shown as 24-hour HH:mm in the device zone.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String name = record.getValue("Name");
        String startTime = record.getValue("StartTime");
        // Values of five characters or fewer are passed on unchanged.
        if (startTime != null && startTime.length() > 5)
        {
            // Cuts off the trailing zone offset at the first '+' if it lies past index 1,
            // otherwise at the last '-'. For 09:30:00-0500 there is no '+', so the '-' at index 8
            // ends the substring, giving 09:30:00, and the device offset is appended, e.g.
            // 09:30:00+0100. The stored clock time is therefore read as device-local time.
            int end = startTime.indexOf('+' ) > 1 ? startTime.indexOf('+' ) : startTime.lastIndexOf('-' );
            startTime = startTime.substring(0, end);
            startTime += localTime;
        }
        String endTime = record.getValue("EndTime");
        if (endTime != null && endTime.length() > 5)
        {
            int end = endTime.indexOf('+' ) > 1 ? endTime.indexOf('+' ) : endTime.lastIndexOf('-' );
            endTime = endTime.substring(0, end);
            endTime += localTime;
        }

        holder.nameText.setText(name);
        // Both time fields are cleared first so a recycled row never keeps the previous record's
        // times when this record has none or fails to parse.
        holder.startText.setText("");
        holder.endText.setText("");
        // A parse failure on the start time also skips the end time; the exception is only
        // printed.
        try {
            if (startTime != null && startTime.length() > 0) {
                Date start = DateUtils.parseDate(startTime);
                holder.startText.setText(dateFormat.format(start));
            }
            if (endTime != null && endTime.length() > 0) {
                Date end = DateUtils.parseDate(endTime);
                holder.endText.setText(dateFormat.format(end));
            }

        } catch (ParseException pEx) {
            pEx.printStackTrace();
        }

        // A new listener is attached on every bind so it always refers to the record now shown in
        // this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is cleared again both by the one-minute early return and at the end of
                // the handler.
                if(AppSettings.isOffline) return;
                AppSettings.isOffline = true;
                String startTime = record.getValue("StartTime");
                String endTime = record.getValue("EndTime");
                String timesheetGuid = record.getValue("TimeSheetGuid");
                String contractedTime = record.getValue("ContractedHrsForToday");
                String staffPayPerHour = record.getValue("StaffPayPerHour");
                // A missing or empty pay rate becomes "0"; a value that fails to parse as a double
                // is passed on as it is.
                if (staffPayPerHour == null || staffPayPerHour.length() == 0) staffPayPerHour = "0";
                try {
                    // check for zeros (e.g. 0.000000)
                    if (Double.parseDouble(staffPayPerHour) == 0) staffPayPerHour = "0";
                } catch (Exception ex) {}

                if (startTime == null) startTime = "";
                if (endTime == null) endTime = "";
                // Nulls become empty strings and a missing contracted time becomes "0", so the
                // length checks below cannot throw and the clock screen always receives a value.
                if (contractedTime == null || contractedTime.length() == 0) contractedTime = "0";

                Bundle extra = new Bundle();
                extra.putString("Name", record.getValue("Name"));
                extra.putString("StaffGuid", record.getValue("StaffGuid"));
                // TimeSheetGuid starts empty and is filled in below only when an open timesheet is
                // resumed.
                extra.putString("TimeSheetGuid", "");
                extra.putString("ContractedHrsForToday", contractedTime);
                extra.putString("StaffPayPerHour", staffPayPerHour);
                extra.putString("StartTime", startTime);
                extra.putString("EndTime", endTime);
                extra.putString("TimeSheetRoleGuid", record.getValue("TimeSheetRoleGuid"));
                extra.putString("StaffRoleGuid", record.getValue("StaffRoleGuid"));
                extra.putBoolean("MultipleCheckIn", false);
                // An end time means the last shift is finished, so this tap starts another
                // check-in. The times and the timesheet GUID are cleared and MultipleCheckIn is
                // set, which makes the branches below treat it as a new record.
                if (endTime.length() > 0) {
                    extra.putString("StartTime", "");
                    extra.putString("EndTime", "");
                    extra.putBoolean("MultipleCheckIn", true);
                    startTime = "";
                    endTime = "";
                    timesheetGuid = "";
                }

                // With a timesheet GUID the existing record is updated with its own Rec_Status;
                // otherwise a new one is added with Rec_Status "3".
                if (timesheetGuid != null && timesheetGuid.length() != 0) {
                    extra.putString("TimeSheetGuid", timesheetGuid);
                    extra.putString("Rec_Status", record.getValue("Rec_Status"));
                    extra.putBoolean("AddNew", false);
                }
                else {
                    extra.putString("Rec_Status", "3");
                    extra.putBoolean("AddNew", true);
                }

                extra.putBoolean("CheckIn", false);

                // CheckIn is true only when there is no start time, so a shift that has started
                // but not ended is sent as a check-out.
                if (startTime.length() == 0) {
                    extra.putBoolean("CheckIn", true);
                }

                if (endTime.length() == 0) {
                    // Check for is still logged in and it is less than a minute older, then if true don't allow logout yet
                    if (startTime.length() > 0) {
                        try {
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                            Date currentLocalTime = calendar.getTime();
                            SimpleDateFormat date = new SimpleDateFormat("Z");
                            String localTime = date.format(currentLocalTime);

                            String checkInTimeStr = startTime;
                            // Applies the same offset rewrite as getView, so the check-in is read
                            // as device-local time before it is compared with now.
                            if (startTime.length() > 5)
                            {
                                int end = checkInTimeStr.indexOf('+' ) > 1 ? checkInTimeStr.indexOf('+' ) : checkInTimeStr.lastIndexOf('-' );
                                checkInTimeStr = checkInTimeStr.substring(0, end);
                                checkInTimeStr += localTime;
                            }

                            Date checkIn = DateUtils.parseDate(checkInTimeStr);

                            Date currentTime = new Date();
                            long diffBetweenInAndNow = currentTime.getTime() - checkIn.getTime();

                            // Under 60000 ms since check-in, the tap is ignored. For example, a
                            // check-in 40 seconds ago gives 40000 and returns here, while 90
                            // seconds gives 90000 and continues. A parse failure skips this check
                            // and lets the tap through.
                            if (diffBetweenInAndNow < 60000) {
                                AppSettings.isOffline = false;
                                return;
                            }
                        } catch (Exception ex) {}
                    }

                    // PIN checking applies only when this setting is on and the record has a PIN;
                    // otherwise the clock screen opens straight away.
                    if(AppSettings.staffPinInAttendance)
                    {
                        String pinCode = record.getValue("PinCode");
                        if (pinCode != null && pinCode.length() != 0)
                        {
                            // The flag is cleared before any dialog or screen opens, because the
                            // PIN prompt finishes after this handler has returned.
                            AppSettings.isOffline = false;
                            // A PIN of 1234 or 12345 opens the change-PIN screen with ShowOld
                            // false instead of the prompt; the clock screen is not opened on this
                            // path.
                            if(pinCode.equalsIgnoreCase("1234") || pinCode.equalsIgnoreCase("12345"))
                            {
                                Bundle extraPin = new Bundle();
                                extraPin.putString("OldPin", pinCode);
                                extraPin.putString("Guid", record.getValue("StaffGuid"));
                                extraPin.putBoolean("ShowOld", false);

                                Intent pinIntent = new Intent(activity, CyChangePin.class);
                                pinIntent.putExtras(extraPin);
                                activity.startActivityForResult(pinIntent, 1000);
                            }
                            else {
                                pinDialog = new Dialog(activity);
                                pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                View vw = inflater.inflate(R.layout.cy_pin_dialog, null);
                                final CyNumberPicker pinPicker = (CyNumberPicker) vw.findViewById(R.id.cyPinNumberPicker);
                                Button cancelButton = (Button) vw.findViewById(R.id.cancelButton);
                                Button okButton = (Button) vw.findViewById(R.id.okButton);
                                Button changeButton = (Button) vw.findViewById(R.id.changeButton);
                                changeButton.setText("Change PIN");
                                pinPicker.setPasswordMode();
                                pinPicker.setLength(String.valueOf(AppSettings.staffPinLength)+",2");
                                pinPicker.setType(false);
                                pinPicker.setValue("");
                                TextView promptText = (TextView) vw.findViewById(R.id.promptText);

                                String prompt = record.getValue("Name") + "; Enter PIN Code:";
                                promptText.setText(prompt);

                                pinDialog.setContentView(vw);

                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        // The typed value is compared case-insensitively with the
                                        // record's PIN; on a match the dialog closes and the extra
                                        // bundle built above opens the clock screen.
                                        if (pinCode.equalsIgnoreCase(pinPicker.getValue())) {
                                            pinDialog.cancel();
                                            Intent intent = new Intent(activity, CyKitClockInOut.class);
                                            intent.putExtras(extra);
                                            activity.startActivityForResult(intent, 99);
                                        } else {
                                            // On a mismatch the PIN dialog stays open and an alert
                                            // is shown whose OK button only dismisses it.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(R.string.pinMismatchTitle);
                                            builder.setMessage(R.string.pinMismatchMsg);
                                            builder.setPositiveButton(R.string.okButtonText, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                            builder.show();
                                        }
                                    }
                                });

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        pinDialog.cancel();
                                    }
                                });

                                changeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        // Starts the same change-PIN screen as the automatic path,
                                        // but with ShowOld true, then closes the PIN dialog.
                                        Bundle extraPin = new Bundle();
                                        extraPin.putString("OldPin", pinCode);
                                        extraPin.putString("Guid", record.getValue("StaffGuid"));
                                        extraPin.putBoolean("ShowOld", true);

                                        Intent pinIntent = new Intent(activity, CyChangePin.class);
                                        pinIntent.putExtras(extraPin);
                                        activity.startActivityForResult(pinIntent, 1000);
                                        pinDialog.cancel();
                                    }
                                });

                                pinDialog.show();
                            }
                        }
                        else
                        {
                            Intent intent = new Intent(activity, CyKitClockInOut.class);
                            intent.putExtras(extra);
                            activity.startActivityForResult(intent, 99);
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(activity, CyKitClockInOut.class);
                        intent.putExtras(extra);
                        activity.startActivityForResult(intent, 99);
                    }
                }
                // Every path except the one-minute early return reaches this line; that return
                // clears the flag itself.
                AppSettings.isOffline = false;
            }
        });
        return convertView;
    }
}
