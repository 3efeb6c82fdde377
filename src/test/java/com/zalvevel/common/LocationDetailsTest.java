/*
 * Exercises the location details screen over site L1, whose values come from the
 * LocationDetailStore that setUp loads. Each test sets the PIN-bypass and editable flags, opens
 * the screen, edits fields and presses back. Back either finishes and writes the edits to
 * Locations and Ref_UptakeLocationDetails, or shows an alert and keeps the screen open. The last
 * test makes a save fail with an SQL trigger and checks that the screen keeps its answers for the
 * next back. The two empty shadow classes put the framework's TabHost in place of Robolectric's.
 */
package com.zalvevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import app.util2.Row;

/** Location details: the tabs filled from the site's rows, the contact and uptake edits saved for sync, the count rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationDetailsTest.RealTabHost.class, LocationDetailsTest.RealTabSpec.class})
public class LocationDetailsTest {

    /** Robolectric's TabHost keeps its tabs outside the TabWidget; the screen hides tabs through the widget, so the framework's own TabHost runs here. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Declares no methods, so TabSpec is paired with the framework TabHost above rather than with
    // Robolectric's shadow of it.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Before
    public void setUp() throws Exception {
        // The database is loaded first because loadLocation reads site L1 from it.
        ScreensData.open();
        GlobalDataStore.currentLocationGuid = "L1";
        // questions is static; clearing it means the store built next does not start from
        // questions held by an earlier test.
        LocationDetailStore.questions = null;
        GlobalDataStore.currentLocation = new LocationDetailStore();
        GlobalDataStore.currentLocation.loadLocation("L1");
    }

    private static String text(CyLocationDetails screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Sends a back key-down straight to onKeyDown, which is where the screen checks and saves its
    // fields.
    private static void back(CyLocationDetails screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theTabsShowTheSiteAndAnEditedContactIsSavedForSync() {
        // Even with both flags false, the contact and uptake edits made below are saved on back.
        GlobalDataStore.pinBypass = false;
        GlobalDataStore.detailsEditable = false;
        CyLocationDetails screen = Robolectric.buildActivity(CyLocationDetails.class).setup().get();

        // Seven tabs are counted on the real TabWidget; this count depends on the framework
        // TabHost being used in place of the shadow.
        assertEquals(7, ((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        assertEquals("Hill School", text(screen, R.id.editC));
        assertEquals("S-001", text(screen, R.id.editD));
        assertEquals("North", text(screen, R.id.editE));
        assertEquals("Primary school", text(screen, R.id.editF));
        assertEquals("Leeds", text(screen, R.id.editJ));
        assertEquals("Ann Cole", text(screen, R.id.editL));
        assertEquals("Gate code 42", text(screen, R.id.editAd));
        assertEquals("Production kitchen", text(screen, R.id.editAo));
        assertEquals("12:00", text(screen, R.id.editAq));

        // The first call button dials the site's number as an ACTION_DIAL intent with a tel: URI,
        // spaces kept.
        screen.findViewById(R.id.btnCall1).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0113 496 0000", dial.getData().toString());

        ((EditText) screen.findViewById(R.id.editM)).setText("Kitchen manager");
        ((EditText) screen.findViewById(R.id.editAv)).setText("4");
        // Back finishes the screen and writes both edits: the contact name is untouched, Locations
        // gets Rec_Status 4, and CateringStaff lands in Ref_UptakeLocationDetails.
        back(screen);

        assertTrue(screen.isFinishing());
        Row site = ScreensData.row("SELECT ContactPosition, Contact, Rec_Status FROM Locations WHERE LocationGuid = 'L1'");
        assertEquals("Kitchen manager", site.getValue("ContactPosition"));
        assertEquals("Ann Cole", site.getValue("Contact"));
        assertEquals("4", site.getValue("Rec_Status"));
        assertEquals("4", ScreensData.row("SELECT CateringStaff FROM Ref_UptakeLocationDetails WHERE LocationGuid = 'L1'").getValue("CateringStaff"));
    }

    @Test
    public void uptakeCountsThatDoNotAddUpKeepTheScreenOpen() {
        // With pinBypass and detailsEditable true the uptake counts are editable; TotalKS1 starts
        // at 5.
        GlobalDataStore.pinBypass = true;
        GlobalDataStore.detailsEditable = true;
        CyLocationDetails screen = Robolectric.buildActivity(CyLocationDetails.class).setup().get();
        EditText totalKs1 = screen.findViewById(R.id.editAg);
        assertEquals("5", totalKs1.getText().toString());

        // Raising TotalKS1 to 6 alone makes the counts disagree, so back shows daysWrong1, keeps
        // the screen open and leaves the stored 5.
        totalKs1.setText("6");
        back(screen);
        assertFalse(screen.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.daysWrong1), shadowOf(dialog).getMessage().toString());
        assertEquals("5", ScreensData.row("SELECT TotalKS1 FROM Ref_UptakeLocationDetails WHERE LocationGuid = 'L1'").getValue("TotalKS1"));

        ((EditText) screen.findViewById(R.id.editAe)).setText("30000000000");
        // 30000000000 is larger than the largest Java int, 2147483647; with that value back shows
        // cy_invalid_value and stays open.
        back(screen);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.cy_invalid_value), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((EditText) screen.findViewById(R.id.editAe)).setText("3");
        ((EditText) screen.findViewById(R.id.editAj)).setText("8");
        ((EditText) screen.findViewById(R.id.editAk)).setText("5");
        ((EditText) screen.findViewById(R.id.editAm)).setText("9");
        // With these four fields set the counts are accepted, so back finishes and stores them
        // with TotalKS1 at 6.
        back(screen);
        assertTrue(screen.isFinishing());
        Row uptake = ScreensData.row("SELECT KS1PupilPremium, TotalKS1, NumberOnSchoolRole FROM Ref_UptakeLocationDetails WHERE LocationGuid = 'L1'");
        assertEquals("3", uptake.getValue("KS1PupilPremium"));
        assertEquals("6", uptake.getValue("TotalKS1"));
        assertEquals("9", uptake.getValue("NumberOnSchoolRole"));
    }

    @Test
    public void answersTheDatabaseCouldNotSaveKeepTheScreenOpenForTheNextBack() {
        GlobalDataStore.pinBypass = false;
        GlobalDataStore.detailsEditable = false;
        // Creates the question tables this test needs, then rebuilds the store so that it reads
        // question Q1.
        GlobalDataStore.database.executeNonQuery("CREATE TABLE LocationQuestions (ShortQuestion TEXT, LongQuestion TEXT, QuestionTypeId TEXT, QuestionGuid TEXT, Attributes TEXT, ZOrder INTEGER)");
        GlobalDataStore.database.executeNonQuery("INSERT INTO LocationQuestions VALUES ('Hot water', 'Is there hot water?', '4', 'Q1', '', 1)");
        GlobalDataStore.database.executeNonQuery("CREATE TABLE LocationQuestionData (Rec_Id TEXT, Rec_Status TEXT, LocationGuid TEXT, QuestionGuid TEXT, ItemData TEXT, ImagePresent TEXT, Note TEXT, ModifiedOn TEXT, DataDirty TEXT)");
        LocationDetailStore.questions = null;
        GlobalDataStore.currentLocation = new LocationDetailStore();
        GlobalDataStore.currentLocation.loadLocation("L1");
        CyLocationDetails screen = Robolectric.buildActivity(CyLocationDetails.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        // Tapping the answer icon on the only question's row records a yes, which is stored later
        // as ItemData 1.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.child_item_answer_icon).performClick();   // yes

        // The trigger aborts every insert into LocationQuestionData with SQLite's disk-full
        // message, so the first back cannot save the answer and must leave the screen open.
        GlobalDataStore.database.executeNonQuery("CREATE TRIGGER diskFull BEFORE INSERT ON LocationQuestionData BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        back(screen);
        assertFalse(screen.isFinishing());
        // Once the trigger is dropped, the second back saves the answer still held on the screen
        // and finishes.
        GlobalDataStore.database.executeNonQuery("DROP TRIGGER diskFull");
        back(screen);
        assertTrue(screen.isFinishing());
        assertEquals("1", ScreensData.row("SELECT ItemData FROM LocationQuestionData WHERE LocationGuid = 'L1' AND QuestionGuid = 'Q1'").getValue("ItemData"));
    }
}
