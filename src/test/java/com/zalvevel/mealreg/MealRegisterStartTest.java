/*
 * Runs the meal register from the app's real start under Robolectric. StartFixture configures the
 * app and logs in with a first sync, the dashboard's Meal register tile opens CyMRegMain, and its
 * three tiles open CyMRegStdYear in plain, cash collection or transactions mode. The helpers chain
 * screens: each takes the intent the app started and builds the next activity from it, and they
 * wait on polled conditions because lists and syncs complete asynchronously. The tests follow
 * taps, payments and Finish meal through a sync to SyncServer and read the result back with
 * SyncServer.value. @Before sets the clock near noon, and @After restores the time zone and stops
 * all three servers.
 */
package com.zalvevel.mealreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import syncserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meal register from the program's start: login, first sync, the Meal register tile, the register. */
@RunWith(RobolectricTestRunner.class)
public class MealRegisterStartTest {
    /**
     * Holds the zone that StartFixture.clockAtNoon returns, so stop can put it back as the default
     * after each test.
     */
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    @After
    public void stop() {
        // The default zone is restored first. Then each server is stopped after every test,
        // whether or not that test started it itself.
        TimeZone.setDefault(zone);
        SyncServer.stop();
        syncserver.ChatServer.stop();
        ccserver.CCServer.stop();
    }

