/*
 * Records staff check-in and check-out in the StaffTimeSheet table, and reads and writes NDEF
 * messages on NFC tags. readNdefText and isNfcRecord extract and test tag text; checkInOut takes a
 * staff guid, finds today's timesheet for that staff member at the current location and hands the
 * decided action to saveTimesheet. Database work goes through GlobalDataStore.database, and
 * messages appear as toasts on GlobalDataStore.currentActivity2. writeTag stands apart from the
 * timesheet path.
 */
package app.util2;

import android.content.ContentValues;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.zalvevel.common.GlobalDataStore;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public abstract class NfcTimesheetHelper {

    /**
     * Inserts a new timesheet row when timesheetGuid is empty, otherwise updates the existing row;
     * any failure inside is logged and swallowed, so callers cannot tell whether the write
     * happened. startTime is read only when updating with checkIn false.
     */
    private static void saveTimesheet(String staffGuid, String timesheetGuid, int recStatus, boolean checkIn, String startTime, String contractedHrs) {
        String nowDateTime = DateUtils.getNowIso();
        CommonUtils.normalizeType(recStatus);
        ContentValues values = new ContentValues();
        int hoursWorked;

        try {
            values.put("StaffGuid", staffGuid);
            // LocationGuid is read from GlobalDataStore.currentLocationGuid, which checkInOut loads from
            // Users before calling here.
            values.put("LocationGuid", GlobalDataStore.currentLocationGuid);
            values.put("ModifiedOn", DateUtils.getNowIso());
            values.put("UpdatedOn", nowDateTime);

            Date dt = DateUtils.truncateToDay(new Date());

            if (checkIn == true)
                values.put("StartTime", nowDateTime);
            else
                values.put("EndTime", nowDateTime);

                // The new row gets one fresh UUID as both TimeSheetGuid and Rec_Id, Rec_Status 3,
                // Mode 1, and dt formatted into CreatedFor, whose leading date part checkInOut
                // matches against today.
                if (timesheetGuid.length() == 0) {

                String timesheetId = UUID.randomUUID().toString();
                values.put("TimeSheetGuid", timesheetId);
                values.put("Rec_Id", timesheetId);

                values.put("Rec_Status", "3");
                values.put("CreatedOn", nowDateTime);
                values.put("Mode", "1");

                values.put("AddedByName", GlobalDataStore.userFullName);
                values.put("CreatedFor", DateUtils.formatIsoTimezone(dt));

                values.put("Week", DateUtils.getCurrentWeekOfYear());
                values.put("Month", DateUtils.getCurrentMonth());
                values.put("Year", DateUtils.getCurrentYear());

                // HoursWorked starts at 0, is replaced by the contracted hours in minutes (for
                // example "7.5" gives 450), and goes back to 0 when populateHoursFromAttendance is
                // set. An unparsable or null contractedHrs keeps 0 and omits ContractHoursPerDay.
                hoursWorked = 0;
                values.put("HoursWorked", Integer.toString(hoursWorked));

                try {
                    Double contractedHoursPerDay = Double.parseDouble(contractedHrs) * 60;
                    values.put("ContractHoursPerDay", (int) (double) contractedHoursPerDay);
                    values.put("HoursWorked", (int) (double) contractedHoursPerDay);
                } catch (Exception error) {
                }

                if (GlobalDataStore.populateHoursFromAttendance == true)
                    values.put("HoursWorked", "0");

                GlobalDataStore.database.database.insertOrThrow("StaffTimeSheet", null, values);

            } else {

                // Example: a start at 8:07 and a check-out at 16:00 give 473 minutes, rounded to
                // 480; the value is stored only when populateHoursFromAttendance is set, and a
                // parse failure counts as 0.
                if (checkIn == false) {
                    try {
                        Date start = DateUtils.parseDate(startTime);
                        Date end = DateUtils.parseDate(nowDateTime);
                        hoursWorked = (int) ((end.getTime() - start.getTime()) / 60000);
                    } catch (Exception error) {
                        hoursWorked = 0;
                    }

                    hoursWorked = roundMinutes(hoursWorked);

                    if (GlobalDataStore.populateHoursFromAttendance == true)
                        values.put("HoursWorked", String.valueOf(hoursWorked));
                }

                // DataDirty is set on every update, for check-in and check-out alike.
                values.put("DataDirty", "1");

                GlobalDataStore.database.database.update("StaffTimeSheet", values, "TimeSheetGuid = ?", new String[]{timesheetGuid});

                // Turns Rec_Status -1 into 4 and keeps any other status; a failure here is
                // ignored, and the update above has already been applied by then.
                String query = "UPDATE StaffTimeSheet SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TimeSheetGuid = '" + timesheetGuid.replace("'", "''") + "'";

                try {
                    GlobalDataStore.database.execute(query);
                } catch (Exception error) {
                }
            }
            GlobalDataStore.debugEnabled = true;
        } catch (Exception error) {
            Log.v("AppLog", "Save Timesheet (Attendance) - " + error.getMessage());
        }
    }

    // Rounds the minutes past the hour to the nearest quarter hour
    private static int roundMinutes(int minutes) {
        if (minutes == 0)
            return 0;
        int hours = minutes / 60;
        int remainingMinutes = (minutes % 60);
        // Example: 130 minutes is 2 hours and 10; 10 / 15 = 0.67 rounds to 1, giving 120 + 15 =
        // 135. A remainder of 53 rounds up to a full 60.
        double r = Math.round(remainingMinutes / (double) 15);
        return hours * 60 + (int) (r * 15);
    }

    /**
     * True only when the text before the first ':' is exactly "ZalvevelNFCrec". Text without ':' is
     * compared whole, and null text gives false.
     */
    public static boolean isNfcRecord(String text) {
        boolean result = false;

        try {
            String[] split = text.split(":");
            result = split[0].equals("ZalvevelNFCrec");
        } catch (Exception error) {
        }

        return result;
    }

    /**
     * Returns true whenever a staff row is found, even when nothing is saved, and false when none
     * is found or any step throws.
     */
    public static boolean checkInOut(String staffGuid, String staffName) {

        String nowDateTime = DateUtils.getNowIso();
        String currentDate = nowDateTime.substring(0,10);
        boolean result = false;

        try {
            ArrayList users = GlobalDataStore.database.query("SELECT LocationGuid FROM Users LIMIT 1");

            // With no Users row, currentLocationGuid keeps whatever value it already had.
            if (users.isEmpty() == false)
                GlobalDataStore.currentLocationGuid = ((Row) users.get(0)).getValue("LocationGuid");

            // The returned text is placed in the SELECT as a column name and read back as
            // ContractedHrsForToday, so it must match a column of the joined tables.
            String dayOfWeek = DateUtils.getDayAbbrev();

            // The inner join keeps the staff member only if an assignment at currentLocationGuid
            // covers today, started on or before it and not yet ended; the left join attaches
            // today's timesheet at that location when one exists and leaves its columns null
            // otherwise. Staff with Rec_Status 5 are excluded.
            String query = "SELECT Staff.StaffGuid, Staff.Name, Staff.PinCode, StaffTimeSheet.StartTime, " +
                    dayOfWeek + " AS ContractedHrsForToday, " +
                    "StaffTimeSheet.EndTime, StaffTimeSheet.TimeSheetGuid, StaffTimeSheet.Rec_Status " +
                    "FROM Staff " +
                    "INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid AND StaffLocationTrace.LocationGuid = '" +
                    GlobalDataStore.currentLocationGuid + "' AND SUBSTR(DurationStart,0,11) <= '" +
                    currentDate + "' AND (DurationEnd IS NULL OR SUBSTR(DurationEnd,0,11) >= '" +
                    currentDate + "')" +
                    "LEFT OUTER JOIN StaffTimeSheet ON StaffTimeSheet.StaffGuid = Staff.StaffGuid AND StaffTimeSheet.LocationGuid = '" +
                    GlobalDataStore.currentLocationGuid + "' AND SUBSTR(StaffTimeSheet.CreatedFor,0,11) = '" +
                    currentDate + "' " +
                    "WHERE Staff.Rec_Status <> '5' AND Staff.StaffGuid = '" +
                    String.valueOf(staffGuid).replace("'", "''") + "' ORDER BY LOWER(Staff.Name)";

            ArrayList staffs = GlobalDataStore.database.query(query);

            if (staffs.isEmpty() == false) {
                Row currentStaff = (Row) staffs.get(0);

                String timesheetGuid = currentStaff.getValue("TimeSheetGuid");

                // Four outcomes: no timesheet today creates one as a check-in; a timesheet without
                // StartTime is updated as a check-in; an open timesheet is closed as a check-out
                // once at least 15 minutes have passed; a timesheet with both StartTime and
                // EndTime is left untouched.
                if (timesheetGuid != null && timesheetGuid.length() != 0) {
                    if (currentStaff.getValue("StartTime") != null && currentStaff.getValue("StartTime").length() != 0) {
                        if (currentStaff.getValue("EndTime") == null || currentStaff.getValue("EndTime").length() == 0) {
                            int minutes;

                            try {
                                Date start = DateUtils.parseDate(currentStaff.getValue("StartTime"));
                                Date end = DateUtils.parseDate(DateUtils.getNowIso());

                                minutes = (int) ((end.getTime() - start.getTime()) / 60000);
                            } catch (Exception error) {
                                minutes = 0;
                            }

                            // Example: a start at 9:00 and a tap at 9:10 give 10 minutes, so a
                            // toast refuses the check-out; a start time that fails to parse counts
                            // as 0 minutes and is refused the same way.
                            if (minutes >= 15) {
                                // A Rec_Status that is not an integer throws here, and checkInOut
                                // then returns false.
                                NfcTimesheetHelper.saveTimesheet(staffGuid, timesheetGuid, Integer.parseInt(currentStaff.getValue("Rec_Status")),
                                        false, currentStaff.getValue("StartTime"), currentStaff.getValue("ContractedHrsForToday"));
                            } else
                                Toast.makeText(GlobalDataStore.currentActivity2, "You can't checkout so soon", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        NfcTimesheetHelper.saveTimesheet(staffGuid, timesheetGuid, Integer.parseInt(currentStaff.getValue("Rec_Status")),
                                                        true, DateUtils.getNowIso(), currentStaff.getValue("ContractedHrsForToday"));
                    }
                    Log.v("AppLog", "Check Out");

                } else {
                    Log.v("AppLog", "Check In");
                    NfcTimesheetHelper.saveTimesheet(staffGuid, "", 3, true, DateUtils.getNowIso(), currentStaff.getValue("ContractedHrsForToday"));
                }
                result = true;
            }
        } catch (Exception error) {
            Log.v("AppLog", "NFCStaffCheckInCheckOut() - " + error.getMessage());
            return false;
        }
        return result;
    }


    /**
     * Decodes each record as an NDEF text record, always as UTF-8, but returns only the last one's
     * text, or an empty string with no messages. Example: payload bytes 0x02, 'e', 'n', 'H', 'i'
     * give language length 2, text length 5 - 2 - 1 = 2 and the text "Hi". A record with an empty
     * payload, like the placeholder from getNdefMessages, throws and the text decoded so far is
     * returned.
     */
    public static String readNdefText(Intent intent) {
        NdefMessage[] rawMsgs = getNdefMessages(intent);
        String result = "";

        if (rawMsgs == null)
            return "";
        try {
            for (int i = 0; i < rawMsgs.length; i++) {
                for (int j = 0; j < rawMsgs[i].getRecords().length; j++) {
                    NdefRecord record = rawMsgs[i].getRecords()[j];
                    byte[] payload = record.getPayload();
                    // Skips the status byte and the language code of the text record
                    int languageCodeLength = payload[0] & 0x3f;
                    int textLength = payload.length - languageCodeLength - 1;
                    result = new String(payload, languageCodeLength + 1, textLength, Charset.forName("UTF-8"));
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null for any action other than tag or NDEF discovered. With no NDEF messages in the
     * intent it returns one message holding a single empty record of unknown type, so a discovered
     * tag always yields a non-null array.
     */
    public static NdefMessage[] getNdefMessages(Intent intent) {
        String action = intent.getAction();
        NdefMessage[] msgs = null;

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];

                for (int i = 0; i < rawMsgs.length; i++)
                    msgs[i] = (NdefMessage) rawMsgs[i];
            } else {
                // Unknown tag type
                byte[] empty = new byte[0];
                byte[] id = new byte[0];
                byte[] payload = new byte[0];

                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty,
                        id, payload);
                NdefMessage msg = new NdefMessage(new NdefRecord[]{record});

                msgs = new NdefMessage[]{msg};
            }
        }
        return msgs;
    }

    /**
     * Writes to a tag that already supports NDEF after checking that it is writable and large
     * enough, or else formats a formatable tag with the message. Every outcome shows a toast, and
     * true comes only after a successful write or format. Example: a 137-byte tag and a 200-byte
     * message fail the size check.
     */
    public static boolean writeTag(NdefMessage message, Tag tag) {
        int size = message.toByteArray().length;

        try {
            Ndef ndef = Ndef.get(tag);

            if (ndef != null) {
                ndef.connect();

                if (!ndef.isWritable()) {
                    ndef.close();
                    Toast.makeText(GlobalDataStore.currentActivity2, "Tag is read-only.", Toast.LENGTH_SHORT).show();

                    return false;
                }

                if (ndef.getMaxSize() < size) {
                    Toast.makeText(GlobalDataStore.currentActivity2,
                            "The data cannot written to tag, Tag capacity is " +
                                    ndef.getMaxSize() + " bytes, message is " + size
                                    + " bytes." , Toast.LENGTH_SHORT).show();
                    ndef.close();
                    return false;
                }

                try {
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }

                Toast.makeText(GlobalDataStore.currentActivity2, "Message is written tag.", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                NdefFormatable format = NdefFormatable.get(tag);

                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        format.close();
                        Toast.makeText(GlobalDataStore.currentActivity2, "The data is written to the tag ", Toast.LENGTH_SHORT).show();
                        return true;
                    } catch (IOException e) {
                        try {
                            format.close();
                        } catch (IOException ignored) {
                        }
                        Toast.makeText(GlobalDataStore.currentActivity2, "Failed to format tag", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    Toast.makeText(GlobalDataStore.currentActivity2, "NDEF is not supported", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } catch (Exception error) {
            Toast.makeText(GlobalDataStore.currentActivity2, "Write opreation is failed", Toast.LENGTH_SHORT).show();
        }

        return false;
    }
}
