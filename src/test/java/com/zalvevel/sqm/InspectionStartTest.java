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
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    @After
    public void stop() {
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }


    @Test
    public void surveyFromTheInspectionsTileIsSignedOffAndGoesUpWithTheNextSync() throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "anna", "Secret1!");

        GridView tiles = dashboard.findViewById(R.id.idGrid);
        shadowOf(tiles).populateItems();
        tiles.getChildAt(0).findViewById(R.id.Layout).performClick();                               // Inspections
        CyPackageList packages = StartFixture.next(dashboard, CyPackageList.class);
        ListView packageList = packages.findViewById(R.id.listPackages);
        assertEquals(4, packageList.getAdapter().getCount());
        shadowOf(packageList).performItemClick(1);                        // Quality survey
        CyLocationList locations = StartFixture.next(packages, CyLocationList.class);
        ListView places = locations.findViewById(R.id.listLocations);
        StartFixture.waitFor(() -> places.getAdapter() != null, 10000);
        places.getAdapter().getView(0, null, places).performClick();      // North School
        InspectionJobsTest.pick("Monitor");
        CyMonitor monitor = StartFixture.next(locations, CyMonitor.class);
        StartFixture.waitFor(() -> GlobalDataStore.dataAccess != null && GlobalDataStore.dataAccess.groupAdapter != null, 10000);
        String inspection = GlobalDataStore.cachedDeviceName;
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.dataAccess.groupAdapter;
        questions.getChildView(0, 0, false, null, GlobalDataStore.dataAccess.listView).findViewById(R.id.child_item_answer_icon).performClick();

        shadowOf(monitor).clickMenuItem(4);                               // sign off
        StartFixture.waitFor(() -> shadowOf(monitor).peekNextStartedActivityForResult() != null, 10000);
        CySignoff signOff = StartFixture.next(monitor, CySignoff.class);
        ViewGroup pad = signOff.findViewById(R.id.activity_main);
        pad.getChildAt(pad.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((EditText) signOff.findViewById(R.id.txtSgnName)).setText("Sam Manager");
        signOff.findViewById(R.id.btnSignOff).performClick();
        StartFixture.returnResult(monitor, signOff, 4);
        assertTrue(monitor.isFinishing());
        StartFixture.returnResult(locations, monitor, 3);

        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        StartFixture.runSync(StartFixture.next(dashboard, CySync.class));
        assertEquals("4", SyncServer.value("SELECT PackageLocationStatusId FROM Lnk_PackageLocations WHERE PackageLocationGuid = ?", inspection));
        assertEquals("1", SyncServer.value("SELECT ItemData FROM SurveyResults WHERE PackageLocationGuid = ?", inspection));
    }
}
