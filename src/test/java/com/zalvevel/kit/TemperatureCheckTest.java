/*
 * Exercises the food temperature screens with a probe that advertises and reports readings through
 * Robolectric's Bluetooth adapter. setUp grants the Bluetooth permissions, enables the adapter,
 * points the static GlobalDataStore at a fresh database and creates the menu item, reading, link
 * and template tables. Connection state is kept in static fields of CyKitTemperatureCheck
 * (connectionState, deviceName, deviceManager and the device list fields), which the tests read
 * directly and which outlive any one activity, so tearDown resets them. The tests cover joining a
 * probe from a scan, assigning templates and storing readings, the per-day report, disconnecting
 * and choosing from the device list, rejoining after a dropped link, the five-template cap,
 * rescans, and the limit check in MenuItemAdapter.classifyReading.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.util2.DateUtils;
import app.util2.Row;
import probe.ProbeStandIn;

/** Temperature checks: the probe is found and joined from the check list, its reading stored against the item. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureCheckTest {
    /**
     * The shadowed system adapter; every probe advertises through it, and it is enabled in setUp
     * before any scan is started.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both runtime Bluetooth permissions are granted so scanning and connecting are not
        // stopped by a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        GlobalDataStore.database = new CypDatabase(app, "ZalvevelSQM");
        GlobalDataStore.userGuid = "user-1";
        GlobalDataStore.currentLocationGuid = "loc-1";
        KitTables.create("CREATE TABLE IF NOT EXISTS UserModules (ModuleId TEXT)",
                "CREATE TABLE IF NOT EXISTS TempMenus (_id INTEGER PRIMARY KEY AUTOINCREMENT, MenuItemGuid TEXT, MenuItemName TEXT, ModifiedOn TEXT)",
                "CREATE TABLE IF NOT EXISTS FoodTemperatureReadings (TemperatureReadingGuid TEXT, Rec_id TEXT, Rec_Status INTEGER, ModifiedOn TEXT, LocationGuid TEXT, ReadingDateTime TEXT, MenuItemGuid TEXT, ItemType INTEGER, Description TEXT, UserGuid TEXT, SessionId TEXT, Reading TEXT, DeviceId TEXT, EntryMode INTEGER, TemperatureTemplateGuid TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, LowerLimit TEXT, UpperLimit TEXT, Passed TEXT, Note TEXT)",
                "CREATE TABLE IF NOT EXISTS Lnk_MenuItemTemperatureTemplates (Rec_Id TEXT, MenuItemGuid TEXT, TemperatureTemplateGuid TEXT, ZOrder INTEGER, Rec_Status INTEGER, ModifiedOn TEXT)",
                "CREATE TABLE IF NOT EXISTS TemperatureTemplates (TemperatureTemplateGuid TEXT, Name TEXT, LowerLimit TEXT, UpperLimit TEXT)");
    }

    @After
    public void tearDown() {
        // Without this reset a probe joined in one test would leave the next one starting in a
        // connected or mid-selection state.
        CyKitTemperatureCheck.connectionState = 0;
        CyKitTemperatureCheck.selectingDevice = false;
        CyKitTemperatureCheck.deviceListActivity = null;
        CyKitTemperatureCheck.deviceNameAdapter = null;
    }

    @Test
    public void assignATemplateThenStoreTheProbeReadingAgainstTheItem() throws Exception {
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:55", "Probe 1", "1.0", 21.5f);
        // ModifiedOn is bound as a parameter to the current ISO time; this is the single item the
        // check list is expected to show.
        GlobalDataStore.database.database.execSQL("INSERT INTO TempMenus (MenuItemGuid, MenuItemName, ModifiedOn) VALUES ('item-1', 'Chicken curry', ?)", new Object[]{DateUtils.getNowIso()});
        // Lower limit 63 and no upper limit, so the 74.3 reading taken later passes.
        KitTables.create("INSERT INTO TemperatureTemplates VALUES ('tt-1', 'Cooked', '63', NULL)");

        CyKitTemperatureCheck check = Robolectric.buildActivity(CyKitTemperatureCheck.class).setup().get();
        ListView items = check.findViewById(R.id.listView);
        assertEquals(1, items.getAdapter().getCount());

        // the probe service scans while no probe is joined; the probe answers and is joined at once
        ServiceController<BluetoothProbeService> service = Robolectric.buildService(BluetoothProbeService.class).create();
        // The pause and the looper idle give the newly created service time to start scanning
        // before the probe advertises.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        // connectionState reaching 3 and deviceName taking the probe's name show it was joined
        // with no choice made by the user.
        assertEquals(3, CyKitTemperatureCheck.connectionState);
        assertEquals("Probe 1", CyKitTemperatureCheck.deviceName);
        // The service is destroyed once joined; the joined state stays in the static fields, and
        // probe readings still reach the reading screen below.
        service.destroy();

        // the item's dialog: assign the "Cooked" template
        items.getAdapter().getView(0, null, items).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        CyKitTemperatureTemplateAssign assign = Robolectric.buildActivity(CyKitTemperatureTemplateAssign.class, shadowOf(check).getNextStartedActivity()).setup().get();
        ListView templates = assign.findViewById(R.id.questions);
        // Ticking the only template and saving writes one link row for this item and template with
        // Rec_Status 3, and the screen ends with result code 13.
        templates.getAdapter().getView(0, null, templates).findViewById(R.id.checkbox).performClick();
        assign.findViewById(R.id.save_button).performClick();
        assertEquals(13, shadowOf(assign).getResultCode());
        assertEquals(1, GlobalDataStore.database.query("SELECT * FROM Lnk_MenuItemTemperatureTemplates WHERE MenuItemGuid = 'item-1' AND TemperatureTemplateGuid = 'tt-1' AND Rec_Status = 3").size());

        // the item's dialog again: pick the template and take the reading with the probe
        items.getAdapter().getView(0, null, items).performClick();
        ListView sessions = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(sessions).performItemClick(0);
        CyKitReadFoodTemperature reading = Robolectric.buildActivity(CyKitReadFoodTemperature.class, shadowOf(check).getNextStartedActivity()).setup().get();
        // A live probe measurement is shown with a space before the degree sign.
        probe.measure(74.3f);
        ShadowLooper.idleMainLooper();
        assertEquals("74.3 \u2103", CyKitReadFoodTemperature.temperatureView.getText().toString());

        // OK stores the shown reading with the probe's name as DeviceId; 74.3 is at or above the
        // lower limit 63, so Passed is stored as true, and the screen then finishes.
        reading.findViewById(R.id.but_Ok).performClick();
        ArrayList rows = GlobalDataStore.database.query("SELECT Reading, DeviceId, Passed, MenuItemGuid, TemperatureTemplateGuid, Rec_Status FROM FoodTemperatureReadings");
        assertEquals(1, rows.size());
        Row row = (Row) rows.get(0);
        assertEquals("74.3", row.getValue("Reading"));
        assertEquals("Probe 1", row.getValue("DeviceId"));
        assertEquals("item-1", row.getValue("MenuItemGuid"));
        assertEquals("tt-1", row.getValue("TemperatureTemplateGuid"));
        assertEquals("true", row.getValue("Passed"));
        assertEquals("3", row.getValue("Rec_Status"));
        assertTrue(reading.isFinishing());

        // the same check again later that day: the new probe reading is stored as well
        items.getAdapter().getView(0, null, items).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        // The intent is kept so it can be reused below with its reading extra removed.
        Intent again = shadowOf(check).getNextStartedActivity();
        reading = Robolectric.buildActivity(CyKitReadFoodTemperature.class, again).setup().get();
        // Reopened, the screen first shows the previous reading carried in the intent's TempValue
        // extra, written without the space a live update has.
        assertEquals("74.3\u2103", CyKitReadFoodTemperature.temperatureView.getText().toString());
        probe.measure(80.1f);
        ShadowLooper.idleMainLooper();
        reading.findViewById(R.id.but_Ok).performClick();
        // A second reading for the same item and template on the same day adds a row rather than
        // replacing the first.
        assertEquals(2, GlobalDataStore.database.query("SELECT * FROM FoodTemperatureReadings WHERE MenuItemGuid = 'item-1'").size());
        assertEquals(1, GlobalDataStore.database.query("SELECT * FROM FoodTemperatureReadings WHERE Reading = '80.1'").size());

        // opened with no reading yet, OK without a probe reading stores nothing
        again.removeExtra("TempValue");
        Robolectric.buildActivity(CyKitReadFoodTemperature.class, again).setup().get().findViewById(R.id.but_Ok).performClick();
        assertEquals(2, GlobalDataStore.database.query("SELECT * FROM FoodTemperatureReadings").size());
    }

    @Test
    public void reportShowsOneReadingPerTemplateItemAndDay() {
        // Two readings share item, template and day and one is a day earlier, so grouping by
        // template, item and day leaves two report rows; the failed earlier reading still gets its
        // own row.
        KitTables.create("INSERT INTO TemperatureTemplates VALUES ('tt-1', 'Cooked', '63', NULL)",
                "INSERT INTO FoodTemperatureReadings (MenuItemGuid, TemperatureTemplateGuid, Reading, ReadingDateTime, Description, Passed) VALUES ('item-1', 'tt-1', '70', '2026-12-16T10:00:00.000+0000', 'Chicken curry', 'true')",
                "INSERT INTO FoodTemperatureReadings (MenuItemGuid, TemperatureTemplateGuid, Reading, ReadingDateTime, Description, Passed) VALUES ('item-1', 'tt-1', '71', '2026-12-16T12:00:00.000+0000', 'Chicken curry', 'true')",
                "INSERT INTO FoodTemperatureReadings (MenuItemGuid, TemperatureTemplateGuid, Reading, ReadingDateTime, Description, Passed) VALUES ('item-1', 'tt-1', '58', '2026-12-15T10:00:00.000+0000', 'Chicken curry', 'false')");
        CyKitTemperatureCheck check = Robolectric.buildActivity(CyKitTemperatureCheck.class).setup().get();
        // Menu item 5 starts the report screen; as before, the started intent is taken from the
        // shadow and the screen built by hand.
        shadowOf(check).clickMenuItem(5);
        CyKitTemperatureReport report = Robolectric.buildActivity(CyKitTemperatureReport.class, shadowOf(check).getNextStartedActivity()).setup().get();
        RecyclerView list = report.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void disconnectThenPickTheProbeFromTheDeviceList() throws Exception {
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:77", "Probe 3", "1.0", 5.0f);
        CyKitTemperatureCheck check = Robolectric.buildActivity(CyKitTemperatureCheck.class).setup().get();
        // startScan is called on the shared deviceManager with 1 and 5; the rescan test below
        // treats 5 as the scan's length in seconds.
        CyKitTemperatureCheck.deviceManager.startScan(1, 5);
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        assertEquals(3, CyKitTemperatureCheck.connectionState);

        // While a probe is joined, menu item 2 asks for confirmation; its positive button
        // disconnects and the state returns to 0.
        shadowOf(check).clickMenuItem(2);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, CyKitTemperatureCheck.connectionState);

        // Once disconnected, the same menu item instead starts the device list for a result.
        shadowOf(check).clickMenuItem(2);
        Intent open = shadowOf(check).getNextStartedActivityForResult().intent;
        TalnoLixDeviceListActivity list = Robolectric.buildActivity(TalnoLixDeviceListActivity.class, open).setup().get();
        ListView names = list.findViewById(R.id.paired_devices);
        // Before any rescan the list already shows the probe found by the earlier scan.
        assertEquals("Probe 3", names.getAdapter().getItem(0));
        // a rescan lists what answers now: another probe, then this one
        ProbeStandIn other = new ProbeStandIn(adapter, "00:11:22:33:44:88", "Probe 4", "1.0", 5.0f, false);
        list.findViewById(R.id.rescan).performClick();
        other.advertise(adapter);
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        // Probe 3 moved from index 0 to index 1, so the rescan cleared the list and refilled it in
        // the order probes answered.
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("Probe 3", names.getAdapter().getItem(1));
        shadowOf(names).performItemClick(1);
        // Robolectric does not pass results between activities, so the list's result intent is
        // handed to the check screen, which then joins the chosen probe.
        shadowOf(check).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(3, CyKitTemperatureCheck.connectionState);
        assertEquals("Probe 3", CyKitTemperatureCheck.deviceName);
    }

    @Test
    public void readingsPassWithinInclusiveLimits() {
        // classifyReading(reading, lower, upper) gives 1 inside the limits, -1 outside and 0 for a
        // blank reading; limits are inclusive, so 63 against a lower 63 and 5 against an upper 5
        // both give 1, while 62.9 and 5.1 give -1.
        assertEquals(1, app.list2.MenuItemAdapter.classifyReading("63", "63", ""));
        assertEquals(-1, app.list2.MenuItemAdapter.classifyReading("62.9", "63", ""));
        assertEquals(1, app.list2.MenuItemAdapter.classifyReading("5", "0", "5"));
        assertEquals(-1, app.list2.MenuItemAdapter.classifyReading("5.1", "0", "5"));
        // A blank limit imposes nothing: 9 with no lower limit is judged only against the upper 8
        // and fails.
        assertEquals(-1, app.list2.MenuItemAdapter.classifyReading("9", "", "8"));
        assertEquals(0, app.list2.MenuItemAdapter.classifyReading("", "0", "5"));
    }

    @Test
    public void aDroppedProbeIsJoinedAgainOnTheNextScan() {
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:99", "Probe 5", "1.0", 4.0f);
        Robolectric.buildActivity(CyKitTemperatureCheck.class).setup();
        CyKitTemperatureCheck.deviceManager.startScan(1, 5);
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        assertEquals(3, CyKitTemperatureCheck.connectionState);

        // The link is ended from the probe's side; the screen must fall back to state 0 and clear
        // deviceName.
        probe.dropLink();
        ShadowLooper.idleMainLooper();
        assertEquals(0, CyKitTemperatureCheck.connectionState);
        assertEquals("", CyKitTemperatureCheck.deviceName);

        // Six seconds let the first scan's five-second window run out, so the rejoin below comes
        // from a second scan, not the first one still running.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        CyKitTemperatureCheck.deviceManager.startScan(1, 5);
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        assertEquals(3, CyKitTemperatureCheck.connectionState);
        assertEquals("Probe 5", CyKitTemperatureCheck.deviceName);
    }

    @Test
    public void noMoreThanFiveTemplatesAreAssigned() {
        // Six templates with no limits, one more than the cap.
        for (int i = 1; i <= 6; i++) {
            KitTables.create("INSERT INTO TemperatureTemplates VALUES ('tt-" + i + "', 'Check " + i + "', NULL, NULL)");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyKitTemperatureTemplateAssign.class).putExtra("menuItemGuid", "item-1");
        CyKitTemperatureTemplateAssign assign = Robolectric.buildActivity(CyKitTemperatureTemplateAssign.class, intent).setup().get();
        ListView templates = assign.findViewById(R.id.questions);
        for (int i = 0; i < 6; i++) {
            templates.getAdapter().getView(i, null, templates).findViewById(R.id.checkbox).performClick();
        }
        // Saving with six ticked is refused with a toast and writes no link rows at all.
        assign.findViewById(R.id.save_button).performClick();
        assertEquals("Maximum templates allowed is 5", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, GlobalDataStore.database.query("SELECT * FROM Lnk_MenuItemTemperatureTemplates").size());

        // Clicking the sixth checkbox again unticks it, leaving five, which then save as five
        // links for the item.
        templates.getAdapter().getView(5, null, templates).findViewById(R.id.checkbox).performClick();
        assign.findViewById(R.id.save_button).performClick();
        assertEquals(5, GlobalDataStore.database.query("SELECT * FROM Lnk_MenuItemTemperatureTemplates WHERE MenuItemGuid = 'item-1'").size());
    }

    @Test
    public void aRescanIsNotEndedByTheEarlierScansTimeout() {
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:56", "Probe 6", "1.0", 5.0f);
        CyKitTemperatureCheck check = Robolectric.buildActivity(CyKitTemperatureCheck.class).setup().get();
        CyKitTemperatureCheck.deviceManager.startScan(1, 5);
        // Three seconds in, the first scan is still running when the device list is opened from
        // menu item 2.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(check).clickMenuItem(2);
        TalnoLixDeviceListActivity list = Robolectric.buildActivity(TalnoLixDeviceListActivity.class, shadowOf(check).getNextStartedActivityForResult().intent).setup().get();
        list.findViewById(R.id.rescan).performClick();
        // the first scan's 5 seconds are over, the rescan's are not: a probe that answers now is listed
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Now six seconds after the first scan began but three after the rescan, so the probe is
        // listed only if the rescan's own timer, not the first scan's, decides when scanning
        // stops.
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) list.findViewById(R.id.paired_devices)).getAdapter().getCount());
    }
}
