/*
 * Drives the staff NFC flow against a private database whose handle and current user and location
 * sit in the static GlobalDataStore fields. setUp turns on the NFC system feature, sets those
 * statics and seeds one staff member with a location trace at the current location. The first test
 * lists that member on the tag writer screen, confirms writing, hands the screen a discovered tag,
 * then reads the tag text back and clocks the member in through NfcTimesheetHelper, checking the
 * new timesheet row. The second test calls the clock-in directly to check the adding user's name
 * is stored.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.ListView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.util2.NfcTimesheetHelper;
import app.util2.Row;
import nfc.NfcTagStandIn;

/** Staff NFC tags: a tag is written for a staff member; touching it clocks them in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagStandIn.NdefTag.class, NfcTagStandIn.Connection.class})
public class StaffTagTest {
    @Before
    public void setUp() {
        // Robolectric reports no system features unless told, so this makes the device look
        // NFC-capable before any screen looks for an adapter.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        // These GlobalDataStore fields are static and read by the screens and NfcTimesheetHelper,
        // so they must be set before any activity is built or helper called.
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        GlobalDataStore.userGuid = "user-1";
        GlobalDataStore.currentLocationGuid = "loc-1";
        // Plain CREATE TABLE with no IF NOT EXISTS, so each test expects to start from a database
        // without these tables.
        KitTables.create(
                "CREATE TABLE Users (LocationGuid TEXT)",
                "CREATE TABLE Staff (StaffGuid TEXT, Name TEXT, PinCode TEXT, Rec_Status TEXT, Mo TEXT, Tu TEXT, We TEXT, Th TEXT, Fr TEXT, Sa TEXT, Su TEXT)",
                "CREATE TABLE StaffLocationTrace (StaffGuid TEXT, LocationGuid TEXT, DurationStart TEXT, DurationEnd TEXT)",
                "CREATE TABLE StaffTimeSheet (TimeSheetGuid TEXT, Rec_Id TEXT, StaffGuid TEXT, LocationGuid TEXT, StartTime TEXT, EndTime TEXT, CreatedFor TEXT, CreatedOn TEXT, ModifiedOn TEXT, UpdatedOn TEXT, Mode TEXT, AddedByName TEXT, Week INTEGER, Month INTEGER, Year INTEGER, HoursWorked TEXT, ContractHoursPerDay INTEGER, DataDirty TEXT, Rec_Status TEXT)",
                "INSERT INTO Users VALUES ('loc-1')",
                "INSERT INTO Staff VALUES ('s-1', 'Ann Cook', '4321', '0', '7.5', '7.5', '7.5', '7.5', '7.5', '7.5', '7.5')",
                "INSERT INTO StaffLocationTrace VALUES ('s-1', 'loc-1', '2020-01-01T00:00:00', NULL)");
    }

    @Test
    public void writeAStaffTagThenClockInWithIt() {
        CyNFCStaffTagCreator creator = Robolectric.buildActivity(CyNFCStaffTagCreator.class).setup().get();
        ListView staff = creator.findViewById(R.id.list_view);
        assertEquals(1, staff.getAdapter().getCount());

        // Clicking the only row raises a confirmation dialog; its positive button is pressed and
        // the main looper drained so that work is done before a tag is delivered.
        staff.getAdapter().getView(0, null, staff).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Tag tag = NfcTagStandIn.newTag();
        // onNewIntent is called directly, as the system would for a tag discovered while this
        // screen is in front.
        creator.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // assertNotNull takes the message first: what is checked is that the tag now holds
        // content, and the latest toast text only appears if that fails.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), NfcTagStandIn.content());

        // the attendance screen reads the touched tag and clocks its staff member in
        String text = NfcTimesheetHelper.readNdefText(NfcTagStandIn.touch(NfcAdapter.ACTION_NDEF_DISCOVERED));
        assertTrue(text, NfcTimesheetHelper.isNfcRecord(text));
        // The record text is colon-separated; index 2 carries the staff GUID and index 3 the name,
        // which are exactly the two arguments checkInOut takes.
        String[] parts = text.split(":");
        assertEquals("s-1", parts[2]);
        assertEquals("Ann Cook", parts[3]);
        assertTrue(NfcTimesheetHelper.checkInOut(parts[2], parts[3]));

        // A single clock-in must produce exactly one sheet row, located at loc-1 and with EndTime
        // still null.
        ArrayList rows = GlobalDataStore.database.query("SELECT StaffGuid, LocationGuid, StartTime, EndTime, ContractHoursPerDay, Rec_Status FROM StaffTimeSheet");
        assertEquals(1, rows.size());
        Row sheet = (Row) rows.get(0);
        assertEquals("loc-1", sheet.getValue("LocationGuid"));
        assertEquals("450", sheet.getValue("ContractHoursPerDay"));
        assertEquals("3", sheet.getValue("Rec_Status"));
        assertTrue(sheet.getValue("EndTime") == null);
    }

    @Test
    public void clockInStoresTheNameOfTheUserWhoAddedIt() {
        // The apostrophe in the name checks that it is stored verbatim rather than breaking the
        // insert.
        GlobalDataStore.userFullName = "Ann O'Neil";
        assertTrue(NfcTimesheetHelper.checkInOut("s-1", "Ann Cook"));
        assertEquals("Ann O'Neil", ((Row) GlobalDataStore.database.query("SELECT AddedByName FROM StaffTimeSheet").get(0)).getValue("AddedByName"));
    }
}
