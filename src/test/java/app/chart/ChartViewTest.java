package app.chart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.TimeZone;

/** The chart rules the report graph rests on: axis range, labels, value to pixel, drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewTest {

    private static final double DAY = 86400000.0;

    private ChartView chartWith(double... values) {
        ChartView chart = new ChartView(RuntimeEnvironment.getApplication());
        ChartView.Series series = chart.addSeries(ChartView.LINE, "Waste", Color.rgb(255, 128, 0));
        for (int i = 0; i < values.length; i++) series.add(i * 7 * DAY, values[i]);
        return chart;
    }

    private Bitmap draw(ChartView chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 600);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void axisRangeFollowsTheDataUntilFixed() {
        ChartView chart = chartWith(12, 3, 27, 8);
        draw(chart);
        assertEquals(3, chart.getLeftAxis().getMinimum(), 0);
        assertEquals(27, chart.getLeftAxis().getMaximum(), 0);
        assertEquals(21 * DAY, chart.getBottomAxis().getMaximum(), 0);

        // Bounds in either order fix the range (the percent graph hands them top first).
        chart.getLeftAxis().setMinMax(32, -2);
        chart.getLeftAxis().setIncrement(5);
        draw(chart);
        assertEquals(-2, chart.getLeftAxis().getMinimum(), 0);
        assertEquals(Arrays.asList(-2.0, 3.0, 8.0, 13.0, 18.0, 23.0, 28.0), chart.getLeftAxis().labelValues());
    }

    @Test
    public void valueToPixelMapsTheRangeOntoTheAxis() {
        ChartView.Axis axis = chartWith().getLeftAxis();
        axis.setMinMax(0, 50);
        assertEquals(500, axis.valueToPixel(0, 500, 100), 0.001);
        assertEquals(100, axis.valueToPixel(50, 500, 100), 0.001);
        assertEquals(420, axis.valueToPixel(10, 500, 100), 0.001);
        // A range of one value puts it in the middle.
        axis.setMinMax(7, 7);
        assertEquals(300, axis.valueToPixel(7, 500, 100), 0.001);
    }

    @Test
    public void labelsAreWeeklyGmtDaysOrPercentOrPlainNumbers() {
        ChartView chart = chartWith();
        chart.getBottomAxis().setDateTime(true);
        chart.getBottomAxis().setDateTimeFormat("dd MMM");
        CalendarDate day = new CalendarDate(2021, 2, 8);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals("08 Mar", chart.getBottomAxis().format(day.toMillis()));
        // A week step over a range that starts a day early puts the labels on the weekly dates.
        chart.getBottomAxis().setMinMax(day.toMillis() - DAY, day.toMillis() + 14 * DAY);
        chart.getBottomAxis().setIncrement(TimeScales.msec_per_unit[18]);
        assertEquals(Arrays.asList(day.toMillis(), day.toMillis() + 7 * DAY, day.toMillis() + 14 * DAY), chart.getBottomAxis().labelValues());
        chart.getLeftAxis().setValueFormat("#%");
        assertEquals("35%", chart.getLeftAxis().format(0.35));
        assertEquals("1,250", chartWith().getLeftAxis().format(1250));
    }

    @Test
    public void pointsAreDrawnInTheSeriesColourAtTheirPixels() {
        ChartView chart = chartWith(10, 20, 30);
        Bitmap bitmap = draw(chart);
        android.graphics.RectF plot = chart.getPlotRect();
        for (int i = 0; i < 3; i++) {
            int x = Math.round(chart.getBottomAxis().valueToPixel(i * 7 * DAY, plot.left, plot.right));
            int y = Math.round(chart.getLeftAxis().valueToPixel(10 + 10 * i, plot.bottom, plot.top));
            int pixel = bitmap.getPixel(x, y);
            assertEquals("point " + i + " red", 255, Color.red(pixel), 4);
            assertEquals("point " + i + " green", 128, Color.green(pixel), 4);
            assertEquals("point " + i + " blue", 0, Color.blue(pixel), 4);
        }
    }
}
