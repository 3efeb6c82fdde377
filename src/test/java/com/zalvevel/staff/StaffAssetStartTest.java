package com.zalvevel.staff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvevel.asset.CyAssetList;
import com.zalvevel.asset.CyAssetLocationList;
import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.sqm.R;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;

import app.util2.Row;
import syncserver.SyncServer;

/** The staff and asset tiles from the program's start: login, first sync, dashboard, a site's staff and a site's assets. */
@RunWith(RobolectricTestRunner.class)
public class StaffAssetStartTest {
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", ((12 - utcHour + 36) % 24) - 12)));
    }

    @After
    public void stop() {
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }

    private static CyMainDashboard dashboard() throws Exception {
        cyMain main = StartFixture.configure("demo");
        StartFixture.login(main, "anna", "Secret1!");
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 30000);
        CySync sync = StartFixture.next(main, CySync.class);
        ((Button) sync.findViewById(R.id.btnOK)).performClick();
        StartFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Sync time"), 60000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartFixture.idle();
        StartFixture.returnResult(main, sync, 1);
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        return StartFixture.next(main, CyMainDashboard.class);
    }

    private static void tapTile(Activity dashboard, String label) {
        GridView tiles = dashboard.findViewById(R.id.idGrid);
        shadowOf(tiles).populateItems();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.Label)).getText().toString().startsWith(label)) {
                tile.findViewById(R.id.Layout).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    @Test
    public void aSitesStaffAndAssetsFromTheDashboardTiles() throws Exception {
        CyMainDashboard dashboard = dashboard();

        tapTile(dashboard, "Staff");
        CyStaffLocationList staffSites = StartFixture.next(dashboard, CyStaffLocationList.class);
        StartFixture.waitFor(() -> staffSites.adapter != null, 10000);
        StaffAssetData.tapRow(staffSites, staffSites.adapter, 0);
        StaffAssetData.tapPopupItem(staffSites.getString(R.string.btnStaff));
        CyStaffList staff = StartFixture.next(staffSites, CyStaffList.class);
        StartFixture.waitFor(() -> staff.adapter != null, 10000);
        assertEquals(2, staff.adapter.getCount());
        assertEquals("Dora Finch", staff.adapter.getItem(0).getValue("Name"));

        tapTile(dashboard, "Assets");
        CyAssetLocationList assetSites = StartFixture.next(dashboard, CyAssetLocationList.class);
        StartFixture.waitFor(() -> assetSites.adapter != null, 10000);
        StaffAssetData.tapRow(assetSites, assetSites.adapter, 0);
        StaffAssetData.tapPopupItem(assetSites.getString(R.string.assets));
        CyAssetList assets = StartFixture.next(assetSites, CyAssetList.class);
        StartFixture.waitFor(() -> assets.adapter != null, 10000);
        assertEquals(3, assets.adapter.getCount());
        assertEquals("Dairy fridge", ((Row) assets.adapter.getItem(0)).getValue("Description"));
    }
}
