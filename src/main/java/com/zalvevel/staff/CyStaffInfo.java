/*
 * Shows one staff record in an editable form, starting a new record when the staff guid extra is
 * empty, and saves it on Back after a change. onCreate wires the views, loads the shared role list
 * and then the record, and only afterwards attaches the change watchers, so filling the form is
 * not counted as an edit. Text edits, spinner touches and the pickers raise the changed flag, and
 * a successful save clears it. Taking a photo saves the record first. The camera result is then
 * stored in StaffImages, copied into the backup folder and shown by imageHandler.
 */
package com.zalvevel.staff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import app.staff.BaseStaffPopup;
import app.staff.Staff;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CyStaffInfo extends BaseStaffPopup {

    /**
     * Empty means a new record. It is filled from the StaffGuid extra in onCreate and read once by
     * loadStaff.
     */
    private String staffGuid = "";
    /**
     * Given to a new Staff as its location. An existing record keeps the location it was loaded
     * with.
     */
    private String locationGuid = "";
    private Activity activity;
    private LayoutInflater layoutInflater;

    private EditText nameEdit = null;
    private EditText codeEdit = null;
    private Spinner roleSpinner;
    private Spinner statusSpinner;
    private TextView totalText = null;

    private Dialog pickerDialog;
    private EditText dateEdit = null;

    private DatePickerDialog dateDialog = null;
    private EditText descriptionEdit = null;
    private String startDateValue = "";
    private String endDateValue = "";

    private EditText startTimeEdit = null;
    private String startTimeValue = "";

    private EditText endTimeEdit = null;
    private String endTimeValue = "";

    private EditText remarksEdit = null;

    private TimePickerDialog endTimePicker;
    private TimePickerDialog startTimePicker;

    /**
     * Unsaved-edit flag, checked by onKeyDown and by the photo click. After onCreate, any
     * programmatic setText on a watched field also raises it, including the total that
     * calculateTotalHours rewrites.
     */
    private Boolean changed = false;
    /**
     * Chooses which toast is shown after saving on Back.
     */
    private Boolean isNew = false;
    private ImageView photoView = null;
    /**
     * Set once a camera photo has been stored. It tells imageHandler to delete the camera's
     * original file once the copy is shown.
     */
    private Boolean photoChanged = false;

    /**
     * Built fresh by loadStaff and null until then, which the photo click checks.
     */
    public Staff staff = null;
    private TextView mondayHours = null;
    private TextView tuesdayHours = null;
    private TextView wednesdayHours = null;
    private TextView thursdayHours = null;
    private TextView fridayHours = null;
    private TextView saturdayHours = null;
    private TextView sundayHours = null;

    private TextView saturdayHoursLabel;
    private TextView sundayHoursLabel;

    /**
     * populateUi and saveStaff store these six edits in staff.address1, address2, city, postcode,
     * homePhone and mobile, in that order. The pairing is by position, not by name.
     */
    private EditText bankNameEdit = null;
    private EditText accountNumberEdit = null;
    private EditText bsbEdit = null;
    private EditText taxFileEdit = null;
    private EditText emailEdit = null;
    private EditText phoneEdit = null;

    /**
     * Backup folder for staff photos. imageHandler loads from here, while the camera writes under
     * getSdPath()/Staff.
     */
    private File imageDir;

    /**
     * Recomputes the weekly total in totalText from the day fields, each converted by
     * staff.timeToDecimal into a decimal string. Any parse failure is swallowed and leaves the
     * previous total on screen.
     */
    private void calculateTotalHours() {
        try {
            Logger.log("CyStaffInfo CalculateDays ");
            double weekHours;
            weekHours = Double.parseDouble(staff.timeToDecimal(mondayHours.getText().toString()));
            weekHours += Double.parseDouble(staff.timeToDecimal(tuesdayHours.getText().toString()));
            weekHours += Double.parseDouble(staff.timeToDecimal(wednesdayHours.getText().toString()));
            weekHours += Double.parseDouble(staff.timeToDecimal(thursdayHours.getText().toString()));
            weekHours += Double.parseDouble(staff.timeToDecimal(fridayHours.getText().toString()));
            // Weekend fields count only when they are shown. Otherwise their text is ignored, even
            // if it holds a value.
            if (GlobalDataStore.showSaturdaySunday) {
                weekHours += Double.parseDouble(staff.timeToDecimal(saturdayHours.getText().toString()));
                weekHours += Double.parseDouble(staff.timeToDecimal(sundayHours.getText().toString()));
            }
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so
            // decimalToTime always gets the same number format.
            totalText.setText(staff.decimalToTime(String.format(Locale.US, "%1.2f", weekHours)));
        } catch (Exception ex) {
        }
    }

    /**
     * Touching a spinner counts as an edit even if the selection stays the same. Returning false
     * lets the spinner still handle the touch and open its list.
     */
    private void installTouchListener(Spinner spinner) {
        spinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                changed = true;
                return false;
            }
        });
    }

    // Spreads the weekly total evenly over the working days; only whole quarter hours per day are accepted
    private boolean applyPickerTotal(CyNumberPicker cyNumberPicker, TextView clicked) {
        Logger.log("CyStaffInfo CalculateDays ");
        boolean procced = true;
        String theTime = "";
        // Example: a weekly total of 37:30 is 2250 minutes. With five days, 2250 / 5 = 450, a
        // multiple of 15, so each weekday gets 7:30. A total of 40:15 is 2415 minutes, and 2415 /
        // 5 = 483 leaves 3 over a multiple of 15, so nothing is written and false is returned.
        int pickerMinutes = cyNumberPicker.getHour() * 60 + cyNumberPicker.getMinute();
        if (GlobalDataStore.showSaturdaySunday) {
            // Integer division. The divisor matches the number of day fields filled below.
            pickerMinutes = pickerMinutes / 7;
        } else {
            pickerMinutes = pickerMinutes / 5;
        }
        if ((pickerMinutes % 15) != 0) procced = false;
        if (procced) {
            int hour = pickerMinutes / 60;
            pickerMinutes = pickerMinutes % 60;
            theTime = String.valueOf(hour);
            // Because of the check above, the remainder here is 0, 15, 30 or 45, so the default
            // case only formats whole hours.
            switch (pickerMinutes) {
                case 15:
                    theTime = String.valueOf(hour) + ":15";
                    break;
                case 30:
                    theTime = String.valueOf(hour) + ":30";
                    break;
                case 45:
                    theTime = String.valueOf(hour) + ":45";
                    break;
                default:
                    theTime = String.valueOf(hour) + ":00";
                    break;
            }
            // When weekends are hidden, only the five weekday fields are overwritten and Saturday
            // and Sunday keep whatever they held.
            mondayHours.setText(theTime);
            tuesdayHours.setText(theTime);
            wednesdayHours.setText(theTime);
            thursdayHours.setText(theTime);
            fridayHours.setText(theTime);
            if (GlobalDataStore.showSaturdaySunday) {
                saturdayHours.setText(theTime);
                sundayHours.setText(theTime);
            }
        }
        return procced;
    }

    /**
     * Writes the picker's hour and minute into the clicked field as H:MM. Only 15, 30 and 45 are
     * kept as minutes and anything else shows as :00. For example, 8 and 30 gives "8:30", while 8
     * and 10 gives "8:00".
     */
    private void setTimeFromPicker(CyNumberPicker picker, TextView clicked) {
        Logger.log("CyStaffInfo GetDayTime ");
        String theTime;
        int hour = picker.getHour();
        int minute = picker.getMinute();
        theTime = String.valueOf(hour);
        switch (minute) {
            case 15:
                theTime = String.valueOf(hour) + ":15";
                break;
            case 30:
                theTime = String.valueOf(hour) + ":30";
                break;
            case 45:
                theTime = String.valueOf(hour) + ":45";
                break;
            default:
                theTime = String.valueOf(hour) + ":00";
                break;
        }
        clicked.setText(theTime);
    }

    /**
     * Role rows are cached in GlobalDataStore and queried only while that cache is null, so every
     * screen shares one list ordered by Description. populateUi and saveStaff index that list by
     * spinner position, so the spinner must be filled from the same rows.
     */
    private void loadRoleItems() {
        Logger.log("CyStaffInfo LoadComboItems ");
        if (GlobalDataStore.roleRows == null) {
            GlobalDataStore.roleRows = GlobalDataStore.database.executeQuery("SELECT RoleGuid, Description, Rate FROM Ref_StaffRoles ORDER BY Description");
        }
        CommonUtils.loadSpinner(activity, roleSpinner, GlobalDataStore.roleRows, false);
        // Status spinner positions double as staffTypeId values: populateUi selects by the stored
        // id, and saveStaff stores the selected position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.staffStatusList, R.layout.spinner_layout2);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        statusSpinner.setAdapter(adapter);
    }

    /**
     * Must run after loadRoleItems, because populateUi walks the cached role rows. A new record
     * gets only its location, and the form keeps the defaults set in onCreate.
     */
    private void loadStaff() {
        Logger.log("CyStaffInfo LoadStaff ");

        // Only makes the weekend rows visible; nothing here hides them when the flag is off.
        if (GlobalDataStore.showSaturdaySunday) {

            saturdayHoursLabel.setVisibility(View.VISIBLE);
            saturdayHours.setVisibility(View.VISIBLE);
            sundayHoursLabel.setVisibility(View.VISIBLE);
            sundayHours.setVisibility(View.VISIBLE);
        }
        staff = new Staff();
        if (staffGuid.length() > 0) {
            isNew = false;
            staff.loadStaff(staffGuid);
        } else {
            isNew = true;
            staff.locationGuid = locationGuid;
        }
        if (!isNew) populateUi();

    }

    /**
     * Copies the loaded Staff into the views. It runs before the change watchers are attached in
     * onCreate, so these setText calls do not mark the form changed.
     */
    private void populateUi() {
        Logger.log("CyStaffInfo LoadUI ");

        nameEdit.setText(staff.name);
        codeEdit.setText(staff.position);
        int pos = 0;
        // Linear search for the stored role guid, ignoring case. If none matches, pos ends equal
        // to the list size and falls back to the first role. For example, with three roles and no
        // match, pos reaches 3 and is reset to 0.
        for (Row row : GlobalDataStore.roleRows) {
            if (row.getValue("RoleGuid").equalsIgnoreCase(staff.roleGuid)) break;
            pos++;
        }
        if (pos == GlobalDataStore.roleRows.size()) pos = 0;
        roleSpinner.setSelection(pos);
        // staffTypeId must hold a whole number, since Integer.valueOf throws NumberFormatException
        // on anything else.
        statusSpinner.setSelection(Integer.valueOf(staff.staffTypeId));

        descriptionEdit.setText(staff.employeeNumber);

        // A ParseException on any stored date skips the remaining date displays only. The stored
        // values, hours, contact fields, notes and the photo below still load.
        startDateValue = staff.employmentStarted;
        endDateValue = staff.employmentEnded;
        startTimeValue = staff.startTime;
        endTimeValue = staff.endTime;
        try {
            if (startDateValue.length() > 0) {
                Date startDate = DateUtils.parseDate(startDateValue);
                dateEdit.setText(DateUtils.formatDateShort(startDate, false));
            }
            if (startTimeValue.length() > 0) {
                Date startTime = DateUtils.parseDate(startTimeValue);
                // Shows the hour and a two-digit minute, so a stored 9:05 displays as "9:05", not
                // "9:5".
                startTimeEdit.setText(String.format("%d:%02d", startTime.getHours(), startTime.getMinutes()));
            }
            if (endTimeValue.length() > 0) {
                Date endTime = DateUtils.parseDate(endTimeValue);
                endTimeEdit.setText(String.format("%d:%02d", endTime.getHours(), endTime.getMinutes()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Day hours are kept as decimal strings in Staff and shown as H:MM text through
        // decimalToTime.
        mondayHours.setText(staff.decimalToTime(staff.mondayHours));
        tuesdayHours.setText(staff.decimalToTime(staff.tuesdayHours));
        wednesdayHours.setText(staff.decimalToTime(staff.wednesdayHours));
        thursdayHours.setText(staff.decimalToTime(staff.thursdayHours));
        fridayHours.setText(staff.decimalToTime(staff.fridayHours));

        if (GlobalDataStore.showSaturdaySunday) {
            saturdayHours.setText(staff.decimalToTime(staff.saturdayHours));
            sundayHours.setText(staff.decimalToTime(staff.sundayHours));
        }
        // The total is computed from the day fields just set, not read from staff.weeklyHours.
        calculateTotalHours();

        bankNameEdit.setText(staff.address1);
        accountNumberEdit.setText(staff.address2);
        bsbEdit.setText(staff.city);
        taxFileEdit.setText(staff.postcode);
        emailEdit.setText(staff.homePhone);
        phoneEdit.setText(staff.mobile);
        remarksEdit.setText(staff.notes);
        // The photo loads later through the main-thread handler queue rather than inline.
        if (staff.imageUrl.length()>0) {
            imageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Copies the form into staff and saves it. An empty name is stored as "No name". The saved
     * guid is published in alternateUserGuid, which the photo insert in onActivityResult uses as
     * StaffGuid. A failed save shows an error, keeps the form changed and returns false.
     */
    private boolean saveStaff() {
        String weekHours;
        Logger.log("CyStaffInfo SaveStaff ");
        staff.name = nameEdit.getText().toString();
        if (staff.name.length() == 0) staff.name = "No name";
        staff.position = codeEdit.getText().toString();
        int pos = roleSpinner.getSelectedItemPosition();
        // The role comes from the selected position in the cached role rows, so the spinner must
        // have been filled from that same list.
        staff.roleGuid = GlobalDataStore.roleRows.get(pos).getValue("RoleGuid");
        weekHours = totalText.getText().toString();
        // Now convert it to hour decimals
        if (weekHours == null || weekHours.length() == 0) {
            weekHours = "0:00";
        }
        // weeklyHours is taken from the displayed total, so it matches the day fields only as far
        // as calculateTotalHours or the total picker last updated that text.
        staff.weeklyHours = staff.timeToDecimal(weekHours);

        try {
            // Integer.parseInt accepts only a whole-number string. A result with a fraction
            // throws, the exception is ignored, and contractHoursPerWeek keeps its earlier value.
            staff.contractHoursPerWeek = Integer.parseInt(staff.timeToDecimal(weekHours));
        } catch (Exception ex) {
        }
        pos = statusSpinner.getSelectedItemPosition();
        staff.staffTypeId = String.valueOf(pos);
        staff.employeeNumber = descriptionEdit.getText().toString();

        staff.employmentStarted = startDateValue;
        staff.employmentEnded = endDateValue;
        staff.startTime = startTimeValue;
        staff.endTime = endTimeValue;

        staff.address1 = bankNameEdit.getText().toString();
        staff.address2 = accountNumberEdit.getText().toString();
        staff.city = bsbEdit.getText().toString();
        staff.postcode = taxFileEdit.getText().toString();
        staff.homePhone = emailEdit.getText().toString();
        staff.mobile = phoneEdit.getText().toString();

        staff.mondayHours = staff.timeToDecimal(mondayHours.getText().toString());
        staff.tuesdayHours = staff.timeToDecimal(tuesdayHours.getText().toString());
        staff.wednesdayHours = staff.timeToDecimal(wednesdayHours.getText().toString());
        staff.thursdayHours = staff.timeToDecimal(thursdayHours.getText().toString());
        staff.fridayHours = staff.timeToDecimal(fridayHours.getText().toString());
        // Hidden weekend days are saved as "0", whatever the record held before.
        if (GlobalDataStore.showSaturdaySunday) {
            staff.saturdayHours = staff.timeToDecimal(saturdayHours.getText().toString());
            staff.sundayHours = staff.timeToDecimal(sundayHours.getText().toString());
        } else {
            staff.saturdayHours = "0";
            staff.sundayHours = "0";
        }
        staff.notes = remarksEdit.getText().toString();
        // On failure, staff keeps the copied form values and changed stays true, so the next Back
        // tries the save again.
        if (!staff.save()) {
            Toast.makeText(this, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        GlobalDataStore.alternateUserGuid = staff.staffGuid;
        // Cleared only after a successful save, so later edits start a fresh change.
        changed = false;
        return true;
    }

    // Accepts minutes (15/30/45) as well as decimal quarter hours (25/50/75)
    private void readTimeIntoPicker(CyNumberPicker picker, TextView clicked) {
        try {
            int hour = 0;
            int minute = 0;
            Logger.log("CyStaffInfo SetDayTime ");
            String theTime = clicked.getText().toString();
            // Treats a dot like a colon. "7.25" becomes hour 7 and minute 25, which maps to 15,
            // while "8:45" stays 8 and 45.
            theTime = theTime.replace(".", ":");
            hour = Integer.parseInt(theTime.split(":")[0]);
            // Text with no separator, such as "8" or an empty field, throws here, and the catch
            // below leaves the picker at the values it already had.
            minute = Integer.parseInt(theTime.split(":")[1]);
            switch (minute) {
                case 15:
                case 25:
                    minute = 15;
                    break;
                case 30:
                    minute = 30;
                    break;
                case 45:
                    minute = 45;
                    break;
                case 50:
                    minute = 30;
                    break;
                case 75:
                    minute = 45;
                    break;
                default:
                    minute = 0;
                    break;
            }
            picker.setHour(hour);
            picker.setMinute(minute);
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Copies src over dst, creating dst's parent folders and the file first. FileOutputStream
     * truncates any existing dst. Both channels are closed in finally even when the transfer
     * throws, and any IOException goes to the caller.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dst).getChannel();
            // Copies into dst from position 0, asking for the full current size of src in one
            // transferFrom call.
            out.transferFrom(in, 0, in.size());
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Bound to the main looper so it can update photoView when populateUi or onActivityResult
     * sends a message. The message content is ignored, and each message reloads the current
     * staff.imageUrl.
     */
    final Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyStaffInfo handlerUpdateImage ");
            // Clears the previous image and background before loading, so an empty imageUrl leaves
            // the view blank.
            photoView.setImageBitmap(null);
            photoView.setBackgroundResource(0);
            if (staff.imageUrl.length() > 0) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                File imgFile = new File(imageDir, staff.imageUrl);
                // Loads the backup copy in imageDir. The signature includes the file's
                // last-modified time, so a rewritten file with the same name is not served from
                // Glide's cache.
                Glide.
                        with(getApplicationContext()).
                        load(imgFile).
                        apply(new com.bumptech.glide.request.RequestOptions().
                                signature(new com.bumptech.glide.signature.MediaStoreSignature("", imgFile.lastModified(), 1)).
                                placeholder(R.drawable.ic_person_placeholder).
                                error(R.drawable.ic_photo_camera_grey_400_48dp)).
                        into(photoView);
                // After a new photo, the copy in imageDir is what gets shown, so the camera's
                // original under getSdPath()/Staff is deleted. photoChanged stays true, so each
                // later message deletes by the same photoGuid again.
                if (photoChanged) GlobalDataStore.deleteFile(GlobalDataStore.getSdPath() + "/Staff/" + GlobalDataStore.photoGuid + ".png");
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyStaffInfo onActivityResult " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        // Request code 7 is the camera intent started from the photo click. Only a result of
        // RESULT_OK is handled, so a cancelled capture changes nothing here.
        if ((requestCode == 7) && (resultCode == Activity.RESULT_OK)) {
            try {
                // imageUrl is set before the insert. If the insert throws, the in-memory record
                // still names the new file while the copy below is skipped.
                staff.imageUrl = GlobalDataStore.photoGuid + ".png";
                photoChanged = true;
                // The photo guid fills both StaffImageGuid and Rec_Id, and the same file name goes
                // into Data and MediaFileName. StaffGuid comes from alternateUserGuid, which the
                // photo click set from the saved staff.
                String sql = "INSERT INTO StaffImages (StaffImageGuid, Rec_Id, Rec_Status, StaffGuid, Type, Data, MediaFileName, ModifiedOn) VALUES(" +
                        "'" + GlobalDataStore.photoGuid + "', " +
                        "'" + GlobalDataStore.photoGuid + "', " +
                        "'" + "3" + "', " +
                        "'" + GlobalDataStore.alternateUserGuid + "', " +
                        "'" + "0" + "', " +  // Type
                        "'" + GlobalDataStore.photoGuid + ".png" + "', " +
                        "'" + GlobalDataStore.photoGuid + ".png" + "', " +
                        "'" + DateUtils.getNowIso() + "' )";
                GlobalDataStore.database.executeNonQuery(sql);
                // The source is the path the camera was told to write to. The destination is the
                // backup folder that imageHandler reads from.
                File src = new File(GlobalDataStore.getSdPath() + "/Staff/" + GlobalDataStore.photoGuid + ".png" );
                File dst = new File(imageDir, staff.imageUrl );
                copyFile(src, dst);
                imageHandler.sendEmptyMessage(0);
            } catch (CypDatabase.DatabaseException e) {
                Log.v("ZalvevelSQM", "Add Staff image - " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A 999 result from any child screen is passed up, and this screen finishes too.
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    /**
     * Shared by every watched field. Only onTextChanged does anything, and it fires for
     * programmatic setText as well as typing.
     */
    TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            changed = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Keeps today's date from getNowIso and replaces only the hour and minute, so the stored ISO
     * value carries the date on which the time was picked. The display uses the picked numbers
     * directly; for example, 7 and 5 shows "7:05".
     */
    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                Logger.log("CyStaffInfo mTimeStartSetListener ");
                Date date = DateUtils.parseDate(DateUtils.getNowIso());
                date.setHours(hour);
                date.setMinutes(minute);
                startTimeValue = DateUtils.formatIso(date);
                String displayString = String.format("%d:%02d", hour, minute);
                startTimeEdit.setText(displayString);
                changed = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Works like startTimeSetListener but fills endTimeValue and endTimeEdit.
     */
    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                Logger.log("CyStaffInfo mTimeEndSetListener ");
                Date date = DateUtils.parseDate(DateUtils.getNowIso());
                date.setHours(hour);
                date.setMinutes(minute);
                endTimeValue = DateUtils.formatIso(date);
                String displayString = String.format("%d:%02d", hour, minute);
                endTimeEdit.setText(displayString);
                changed = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only the employment start date is set here. endDateValue is saved as loaded and is not
     * edited on this screen.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                Logger.log("CyStaffInfo mDateSetListenerEmpStarted ");
                Calendar cal = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it is copied unchanged. The
                // time of day stays the current time from getInstance.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = cal.getTime();
                startDateValue = DateUtils.formatIso(date);
                String shortDate = DateUtils.formatDateShort(date, false);
                dateEdit.setText(shortDate);
                changed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyStaffInfo onCreate ");

        setContentView(R.layout.cy_activity_staff_info);
        activity = this;
        layoutInflater = LayoutInflater.from(this);
        // Set again in onActivityResult whenever control returns to this screen.
        GlobalDataStore.currentActivity2 = this;
        photoChanged = false;
        // Must be set before loadStaff, because populateUi can queue an image load that reads from
        // this folder.
        imageDir = new File(GlobalDataStore.backupPath + "/Staff/");

        // Shared touch listener for the text fields. They start with touch focus off, and a touch
        // turns it on only when editStaffOnTablet is true. Returning false keeps the normal touch
        // handling.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(GlobalDataStore.editStaffOnTablet);
                return false;
            }
        };


        photoView = (ImageView) findViewById(R.id.imgStaffImage);
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.log("CyStaffInfo onCreate imgStaffImage " +
                        GlobalDataStore.editStaffOnTablet + " / " + String.valueOf(changed));

                // Taking a photo needs edit permission, a loaded record and no existing photo, so
                // a staff member who already has a photo cannot replace it here.
                if (!GlobalDataStore.editStaffOnTablet) return;

                if ((staff == null) || (staff.imageUrl.length() > 0)) return;

                // A name is required so the record can be saved before the photo is linked to it.
                if (nameEdit.getText().toString().length() > 0) {
                    // Saves first when there are unsaved edits, which gives a new record its guid.
                    // A failed save cancels the photo.
                    if (changed && !saveStaff()) return;
                    GlobalDataStore.alternateUserGuid = staff.staffGuid;
                    // A fresh guid names the camera file and later the StaffImages row.
                    // onActivityResult reads it back from GlobalDataStore.
                    GlobalDataStore.photoGuid = UUID.randomUUID().toString();
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= 24) {
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(activity,
                                activity.getApplicationContext().getPackageName() + ".provider",
                                new File(GlobalDataStore.getSdPath() + "/Staff/" + GlobalDataStore.photoGuid + ".png")));
                    } else {
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile( new File(GlobalDataStore.getSdPath() + "/Staff/" + GlobalDataStore.photoGuid + ".png")));
                    }
                    activity.startActivityForResult(cameraIntent, 7);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.title_no_employee_name);
                    builder.setMessage(R.string.msg_no_employee_name);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    builder.show();
                }
            }
        });

        nameEdit = (EditText) findViewById(R.id.editStaffName);
        nameEdit.setFocusableInTouchMode( false );
        nameEdit.setOnTouchListener(listener);

        codeEdit = (EditText) findViewById(R.id.editStaffCode);
        codeEdit.setFocusableInTouchMode( false );
        codeEdit.setOnTouchListener(listener);

        roleSpinner = (Spinner) findViewById(R.id.editStaffRole);
        statusSpinner = (Spinner) findViewById(R.id.editStaffStatus);

        totalText = (TextView) findViewById(R.id.txtTotalHours);

        descriptionEdit = (EditText) findViewById(R.id.editStaffDescription);
        descriptionEdit.setFocusableInTouchMode( false );
        descriptionEdit.setOnTouchListener(listener);

        dateEdit = (EditText) findViewById(R.id.editEmpStartDate);
        dateEdit.setFocusableInTouchMode( false );

        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // New records default to today. populateUi replaces this with the stored start date for
        // existing records, and the date click uses it to preset the dialog.
        startDateValue = DateUtils.getNowIso();
        dateDialog = new DatePickerDialog(activity, dateSetListener,
                mYear, mMonth, mDay);

        dateEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!GlobalDataStore.editStaffOnTablet) return;
                try {
                    Date date = DateUtils.parseDate(startDateValue);
                    // Date.getYear counts from 1900, hence the offset. getMonth is zero-based like
                    // the dialog's month.
                    dateDialog.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dateDialog.show();
            }
        });

        startTimeEdit = (EditText) findViewById(R.id.editEmpTimeIn);
        startTimeEdit.setFocusableInTouchMode( false );
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
                                             public void onClick(View view) {
                                                 if (!GlobalDataStore.editStaffOnTablet) return;
                                                 try {
                                                     // If parsing throws ParseException, for example on
                                                     // an empty value, the dialog opens at the time it
                                                     // was created with, which is the moment onCreate
                                                     // ran.
                                                     Date date = DateUtils.parseDate(startTimeValue);
                                                     startTimePicker.updateTime(date.getHours(), date.getMinutes());
                                                 } catch (ParseException e) {
                                                     e.printStackTrace();
                                                 }
                                                 startTimePicker.show();
                                             }
                                         }
        );
        endTimeEdit = (EditText) findViewById(R.id.editEmpTimeOut);
        endTimeEdit.setFocusableInTouchMode( false );
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View view) {
                                               if (!GlobalDataStore.editStaffOnTablet) return;
                                               try {
                                                   Date date = DateUtils.parseDate(endTimeValue);
                                                   endTimePicker.updateTime(date.getHours(), date.getMinutes());
                                               } catch (ParseException e) {
                                                   e.printStackTrace();
                                               }
                                               endTimePicker.show();
                                           }
                                       }
        );

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Both time dialogs use 24-hour mode and start at the current time. They exist before any
        // field can be clicked, because clicks are handled only after onCreate returns.
        endTimePicker = new TimePickerDialog(activity, endTimeSetListener, hour, minute, true);
        startTimePicker = new TimePickerDialog(activity, startTimeSetListener, hour, minute, true);

        remarksEdit = (EditText) findViewById(R.id.editStaffNotes);
        remarksEdit.setFocusableInTouchMode( false );
        remarksEdit.setOnTouchListener(listener);

        mondayHours = (TextView) findViewById(R.id.textMonHours);
        // One click handler serves the seven day fields and the total. A tag of "Total" on the
        // clicked view switches the title, the limit and the Ok action. Each click inflates a new
        // popup and replaces pickerDialog.
        View.OnClickListener clickDate = new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (!GlobalDataStore.editStaffOnTablet) return;
                final TextView clicked = (TextView) clickedView;
                View pickerLayout = layoutInflater.inflate(R.layout.cy_popup_noday_staff, null);
                final CyNumberPicker cyNumberPicker = (CyNumberPicker) pickerLayout.findViewById(R.id.cyTimePicker);
                final Button btnOk = (Button) pickerLayout.findViewById(R.id.btnTSF_Ok);
                final Button btnCancel = (Button) pickerLayout.findViewById(R.id.btnTSF_Cancel);
                final Button btnRemove = (Button) pickerLayout.findViewById(R.id.btnTSF_Remove);
                btnRemove.setVisibility(View.GONE);
                pickerDialog = new Dialog(activity);
                pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView title = (TextView) pickerLayout.findViewById(R.id.txtTSF_Title);
                // Only totalText is given a tag, so every day field takes the per-day branch.
                String tag = (String) clicked.getTag();
                if ((tag != null) && (tag.equals("Total")))
                    title.setText(R.string.moc_week_hours);
                else
                    title.setText(R.string.moc_day_hours);
                cyNumberPicker.setLength("2,2");
                cyNumberPicker.setHeader("");
                pickerDialog.setContentView(pickerLayout);
                cyNumberPicker.setType(true);
                cyNumberPicker.setTimeEntry(true);

                // Presets the picker from the field's current text. If the text cannot be read,
                // the picker keeps its own defaults.
                readTimeIntoPicker(cyNumberPicker, clicked);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        cyNumberPicker.clearFocus();
                        int pickerMinutes = cyNumberPicker.getHour() * 60 + cyNumberPicker.getMinute();
                        // A day is limited to 12 hours. The total is limited to 12 hours times the
                        // number of shown days: 84 with weekends and 60 without. Example: 13:00 on
                        // a day is 780 minutes, above 720, so the alert reports 12 and the popup
                        // stays open.
                        int popLimit = 60 * 12;
                        if ((tag != null) && (tag.equals("Total"))) {
                            if (GlobalDataStore.showSaturdaySunday) {
                                popLimit = 84 * 60;
                            } else {
                                popLimit = 60 * 60;
                            }
                        }
                        if (pickerMinutes > popLimit) {
                            String msg = getString(R.string.moc_maximum_minutes) + " " +
                                    (popLimit / 60);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.moc_maximum_time);
                            builder.setMessage(msg);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                            builder.show();
                        } else {
                            if ((tag != null) && (tag.equals("Total"))) {
                                // On success, the days are filled first and then the total field
                                // shows the picked value itself; calculateTotalHours is not
                                // called. On failure, the popup stays open with an alert whose
                                // text depends on the day count.
                                if (applyPickerTotal(cyNumberPicker, clicked)) {
                                    changed = true;
                                    setTimeFromPicker(cyNumberPicker, clicked);
                                    pickerDialog.cancel();
                                }  else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.moc_increment_failed);
                                    if (GlobalDataStore.showSaturdaySunday) {
                                        builder.setMessage(R.string.moc_increment_message7);
                                    } else {
                                        builder.setMessage(R.string.moc_increment_message5);
                                    }
                                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });
                                    builder.show();
                                }
                            } else {
                                changed = true;
                                // After one day changes, the total is recomputed from all the
                                // shown days.
                                setTimeFromPicker(cyNumberPicker, clicked);
                                calculateTotalHours();

                                pickerDialog.cancel();
                            }
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pickerDialog.cancel();
                    }
                });

                pickerDialog.show();
            }
        };

        // The tag must be set before any click, because clickDate reads it to tell the total apart
        // from the day fields.
        totalText.setTag("Total");
        totalText.setOnClickListener(clickDate);
        mondayHours.setOnClickListener(clickDate);
        tuesdayHours = (TextView) findViewById(R.id.textTueHours);
        tuesdayHours.setOnClickListener(clickDate);
        wednesdayHours = (TextView) findViewById(R.id.textWedHours);
        wednesdayHours.setOnClickListener(clickDate);
        thursdayHours = (TextView) findViewById(R.id.textThuHours);
        thursdayHours.setOnClickListener(clickDate);
        fridayHours = (TextView) findViewById(R.id.textFriHours);
        fridayHours.setOnClickListener(clickDate);

        saturdayHoursLabel = (TextView) findViewById(R.id.moc_SatHoursLabel);
        saturdayHours = (TextView) findViewById(R.id.textSatHours);
        saturdayHours.setOnClickListener(clickDate);
        sundayHoursLabel = (TextView) findViewById(R.id.moc_SunHoursLabel);
        sundayHours = (TextView) findViewById(R.id.textSunHours);
        sundayHours.setOnClickListener(clickDate);

        bankNameEdit = (EditText) findViewById(R.id.eTxtStaffBank);
        bankNameEdit.setFocusableInTouchMode( false );
        bankNameEdit.setOnTouchListener(listener);

        accountNumberEdit = (EditText) findViewById(R.id.eTxtStaffAccount);
        accountNumberEdit.setFocusableInTouchMode( false );
        accountNumberEdit.setOnTouchListener(listener);

        bsbEdit = (EditText) findViewById(R.id.eTxtStaffBSB);
        bsbEdit.setFocusableInTouchMode( false );
        bsbEdit.setOnTouchListener(listener);

        taxFileEdit = (EditText) findViewById(R.id.eTxtStaffTaxFile);
        // Tax file input is forced to upper case and limited to 10 characters, whether typed or
        // pasted.
        taxFileEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(10)});
        taxFileEdit.setFocusableInTouchMode( false );
        taxFileEdit.setOnTouchListener(listener);

        emailEdit = (EditText) findViewById(R.id.eTxtStaffEmail);
        emailEdit.setFocusableInTouchMode( false );
        emailEdit.setOnTouchListener(listener);

        phoneEdit = (EditText) findViewById(R.id.eTxtStaffMobile);
        phoneEdit.setFocusableInTouchMode( false );
        phoneEdit.setOnTouchListener(listener);

        // StaffGuid selects the record to load. An empty string starts a new record with
        // LocationGuid.
        Bundle extras = getIntent().getExtras();
        staffGuid = extras.getString("StaffGuid");
        locationGuid = extras.getString("LocationGuid");

        // Roles must load first, because loadStaff may call populateUi, which indexes the role
        // list.
        loadRoleItems();
        loadStaff();              // Update staff class

        // Spinner touch listeners are added after loading, and both spinners are disabled in
        // read-only mode.
        installTouchListener(roleSpinner);
        installTouchListener(statusSpinner);
        roleSpinner.setEnabled(GlobalDataStore.editStaffOnTablet);
        statusSpinner.setEnabled(GlobalDataStore.editStaffOnTablet);

        // Watchers are attached only after the form has been filled, so the loaded values do not
        // mark it changed.
        nameEdit.addTextChangedListener(changeWatcher);
        codeEdit.addTextChangedListener(changeWatcher);
        bankNameEdit.addTextChangedListener(changeWatcher);
        accountNumberEdit.addTextChangedListener(changeWatcher);
        bsbEdit.addTextChangedListener(changeWatcher);
        taxFileEdit.addTextChangedListener(changeWatcher);
        emailEdit.addTextChangedListener(changeWatcher);
        phoneEdit.addTextChangedListener(changeWatcher);
        setTitle(GlobalDataStore.locationAddress + getString(R.string.title_activity_staff_detail));

        remarksEdit.addTextChangedListener(changeWatcher);
        descriptionEdit.addTextChangedListener(changeWatcher);
        totalText.addTextChangedListener(changeWatcher);
        // Reset last, so nothing done during setup counts as an edit.
        changed = false;
    }

    /**
     * Back with pendingCount at 999 returns 999 without saving. Otherwise a changed form is saved
     * and result 13 is set. The key is always consumed, and the screen finishes unless the save
     * failed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyStaffInfo onKeyDown ");

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            } else {
                if (changed) {
                    // saveStaff has already shown its error toast. Returning here keeps the screen
                    // open with the changes intact.
                    if (!saveStaff()) return true;
                    if (isNew) {
                        Toast.makeText(this, R.string.msg_employee_added, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.msg_employee_changed, Toast.LENGTH_SHORT).show();
                    }
                    // An unchanged form finishes without any result being set here.
                    setResult(13);
                }
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
