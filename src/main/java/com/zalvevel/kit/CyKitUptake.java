/*
 * Shows a screen for entering meal uptake figures for one day or one week and writes them to the
 * UptakeDailyData table. loadPeriod runs first. It fixes the period dates and the navigation
 * limits in GlobalDataStore, then fills the list through saveAndRefresh or, after a dialog,
 * through loadUptakeGroups. loadUptakeGroups builds one QuestionSettings per enabled category and
 * sets value limits from the period length that spansMonthBoundary works out. saveAndRefresh
 * writes any answers marked as changed, rebuilds the list, and copies the stored values for the
 * shown date back into it. Gestures, menu items and the back key all save before they move to
 * another period or close the screen.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import com.zalvevel.common.GlobalDataStore;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.QuestionSettings;
import app.list2.SectionData;
import app.list2.UptakeExpandableAdapter;

public class CyKitUptake extends BaseActivity {
    /**
     * Holds this instance, so the gesture listener and the key handler can call setResult, finish
     * and getSystemService on it.
     */
    private Activity activity;
    private ExpandableListView listView;
    private GestureLibrary gestureLibrary;
    private GestureOverlayView gestureOverlay;
    private TextView dateLabel = null;
    /**
     * Replaced on every loadUptakeGroups call that finds rows. saveAndRefresh reads the entries to
     * save from this adapter's groups.
     */
    private UptakeExpandableAdapter adapter2 = null;
    /**
     * Sections built by loadUptakeGroups. Each one has a title and an entries list of
     * QuestionSettings, in query order.
     */
    private ArrayList groups = null;
    /**
     * Public, so code outside this class can set it. In this class it is only ever cleared, in
     * loadUptakeGroups and at the end of a save. saveAndRefresh writes nothing unless it is true.
     */
    public Boolean needsSave = Boolean.FALSE;
    /**
     * Number of days in the current period. spansMonthBoundary sets it, and loadUptakeGroups uses
     * it as the limit for category types 1 and 4.
     */
    private int periodDays = 1;

    /**
     * Returns true when the period that starts at currentDate crosses into a later month, and sets
     * periodDays as a side effect. In daily mode it checks the day after; in weekly mode it checks
     * the dates two and seven days later. Any parse failure gives false.
     */
    private boolean spansMonthBoundary(String currentDate) {
        Date tempDate3;
        Date monthEndDate;
        // Reset on every call, so an early return or an exception never leaves a previous period's
        // length behind.
        this.periodDays = 1;
        try {
            if (GlobalDataStore.dailyMode) {
                Date tempDate2 = DateUtils.parseDate(currentDate);
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.setTime(tempDate2);
                int currentMonth = tempCalendar.get(Calendar.MONTH);
                // Daily mode: true only when the next day falls in another month, for example 31
                // Jan followed by 1 Feb. periodDays stays 1 in both cases.
                Date tempDate4 = DateUtils.parseDate(DateUtils.addDays(currentDate, 1));
                Calendar tempCalendar2 = Calendar.getInstance();
                tempCalendar2.setTime(tempDate4);
                int nextDayMonth = tempCalendar2.get(Calendar.MONTH);
                if (currentMonth != nextDayMonth) {
                    return true;
                }
                return false;
            }
            // Weekly mode starts from 5 days. It is set before any parsing, so an exception in
            // this block still returns false with periodDays left at 5.
            this.periodDays = 5;
            Date tempDate2 = DateUtils.parseDate(currentDate);
            Calendar tempCalendar3 = Calendar.getInstance();
            tempCalendar3.setTime(tempDate2);
            int startMonth = tempCalendar3.get(Calendar.MONTH);
            Date weekLaterDate = DateUtils.parseDate(DateUtils.addDays(currentDate, 7));
            tempCalendar3.setTime(weekLaterDate);
            int weekLaterMonth = tempCalendar3.get(Calendar.MONTH);
            Date twoDaysLaterDate = DateUtils.parseDate(DateUtils.addDays(currentDate, 2));
            tempCalendar3.setTime(twoDaysLaterDate);
            int twoDaysLaterMonth = tempCalendar3.get(Calendar.MONTH);
            // Start of the day two days after currentDate. The day count below is measured from
            // here.
            tempDate3 = DateUtils.startOfDay(twoDaysLaterDate);
            // last day of the month the period starts in
            tempCalendar3.setTime(DateUtils.parseDate(currentDate));
            // The day of month is set to 1 before the
            // month moves on, so a start on the 31st cannot roll past a shorter next month. The
            // lenient Calendar turns month 11 plus one into January of the next year.
            tempCalendar3.set(Calendar.DAY_OF_MONTH, 1);
            tempCalendar3.set(Calendar.MONTH, tempCalendar3.get(Calendar.MONTH) + 1);
            String nextMonthStart = DateUtils.formatDate(tempCalendar3.getTime());
            // Steps back one day from the first of the next month. For a start of 28 Jan, the
            // calendar goes to 1 Jan, then 1 Feb, and addDays gives 31 Jan.
            monthEndDate = DateUtils.startOfDay(DateUtils.parseDate(DateUtils.addDays(nextMonthStart, -1)));
            // Weekly true needs three things: splitWeekAtMonthEnd is on, the date seven days on is
            // in another month, and the date two days on is still in the same month. From 28 Jan
            // (4 Feb and 30 Jan) the result is true. From 30 Jan it is false, because 1 Feb has
            // already changed month. From 20 Jan it is false, because 27 Jan has not.
            if (!GlobalDataStore.splitWeekAtMonthEnd || startMonth == weekLaterMonth || startMonth != twoDaysLaterMonth) {
                return false;
            }
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
        try {
            // Adds the whole days that DateUtils reports between the month end and the
            // two-days-later date. If that call fails, periodDays stays at 5 and the method still
            // returns true.
            this.periodDays = this.periodDays + DateUtils.toDays(DateUtils.difference(monthEndDate, tempDate3));
        } catch (Exception e) {
            e.getMessage();
        }
        return true;
    }

    /**
     * Sets the period shown when the screen opens and fills GlobalDataStore with the selected date
     * (todayDate), the previous period (weekAgoDate), and the navigation limits (currentDate,
     * earliestDate). validationState is the limit multiplier: 1 for a day, 7 for a week.
     */
    private void loadPeriod() {
        String formattedDate = "";
        SimpleDateFormat sdfTitle = new SimpleDateFormat("dd MMM");
        if (GlobalDataStore.dailyMode) {
            GlobalDataStore.validationState = 1;
            // Daily mode starts from the current moment, cut to the start of that day before it is
            // stored.
            GlobalDataStore.todayDate = DateUtils.getNow();
            try {
                Date tempDate = DateUtils.parseDate(GlobalDataStore.todayDate);
                GlobalDataStore.todayDate = DateUtils.formatDate(DateUtils.startOfDay(tempDate));
                formattedDate = ("Data Collection for " + DateUtils.getTodayName()) + " - " + sdfTitle.format(tempDate);
                // The previous period is normally yesterday. When yesterday's day code is Su, it
                // moves three days back instead.
                GlobalDataStore.weekAgoDate = DateUtils.addDays(GlobalDataStore.todayDate, -1);
                String tempString = DateUtils.getDayOfWeek(GlobalDataStore.weekAgoDate, false);
                if (tempString.equalsIgnoreCase("Su")) {
                    GlobalDataStore.weekAgoDate = DateUtils.addDays(GlobalDataStore.todayDate, -3);
                }
                Date tempDate2 = DateUtils.parseDate(GlobalDataStore.weekAgoDate);
                GlobalDataStore.weekAgoDate = DateUtils.formatDate(DateUtils.startOfDay(tempDate2));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            GlobalDataStore.validationState = 7;
            // Weekly mode uses the week-ending date from DateUtils. The previous period is exactly
            // seven days earlier, also cut to the start of its day.
            GlobalDataStore.todayDate = DateUtils.getWeekEnding();
            try {
                Date tempDate3 = DateUtils.parseDate(GlobalDataStore.todayDate);
                GlobalDataStore.todayDate = DateUtils.formatDate(DateUtils.startOfDay(tempDate3));
                formattedDate = "Data Collection for Week Ending " + sdfTitle.format(tempDate3);
                GlobalDataStore.weekAgoDate = DateUtils.addDays(GlobalDataStore.todayDate, -7);
                GlobalDataStore.weekAgoDate = DateUtils.formatDate(DateUtils.startOfDay(DateUtils.parseDate(GlobalDataStore.weekAgoDate)));
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }
        // These two values are the fixed limits that the gesture and menu navigation check
        // against. Later moves only change todayDate.
        GlobalDataStore.currentDate = GlobalDataStore.todayDate;
        GlobalDataStore.earliestDate = GlobalDataStore.weekAgoDate;
        this.dateLabel.setText(formattedDate);
        // Looks for stored rows for the previous period. Only when some exist is the current
        // period loaded with its stored values.
        ArrayList siteArray = queryDailyData(GlobalDataStore.weekAgoDate);
        if (!siteArray.isEmpty()) {
            // adapter2 is still null here, so saveAndRefresh writes nothing. It only builds the
            // list and copies in the stored values for todayDate.
            saveAndRefresh(queryDailyData(GlobalDataStore.todayDate));
            return;
        }
        // With no data for the previous period, the list stays empty until OK is pressed. The
        // message ends in "day" or "weeks" depending on the mode.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.alertDialogTitle);
        adb.setMessage(getString(R.string.noUptakePreviousWeek) + " " + (GlobalDataStore.dailyMode.booleanValue() ? "day" : "weeks") + " data");
        adb.setPositiveButton(R.string.alertDialogOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Date tempDate;
                // OK moves the selection back to the previous period, so its figures are entered
                // first.
                GlobalDataStore.todayDate = GlobalDataStore.weekAgoDate;
                try {
                    tempDate = DateUtils.parseDate(GlobalDataStore.todayDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    tempDate = null;
                }
                SimpleDateFormat sdfTitle2 = new SimpleDateFormat("dd MMM");
                String formattedDate2 = "Data Collection for Week Ending " + sdfTitle2.format(tempDate);
                if (GlobalDataStore.dailyMode.booleanValue()) {
                    formattedDate2 = ("Data Collection for " + DateUtils.getDayOfWeek(GlobalDataStore.todayDate, true)) + " - " + sdfTitle2.format(tempDate);
                }
                CyKitUptake.this.dateLabel.setText(formattedDate2);
                // Builds empty questions only. Values already stored for that date are not copied
                // in here, unlike in refreshDate.
                CyKitUptake.this.loadUptakeGroups();
            }
        });
        adb.show();
    }

    /**
     * Rebuilds groups and adapter2 from the category tables for the current location type. It also
     * clears needsSave and sets each question's limits. If the query returns no rows, it returns
     * early and keeps the existing list and adapter.
     */
    private void loadUptakeGroups() {
        String strQuery;
        this.needsSave = false;
        // Must run before the loop, because periodDays feeds the limits below. A period that
        // crosses into a new month uses a query without the ForceMonthly = 0 filter and without
        // the TargetDailyMeals column.
        if (spansMonthBoundary(GlobalDataStore.todayDate)) {
            strQuery = "SELECT '' AS UptakeGuid, '' AS Answer, '0' AS RecStatus, UptakeCategory.UptakeCategoryId, UptakeCategory.IVRPrompt, QuestionGroup, ForceDaily, ForceMonthly, CategoryRate, DataType, UptakeCategory.IVRCategoryTypeGroupId, UptakeCategory.UptakeCategoryTypeId FROM UptakeCategory INNER JOIN SiteTypeIVRQuestions ON UptakeCategory.UptakeCategoryId = SiteTypeIVRQuestions.UptakeCategoryId WHERE (UptakeCategory.Enabled = 'true') AND (SiteTypeIVRQuestions.SiteTypeGuid = '" + GlobalDataStore.locationTypeGuid + "') ORDER BY ZOrder";
        } else {
            strQuery = "SELECT '' AS UptakeGuid, '' AS Answer, '0' AS RecStatus, UptakeCategory.UptakeCategoryId, UptakeCategory.IVRPrompt, QuestionGroup, ForceDaily, ForceMonthly, CategoryRate, DataType, UptakeCategory.IVRCategoryTypeGroupId, UptakeCategory.UptakeCategoryTypeId, Ref_UptakeLocationDetails.SpareInt2 AS TargetDailyMeals FROM UptakeCategory INNER JOIN Ref_UptakeLocationDetails ON Ref_UptakeLocationDetails.LocationGuid = '" + GlobalDataStore.locationGuid + "' INNER JOIN SiteTypeIVRQuestions ON UptakeCategory.UptakeCategoryId = SiteTypeIVRQuestions.UptakeCategoryId WHERE (UptakeCategory.Enabled = 'true') AND ForceMonthly = 0 AND (SiteTypeIVRQuestions.SiteTypeGuid = '" + GlobalDataStore.locationTypeGuid + "') ORDER BY ZOrder";
        }
        ArrayList rows = GlobalDataStore.database.query(strQuery);
        if (rows.isEmpty()) {
            return;
        }
        this.groups = new ArrayList();
        SectionData group = new SectionData();
        group.entries = new ArrayList();
        // Sections are cut wherever QuestionGroup changes between consecutive rows, compared
        // without case. A group name that comes back later in ZOrder starts a second section with
        // the same title.
        String newQuestionGroup = ((Row) rows.get(0)).getValue("QuestionGroup");
        String newQuestionGroup2 = "";
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            Row thisRow = (Row) it.next();
            newQuestionGroup2 = thisRow.getValue("QuestionGroup");
            // The fields are reused under other names: minLength is the record status, maxLength
            // the category id, maxValue the category type and description the answer. upperBound and
            // lowerBound carry the limits set below, which default to 30000 and 0.
            QuestionSettings piq = new QuestionSettings();
            piq.guid = thisRow.getValue("UptakeGuid");
            piq.dataType = thisRow.getValue("DataType");
            piq.description = thisRow.getValue("Answer");
            piq.maxValue = thisRow.getValue("UptakeCategoryTypeId");
            piq.displayValue = thisRow.getValue("TargetDailyMeals");
            // Any parse failure here is swallowed. If the category id does not parse, the lines
            // after it, including the limits, are skipped for that entry. If the category type
            // does not parse, the limits stay at 0 and 30000.
            try {
                piq.minLength = Integer.parseInt(thisRow.getValue("RecStatus"));
                piq.maxLength = Integer.parseInt(thisRow.getValue("UptakeCategoryId"));
                piq.required = Boolean.valueOf(thisRow.getValue("ForceDaily"));
                piq.editable = Boolean.valueOf(thisRow.getValue("ForceMonthly"));
                piq.lowerBound = 0.0d;
                piq.upperBound = 30000.0d;
                // validationState multiplies per-day counts up to a week. For example, with
                // numberOnSchoolRole 200 in weekly mode, type 2 allows 200 × 7 = 1400.
                if (GlobalDataStore.validateUptakeData) {
                    // upper limits scale with the number of days in the period
                    switch (Integer.parseInt(piq.maxValue)) {
                        case 1:
                            // Type 1 is a day count from 1 to periodDays. In daily mode it is
                            // answered with "1" in advance.
                            piq.upperBound = this.periodDays;
                            piq.lowerBound = 1.0d;
                            if (GlobalDataStore.dailyMode) {
                                piq.description = "1";
                            }
                            break;
                        case 2:
                            piq.upperBound = GlobalDataStore.numberOnSchoolRole * GlobalDataStore.validationState;
                            break;
                        case 3:
                            // Adds a margin of 20 to the scaled count. For example,
                            // freeSchoolMealEligibility 50 in weekly mode gives 50 × 7 + 20 = 370.
                            piq.upperBound = GlobalDataStore.freeSchoolMealEligibility * GlobalDataStore.validationState + 20;
                            break;
                        case 4:
                            // Scales by periodDays rather than validationState. For example, 200
                            // on roll, 50 eligible and 5 days give 150 × 5 + 20 = 770.
                            piq.upperBound = (GlobalDataStore.numberOnSchoolRole - GlobalDataStore.freeSchoolMealEligibility) * this.periodDays + 20;
                            break;
                        case 5:
                            piq.upperBound = GlobalDataStore.adultTotal * GlobalDataStore.validationState + 20;
                            break;
                        case 6:
                            piq.upperBound = GlobalDataStore.adultFree * GlobalDataStore.validationState + 20;
                            break;
                        case 7:
                            piq.upperBound = GlobalDataStore.adultPaid * GlobalDataStore.validationState + 20;
                            break;
                        case 11:
                        case 16:
                        case 50:
                            // Types 11, 16 and 50 are the only ones that accept negative values,
                            // down to -10000, in both branches.
                            piq.upperBound = 30000.0d;
                            piq.lowerBound = -10000.0d;
                            break;
                        case 55:
                            piq.upperBound = GlobalDataStore.category55Count * GlobalDataStore.validationState + 20;
                            break;
                        case 56:
                            piq.upperBound = GlobalDataStore.category56Count * GlobalDataStore.validationState + 20;
                            break;
                        case 57:
                            piq.upperBound = GlobalDataStore.category57Count * GlobalDataStore.validationState + 20;
                            break;
                        case 60:
                            piq.upperBound = GlobalDataStore.category60Count * GlobalDataStore.validationState + 20;
                            break;
                        case 61:
                            piq.upperBound = GlobalDataStore.category61Count * GlobalDataStore.validationState + 20;
                            break;
                        case 62:
                            piq.upperBound = GlobalDataStore.category62Count * GlobalDataStore.validationState + 20;
                            break;
                        case 100:
                            piq.upperBound = GlobalDataStore.category100Count * GlobalDataStore.validationState + 20;
                            break;
                        case 101:
                            piq.upperBound = GlobalDataStore.category101Count * GlobalDataStore.validationState + 20;
                            break;
                        case 102:
                            piq.upperBound = GlobalDataStore.category102Count * GlobalDataStore.validationState + 20;
                            break;
                        case 103:
                            piq.upperBound = GlobalDataStore.category103Count * GlobalDataStore.validationState + 20;
                            break;
                        // Other types keep the 30000 ceiling, except types 8, 9 and 19, which are
                        // limited to 700.
                        default:
                            piq.upperBound = 30000.0d;
                            switch (Integer.parseInt(piq.maxValue)) {
                                case 8:
                                case 9:
                                case 19:
                                    piq.upperBound = 700.0d;
                                    break;
                            }
                            break;
                    }
                } else {
                    // Without validation, only types 1, 11, 16 and 50 change the default 0 to
                    // 30000 range.
                    switch (Integer.parseInt(piq.maxValue)) {
                        case 1:
                            piq.upperBound = this.periodDays;
                            piq.lowerBound = 1.0d;
                            if (GlobalDataStore.dailyMode) {
                                piq.description = "1";
                            }
                            break;
                        case 11:
                        case 16:
                        case 50:
                            piq.upperBound = 30000.0d;
                            piq.lowerBound = -10000.0d;
                            break;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
            piq.defaultValue = thisRow.getValue("CategoryRate");
            piq.minValue = thisRow.getValue("IVRCategoryTypeGroupId");
            piq.hint = thisRow.getValue("IVRPrompt");
            // On a change of group, the finished section is closed with the previous title and a
            // new one begins. The current row always goes into the new section.
            if (!newQuestionGroup2.equalsIgnoreCase(newQuestionGroup)) {
                group.title = newQuestionGroup;
                this.groups.add(group);
                group = new SectionData();
                group.entries = new ArrayList();
                newQuestionGroup = newQuestionGroup2;
            }
            group.entries.add(piq);
        }
        // The last section is only closed after the loop. It takes the last row's group name,
        // which is also its own title.
        group.title = newQuestionGroup2;
        this.groups.add(group);
        this.adapter2 = new UptakeExpandableAdapter(this, this.groups);
        this.listView.setAdapter(this.adapter2);
        // All sections start expanded, so every question is visible without tapping.
        for (int groupPosition = 0; groupPosition < this.groups.size(); groupPosition++) {
            this.listView.expandGroup(groupPosition);
        }
    }

    /**
     * Returns the stored UptakeDailyData rows for the current location whose WeekEnding and
     * AssignedDate both fall on strDay. Columns are renamed to UptakeGuid and Total, and rows are
     * ordered by category and then by assigned date.
     */
    public static ArrayList queryDailyData(String strDay) {
        String strDate = "";
        // Only the first ten characters of the date are compared. A non-empty string shorter than
        // ten characters throws from substring. An empty string compares against an empty prefix.
        if (strDay.length() != 0) {
            strDate = strDay.substring(0, 10);
        }
        // In SQLite, SUBSTR with start 0 and length 11 returns the first ten characters, which
        // matches the Java substring above.
        String strQuery = "SELECT UptakeDailyDataGuid AS UptakeGuid, UptakeCategoryId, DataValue AS Total, Rec_Status FROM UptakeDailyData WHERE LocationGuid = '" + GlobalDataStore.locationGuid + "' AND (SUBSTR(WeekEnding, 0, 11) =  '" + strDate + "') AND (SUBSTR(AssignedDate, 0, 11) =  '" + strDate + "') ORDER BY UptakeCategoryId, AssignedDate";
        return GlobalDataStore.database.query(strQuery);
    }

    /**
     * Writes changed answers when needsSave is set, then rebuilds the list with loadUptakeGroups
     * and fills it from siteArray. It returns false only when weekly saving is refused because a
     * type-1 answer is empty. The gesture, menu and back-key paths all stop on false.
     */
    private boolean saveAndRefresh(ArrayList siteArray) {
        UptakeExpandableAdapter uptakeExpandableAdapter = this.adapter2;
        if (uptakeExpandableAdapter != null) {
            ArrayList groups = uptakeExpandableAdapter.groups;
            if (this.needsSave.booleanValue()) {
                Log.v("MealKit", "Save Uptake Data");
                String day2 = GlobalDataStore.todayDate;
                // In daily mode, the date written to both AssignedDate and WeekEnding is the day
                // of todayDate, cut to the start of the day. In weekly mode it is todayDate
                // unchanged.
                if (GlobalDataStore.dailyMode) {
                    day2 = DateUtils.toDayString(GlobalDataStore.todayDate);
                    try {
                        Date tempDate = DateUtils.parseDate(day2);
                        day2 = DateUtils.formatDate(DateUtils.startOfDay(tempDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Iterator it = groups.iterator();
                    while (it.hasNext()) {
                        ArrayList rows = ((SectionData) it.next()).entries;
                        Iterator entryIterator = rows.iterator();
                        while (entryIterator.hasNext()) {
                            QuestionSettings piq = (QuestionSettings) entryIterator.next();
                            Boolean update = false;
                            Boolean insert = false;
                            if (GlobalDataStore.dailyMode) {
                                // In daily mode, category 1 is always saved as "1", and its status
                                // goes through CommonUtils.normalizeType before the status checks
                                // below.
                                if (piq.maxLength == 1) {
                                    piq.description = "1";
                                    piq.minLength = CommonUtils.normalizeType(piq.minLength);
                                }
                            } else if (piq.maxLength == 1 && piq.description.equalsIgnoreCase("")) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                                adb.setTitle(R.string.uptake_error_title);
                                adb.setMessage(R.string.uptake_required);
                                adb.setPositiveButton(R.string.alertDialogOk, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                });
                                adb.show();
                                return false;
                            }
                            // Only status 3 or 4 writes anything. Status 3 without a guid inserts
                            // a new row; status 3 with a guid, or status 4, updates by guid. All
                            // other entries are only reset below.
                            if (piq.minLength == 3) {
                                if (piq.guid.length() == 0) {
                                    insert = true;
                                }
                                update = true;
                            } else if (piq.minLength == 4) {
                                update = true;
                            }
                            ContentValues values = new ContentValues();
                            if (update.booleanValue()) {
                                if (insert.booleanValue()) {
                                    // A new row uses the same random UUID for Rec_Id and
                                    // UptakeDailyDataGuid. It also copies the current site figures
                                    // and prices from GlobalDataStore.
                                    String strGuid = UUID.randomUUID().toString();
                                    values.put("Rec_Id", strGuid);
                                    values.put("Rec_Status", "3");
                                    values.put("ModifiedOn", DateUtils.getNow());
                                    values.put("UptakeDailyDataGuid", strGuid);
                                    values.put("UptakeCategoryId", String.valueOf(piq.maxLength));
                                    values.put("LocationGuid", GlobalDataStore.locationGuid);
                                    values.put("AssignedDate", day2);
                                    values.put("WeekEnding", day2);
                                    values.put("DataValue", piq.description);
                                    values.put("Rate", piq.defaultValue);
                                    // A rate that is missing, unreadable or zero is replaced for
                                    // some types. Types 6 and 7 take the price from getMealPrice
                                    // with 4, and types 3 and 4 take it with 1. Other types keep
                                    // the row's rate.
                                    String rateValue = piq.defaultValue;
                                    double catRate = 0.0d;
                                    try {
                                        catRate = Double.parseDouble(rateValue);
                                    } catch (Exception catException) {
                                        // an unreadable rate counts as zero
                                    }
                                    if ((piq.maxValue.equalsIgnoreCase("6") || piq.maxValue.equalsIgnoreCase("7")) && catRate == 0.0d) {
                                        rateValue = GlobalDataStore.getMealPrice(GlobalDataStore.locationGuid, 4, "", "");
                                    }
                                    if ((piq.maxValue.equalsIgnoreCase("3") || piq.maxValue.equalsIgnoreCase("4")) && catRate == 0.0d) {
                                        rateValue = GlobalDataStore.getMealPrice(GlobalDataStore.locationGuid, 1, "", "");
                                    }
                                    // Only CategoryRate gets the replacement price. The Rate
                                    // column above always holds the category's own rate.
                                    values.put("CategoryRate", rateValue);
                                    values.put("IVRCategoryTypeGroupId", piq.minValue);
                                    values.put("UptakeCategoryTypeId", piq.maxValue);
                                    values.put("DataType", piq.dataType);
                                    values.put("DataEntryMethod", Integer.valueOf(1));
                                    values.put("ChildMealPrice", GlobalDataStore.getMealPrice(GlobalDataStore.locationGuid, 1, "", ""));
                                    values.put("AdultMealPrice", GlobalDataStore.getMealPrice(GlobalDataStore.locationGuid, 4, "", ""));
                                    values.put("NominalStaffHourlyRate", GlobalDataStore.nominalStaffHourlyRate);
                                    values.put("NominalAgencyHourlyRate", GlobalDataStore.nominalAgencyHourlyRate);
                                    values.put("NumberOnSchoolRole", Integer.valueOf(GlobalDataStore.numberOnSchoolRole));
                                    values.put("FreeSchoolMealEligibility", Integer.valueOf(GlobalDataStore.freeSchoolMealEligibility));
                                    values.put("ContractStaffHours", GlobalDataStore.contractHours);
                                    values.put("FurnitureHours", GlobalDataStore.furnitureHours);
                                    values.put("TargetDailyMeals", piq.displayValue);
                                    values.put("CreatedByGuid", GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid);
                                    values.put("CreatedDateTime", DateUtils.getNow());
                                    // insertOrThrow throws on a failed insert. The outer catch
                                    // logs it and skips every remaining entry, but needsSave is
                                    // still cleared afterwards.
                                    GlobalDataStore.database.database.insertOrThrow("UptakeDailyData", null, values);
                                    GlobalDataStore.debugEnabled = Boolean.TRUE;
                                } else {
                                    values.put("DataValue", piq.description);
                                    values.put("ModifiedByGuid", GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid);
                                    values.put("ModifiedDateTime", DateUtils.getNow());
                                    values.put("DataDirty", "1");
                                    // An update changes the value, the modifier, the modified time
                                    // and DataDirty. It keeps the row's other columns.
                                    GlobalDataStore.database.database.update("UptakeDailyData", values, "UptakeDailyDataGuid = ?", new String[]{piq.guid});
                                    try {
                                        // Changes a status of -1 to 4 and leaves any other status
                                        // as it is. A failure here is ignored, and the value
                                        // update above still stands.
                                        GlobalDataStore.database.execute("UPDATE UptakeDailyData SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE UptakeDailyDataGuid = '" + piq.guid + "'");
                                    } catch (Exception recInternal) {
                                        // the status change is optional
                                    }
                                    GlobalDataStore.debugEnabled = Boolean.TRUE;
                                }
                            }
                            // Every entry is cleared after it is handled, whether or not it was
                            // written. The list rebuilt below starts blank unless siteArray
                            // refills it.
                            piq.minLength = 0;
                            piq.description = "";
                            piq.guid = "";
                        }
                    }
                } catch (Exception e2) {
                    Log.v("MealKit", "Save Uptake - " + e2.getMessage());
                }
            }
            // Cleared even when the loop ended early with an exception. Only the refused weekly
            // case returns before this point.
            this.needsSave = false;
        }
        // Always rebuilds, even when adapter2 was null or nothing was saved. This leaves a fresh
        // adapter2 for the values below.
        loadUptakeGroups();
        UptakeExpandableAdapter uptakeExpandableAdapter2 = this.adapter2;
        if (uptakeExpandableAdapter2 != null) {
            ArrayList groups2 = uptakeExpandableAdapter2.groups;
            // Callers that pass null, such as the gesture, menu and back-key paths, get an empty
            // list. refreshDate follows with real rows when the date changes.
            if (siteArray != null) {
                Iterator groupIterator = groups2.iterator();
                while (groupIterator.hasNext()) {
                    ArrayList sectionEntries = ((SectionData) groupIterator.next()).entries;
                    Iterator entryIterator = sectionEntries.iterator();
                    while (entryIterator.hasNext()) {
                        QuestionSettings piq = (QuestionSettings) entryIterator.next();
                        // The category id, kept in maxLength, is the key that stored rows are
                        // matched on.
                        String maxValue = String.valueOf(piq.maxLength);
                        Iterator siteIterator = siteArray.iterator();
                        while (siteIterator.hasNext()) {
                            Row siteRow = (Row) siteIterator.next();
                            // Only the first matching row is used. Rows are ordered by category
                            // and then AssignedDate, so that is the earliest assigned date.
                            if (siteRow.getValue("UptakeCategoryId").equalsIgnoreCase(maxValue)) {
                                piq.guid = siteRow.getValue("UptakeGuid");
                                if (siteRow.getValue("Total") != null) {
                                    piq.description = siteRow.getValue("Total");
                                    // Integer answers drop a trailing decimal part, so "12.00" and
                                    // "12.0" both become "12". The ".00" replace runs first, so
                                    // that "12.00" does not become "120".
                                    if (piq.dataType.equalsIgnoreCase("Integer")) {
                                        piq.description = piq.description.replace(".00", "");
                                        piq.description = piq.description.replace(".0", "");
                                    }
                                }
                                // Carries the stored status over, so the next save updates this
                                // row by its guid rather than inserting a new one.
                                piq.minLength = Integer.parseInt(siteRow.getValue("Rec_Status"));
                                break;
                            }
                        }
                    }
                }
                this.adapter2.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * Runs the same category query that loadUptakeGroups uses when no month boundary is crossed.
     * Returns true when at least one such category exists for the current location and location
     * type.
     */
    public static boolean hasDailyCategories() {
        String strQuery = "SELECT '' AS UptakeGuid, '' AS Answer, '0' AS RecStatus, UptakeCategory.UptakeCategoryId, UptakeCategory.IVRPrompt, QuestionGroup, ForceDaily, ForceMonthly, CategoryRate, DataType, UptakeCategory.IVRCategoryTypeGroupId, UptakeCategory.UptakeCategoryTypeId, Ref_UptakeLocationDetails.SpareInt2 AS TargetDailyMeals FROM UptakeCategory INNER JOIN Ref_UptakeLocationDetails ON Ref_UptakeLocationDetails.LocationGuid = '" + GlobalDataStore.locationGuid + "' INNER JOIN SiteTypeIVRQuestions ON UptakeCategory.UptakeCategoryId = SiteTypeIVRQuestions.UptakeCategoryId WHERE (UptakeCategory.Enabled = 'true') AND ForceMonthly = 0 AND (SiteTypeIVRQuestions.SiteTypeGuid = '" + GlobalDataStore.locationTypeGuid + "') ORDER BY ZOrder";
        ArrayList rows = GlobalDataStore.database.query(strQuery);
        return !rows.isEmpty();
    }

    /**
     * Shows the title for the newly selected todayDate, then saves and reloads with that date's
     * stored rows. Called after every gesture or menu move.
     */
    private void refreshDate() {
        Date tempDate;
        try {
            tempDate = DateUtils.parseDate(GlobalDataStore.todayDate);
        } catch (ParseException e) {
            e.printStackTrace();
            tempDate = null;
        }
        SimpleDateFormat sdfTitle = new SimpleDateFormat("dd MMM");
        String formattedDate = "Data Collection for Week Ending " + sdfTitle.format(tempDate);
        if (GlobalDataStore.dailyMode.booleanValue()) {
            formattedDate = ("Data Collection for " + DateUtils.getDayOfWeek(GlobalDataStore.todayDate, true)) + " - " + sdfTitle.format(tempDate);
        }
        this.dateLabel.setText(formattedDate);
        ArrayList siteArray = queryDailyData(GlobalDataStore.todayDate);
        saveAndRefresh(siteArray);
    }

    /**
     * A child screen that ends with result 999 passes 999 to this screen's caller and closes this
     * screen too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 999) {
            this.activity.setResult(999);
            this.activity.finish();
        }
    }

    /**
     * Picks the layout by screen size and binds the list and the label. It attaches gesture
     * navigation only when the gesture resource loads, and then sets up the first period with
     * loadPeriod.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalDataStore.largeLayout) {
            setContentView(R.layout.kit_uptake_large);
        } else {
            setContentView(R.layout.kit_uptake);
        }
        this.activity = this;
        GlobalDataStore.currentActivity2 = this;
        this.listView = (ExpandableListView) findViewById(R.id.uptake_list);
        this.dateLabel = (TextView) findViewById(R.id.uptake_date_label);
        this.gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (this.gestureLibrary.load()) {
            this.gestureOverlay = (GestureOverlayView) findViewById(R.id.uptake_gesture_overlay);
            this.gestureOverlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
                @Override
                public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                    // Saves before acting on any gesture. A refused weekly save stops here, so the
                    // selected date does not change.
                    ArrayList<Prediction> predictions = CyKitUptake.this.gestureLibrary.recognize(gesture);
                    if (!CyKitUptake.this.saveAndRefresh(null)) {
                        return;
                    }
                    if (predictions.size() <= 0) {
                        return;
                    }
                    Prediction prediction = predictions.get(0);
                    // Only the best match counts, and only when its score is above 1.
                    if (prediction.score <= 1.0d) {
                        return;
                    }
                    boolean canGoBack = false;
                    boolean canGoForward = false;
                    // Weekly mode has only two periods. From earliestDate you can only go forward;
                    // from currentDate you can only go back. If a date fails to parse, going
                    // forward is not allowed.
                    if (!GlobalDataStore.dailyMode) {
                        boolean atCurrent = false;
                        try {
                            Date selDate = DateUtils.parseDate(GlobalDataStore.todayDate);
                            Date endDate = DateUtils.parseDate(GlobalDataStore.currentDate);
                            Date startDate = DateUtils.parseDate(GlobalDataStore.earliestDate);
                            atCurrent = DateUtils.isSameDate(selDate, endDate);
                            if (DateUtils.isSameDate(selDate, startDate)) {
                                canGoForward = true;
                            } else {
                                canGoBack = atCurrent;
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            canGoBack = atCurrent;
                        }
                    } else {
                        // Daily mode can go back unless the selected day is Mo. It can go forward
                        // until currentDate is reached; if the dates fail to parse, going forward
                        // is allowed.
                        canGoBack = true;
                        try {
                            canGoForward = !DateUtils.isSameDate(DateUtils.parseDate(GlobalDataStore.todayDate), DateUtils.parseDate(GlobalDataStore.currentDate));
                            try {
                                // Monday is the first day that can be shown
                                if (DateUtils.getDayOfWeek(GlobalDataStore.todayDate, false).equalsIgnoreCase("Mo")) {
                                    canGoBack = false;
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            canGoForward = true;
                        }
                    }
                    // "left-right" moves one period back and "right-left" one period forward. Each
                    // move is checked against the limits worked out above.
                    if (prediction.name.equalsIgnoreCase("left-right") && canGoBack) {
                        if (!GlobalDataStore.dailyMode) {
                            GlobalDataStore.todayDate = GlobalDataStore.weekAgoDate;
                        } else {
                            GlobalDataStore.todayDate = DateUtils.addDays(GlobalDataStore.todayDate, -1);
                            try {
                                GlobalDataStore.todayDate = DateUtils.formatDate(DateUtils.startOfDay(DateUtils.parseDate(GlobalDataStore.todayDate)));
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        ((Vibrator) CyKitUptake.this.activity.getSystemService("vibrator")).vibrate(200L);
                        // Together with the vibration above, plays a short tone for 250 ms and
                        // releases the generator right away. refreshDate then redraws for the new
                        // date.
                        ToneGenerator toneGenerator = new ToneGenerator(5, 50);
                        toneGenerator.startTone(93, 250);
                        toneGenerator.release();
                        CyKitUptake.this.refreshDate();
                    }
                    if (prediction.name.equalsIgnoreCase("right-left") && canGoForward) {
                        if (!GlobalDataStore.dailyMode) {
                            // Weekly forward always returns to the fixed current week rather than
                            // adding seven days.
                            GlobalDataStore.todayDate = GlobalDataStore.currentDate;
                        } else {
                            GlobalDataStore.todayDate = DateUtils.addDays(GlobalDataStore.todayDate, 1);
                            try {
                                GlobalDataStore.todayDate = DateUtils.formatDate(DateUtils.startOfDay(DateUtils.parseDate(GlobalDataStore.todayDate)));
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        ((Vibrator) CyKitUptake.this.activity.getSystemService("vibrator")).vibrate(200L);
                        ToneGenerator toneGenerator = new ToneGenerator(5, 50);
                        toneGenerator.startTone(93, 250);
                        toneGenerator.release();
                        CyKitUptake.this.refreshDate();
                    }
                }
            });
        }
        loadPeriod();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cy_kit_uptake, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With pendingCount 999 the screen closes without saving.
        // Otherwise it stays open when saving is refused.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999) {
                this.activity.setResult(999);
            } else if (!saveAndRefresh(null)) {
                return true;
            }
            // Before the screen closes, on both branches, the details for
            // GlobalDataStore.currentLocationGuid are reloaded through CyKitMain.
            CyKitMain.loadLocationDetails(GlobalDataStore.currentLocationGuid);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves first and returns false, with no date change, when saving is refused. Previous and
     * next follow the same per-mode rules as the gestures, but the limits are only enforced by
     * onPrepareOptionsMenu disabling the items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRedraw = false;
        if (!saveAndRefresh(null)) {
            return false;
        }
        if (!GlobalDataStore.dailyMode) {
            switch (item.getItemId()) {
                case R.id.menu_previous:
                    GlobalDataStore.todayDate = GlobalDataStore.weekAgoDate;
                    bRedraw = true;
                    break;
                case R.id.menu_next:
                    GlobalDataStore.todayDate = GlobalDataStore.currentDate;
                    bRedraw = true;
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.menu_previous:
                    GlobalDataStore.todayDate = DateUtils.addDays(GlobalDataStore.todayDate, -1);
                    bRedraw = true;
                    break;
                case R.id.menu_next:
                    GlobalDataStore.todayDate = DateUtils.addDays(GlobalDataStore.todayDate, 1);
                    bRedraw = true;
                    break;
            }
            // In daily mode the date is cut to the start of its day after any item, not only after
            // previous and next.
            try {
                GlobalDataStore.todayDate = DateUtils.formatDate(DateUtils.startOfDay(DateUtils.parseDate(GlobalDataStore.todayDate)));
            } catch (Exception e) {
                e.getMessage();
            }
        }
        if (bRedraw) {
            refreshDate();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables both items, then disables next at currentDate and previous at earliestDate (weekly)
     * or on a Mo (daily). A parse failure leaves both items enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem prevMenuItem = menu.findItem(R.id.menu_previous);
        MenuItem nextMenuItem = menu.findItem(R.id.menu_next);
        nextMenuItem.setEnabled(true);
        prevMenuItem.setEnabled(true);
        if (GlobalDataStore.dailyMode) {
            nextMenuItem.setTitle("Next day");
            prevMenuItem.setTitle("Previous day");
        }
        try {
            if (!GlobalDataStore.dailyMode) {
                Date startDate = DateUtils.parseDate(GlobalDataStore.todayDate);
                Date endDate = DateUtils.parseDate(GlobalDataStore.currentDate);
                Date selDate = DateUtils.parseDate(GlobalDataStore.earliestDate);
                boolean compareStartEnd = DateUtils.isSameDate(startDate, endDate);
                if (compareStartEnd) {
                    nextMenuItem.setEnabled(false);
                }
                boolean compareStartSel = DateUtils.isSameDate(startDate, selDate);
                if (compareStartSel) {
                    prevMenuItem.setEnabled(false);
                }
            } else {
                Date todayDate = DateUtils.parseDate(GlobalDataStore.todayDate);
                Date currentDate = DateUtils.parseDate(GlobalDataStore.currentDate);
                boolean afterSelected = DateUtils.isSameDate(todayDate, currentDate);
                if (afterSelected) {
                    nextMenuItem.setEnabled(false);
                }
                String day = DateUtils.getDayOfWeek(GlobalDataStore.todayDate, false);
                if (day.equalsIgnoreCase("Mo")) {
                    prevMenuItem.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // Returning true means the menu is always shown.
        return true;
    }
}
