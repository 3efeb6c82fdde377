/*
 * Drives the app from its start: configure the "demo" setup, log in for the first time as "anna",
 * and land on the dashboard. From there it goes down the Staff tile to a site's staff and to one
 * member's documents, which sit behind her PIN. It also goes down the Assets tile to a site's
 * assets. Each screen is reached the same way: tap a row, pick an action from the popup, take the
 * activity that was started next, and poll until its adapter exists. The default time zone saved
 * in the @Before is restored in the @After, and the sync server is stopped there.
 */
package com.zalvevel.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvevel.asset.CyAssetList;
import com.zalvevel.asset.CyAssetLocationList;
import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.R;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.TimeZone;

import app.util2.Row;
import syncserver.SyncServer;

/** The staff and asset tiles from the program's start: login, first sync, dashboard, a site's staff and a site's assets. */
@RunWith(RobolectricTestRunner.class)
public class StaffAssetStartTest {
    /**
     * The zone that stop() puts back as the JVM default after each test, taken from what
     * clockAtNoon hands back.
     */
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    @After
    public void stop() {
        // @After runs even when the test fails, so the zone and the sync server never carry over
        // into the next test.
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }

    private static CyMainDashboard dashboard() throws Exception {
        // Configuration comes first: firstLogin works on the main activity that configure returns.
        cyMain main = StartFixture.configure("demo");
        return StartFixture.firstLogin(main, "anna", "Secret1!");
    }


    @Test
    public void aSitesStaffAndAssetsFromTheDashboardTiles() throws Exception {
        CyMainDashboard dashboard = dashboard();

        StartFixture.tapTile(dashboard, "Staff");
        CyStaffLocationList staffSites = StartFixture.next(dashboard, CyStaffLocationList.class);
        // The adapter stays null until the list has loaded, so the test polls it, with a limit of
        // 10000, before reading anything.
        StartFixture.waitFor(() -> staffSites.adapter != null, 10000);
        StaffAssetData.tapRow(staffSites, staffSites.adapter, 0);
        StaffAssetData.tapPopupItem(staffSites.getString(R.string.btnStaff));
        CyStaffList staff = StartFixture.next(staffSites, CyStaffList.class);
        StartFixture.waitFor(() -> staff.adapter != null, 10000);
        // The first site has two staff, and Dora Finch is listed first.
        assertEquals(2, staff.adapter.getCount());
        assertEquals("Dora Finch", staff.adapter.getItem(0).getValue("Name"));
        StaffAssetData.tapRow(staff, staff.adapter, 0);                     // her documents, behind her PIN: View opens the downloaded file
        StaffAssetData.tapPopupItem(staff.getString(R.string.stDocuments));
        // Choosing Documents shows the PIN dialog rather than a new screen, so it is fetched as
        // the latest dialog.
        android.app.Dialog pin = ShadowDialog.getLatestDialog();
        ((CyNumberPicker) pin.findViewById(R.id.npPinCode)).setValue("4821");
        // With the right PIN, 4821, OK opens the document list; a wrong PIN is refused, as
        // StaffJobsTest shows.
        pin.findViewById(R.id.btnOK).performClick();
        CyStaffDocumentList documents = StartFixture.next(staff, CyStaffDocumentList.class);
        StartFixture.waitFor(() -> documents.adapter != null, 10000);
        StaffAssetData.tapRow(documents, documents.adapter, 0);
        StaffAssetData.tapPopupItem(documents.getString(R.string.btnView));
        // Only the intent's action is checked: View hands the file to another app instead of
        // opening a screen of its own.
        assertEquals(Intent.ACTION_VIEW, shadowOf(documents).getNextStartedActivity().getAction());

        // The tile is tapped on the same dashboard object as before, so the staff screens started
        // earlier do not get in the way.
        StartFixture.tapTile(dashboard, "Assets");
        CyAssetLocationList assetSites = StartFixture.next(dashboard, CyAssetLocationList.class);
        StartFixture.waitFor(() -> assetSites.adapter != null, 10000);
        StaffAssetData.tapRow(assetSites, assetSites.adapter, 0);
        StaffAssetData.tapPopupItem(assetSites.getString(R.string.assets));
        CyAssetList assets = StartFixture.next(assetSites, CyAssetList.class);
        StartFixture.waitFor(() -> assets.adapter != null, 10000);
        assertEquals(3, assets.adapter.getCount());
        // This adapter's getItem needs a cast to Row, unlike the staff adapter, whose items are
        // read as rows directly.
        assertEquals("Dairy fridge", ((Row) assets.adapter.getItem(0)).getValue("Description"));
        assertTrue(new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/ph-oven.png").isFile());   // the oven's photo, where the photo viewer opens it
    }
}
