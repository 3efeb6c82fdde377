/*
 * Drives the asset screens end to end under Robolectric against StaffAssetData's fixture database
 * and server tables. The site list opens a site's assets, and the popups on its rows lead to
 * details, deletion and relocation. setUp reports an NFC feature and opens the fixture, and
 * tearDown closes it. Local changes are checked with row(...) queries on the database. Uploads
 * through GlobalDataStore.uploadData are checked with serverValue against the fixture's server
 * rows. NFC tags arrive as hand-built NDEF intents or through the NfcTagStandIn shadows.
 */
package com.zalvevel.asset;

import static com.zalvevel.staff.StaffAssetData.DEPOT;
import static com.zalvevel.staff.StaffAssetData.SCHOOL;
import static com.zalvevel.staff.StaffAssetData.idle;
import static com.zalvevel.staff.StaffAssetData.next;
import static com.zalvevel.staff.StaffAssetData.returnResult;
import static com.zalvevel.staff.StaffAssetData.row;
import static com.zalvevel.staff.StaffAssetData.tapPopupItem;
import static com.zalvevel.staff.StaffAssetData.tapRow;
import static com.zalvevel.staff.StaffAssetData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.R;
import com.zalvevel.staff.StaffAssetData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.util2.NfcTimesheetHelper;
import app.util2.Row;
import app.util2.ServiceRow;
import nfc.NfcTagStandIn;