    /**
     * Flattens a view tree to its text. A TextView gives its own text, a ViewGroup gives each
     * child's text followed by a space, and any other view gives "". For example, a group with
     * TextViews "Year 5" and "(0/2)" gives "Year 5 (0/2) ", which is why callers use contains or
     * trim.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return out.toString();
    }

    /** Login, the first sync, and the dashboard's Meal register tile: the meal register's own dashboard, its tiles shown. */
    private static GridView openMealRegister(CyMRegMain[] screen) throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "anna", "Secret1!");

        GridView modules = dashboard.findViewById(R.id.idGrid);
        // populateItems makes the grid create child views from its adapter, so getChildCount and
        // getChildAt see the tiles.
        shadowOf(modules).populateItems();
        for (int i = 0; i < modules.getChildCount(); i++) {
            // Every tile whose text contains "Meal register" is clicked, and the dashboard then
            // starts CyMRegMain.
            if (text(modules.getChildAt(i)).contains("Meal register")) modules.getChildAt(i).findViewById(R.id.Layout).performClick();
        }
        // screen is an out parameter. Slot 0 receives the CyMRegMain built from the started
        // intent, so the caller keeps it while the grid is returned.
        screen[0] = StartFixture.next(dashboard, CyMRegMain.class);
        GridView tiles = screen[0].findViewById(R.id.grid);
        // The register dashboard fills its grid asynchronously. Exactly three tiles must be
        // present, or the wait fails after 10 seconds.
        StartFixture.waitFor(() -> tiles.getAdapter().getCount() == 3, 10000);
        shadowOf(tiles).populateItems();
        return tiles;
    }

    /** Taps the meal register dashboard's tile of that label; the register opens and shows its two year groups. */
    private static ExpandableListView open(CyMRegMain mealRegister, GridView tiles, String label, CyMRegStdYear[] register) throws Exception {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // The label must match exactly after trim, because text() ends grouped views with a
            // space.
            if (text(tiles.getChildAt(i)).trim().equals(label)) tiles.getChildAt(i).findViewById(R.id.Layout).performClick();
        }
        // open reuses the caller's array. register[0] is replaced by the newly built CyMRegStdYear
        // each time a tile is tapped.
        register[0] = StartFixture.next(mealRegister, CyMRegStdYear.class);
        ExpandableListView years = register[0].findViewById(R.id.yearList);
        // Waits for the year list's adapter to exist with exactly two groups before returning the
        // list.
        StartFixture.waitFor(() -> years.getExpandableListAdapter() != null && years.getExpandableListAdapter().getGroupCount() == 2, 10000);
        return years;
    }

    @Test
    public void theMealRegisterTileOpensTheRegisterOfTheSyncedSchool() throws Exception {
        CyMRegMain[] mealRegister = new CyMRegMain[1];
        GridView tiles = openMealRegister(mealRegister);
        CyMRegStdYear[] register = new CyMRegStdYear[1];
        ExpandableListView years = open(mealRegister[0], tiles, "Meal register", register);
        // Group 1 is the second year group. Its label shows registered over total pupils, with
        // none registered yet.
        assertTrue(text(years.getExpandableListAdapter().getGroupView(1, false, null, years)).contains("Year 5 (0/2)"));
        // Clicks the row inside a freshly made group view, which starts the pupil list screen.
        years.getExpandableListAdapter().getGroupView(1, false, null, years).findViewById(R.id.row).performClick();
        CyMRegStudentListFA pupils = StartFixture.next(register[0], CyMRegStudentListFA.class);
        ListView list = pupils.findViewById(R.id.student_list_list);
        // The list icon of the first pupil opens the info screen rather than registering a meal.
        list.getAdapter().getView(0, null, list).findViewById(R.id.listIcon).performClick();
        CyMRegStudentInfo info = StartFixture.next(pupils, CyMRegStudentInfo.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.cymregStudentPhoto).getVisibility());   // Ben's photo, downloaded after the first sync
    }

    @Test
    public void theCashCollectionAndTransactionsTilesOpenTheRegisterInTheirModes() throws Exception {
        CyMRegMain[] mealRegister = new CyMRegMain[1];
        GridView tiles = openMealRegister(mealRegister);
        CyMRegStdYear[] register = new CyMRegStdYear[1];

        ExpandableListView years = open(mealRegister[0], tiles, "Cash Collection", register);
        // In cash collection mode the title names the mode and the location address set by the
        // login.
        assertEquals("Cash Collection - 1 High Street: Years  (3)", register[0].getTitle().toString());
        years.getExpandableListAdapter().getGroupView(1, false, null, years).findViewById(R.id.row).performClick();
        // In this mode the group tap starts the cash pupil list instead of the meal list. Only the
        // intent is checked; the activity is not built.
        assertEquals(CyMRegCshStudentList.class.getName(), shadowOf(register[0]).getNextStartedActivity().getComponent().getClassName());

        // The Transaction tile is opened on the same CyMRegMain. The title it gives has no
        // trailing count.
        open(mealRegister[0], tiles, "Transaction", register);
        assertEquals("Transactions - 1 High Street: Years", register[0].getTitle().toString());
    }

    /** The last request for a screen of that class, once the app has made one (requests for other screens are passed over). */
    private static Intent started(Class<?> type) throws Exception {
        // A one-element array lets the lambda record the match, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        StartFixture.waitFor(() -> {
            // Each poll drains every queued started-activity intent, so intents for other screens
            // are consumed. If several match, the last one is kept.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static <T extends Activity> T next(Class<T> type) throws Exception {
        // The activity is built from the app's own intent, so its extras reach onCreate.
        // StartFixture.idle is then called before the screen is returned.
        T activity = Robolectric.buildActivity(type, started(type)).setup().get();
        StartFixture.idle();
        return activity;
    }

    private static void back(Activity screen) throws Exception {
        // Sends a back key-down straight to the activity, then waits up to 10 seconds for it to be
        // finishing, so its own back handling runs first.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StartFixture.waitFor(screen::isFinishing, 10000);
    }

    /** The register's Year 5 pupils, opened from the Meal register tile, with Cleo (row 1) tapped. */
    private static CyMRegStudentListFA tapCleo(CyMRegMain mealRegister, GridView tiles, CyMRegStdYear[] register) throws Exception {
        ExpandableListView years = open(mealRegister, tiles, "Meal register", register);
        years.getExpandableListAdapter().getGroupView(1, false, null, years).findViewById(R.id.row).performClick();
        CyMRegStudentListFA list = next(CyMRegStudentListFA.class);
        ListView pupils = list.findViewById(R.id.student_list_list);
        // Taps row 1 of the Year 5 list. Depending on the service's FinishMealMode, the tap either
        // registers a meal at once or opens the meal selection; the callers check which.
        pupils.getAdapter().getView(1, null, pupils).performClick();
        return list;
    }

    /** Runs the sync that Finish meal asked for; what it says of the service's check of the cash session. */
    private static String syncedCashCheck(Intent autoSync) throws Exception {
        // The current alert is kept so the wait below accepts only a newer one. This lets the same
        // intent be replayed for a second sync.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(CySync.class, autoSync).setup();
        StartFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("The cash total"), 120000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The message read after confirming is what the caller compares with the app's cash-check
        // strings.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Cleo's free meal is registered with a tap; Ben pays cash and Finish meal closes the cash
     * session. The sync brings it all to the service, which checks the session's totals against the
     * payments it received.
     */
    @Test
    public void mealsPaymentsAndTheFinishedCashSessionReachTheService() throws Exception {
        CyMRegMain[] mealRegister = new CyMRegMain[1];
        GridView tiles = openMealRegister(mealRegister);
        CyMRegStdYear[] register = new CyMRegStdYear[1];
        CyMRegStudentListFA list = tapCleo(mealRegister[0], tiles, register);
        // The title's count moves to (1/2) once the tap on row 1 has been stored.
        StartFixture.waitFor(() -> list.getTitle().toString().endsWith("(1/2)"), 10000);
        back(list);
        // Finishing this register lets the next open() build a fresh CyMRegStdYear for the Cash
        // Collection tile.
        register[0].finish();

        ExpandableListView years = open(mealRegister[0], tiles, "Cash Collection", register);
        years.getExpandableListAdapter().getGroupView(1, false, null, years).findViewById(R.id.row).performClick();
        CyMRegCshStudentList cashList = next(CyMRegCshStudentList.class);
        ListView payers = cashList.findViewById(R.id.listview);
        // Row 0 of the cash list is the first Year 5 pupil, and the tap starts the payment screen.
        payers.getAdapter().getView(0, null, payers).performClick();
        CyMRegStudentCashCollection payment = next(CyMRegStudentCashCollection.class);
        payment.findViewById(R.id.cyAmount).performClick();                 // its pad offers 1 to 5 meals at the site's £2.30
        Dialog pad = ShadowDialog.getLatestDialog();
        // Preset 5 is shown and the quarter button is not. Preset 5 reads £11.50, which is five
        // meals at £2.30 (5 × 2.30 = 11.50).
        assertTrue(pad.findViewById(R.id.btnPresetButton5).isShown() && !pad.findViewById(R.id.quarterButton).isShown());
        assertEquals("£11.50", ((TextView) pad.findViewById(R.id.btnPresetButton5)).getText().toString());
        // The pad is cancelled and 7.50 is typed into the field directly. Going back then saves
        // it.
        pad.cancel();
        ((EditText) payment.findViewById(R.id.cyAmount)).setText("7.50");
        back(payment);
        back(cashList);
        // StartFixture.returnResult hands the cash list's result to the register with 0, because
        // these activities were built separately rather than started by each other.
        StartFixture.returnResult(register[0], cashList, 0);
        // Rebuilding the menu makes the Finish meal item's visibility reflect the recorded
        // payment.
        register[0].invalidateOptionsMenu();
        assertTrue(shadowOf(register[0]).getOptionsMenu().findItem(R.id.mnFinishMeal).isVisible());
        shadowOf(register[0]).clickMenuItem(R.id.mnFinishMeal);
        // Confirming Finish meal closes the cash session, and the app requests CySync. That intent
        // is kept so it can be replayed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent autoSync = started(CySync.class);

        // A payment that differs from the session's cash total: the service finds no match.
        GlobalDataStore.database.database.execSQL("UPDATE MealsAndPayments SET Amount = '7.00' WHERE PaymentTypeId = 1");
        // With the stored payment at 7.00 and the session total at 7.50, the service's check
        // reports the not-OK message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgCalculateCashNotOK), syncedCashCheck(autoSync));
        // The amount is set back to 7.50 with Rec_Status 4. Replaying the same sync intent then
        // yields the OK message.
        GlobalDataStore.database.database.execSQL("UPDATE MealsAndPayments SET Amount = '7.50', Rec_Status = 4 WHERE PaymentTypeId = 1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgCalculateCashOK), syncedCashCheck(autoSync));
        assertEquals("1", ((app.util2.Row) GlobalDataStore.database.executeQuery("SELECT StatusId FROM CashCollectSessions").get(0)).getValue("StatusId"));
        assertEquals("1", SyncServer.value("SELECT StatusId FROM CashCollectSessions"));          // closed at the service too
        // S3's free portion is the full 2.30 meal price, which leaves 0.20 of the 2.50 allowance
        // (2.50 − 2.30 = 0.20).
        assertEquals("2.3/0.2", SyncServer.value("SELECT M.FreePortion || '/' || A.RemainingAllowance FROM MealsAndPayments M, Lnk_StudentFSMAllowance A"
                + " WHERE M.StudentGuid = 'S3' AND A.StudentGuid = 'S3'"));
    }

    /**
     * With Finish meal turned off at the service, the register takes the day's lunch menu: a tap on
     * Cleo (two mains for her) opens the meal selection, and the chosen meal reaches the service with
     * her year and class.
     */
    @Test
    public void aMealChosenInTheMealSelectionReachesTheServiceWithThePupilsClass() throws Exception {
        // The server is started before login so its FinishMealMode parameter can be set to 0. With
        // that setting, the tap on row 1 opens the meal selection.
        SyncServer.start(0);
        SyncServer.update("UPDATE AppParameters SET ParameterValue = '0' WHERE ParameterName = 'FinishMealMode'");
        CyMRegMain[] mealRegister = new CyMRegMain[1];
        GridView tiles = openMealRegister(mealRegister);
        CyMRegStdYear[] register = new CyMRegStdYear[1];
        tapCleo(mealRegister[0], tiles, register);
        CyMRegMealSelection selection = next(CyMRegMealSelection.class);
        ExpandableListView meals = selection.findViewById(R.id.mealList);
        // Chooses child 0 of group 0. dashboardButton then stores the choice and closes the
        // screen.
        meals.getExpandableListAdapter().getChildView(0, 0, false, null, meals).performClick();
        selection.findViewById(R.id.dashboardButton).performClick();
        StartFixture.waitFor(selection::isFinishing, 10000);
        // The register's Sync menu item starts CySync, which StartFixture.runSync drives to
        // completion.
        shadowOf(register[0]).clickMenuItem(R.id.mnSync);
        StartFixture.runSync(next(CySync.class));
        // YearGuid and Class are joined with a slash, so S3's row must carry year Y5 and class 5B.
        assertEquals("Y5/5B", SyncServer.value("SELECT YearGuid || '/' || Class FROM MealsAndPayments WHERE StudentGuid = 'S3'"));
    }
}
