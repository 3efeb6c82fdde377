package com.zalvevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import app.chart.ChartView;
import app.util2.ChartSeries;
import app.util2.DateUtils;
import app.util2.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The report row's graph: GraphView hands a figure's weekly series to the chart screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyTeeChartGraphTest {

    private static final String[] WEEKS = {"2021-03-01", "2021-03-08", "2021-03-15", "2021-03-22", "2021-03-29", "2021-04-05", "2021-04-12"};
    private static final double[] VALUES = {12, 3, 27, 8, 15, 20, 9};

    @Test
    public void weeklySeriesOpensWithTitleLegendAxesAndSevenPoints() throws Exception {
        Activity report = Robolectric.buildActivity(Activity.class).setup().get();

        // No series: nothing is opened.
        new GraphView(report, "Empty").show();
        assertNull(shadowOf(report).getNextStartedActivityForResult());

        // As the report row builds it for values 3..27: step 5, one step beyond each end.
        GraphView graph = new GraphView(report, "Food waste at Main site");
        graph.setYAxis(-2, 32, 5, "");
        graph.setXAxis(DateUtils.parseDateOnly(WEEKS[0]), DateUtils.parseDateOnly(WEEKS[6]), 3, "dd MMM");
        ChartSeries series = new ChartSeries(1, 2, 1, "Food waste", 255, 128, 0);
        for (int i = 0; i < 7; i++) series.addPoint(DateUtils.parseDateOnly(WEEKS[i]), VALUES[i]);
        graph.addSeries(series);
        graph.show();

        Intent opened = shadowOf(report).getNextStartedActivityForResult().intent;
        CyTeeChartGraph screen = Robolectric.buildActivity(CyTeeChartGraph.class, opened).create().get();
        ChartView chart = (ChartView) ((LinearLayout) screen.findViewById(R.id.chartLayout)).getChildAt(0);

        chart.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1024, 700);
        Bitmap shot = Bitmap.createBitmap(1024, 700, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(shot));

        assertEquals("Food waste at Main site", chart.getHeader().getText());
        assertEquals(1, chart.getSeries().size());
        ChartView.Series drawn = chart.getSeries().get(0);
        assertEquals("Food waste", drawn.title);
        assertEquals(Color.rgb(255, 128, 0), drawn.color);
        assertEquals(7, drawn.points.size());
        assertEquals(-2, chart.getLeftAxis().getMinimum(), 0);
        assertEquals(32, chart.getLeftAxis().getMaximum(), 0);

        List<String> labels = new ArrayList<String>();
        for (double v : chart.getBottomAxis().labelValues()) labels.add(chart.getBottomAxis().format(v));
        assertEquals(java.util.Arrays.asList("01 Mar", "08 Mar", "15 Mar", "22 Mar", "29 Mar", "05 Apr", "12 Apr"), labels);

        for (int i = 0; i < 7; i++) {
            double[] point = drawn.points.get(i);
            assertEquals(VALUES[i], point[1], 0);
            assertEquals(labels.get(i), chart.getBottomAxis().format(point[0]));
            int pixel = shot.getPixel(Math.round(chart.getBottomAxis().valueToPixel(point[0], chart.getPlotRect().left, chart.getPlotRect().right)),
                    Math.round(chart.getLeftAxis().valueToPixel(point[1], chart.getPlotRect().bottom, chart.getPlotRect().top)));
            assertEquals("point " + i, 255, Color.red(pixel), 4);
            assertEquals("point " + i, 128, Color.green(pixel), 4);
        }
    }
}
