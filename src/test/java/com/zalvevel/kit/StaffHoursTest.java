/*
 * Exercises the staff hours screens under Robolectric, on a CypDatabase that setUp seeds with two
 * staff members, one role and two absence types. Ann has PIN 4321 and 450 minutes on each day; Bob
 * has no PIN, and his time at loc-1 has ended. Roster tests tap Ann's column for today on
 * CyKitStaffMain, answer the PIN and hours dialogs by clicking their buttons through press, and
 * read StaffTimeSheet through sheets. Attendance tests go from CyKitAttendanceList to
 * CyKitClockInOut, and the report tests open CyKitStaffReport from a staff report list or from the
 * task menu. GlobalDataStore flags are static and shared, so setUp resets them before each test.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.list2.StaffRoster;
import app.util2.DateUtils;
import app.util2.Row;

/**
 * Staff hours as the kitchen tiles open them: the week's roster with hours entered behind the staff
 * member's PIN, changed hours with an absence reason, and clocking in and out from the attendance list.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffHoursTest {
    /**
     * Holds only the date part of now, taken once when the class loads; tests build today's rows
     * from it and compare CreatedFor and EndTime against it.
     */
    private static final String TODAY = DateUtils.getNowIso().substring(0, 10);

    @Before
    public void setUp() {
        // A new database object is made for each test, and screens and queries reach it through
        // this static field.
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        GlobalDataStore.currentLocationGuid = "loc-1";
        GlobalDataStore.userGuid = "user-1";
        GlobalDataStore.userFullName = "Cook One";
        // staffPinInAttendance is on because the attendance tests enter Ann's four-digit PIN after
        // tapping her row.
        GlobalDataStore.staffPinInAttendance = true;
        GlobalDataStore.staffPinLength = 4;
        // The overtime PIN and hours taken from attendance start off; the one test that needs each
        // switches it on.
        GlobalDataStore.staffOvertimePin = false;
        GlobalDataStore.populateHoursFromAttendance = false;
        GlobalDataStore.allowNonProductiveHours = false;
        GlobalDataStore.enableStaffExtraHours = false;
        GlobalDataStore.mobileStaffContractHours = false;
        GlobalDataStore.pinChangeAllowed = false;
        GlobalDataStore.closePeriodDate = null;
        GlobalDataStore.isOffline = false;
        GlobalDataStore.pendingCount = 0;
        GlobalDataStore.showSaturdaySunday = false;
        // Both staff rows carry 450 minutes (7:30) in every day column. Ann's StaffLocationTrace
        // has no end, while Bob's has one, which locks his days. Ref_AbsentType gives id 7 Sick
        // (SubtypeId 0) and id 8 Overtime (SubtypeId 1).
        KitTables.create(
                "CREATE TABLE Staff (StaffGuid TEXT, Name TEXT, EmployeeNumber TEXT, PinCode TEXT, PayPerHour TEXT, StaffTypeId TEXT, Rec_Status TEXT, Mo TEXT, Tu TEXT, We TEXT, Th TEXT, Fr TEXT, Sa TEXT, Su TEXT)",
                "CREATE TABLE StaffImages (StaffGuid TEXT, Type INT, Data TEXT)",
                "CREATE TABLE StaffTraining (StaffGuid TEXT, Rec_Status TEXT)",
                "CREATE TABLE Lnk_StaffRoles (StaffGuid TEXT, RoleGuid TEXT)",
                "CREATE TABLE Ref_StaffRoles (RoleGuid TEXT, Description TEXT, Rate TEXT, RoleCode TEXT, Void TEXT)",
                "CREATE TABLE StaffLocationTrace (StaffGuid TEXT, LocationGuid TEXT, DurationStart TEXT, DurationEnd TEXT)",
                "CREATE TABLE Lnk_StaffLocationExtraHours (StaffGuid TEXT, LocationGuid TEXT, Hours TEXT, Rec_Id TEXT, ModifiedOn TEXT, Rec_Status TEXT)",
                "CREATE TABLE StaffTimeSheet (TimeSheetGuid TEXT, Rec_Id TEXT, StaffGuid TEXT, LocationGuid TEXT, StartTime TEXT, EndTime TEXT, CreatedFor TEXT, CreatedOn TEXT, ModifiedOn TEXT, UpdatedOn TEXT, Mode TEXT, AddedByName TEXT, Week INTEGER, Month INTEGER, Year INTEGER, HoursWorked TEXT, HoursOffSick TEXT, HoursHoliday TEXT, AbsentTypeId TEXT, AbsentNote TEXT, ContractHoursPerDay TEXT, ContractHoursPerDayEx TEXT, NonProductiveTypeID TEXT, NonProductiveHours TEXT, RoleGuid TEXT, RoleDescription TEXT, DefaultRoleGuid TEXT, PayRate TEXT, IsTimesheetApproved TEXT, TimesheetApprovedBy TEXT, DataDirty TEXT, Rec_Status TEXT)",
                "CREATE TABLE Ref_AbsentType (AbsentTypeId TEXT, Description TEXT, SubtypeId INT)",
                "CREATE TABLE Ref_NonProductiveType (NonProductiveTypeId TEXT, Description TEXT)",
                "INSERT INTO Staff VALUES ('s-1', 'Ann Cook', 'E1', '4321', '0', '0', '-1', '450', '450', '450', '450', '450', '450', '450')",
                "INSERT INTO Staff VALUES ('s-2', 'Bob Gone', 'E2', '', '0', '0', '-1', '450', '450', '450', '450', '450', '450', '450')",
                "INSERT INTO Lnk_StaffRoles VALUES ('s-1', 'r-1'), ('s-2', 'r-1')",
                "INSERT INTO Ref_StaffRoles VALUES ('r-1', 'Cook', '12.50', 'CK', 'false')",
                "INSERT INTO StaffLocationTrace VALUES ('s-1', 'loc-1', '2020-01-01T00:00:00.000+0000', NULL), ('s-2', 'loc-1', '2020-01-01T00:00:00.000+0000', '2020-06-01T00:00:00.000+0000')",
                "INSERT INTO Ref_AbsentType VALUES ('7', 'Sick', 0), ('8', 'Overtime', 1)");
    }

    @After
    public void tearDown() {
        GlobalDataStore.database.close();
    }

    /**
     * Polls up to 200 times, each round sleeping 25 ms and then running the main looper's queued
     * tasks, so work posted from other threads gets through. After about 5 seconds it asserts the
     * condition, failing the test if it still does not hold.
     */
    private static void settle(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses the picker's own buttons (digits as typed, or a button id) in the latest dialog. */
    private static void press(Dialog dialog, String digits, int... buttons) {
        for (char c : digits.toCharArray()) {
            // Each character maps to the button id named btnDigit plus that character, so digits
            // may hold only characters that have such a button; getIdentifier returns 0 for a name
            // it cannot find.
            int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("btnDigit" + c, "id", RuntimeEnvironment.getApplication().getPackageName());
            dialog.findViewById(id).performClick();
        }
        // Extra buttons, such as OK, half hour or clear, are clicked after the digits in the order
        // given.
        for (int id : buttons) dialog.findViewById(id).performClick();
    }

    private static ArrayList<Row> sheets() {
        // There is no ORDER BY; each test that reads get(0) has a single timesheet row at that
        // point.
        return GlobalDataStore.database.executeQuery("SELECT StaffGuid, HoursWorked, HoursOffSick, AbsentTypeId, StartTime, EndTime, CreatedFor, ContractHoursPerDay, RoleGuid, Rec_Status FROM StaffTimeSheet");
    }

    /** Waits for the roster and gives the column of today, the highlighted day of Ann's row. */
    private static int today(ListView hours) throws Exception {
        settle(() -> hours.getAdapter() != null);
        // Row 0 of the roster is Ann's StaffRoster. The index of her first highlighted day is the
        // column number used in the cell and label ids, and a roster with no highlighted day would
        // run past the end of days.
        StaffRoster ann = (StaffRoster) hours.getAdapter().getItem(0);
        int today = 0;
        while (!ann.days.get(today).highlighted) today++;
        return today;
    }

    /** Opens the roster as the staff hours tile does and taps Ann's cell for today; returns the roster. */
    private StaffRoster tapToday(CyKitStaffMain main) throws Exception {
        ListView hours = main.findViewById(R.id.StaffRowsView);
        int today = today(hours);
        StaffRoster ann = (StaffRoster) hours.getAdapter().getItem(0);
        View row = hours.getAdapter().getView(0, null, hours);
        // getView with no convertView builds a fresh row. The cell id is looked up by name, tv_col
        // plus the column plus _value, because today's column changes with the day.
        int cell = main.getResources().getIdentifier("tv_col" + today + "_value", "id", main.getPackageName());
        // Clicking the cell is expected to open Ann's PIN dialog, which callers then answer with
        // press.
        row.findViewById(cell).performClick();
        return ann;
    }

    @Test
    public void rosterShowsTheWeekAndHoursEnteredBehindThePinAreSaved() throws Exception {
        // The apostrophe checks that AddedByName is stored with the quote intact.
        GlobalDataStore.userFullName = "Cook O'Neil";
        CyKitStaffMain main = Robolectric.buildActivity(CyKitStaffMain.class, new Intent(RuntimeEnvironment.getApplication(), CyKitStaffMain.class)).setup().get();
        StaffRoster ann = tapToday(main);
        ListView hours = main.findViewById(R.id.StaffRowsView);
        assertEquals(3, hours.getAdapter().getCount());                  // Ann, Bob and the totals row
        assertTrue(((StaffRoster) hours.getAdapter().getItem(1)).days.get(0).locked);   // Bob left in June 2020
        assertEquals("Ann Cook", ann.staffName);
        // Column 0 shows Ann's 450 minutes as 7:30.
        assertEquals("7:30", ((TextView) hours.getAdapter().getView(0, null, hours).findViewById(R.id.tv_col0_value)).getText().toString());

        press(ShadowDialog.getLatestDialog(), "4321", R.id.btn_ok_button);    // Ann's PIN
        // 7 then the half button gives 7 hours 30, so 7 × 60 + 30 = 450 minutes are expected to be
        // saved.
        press(ShadowDialog.getLatestDialog(), "7", R.id.halfButton, R.id.btn_ok_button);

        // HoursWorked holds minutes as text. CreatedFor is today's date, and Rec_Status 3 marks
        // the row as new.
        Row sheet = sheets().get(0);
        assertEquals("s-1", sheet.getValue("StaffGuid"));
        assertEquals("450", sheet.getValue("HoursWorked"));
        assertEquals(TODAY, sheet.getValue("CreatedFor").substring(0, 10));
        assertEquals("3", sheet.getValue("Rec_Status"));
        assertEquals(450, ann.days.get(0).workedMinutes);
        assertEquals("Cook O'Neil", ((Row) GlobalDataStore.database.executeQuery("SELECT AddedByName FROM StaffTimeSheet").get(0)).getValue("AddedByName"));
    }

    @Test
    public void thePreviousTimesheetDayTakesTheRosterMinutesOfItsWeekday() throws Exception {
        // Only Wednesday is changed, to 300, so a 300 in the Wednesday cell can only have come
        // from that weekday's column.
        KitTables.create("UPDATE Staff SET We = '300' WHERE StaffGuid = 's-1'");
        Row ann = (Row) GlobalDataStore.database.executeQuery("SELECT * FROM Staff WHERE StaffGuid = 's-1'").get(0);
        // The roster is built straight from Ann's Staff row and two dates, the second of them a
        // Wednesday, with no screen involved.
        StaffRoster roster = new StaffRoster(ann, DateUtils.parseDate("2026-01-05T12:00:00.000+0000"), DateUtils.parseDate("2026-01-07T12:00:00.000+0000"));
        assertEquals(300, roster.days.get(8).workedMinutes);   // a Wednesday
        assertEquals(300, roster.days.get(8).paidMinutes);
    }

    @Test
    public void hoursRoundedUpToAFullHourShowThatHour() throws Exception {
        GlobalDataStore.showSaturdaySunday = true;
        // Seeds a 175-minute day for today (2 hours 55). Both the day label and
        // tv_col_total_extraHrs are expected to read 180 minutes, the next quarter hour up.
        KitTables.create("INSERT INTO StaffTimeSheet (TimeSheetGuid, StaffGuid, LocationGuid, CreatedFor, HoursWorked, ContractHoursPerDay, Rec_Status) VALUES ('t-0', 's-1', 'loc-1', '" + TODAY + "T00:00:00+01:00', '175', '450', '-1')");
        CyKitStaffMain main = Robolectric.buildActivity(CyKitStaffMain.class).setup().get();
        ListView hours = main.findViewById(R.id.StaffRowsView);
        int today = today(hours);
        View row = hours.getAdapter().getView(0, null, hours);
        // The day's label is read through the rl_col..._lbl id of today's column, not the tv_col
        // value cell.
        TextView day = row.findViewById(main.getResources().getIdentifier("rl_col" + today + "_lbl", "id", main.getPackageName()));
        assertEquals("3:00", day.getText().toString());   // 2:55 to the quarter hour
        assertEquals("3:00", ((TextView) row.findViewById(R.id.tv_col_total_extraHrs)).getText().toString());
    }

    @Test
    public void aWrongPinOpensNoDayEditor() throws Exception {
        CyKitStaffMain main = Robolectric.buildActivity(CyKitStaffMain.class).setup().get();
        tapToday(main);
        Dialog pin = ShadowDialog.getLatestDialog();
        // 1111 is not Ann's 4321, so the PIN dialog is expected to stay open under an AlertDialog,
        // with no timesheet saved and no hours screen started.
        press(pin, "1111", R.id.btn_ok_button);

        assertTrue(pin.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(sheets().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void moreThanTwelveHoursInADayAreRefused() throws Exception {
        CyKitStaffMain main = Robolectric.buildActivity(CyKitStaffMain.class).setup().get();
        tapToday(main);
        press(ShadowDialog.getLatestDialog(), "4321", R.id.btn_ok_button);
        Dialog editor = ShadowDialog.getLatestDialog();
        // 13 with the zero-minute button is 13:00, over the twelve hours the test name gives as
        // the day's limit. The hours dialog is expected to stay open behind an alert titled
        // dayhrs_bad24hr_title, with nothing saved.
        press(editor, "13", R.id.zeroMinuteButton, R.id.btn_ok_button);

        assertTrue(editor.isShowing());
        assertEquals(main.getString(R.string.dayhrs_bad24hr_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(sheets().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void hoursOverTheContractOpenTheDayOnlyBehindTheOvertimePin() throws Exception {
        GlobalDataStore.staffOvertimePin = true;
        GlobalDataStore.deviceSeed = "K1";
        // With staffOvertimePin on, the expected overtime PIN is the one getAdminPin derives from
        // deviceSeed, so the test computes it from the same seed K1.
        String pin = GlobalDataStore.getAdminPin("K1");
        CyKitStaffMain main = Robolectric.buildActivity(CyKitStaffMain.class).setup().get();
        tapToday(main);
        press(ShadowDialog.getLatestDialog(), "4321", R.id.btn_ok_button);
        press(ShadowDialog.getLatestDialog(), "9", R.id.zeroMinuteButton, R.id.btn_ok_button);   // over Ann's 7:30
        Dialog overtime = ShadowDialog.getLatestDialog();
        // Only the first three characters are sent first, so OK must reject them with
        // alert_invalid_otpin_title and start nothing.
        press(overtime, pin.substring(0, 3), R.id.btn_ok_button);
        assertEquals(main.getString(R.string.alert_invalid_otpin_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The rest of the PIN is typed on the same dialog. The test expects the three characters
        // already entered to be kept, so together they make the full PIN.
        press(overtime, pin.substring(3), R.id.btn_ok_button);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CyKitStaffHours.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("OrderTimeHours", false));
        // 9 hours and zero minutes is 9 × 60 = 540, passed to CyKitStaffHours as MinutesWorked
        // with OrderTimeHours set.
        assertEquals(540, open.getIntExtra("MinutesWorked", 0));
    }

    @Test
    public void hoursChangedToFewerThanContractedAreSavedWithTheAbsenceReason() throws Exception {
        // An existing row for today with 450 worked minutes makes this an edit of a saved day.
        KitTables.create("INSERT INTO StaffTimeSheet (TimeSheetGuid, StaffGuid, LocationGuid, CreatedFor, HoursWorked, ContractHoursPerDay, Rec_Status) VALUES ('t-0', 's-1', 'loc-1', '" + TODAY + "T00:00:00+01:00', '450', '450', '-1')");
        CyKitStaffMain main = Robolectric.buildActivity(CyKitStaffMain.class).setup().get();
        tapToday(main);
        press(ShadowDialog.getLatestDialog(), "4321", R.id.btn_ok_button);
        // Clear is pressed on the hours dialog before the new value is typed.
        press(ShadowDialog.getLatestDialog(), "", R.id.btnClear);
        press(ShadowDialog.getLatestDialog(), "6", R.id.zeroMinuteButton, R.id.btn_ok_button);

        // 6:00 is 360 minutes, 90 fewer than the 450 contracted, which is expected to open
        // CyKitStaffHours for the absence.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CyKitStaffHours.class.getName(), open.getComponent().getClassName());
        CyKitStaffHours day = Robolectric.buildActivity(CyKitStaffHours.class, open).setup().get();
        // The absent hours read 450 − 360 = 90 minutes, shown as 1:30.
        assertEquals("1:30", ((TextView) day.findViewById(R.id.staffhrs_TextView_AbsentHours)).getText().toString());
        ((Spinner) day.findViewById(R.id.staffhrs_Spinner_AbsentTypes)).setSelection(1);   // Sick
        ((TextView) day.findViewById(R.id.staffhrs_EditText_AbsentNote)).setText("Dentist");
        // Back is expected to save the day and finish with result code 13.
        day.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(13, shadowOf(day).getResultCode());
        // The seeded row is updated rather than a new one added. HoursWorked becomes 360 and
        // HoursOffSick 90, AbsentTypeId 7 comes from the Sick choice, and Rec_Status 4 marks a
        // changed row.
        assertEquals(1, sheets().size());
        Row sheet = sheets().get(0);
        assertEquals("360", sheet.getValue("HoursWorked"));
        assertEquals("Dentist", ((Row) GlobalDataStore.database.executeQuery("SELECT AbsentNote FROM StaffTimeSheet").get(0)).getValue("AbsentNote"));
        assertEquals("4", sheet.getValue("Rec_Status"));
        assertEquals("90", sheet.getValue("HoursOffSick"));
        assertEquals("7", sheet.getValue("AbsentTypeId"));
    }

    /** Opens the attendance list as its tile does, taps Ann and gives her PIN; returns the clock screen's intent. */
    private Intent tapAnnOnAttendance(CyKitAttendanceList list) {
        ListView staff = list.findViewById(R.id.listRoot);
        staff.getAdapter().getView(0, null, staff).performClick();
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.label)).getText().toString());   // the PIN pad has no header
        // The attendance PIN pad confirms with okButton, not the roster dialog's btn_ok_button,
        // and the intent it starts is the clock screen's.
        press(ShadowDialog.getLatestDialog(), "4321", R.id.okButton);
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    @Test
    public void attendanceListsTodaysStaffWithTheirClockTimes() {
        // Seeds one shift for Ann today. The list is expected to show its start and end times as
        // HH:mm, and to leave Bob out.
        KitTables.create("INSERT INTO StaffTimeSheet (TimeSheetGuid, StaffGuid, LocationGuid, StartTime, EndTime, CreatedFor, Rec_Status) VALUES ('t-1', 's-1', 'loc-1', '" + TODAY + "T08:00:00.000+0000', '" + TODAY + "T15:30:00.000+0000', '" + TODAY + "T00:00:00+01:00', '-1')");
        CyKitAttendanceList list = Robolectric.buildActivity(CyKitAttendanceList.class).setup().get();
        ListView staff = list.findViewById(R.id.listRoot);

        assertEquals(1, staff.getAdapter().getCount());                  // Bob's time here has ended
        View ann = staff.getAdapter().getView(0, null, staff);
        assertEquals("Ann Cook", ((TextView) ann.findViewById(R.id.nameText)).getText().toString());
        assertEquals("08:00", ((TextView) ann.findViewById(R.id.startText)).getText().toString());
        assertEquals("15:30", ((TextView) ann.findViewById(R.id.endText)).getText().toString());
    }

    @Test
    public void clockInThenOutByPinFromTheAttendanceList() {
        CyKitAttendanceList list = Robolectric.buildActivity(CyKitAttendanceList.class).setup().get();
        Intent in = tapAnnOnAttendance(list);
        CyKitClockInOut clock = Robolectric.buildActivity(CyKitClockInOut.class, in).setup().get();
        // With no shift yet today, the clock screen is expected to offer clock_in.
        assertEquals(list.getString(R.string.clock_in), ((TextView) clock.findViewById(R.id.sii_check_button)).getText().toString());
        clock.findViewById(R.id.sii_check_button).performClick();
        // The list gets result code 13 by hand, because Robolectric does not pass the clock
        // screen's result back by itself.
        shadowOf(list).receiveResult(in, 13, null);

        // Clocking in writes one open row: EndTime is null, ContractHoursPerDay is Ann's 450
        // minutes and RoleGuid is her role r-1.
        Row sheet = sheets().get(0);
        assertEquals("450", sheet.getValue("ContractHoursPerDay"));
        assertEquals("r-1", sheet.getValue("RoleGuid"));
        assertTrue(sheet.getValue("EndTime") == null);

        // eight hours later Ann clocks out
        KitTables.create("UPDATE StaffTimeSheet SET StartTime = '" + DateUtils.formatIso(new java.util.Date(System.currentTimeMillis() - 8 * 3600000L)) + "'");
        // StartTime has been moved back 8 hours; the UPDATE needs no WHERE because only one row
        // exists. loadStaffList reloads the list, so the next tap finds the open shift and the
        // clock screen offers clock_out.
        list.loadStaffList();
        Intent out = tapAnnOnAttendance(list);
        CyKitClockInOut clockOut = Robolectric.buildActivity(CyKitClockInOut.class, out).setup().get();
        assertEquals(list.getString(R.string.clock_out), ((TextView) clockOut.findViewById(R.id.sii_check_button)).getText().toString());
        clockOut.findViewById(R.id.sii_check_button).performClick();

        // Clocking out fills EndTime on the same row instead of adding one, and Rec_Status stays
        // 3.
        sheet = sheets().get(0);
        assertEquals(1, sheets().size());
        assertTrue(sheet.getValue("EndTime").startsWith(TODAY));
        assertEquals("3", sheet.getValue("Rec_Status"));
    }

    @Test
    public void clockingOutWestOfUtcSavesTheHoursWorked() {
        // The JVM default zone is set to five hours west of UTC and restored in finally, because
        // the setting is global and would carry into later tests.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-05:00"));
        try {
            // Turned on so that clock-out is expected to fill HoursWorked.
            GlobalDataStore.populateHoursFromAttendance = true;
            java.util.Date started = new java.util.Date(System.currentTimeMillis() - 8 * 3600000L);
            String start = DateUtils.formatIso(started);
            KitTables.create("INSERT INTO StaffTimeSheet (TimeSheetGuid, StaffGuid, LocationGuid, StartTime, CreatedFor, Rec_Status) VALUES ('t-1', 's-1', 'loc-1', '" + start + "', '" + DateUtils.getNowIso() + "', '3')");
            // The intent carries an open shift for Ann: timesheet t-1, its StartTime, 450
            // contracted minutes, role r-1 and Rec_Status 3.
            Intent out = new Intent(RuntimeEnvironment.getApplication(), CyKitClockInOut.class).putExtra("Name", "Ann Cook").putExtra("StaffGuid", "s-1").putExtra("TimeSheetGuid", "t-1")
                    .putExtra("StartTime", start).putExtra("ContractedHrsForToday", "450").putExtra("StaffRoleGuid", "r-1").putExtra("StaffPayPerHour", "0").putExtra("Rec_Status", "3");
            CyKitClockInOut clock = Robolectric.buildActivity(CyKitClockInOut.class, out).setup().get();
            ListView shifts = clock.findViewById(R.id.sii_list);
            View shift = shifts.getAdapter().getView(0, null, shifts);
            // The SimpleDateFormat is made after the zone change, so it formats the start in
            // GMT-05:00, which the screen's shift list is expected to match.
            assertEquals(new java.text.SimpleDateFormat("HH:mm").format(started), ((TextView) shift.findViewById(R.id.shiftsStartText)).getText().toString());
            clock.findViewById(R.id.sii_check_button).performClick();

            Row sheet = sheets().get(0);
            // 8 hours is 480 minutes; being above the 450 contracted, it leaves HoursOffSick at 0.
            assertEquals("480", sheet.getValue("HoursWorked"));
            assertEquals("0", sheet.getValue("HoursOffSick"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void weeklyStaffReportShowsTheWeeksHoursAndIsSignedOff() {
        // monday and tuesday are consecutive dates derived from getMondayOf(now) moved back 4
        // days; the report is expected to count both in the week it covers.
        String monday = DateUtils.addDaysFormatted(DateUtils.getMondayOf(DateUtils.getNowIso()), -4).substring(0, 10);
        String tuesday = DateUtils.addDaysFormatted(monday + "T12:00:00.000+0000", 1).substring(0, 10);
        // Ann has 450 worked minutes on one day, and 360 worked plus 90 off sick (type 7) on the
        // next; Bob has 300 minutes.
        KitTables.create(
                "CREATE TABLE Lnk_KitActivityStatus (SetGuid TEXT, Rec_Id TEXT, LocationGuid TEXT, QuestionnaireGuid TEXT, ActivityStatusId TEXT, AssignedDateTime TEXT, StoreOnPdaUntilDateTime TEXT, UserGuid TEXT, Heading TEXT, DurationStartDate TEXT, UserFullName TEXT, HideClosedOnPDA TEXT, ModifiedOn TEXT, SignoffDate TEXT, SignoffNote TEXT, SignatureName TEXT, SignOffByGuid TEXT, Signature TEXT, SignatureName2 TEXT, Signature2 TEXT, SignoffDate2 TEXT, SignoffNote2 TEXT, DataDirty TEXT, Rec_Status TEXT)",
                "CREATE TABLE KitQuestionnaires (QuestionnaireGuid TEXT, SignaturesCompulsory TEXT)",
                "INSERT INTO StaffTimeSheet (TimeSheetGuid, StaffGuid, LocationGuid, CreatedFor, HoursWorked, HoursOffSick, AbsentTypeId, ContractHoursPerDay, Rec_Status) VALUES "
                        + "('t-1', 's-1', 'loc-1', '" + monday + "T00:00:00+01:00', '450', '0', NULL, '450', '-1'), "
                        + "('t-2', 's-1', 'loc-1', '" + tuesday + "T00:00:00+01:00', '360', '90', '7', '450', '-1'), "
                        + "('t-3', 's-2', 'loc-1', '" + tuesday + "T00:00:00+01:00', '300', '0', NULL, '450', '-1')");
        // the staff reports folder: its questionnaire lists a report for each staff member with hours this week
        GlobalDataStore.formKind = 100;
        // formKind 100 with questionnaireGuid q-staff makes CyKitQuestionnaireActivities list
        // staff reports rather than sets.
        GlobalDataStore.questionnaireGuid = "q-staff";
        GlobalDataStore.isKitMode = true;
        GlobalDataStore.currentActivity2 = Robolectric.setupActivity(android.app.Activity.class);   // the folder screen
        CyKitQuestionnaireActivities reports = Robolectric.buildActivity(CyKitQuestionnaireActivities.class).setup().get();
        ListView list = reports.findViewById(R.id.lstAProducts);
        assertEquals(2, list.getAdapter().getCount());                   // Ann's and Bob's, in name order
        // Row 0 is Ann's report, opened for her week.
        list.getAdapter().getView(0, null, list).performClick();

        Intent open = shadowOf(reports).getNextStartedActivityForResult().intent;
        CyKitStaffReport report = Robolectric.buildActivity(CyKitStaffReport.class, open).setup().get();
        assertTrue(report.getTitle().toString(), report.getTitle().toString().startsWith("Ann Cook - w/e"));
        ListView days = report.findViewById(R.id.listView1);
        assertEquals(2, days.getAdapter().getCount());
        // Menu item 7's title sums Ann's week. 450 + 360 = 810 minutes is 13.50 hours worked, and
        // the 90 minutes off sick give the 1.50 in brackets.
        assertEquals("13.50 (1.50)", shadowOf(report).getOptionsMenu().findItem(7).getTitle().toString());

        // Menu item 1 starts the sign-off pad for a result.
        shadowOf(report).clickMenuItem(1);
        Intent signOff = shadowOf(report).getNextStartedActivityForResult().intent;
        com.zalvevel.sqm.CySignoff pad = Robolectric.buildActivity(com.zalvevel.sqm.CySignoff.class, signOff).setup().get();
        android.view.ViewGroup holder = pad.findViewById(com.zalvevel.sqm.R.id.activity_main);
        // The signature surface is the holder's last child. A single ACTION_DOWN at (10, 10) is
        // enough to count as signed, as the non-empty Signature checked below shows.
        holder.getChildAt(holder.getChildCount() - 1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((TextView) pad.findViewById(com.zalvevel.sqm.R.id.txtSgnName)).setText("Sam Manager");
        pad.findViewById(com.zalvevel.sqm.R.id.btnSignOff).performClick();
        // The pad's result code is handed back to the report by hand, since Robolectric does not
        // deliver it.
        shadowOf(report).receiveResult(signOff, shadowOf(pad).getResultCode(), null);

        assertTrue(report.isFinishing());
        // After sign-off the report finishes and writes one set row for Ann, with UserGuid s-1,
        // ActivityStatusId 4, the signer's name and a stored signature.
        Row set = (Row) GlobalDataStore.database.executeQuery("SELECT ActivityStatusId, SignatureName, Signature, UserGuid FROM Lnk_KitActivityStatus").get(0);
        assertEquals("s-1", set.getValue("UserGuid"));
        assertEquals("4", set.getValue("ActivityStatusId"));
        assertEquals("Sam Manager", set.getValue("SignatureName"));
        assertTrue(set.getValue("Signature").length() > 0);
    }

    @Test
    public void aStaffReportInTheTaskMenuOpensThatStaffMembersWeek() throws Exception {
        String yesterday = DateUtils.addDaysFormatted(DateUtils.getNowIso(), -1).substring(0, 10);
        // q-staff (TypeId 100, StyleId '1') and q-temp each have one set with ActivityStatusId
        // '2'. The UserGuid s-2 on set-1 is what ties the staff report to Bob.
        KitTables.create(
                "CREATE TABLE KitQuestionnaires (QuestionnaireGuid TEXT, ShortDescription TEXT, LongDescription TEXT, SignoffOption TEXT, FlavourSignoffOption TEXT, StyleId TEXT, TypeId TEXT, KitFreqId TEXT, confidential TEXT, ZOrder INT)",
                "CREATE TABLE Ref_KitFrequency (KitFreqId TEXT, Description TEXT, Unit TEXT, FreqVariance TEXT, NoOfDaysToKeepOnPDA TEXT)",
                "CREATE TABLE Lnk_KitActivityStatus (SetGuid TEXT, QuestionnaireGuid TEXT, ActivityStatusId TEXT, AssignedDateTime TEXT, UserGuid TEXT, Heading TEXT, Rec_Status TEXT)",
                "INSERT INTO KitQuestionnaires VALUES ('q-staff', 'Staff report', '', '0', '0', '1', '100', '5', 'false', 1)",
                "INSERT INTO KitQuestionnaires VALUES ('q-temp', 'Fridge temps', '', '0', '0', '', '1', '5', 'false', 2)",   // no style set
                "INSERT INTO Ref_KitFrequency VALUES ('5', 'Weekly', 'W', '0', '7')",
                "INSERT INTO Lnk_KitActivityStatus VALUES ('set-1', 'q-staff', '2', '" + DateUtils.getNowIso() + "', 's-2', 'Bob Gone', '-1')",
                "INSERT INTO Lnk_KitActivityStatus VALUES ('set-2', 'q-temp', '2', '" + DateUtils.getNowIso() + "', 'user-1', 'Fridges', '-1')",
                "INSERT INTO StaffTimeSheet (TimeSheetGuid, StaffGuid, LocationGuid, CreatedFor, HoursWorked, Rec_Status) VALUES "
                        + "('t-1', 's-1', 'loc-1', '" + TODAY + "T00:00:00+01:00', '450', '-1'), ('t-2', 's-2', 'loc-1', '" + yesterday + "T00:00:00+01:00', '300', '-1'), "
                        + "('t-3', 's-2', 'loc-1', '" + TODAY + "T00:00:00+01:00', '240', '-1')");
        GlobalDataStore.isKitEnabled = true;
        CyKitActivityMain tasks = Robolectric.buildActivity(CyKitActivityMain.class, new Intent().putExtra("CalledFromKitMain", false)).setup().get();
        android.widget.ExpandableListView menu = tasks.findViewById(R.id.expandableListView);
        assertEquals(2, menu.getExpandableListAdapter().getChildrenCount(0));       // both forms in progress
        menu.getExpandableListAdapter().getChildView(0, 0, false, null, menu).performClick();   // In Progress: Bob's report

        Intent open = shadowOf(tasks).getNextStartedActivityForResult().intent;
        // The report opened from Bob's set is expected to list his two timesheet days, yesterday
        // and today, and none of Ann's.
        CyKitStaffReport report = Robolectric.buildActivity(CyKitStaffReport.class, open).setup().get();
        assertTrue(report.getTitle().toString(), report.getTitle().toString().startsWith("Bob Gone - w/e "));
        assertEquals(2, ((ListView) report.findViewById(R.id.listView1)).getAdapter().getCount());
    }
}
