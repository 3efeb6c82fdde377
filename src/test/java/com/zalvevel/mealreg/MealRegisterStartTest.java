package com.zalvevel.mealreg;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import syncserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meal register from the program's start: login, first sync, the Meal register tile, the register. */
@RunWith(RobolectricTestRunner.class)
public class MealRegisterStartTest {
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    @After
    public void stop() {
        TimeZone.setDefault(zone);
        SyncServer.stop();
        syncserver.ChatServer.stop();
        ccserver.CCServer.stop();
    }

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
        shadowOf(modules).populateItems();
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (text(modules.getChildAt(i)).contains("Meal register")) modules.getChildAt(i).findViewById(R.id.Layout).performClick();
        }
        screen[0] = StartFixture.next(dashboard, CyMRegMain.class);
        GridView tiles = screen[0].findViewById(R.id.grid);
        StartFixture.waitFor(() -> tiles.getAdapter().getCount() == 3, 10000);
        shadowOf(tiles).populateItems();
        return tiles;
    }

    /** Taps the meal register dashboard's tile of that label; the register opens and shows its two year groups. */
    private static ExpandableListView open(CyMRegMain mealRegister, GridView tiles, String label, CyMRegStdYear[] register) throws Exception {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (text(tiles.getChildAt(i)).trim().equals(label)) tiles.getChildAt(i).findViewById(R.id.Layout).performClick();
        }
        register[0] = StartFixture.next(mealRegister, CyMRegStdYear.class);
        ExpandableListView years = register[0].findViewById(R.id.yearList);
        StartFixture.waitFor(() -> years.getExpandableListAdapter() != null && years.getExpandableListAdapter().getGroupCount() == 2, 10000);
        return years;
    }

    @Test
    public void theMealRegisterTileOpensTheRegisterOfTheSyncedSchool() throws Exception {
        CyMRegMain[] mealRegister = new CyMRegMain[1];
        GridView tiles = openMealRegister(mealRegister);
        CyMRegStdYear[] register = new CyMRegStdYear[1];
        ExpandableListView years = open(mealRegister[0], tiles, "Meal register", register);
        assertTrue(text(years.getExpandableListAdapter().getGroupView(1, false, null, years)).contains("Year 5 (0/2)"));
        years.getExpandableListAdapter().getGroupView(1, false, null, years).findViewById(R.id.row).performClick();
        CyMRegStudentListFA pupils = StartFixture.next(register[0], CyMRegStudentListFA.class);
        android.widget.ListView list = pupils.findViewById(R.id.student_list_list);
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
        assertEquals("Cash Collection - 1 High Street: Years  (3)", register[0].getTitle().toString());
        years.getExpandableListAdapter().getGroupView(1, false, null, years).findViewById(R.id.row).performClick();
        assertEquals(CyMRegCshStudentList.class.getName(), shadowOf(register[0]).getNextStartedActivity().getComponent().getClassName());

        open(mealRegister[0], tiles, "Transaction", register);
        assertEquals("Transactions - 1 High Street: Years", register[0].getTitle().toString());
    }
}
