/*
 * Tests the staff screens against the data that StaffAssetData opens before each test and closes
 * after it. A site list leads, through a row's popup, to the site's staff, and each staff row
 * leads to the editable record, PIN-gated documents, or training records. Edits are saved by
 * pressing Back and then checked directly in the local database with row(). Some are also checked
 * in the server's rows after uploadData. Several tests switch the default locale to Germany so
 * decimals are written with a comma, and triggers or direct UPDATEs set up the edge cases in the
 * database.
 */
package com.zalvevel.staff;

import static com.zalvevel.staff.StaffAssetData.next;
import static com.zalvevel.staff.StaffAssetData.row;
import static com.zalvevel.staff.StaffAssetData.tapPopupItem;
import static com.zalvevel.staff.StaffAssetData.tapRow;
import static com.zalvevel.staff.StaffAssetData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util2.Row;
import app.util2.ServiceRow;

/** The staff tile's jobs: sites, the staff of a site, a staff record, PIN-gated documents, training records. */
@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest {
    /**
     * Each test assigns this field itself, since JUnit makes a new instance of the class for every
     * test.
     */
    private CyStaffList staffList;
    /**
     * Captured when the class loads, before any test switches to GERMANY; tearDown puts it back so
     * the comma locale does not leak into other tests.
     */
    private static final java.util.Locale LOCALE = java.util.Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        StaffAssetData.open();
    }

    @After
    public void tearDown() {
        java.util.Locale.setDefault(LOCALE);
        StaffAssetData.close();
    }

    /** The staff tile's site list, then the site's staff through the row's Staff action. */
    private CyStaffList openStaffOfSchool() throws Exception {
        // The site list is built directly, without a login or the dashboard; the data comes from
        // what StaffAssetData.open set up.
        CyStaffLocationList sites = Robolectric.buildActivity(CyStaffLocationList.class).setup().get();
        waitFor(() -> sites.adapter != null, 5000);
        // Values come back from the adapter as strings, so the count is compared as "2".
        assertEquals("2", sites.adapter.getItem(0).getValue("StaffCount"));
        tapRow(sites, sites.adapter, 0);
        tapPopupItem(sites.getString(R.string.btnStaff));
        // next returns the activity that the popup's Staff action started from the site list.
        CyStaffList list = next(sites, CyStaffList.class);
        waitFor(() -> list.adapter != null, 5000);
        return list;
    }

    @Test
    public void sitesListTheirStaff() throws Exception {
        staffList = openStaffOfSchool();
        assertEquals(2, staffList.adapter.getCount());
        assertEquals("Dora Finch", staffList.adapter.getItem(0).getValue("Name"));
        assertEquals("Cook", staffList.adapter.getItem(0).getValue("Role"));
        // The title is built from the site's address, followed by "Staff" and the count in
        // brackets.
        assertEquals("1 High Street: Staff (2)", staffList.getTitle().toString());
    }

    @Test
    public void aStaffRecordIsEditedAndGoesUpWithSync() throws Exception {
        java.util.Locale.setDefault(java.util.Locale.GERMANY);   // a tablet that writes 7,50 for hours
        staffList = openStaffOfSchool();
        tapRow(staffList, staffList.adapter, 0);
        tapPopupItem(staffList.getString(R.string.btnEdit));
        CyStaffInfo info = next(staffList, CyStaffInfo.class);
        EditText name = info.findViewById(R.id.editStaffName);
        assertEquals("Dora Finch", name.getText().toString());
        // The apostrophe checks that a quote character survives the save into the database.
        name.setText("Dora O'Finch");
        EditText mobile = info.findViewById(R.id.eTxtStaffMobile);
        assertEquals("07700 900123", mobile.getText().toString());
        mobile.setText("07700 900999");

        // the photo: the camera (played here) writes the picture where the screen asked for it
        info.findViewById(R.id.imgStaffImage).performClick();
        // Robolectric records the started activity instead of running it, so the test plays the
        // camera's part itself.
        android.content.Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen chose photoGuid when it asked for the picture; the test writes a small 8×8
        // PNG to that path, as a camera would.
        java.io.File picture = new java.io.File(GlobalDataStore.getSdPath() + "/Staff/" + GlobalDataStore.photoGuid + ".png");
        // The Staff folder may not exist yet under the test's storage path.
        picture.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result comes back as RESULT_OK with request code 7 and no data intent, because the
        // picture is already in the file.
        info.onActivityResult(7, android.app.Activity.RESULT_OK, null);
        Row photo = row("SELECT Type, Data, Rec_Status FROM StaffImages WHERE StaffGuid = 'st-dora' AND Type = 0");
        assertEquals(GlobalDataStore.photoGuid + ".png", photo.getValue("Data"));
        // A new photo row is expected with status "3", while an edited staff row is expected with
        // "4" (see below).
        assertEquals("3", photo.getValue("Rec_Status"));
        // The test expects a copy of the picture under backupPath as well as in the Staff folder.
        assertTrue(new java.io.File(GlobalDataStore.backupPath + "/Staff/" + GlobalDataStore.photoGuid + ".png").isFile());
        // Back both saves the record and closes the screen, so the database checks below come
        // after it.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Row saved = row("SELECT Mobile, Name, Rec_Status FROM Staff WHERE StaffGuid = 'st-dora'");
        assertEquals("07700 900999", saved.getValue("Mobile"));
        assertEquals("Dora O'Finch", saved.getValue("Name"));
        assertEquals("4", saved.getValue("Rec_Status"));
        // Sends the pending local changes to the sync server, with both flags false.
        GlobalDataStore.uploadData(new android.os.Handler(android.os.Looper.getMainLooper()), false, false);
        String onServer = null;
        // onServer stays null if no server row carries Dora's guid, and the assertion below then
        // fails.
        for (Object o : StaffAssetData.serverRows("Staff")) {
            if ("st-dora".equals(((ServiceRow) o).get("StaffGuid"))) onServer = ((ServiceRow) o).get("Mobile");
        }
        assertEquals("07700 900999", onServer);
    }

    @Test
    public void aSaveTheDatabaseRefusesKeepsTheRecordOpen() throws Exception {
        staffList = openStaffOfSchool();
        tapRow(staffList, staffList.adapter, 0);
        tapPopupItem(staffList.getString(R.string.btnEdit));
        CyStaffInfo info = next(staffList, CyStaffInfo.class);
        ((EditText) info.findViewById(R.id.editStaffNotes)).setText("Allergy lead");
        // The trigger makes every UPDATE on Staff abort with SQLite's disk-full message, so any
        // save of the record fails.
        GlobalDataStore.database.executeNonQuery("CREATE TRIGGER diskFull BEFORE UPDATE ON Staff BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        info.findViewById(R.id.imgStaffImage).performClick();   // the photo saves the record first, and that fails
        // With the save refused, no camera activity is started.
        assertNull(shadowOf(info).peekNextStartedActivityForResult());
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A failed save keeps the screen open and shows a toast instead of losing the typed notes.
        assertFalse(info.isFinishing());
        assertEquals(info.getString(R.string.there_was_an_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        GlobalDataStore.database.executeNonQuery("DROP TRIGGER diskFull");
        // Once the trigger is gone, the same Back saves the notes typed before both failed
        // attempts and closes the screen.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
        assertEquals("Allergy lead", row("SELECT Notes FROM Staff WHERE StaffGuid = 'st-dora'").getValue("Notes"));
    }

    @Test
    public void theWeeklyTotalStaysUnderACommaDecimalLocale() throws Exception {
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        staffList = openStaffOfSchool();
        tapRow(staffList, staffList.adapter, 0);
        tapPopupItem(staffList.getString(R.string.btnEdit));
        CyStaffInfo info = next(staffList, CyStaffInfo.class);
        // The total is shown as hours and minutes.
        assertEquals("37:30", ((android.widget.TextView) info.findViewById(R.id.txtTotalHours)).getText().toString());
        ((EditText) info.findViewById(R.id.editStaffNotes)).setText("Allergy lead");
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 2250 is 37:30 counted in minutes (37 × 60 + 30); the check is that a save under a
        // comma-decimal locale writes the same total back.
        assertEquals(2250, Double.parseDouble(row("SELECT WeeklyHours FROM Staff WHERE StaffGuid = 'st-dora'").getValue("WeeklyHours")), 0.001);
    }

    @Test
    public void aRecordSavedUnderACommaDecimalLocaleOpensWhole() throws Exception {
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        staffList = openStaffOfSchool();
        // The first pass saves the record under the German locale. The second pass reopens it and
        // must still find the bank field filled.
        for (int i = 0; i < 2; i++) {   // saved once, then opened again
            tapRow(staffList, staffList.adapter, 0);
            tapPopupItem(staffList.getString(R.string.btnEdit));
            CyStaffInfo info = next(staffList, CyStaffInfo.class);
            assertEquals("4 Elm Road", ((EditText) info.findViewById(R.id.eTxtStaffBank)).getText().toString());
            ((EditText) info.findViewById(R.id.editStaffNotes)).setText("Allergy lead " + i);
            info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void documentsOpenOnlyWithTheStaffPin() throws Exception {
        staffList = openStaffOfSchool();
        tapRow(staffList, staffList.adapter, 0);
        tapPopupItem(staffList.getString(R.string.stDocuments));
        Dialog pin = ShadowDialog.getLatestDialog();
        CyNumberPicker picker = pin.findViewById(R.id.npPinCode);
        picker.setValue("1111");
        ((Button) pin.findViewById(R.id.btnOK)).performClick();
        // A wrong PIN brings up an AlertDialog with the invalid-PIN message, and the PIN dialog
        // stays up.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(staffList.getString(R.string.dlgInvalidPin), shadowOf(refused).getMessage().toString());
        // No document screen is started after the refusal.
        assertNull(shadowOf(staffList).peekNextStartedActivityForResult());

        // The same picker and dialog are reused, because the refusal did not close the PIN dialog.
        picker.setValue("4821");
        ((Button) pin.findViewById(R.id.btnOK)).performClick();
        CyStaffDocumentList documents = next(staffList, CyStaffDocumentList.class);
        waitFor(() -> documents.adapter != null, 5000);
        assertEquals(2, documents.adapter.getCount());
        // The title is checked only for its start, so anything after the count is ignored.
        assertTrue(documents.getTitle().toString().startsWith("Dora Finch: Documents (2)"));

        pin.findViewById(R.id.btnChangePin).performClick();   // a new PIN goes up with sync
        // The change-PIN screen is started from the staff list, not from the dialog's own
        // activity.
        com.zalvevel.common.CyChangePin change = next(staffList, com.zalvevel.common.CyChangePin.class);
        ((android.widget.TextView) change.findViewById(R.id.oldPin)).setText("4821");
        ((android.widget.TextView) change.findViewById(R.id.newPin)).setText("6390");
        ((android.widget.TextView) change.findViewById(R.id.confirmPin)).setText("6390");
        change.findViewById(R.id.btnOk).performClick();
        // Changing the PIN marks the staff row with status "4", like any other edit, so the next
        // upload sends it.
        assertEquals("4", row("SELECT Rec_Status FROM Staff WHERE StaffGuid = 'st-dora'").getValue("Rec_Status"));
        GlobalDataStore.uploadData(new android.os.Handler(android.os.Looper.getMainLooper()), false, false);
        String onServer = null;
        for (Object o : StaffAssetData.serverRows("Staff")) {
            if ("st-dora".equals(((ServiceRow) o).get("StaffGuid"))) onServer = ((ServiceRow) o).get("PinCode");
        }
        assertEquals("6390", onServer);
    }

    @Test
    public void trainingRecordsOfTheStaffMember() throws Exception {
        // one record still valid (ends in a year), one that has ended (a year ago)
        GlobalDataStore.database.executeNonQuery("UPDATE StaffTraining SET LastDateAttended = '" + app.util2.DateUtils.formatIso(
                new java.util.Date(System.currentTimeMillis() + 365L * 86400000)) + "' WHERE Rec_Id = 'tr1'");
        // The L suffix keeps the product in long: 365 × 86400000 is 31,536,000,000, far past an
        // int's 2,147,483,647. So tr1 ends a year from now and tr2 ended a year ago.
        GlobalDataStore.database.executeNonQuery("UPDATE StaffTraining SET LastDateAttended = '" + app.util2.DateUtils.formatIso(
                new java.util.Date(System.currentTimeMillis() - 365L * 86400000)) + "' WHERE Rec_Id = 'tr2'");
        staffList = openStaffOfSchool();
        tapRow(staffList, staffList.adapter, 0);
        tapPopupItem(staffList.getString(R.string.stTraining));
        CyStaffTrainingList training = next(staffList, CyStaffTrainingList.class);
        waitFor(() -> training.adapter != null, 5000);
        assertEquals(2, training.adapter.getCount());
        assertEquals("Dora Finch: Training (2)", training.getTitle().toString());
        tapRow(training, training.adapter, 0);
        tapPopupItem(training.getString(R.string.btnEdit));
        CyStaffTrainingInfo course = next(training, CyStaffTrainingInfo.class);
        ((EditText) course.findViewById(R.id.txtNotes)).setText("Chef's course");
        course.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The edited record is looked up by the id at position 0 of the displayed list, rather
        // than assumed to be tr1.
        String id = ((Row) training.adapter.displayedItems.get(0)).getValue("Rec_Id");
        assertEquals("Chef's course", row("SELECT Note FROM StaffTraining WHERE Rec_Id = '" + id + "'").getValue("Note"));
        for (int i = 0; i < 2; i++) {
            // Each row view is built with a fresh parent, so its background can be read without
            // the list being laid out on screen.
            android.view.View view = training.adapter.getView(i, null, new android.widget.FrameLayout(training));
            boolean valid = "tr1".equals(((Row) training.adapter.displayedItems.get(i)).getValue("Rec_Id"));
            // tr1, whose date lies ahead, must use the not-expired colour, and tr2 the expired
            // one, whatever their order in the list.
            assertEquals(training.getColor(valid ? R.color.trainingnotexpired : R.color.trainingexpired),
                    ((android.graphics.drawable.ColorDrawable) view.findViewById(R.id.rowContainer).getBackground()).getColor());
        }
    }

    @Test
    public void aDateOnlyStartDateKeepsTheOtherFieldsWhenNotesAreSaved() throws Exception {
        // A start date stored without a time part is the case under test, so the field is written
        // directly before the screen opens.
        GlobalDataStore.database.executeNonQuery("UPDATE Staff SET DateEmploymentStarted = '2019-09-02' WHERE StaffGuid = 'st-dora'");
        staffList = openStaffOfSchool();
        tapRow(staffList, staffList.adapter, 0);
        tapPopupItem(staffList.getString(R.string.btnEdit));
        CyStaffInfo info = next(staffList, CyStaffInfo.class);
        ((EditText) info.findViewById(R.id.editStaffNotes)).setText("First aider, fire warden");
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Saving only the notes must leave the other columns as they were: Mobile keeps its value
        // and Mo keeps 450.
        Row saved = row("SELECT Mobile, Mo, Notes FROM Staff WHERE StaffGuid = 'st-dora'");
        assertEquals("First aider, fire warden", saved.getValue("Notes"));
        assertEquals("07700 900123", saved.getValue("Mobile"));
        assertEquals(450, Double.parseDouble(saved.getValue("Mo")), 0.001);
    }

    @Test
    public void aDocumentClosesWithTheExitChain() throws Exception {
        android.content.Intent open = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CyStaffDocumentInfo.class);
        open.putExtra("StaffImageGuid", "si1");
        // The document screen is opened directly, with only the StaffImageGuid extra it reads.
        CyStaffDocumentInfo document = Robolectric.buildActivity(CyStaffDocumentInfo.class, open).setup().get();
        // The test expects the screen's result code to be the pendingCount value when it closes,
        // so an unusual 999 makes that visible.
        GlobalDataStore.pendingCount = 999;
        document.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(document.isFinishing());
        assertEquals(999, shadowOf(document).getResultCode());
    }
}
