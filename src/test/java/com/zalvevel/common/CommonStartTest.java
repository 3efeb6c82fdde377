/*
 * Runs the program from its start under Robolectric: configure for site demo, first login and
 * first sync against a local SyncServer, and then the dashboard. From there the tests open tiles,
 * the location list popup and the dashboard menu. Changes are pushed with the next sync and
 * checked through serverValue, which downloads a table from the service. The Config swaps in the
 * TabHost and TabSpec shadows defined in LocationDetailsTest, so that the location details tabs
 * can be counted. The clock is set near noon before each test, and the saved default zone is
 * restored afterwards.
 */
package com.zalvevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvevel.kit.CyKitMain;
import com.zalvevel.sqm.CyLocationList;
import com.zalvevel.sqm.CyPackageList;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

import app.util2.DownloadItem;
import app.util2.PopupMenuItem;
import app.util2.RequestParams;
import app.util2.Row;
import app.util2.ServiceRow;
import syncserver.SyncServer;

/** The common screens from the program's start: login, first sync, dashboard tiles and menu, the location list's popup, then the next sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationDetailsTest.RealTabHost.class, LocationDetailsTest.RealTabSpec.class})
public class CommonStartTest {
    // Holds the default time zone returned by clockAtNoon, so that stop can put it back.
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    @After
    public void stop() {
        // Restores the zone and stops the sync server after each test, whatever the result.
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }


    /** Configures, logs in, runs the first sync and returns the dashboard. */
    private static CyMainDashboard dashboard() throws Exception {
        // Configures the app for database demo; anna's first login runs the first sync and returns
        // the dashboard.
        cyMain main = StartFixture.configure("demo");
        return StartFixture.firstLogin(main, "anna", "Secret1!");
    }


    /** A value the sync service holds now (its rows as the app downloads them). */
    private static String serverValue(String table, String guidColumn, String guid, String column) {
        // Scans the rows in the order they were served and returns the given column of the first
        // row whose guid column matches. It returns null when no row matches.
        RequestParams params = new RequestParams();
        params.add("TableName", table);
        for (Object o : GlobalDataStore.webService.callForRows("DownloadTable", params)) {
            ServiceRow row = (ServiceRow) o;
            if (guid.equals(row.get(guidColumn))) return row.get(column);
        }
        return null;
    }

    @Test
    public void documentsAndWebLinksFromTheDashboardTiles() throws Exception {
        CyMainDashboard dashboard = dashboard();

        StartFixture.tapTile(dashboard, "Documents");
        CyFolderView folders = StartFixture.next(dashboard, CyFolderView.class);
        GridView grid = folders.findViewById(R.id.gridView);
        // The Documents tile shows two folders, and the first folder holds two documents.
        assertEquals(2, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.row_foldercontainer).performClick();
        CyDocuments documents = StartFixture.next(folders, CyDocuments.class);
        ListView list = documents.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hygiene policy", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.recordDisplay)).getText().toString());
        list.getAdapter().getView(1, null, list).performClick();                   // its file came down after the first sync
        assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(documents).getNextStartedActivity().getAction());

        StartFixture.tapTile(dashboard, "Web links");
        CyWebURLs links = StartFixture.next(dashboard, CyWebURLs.class);
        GridView urls = links.findViewById(R.id.URLGrid);
        // The Web links tile lists one link.
        assertEquals(1, urls.getAdapter().getCount());
    }

    @Test
    public void aSitesActionsAndDetailsFromTheLocationListGoUpWithTheNextSync() throws Exception {
        CyMainDashboard dashboard = dashboard();
        StartFixture.tapTile(dashboard, "Inspections");
        CyPackageList packages = StartFixture.next(dashboard, CyPackageList.class);
        ListView packageList = packages.findViewById(R.id.listPackages);
        shadowOf(packageList).performItemClick(1);                        // Quality survey
        CyLocationList locations = StartFixture.next(packages, CyLocationList.class);
        ListView places = locations.findViewById(R.id.listLocations);
        // The location list fills its adapter after start, so the test waits up to 10 s for it.
        StartFixture.waitFor(() -> places.getAdapter() != null, 10000);

        places.getAdapter().getView(0, null, places).performClick();      // North School
        ((PopupMenuItem) ReflectionHelpers.getField(places.getAdapter(), "actionItem")).getListener().onClick(null);
        CyActionList actions = StartFixture.next(locations, CyActionList.class);
        StartFixture.waitFor(() -> actions.adapter != null, 10000);
        assertEquals(1, actions.adapter.getChildrenCount(0));
        // The first group holds one action, and its notes show the data from the first sync.
        app.util2.Action action = (app.util2.Action) actions.adapter.getChild(0, 0);
        assertEquals("Debris under the units", action.notes);

        places.getAdapter().getView(0, null, places).performClick();
        ((PopupMenuItem) ReflectionHelpers.getField(places.getAdapter(), "detailsItem")).getListener().onClick(null);
        CyLocationDetails details = StartFixture.next(locations, CyLocationDetails.class);
        // The details screen has seven tabs and is filled with the location's contact, area and a
        // two-entry list.
        assertEquals(7, ((TabHost) details.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        assertEquals("Ann Cole", ((EditText) details.findViewById(R.id.editL)).getText().toString());
        assertEquals("Production kitchen", ((EditText) details.findViewById(R.id.editAo)).getText().toString());
        assertEquals(2, ((ExpandableListView) details.findViewById(R.id.expandableListView)).getExpandableListAdapter().getChildrenCount(0));
        ((EditText) details.findViewById(R.id.editM)).setText("Kitchen manager");
        ((EditText) details.findViewById(R.id.editAq)).setText("12:15");
        // Back saves the edited contact position and lunch start time and finishes the screen.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(details.isFinishing());

        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        StartFixture.runSync(StartFixture.next(dashboard, CySync.class));
        // After the menu sync, both edits are read back from the service for the same location,
        // one from Locations and one from Ref_UptakeLocationDetails.
        assertEquals("Kitchen manager", serverValue("Locations", "LocationGuid", "22222222-2222-2222-2222-222222222222", "ContactPosition"));
        assertEquals("12:15", serverValue("Ref_UptakeLocationDetails", "LocationGuid", "22222222-2222-2222-2222-222222222222", "LunchStartTime"));
    }

    @Test
    public void theDashboardMenuComposesAnAreaMailAndListsTheExternalApps() throws Exception {
        CyMainDashboard dashboard = StartFixture.firstLogin(StartFixture.configure("demo"), "kim", "Secret1!");
        StartFixture.next(dashboard, CyKitMain.class);                   // kim's one module opens by itself with the area's addresses

        shadowOf(dashboard).clickMenuItem(R.id.menu_email);
        CyEmailCompose compose = StartFixture.next(dashboard, CyEmailCompose.class);
        long now = SystemClock.uptimeMillis();
        // A touch-down on the recipient field opens the address dialog, where item 1 is checked
        // and confirmed.
        compose.findViewById(R.id.email_send_to).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog recipients = ShadowDialog.getLatestDialog();
        ((ListView) recipients.findViewById(R.id.addressList)).setItemChecked(1, true);
        recipients.findViewById(R.id.btnOk).performClick();
        ((EditText) compose.findViewById(R.id.email_body)).setText("The walk-in fridge is fixed.");
        compose.findViewById(R.id.btnSend).performClick();
        // Sending queues the mail in the local SendEmails table, and the first row is checked.
        Row mail = (Row) GlobalDataStore.database.query("SELECT ToAddress, Subject, Body FROM SendEmails").get(0);
        assertEquals("manager@mail.example", mail.getValue("ToAddress"));
        // The subject is the area's address followed by ": ", with the body kept separate.
        assertEquals("1 High Street: ", mail.getValue("Subject"));
        assertEquals("The walk-in fridge is fixed.", mail.getValue("Body"));

        PackageInfo kitchen = new PackageInfo();
        kitchen.packageName = "com.zalvevel.kitchen";
        kitchen.versionName = "1.4";
        kitchen.applicationInfo = new ApplicationInfo();
        kitchen.applicationInfo.packageName = kitchen.packageName;
        // Installs com.zalvevel.kitchen at version 1.4, so the external apps list finds the
        // kitchen app already installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kitchen);
        shadowOf(dashboard).clickMenuItem(R.id.menu_external_apps);
        CyExternalApps apps = StartFixture.next(dashboard, CyExternalApps.class);
        ListView list = apps.findViewById(R.id.listExternalApps);
        StartFixture.waitFor(() -> list.getAdapter() != null, 10000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zalvevel Kitchen", ((DownloadItem) list.getAdapter().getItem(0)).fileName);
        assertEquals(2, ((DownloadItem) list.getAdapter().getItem(0)).downloadedBytes);   // installed at the served version
        assertEquals("Zalvevel Launcher", ((DownloadItem) list.getAdapter().getItem(1)).fileName);
        // The launcher is not installed, so it has no downloaded bytes.
        assertEquals(0, ((DownloadItem) list.getAdapter().getItem(1)).downloadedBytes);

        list.getAdapter().getView(1, null, list).performClick();          // install the launcher
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After the install is confirmed, the test waits up to 20 s for an activity started with
        // the package-archive MIME type.
        StartFixture.waitFor(() -> {                                        // then the installer, with the file
            android.content.Intent started = shadowOf(apps).getNextStartedActivity();
            return started != null && "application/vnd.android.package-archive".equals(started.getType());
        }, 20000);
        String name = "Zalvevel.Launcher_1_com.zalvevel.launcher_2.1.apk";
        // The saved apk must match the server's Files row byte for byte, after the stored Base64
        // text is decoded.
        org.junit.Assert.assertArrayEquals(java.util.Base64.getDecoder().decode(SyncServer.value("SELECT Data FROM Files WHERE FileName = ?", name)),
                java.nio.file.Files.readAllBytes(new java.io.File(apps.getExternalFilesDir("/ZalvevelData/ExternalApps/"), name).toPath()));
    }
}
