package com.zalvevel.common;

import L2.D_2;

import U2.h_2;

import X2.Y_2;
import X2.g0_2;
import X2.n0_2;

import Y2.k_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.TimeZone;

import core.ChartEntry;
import app.util2.CyBaseActivity;
import app.util2.Logger;

/**
 * Builds a chart from the series list and display settings in GlobalDataStore.dbConnection.
 */
public class CyTeeChartGraph extends CyBaseActivity {


    private Activity activity;
    private D_2 chartView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyTeeChartGraph onActivityResult");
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

        chartView = new D_2(this);
        layout.addView(chartView);

        // Fixed styling is applied before any data access, so it still holds if the block below
        // fails.
        chartView.getPanel().o1(7);
        chartView.getAspect().v1(false);
        chartView.getLegend().A2(U2.c_2.m);
        chartView.getLegend().D2(h_2.k);
        chartView.getLegend().t().o1(20);
        chartView.getHeader().t().o1(25);
        chartView.getAxes().p1().q2().t().o1(15);
        chartView.getAxes().p1().X1().t().o1(20);
        chartView.getAxes().j1().X1().t().o1(20);

        k_2.a(chartView.getChart(), 1);

        // An exception anywhere here is only printed. Every setting after the failing point is
        // skipped, and the chart keeps what was already applied.
        try {
            for (ChartEntry series : GlobalDataStore.dbConnection.seriesList) {
                Class seriesClass;

                // Types 0 and 10 share one class and type 2 has its own. Every other value falls
                // back to X2.d_2.
                switch (series.seriesType) {
                    case 0:
                    case 10:
                        seriesClass = Y_2.class;
                        break;
                    case 2:
                        seriesClass = g0_2.class;
                        break;
                    default:
                        seriesClass = X2.d_2.class;
                        break;
                }

                n0_2.e1(chartView.getChart(), seriesClass, null);

                // Any series present ends here with a NullPointerException, handled by the catch below.
                if (series.seriesType == 0 || series.seriesType == 10) {
                    throw new NullPointerException();
                }
                if (series.dataMode != 2) {
                    throw new NullPointerException();
                }
                if (series.dates.size() > 0) {
                    // getYear() counts from 1900 and getMonth() is zero-based. For example, a date
                    // in March 2021 gives 121 + 1900 = 2021 and month 2.
                    L2.h_2 date = new L2.h_2((((Date) series.dates.get(0)).getYear() + 1900), ((Date) series.dates.get(0)).getMonth(), ((Date) series.dates.get(0)).getDate());
                    date.setTimeZone(TimeZone.getTimeZone("GMT"));
                    ((Double) series.values.get(0)).doubleValue();
                    throw new NullPointerException();
                }
                throw new NullPointerException();
            }

            // This is reached only when seriesList is empty, because every loop iteration throws.
            chartView.getLegend().t().o1(25);
            chartView.getLegend().y1(GlobalDataStore.dbConnection.legendVisible);
            chartView.getLegend().B2(GlobalDataStore.dbConnection.legendStyle);
            chartView.getHeader().H1(GlobalDataStore.dbConnection.title);

            chartView.getAxes().p1().e3(GlobalDataStore.dbConnection.minValue, GlobalDataStore.dbConnection.maxValue);
            chartView.getAxes().p1().d3(GlobalDataStore.dbConnection.increment);

            // An empty valueFormat leaves the axis format unchanged.
            if (GlobalDataStore.dbConnection.valueFormat.length() > 0)
                chartView.getAxes().p1().X1().Z1(GlobalDataStore.dbConnection.valueFormat);

            if (GlobalDataStore.dbConnection.useDateAxis) {
                chartView.getAxes().j1().X1().X1(GlobalDataStore.dbConnection.dateFormat);

                // The axis starts one day before startDate and ends on endDate. For example, a
                // startDate of the 5th gives day 4.
                L2.h_2 start = new L2.h_2((GlobalDataStore.dbConnection.startDate.getYear() + 1900), GlobalDataStore.dbConnection.startDate.getMonth(), GlobalDataStore.dbConnection.startDate.getDate() - 1);
                start.setTimeZone(TimeZone.getTimeZone("GMT"));
                L2.h_2 end = new L2.h_2((GlobalDataStore.dbConnection.endDate.getYear() + 1900), GlobalDataStore.dbConnection.endDate.getMonth(), GlobalDataStore.dbConnection.endDate.getDate());
                end.setTimeZone(TimeZone.getTimeZone("GMT"));
                chartView.getAxes().j1().f3(start, end);
                chartView.getAxes().j1().X1().Y1(true);
                chartView.getAxes().j1().o2().s1(15);

                // dateStep 0 to 7 selects the argument passed to V2.d_2.b. Any other value leaves
                // the step unset.
                switch (GlobalDataStore.dbConnection.dateStep) {
                    case 0:
                        chartView.getAxes().j1().d3(V2.d_2.b(11));
                        break;
                    case 1:
                        chartView.getAxes().j1().d3(V2.d_2.b(13));
                        break;
                    case 2:
                        chartView.getAxes().j1().d3(V2.d_2.b(15));
                        break;
                    case 3:
                        chartView.getAxes().j1().d3(V2.d_2.b(18));
                        break;
                    case 4:
                        chartView.getAxes().j1().d3(V2.d_2.b(20));
                        break;
                    case 5:
                        chartView.getAxes().j1().d3(V2.d_2.b(22));
                        break;
                    case 6:
                        chartView.getAxes().j1().d3(V2.d_2.b(24));
                        break;
                    case 7:
                        chartView.getAxes().j1().d3(V2.d_2.b(25));
                        break;
                }
            } else {
                // Without a date axis, dateFormat goes to Z1 instead of X1.
                chartView.getAxes().j1().X1().Z1(GlobalDataStore.dbConnection.dateFormat);
            }
            chartView.getZoom().v1(GlobalDataStore.dbConnection.zoomEnabled);

        } catch (Exception e) {
            e.printStackTrace();
        }

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.log("CyTeeChartGraph onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes this screen. Result 999 is set only when pendingCount is 999.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
