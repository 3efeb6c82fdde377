/*
 * Shows a list of KPI rows for the current location, each with values for the seven most recent
 * weeks or months, and lets the user switch between a weekly and a monthly view from the options
 * menu. A header method fills seven start-date fields and their column labels, and the matching
 * load method splices those dates into one SQL query and hands the rows to a ChartRowAdapter, so
 * headers must always be computed before a load. Screen orientation decides whether all seven
 * columns or only the three newest are shown. The menu also offers a web-service lookup that opens
 * the returned URL in CyWebView, and, when a global flag is set, a PDF export built from the
 * loaded rows.
 */
package com.zalvevel.kit;

import com.lowagie.text.pdf.PdfWriter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import app.util2.Refreshable;
import app.util2.RequestParams;
import app.util2.DateUtils;
import app.util2.DocumentHelper;

import app.list2.ChartRowAdapter;
import app.list2.BaseActivity;

/**
 * Also receives onDataRefreshed callbacks through Refreshable, which reload the current view using
 * the dates already stored.
 */
public class CyKitReportSummary extends BaseActivity implements Refreshable {
    private ChartRowAdapter reportAdapter = null;
    /**
     * Result of the last query that did not throw; also feeds the table in the PDF export.
     */
    private ArrayList reportRows = null;
    /**
     * Period start strings, index 0 being the current period and 6 the oldest; weekly mode stores
     * what DateUtils returns, monthly mode stores yyyy-MM-01.
     */
    private String startDate6 = "";
    private String startDate5 = "";
    private String startDate4 = "";
    private String startDate3 = "";
    private String startDate2 = "";
    private String startDate1 = "";
    private String startDate0 = "";
    private Activity activity;
    private Menu menu;
    private ProgressDialog progressDialog = null;
    /**
     * 0 selects the weekly view and 1 the monthly view; it picks the menu items, the query and is
     * passed to the adapter.
     */
    private int reportType = 0;
    private ListView listView;
    /**
     * Column headers whose index matches the startDate field of the same number.
     */
    private TextView weekLabel6;
    private TextView weekLabel5;
    private TextView weekLabel4;
    private TextView weekLabel3;
    private TextView weekLabel2;
    private TextView weekLabel1;
    private TextView weekLabel0;
    // Dismisses the progress dialog once the URL lookup thread is done
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
        }
    };

    private void updateWeeklyHeaders() {
        // Each earlier start is seven days before the next newer one, so with current start S the
        // fields hold S, S-7, S-14 and so on down to S-42 for startDate6.
        String currentWeekStartDate = DateUtils.getWeekStartOf(DateUtils.getNowIso());
        startDate0 = currentWeekStartDate;
        startDate1 = DateUtils.addDaysFormatted(startDate0, -7);
        startDate2 = DateUtils.addDaysFormatted(startDate1, -7);
        startDate3 = DateUtils.addDaysFormatted(startDate2, -7);
        startDate4 = DateUtils.addDaysFormatted(startDate3, -7);
        startDate5 = DateUtils.addDaysFormatted(startDate4, -7);
        startDate6 = DateUtils.addDaysFormatted(startDate5, -7);

        // Each label shows the week string, a line break and the date six days after that week's
        // start in parentheses, e.g. a week starting on the 3rd is labelled with the 9th.
        DateFormat df = new SimpleDateFormat("(ddMMM)", Locale.getDefault());
        // A parse failure leaves the remaining labels with their old text, since the exception
        // ends the block.
        try {
            weekLabel6.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate6, 6))));
            weekLabel5.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate5, 6))));
            weekLabel4.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate4, 6))));
            weekLabel3.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate3, 6))));
            weekLabel2.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate2, 6))));
            weekLabel1.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate1, 6))));
            weekLabel0.setText(this.getString(R.string.str_week) + "\n" + df.format(DateUtils.parseDate(DateUtils.addDaysFormatted(startDate0, 6))));
        } catch (Exception ex) {
        }
    }

    private void loadWeeklyReports() {

        // Keeps only the first ten characters, the date part, so each start string must be at
        // least that long or substring throws before any query runs.
        String strStartDate6 = startDate6.substring(0, 10);
        String strStartDate5 = startDate5.substring(0, 10);
        String strStartDate4 = startDate4.substring(0, 10);
        String strStartDate3 = startDate3.substring(0, 10);
        String strStartDate2 = startDate2.substring(0, 10);
        String strStartDate1 = startDate1.substring(0, 10);
        String strStartDate0 = startDate0.substring(0, 10);

        // Each WeekN column is a correlated scalar subquery picking the CubeWeekly value for the
        // row's item, that week's ten-character date and the current location; when no such row
        // exists the column is NULL. The StartDateWeekN columns just echo the full start strings
        // into every row.
        String strSQL = "SELECT KPIReportsColumnsSelected.ItemId, KPIReportsColumnsSelected.Description, KPIReportsColumnsSelected.CustomDescription, " +
                " '" + startDate6 + "' AS StartDateWeek6, " +
                " '" + startDate5 + "' AS StartDateWeek5, " +
                " '" + startDate4 + "' AS StartDateWeek4, " +
                " '" + startDate3 + "' AS StartDateWeek3, " +
                " '" + startDate2 + "' AS StartDateWeek2, " +
                " '" + startDate1 + "' AS StartDateWeek1, " +
                " '" + startDate0 + "' AS StartDateWeek0, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate6 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week6, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate5 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week5, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate4 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week4, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate3 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week3, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate2 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week2, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate1 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week1, " +
                "(SELECT Value FROM CubeWeekly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + strStartDate0 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week0, " +
                "KPIReportsColumnsSelected.Datatype, KPIReportsColumnsSelected.GraphicTypeId, KPIReportsColumnsSelected.GraphicColor, " +
                "KPIReportsColumnsSelected.Green_Range, KPIReportsColumnsSelected.Ambar_Range, KPIReportsColumnsSelected.Black_Range" +
                " FROM KPIReportsColumnsSelected WHERE TypeReportId = 1 ORDER BY KPIReportsColumnsSelected.zOrder";

        try {
            // If the query throws, the assignment is skipped and reportRows keeps its previous
            // list.
            reportRows = GlobalDataStore.database.query(strSQL);
            // When no rows come back, the list keeps whatever adapter it already had.
            if (!reportRows.isEmpty()) {
                reportAdapter = new ChartRowAdapter(activity, reportRows, reportType);
                listView.setAdapter(reportAdapter);
            }
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "LoadReports() - " + ex.getMessage());
        }
    }

    private void refreshReportView() {
        // The four oldest columns are hidden in portrait, leaving Week2, Week1 and Week0;
        // landscape shows all seven.
        weekLabel6.setVisibility(View.GONE);
        weekLabel5.setVisibility(View.GONE);
        weekLabel4.setVisibility(View.GONE);
        weekLabel3.setVisibility(View.GONE);
        if (GlobalDataStore.isLandscape) {
            weekLabel6.setVisibility(View.VISIBLE);
            weekLabel5.setVisibility(View.VISIBLE);
            weekLabel4.setVisibility(View.VISIBLE);
            weekLabel3.setVisibility(View.VISIBLE);
        }

        if (reportAdapter != null) {
            // Asks the list to redraw its rows after the visible column count changed.
            reportAdapter.notifyDataSetChanged();
        }
    }

    private void exportSamplePdf() throws DocumentException {
        // If the file already exists, createNewFile returns false but the exists check still
        // passes and the FileOutputStream overwrites it.
        File pdfFile = new File(GlobalDataStore.getSdPath() + "/sample3.pdf");
        try {
            pdfFile.createNewFile();
            if (pdfFile.exists()) {
                final Document documnet = new Document();
                // Binding the writer before open makes everything added afterwards go into that
                // file.
                PdfWriter.getInstance(documnet, new FileOutputStream(pdfFile));

                documnet.open();
                // Header lines in two text sizes, followed by spacing.
                documnet.add(DocumentHelper.makeTextCell("Sample Application", 16));
                documnet.add(DocumentHelper.makeTextCell("Sub header", 11));
                documnet.add(DocumentHelper.createSpacer(20));

                //Address
                documnet.add(DocumentHelper.makeTextBlock("Jane Sample"));
                documnet.add(DocumentHelper.makeTextBlock("Example Corporation"));
                documnet.add(DocumentHelper.makeTextBlock("Sample City"));
                documnet.add(DocumentHelper.createSpacer(20));
                //Logo
                documnet.add(DocumentHelper.loadDocument(DocumentHelper.getBitmapBytes(getApplicationContext(), R.drawable.messenger), 2));
                documnet.add(DocumentHelper.createSpacer(20));
                //Add Sample Text
                documnet.add(DocumentHelper.makeTextElement("jdsbvldslv ljkdsfbv kifvllkv kv lk"));
                documnet.add(DocumentHelper.makeTextElement("jdsbvldslv ljkdsfbv kifvllkv kv lk"));
                documnet.add(DocumentHelper.makeTextElement("jdsbvldslv ljkdsfbv kifvllkv kv lk"));
                documnet.add(DocumentHelper.makeTextElement("jdsbvldslv ljkdsfbv kifvllkv kv lk"));
                documnet.add(DocumentHelper.makeTextElement("jdsbvldslv ljkdsfbv kifvllkv kv lk"));
                documnet.add(DocumentHelper.makeTextElement("jdsbvldslv ljkdsfbv kifvllkv kv lk"));
                documnet.add(DocumentHelper.createSpacer(20));

                //Add Table
                documnet.add(DocumentHelper.createTable("Sample Table", "Column 1,Column 2,Column 3,Column 4,Column 5", "Description,Week0,Week1,Week2,Week3", reportRows));

                // Closing writes out the finished PDF, which must happen before a viewer is asked
                // to open it.
                documnet.close();

                //Open Pdf
                openFile(pdfFile);

                Toast.makeText(CyKitReportSummary.this, "Success : file path - " + pdfFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateMonthlyHeaders() {
        // Both formats use the default locale; the second pins the day to 01 so each value names
        // the first day of its month.
        DateFormat sdf = new SimpleDateFormat("MMM yyyy");
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM-01");
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(new Date());
        weekLabel0.setText(sdf.format(gcal.getTime()));
        startDate0 = sdf2.format(gcal.getTime());

        // Stepping back one month at a time rolls the year over, so starting in February gives
        // startDate2 as December of the previous year. Day clamping such as 31 to 30 does not
        // matter because only year and month are printed.
        gcal.add(Calendar.MONTH, -1);
        weekLabel1.setText(sdf.format(gcal.getTime()));
        startDate1 = sdf2.format(gcal.getTime());

        gcal.add(Calendar.MONTH, -1);
        weekLabel2.setText(sdf.format(gcal.getTime()));
        startDate2 = sdf2.format(gcal.getTime());

        gcal.add(Calendar.MONTH, -1);
        weekLabel3.setText(sdf.format(gcal.getTime()));
        startDate3 = sdf2.format(gcal.getTime());

        gcal.add(Calendar.MONTH, -1);
        weekLabel4.setText(sdf.format(gcal.getTime()));
        startDate4 = sdf2.format(gcal.getTime());

        gcal.add(Calendar.MONTH, -1);
        weekLabel5.setText(sdf.format(gcal.getTime()));
        startDate5 = sdf2.format(gcal.getTime());

        gcal.add(Calendar.MONTH, -1);
        weekLabel6.setText(sdf.format(gcal.getTime()));
        startDate6 = sdf2.format(gcal.getTime());

    }

    private void loadMonthlyReports() {

        // Same shape as the weekly query but against CubeMonthly, and the full yyyy-MM-01 strings
        // are compared directly because they are already ten characters long.
        String strSQL = "SELECT KPIReportsColumnsSelected.ItemId, KPIReportsColumnsSelected.Description, KPIReportsColumnsSelected.CustomDescription, " +
                " '" + startDate6 + "' AS StartDateWeek6, " +
                " '" + startDate5 + "' AS StartDateWeek5, " +
                " '" + startDate4 + "' AS StartDateWeek4, " +
                " '" + startDate3 + "' AS StartDateWeek3, " +
                " '" + startDate2 + "' AS StartDateWeek2, " +
                " '" + startDate1 + "' AS StartDateWeek1, " +
                " '" + startDate0 + "' AS StartDateWeek0, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate6 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week6, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate5 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week5, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate4 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week4, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate3 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week3, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate2 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week2, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate1 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week1, " +
                "(SELECT Value FROM CubeMonthly CUB WHERE CUB.ItemId = KPIReportsColumnsSelected.ItemId AND (SUBSTR(StartDate, 0, 11) =  '" + startDate0 + "')" +
                " AND CUB.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) AS Week0, " +
                "KPIReportsColumnsSelected.Datatype, KPIReportsColumnsSelected.GraphicTypeId, KPIReportsColumnsSelected.GraphicColor, " +
                "KPIReportsColumnsSelected.Green_Range, KPIReportsColumnsSelected.Ambar_Range, KPIReportsColumnsSelected.Black_Range" +
                " FROM KPIReportsColumnsSelected WHERE TypeReportId = 1 ORDER BY KPIReportsColumnsSelected.zOrder";

        try {
            // Same error handling as the weekly load: rows only replace the adapter when the list
            // is non-empty.
            reportRows = GlobalDataStore.database.query(strSQL);
            if (!reportRows.isEmpty()) {
                reportAdapter = new ChartRowAdapter(activity, reportRows, reportType);
                listView.setAdapter(reportAdapter);
            }
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "LoadReports() - " + ex.getMessage());
        }
    }

    private void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = Uri.fromFile(file).toString();
        // The MIME type comes from the file extension, so a .pdf file is offered to apps that view
        // that type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri data = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(data, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri data = Uri.fromFile(file);
            intent.setDataAndType(data, mimeType);
        }
        startActivity(intent);
    }

    private void updateMenu() {
        // The menu is rebuilt from scratch on each call, so only the items added below are ever
        // present.
        menu.clear();
        // Item 3 is always present; item 6, the PDF export, only while adbWarningShown is set.
        menu.add(0, 3, 0, R.string.desc_refresh);
        if (GlobalDataStore.adbWarningShown) {
            menu.add(0, 6, 0, R.string.str_sample_report);
        }
        // Weekly mode offers item 5 to switch to monthly and monthly mode offers item 4 to switch
        // back; the headers and data for the mode are also recomputed here.
        if (reportType == 0) {
            setTitle(getString(R.string.title_weekly_report));
            menu.add(0, 5, 0, R.string.str_monthly_report);
            updateWeeklyHeaders();
            loadWeeklyReports();
        } else {
            setTitle(getString(R.string.title_monthly_report));
            menu.add(0, 4, 0, R.string.str_weekly_report);
            updateMonthlyHeaders();
            loadMonthlyReports();
        }
    }

    @Override
    public void onDataRefreshed() {
        // The adapter and views may only be touched on the UI thread. This reloads with the query
        // matching reportType, using the start dates already stored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reportType == 0) {
                    loadWeeklyReports();
                } else {
                    loadMonthlyReports();
                }
                refreshReportView();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registers this activity again as currentActivity2 when it regains focus from a child.
        GlobalDataStore.currentActivity2 = this;
        // A child returning 999 makes this activity pass 999 to its own caller and close, so the
        // code travels back up the activity chain.
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation flag is recomputed before the refresh because refreshReportView reads it
        // to decide how many columns to show.
        GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(activity);
        refreshReportView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and the labels must be found before
        // updateWeeklyHeaders writes to them.
        setContentView(R.layout.kit_taillist_view);
        reportType = 0;
        activity = this;
        GlobalDataStore.checkInModuleUsage(801);
        listView = (ListView) findViewById(R.id.listView1);
        weekLabel6 = (TextView) findViewById(R.id.TextViewWeek6);
        weekLabel5 = (TextView) findViewById(R.id.TextViewWeek5);
        weekLabel4 = (TextView) findViewById(R.id.TextViewWeek4);
        weekLabel3 = (TextView) findViewById(R.id.TextViewWeek3);
        weekLabel2 = (TextView) findViewById(R.id.TextViewWeek2);
        weekLabel1 = (TextView) findViewById(R.id.TextViewWeek1);
        weekLabel0 = (TextView) findViewById(R.id.TextViewWeek0);
        // Computed before refreshReportView below, which depends on it.
        GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(activity);
        // Created once here and reused by the URL lookup in onOptionsItemSelected and by the
        // handler that dismisses it.
        progressDialog = new ProgressDialog(activity);
        updateWeeklyHeaders();
        loadWeeklyReports();
        refreshReportView();
        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so later mode switches can rebuild the menu through updateMenu, which also reloads
        // the data for the current mode.
        this.menu = menu;
        updateMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the global pendingCount is 999 the caller receives result 999, the same code
            // onActivityResult passes upward.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            }
            finish();
            // Returning true consumes the back key so the default handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3: {
                // The dialog cannot be cancelled, so it stays until the handler dismisses it after
                // the lookup thread finishes.
                progressDialog.setMessage(getString(R.string.msg_pleasewait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The web-service call runs on its own thread, since Android forbids network
                // access on the main thread.
                Thread checkUpdate = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams requestParams = new RequestParams();
                        requestParams.add("UserGuid", GlobalDataStore.userGuid);
                        String uri = GlobalDataStore.webService.callMethod("GetTradingSummaryURL", requestParams);
                        // A null or empty answer becomes Fail, so only a non-empty answer other
                        // than Fail, in any letter case, opens the web view.
                        if (uri == null || uri.length() == 0) {
                            uri = "Fail";
                        }
                        if (!uri.equalsIgnoreCase("Fail")) {
                            Bundle mapparams = new Bundle();
                            mapparams.putString("URL", uri);
                            Intent i1 = new Intent(activity, CyWebView.class);
                            i1.putExtras(mapparams);
                            // The child's result comes back through onActivityResult, where 999
                            // closes this activity too.
                            activity.startActivityForResult(i1, 4123);
                        }
                        // Sent whether or not a URL was found, so the dialog is always dismissed
                        // on the main looper.
                        handler.sendEmptyMessage(0);
                    }
                });
                checkUpdate.setPriority(Thread.MAX_PRIORITY);
                checkUpdate.start();
                break;
            }
            case 6: {
                try {
                    // DocumentException is caught here and only printed; IOException is already
                    // handled inside the export.
                    exportSamplePdf();
                } catch (DocumentException documentException) {
                    documentException.printStackTrace();
                }
                break;
            }
            case 5: {
                // Switching mode only sets the flag; updateMenu then rebuilds the menu and reloads
                // headers and data for the new mode.
                reportType = 1;
                updateMenu();
                break;
            }
            case 4: {
                reportType = 0;
                updateMenu();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
