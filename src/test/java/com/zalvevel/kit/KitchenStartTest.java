package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.chart.ChartView;
import app.util2.GraphView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CyTeeChartGraph;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import syncserver.SyncServer;

/**
 * The kitchen from the program's start: the kitchen user's login, first sync, the dashboard's one Kitchen module, its grid,
 * the orders, and the report summary's figure drawn as a graph.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
    public void theKitchenUsersDashboardOpensTheKitchenGridItsOrdersAndTheReportGraph() throws Exception {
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

        // A new order from the site's one supplier lists the supplier's stock at the site (seed: butter and milk).
        orders.findViewById(R.id.btnNewOrder).performClick();
        CyKitOrderDetails details = StartFixture.next(orders, CyKitOrderDetails.class);
        android.widget.ExpandableListView lines = details.findViewById(R.id.lstOrderItems);
        StartFixture.waitFor(() -> lines.getExpandableListAdapter() != null && lines.getExpandableListAdapter().getGroupCount() > 0, 10000);
        assertEquals(2, lines.getExpandableListAdapter().getChildrenCount(0));

        // With dining sites ordering through the kitchen (AppParameters DiningCentresOrder), Orders asks for the site first.
        com.zalvevel.common.GlobalDataStore.diningCentresOrder = true;
        tap(apps, "Orders");
        CyKitDiningSites sites = StartFixture.next(kitchen, CyKitDiningSites.class);
        ListView siteList = sites.findViewById(R.id.di_list);
        View site = siteList.getAdapter().getView(0, null, siteList);
        assertEquals("1 High Street", ((TextView) site.findViewById(R.id.txtAddress)).getText().toString());
        site.performClick();
        StartFixture.next(sites, CyKitOrders.class);
        com.zalvevel.common.GlobalDataStore.diningCentresOrder = false;

        // The report summary's figure, tapped: its seven weeks (seed, newest first) as a graph.
        tap(apps, "Reports");
        CyKitReportSummary report = StartFixture.next(kitchen, CyKitReportSummary.class);
        ListView figures = report.findViewById(R.id.listView1);
        View figure = figures.getAdapter().getView(0, null, figures);
        assertEquals("Meals served", ((TextView) figure.findViewById(R.id.chart_name)).getText().toString());
        figure.performClick();
        CyTeeChartGraph graph = StartFixture.next(report, CyTeeChartGraph.class);
        new GraphView(report, "Empty").show();                                  // no series: nothing opens
        assertNull(shadowOf(report).getNextStartedActivityForResult());

        ChartView chart = (ChartView) ((LinearLayout) graph.findViewById(R.id.chartLayout)).getChildAt(0);
        chart.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1024, 700);
        Bitmap shot = Bitmap.createBitmap(1024, 700, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(shot));
        assertEquals("Meals served at 1 High Street", chart.getHeader().getText());
        assertEquals(1, chart.getSeries().size());
        ChartView.Series drawn = chart.getSeries().get(0);
        assertEquals("Meals served", drawn.title);
        assertEquals(Color.rgb(255, 128, 0), drawn.color);
        double[] weeks = {412, 380, 455, 398, 430, 365, 420};
        assertEquals(weeks.length, drawn.points.size());
        assertEquals(365 - 19, chart.getLeftAxis().getMinimum(), 0);           // step (455 - 365) / 5 + 1, one beyond each end
        assertEquals(455 + 19, chart.getLeftAxis().getMaximum(), 0);
        List<Double> days = chart.getBottomAxis().labelValues();
        assertEquals(weeks.length, days.size());
        for (int i = 0; i < weeks.length; i++) {
            double[] point = drawn.points.get(i);
            assertEquals(weeks[i], point[1], 0);
            assertEquals(chart.getBottomAxis().format(days.get(weeks.length - 1 - i)), chart.getBottomAxis().format(point[0]));
            int pixel = shot.getPixel(Math.round(chart.getBottomAxis().valueToPixel(point[0], chart.getPlotRect().left, chart.getPlotRect().right)),
                    Math.round(chart.getLeftAxis().valueToPixel(point[1], chart.getPlotRect().bottom, chart.getPlotRect().top)));
            assertEquals("point " + i, 255, Color.red(pixel), 4);
            assertEquals("point " + i, 128, Color.green(pixel), 4);
        }
    }
}