/** The asset tile's jobs: sites, a site's assets and NFC find, asset details with photo, NFC tag writing, relocation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagStandIn.NdefTag.class, NfcTagStandIn.Connection.class, StaffAssetData.RealTabHost.class, StaffAssetData.RealTabSpec.class})
public class AssetJobsTest {

    @Before
    public void setUp() throws Exception {
        // The device is marked as having NFC before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        StaffAssetData.open();
    }

    @After
    public void tearDown() {
        StaffAssetData.close();
    }

    /** The asset tile's site list, then the school's assets through the row's Assets action. */
    private CyAssetList openAssetsOfSchool() throws Exception {
        // setup() takes the activity through create, start and resume. Its list loads
        // asynchronously, so the test polls up to five seconds for the adapter.
        CyAssetLocationList sites = Robolectric.buildActivity(CyAssetLocationList.class).setup().get();
        waitFor(() -> sites.adapter != null, 5000);
        // The first site must be the school with three assets, which every test below builds on.
        assertEquals("3", ((Row) sites.adapter.getItem(0)).getValue("AssetCount"));
        tapRow(sites, sites.adapter, 0);
        // Picking Assets from the row's popup opens that site's asset list as the next activity.
        tapPopupItem(sites.getString(R.string.assets));
        CyAssetList list = next(sites, CyAssetList.class);
        waitFor(() -> list.adapter != null, 5000);
        return list;
    }

    private static String serverValue(String table, String guid, String column) {
        // Scans the table's server rows for the asset guid and returns the column's value, or null
        // when no row carries that guid.
        for (Object o : StaffAssetData.serverRows(table)) {
            if (guid.equals(((ServiceRow) o).get("AssetGuid"))) return ((ServiceRow) o).get(column);
        }
        return null;
    }

    @Test
    public void sitesListTheirAssets() throws Exception {
        CyAssetList list = openAssetsOfSchool();
        assertEquals(3, list.adapter.getCount());
        assertEquals("Dairy fridge", ((Row) list.adapter.getItem(0)).getValue("Description"));
        // The title joins the site's address with the asset count.
        assertEquals("1 High Street: Assets (3)", list.getTitle().toString());
    }

    @Test
    public void aTouchedTagFindsItsAsset() throws Exception {
        CyAssetList list = openAssetsOfSchool();
        // This record has only three colon fields, prefix, type 2 and guid, so it must not change
        // the list.
        NdefMessage shortTag = new NdefMessage(NdefRecord.createTextRecord("en", "ZalvevelNFCrec:2:as-fridge"));   // no code: ignored
        list.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{shortTag}));
        // The full record has five fields: prefix, type 2, asset guid, asset code and a last
        // field.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "ZalvevelNFCrec:2:as-fridge:FR-2002:0f1e"));
        list.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
        // One remaining row shows the list was narrowed to the tagged asset.
        waitFor(() -> list.adapter.getCount() == 1, 5000);
        assertEquals("as-fridge", ((Row) list.adapter.getItem(0)).getValue("AssetGuid"));
    }

    @Test
    public void anAssetDeletedFromTheSearchStaysDeleted() throws Exception {
        CyAssetList list = openAssetsOfSchool();
        EditText search = list.findViewById(R.id.assetSearch);
        search.setText("FR-2002");
        // Filtering by the fridge's code leaves exactly one row.
        waitFor(() -> list.adapter.getCount() == 1, 5000);
        tapRow(list, list.adapter, 0);
        tapPopupItem(list.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the tasks the confirmed delete posted before the title is read.
        idle();
        // The count reads shown/total: none of the two remaining assets matches the search that is
        // still active.
        assertEquals("1 High Street: Assets (0/2)", list.getTitle().toString());
        search.setText("");
        waitFor(() -> list.adapter.getCount() == 2, 5000);
        // The deleted row stays in the table with Rec_Status 5, and clearing the search shows the
        // other two assets.
        assertEquals("5", row("SELECT Rec_Status FROM Assets WHERE AssetGuid = 'as-fridge'").getValue("Rec_Status"));
    }

    private CyAssetInfo openOven(CyAssetList list) {
        int oven = 0;
        while (!"as-oven".equals(((Row) list.adapter.getItem(oven)).getValue("AssetGuid"))) oven++;
        tapRow(list, list.adapter, oven);
        tapPopupItem(list.getString(R.string.edit));
        return next(list, CyAssetInfo.class);
    }

    @Test
    public void assetDetailsAreEditedAndGoUpWithSync() throws Exception {
        CyAssetList list = openAssetsOfSchool();
        CyAssetInfo info = openOven(list);
        EditText serial = info.findViewById(R.id.serialno_input);
        assertEquals("OV-1001", serial.getText().toString());
        // The image view was created from the camera drawable resource.
        assertEquals(R.drawable.camera, shadowOf(((android.widget.ImageView) info.findViewById(R.id.assetimg)).getDrawable()).getCreatedFromResId());
        EditText description = info.findViewById(R.id.description_input);
        assertEquals("Main oven", description.getText().toString());
        description.setText("Combi oven");
        // Pressing Back saves the edit, which the query below reads back.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Row saved = row("SELECT Description, AssetCode, Rec_Status FROM Assets WHERE AssetGuid = 'as-oven'");
        assertEquals("Combi oven", saved.getValue("Description"));
        assertEquals("OV-1001", saved.getValue("AssetCode"));
        // In these tests an edited existing row has Rec_Status 4, a new one 3 and a deleted one 5.
        assertEquals("4", saved.getValue("Rec_Status"));
        // The upload runs with a main-looper handler, after which the server row holds the new
        // description.
        GlobalDataStore.uploadData(new android.os.Handler(android.os.Looper.getMainLooper()), false, false);
        assertEquals("Combi oven", serverValue("Assets", "as-oven", "Description"));
    }

    @Test
    public void aNewAssetIsSavedOnBack() throws Exception {
        CyAssetList list = openAssetsOfSchool();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.itemAddAsset));
        CyAssetInfo info = next(list, CyAssetInfo.class);
        ((android.widget.Spinner) info.findViewById(R.id.category_spinner)).setSelection(2);   // Kitchen equipment
        // idle runs the work the category change posted before a type is picked.
        idle();
        ((android.widget.Spinner) info.findViewById(R.id.type_spinner)).setSelection(1);
        ((EditText) info.findViewById(R.id.description_input)).setText("Toaster");
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Row saved = row("SELECT AssetNumber, LocationGuid, Rec_Status FROM Assets WHERE Description = 'Toaster'");
        // A new asset starts with AssetNumber 0 and belongs to the site the list was opened for.
        assertEquals("0", saved.getValue("AssetNumber"));
        assertEquals(SCHOOL, saved.getValue("LocationGuid"));
        assertEquals("3", saved.getValue("Rec_Status"));
    }

    @Test
    public void anAssetsTagIsWritten() throws Exception {
        // The default NFC adapter is reported enabled for the tag-writing flow.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        CyAssetInfo info = openOven(openAssetsOfSchool());
        // Menu item 2 starts tag writing. Once its dialog is confirmed, the screen waits for a
        // tag, which the next intent delivers.
        info.onOptionsItemSelected(new RoboMenuItem(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        info.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, NfcTagStandIn.newTag()));

        // Touching the tag again reads the text that was written to it.
        String text = NfcTimesheetHelper.readNdefText(NfcTagStandIn.touch(NfcAdapter.ACTION_NDEF_DISCOVERED));
        // Of the colon fields, the first four are checked: prefix, type 2, asset guid and asset
        // code.
        String[] parts = text.split(":");
        assertEquals("ZalvevelNFCrec", parts[0]);
        assertEquals("2", parts[1]);
        assertEquals("as-oven", parts[2]);
        assertEquals("OV-1001", parts[3]);
    }

    @Test
    public void anAssetIsRelocatedAndTheMoveGoesUpWithSync() throws Exception {
        CyAssetList list = openAssetsOfSchool();
        tapRow(list, list.adapter, 0);
        tapPopupItem(list.getString(R.string.relocate));
        // Choosing Relocate shows the relocation panel on the asset list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.reLocatingPanel).getVisibility());
        list.findViewById(R.id.relocateBtn).performClick();

        // The relocate button opens the site list again as the target picker.
        CyAssetLocationList targets = next(list, CyAssetLocationList.class);
        waitFor(() -> targets.adapter != null, 5000);
        // Only the depot is offered, so the asset's current site is not a choice.
        assertEquals(1, targets.adapter.getCount());
        assertEquals(DEPOT, ((Row) targets.adapter.getItem(0)).getValue("LocationGuid"));
        tapRow(targets, targets.adapter, 0);
        tapPopupItem("Relocate here");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the move closes the target screen.
        assertTrue(targets.isFinishing());

        Row moved = row("SELECT LocationGuid, Rec_Status FROM Assets WHERE AssetGuid = 'as-fridge'");
        assertEquals(DEPOT, moved.getValue("LocationGuid"));
        // The move is stored at once as an edit with Rec_Status 4.
        assertEquals("4", moved.getValue("Rec_Status"));
        // Handing the result back reloads the list with the two assets left and hides the panel,
        // while the current location stays the school.
        returnResult(list, targets);
        waitFor(() -> list.adapter.getCount() == 2, 5000);
        assertEquals(View.GONE, list.findViewById(R.id.reLocatingPanel).getVisibility());
        assertEquals(SCHOOL, GlobalDataStore.currentLocationGuid);

        GlobalDataStore.uploadData(new android.os.Handler(android.os.Looper.getMainLooper()), false, false);
        // After the upload, the server row shows the asset at the depot.
        assertEquals(DEPOT, serverValue("Assets", "as-fridge", "LocationGuid"));
    }
}
