package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import syncserver.SyncServer;

/** The kitchen from the program's start: the kitchen user's login, first sync, the dashboard's one Kitchen module, its grid, the orders. */
@RunWith(RobolectricTestRunner.class)
public class KitchenStartTest {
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
    }

    /** The grid's tiles, laid out, and their labels. */
    private static List<String> labels(GridView grid) {
        shadowOf(grid).populateItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.Label)).getText().toString());
        return labels;
    }

    private static void tap(GridView grid, String label) {
        grid.getChildAt(labels(grid).indexOf(label)).findViewById(R.id.Layout).performClick();
    }

    @Test
    public void theKitchenUsersDashboardOpensTheKitchenGridAndItsOrders() throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "kim", "Secret1!");

        GridView modules = dashboard.findViewById(R.id.idGrid);
        assertEquals(List.of("Kitchen"), labels(modules));                 // the user's one module opens by itself
        CyKitMain kitchen = StartFixture.next(dashboard, CyKitMain.class);
        GridView apps = kitchen.findViewById(R.id.gridview2);
        assertTrue(labels(apps).containsAll(List.of("Orders", "Staff hours", "Attendance", "Temperatures", "Messages")));

        tap(apps, "Orders");
        CyKitOrders orders = StartFixture.next(kitchen, CyKitOrders.class);
        ListView list = orders.findViewById(R.id.orderList);
        StartFixture.waitFor(() -> list.getAdapter() != null, 10000);
        assertEquals(1, list.getAdapter().getCount());
        View order = list.getAdapter().getView(0, null, list);
        assertEquals("Fresh Foods", ((TextView) order.findViewById(R.id.ordersuppliernameTextView)).getText().toString());
        assertEquals("NS1-0001", ((TextView) order.findViewById(R.id.orderidTextView)).getText().toString());
    }
}
