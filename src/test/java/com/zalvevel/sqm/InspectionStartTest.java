/*
 * Drives the app end to end under Robolectric: it logs in with the demo setup, opens Inspections,
 * picks a package and a location, and works in the monitor screen. It then runs a sync and checks
 * the rows that reached SyncServer with SQL. Each screen comes from StartFixture.next on the
 * activity that started it, and returnResult hands each outcome back before the test goes on.
 * State is shared through GlobalDataStore statics (currentRecordGuid, monitorTab, photoGuid), the
 * default time zone changed in clockAtNoon, and SyncServer, which stop() shuts down after every
 * test.
 */
package com.zalvevel.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import app.list.MonitorArrayAdapter;
import syncserver.SyncServer;

/** An inspection from the program's start: the Inspections tile, a package, a location, sign-off, the next sync. */
@RunWith(RobolectricTestRunner.class)
public class InspectionStartTest {
    /**
     * Holds what StartFixture.clockAtNoon returns; stop() sets it back as the default time zone so
     * later tests don't run on the changed clock.
     */
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    /**
     * Runs after each test, failed or not, so the zone and SyncServer never carry over into the
     * next test.
     */
    @After
    public void stop() {
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }


    /**
     * Covers a survey inspection that is answered and signed off, then checks its status and
     * answer on the server after one sync.
     */
    @Test
    public void surveyFromTheInspectionsTileIsSignedOffAndGoesUpWithTheNextSync() throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "anna", "Secret1!");

        GridView tiles = dashboard.findViewById(R.id.idGrid);
        // populateItems makes the GridView build its tile views; without it getChildAt(0) has no
        // view to click.
        shadowOf(tiles).populateItems();
        tiles.getChildAt(0).findViewById(R.id.Layout).performClick();                               // Inspections
        CyPackageList packages = StartFixture.next(dashboard, CyPackageList.class);
        ListView packageList = packages.findViewById(R.id.listPackages);
        // The demo setup lists four packages, and the survey sits at position 1.
        assertEquals(4, packageList.getAdapter().getCount());
        shadowOf(packageList).performItemClick(1);                        // Quality survey
        CyLocationList locations = StartFixture.next(packages, CyLocationList.class);
        ListView places = locations.findViewById(R.id.listLocations);
        // The location list gets its adapter later, so the test polls up to the 10000 limit
        // instead of reading it at once.
        StartFixture.waitFor(() -> places.getAdapter() != null, 10000);
        // getView with a null convertView builds a fresh row, and clicking it runs the row's own
        // listener.
        places.getAdapter().getView(0, null, places).performClick();      // North School
        InspectionJobsTest.pick("Monitor");
        CyMonitor monitor = StartFixture.next(locations, CyMonitor.class);
        StartFixture.waitFor(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null, 10000);
        // The record GUID is taken now, while the monitor is open, and is the key for every server
        // query below.
        String inspection = GlobalDataStore.currentRecordGuid;
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        // getChildView(0, 0) builds the first question of the first group, and the icon click
        // records its answer.
        questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon).performClick();

        shadowOf(monitor).clickMenuItem(4);                               // sign off
        // The sign-off screen is started for a result after a delay, so the test waits until
        // Robolectric has seen that start.
        StartFixture.waitFor(() -> shadowOf(monitor).peekNextStartedActivityForResult() != null, 10000);
        CySignoff signOff = StartFixture.next(monitor, CySignoff.class);
        ViewGroup pad = signOff.findViewById(R.id.activity_main);
        // One ACTION_DOWN at (10, 10) on the layout's last child marks the pad before the name is
        // typed.
        pad.getChildAt(pad.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((EditText) signOff.findViewById(R.id.txtSgnName)).setText("Sam Manager");
        signOff.findViewById(R.id.btnSignOff).performClick();
        StartFixture.returnResult(monitor, signOff, 4);
        // Receiving the sign-off result must close the monitor, and the assertion checks that
        // before the locations list gets the monitor's own result.
        assertTrue(monitor.isFinishing());
        StartFixture.returnResult(locations, monitor, 3);

        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        StartFixture.runSync(StartFixture.next(dashboard, CySync.class));
        // The inspection is found on the server by the GUID taken before sign-off.
        assertEquals("4", SyncServer.value("SELECT PackageLocationStatusId FROM Lnk_PackageLocations WHERE PackageLocationGuid = ?", inspection));
        assertEquals("1", SyncServer.value("SELECT ItemData FROM SurveyResults WHERE PackageLocationGuid = ?", inspection));
    }

    /** A value the sync stand-in holds now. */
    static String server(String sql, String... values) {
        // Turns the checked SQLException into an AssertionError so the method also works inside
        // the lambdas passed to waitFor.
        try {
            return SyncServer.value(sql, values);
        } catch (java.sql.SQLException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Covers a cleaning audit: a block, a room, an answer with a photo and a note, and a mailed
     * report, checked across two syncs.
     */
    @Test
    public void aCleaningInspectionsAnswerPhotoAndReportMailGoUpWithTheNextSync() throws Exception {
        CyMainDashboard dashboard = StartFixture.firstLogin(StartFixture.configure("demo"), "anna", "Secret1!");
        StartFixture.tapTile(dashboard, "Inspections");
        CyPackageList packages = StartFixture.next(dashboard, CyPackageList.class);
        shadowOf((ListView) packages.findViewById(R.id.listPackages)).performItemClick(0);   // Cleaning audit
        CyLocationList locations = StartFixture.next(packages, CyLocationList.class);
        ListView places = locations.findViewById(R.id.listLocations);
        StartFixture.waitFor(() -> places.getAdapter() != null, 10000);
        places.getAdapter().getView(0, null, places).performClick();
        InspectionJobsTest.pick("Monitor");
        CyMonitor monitor = StartFixture.next(locations, CyMonitor.class);
        String inspection = GlobalDataStore.currentRecordGuid;
        // The monitor opens the block screen by itself, with no menu click, so the test only waits
        // for that start.
        StartFixture.waitFor(() -> shadowOf(monitor).peekNextStartedActivityForResult() != null, 10000);
        CyAddEditBlock block = StartFixture.next(monitor, CyAddEditBlock.class);          // its first block
        ((EditText) block.findViewById(R.id.inputBlock)).setText("Ground floor");
        block.findViewById(R.id.btnClBlockOk).performClick();
        StartFixture.returnResult(monitor, block, 17);
        ((android.widget.TabHost) monitor.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Ground floor");
        shadowOf(monitor).clickMenuItem(6);                                                // add a kitchen
        CyAddEditRoom room = StartFixture.next(monitor, CyAddEditRoom.class);
        ((android.widget.Spinner) room.findViewById(R.id.spCLRooms)).setSelection(1);
        // idle runs queued main-looper work, so the spinner's selection callback is done before
        // the name is typed.
        StartFixture.idle();
        ((EditText) room.findViewById(R.id.txtCLName)).setText("Staff kitchen");
        InspectionJobsTest.pressBack(room);
        StartFixture.returnResult(monitor, room, 20);
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        // The same row view is kept for the answer, the photo and the note clicks.
        android.view.View answer = questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView);
        answer.findViewById(R.id.child_item_answer_icon).performClick();                  // yes
        answer.findViewById(R.id.child_item_layout).performClick();
        Intent camera = InspectionJobsTest.pickAndOpen(monitor, "Photo");
        // No camera runs in the test, so a 40x30 PNG is written where the app looks for it, named
        // by the photoGuid set when Photo was picked.
        java.io.File photo = new java.io.File(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {          // the camera writes the picture
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK tells the monitor the picture was taken, and idle lets it handle that before
        // the file is read.
        shadowOf(monitor).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        StartFixture.idle();
        // Bytes read after the app has handled the picture are compared with the Base64 data the
        // server stores for that file name.
        byte[] taken = java.nio.file.Files.readAllBytes(photo.toPath());
        answer.findViewById(R.id.child_item_layout).performClick();
        InspectionJobsTest.pick("Note");
        android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.note_text)).setText("Sticky by the sink");
        note.findViewById(R.id.btn_save_note).performClick();

        shadowOf(monitor).clickMenuItem(34);                                               // e-mail the report
        StartFixture.waitFor(() -> shadowOf(monitor).peekNextStartedActivityForResult() != null, 10000);
        CyEmailRequest email = StartFixture.next(monitor, CyEmailRequest.class);
        ((EditText) email.findViewById(R.id.email_to)).setText("head@school.example");
        ((EditText) email.findViewById(R.id.email_subject)).setText("Ground floor cleaning");
        email.findViewById(R.id.sendButton).performClick();
        StartFixture.returnResult(monitor, email, 4);
        InspectionJobsTest.pressBack(monitor);
        // Back only queues the finish, so the test polls isFinishing before returning the
        // monitor's result.
        StartFixture.waitFor(monitor::isFinishing, 10000);
        StartFixture.returnResult(locations, monitor, 3);

        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        StartFixture.runSync(StartFixture.next(dashboard, CySync.class));
        // The CLResults row is matched by its note text, which proves the note and the photo flag
        // reached the server in one row.
        assertEquals("true", server("SELECT ImagePresent FROM CLResults WHERE PackageLocationGuid = ? AND Notes = 'Sticky by the sink'", inspection));
        String file = server("SELECT Data FROM LinkImages WHERE PackageLocationGuid = ?", inspection);
        assertEquals(photo.getName(), file);
        org.junit.Assert.assertArrayEquals(taken, java.util.Base64.getDecoder().decode(server("SELECT Data FROM Files WHERE FileName = ?", file)));
        // The mail status on the server can change after runSync returns, so it is polled, not
        // read once.
        StartFixture.waitFor(() -> "2".equals(server("SELECT EmailStatus FROM Lnk_PackageLocations WHERE PackageLocationGuid = ?", inspection)), 10000);
        assertEquals("Ground floor cleaning", server("SELECT Subject FROM SentEmails WHERE ToAddress = 'head@school.example'"));

        // Only a second sync brings the server's mail status to the tablet, so the reopened
        // monitor can show the report as sent.
        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);                                // the next sync brings the sent status
        StartFixture.runSync(StartFixture.next(dashboard, CySync.class));
        places.getAdapter().getView(0, null, places).performClick();
        InspectionJobsTest.pick("Monitor");
        CyMonitor again = StartFixture.next(locations, CyMonitor.class);
        shadowOf(again).clickMenuItem(34);
        StartFixture.waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null, 10000);
        CyEmailRequest sent = StartFixture.next(again, CyEmailRequest.class);
        // The status label must begin with the sent text, proving the synced status reached the
        // mail screen.
        assertTrue(((android.widget.TextView) sent.findViewById(R.id.emailStatus)).getText().toString().startsWith(sent.getString(R.string.lblEmailRequestStatusSent)));
    }
}
