/*
 * Drives the action list and action details screens under Robolectric. The data comes from
 * ScreensData.open, which runs before each test with package P1, location L1 and package location
 * PL1 as the current globals. openList starts the list with intent extras and waits for its
 * background load to finish. childRow and tapPopupItem reach a row's popup menu the way a tap on
 * the screen would. Edits, new actions with photos and deletions are checked in the local Actions
 * and LinkImages tables through their Rec_Status values. One test uploads to a local SyncServer
 * and reads the row back from it.
 */
package com.zalvevel.common;

import static com.zalvevel.common.ScreensData.idle;
import static com.zalvevel.common.ScreensData.next;
import static com.zalvevel.common.ScreensData.returnResult;
import static com.zalvevel.common.ScreensData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util2.Row;
import app.util2.WebService;
import syncserver.SyncServer;

import java.util.ArrayList;

/** Actions and repairs: the list grouped by GroupText, the popup on a row, the details screen and what it saves for sync. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Runs before every test and puts the current-record globals back, so a test that moves to
     * location L2 does not affect the next test.
     */
    @Before
    public void setUp() throws Exception {
        ScreensData.open();
        GlobalDataStore.packageGuid = "P1";
        GlobalDataStore.currentLocationGuid = "L1";
        GlobalDataStore.currentRecordGuid = "PL1";
        GlobalDataStore.isKitMode = false;
        GlobalDataStore.isSimpleMode = false;
    }

    /**
     * With empty guids the list shows actions from two sites; a question guid such as Q9 limits it
     * to that question.
     */
    private static CyActionList openList(String questionGuid, String locationGuid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyActionList.class)
                .putExtra("QuestionGuid", questionGuid).putExtra("LocationGuid", locationGuid)
                .putExtra("Question", "Is the fridge below 5C?").putExtra("ThisIsForRepairs", false);
        CyActionList list = Robolectric.buildActivity(CyActionList.class, intent).setup().get();
        // Loading finishes after setup() returns, so this waits up to 5 s. When no actions are
        // found the adapter stays null, so the wait also accepts an empty list with no adapter.
        waitFor(() -> list.actions != null && (list.adapter != null || list.actions.isEmpty()), 5000);
        return list;
    }

    /** The row of the expandable list showing the given child, laid out like the screen's own. */
    private static View childRow(CyActionList list, int group, int child) {
        ExpandableListView view = list.findViewById(R.id.actionsListViewGrp);
        // Passing no convertView makes the adapter build a fresh row. Adding the row to the decor
        // view attaches it to the activity's window, like the screen's own rows, before it is
        // clicked.
        View row = list.adapter.getChildView(group, child, false, null, view);
        ((ViewGroup) list.getWindow().getDecorView()).addView(row);
        return row;
    }

    private static void tapPopupItem(String label) {
        // Looks for the item by its title text in the latest popup window. It clicks the item and
        // idles so the item's action runs, and it fails if no title matches.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView title = tracks.getChildAt(i).findViewById(R.id.title);
            if (label.equals(title.getText().toString())) {
                tracks.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + label);
    }

    @Test
    public void packageActionsAreGroupedBySiteAndAnEditWithAPhraseIsSavedForSync() throws Exception {
        CyActionList list = openList("", "");
        assertEquals(2, list.adapter.getGroupCount());
        // Groups are titled by site and come in order, Hill School first and then Vale Hall.
        assertEquals("Hill School", ((app.util2.ActionGroup) list.adapter.getGroup(0)).title);
        assertEquals("Vale Hall", ((app.util2.ActionGroup) list.adapter.getGroup(1)).title);
        assertEquals(2, list.adapter.getChildrenCount(0));

        View row = childRow(list, 0, 1);
        assertEquals("Repair by Sam Reed", ((TextView) row.findViewById(R.id.uas)).getText().toString());
        assertEquals("Fridge at 9C", ((TextView) row.findViewById(R.id.uaDetail)).getText().toString());
        // The second action of the first group shows its type and person in one line, its notes,
        // and its date formatted as "10 Dec 2026".
        assertEquals("10 Dec 2026", ((TextView) row.findViewById(R.id.uaDate)).getText().toString());

        row.performClick();
        tapPopupItem("Edit");
        CyActionDetails details = next(list, CyActionDetails.class);
        EditText notes = details.findViewById(R.id.actiondetails_txt_notes);
        // Choosing Edit opens the details screen with the action's notes already filled in.
        assertEquals("Fridge at 9C", notes.getText().toString());

        details.findViewById(R.id.actiondetails_phrases_button).performClick();
        CyPhrases phrases = next(details, CyPhrases.class);
        ListView phraseList = phrases.findViewById(R.id.phraseList);
        phraseList.getAdapter().getView(0, null, phraseList).performClick();
        // returnResult passes the phrase screen's result back to the details screen, which adds
        // the chosen phrase to the notes. That is why the check uses contains and not equals.
        returnResult(details, phrases);
        assertTrue(notes.getText().toString().contains("Engineer called"));

        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back saves the action and finishes with result code 13. The edited row's Rec_Status is
        // then expected to be 4.
        assertEquals(13, shadowOf(details).getResultCode());
        Row saved = ScreensData.row("SELECT Notes, Rec_Status FROM Actions WHERE ActionGuid = 'AC1'");
        assertTrue(saved.getValue("Notes").contains("Engineer called"));
        assertEquals("4", saved.getValue("Rec_Status"));
    }

    @Test
    public void aQuestionWithoutActionsOpensANewActionThatIsAddedForUpload() throws Exception {
        CyActionList list = openList("Q9", "L1");
        assertTrue(list.actions.isEmpty());
        // Q9 has no actions, so the list opens a new details screen by itself, and next finds it
        // without any tap.
        CyActionDetails details = next(list, CyActionDetails.class);
        ((EditText) details.findViewById(R.id.actiondetails_txt_notes)).setText("Seal is torn");

        details.findViewById(R.id.image_btn).performClick();
        Intent camera = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Creates the image file at the path built from GlobalDataStore.photoGuid before the OK
        // result is delivered, so the screen finds the photo it asked for.
        java.nio.file.Files.write(new java.io.File(GlobalDataStore.storagePath, "ZalvevelImages/" + GlobalDataStore.photoGuid + ".png").toPath(), new byte[]{1, 2, 3});
        shadowOf(details).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The new action picks up the question, location and package-location guids from the
        // intent and the globals, and its type is AT2. Both it and its photo link are expected to
        // have Rec_Status 3.
        Row added = ScreensData.row("SELECT ActionGuid, QuestionGuid, LocationGuid, PackageLocationGuid, ActionTypeGuid, Rec_Status FROM Actions WHERE Notes = 'Seal is torn'");
        Row photo = ScreensData.row("SELECT MediaFileName, Rec_Status FROM LinkImages WHERE ActionGuid = '" + added.getValue("ActionGuid") + "'");
        assertEquals(GlobalDataStore.photoGuid + ".png", photo.getValue("MediaFileName"));
        assertEquals("3", photo.getValue("Rec_Status"));
        assertEquals("Q9", added.getValue("QuestionGuid"));
        assertEquals("L1", added.getValue("LocationGuid"));
        assertEquals("PL1", added.getValue("PackageLocationGuid"));
        assertEquals("AT2", added.getValue("ActionTypeGuid"));
        assertEquals("3", added.getValue("Rec_Status"));
    }

    @Test
    public void anEditedActionGoesUpWithTheNextSync() throws Exception {
        SyncServer.start(0);
        try {
            GlobalDataStore.webService = new WebService();
            GlobalDataStore.webService.url = "http://127.0.0.1:" + SyncServer.port() + "/androidsync/service.asmx";
            // Copies the server's Actions entry from SyncTables into the local SyncTables with
            // Upload set to 'true', so uploadData has that table's column lists to send.
            ArrayList tables = GlobalDataStore.webService.callForRows("DownloadTable", tableParams("SyncTables"));
            for (Object table : tables) {
                app.util2.ServiceRow row = (app.util2.ServiceRow) table;
                if ("Actions".equals(row.get("TableName"))) {
                    GlobalDataStore.database.executeNonQuery("INSERT INTO SyncTables (TableId, TableName, DownloadColumns, UploadColumns, SyncType, Upload, ZOrder) VALUES ('"
                            + row.get("TableId") + "', 'Actions', '" + row.get("DownloadColumns") + "', '" + row.get("UploadColumns") + "', '1', 'true', '1')");
                }
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyActionDetails.class)
                    .putExtra("ActionGuid", "AC2").putExtra("PackageLocationGuid", "PL1").putExtra("LocationGuid", "L1")
                    .putExtra("QuestionGuid", "").putExtra("ThisIsForRepairs", false).putExtra("Module", 1);
            CyActionDetails details = Robolectric.buildActivity(CyActionDetails.class, intent).setup().get();
            ((EditText) details.findViewById(R.id.actiondetails_txt_summarytaken)).setText("Store mopped");
            details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

            GlobalDataStore.uploadData(new android.os.Handler(android.os.Looper.getMainLooper()), false, false);

            String taken = null;
            // Downloads the server's Actions rows and keeps ActionTaken from the row whose Rec_Id
            // is AC2. taken stays null if the upload did not arrive.
            for (Object o : GlobalDataStore.webService.callForRows("DownloadTable", tableParams("Actions"))) {
                app.util2.ServiceRow row = (app.util2.ServiceRow) o;
                if ("AC2".equals(row.get("Rec_Id"))) taken = row.get("ActionTaken");
            }
            assertEquals("Store mopped", taken);
        } finally {
            // Runs in finally so the server is stopped even when an assertion fails.
            SyncServer.stop();
        }
    }

    /**
     * Gives DownloadTable only the TableName parameter.
     */
    private static app.util2.RequestParams tableParams(String table) {
        app.util2.RequestParams params = new app.util2.RequestParams();
        params.add("TableName", table);
        return params;
    }

    @Test
    public void aDeletedActionLeavesTheListAndIsMarkedForTheServer() throws Exception {
        GlobalDataStore.currentLocationGuid = "L2";
        CyActionList list = openList("", "L2");
        // Location L2 has a single action, AC3, and so a single group.
        assertEquals(1, list.adapter.getGroupCount());
        childRow(list, 0, 0).performClick();
        tapPopupItem("Delete");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you want to delete this action? ", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, list.adapter.getGroupCount());
        // The deleted action disappears from the list but its row stays in the table with
        // Rec_Status 5. No row may have Rec_Status 3, so the delete added nothing.
        assertEquals("5", ScreensData.row("SELECT Rec_Status FROM Actions WHERE ActionGuid = 'AC3'").getValue("Rec_Status"));
        assertNull(ScreensData.row("SELECT 1 FROM Actions WHERE Rec_Status = '3'"));
    }

    @Test
    public void aRefreshThatFindsNoActionsEmptiesTheList() throws Exception {
        GlobalDataStore.currentLocationGuid = "L2";
        CyActionList list = openList("", "L2");
        assertEquals(1, list.adapter.getGroupCount());
        // Removes L2's rows without the screen knowing. The refresh then finds nothing, sets
        // adapter to null and clears the view's adapter.
        GlobalDataStore.database.executeNonQuery("DELETE FROM Actions WHERE LocationGuid = 'L2'");
        list.refresh();
        waitFor(() -> list.adapter == null, 5000);
        assertNull(((ExpandableListView) list.findViewById(R.id.actionsListViewGrp)).getExpandableListAdapter());
    }
}
