/*
 * Drives the kitchen task screens end to end under Robolectric, against a CypDatabase that setUp
 * seeds with one folder, four questionnaires and their groups, questions, flavours and frequency.
 * Each test opens a tile through openTile and picks a questionnaire with openQuestionnaire. It
 * then reaches the form screen (monitor, event form, transport form or one-question editor) by
 * reading the intent the previous screen started and building that activity from it. Answers are
 * given by clicking views the adapters build. A back key then makes the screen save, and SQL on
 * KitResults and Lnk_KitActivityStatus checks what was written. GlobalDataStore fields are static
 * state shared by every screen, so setUp resets them before each test.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zalvevel.kit.KitTables.idle;
import static com.zalvevel.kit.KitTables.rows;
import static com.zalvevel.kit.KitTables.settle;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.zalvevel.common.CyFolderView;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.util2.Row;

/**
 * Kitchen tasks and questionnaires as the kitchen home's form, event and transport tiles reach them
 * (CyFolderView with FolderViewType 2, 3 or 4): the site's form tables as sync leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireJobsTest {

    @Before
    public void setUp() {
        // A new database object is made for each test and set before any activity is built, since
        // the screens built later and the SQL checks both work through this static field.
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        // Every seeded row uses LOC1 as its LocationGuid, so both location fields point there.
        GlobalDataStore.currentLocationGuid = "LOC1";
        GlobalDataStore.locationGuid = "LOC1";
        GlobalDataStore.userGuid = "USER1";
        GlobalDataStore.userFullName = "Cook One";
        GlobalDataStore.deviceName = "";
        GlobalDataStore.pendingCount = 0;
        GlobalDataStore.appMode = 0;
        GlobalDataStore.activityReady = false;
        GlobalDataStore.packageTypeId = 2; // kitchen forms, as the kitchen home's to-do list leaves it
        // The seeded questionnaires differ mainly in TypeId: Q1 and Q2 are 1, E1 is 115 and T1 is
        // 120, and all sit in folder F1, whose TypeId is 2. Every seeded row carries Rec_Status
        // -1, which the tests contrast with the 3 expected on rows the screens create and the 4 on
        // rows they change. FL1, E1's flavour, sells at 12.50, which the event total test
        // multiplies.
        KitTables.create(
                "CREATE TABLE KitFolders (Rec_Id TEXT, FolderGuid TEXT, Name TEXT, Icon TEXT, ParentFolderGuid TEXT, TypeId INT, Rec_Status INT)",
                "CREATE TABLE KitQuestionnaires (Rec_Id TEXT, QuestionnaireGuid TEXT, FolderGuid TEXT, ShortDescription TEXT, LongDescription TEXT, SignoffOption TEXT, FlavourSignoffOption TEXT, Icon TEXT, TypeId INT, KitFreqId TEXT, StyleId TEXT, NoOfWeeksKeptOnPDA TEXT, confidential TEXT, Rec_Status INT)",
                "CREATE TABLE Ref_KitFrequency (Rec_Id TEXT, KitFreqId TEXT, Description TEXT, Unit TEXT, FreqVariance TEXT, Rec_Status INT)",
                "CREATE TABLE KitQuestionGroups (Rec_Id TEXT, GroupGuid TEXT, QuestionnaireGuid TEXT, ShortDescription TEXT, ZOrder INT, ValidationTypeId TEXT, Rec_Status INT)",
                "CREATE TABLE KitQuestions (Rec_Id TEXT, QuestionGuid TEXT, QuestionnaireGuid TEXT, GroupGuid TEXT, LongQuestion TEXT, AutoAction TEXT, QuestionTypeId TEXT, Attributes TEXT, Weighting TEXT, Criticality TEXT, SpareInt1 TEXT, SpareString2 TEXT, Note TEXT, ZOrder INT, MinVal TEXT, MaxVal TEXT, YesPhrase TEXT, Rec_Status INT)",
                "CREATE TABLE KitResults (Rec_Id TEXT, SetGuid TEXT, QuestionnaireGuid TEXT, LocationGuid TEXT, QuestionnaireDesc TEXT, QuestionGroupGuid TEXT, QuestionGroupDesc TEXT, QuestionGuid TEXT, QuestionDesc TEXT, UserGuid TEXT, ItemData TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, AssignedDateTime TEXT, CalculateScore TEXT, ImagePresent TEXT, Notes TEXT, ModifiedOn TEXT, QuestionTypeId TEXT, QuestionNote TEXT, QuestionZOrder TEXT, QuestionGroupZOrder TEXT, SpareBinary1 TEXT, Doc TEXT, DataDirty TEXT, Rec_Status TEXT)",
                "CREATE TABLE Lnk_KitActivityStatus (Rec_Id TEXT, SetGuid TEXT, LocationGuid TEXT, QuestionnaireGuid TEXT, FlavourGuid TEXT, ActivityStatusId TEXT, AssignedDateTime TEXT, StoreOnPdaUntilDateTime TEXT, UserGuid TEXT, DurationStartDate TEXT, DurationEndDate TEXT, UserFullName TEXT, HideClosedOnPDA TEXT, Heading TEXT, TotalValue TEXT, TotalWeight TEXT, SignoffDate TEXT, SignOffByGuid TEXT, ClosedByGuid TEXT, AreaGuid TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status TEXT)",
                "CREATE TABLE Locations (Rec_Id TEXT, LocationGuid TEXT, Name TEXT, Address1 TEXT, Rec_Status INT)",
                "CREATE TABLE Actions (Rec_Id TEXT, ActionGuid TEXT, QuestionGuid TEXT, SetGuid TEXT, LocationGuid TEXT, CreatedDate TEXT, Rec_Status TEXT)",
                "CREATE TABLE KitQuestionnaireFlavours (Rec_Id TEXT, FlavourGuid TEXT, QuestionnaireGuid TEXT, Description TEXT, CostPrice TEXT, SalePrice TEXT, ZOrder INT, Rec_Status INT)",
                "CREATE TABLE Ref_EventQuestions (Rec_Id TEXT, QuestionGuid TEXT, QuestionnaireGuid TEXT, QuestionTypeId TEXT, LongQuestion TEXT, MinVal TEXT, MaxVal TEXT, Attributes TEXT, Weighting TEXT, ZOrder INT, Rec_Status INT)",
                "INSERT INTO Ref_EventQuestions VALUES ('EQ1', 'EQ1', '00000000-0000-0000-0000-000000000000', '4', 'Served', '', '', '', '0', 1, -1)",
                "INSERT INTO KitQuestionnaireFlavours VALUES ('FL1', 'FL1', 'E1', 'Sandwich platter', '5.00', '12.50', 1, -1)",
                "INSERT INTO KitQuestionnaireFlavours VALUES ('FL2', 'FL2', 'T1', 'Hot box', '3.00', '8.00', 1, -1)",
                "INSERT INTO KitQuestionGroups VALUES ('G2', 'G2', 'E1', 'Booking', 1, '2', -1)",
                "INSERT INTO KitQuestions VALUES ('E1A', 'E1A', 'E1', 'G2', 'Room set up?', 'false', '2', '', '1', '1', '0', '', '', 1, '', '', '', -1)",
                "INSERT INTO Ref_KitFrequency VALUES ('1', '1', 'Daily', 'd', '0', -1)",
                "INSERT INTO KitFolders VALUES ('F1', 'F1', 'Kitchen checks', '', '', 2, -1)",
                "INSERT INTO KitQuestionnaires VALUES ('Q1', 'Q1', 'F1', 'Opening checks', 'Opening checks', '0', '0', '', 1, '1', '0', '2', 'false', -1)",
                "INSERT INTO KitQuestionnaires VALUES ('E1', 'E1', 'F1', 'Function', 'Function', '0', '0', '', 115, '1', '0', '2', 'false', -1)",
                "INSERT INTO KitQuestionnaires VALUES ('T1', 'T1', 'F1', 'Van run', 'Van run', '0', '0', '', 120, '1', '0', '2', 'false', -1)",
                "INSERT INTO KitQuestionnaires VALUES ('Q2', 'Q2', 'F1', 'Probe log', 'Probe log', '0', '0', '', 1, '1', '0', '2', 'false', -1)",
                "INSERT INTO KitQuestionGroups VALUES ('G3', 'G3', 'Q2', 'Hot food', 1, '2', -1)",
                "INSERT INTO KitQuestions VALUES ('P1', 'P1', 'Q2', 'G3', 'Probe the chicken', 'false', '11', '', '1', '1', '0', '', '', 1, '', '', '', -1)",
                "INSERT INTO KitQuestions VALUES ('P2', 'P2', 'Q2', 'G3', 'Note', 'false', '1', '', '1', '1', '0', '', '', 2, '', '', '', -1)",
                "INSERT INTO KitQuestionGroups VALUES ('G1', 'G1', 'Q1', 'Fridges', 1, '2', -1)",
                "INSERT INTO KitQuestions VALUES ('Q1A', 'Q1A', 'Q1', 'G1', 'Fridge below 5C?', 'false', '2', '', '1', '1', '0', '', '', 1, '', '', '', -1)",
                "INSERT INTO KitQuestions VALUES ('Q1B', 'Q1B', 'Q1', 'G1', 'Seals clean?', 'false', '2', '', '1', '1', '0', '', '', 2, '', '', '', -1)");
    }

    @After
    public void tearDown() {
        // The database is closed after each test, before the next setUp opens a new one under the
        // same name.
        GlobalDataStore.database.close();
    }

    /** The folder screen of a tile (FolderViewType 2 forms, 3 events, 4 transports); its one folder opens at once. */
    private static CyKitTasksMain openTile(int folderViewType) {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), CyFolderView.class).putExtra("FolderViewType", folderViewType);
        // setup() runs the activity through create, start and resume, so by the time get()
        // returns, the folder screen has already asked for the task screen; that request is read
        // back as an intent rather than launched.
        CyFolderView folders = Robolectric.buildActivity(CyFolderView.class, tile).setup().get();
        // getNextStartedActivityForResult gives null when nothing was started, so a folder screen
        // that starts nothing fails here with a NullPointerException.
        Intent next = shadowOf(folders).getNextStartedActivityForResult().intent;
        assertEquals(CyKitTasksMain.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CyKitTasksMain.class, next).setup().get();
    }

    /** Taps the list row with that questionnaire on the task folder screen and opens the set list it asks for. */
    private static CyKitQuestionnaireActivities openQuestionnaire(CyKitTasksMain tasks, String description) {
        ListView list = tasks.findViewById(R.id.list);
        // populateItems lays out the ListView so that getChildAt returns a row view for each
        // adapter position; without it the list has no child views to click.
        shadowOf(list).populateItems();
        // Every row whose ShortDescription matches is clicked, so the descriptions seeded in setUp
        // must be unique. A description that matches nothing starts no screen, and reading the
        // intent below then fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (description.equals(((Row) list.getAdapter().getItem(i)).getValue("ShortDescription"))) {
                list.getChildAt(i).performClick();
            }
        }
        Intent next = shadowOf(tasks).getNextStartedActivityForResult().intent;
        assertEquals(CyKitQuestionnaireActivities.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CyKitQuestionnaireActivities.class, next).setup().get();
    }

    /** The screen that the set list asked for, built from its intent, with its load finished. */
    private static <T extends android.app.Activity> T opened(android.app.Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        // settle is given the condition that GlobalDataStore.openQuestionnaire is set, so the test
        // continues only once the built screen has loaded its questionnaire.
        settle(() -> GlobalDataStore.openQuestionnaire != null);
        return screen;
    }

    /** Shows the event form's tab (0 details, 1 items) and gives its list (for the items, the answer grid). */
    private static android.widget.ExpandableListView tab(CyKitEventForm form, int position, int listId) throws Exception {
        // CyKitTransportForm is passed here as well, which Java accepts only because it extends
        // CyKitEventForm.
        androidx.viewpager.widget.ViewPager pager = form.findViewById(R.id.viewPager);
        // The pager's adapter may be set only after setup returns, so this waits for it before a
        // page can be chosen.
        settle(() -> pager.getAdapter() != null);
        pager.setCurrentItem(position);
        // idle is called after the page switch so that the chosen page's views exist before the
        // list is looked up by id.
        idle();
        android.widget.ExpandableListView list = form.findViewById(listId);
        // Every group is expanded so that getChildView can be asked for rows under any group; the
        // tests then ask for child (0, 0).
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) list.expandGroup(i);
        return list;
    }

    /**
     * Sends the back key straight to onKeyDown and waits until the screen is finishing. The tests
     * read saved rows only after this, because the back key is what makes these screens write
     * their answers.
     */
    private static void back(android.app.Activity screen) throws Exception {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(screen::isFinishing);
    }

    @Test
    public void eventTileListsOnlyTheFolderEvents() {
        CyKitTasksMain tasks = openTile(3);
        ListView list = tasks.findViewById(R.id.list);
        // Folder F1 holds four questionnaires, yet only E1, the one with TypeId 115, is expected
        // under the events tile.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Function", ((Row) list.getAdapter().getItem(0)).getValue("ShortDescription"));
    }

    @Test
    public void formFilledOnTheMonitorIsStoredForUpload() throws Exception {
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(2), "Opening checks");
        // On the forms tile, the set list's submit button is expected to open the monitor for a
        // fresh Q1 set, with no Lnk_KitActivityStatus row existing yet.
        sets.findViewById(R.id.submit_report_button).performClick();
        Intent next = shadowOf(sets).getNextStartedActivityForResult().intent;
        assertEquals(CyKitMonitor.class.getName(), next.getComponent().getClassName());
        CyKitMonitor monitor = Robolectric.buildActivity(CyKitMonitor.class, next).setup().get();
        // The monitor's question list is built after setup, so both the open questionnaire and its
        // listView must exist before the adapter is read.
        settle(() -> GlobalDataStore.openQuestionnaire != null && GlobalDataStore.openQuestionnaire.listView != null);

        ExpandableListAdapter questions = GlobalDataStore.openQuestionnaire.listView.getExpandableListAdapter();
        assertEquals(2, questions.getChildrenCount(0));
        // getChildView with a null convertView builds a new row for Q1A, the first of the two
        // Fridges questions. Clicking the row of this QuestionTypeId '2' question is expected to
        // record ItemData '1'.
        questions.getChildView(0, 0, false, null, GlobalDataStore.openQuestionnaire.listView).performClick();
        monitor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(monitor::isFinishing);

        // Ordering by QuestionZOrder puts Q1A (ZOrder 1) ahead of Q1B (ZOrder 2). Rec_Status 3 is
        // what a row created on the device carries, unlike the -1 of the rows from setUp.
        ArrayList<Row> results = rows("SELECT QuestionGuid, ItemData, Rec_Status FROM KitResults ORDER BY QuestionZOrder");
        assertEquals("Q1A", results.get(0).getValue("QuestionGuid"));
        assertEquals("1", results.get(0).getValue("ItemData"));
        assertEquals("3", results.get(0).getValue("Rec_Status"));
        // Exactly one set row is expected, headed with Q1's ShortDescription. Its
        // StoreOnPdaUntilDateTime is compared on the date part only: NoOfWeeksKeptOnPDA '2' gives
        // 2 × 7 = 14 days from now.
        ArrayList<Row> status = rows("SELECT QuestionnaireGuid, Heading, StoreOnPdaUntilDateTime, Rec_Status FROM Lnk_KitActivityStatus");
        assertEquals(1, status.size());
        assertEquals("Q1", status.get(0).getValue("QuestionnaireGuid"));
        assertEquals("Opening checks", status.get(0).getValue("Heading"));
        assertEquals(app.util2.DateUtils.nowPlusDays(14).substring(0, 10), status.get(0).getValue("StoreOnPdaUntilDateTime").substring(0, 10)); // kept 2 weeks
        assertEquals("3", status.get(0).getValue("Rec_Status"));
    }

    @Test
    public void signingOffAFormThatAsksForASignatureOpensTheSignoff() throws Exception {
        // The update runs before any screen is built, so the monitor reads Q1 with SignoffOption
        // '1'; the rest of the path matches the previous test.
        KitTables.create("UPDATE KitQuestionnaires SET SignoffOption = '1' WHERE QuestionnaireGuid = 'Q1'");
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(2), "Opening checks");
        sets.findViewById(R.id.submit_report_button).performClick();
        CyKitMonitor monitor = opened(sets, CyKitMonitor.class);
        settle(() -> GlobalDataStore.openQuestionnaire.listView != null);
        // A RoboMenuItem with id 4 is handed straight to onOptionsItemSelected, so no options menu
        // has to be inflated.
        monitor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(4));
        // peek leaves the started intent queued, so the assertion below can still take it with
        // getNextStartedActivityForResult.
        settle(() -> shadowOf(monitor).peekNextStartedActivityForResult() != null);
        assertEquals(com.zalvevel.sqm.CySignoff.class.getName(), shadowOf(monitor).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void eventFormAnswerIsStoredWithANewEventForUpload() throws Exception {
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(3), "Function");
        // On the events tile, the same submit button is expected to open CyKitEventForm instead of
        // the monitor.
        sets.findViewById(R.id.submit_report_button).performClick();
        CyKitEventForm form = opened(sets, CyKitEventForm.class);

        android.widget.ExpandableListView details = tab(form, 0, R.id.elv_details);
        // Tab 0's list holds E1's own group G2, whose only question is E1A; clicking its row is
        // expected to record ItemData '1'.
        details.getExpandableListAdapter().getChildView(0, 0, false, null, details).performClick();
        back(form);

        ArrayList<Row> results = rows("SELECT QuestionGuid, ItemData, Rec_Status FROM KitResults");
        // Exactly one KitResults row means only the answered question is stored, and the new event
        // set row is expected with Rec_Status 3 as well.
        assertEquals(1, results.size());
        assertEquals("E1A", results.get(0).getValue("QuestionGuid"));
        assertEquals("1", results.get(0).getValue("ItemData"));
        assertEquals("3", results.get(0).getValue("Rec_Status"));
        assertEquals("3", rows("SELECT Rec_Status FROM Lnk_KitActivityStatus WHERE QuestionnaireGuid = 'E1'").get(0).getValue("Rec_Status"));
    }

    @Test
    public void anEventsTotalCountsEachItemQuantityOnce() throws Exception {
        // EQ2 (Ordered) and EQ3 (Extra) both have Weighting '1'. The two KitResults rows file them
        // under QuestionGroupGuid FL1, E1's flavour selling at 12.50, as quantities 2 and 4 on the
        // existing open set S4.
        KitTables.create("INSERT INTO Ref_EventQuestions VALUES ('EQ2', 'EQ2', '00000000-0000-0000-0000-000000000000', '2', 'Ordered', '', '', '', '1', 2, -1)",
                "INSERT INTO Ref_EventQuestions VALUES ('EQ3', 'EQ3', '00000000-0000-0000-0000-000000000000', '2', 'Extra', '', '', '', '1', 3, -1)",
                "INSERT INTO Lnk_KitActivityStatus (Rec_Id, SetGuid, LocationGuid, QuestionnaireGuid, ActivityStatusId, AssignedDateTime, Heading, Rec_Status) VALUES ('S4', 'S4', 'LOC1', 'E1', '2', '2026-12-16T09:00:00+0000', 'Lunch', '-1')",
                "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionGroupGuid, QuestionGuid, ItemData, Rec_Status) VALUES ('R2', 'S4', 'E1', 'LOC1', 'FL1', 'EQ2', '2', '-1'), ('R3', 'S4', 'E1', 'LOC1', 'FL1', 'EQ3', '4', '-1')");
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(3), "Function");
        // lstAProducts lists the existing sets of the questionnaire, here only S4, so row 0 opens
        // that set rather than a fresh one.
        ListView list = sets.findViewById(R.id.lstAProducts);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        CyKitEventForm form = opened(sets, CyKitEventForm.class);
        android.widget.ExpandableListView details = tab(form, 0, R.id.elv_details);
        // Answering E1A gives the form a change to save. On back, the set's TotalValue is expected
        // to be (2 + 4) × 12.50 = 75.00; counting either quantity twice would give a larger sum.
        details.getExpandableListAdapter().getChildView(0, 0, false, null, details).performClick();
        back(form);

        // platters at 12.50: 2 ordered and 4 extra
        assertEquals("75.00", rows("SELECT TotalValue FROM Lnk_KitActivityStatus WHERE SetGuid = 'S4'").get(0).getValue("TotalValue"));
    }

    @Test
    public void transportFormItemChangedOnAnOpenSetIsMarkedForUpload() throws Exception {
        // Set S1 of T1 is open (ActivityStatusId '2') and already holds result R1 for item EQ1
        // under flavour FL2, with empty ItemData, so the click below edits an existing row.
        KitTables.create("INSERT INTO Lnk_KitActivityStatus (Rec_Id, SetGuid, LocationGuid, QuestionnaireGuid, ActivityStatusId, AssignedDateTime, Heading, Rec_Status) VALUES ('S1', 'S1', 'LOC1', 'T1', '2', '2026-12-16T09:00:00+0000', 'Run 1', '-1')",
                "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionGroupGuid, QuestionGuid, ItemData, Rec_Status) VALUES ('R1', 'S1', 'T1', 'LOC1', 'FL2', 'EQ1', '', '-1')");
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(4), "Van run");
        ListView list = sets.findViewById(R.id.lstAProducts);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        CyKitTransportForm form = opened(sets, CyKitTransportForm.class);

        // Tab 1 is the items page, and its list is elv_secondary rather than elv_details.
        android.widget.ExpandableListView items = tab(form, 1, R.id.elv_secondary);
        android.view.ViewGroup row = (android.view.ViewGroup) items.getExpandableListAdapter().getChildView(0, 0, false, null, items);
        // The child view is a ViewGroup whose first child holds the clickable
        // expandableChildLayer; clicking it is expected to set R1's ItemData to '1'.
        row.getChildAt(0).findViewById(R.id.expandableChildLayer).performClick();
        back(form);

        // R1 is updated in place. DataDirty '1' and Rec_Status 4 mark a changed row, against the 3
        // given to new ones, and set S1 moves to 4 too.
        Row result = rows("SELECT ItemData, DataDirty, Rec_Status FROM KitResults WHERE Rec_Id = 'R1'").get(0);
        assertEquals("1", result.getValue("ItemData"));
        assertEquals("1", result.getValue("DataDirty"));
        assertEquals("4", result.getValue("Rec_Status"));
        assertEquals("4", rows("SELECT Rec_Status FROM Lnk_KitActivityStatus WHERE SetGuid = 'S1'").get(0).getValue("Rec_Status"));
    }

    @Test
    public void eventListShowsEachEventWithItsState() {
        KitTables.create("INSERT INTO Lnk_KitActivityStatus (Rec_Id, SetGuid, LocationGuid, QuestionnaireGuid, ActivityStatusId, AssignedDateTime, Heading, Rec_Status) VALUES "
                + "('S2', 'S2', 'LOC1', 'E1', '2', '2026-12-16T09:00:00+0000', 'Lunch for 20', '-1'), ('S3', 'S3', 'LOC1', 'E1', '3', '2026-12-10T09:00:00+0000', 'Board meeting', '-1')");
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(3), "Function");
        ListView list = sets.findViewById(R.id.lstAProducts);
        shadowOf(list).populateItems();
        // The two E1 sets differ in ActivityStatusId ('2' and '3'), heading and assigned date. The
        // list is expected to show both, its first row reading Open and its second Ordered.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(list.getChildAt(0)).contains("Open"));
        assertTrue(texts(list.getChildAt(1)).contains("Ordered"));
    }

    /**
     * Walks the view tree depth first and joins the text of every TextView, each followed by '|'.
     * The separator stops a contains check from matching across two neighbouring labels. Views
     * that are neither a TextView nor a ViewGroup add nothing.
     */
    private static String texts(View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void oneQuestionEditorStepsThroughTheQuestionsAndKeepsTheAnswer() throws Exception {
        // Q2 has two questions, P1 (QuestionTypeId '11') and P2 (the Note, '1'), and the editor
        // steps between them in ZOrder.
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(2), "Probe log");
        sets.findViewById(R.id.submit_report_button).performClick();
        CyKitMonitor monitor = opened(sets, CyKitMonitor.class);
        settle(() -> GlobalDataStore.openQuestionnaire.listView != null);
        GlobalDataStore.openQuestionnaire.listView.getExpandableListAdapter().getChildView(0, 0, false, null, GlobalDataStore.openQuestionnaire.listView).performClick();
        // Clicking P1's row is expected to start CyKitDetailedQuestion rather than answer the
        // question inline.
        CyKitDetailedQuestion editor = opened(monitor, CyKitDetailedQuestion.class);

        android.widget.TextView prompt = editor.findViewById(R.id.cyqPromptTxt);
        assertEquals("Probe the chicken", prompt.getText().toString());
        // prev is hidden on the first question and next on the last. The editor keeps one prompt
        // view and changes its text on each step, so the same prompt reference is checked
        // throughout.
        assertEquals(View.GONE, editor.findViewById(R.id.cyq_btn_prev).getVisibility());
        editor.findViewById(R.id.cyq_btn_next).performClick();
        assertEquals("Note", prompt.getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.cyq_btn_next).getVisibility());
        ((android.widget.EditText) editor.findViewById(R.id.cyqEditTxt)).setText("Core 82C");
        // Moving back with prev leaves P2, and the test expects the typed text to be kept from
        // that step.
        editor.findViewById(R.id.cyq_btn_prev).performClick();
        assertEquals("Probe the chicken", prompt.getText().toString());

        back(editor);
        // Robolectric does not pass the editor's result to the monitor by itself. receiveResult
        // delivers the editor's result code with an intent naming the editor, which matches the
        // request the monitor started.
        shadowOf(monitor).receiveResult(new Intent(editor, CyKitDetailedQuestion.class), shadowOf(editor).getResultCode(), null);
        back(monitor);
        // Only after the monitor's own back does P2's ItemData hold the typed text.
        assertEquals("Core 82C", rows("SELECT ItemData FROM KitResults WHERE QuestionGuid = 'P2'").get(0).getValue("ItemData"));
    }

    @Test
    public void aDatePickedInTheQuestionEditorIsStoredWithItsYear() throws Exception {
        // Q3 puts the date question D1 (QuestionTypeId '5') after X1, so one press of next reaches
        // the date picker.
        KitTables.create("INSERT INTO KitQuestionnaires VALUES ('Q3', 'Q3', 'F1', 'Use-by log', 'Use-by log', '0', '0', '', 1, '1', '0', '2', 'false', -1)",
                "INSERT INTO KitQuestionGroups VALUES ('G4', 'G4', 'Q3', 'Chilled', 1, '2', -1)",
                "INSERT INTO KitQuestions VALUES ('X1', 'X1', 'Q3', 'G4', 'Probe the salad', 'false', '11', '', '1', '1', '0', '', '', 1, '', '', '', -1)",
                "INSERT INTO KitQuestions VALUES ('D1', 'D1', 'Q3', 'G4', 'Use by', 'false', '5', '', '1', '1', '0', '', '', 2, '', '', '', -1)");
        CyKitQuestionnaireActivities sets = openQuestionnaire(openTile(2), "Use-by log");
        sets.findViewById(R.id.submit_report_button).performClick();
        CyKitMonitor monitor = opened(sets, CyKitMonitor.class);
        settle(() -> GlobalDataStore.openQuestionnaire.listView != null);
        GlobalDataStore.openQuestionnaire.listView.getExpandableListAdapter().getChildView(0, 0, false, null, GlobalDataStore.openQuestionnaire.listView).performClick();
        CyKitDetailedQuestion editor = opened(monitor, CyKitDetailedQuestion.class);
        editor.findViewById(R.id.cyq_btn_next).performClick();
        android.widget.DatePicker picker = editor.findViewById(R.id.cyqDatePick);
        // DatePicker months count from 0, so month 2 is March, and the stored value is expected to
        // read 2027 with month 03 and day 14.
        picker.updateDate(2027, 2, 14);
        // cySetDate is pressed so the picked date is taken, and prev then moves off D1 as in the
        // Probe log test.
        editor.findViewById(R.id.cySetDate).performClick();
        editor.findViewById(R.id.cyq_btn_prev).performClick();

        back(editor);
        // The editor's result is handed to the monitor the same way as in the Probe log test,
        // before the monitor's back saves.
        shadowOf(monitor).receiveResult(new Intent(editor, CyKitDetailedQuestion.class), shadowOf(editor).getResultCode(), null);
        back(monitor);
        assertEquals("2027-03-14", rows("SELECT ItemData FROM KitResults WHERE QuestionGuid = 'D1'").get(0).getValue("ItemData").substring(0, 10));
    }
}
