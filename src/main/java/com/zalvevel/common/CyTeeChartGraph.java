/*
 * Draws a chart from GlobalDataStore.graphData when the activity is created. It applies fixed
 * styling, adds one series per ChartSeries in events, then reads legend, header, axis and zoom
 * settings from other graphData fields. The field minValue chooses whether points sit at dates or
 * at indexes, and the field pinned chooses a date or a value bottom axis. Any exception stops the
 * remaining setup and is printed, leaving whatever was already applied. A 999 result is passed up
 * on Back or from a child.
 */
package com.zalvevel.common;

import app.chart.CalendarDate;
import app.chart.ChartView;
import app.chart.TimeScales;
import app.layout.Align;
import app.layout.LegendPosition;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.TimeZone;

import app.util2.ChartSeries;
import app.util2.CyBaseActivity;
import app.util2.Logger;

/**
 * Builds a chart from the series list and display settings in GlobalDataStore.graphData.
 */
public class CyTeeChartGraph extends CyBaseActivity {


    private Activity activity;
    /**
     * Created in code and added to the chartLayout container, not inflated from the layout.
     */
    private ChartView chartView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyTeeChartGraph onActivityResult");
        // When a child returns 999, this screen sets the same result and finishes, so the code
        // moves up the stack.
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyTeeChartGraph onCreate");

        setContentView(R.layout.teechart);
        activity = this;

        LinearLayout layout = (LinearLayout) findViewById(R.id.chartLayout);

        chartView = new ChartView(this);
        layout.addView(chartView);

        chartView.setPanelMargin(7);
        chartView.setView3D(false);
        chartView.getLegend().setPosition(LegendPosition.BOTTOM);
        chartView.getLegend().setAlignment(Align.LEFT);
        chartView.getLegend().getFont().setTextSize(20);
        chartView.getHeader().getFont().setTextSize(25);
        chartView.getLeftAxis().getTitle().getFont().setTextSize(15);
        chartView.getLeftAxis().getLabelFont().setTextSize(20);
        chartView.getBottomAxis().getLabelFont().setTextSize(20);

        chartView.applyTheme(1);

        try {
            // Every entry must be a ChartSeries. Any other type throws here, which ends the loop
            // and skips all axis and legend settings below.
            for (Object entry : GlobalDataStore.graphData.events) {
                ChartSeries series = (ChartSeries) entry;
                int kind;

                // Types 0 and 10 share one kind and type 2 has its own. Every other value falls
                // back to a line.
                switch (series.id) {
                    case 0:
                    case 10:
                        kind = ChartView.AREA;
                        break;
                    case 2:
                        kind = ChartView.BAR;
                        break;
                    default:
                        kind = ChartView.LINE;
                        break;
                }

                // The series colour is the row's GraphicColor, handed on as red, green and blue.
                ChartView.Series points = chartView.addSeries(kind, series.title, Color.rgb(series.lineColor, series.fillColor, series.textColor));

                // Mode 2 places each value at its date, other modes at its index.
                for (int i = 0; i < series.yValues.size(); i++) {
                    // By default, x is the point's index, so the third value is plotted at x = 2.
                    double x = i;
                    if (series.minValue == 2) {
                        Date day = (Date) series.yDates.get(i);
                        // Date.getYear counts years from 1900, so 1900 is added. The month and day
                        // of month are passed on unchanged. yDates needs at least as many entries
                        // as yValues.
                        CalendarDate date = new CalendarDate(day.getYear() + 1900, day.getMonth(), day.getDate());
                        // GMT is used here and for the axis bounds below, so points and axis range
                        // use the same clock whatever the device's time zone.
                        date.setTimeZone(TimeZone.getTimeZone("GMT"));
                        x = date.toMillis();
                    }
                    // Each y value must be a Double, or the cast throws and setup stops.
                    points.add(x, ((Double) series.yValues.get(i)).doubleValue());
                }
            }

            // Raises the legend font to 25, replacing the 20 set before the series were added.
            chartView.getLegend().getFont().setTextSize(25);
            chartView.getLegend().setInverted(GlobalDataStore.graphData.installed);
            chartView.getLegend().setStyle(GlobalDataStore.graphData.priority);
            chartView.getHeader().setText(GlobalDataStore.graphData.version);

            // The left axis runs from sizeMB to progress, with rating as its step.
            chartView.getLeftAxis().setMinMax(GlobalDataStore.graphData.sizeMB, GlobalDataStore.graphData.progress);
            chartView.getLeftAxis().setIncrement(GlobalDataStore.graphData.rating);

            // An empty value format (notes) leaves the axis format unchanged.
            if (GlobalDataStore.graphData.notes.length() > 0)
                chartView.getLeftAxis().setValueFormat(GlobalDataStore.graphData.notes);

            // pinned makes the bottom axis a date axis that uses label as its date format.
            // Otherwise label is the number format.
            if (GlobalDataStore.graphData.pinned) {
                chartView.getBottomAxis().setDateTimeFormat(GlobalDataStore.graphData.label);

                // The start is one day before startDate, while the end is endDate itself. A range
                // from the 10th to the 20th therefore spans the 9th to the 20th, leaving a day of
                // space before the first point.
                CalendarDate start = new CalendarDate((GlobalDataStore.graphData.startDate.getYear() + 1900), GlobalDataStore.graphData.startDate.getMonth(), GlobalDataStore.graphData.startDate.getDate() - 1);
                start.setTimeZone(TimeZone.getTimeZone("GMT"));
                CalendarDate end = new CalendarDate((GlobalDataStore.graphData.endDate.getYear() + 1900), GlobalDataStore.graphData.endDate.getMonth(), GlobalDataStore.graphData.endDate.getDate());
                end.setTimeZone(TimeZone.getTimeZone("GMT"));
                chartView.getBottomAxis().setMinMax(start.toMillis(), end.toMillis());
                chartView.getBottomAxis().setDateTime(true);
                chartView.getBottomAxis().setTickLength(15);

                // count 0 to 7 selects the step from TimeScales. Any other value leaves
                // the step unset.
                switch (GlobalDataStore.graphData.count) {
                    case 0:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[11]);
                        break;
                    case 1:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[13]);
                        break;
                    case 2:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[15]);
                        break;
                    case 3:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[18]);
                        break;
                    case 4:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[20]);
                        break;
                    case 5:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[22]);
                        break;
                    case 6:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[24]);
                        break;
                    case 7:
                        chartView.getBottomAxis().setIncrement(TimeScales.msec_per_unit[25]);
                        break;
                }
            } else {
                // Without a date axis, the label is the value format.
                chartView.getBottomAxis().setValueFormat(GlobalDataStore.graphData.label);
            }
            // This runs last inside the try, so an exception anywhere above leaves zoom at its
            // default.
            chartView.setZoomEnabled(GlobalDataStore.graphData.enabled);

        } catch (Exception e) {
            e.printStackTrace();
        }

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.log("CyTeeChartGraph onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sets 999 first only when pendingCount is 999, then finishes in every case.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
