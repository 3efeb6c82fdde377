/*
 * Drives the inspection screens end to end under Robolectric. Each test builds activities with
 * Robolectric.buildActivity, taps views, menus and dialogs, then reads the rows the screens wrote
 * through InspectionFixture.rows. setUp runs signedIn before every test, and most tests then call
 * one of the fixture's package helpers. Screens load on other threads, so the tests wait with
 * settle before touching adapters. A screen started for a result is run by finishWithResult, and
 * its result is handed back with receiveResult, as the platform would. pick, pickAndOpen,
 * pressBack and pickTime are the shared gestures.
 */
package com.zalvevel.sqm;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.list.MonitorArrayAdapter;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static com.zalvevel.sqm.InspectionFixture.*;

/**
 * Robolectric gives each test a fresh application, and signedIn uses its external files folder as
 * the storage path.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {
    /**
     * Each test starts signed in with empty tables, since signedIn drops and recreates them.
     */
    @Before
    public void setUp() {
        signedIn();
    }

    /**
     * Two packages give two list rows. The assertions show that position 1 is the survey package,
     * and that clicking it both starts CyLocationList and sets packageGuid and packageTypeId.
     */
    @Test
    public void packageListOpensLocationsOfThePickedPackage() {
        sql("INSERT INTO Packages (PackageGuid, Description, PackageTypeId) VALUES ('" + SURVEY + "', 'Quality survey', '2'), ('" + CLEAN + "', 'Cleaning', '15')");
        sql("INSERT INTO Lnk_PackageQuestionnaires (PackageGuid, QuestionnaireGuid) VALUES ('" + SURVEY + "', 'q-1'), ('" + CLEAN + "', 'q-2')");
        CyPackageList packages = Robolectric.buildActivity(CyPackageList.class).setup().get();
        ListView list = packages.findViewById(R.id.listPackages);
        // The package list gets only one drain and no settle, unlike the location list, so its
        // rows are expected to be in place by then.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        // performItemClick goes through the ListView's item click listener, as a tap would.
        Shadows.shadowOf(list).performItemClick(1);
        Intent next = Shadows.shadowOf(packages).getNextStartedActivity();
        assertEquals(CyLocationList.class.getName(), next.getComponent().getClassName());
        assertEquals(SURVEY, com.zalvevel.common.GlobalDataStore.packageGuid);
        assertEquals(2, com.zalvevel.common.GlobalDataStore.packageTypeId);
    }

    /**
     * Worked score: TotalScore 45 over TotalWeight 60 is 0.75, shown as 'Score: 75%'. pl-1, with
     * status 4, shows 'Closed'; pl-2, with status 1, shows 'Open'.
     */
    @Test
    public void locationListShowsStatusAndScoreAndFiltersByText() {
        GlobalDataStore.packageGuid = SURVEY;
        GlobalDataStore.packageTypeId = 2;
        GlobalDataStore.packageDescription = "Quality survey";
        sql("INSERT INTO Lnk_PackageLocations (PackageGuid, PackageLocationGuid, LocationGuid, PackageLocationStatusId, Rec_Status, SignoffDate, TotalScore, TotalWeight, NumberOfClosedInspections) VALUES ('" + SURVEY + "', 'pl-1', '" + LOC + "', '4', '0', '2026-12-01T10:00:00.000+0000', '45', '60', '3')");
        sql("INSERT INTO Lnk_PackageLocations (PackageGuid, PackageLocationGuid, LocationGuid, PackageLocationStatusId, Rec_Status) VALUES ('" + SURVEY + "', 'pl-2', '" + LOC2 + "', '1', '0')");
        // Any non-empty Icon is given, and together with the two flags below the type icon view is
        // expected to be visible.
        sql("UPDATE Ref_LocationType SET Icon = 'aWNvbg=='");
        GlobalDataStore.showLocationOptions = GlobalDataStore.showLocationTypeIcons = true;   // settings that show the type's icon
        CyLocationList screen = Robolectric.buildActivity(CyLocationList.class).setup().get();
        ListView list = screen.findViewById(R.id.listLocations);
        // The list is filled from a loader thread, so the adapter stays null until settle has run
        // what the loader posts.
        settle(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Closed", ((TextView) first.findViewById(R.id.location_status)).getText().toString());
        assertEquals("Score: 75%", ((TextView) first.findViewById(R.id.location_score)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.location_type_icon).getVisibility());
        assertEquals("Open", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.location_status)).getText().toString());

        ((EditText) screen.findViewById(R.id.location_filter)).setText("depot");
        // The lower-case 'depot' is expected to match 'Mill Lane Depot' only, and the title counts
        // shown rows against all rows, '(1/2)'.
        settle(() -> list.getAdapter().getCount() == 1);
        assertEquals("Mill Lane Depot", ((Row) list.getAdapter().getItem(0)).getValue("Address1"));
        assertEquals("Quality survey: Sites (1/2)", screen.getTitle().toString());
    }

    /**
     * A CLTMPLBlocks row for LOC must make the badge on LOC's row visible; LOC is row 0.
     */
    @Test
    public void theCleaningListMarksTheSitesWithASavedBlockTemplate() {
        cleaningOpened();
        // The block template is keyed by LocationGuid, not by a package-location.
        sql("INSERT INTO CLTMPLBlocks (BlockGuid, BlockName, LocationGuid, ZOrder, Rec_Status) VALUES ('blk-1', 'Ground floor', '" + LOC + "', '1', '0')");
        CyLocationList screen = Robolectric.buildActivity(CyLocationList.class).setup().get();
        ListView list = screen.findViewById(R.id.listLocations);
        settle(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.location_position_badge).getVisibility());
    }

    /**
     * The full survey path: open from the list, answer, press back, then check the stored answers,
     * the visit row and the list's status.
     */
    @Test
    public void inspectionFromTheLocationListScoresQuestionsAndStoresResultsForUpload() {
        surveyOpened();
        sql("DELETE FROM Lnk_PackageLocations WHERE PackageLocationGuid <> 'pl-1'");
        CyLocationList locations = Robolectric.buildActivity(CyLocationList.class).setup().get();
        ListView list = locations.findViewById(R.id.listLocations);
        settle(() -> list.getAdapter() != null);
        // the user taps the location and picks "Monitor" on its menu
        list.getAdapter().getView(0, null, list).performClick();
        pick("Monitor");
        // The intent the list started is reused to build CyMonitor, so the monitor sees the same
        // extras.
        Intent open = Shadows.shadowOf(locations).getNextStartedActivityForResult().intent;
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class, open).setup().get();
        // Waits until the monitor has published its tab and adapter through the static monitorTab.
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        String visitGuid = GlobalDataStore.currentRecordGuid;
        assertNotEquals("a new inspection of an open location gets its own record", "pl-1", visitGuid);
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        assertEquals(1, questions.getGroupCount());
        assertEquals(2, questions.getChildrenCount(0));
        View first = questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView);
        // Each tap on the answer icon moves the answer along; from the comments here, one tap is
        // yes and a second is no.
        first.findViewById(R.id.child_item_answer_icon).performClick();   // yes
        View second = questions.getChildView(0, 1, false, null, GlobalDataStore.monitorTab.listView);
        second.findViewById(R.id.child_item_answer_icon).performClick();  // yes
        second.findViewById(R.id.child_item_answer_icon).performClick();  // no

        // Back both saves and finishes; settle waits for the finish before the stored rows are
        // read.
        pressBack(monitor);
        settle(monitor::isFinishing);
        assertTrue(monitor.isFinishing());
        // Worked score: sq-1 (weight 2) yes and sq-2 (weight 1) no store ItemData 1 and 0, and
        // give the visit TotalScore 2 and TotalWeight 3. Rec_Status '3' is expected on both the
        // answers and the visit row.
        ArrayList<Row> results = rows("SELECT SurveyQuestionGuid, ItemData, Rec_Status FROM SurveyResults WHERE PackageLocationGuid = '" + visitGuid + "' ORDER BY SurveyQuestionGuid");
        assertEquals(2, results.size());
        assertEquals("1", results.get(0).getValue("ItemData"));
        assertEquals("0", results.get(1).getValue("ItemData"));
        assertEquals("3", results.get(0).getValue("Rec_Status"));
        Row visit = rows("SELECT PackageLocationStatusId, Rec_Status, TotalScore, TotalWeight, UserGuid FROM Lnk_PackageLocations WHERE PackageLocationGuid = '" + visitGuid + "'").get(0);
        assertEquals("2", visit.getValue("PackageLocationStatusId"));
        assertEquals("3", visit.getValue("Rec_Status"));
        assertEquals("2", visit.getValue("TotalScore"));
        assertEquals("3", visit.getValue("TotalWeight"));
        assertEquals("user-1", visit.getValue("UserGuid"));

        // back on the list the location is in progress
        Shadows.shadowOf(locations).receiveResult(open, Shadows.shadowOf(monitor).getResultCode(), null);
        // receiveResult passes the monitor's result code back to the list, which reloads; settle
        // waits until row 0 reads 'In Progress', matching the visit's new status 2.
        settle(() -> "In Progress".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.location_status)).getText().toString()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("In Progress", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.location_status)).getText().toString());
    }

    /**
     * Flavours pick which questions an inspection shows, and the pick is kept on the visit and in
     * preferences.
     */
    @Test
    public void theFlavourPickedForAnInspectionChoosesItsQuestionsAndIsStored() {
        surveyOpened();
        // Three named flags and an empty fourth; position 1 in the flavour dialog is expected to
        // be the second name, 'Lunch'.
        GlobalDataStore.useFlavours = true;
        GlobalDataStore.flag1Value = "Breakfast";
        GlobalDataStore.flag2Value = "Lunch";
        GlobalDataStore.flag3Value = "Dinner";
        GlobalDataStore.flag4Value = "";
        // sq-1 is only in F1 and sq-2 only in F2, so picking the second flavour leaves sq-2 as the
        // group's only question.
        sql("UPDATE SurveyQuestions SET F1 = CASE SurveyQuestionGuid WHEN 'sq-1' THEN 'true' ELSE 'false' END, F2 = CASE SurveyQuestionGuid WHEN 'sq-2' THEN 'true' ELSE 'false' END");
        sql("DELETE FROM Lnk_PackageLocations WHERE PackageLocationGuid <> 'pl-1'");
        CyLocationList locations = Robolectric.buildActivity(CyLocationList.class).setup().get();
        ListView list = locations.findViewById(R.id.listLocations);
        settle(() -> list.getAdapter() != null);
        list.getAdapter().getView(0, null, list).performClick();
        pick("Monitor");
        // With useFlavours on, picking Monitor shows a flavour dialog before the monitor is
        // started.
        android.app.AlertDialog flavours = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Shadows.shadowOf(flavours).clickOnItem(1);                         // Lunch
        Intent open = Shadows.shadowOf(locations).getNextStartedActivityForResult().intent;
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class, open).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        assertEquals(1, GlobalDataStore.monitorTab.groupAdapter.getChildrenCount(0));
        assertEquals("sq-2", ((app.util2.AttendanceState) GlobalDataStore.monitorTab.groupAdapter.getChild(0, 0)).guid);
        GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon).performClick();
        pressBack(monitor);
        settle(monitor::isFinishing);
        // The visit stores the flavour both as its name and as 'F2', and index 1 is kept in the
        // CySyncPref preferences under SelectedFlavour.
        Row visit = rows("SELECT Flavour, FlavourId FROM Lnk_PackageLocations WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'").get(0);
        assertEquals("Lunch", visit.getValue("Flavour"));
        assertEquals("F2", visit.getValue("FlavourId"));
        assertEquals(1, locations.getSharedPreferences("CySyncPref", 0).getInt("SelectedFlavour", -1));
    }

    /**
     * A spot-check package submits each survey on its own and starts a fresh screen for the next.
     */
    @Test
    public void spotCheckSurveysAreSubmittedOneAfterAnotherAndCountedOnTheList() {
        surveyOpened();
        // The type is switched to 4 in both the global and the Packages row. With it, the location
        // menu is expected to offer 'Survey' instead of 'Monitor'.
        GlobalDataStore.packageTypeId = 4;
        sql("UPDATE Packages SET PackageTypeId = '4'");
        CyLocationList locations = Robolectric.buildActivity(CyLocationList.class).setup().get();
        ListView list = locations.findViewById(R.id.listLocations);
        settle(() -> list.getAdapter() != null);
        list.getAdapter().getView(0, null, list).performClick();
        pick("Survey");
        Intent open = Shadows.shadowOf(locations).getNextStartedActivityForResult().intent;
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class, open).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        // Each submitted survey is expected to get a new spotCheckGuid. The first is kept to find
        // its rows and to wait for the change.
        String firstSurvey = GlobalDataStore.spotCheckGuid;
        GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon).performClick();
        monitor.findViewById(R.id.btnSurveySubmit).performClick();
        // The guid changing is the sign that submit has run.
        settle(() -> !firstSurvey.equals(GlobalDataStore.spotCheckGuid));
        Row result = rows("SELECT SurveyQuestionGuid, ItemData, SpotChkStatusId, Rec_Status, PackageLocationGuid FROM SpotCheckResults WHERE SpotChkGUID = '" + firstSurvey + "'").get(0);
        assertEquals("sq-1", result.getValue("SurveyQuestionGuid"));
        assertEquals("1", result.getValue("ItemData"));
        assertEquals("2", result.getValue("SpotChkStatusId"));
        assertEquals("3", result.getValue("Rec_Status"));
        // The spot-check row points at the synced 'pl-1' itself, not at a '-new' record.
        assertEquals("pl-1", result.getValue("PackageLocationGuid"));
        // the next survey starts on a fresh screen, and the list counts the submitted one
        assertEquals(CyMonitor.class.getName(), Shadows.shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
        // Code 13 is handed to the list so it reloads; the row then counts the one submitted
        // survey as 'Visits: 1'.
        Shadows.shadowOf(locations).receiveResult(open, 13, null);
        settle(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.location_score)).getText().toString().equals("Visits: 1"));
        assertEquals("Visits: 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.location_score)).getText().toString());
    }

    /**
     * A cleaning inspection is built from blocks and rooms, each change written to CLBlocks,
     * CLRooms and CLResults.
     */
    @Test
    public void cleaningAddsAndRenamesBlocksAndAddsAndDeletesRooms() {
        cleaningOpened();
        // Built without an intent, relying on the globals cleaningOpened set.
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        // A condition that never holds makes settle a fixed wait of about 4 seconds, enough for
        // the monitor to ask for its first block.
        settle(() -> false);
        // a new cleaning inspection asks for its first block
        Intent ask = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        assertEquals(CyAddEditBlock.class.getName(), ask.getComponent().getClassName());
        // Types a block name, taps OK and expects code 17; the returned data carries the new
        // BlockGuid.
        Intent block = finishWithResult(CyAddEditBlock.class, ask, a -> {
            ((EditText) a.findViewById(R.id.inputBlock)).setText("Ground floor");
            a.findViewById(R.id.btnClBlockOk).performClick();
        }, 17);
        // Handing the block back makes the monitor create the 'pl-c-new' visit row, which settle
        // waits for.
        Shadows.shadowOf(monitor).receiveResult(ask, 17, block);
        settle(() -> !rows("SELECT * FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-c-new'").isEmpty());
        String blockGuid = block.getStringExtra("BlockGuid");
        // the user opens the new block's tab
        ((android.widget.TabHost) monitor.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Ground floor");
        // The block is stored under the new visit with Rec_Status '3', and after the tab switch
        // monitorTab.title holds the block's guid.
        assertEquals("Ground floor", rows("SELECT BlockName FROM CLBlocks WHERE BlockGuid = '" + blockGuid + "' AND PackageLocationGuid = 'pl-c-new' AND Rec_Status = '3'").get(0).getValue("BlockName"));
        assertEquals(blockGuid, GlobalDataStore.monitorTab.title);

        // add a room of type Kitchen: it gets the Kitchen questions as CLResults rows
        Shadows.shadowOf(monitor).clickMenuItem(6);
        // Menu id 6 starts the room editor for a result.
        Intent addRoom = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        // Spinner position 1 is expected to be the Kitchen type, so the room takes GroupGuid
        // 'grp-kitchen' and gets one CLResults row for each of its two questions. The room screen
        // is left with back and must return code 20.
        Intent none = finishWithResult(CyAddEditRoom.class, addRoom, a -> {
            ((Spinner) a.findViewById(R.id.spCLRooms)).setSelection(1);
            ShadowLooper.idleMainLooper();
            ((EditText) a.findViewById(R.id.txtCLName)).setText("Staff kitchen");
            pressBack(a);
        }, 20);
        Shadows.shadowOf(monitor).receiveResult(addRoom, 20, none);
        // One room means one group on the tab, with one child per Kitchen question.
        assertEquals(1, GlobalDataStore.monitorTab.groups.size());
        assertEquals(2, GlobalDataStore.monitorTab.groupAdapter.getChildrenCount(0));
        Row room = rows("SELECT RoomGuid, RoomName, GroupGuid, BlockGuid FROM CLRooms WHERE PackageLocationGuid = 'pl-c-new'").get(0);
        assertEquals("Staff kitchen", room.getValue("RoomName"));
        assertEquals("grp-kitchen", room.getValue("GroupGuid"));
        assertEquals(blockGuid, room.getValue("BlockGuid"));
        assertEquals(2, rows("SELECT * FROM CLResults WHERE RoomGuid = '" + room.getValue("RoomGuid") + "' AND Rec_Status = '3'").size());

        // delete the room from its menu: never synced, so its rows go
        MonitorArrayAdapter rooms = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        // A click on the group title opens the room's menu; Delete then asks for confirmation
        // through the positive button.
        rooms.getGroupView(0, true, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.group_item_title_text).performClick();
        pick("Delete");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the delete, no room or result rows are left anywhere, not just for this visit.
        assertEquals(0, GlobalDataStore.monitorTab.groups.size());
        assertTrue(rows("SELECT * FROM CLRooms").isEmpty());
        assertTrue(rows("SELECT * FROM CLResults").isEmpty());

        // rename the block
        Shadows.shadowOf(monitor).clickMenuItem(63);
        // Menu id 63 opens the block editor on the current block; OK returns code 18 with the new
        // BlockName.
        Intent edit = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        Intent renamed = finishWithResult(CyAddEditBlock.class, edit, a -> {
            ((EditText) a.findViewById(R.id.inputBlock)).setText("Basement");
            a.findViewById(R.id.btnClBlockOk).performClick();
        }, 18);
        assertEquals("Basement", renamed.getStringExtra("BlockName"));
        // The tab's code follows the rename as well as the stored block name.
        assertEquals("Basement", GlobalDataStore.monitorTab.code);
        assertEquals("Basement", rows("SELECT BlockName FROM CLBlocks WHERE BlockGuid = '" + blockGuid + "'").get(0).getValue("BlockName"));
    }

    /**
     * Risk assessments start from their template, and hazards and control measures are added and
     * edited through menus.
     */
    @Test
    public void riskAssessmentStartsFromItsTemplateAndTakesHazardsAndControlMeasures() {
        riskOpened();
        GlobalDataStore.riskAssessmentsEditable = true;
        GlobalDataStore.allowHazardEdits = true;
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        // Opening copies the template. The RiskAssessments row under 'pl-r-new' takes the template
        // name as Activity, and the template's one hazard with its one measure becomes one group
        // with one child.
        Row assessment = rows("SELECT RiskAssessmentGuid, Activity FROM RiskAssessments WHERE PackageLocationGuid = 'pl-r-new'").get(0);
        assertEquals("Kitchen work", assessment.getValue("Activity"));
        MonitorArrayAdapter hazards = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        assertEquals(1, hazards.getGroupCount());
        assertEquals(1, hazards.getChildrenCount(0));

        // "Add Hazard" on the hazard's menu
        hazards.getGroupView(0, true, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.group_item_title_text).performClick();
        // Picks 'Add Hazard' on the menu the title click opened and returns the hazard screen's
        // intent.
        Intent addHazard = pickAndOpen(monitor, "Add Hazard");
        // The hazard screen is filled, closed with back, and must return code 40.
        Intent hazardData = finishWithResult(CyAddEditHazard.class, addHazard, a -> {
            ((EditText) a.findViewById(R.id.txtQ2)).setText("Wet floor");
            ((EditText) a.findViewById(R.id.txtCItem)).setText("Spills near the sink");
            ((Spinner) a.findViewById(R.id.cmbHZ2Question)).setSelection(1);
            ((Spinner) a.findViewById(R.id.cmbHZ3Question)).setSelection(1);
            pressBack(a);
        }, 40);
        // Two groups now: the template hazard and 'Wet floor'.
        Shadows.shadowOf(monitor).receiveResult(addHazard, 40, hazardData);
        assertEquals(2, GlobalDataStore.monitorTab.groups.size());
        Row hazard = rows("SELECT RiskItemGuid, RiskAssessmentGuid FROM RiskAssessmentItems WHERE Hazard = 'Wet floor'").get(0);
        assertEquals(assessment.getValue("RiskAssessmentGuid"), hazard.getValue("RiskAssessmentGuid"));
        // Three hazard answers, ordered by QuestionId. The typed item text comes first, then '3'
        // and '5', the numbers after '*' in the second choice of Likelihood and Severity, which
        // position 1 selects.
        ArrayList<Row> answers = rows("SELECT QuestionId, Answer FROM RiskAssessmentData WHERE IsHazard = 1 AND RiskItemGuid = '" + hazard.getValue("RiskItemGuid") + "' ORDER BY QuestionId");
        assertEquals(3, answers.size());
        assertEquals("Spills near the sink", answers.get(0).getValue("Answer"));
        assertEquals("3", answers.get(1).getValue("Answer"));
        assertEquals("5", answers.get(2).getValue("Answer"));

        // "Add CM" on the first hazard's menu
        hazards.getGroupView(0, true, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.group_item_title_text).performClick();
        // The new measure joins the first group, so that group gains a second child. The query
        // finds it under the group's guid with Rec_Status 3.
        Intent addMeasure = pickAndOpen(monitor, "Add CM");
        Intent measureData = finishWithResult(CyAddEditControlMeasure.class, addMeasure, a -> {
            ((TextView) a.findViewById(R.id.txtCMControl)).setText("Keep a first aid kit");
            ((TextView) a.findViewById(R.id.txtCMWhom)).setText("Manager");
            pressBack(a);
        }, 30);
        Shadows.shadowOf(monitor).receiveResult(addMeasure, 30, measureData);
        assertEquals(2, GlobalDataStore.monitorTab.groupAdapter.getChildrenCount(0));
        // groups.get(0) is cast to ControlSection to read the hazard item's guid.
        String itemGuid = ((app.util2.ControlSection) GlobalDataStore.monitorTab.groups.get(0)).guid;
        assertEquals(1, rows("SELECT * FROM RiskControlMeasureData WHERE RiskItemGuid = '" + itemGuid + "' AND ControlMeasure = 'Keep a first aid kit' AND Rec_Status = 3").size());

        // edit the template's measure from its row menu
        hazards.getChildView(0, 1, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_layout).performClick();
        // Child 1 of the first group is the template measure, as the assertion inside the editor
        // shows, so editing it rewrites that RiskControlMeasureData row; the editor closes with
        // code 31.
        Intent editMeasure = pickAndOpen(monitor, "Edit");
        finishWithResult(CyAddEditControlMeasure.class, editMeasure, a -> {
            assertEquals("Wear gloves", ((TextView) a.findViewById(R.id.txtCMControl)).getText().toString());
            ((TextView) a.findViewById(R.id.txtCMControl)).setText("Wear heat-proof gloves");
            pressBack(a);
        }, 31);
        assertEquals(1, rows("SELECT * FROM RiskControlMeasureData WHERE RiskItemGuid = '" + itemGuid + "' AND ControlMeasure = 'Wear heat-proof gloves'").size());
    }

    /**
     * Answers cycle through yes, no and -1; a failure on a critical question asks whether it is at
     * risk.
     */
    @Test
    public void scoringCyclesYesNoMinusOneAndAsksWhetherAFailureIsAtRisk() {
        surveyOpened();
        // With atRiskAsRedFlag on and sq-1 marked critical, a no answer raises the at-risk dialog.
        GlobalDataStore.atRiskAsRedFlag = true;
        sql("UPDATE SurveyQuestions SET SpareString1 = '4' WHERE SurveyQuestionGuid = 'sq-1'");   // critical
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        View critical = questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon);
        critical.performClick();                                          // yes
        critical.performClick();                                          // no: at risk?
        android.app.AlertDialog atRisk = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming at-risk starts the common action list for a result, with sq-1 passed as
        // QuestionGuid.
        atRisk.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent actions = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        assertEquals("com.zalvevel.common.CyActionList", actions.getComponent().getClassName());
        assertEquals("sq-1", actions.getStringExtra("QuestionGuid"));
        // Three taps on the ordinary question cycle through yes, no and -1; the last one is
        // stored.
        View other = questions.getChildView(0, 1, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon);
        other.performClick();
        other.performClick();
        other.performClick();                                             // yes, no, -1

        pressBack(monitor);
        settle(monitor::isFinishing);
        // Expected rows: sq-1 has ItemData 0 with SpareString1 '1' after the confirmation; sq-2
        // has -1 with SpareString1 '0'.
        ArrayList<Row> results = rows("SELECT ItemData, SpareString1 FROM SurveyResults WHERE PackageLocationGuid = 'pl-1-new' ORDER BY SurveyQuestionGuid");
        assertEquals("0", results.get(0).getValue("ItemData"));
        assertEquals("1", results.get(0).getValue("SpareString1"));
        assertEquals("-1", results.get(1).getValue("ItemData"));
        assertEquals("0", results.get(1).getValue("SpareString1"));
    }

    /**
     * The group menu answers all of a group's questions at once.
     */
    @Test
    public void theGroupMenuAnswersEveryQuestionOfTheGroup() {
        surveyOpened();
        GlobalDataStore.groupScoringEnabled = true;
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        // With groupScoringEnabled, clicking the group's status icon opens a popup; its first
        // track item answers both of the group's questions yes.
        GlobalDataStore.monitorTab.groupAdapter.getGroupView(0, true, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.group_item_status_icon).performClick();
        android.widget.PopupWindow menu = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();   // all yes
        ShadowLooper.idleMainLooper();

        pressBack(monitor);
        settle(monitor::isFinishing);
        ArrayList<Row> results = rows("SELECT ItemData FROM SurveyResults WHERE PackageLocationGuid = 'pl-1-new'");
        assertEquals(2, results.size());
        for (Row result : results) assertEquals("1", result.getValue("ItemData"));
    }

    /**
     * Both questions become type 3, but only sq-2 gets Attributes. The dialog is expected to show
     * sq-2's 'Good;Poor' as two items plus a blank third, even though sq-1, the first question,
     * has none.
     */
    @Test
    public void theGroupMenuOffersTheChoicesOfAGroupWhoseFirstQuestionHasNone() {
        surveyOpened();
        GlobalDataStore.groupScoringEnabled = true;
        sql("UPDATE SurveyQuestions SET QuestionTypeId = '3', Attributes = CASE SurveyQuestionGuid WHEN 'sq-2' THEN 'Good;Poor' END");
        Robolectric.buildActivity(CyMonitor.class).setup();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        GlobalDataStore.monitorTab.groupAdapter.getGroupView(0, true, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.group_item_status_icon).performClick();
        android.app.AlertDialog choices = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Good", choices.getListView().getAdapter().getItem(0));
        assertEquals(3, choices.getListView().getAdapter().getCount());   // Good, Poor, blank
    }

    /**
     * A failure phrase picked after a no answer is stored as the answer's note.
     */
    @Test
    public void aFailurePhrasePickedForANoAnswerBecomesItsNote() {
        surveyOpened();
        // Two phrases tied to sq-1 through SpareGuid1, both in Category 500.
        sql("INSERT INTO Phrases (SpareGuid1, SpareString1, Category, ZOrder) VALUES ('sq-1', 'Debris under the units', 500, 1), ('sq-1', 'Spillage by the door', 500, 2)");
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        View icon = GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon);
        icon.performClick();                                              // yes
        icon.performClick();                                              // no: the failure phrases are offered
        android.widget.PopupWindow phrases = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = phrases.getContentView().findViewById(R.id.tracks);
        View spillage = null;
        // The popup's items are searched by their title text, so the test does not depend on the
        // order of the phrases.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = items.getChildAt(i).findViewById(R.id.title);
            if (label.getText().toString().equals("Spillage by the door")) spillage = items.getChildAt(i);
        }
        // If no item has that title, spillage stays null and this click throws, failing the test.
        spillage.performClick();

        pressBack(monitor);
        settle(monitor::isFinishing);
        Row result = rows("SELECT ItemData, Notes FROM SurveyResults WHERE SurveyQuestionGuid = 'sq-1' AND PackageLocationGuid = 'pl-1-new'").get(0);
        assertEquals("0", result.getValue("ItemData"));
        assertEquals("Spillage by the door", result.getValue("Notes"));
    }

    /**
     * Notes and camera photos are stored with the answer, and deleting the only photo clears the
     * answer's photo mark.
     */
    @Test
    public void notesAndCameraPhotosAreKeptWithTheAnswer() throws Exception {
        surveyOpened();
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        View row = questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView);
        // sq-1 is answered yes before the note and photo are added.
        row.findViewById(R.id.child_item_answer_icon).performClick();

        // A click on the row layout opens the question's menu; 'Note' opens a dialog whose save
        // button keeps the text.
        row.findViewById(R.id.child_item_layout).performClick();
        pick("Note");
        android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.note_text)).setText("Mop by the door");
        note.findViewById(R.id.btn_save_note).performClick();

        row.findViewById(R.id.child_item_layout).performClick();
        // The camera intent writes to a FileProvider URI under the app's authority, so the test
        // writes a 40×30 PNG where the camera would, at the path named by photoGuid.
        Intent camera = pickAndOpen(monitor, "Photo");
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        android.net.Uri output = camera.getParcelableExtra("output");
        assertEquals("com.zalvevel.sqm.provider", output.getAuthority());
        java.io.File photo = new java.io.File(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {   // the camera writes the picture
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK from the camera makes the monitor record the photo; settle waits for the
        // LinkImages row.
        Shadows.shadowOf(monitor).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        settle(() -> !rows("SELECT * FROM LinkImages").isEmpty());

        Row image = rows("SELECT QuestionGuid, PackageLocationGuid, MediaFileName, Rec_Status FROM LinkImages").get(0);
        assertEquals("sq-1", image.getValue("QuestionGuid"));
        assertEquals("pl-1-new", image.getValue("PackageLocationGuid"));
        assertEquals(GlobalDataStore.photoGuid + ".png", image.getValue("MediaFileName"));
        assertEquals("3", image.getValue("Rec_Status"));

        // the photo item now opens the question's photos; deleting the only one unmarks the answer
        row.findViewById(R.id.child_item_layout).performClick();
        // With a photo stored, the same 'Photo' item now starts CyImageViewer instead of the
        // camera.
        Intent viewer = pickAndOpen(monitor, "Photo");
        assertEquals(CyImageViewer.class.getName(), viewer.getComponent().getClassName());
        CyImageViewer photos = Robolectric.buildActivity(CyImageViewer.class, viewer).setup().get();
        // the screen swallows a failed delete (e.g. a busy database under load): tried again while it stays open
        settle(() -> { if (!photos.isFinishing()) Shadows.shadowOf(photos).clickMenuItem(R.id.img_delete); return photos.isFinishing(); });
        assertTrue(photos.isFinishing());
        assertEquals(15, Shadows.shadowOf(photos).getResultCode());
        // The delete removes both the LinkImages row and the PNG file.
        assertTrue(rows("SELECT * FROM LinkImages").isEmpty());
        assertFalse(photo.exists());
        // Code 15 handed back to the monitor clears isActive on the selected item, and the saved
        // answer keeps its note with SpareString2 '0'.
        Shadows.shadowOf(monitor).receiveResult(viewer, 15, null);
        assertFalse(GlobalDataStore.selectedMonitorItem.isActive);
        pressBack(monitor);
        settle(monitor::isFinishing);
        Row result = rows("SELECT Notes, SpareString2 FROM SurveyResults WHERE SurveyQuestionGuid = 'sq-1' AND PackageLocationGuid = 'pl-1-new'").get(0);
        assertEquals("Mop by the door", result.getValue("Notes"));
        assertEquals("0", result.getValue("SpareString2"));
    }

    /**
     * A document question opens its form, and the filled form is stored with the answer.
     */
    @Test
    public void documentQuestionOpensItsFormAndKeepsTheFilledOneWithTheAnswer() {
        surveyOpened();
        // The blank form is stored Base64 in the question's Photo column, with SpareString2 as its
        // file name. Tapping the answer writes it out and opens it with ACTION_VIEW through the
        // FileProvider.
        String form = android.util.Base64.encodeToString("blank form".getBytes(), android.util.Base64.DEFAULT);
        sql("DELETE FROM SurveyQuestions");
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, SpareString2, Photo, F1) VALUES ('sq-doc', 'grp-1', 'Fire check form', '11', '0', '1', '1', 'fire.pdf', '" + form + "', 'true')");
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        View row = GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView);
        row.findViewById(R.id.child_item_answer_icon).performClick();
        Intent view = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.zalvevel.sqm.provider", view.getData().getAuthority());
        // selectedMonitorItem.extra holds the written file's path, read back to check that the
        // blank form arrived intact.
        java.io.File file = new java.io.File(GlobalDataStore.selectedMonitorItem.extra);
        assertEquals("blank form", new String(readAll(file)));
        writeAll(file, "filled form".getBytes());                     // the viewer app fills it in
        // On RESULT_OK the answer is stored as 1, and its Doc column is the Base64 of the edited
        // file's bytes.
        Shadows.shadowOf(monitor).receiveResult(view, android.app.Activity.RESULT_OK, null);

        pressBack(monitor);
        settle(monitor::isFinishing);
        Row result = rows("SELECT ItemData, Doc FROM SurveyResults WHERE SurveyQuestionGuid = 'sq-doc'").get(0);
        assertEquals("1", result.getValue("ItemData"));
        assertEquals("filled form", new String(android.util.Base64.decode(result.getValue("Doc"), android.util.Base64.DEFAULT)));
    }

    /**
     * A timed question keeps its time fields, with the first set from the others.
     */
    @Test
    public void timedQuestionKeepsTheAverageOfItsTimersAsAValidTime() {
        surveyOpened();
        // Type 12 with SpareInt1 '2'; the existing answer's ItemData holds three '|'-separated
        // times.
        sql("UPDATE SurveyQuestions SET QuestionTypeId = '12', SpareInt1 = '2' WHERE SurveyQuestionGuid = 'sq-1'");
        // A result already stored under 'pl-1-new' gives the question its current answer when the
        // monitor loads.
        sql("INSERT INTO SurveyResults (Rec_Id, SurveyQuestionGuid, GroupGuid, PackageLocationGuid, ItemData, Rec_Status) VALUES ('r-1', 'sq-1', 'grp-1', 'pl-1-new', '00:00|00:59|01:00', '3')");
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_text).performClick();
        android.app.AlertDialog timers = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Chronometer total = timers.findViewById(R.id.timer_total_counter);
        total.getOnChronometerTickListener().onChronometerTick(total);   // the total timer's tick
        timers.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        pressBack(monitor);
        settle(monitor::isFinishing);
        // Only the first field changes. 00:59 matches the mean of the other two, 59 s and 60 s,
        // which is 59.5 s with the half second dropped.
        assertEquals("00:59|00:59|01:00", rows("SELECT ItemData FROM SurveyResults WHERE SurveyQuestionGuid = 'sq-1'").get(0).getValue("ItemData"));
    }

    /**
     * An IOException becomes an AssertionError, so the test fails without needing a throws clause.
     */
    static byte[] readAll(java.io.File file) {
        try { return java.nio.file.Files.readAllBytes(file.toPath()); } catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /**
     * Overwrites the file with data, and fails the test the same way on an IOException.
     */
    static void writeAll(java.io.File file, byte[] data) {
        try { java.nio.file.Files.write(file.toPath(), data); } catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /**
     * The one-question editor walks through the group's questions and checks a number's range.
     */
    @Test
    public void oneQuestionEditorStepsThroughQuestionsAndChecksTheNumberRange() {
        surveyOpened();
        sql("DELETE FROM SurveyQuestions");
        // A text question (type 1) and a number question (type 2) with MinVal 0 and MaxVal 8.
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, MinVal, MaxVal, F1) VALUES ('sq-t', 'grp-1', 'Comments', '1', '0', '1', '1', NULL, NULL, 'true'), ('sq-n', 'grp-1', 'Fridge temperature', '2', '0', '1', '2', '0', '8', 'true')");
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_layout).performClick();
        // 'Details' opens CyDetailedQuestion on the first question; imageButton2 moves to the
        // next.
        Intent details = pickAndOpen(monitor, "Details");
        assertEquals(CyDetailedQuestion.class.getName(), details.getComponent().getClassName());

        CyDetailedQuestion editor = Robolectric.buildActivity(CyDetailedQuestion.class, details).setup().get();
        TextView description = editor.findViewById(R.id.SurveyQ_Description);
        EditText answer = editor.findViewById(R.id.CyDetailedQuestionMainEditText);
        assertEquals("Comments", description.getText().toString());
        answer.setText("Clean and tidy");
        editor.findViewById(R.id.imageButton2).performClick();          // next
        assertEquals("Fridge temperature", description.getText().toString());
        answer.setText("42");
        // 42 is outside 0..8, so back leaves the editor open; 5 is inside, so back closes it with
        // code 16.
        pressBack(editor);
        assertFalse("an answer out of 0..8 keeps the editor open", editor.isFinishing());
        answer.setText("5");
        pressBack(editor);
        assertTrue(editor.isFinishing());
        assertEquals(16, Shadows.shadowOf(editor).getResultCode());
        Shadows.shadowOf(monitor).receiveResult(details, 16, null);

        pressBack(monitor);
        settle(monitor::isFinishing);
        // Ordered by guid, 'sq-n' sorts before 'sq-t', so the number comes first.
        ArrayList<Row> results = rows("SELECT SurveyQuestionGuid, ItemData FROM SurveyResults WHERE PackageLocationGuid = 'pl-1-new' ORDER BY SurveyQuestionGuid");
        assertEquals(2, results.size());
        assertEquals("5", results.get(0).getValue("ItemData"));
        assertEquals("Clean and tidy", results.get(1).getValue("ItemData"));
    }

    /**
     * The breakdown lists each questionnaire and group with its score, then the total.
     */
    @Test
    public void scoreBreakdownShowsEachGroupAndTheTotal() {
        surveyOpened();
        // A second group, 'Stores', in the same questionnaire, with one question of weight 4.
        sql("INSERT INTO SurveyQuestionGroups (GroupGuid, QuestionnaireGuid, ShortDescription, ValidationTypeId, ZOrder) VALUES ('grp-2', 'qn-1', 'Stores', '2', '2')");
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, F1) VALUES ('sq-3', 'grp-2', 'Labelled?', '4', '4', '1', '1', 'true')");
        String zero = "00000000-0000-0000-0000-000000000000";
        // All three answers are stored against the synced 'pl-1', the record the Score item is
        // opened on.
        sql("INSERT INTO SurveyResults (PackageGuid, PackageLocationGuid, SurveyQuestionGuid, ItemData, SpareInt2, ActionGuid) VALUES "
                + "('" + SURVEY + "', 'pl-1', 'sq-1', '1', '1', '" + zero + "'), ('" + SURVEY + "', 'pl-1', 'sq-2', '0', '1', '" + zero + "'), ('" + SURVEY + "', 'pl-1', 'sq-3', '1', '1', '" + zero + "')");
        // Status 4 closes the location, and the visit's totals of 6 and 7 feed the total line.
        sql("UPDATE Lnk_PackageLocations SET PackageLocationStatusId = '4', TotalScore = '6', TotalWeight = '7', SignoffDate = '2026-12-01T10:00:00.000+0000'");
        // the user taps the closed location and picks "Score" on its menu
        CyLocationList locations = Robolectric.buildActivity(CyLocationList.class).setup().get();
        ListView places = locations.findViewById(R.id.listLocations);
        settle(() -> places.getAdapter() != null);
        places.getAdapter().getView(0, null, places).performClick();
        pick("Score");
        Intent open = Shadows.shadowOf(locations).getNextStartedActivityForResult().intent;
        CyScoreBreakDown screen = Robolectric.buildActivity(CyScoreBreakDown.class, open).setup().get();
        ListView list = screen.findViewById(R.id.lstScores);
        java.util.List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Row row = (Row) list.getAdapter().getItem(i);
            lines.add(row.getValue("GroupName") + " " + row.getValue("GScore") + "/" + row.getValue("MaxScore") + " " + row.getValue("GPercent"));
        }
        // Worked lines: the questionnaire header 'Hygiene' has empty score fields; Kitchen's sq-1
        // yes scores 2 of 2+1, 2/3 ≈ 66.7, shown 67; Stores is 4/4, 100; the total 6/7 ≈ 85.7
        // shows as 86%, with both numbers zero-padded to two digits.
        assertEquals(java.util.Arrays.asList("Hygiene / ", "Kitchen 2/3 67", "Stores 4/4 100", "Total 06/07 86%"), lines);
    }

    /**
     * Sign-off stores two signatures, two names and a note, and closes the visit.
     */
    @Test
    public void signOffStoresBothSignaturesNamesAndNoteAndClosesTheLocation() {
        surveyOpened();
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        MonitorArrayAdapter questions = (MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter;
        questions.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon).performClick();
        // Menu id 4 leads to CySignoff; settle polls until it has been started.
        Shadows.shadowOf(monitor).clickMenuItem(4);
        settle(() -> Shadows.shadowOf(monitor).peekNextStartedActivityForResult() != null);
        Intent signOff = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        assertEquals(CySignoff.class.getName(), signOff.getComponent().getClassName());

        Intent none = finishWithResult(CySignoff.class, signOff, a -> {
            // Each pad is the last child added to its holder. One ACTION_DOWN touch is enough for
            // the stored signature to be non-empty text.
            android.view.ViewGroup padHolder = a.findViewById(R.id.activity_main);
            View pad = padHolder.getChildAt(padHolder.getChildCount() - 1);
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            ((EditText) a.findViewById(R.id.txtSgnName)).setText("Sam Manager");
            ((EditText) a.findViewById(R.id.txtNote)).setText("All fine");
            android.view.ViewGroup secondHolder = a.findViewById(R.id.activity_main_linearlayout2);
            View secondPad = secondHolder.getChildAt(secondHolder.getChildCount() - 1);
            secondPad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 12, 12, 0));
            ((EditText) a.findViewById(R.id.txtSgnName2)).setText("Kim Chef");
            a.findViewById(R.id.btnSignOff).performClick();
        }, 14);
        // Handing back result 14 finishes the monitor; the visit then holds both names, the note,
        // both signatures and status 4.
        Shadows.shadowOf(monitor).receiveResult(signOff, 14, none);
        assertTrue(monitor.isFinishing());
        Row visit = rows("SELECT PackageLocationStatusId, SignatureName, SignoffNote, Signature, SignatureName2, Signature2, SignoffDate2, UserGuid, Rec_Status FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-1-new'").get(0);
        assertEquals("Kim Chef", visit.getValue("SignatureName2"));
        assertTrue(visit.getValue("Signature2").length() > 0);
        assertTrue(visit.getValue("SignoffDate2").length() > 0);
        assertEquals("4", visit.getValue("PackageLocationStatusId"));
        assertEquals("Sam Manager", visit.getValue("SignatureName"));
        assertEquals("All fine", visit.getValue("SignoffNote"));
        assertTrue(visit.getValue("Signature").length() > 0);
        assertEquals("3", visit.getValue("Rec_Status"));
    }

    /**
     * A full-screen signature returns to the sign-off as its bitmap and date.
     */
    @Test
    public void fullScreenSignatureComesBackToTheSignOff() {
        surveyOpened();
        CySignoff signOff = Robolectric.buildActivity(CySignoff.class).setup().get();
        // Tapping the signature image starts CySignature for a result.
        signOff.findViewById(R.id.imgSignature).performClick();
        Intent pad = Shadows.shadowOf(signOff).getNextStartedActivityForResult().intent;
        Intent signature = finishWithResult(com.zalvevel.common.CySignature.class, pad, a -> {
            android.view.ViewGroup holder = a.findViewById(R.id.signatureViewLayout);
            View view = holder.getChildAt(holder.getChildCount() - 1);
            // A down and an up event draw one stroke; Done must return code 13 with
            // nSignatureIndex '1'.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 40, 20, 0));
            a.findViewById(R.id.btnDone).performClick();
        }, 13);
        assertEquals("1", signature.getStringExtra("nSignatureIndex"));
        // Handing the result back puts a bitmap in the image view and fills the date text.
        Shadows.shadowOf(signOff).receiveResult(pad, 13, signature);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) signOff.findViewById(R.id.imgSignature)).getDrawable()).getBitmap());
        assertTrue(((TextView) signOff.findViewById(R.id.txtSgnDate)).getText().length() > 0);
    }

    /**
     * Visit times are kept on sign-off, and an end before the start is refused.
     */
    @Test
    public void visitSignOffKeepsTheVisitTimesAndRefusesAnEndBeforeTheStart() {
        surveyOpened();
        // Type 10 is set in both the global and Packages, and the sign-off is expected to offer
        // visit start and end fields.
        GlobalDataStore.packageTypeId = 10;
        sql("UPDATE Packages SET PackageTypeId = '10'");
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon).performClick();
        Shadows.shadowOf(monitor).clickMenuItem(4);
        settle(() -> Shadows.shadowOf(monitor).peekNextStartedActivityForResult() != null);
        Intent signOff = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        CySignoff screen = Robolectric.buildActivity(CySignoff.class, signOff).setup().get();
        android.view.ViewGroup padHolder = screen.findViewById(R.id.activity_main);
        padHolder.getChildAt(padHolder.getChildCount() - 1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((EditText) screen.findViewById(R.id.txtSgnName)).setText("Sam Manager");
        // A 10:30 start with a 09:00 end is refused; changing the end to 11:15 is accepted and
        // finishes with code 14.
        pickTime(screen, R.id.txtSgnVStart, 10, 30);
        pickTime(screen, R.id.txtSgnVEnd, 9, 0);
        screen.findViewById(R.id.btnSignOff).performClick();
        assertFalse("an end before the start is refused", screen.isFinishing());
        pickTime(screen, R.id.txtSgnVEnd, 11, 15);
        screen.findViewById(R.id.btnSignOff).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(14, Shadows.shadowOf(screen).getResultCode());
        Row visit = rows("SELECT VisitStart, VisitEnd, PackageLocationStatusId FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-1-new'").get(0);
        // Only 'T10:30:' and 'T11:15:' are looked for, so neither the date nor the seconds matter.
        assertTrue(visit.getValue("VisitStart"), visit.getValue("VisitStart").contains("T10:30:"));
        assertTrue(visit.getValue("VisitEnd"), visit.getValue("VisitEnd").contains("T11:15:"));
        assertEquals("4", visit.getValue("PackageLocationStatusId"));
    }

    /** Taps a time field of the sign-off and sets the time in the picker that opens. */
    static void pickTime(android.app.Activity screen, int field, int hour, int minute) {
        // The tap opens a TimePickerDialog; updateTime and the positive button set the field as a
        // user would, and the final drain runs what the button posts.
        screen.findViewById(field).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * An e-mail request is stored on the visit row for the next sync.
     */
    @Test
    public void emailRequestQueuesTheReportForTheNextSync() {
        surveyOpened();
        GlobalDataStore.userEmail = "ann@example.org";
        // The request is made on the synced record 'pl-1' itself.
        GlobalDataStore.currentRecordGuid = "pl-1";
        GlobalDataStore.packageLocationStatusId = 2;                                    // an inspection in progress
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        // Menu id 34 leads to CyEmailRequest; settle polls until it has been started.
        Shadows.shadowOf(monitor).clickMenuItem(34);
        settle(() -> Shadows.shadowOf(monitor).peekNextStartedActivityForResult() != null);
        Intent email = Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent;
        CyEmailRequest screen = Robolectric.buildActivity(CyEmailRequest.class, email).setup().get();
        ((EditText) screen.findViewById(R.id.email_to)).setText("boss@example.org;not-an-address");
        // A recipient list with an invalid entry is refused, so EmailTo stays empty; IFNULL maps
        // NULL to '' for the comparison.
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("", rows("SELECT IFNULL(EmailTo, '') AS EmailTo FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-1'").get(0).getValue("EmailTo"));
        ((EditText) screen.findViewById(R.id.email_to)).setText("boss@example.org");
        ((EditText) screen.findViewById(R.id.email_subject)).setText("Inspection report");
        screen.findViewById(R.id.sendButton).performClick();
        // With valid input the visit takes the sender from userEmail, EmailStatus 1 and Rec_Status
        // 4.
        Row mail = rows("SELECT EmailFrom, EmailTo, EmailSubject, EmailStatus, Rec_Status FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-1'").get(0);
        assertEquals("ann@example.org", mail.getValue("EmailFrom"));
        assertEquals("boss@example.org", mail.getValue("EmailTo"));
        assertEquals("1", mail.getValue("EmailStatus"));
        assertEquals("4", mail.getValue("Rec_Status"));
    }

    /**
     * Answers a failed save could not write are written by the next save.
     */
    @Test
    public void answersASaveCouldNotStoreAreStoredByTheNextSave() {
        surveyOpened();
        GlobalDataStore.userEmail = "ann@example.org";
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_answer_icon).performClick();   // yes
        // The trigger makes every insert into Lnk_PackageLocations abort, so the save the e-mail
        // item runs first fails.
        sql("CREATE TRIGGER diskFull BEFORE INSERT ON Lnk_PackageLocations BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        Shadows.shadowOf(monitor).clickMenuItem(34);                                    // e-mail saves first, and fails
        settle(() -> Shadows.shadowOf(monitor).peekNextStartedActivityForResult() != null);
        // Dropped once the e-mail screen has started, so the next save can insert.
        sql("DROP TRIGGER diskFull");
        // saveData is called directly as the next save. The one yes answer must still be pending
        // and is now written as 'sq-1/1'.
        monitor.saveData("");                                                           // the next auto-save
        settle(() -> !rows("SELECT 1 FROM SurveyResults").isEmpty());
        ArrayList<Row> results = rows("SELECT SurveyQuestionGuid, ItemData FROM SurveyResults WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'");
        assertEquals(1, results.size());
        assertEquals("sq-1/1", results.get(0).getValue("SurveyQuestionGuid") + "/" + results.get(0).getValue("ItemData"));
    }

    /** The user presses the back key. */
    static void pressBack(android.app.Activity screen) {
        // Down and then up, as a real key press; the drain runs what the back handling posts.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the item with this label on the menu that popped up last. */
    static void pick(String label) {
        // Only the first item with this label is clicked; the test fails when the latest popup has
        // none.
        android.widget.PopupWindow menu = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = menu.getContentView().findViewById(R.id.tracks);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (label.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no menu item " + label);
    }

    /** Taps a menu item that opens a screen, and gives that screen's intent. */
    static Intent pickAndOpen(android.app.Activity screen, String label) {
        pick(label);
        // Fails with a NullPointerException if the item started no screen for a result.
        return Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** Runs a screen started for a result, lets `act` work it, checks its result code and returns its data. */
    static <A extends android.app.Activity> Intent finishWithResult(Class<A> screen, Intent intent, java.util.function.Consumer<A> act, int code) {
        // setup runs create, start and resume. After act, one drain lets posted work finish before
        // isFinishing and the result code are checked.
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        act.accept(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(code, Shadows.shadowOf(activity).getResultCode());
        Intent data = Shadows.shadowOf(activity).getResultIntent();
        // A screen that sets no result data yields an empty Intent, so callers can pass it on to
        // receiveResult without a null check.
        return data == null ? new Intent() : data;
    }

    /**
     * The details editor moves past a score question that has no choices, and does not store a
     * date left unanswered.
     */
    @Test
    public void detailsEditorPassesAScoreQuestionWithoutChoicesAndKeepsAnUnansweredDateEmpty() {
        surveyOpened();
        sql("DELETE FROM SurveyQuestions");
        // A score question (type 7) with weighting 0, and two date questions (type 5).
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, F1) VALUES ('sq-s', 'grp-1', 'Overall impression', '7', '0', '1', '1', 'true'), ('sq-d', 'grp-1', 'Last deep clean', '5', '0', '1', '2', 'true'), ('sq-e', 'grp-1', 'Next deep clean', '5', '0', '1', '3', 'true')");
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null && GlobalDataStore.monitorTab.groupAdapter != null);
        GlobalDataStore.monitorTab.groupAdapter.getChildView(0, 0, false, null, GlobalDataStore.monitorTab.listView).findViewById(R.id.child_item_layout).performClick();
        Intent details = pickAndOpen(monitor, "Details");
        CyDetailedQuestion editor = Robolectric.buildActivity(CyDetailedQuestion.class, details).setup().get();
        TextView description = editor.findViewById(R.id.SurveyQ_Description);
        // Moving on from the score question, which has nothing to answer, leads to the first date.
        editor.findViewById(R.id.imageButton2).performClick();          // next: a score of weighting 0 has no choices
        assertEquals("Last deep clean", description.getText().toString());
        ((android.widget.DatePicker) editor.findViewById(R.id.cyDetailedQuestionMainDatePicker)).updateDate(2026, 0, 5);
        // Only the first date is set before moving on, so only sq-d is stored; neither the score
        // question nor the unanswered sq-e leaves a row.
        editor.findViewById(R.id.imageButton2).performClick();
        assertEquals("Next deep clean", description.getText().toString());
        pressBack(editor);                                                // leaves the last date unanswered
        assertEquals(16, Shadows.shadowOf(editor).getResultCode());
        Shadows.shadowOf(monitor).receiveResult(details, 16, null);

        pressBack(monitor);
        settle(monitor::isFinishing);
        ArrayList<Row> results = rows("SELECT SurveyQuestionGuid, ItemData FROM SurveyResults WHERE PackageLocationGuid = 'pl-1-new'");
        assertEquals(1, results.size());
        assertEquals("sq-d", results.get(0).getValue("SurveyQuestionGuid"));
        // The date is checked by its prefix, since the stored text may carry a time after it.
        assertTrue(results.get(0).getValue("ItemData"), results.get(0).getValue("ItemData").startsWith("2026-01-05"));
    }

    /**
     * An apostrophe in the subject must be stored exactly as typed.
     */
    @Test
    public void emailRequestStoresAnApostropheAsTyped() {
        surveyOpened();
        GlobalDataStore.userEmail = "ann@example.org";
        GlobalDataStore.currentRecordGuid = "pl-1";
        CyEmailRequest screen = Robolectric.buildActivity(CyEmailRequest.class).setup().get();
        ((EditText) screen.findViewById(R.id.email_to)).setText("boss@example.org");
        ((EditText) screen.findViewById(R.id.email_subject)).setText("Kim's kitchen");
        // The stored subject must equal the typed text, quote included.
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("Kim's kitchen", rows("SELECT EmailSubject FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-1'").get(0).getValue("EmailSubject"));
    }

    /**
     * Signing again keeps the stored sign-off dates and stores the typed names and note.
     */
    @Test
    public void aSignOffSignedAgainKeepsItsStoredDatesAndTheNamesAsTyped() {
        surveyOpened();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String signature = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.DEFAULT);
        // The visit 'pl-1' is signed beforehand, with a real 40×20 PNG in Base64 as both
        // signatures, so the screen opens on an existing sign-off.
        sql("UPDATE Lnk_PackageLocations SET Signature = '" + signature + "', SignoffDate = '2026-12-01T10:00:00.000+0000', SignatureName = 'Sam Manager', Signature2 = '"
                + signature + "', SignoffDate2 = '2026-12-01T10:05:00.000+0000', SignatureName2 = 'Kim Chef', "
                + "VisitStart = '2026-12-01T09:00:00.000+0000', VisitEnd = '2026-12-01T09:00:00.000+0000' WHERE PackageLocationGuid = 'pl-1'");
        GlobalDataStore.currentRecordGuid = "pl-1";
        CySignoff screen = Robolectric.buildActivity(CySignoff.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtSgnName)).setText("Sam O'Brien");
        ((EditText) screen.findViewById(R.id.txtNote)).setText("Bins by the cook's door");
        // Signing again keeps both earlier sign-off dates and the second name, while the first
        // name and the note take the typed text, apostrophes included.
        screen.findViewById(R.id.btnSignOff).performClick();
        assertTrue(screen.isFinishing());
        Row visit = rows("SELECT SignoffDate, SignoffDate2, SignatureName, SignoffNote, SignatureName2 FROM Lnk_PackageLocations WHERE PackageLocationGuid = 'pl-1'").get(0);
        assertEquals("2026-12-01T10:00:00.000+0000", visit.getValue("SignoffDate"));
        assertEquals("2026-12-01T10:05:00.000+0000", visit.getValue("SignoffDate2"));
        assertEquals("Sam O'Brien", visit.getValue("SignatureName"));
        assertEquals("Bins by the cook's door", visit.getValue("SignoffNote"));
        assertEquals("Kim Chef", visit.getValue("SignatureName2"));
    }

    /**
     * The breakdown's last group must still be listed when it belongs to another questionnaire.
     */
    @Test
    public void scoreBreakdownShowsTheLastGroupWhenItOpensAnotherQuestionnaire() {
        surveyOpened();
        // qn-2 is a second questionnaire with one group and one question.
        sql("INSERT INTO Questionnaires (QuestionnaireGuid, ShortDescription, LongDescription, ZOrder) VALUES ('qn-2', 'Safety', 'Safety', '2')");
        sql("INSERT INTO SurveyQuestionGroups (GroupGuid, QuestionnaireGuid, ShortDescription, ValidationTypeId, ZOrder) VALUES ('grp-3', 'qn-2', 'Exits', '2', '1')");
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, F1) VALUES ('sq-4', 'grp-3', 'Exits clear?', '4', '1', '1', '1', 'true')");
        String zero = "00000000-0000-0000-0000-000000000000";
        sql("INSERT INTO SurveyResults (PackageGuid, PackageLocationGuid, SurveyQuestionGuid, ItemData, SpareInt2, ActionGuid) VALUES "
                + "('" + SURVEY + "', 'pl-1', 'sq-1', '1', '1', '" + zero + "'), ('" + SURVEY + "', 'pl-1', 'sq-4', '1', '1', '" + zero + "')");
        GlobalDataStore.currentRecordGuid = "pl-1";
        CyScoreBreakDown screen = Robolectric.buildActivity(CyScoreBreakDown.class).setup().get();
        ListView list = screen.findViewById(R.id.lstScores);
        java.util.List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {   // the total last
            Row row = (Row) list.getAdapter().getItem(i);
            lines.add(row.getValue("GroupName") + " " + row.getValue("GScore") + "/" + row.getValue("MaxScore") + " " + row.getValue("GPercent"));
        }
        // Each questionnaire is a header line with empty scores before its groups, and 'Exits',
        // the last group, must appear after the 'Safety' header.
        assertEquals(java.util.Arrays.asList("Hygiene / ", "Kitchen 2/2 100", "Safety / ", "Exits 1/1 100"), lines);
    }

    /**
     * A scored group's maximum is the sum of its questions' weightings.
     */
    @Test
    public void scoreBreakdownGivesTheLastRowOfAScoredGroupItsWeighting() {
        surveyOpened();
        // Type 7 with weighting 5 on both questions.
        sql("UPDATE SurveyQuestions SET QuestionTypeId = '7', Weighting = '5'");           // scores of 0..5
        String zero = "00000000-0000-0000-0000-000000000000";
        sql("INSERT INTO SurveyResults (PackageGuid, PackageLocationGuid, SurveyQuestionGuid, ItemData, SpareInt2, ActionGuid) VALUES "
                + "('" + SURVEY + "', 'pl-1', 'sq-1', '4', '1', '" + zero + "'), ('" + SURVEY + "', 'pl-1', 'sq-2', '2', '1', '" + zero + "')");
        GlobalDataStore.currentRecordGuid = "pl-1";
        CyScoreBreakDown screen = Robolectric.buildActivity(CyScoreBreakDown.class).setup().get();
        ListView list = screen.findViewById(R.id.lstScores);
        Row kitchen = (Row) list.getAdapter().getItem(1);
        // Worked: scores 4 + 2 = 6 out of 5 + 5 = 10 give 60.
        assertEquals("Kitchen 6/10 60", kitchen.getValue("GroupName") + " " + kitchen.getValue("GScore") + "/" + kitchen.getValue("MaxScore") + " " + kitchen.getValue("GPercent"));
    }

    /**
     * A room whose group includes a heading question is added with all of its questions.
     */
    @Test
    public void aRoomWhoseQuestionsHaveAHeadingIsAddedWithAllItsQuestions() {
        cleaningOpened();
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, ZOrder, F1) VALUES ('cq-0', 'grp-kitchen', 'Surfaces', '50', '0', 'true')");   // a heading: no weighting or criticality
        // The visit already has block 'blk-1' under 'pl-c', and currentRecordGuid points at
        // 'pl-c', so the room goes into that block.
        sql("INSERT INTO CLBlocks (BlockGuid, BlockName, PackageLocationGuid, Rec_Status) VALUES ('blk-1', 'Ground floor', 'pl-c', '3')");
        GlobalDataStore.currentRecordGuid = "pl-c";
        GlobalDataStore.packageLocationStatusId = 2;                                    // an inspection in progress
        CyMonitor monitor = Robolectric.buildActivity(CyMonitor.class).setup().get();
        settle(() -> GlobalDataStore.monitorTab != null);
        Shadows.shadowOf(monitor).clickMenuItem(6);
        finishWithResult(CyAddEditRoom.class, Shadows.shadowOf(monitor).getNextStartedActivityForResult().intent, a -> {
            ((Spinner) a.findViewById(R.id.spCLRooms)).setSelection(1);
            ShadowLooper.idleMainLooper();
            pressBack(a);
        }, 20);
        // Three CLResults rows: the two Kitchen questions plus the heading cq-0.
        assertEquals(3, rows("SELECT * FROM CLResults WHERE PackageLocationGuid = 'pl-c' AND BlockGuid = 'blk-1'").size());
    }

    /**
     * A sign-off the database refuses keeps the screen open.
     */
    @Test
    public void aSignOffTheDatabaseRefusesKeepsTheSignOffOpen() {
        surveyOpened();
        GlobalDataStore.currentRecordGuid = "pl-1";
        CySignoff screen = Robolectric.buildActivity(CySignoff.class).setup().get();
        android.view.ViewGroup padHolder = screen.findViewById(R.id.activity_main);
        padHolder.getChildAt(padHolder.getChildCount() - 1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((EditText) screen.findViewById(R.id.txtSgnName)).setText("Sam Manager");
        // Every update of Lnk_PackageLocations now aborts, so the sign-off's save fails.
        sql("CREATE TRIGGER diskFull BEFORE UPDATE ON Lnk_PackageLocations BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        screen.findViewById(R.id.btnSignOff).performClick();
        assertFalse("a sign-off that was not saved is not reported as saved", screen.isFinishing());
        // The screen stays open and shows the there_was_an_error string as a toast.
        assertEquals(screen.getString(R.string.there_was_an_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * A reload after a sync empties the package list.
     */
    @Test
    public void packageListEmptiedByASyncShowsNoOldPackages() {
        sql("INSERT INTO Packages (PackageGuid, Description, PackageTypeId) VALUES ('" + SURVEY + "', 'Quality survey', '2'), ('" + CLEAN + "', 'Cleaning', '15')");
        sql("INSERT INTO Lnk_PackageQuestionnaires (PackageGuid, QuestionnaireGuid) VALUES ('" + SURVEY + "', 'q-1'), ('" + CLEAN + "', 'q-2')");
        CyPackageList packages = Robolectric.buildActivity(CyPackageList.class).setup().get();
        ListView list = packages.findViewById(R.id.listPackages);
        // Read without settle: the package list is expected to be filled once setup returns.
        assertEquals(2, list.getAdapter().getCount());
        sql("DELETE FROM Packages");                                      // the sync took the user's packages away
        // onActivityResult is called directly with request 2 and result 12; after Packages was
        // emptied, the adapter must hold no rows.
        packages.onActivityResult(2, 12, null);                           // the sync screen asks for a reload
        assertEquals(0, list.getAdapter().getCount());
    }
}
