/*
 * Builds an expandable list of a location's tasks from local database queries, with groups for
 * unread messages, incoming stock transfers, work due today, forms in progress, overdue work and
 * recently finished work. reloadActivities makes a new groups list and calls the add methods in a
 * fixed order. Each add method runs its queries, most of them gated by feature flags in Globals,
 * and appends at most one ExpandableGroup2 when it finds something. onCreate performs the first
 * load and binds an ExpandableMenuAdapter, while onActivityResult reloads and hands the new list
 * to that adapter. Only the overdue step sets hasGroups, which lets a launch flagged
 * CalledFromKitMain close at once when nothing is overdue. A result code of 999, from a child
 * screen or from Globals.pendingCount on back, is passed on to the caller before finishing.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.zalvevel.common.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.list2.ActivityItem;
import app.list2.BaseActivity;
import app.list2.ExpandableGroup2;
import app.list2.ExpandableMenuAdapter;
import app.util2.CalendarEvents;
import app.util2.DateUtils;
import app.util2.Row;

/**
 * Extends BaseActivity; list content lives in the groups field, and the queries read their
 * location, user and feature settings from Globals rather than from the intent.
 */
public class CyKitActivityMain extends BaseActivity {

    /**
     * Set to this in onCreate before the first load; onActivityResult and onKeyDown use it for
     * setResult and finish, and onCreate passes it to the adapter.
     */
    private Activity activity;

    /**
     * Looked up in onCreate; the expand and collapse loops index it by the same positions as
     * groups.
     */
    private ExpandableListView expandableList;
    /**
     * Starts true because onCreate expands every group; the menu handler flips it and then expands
     * or collapses all groups to match.
     */
    private boolean expanded = true;
    /**
     * Raw list of ExpandableGroup2 objects, replaced by a new list on each reload, so any holder
     * of the old reference must be given the new one, as onActivityResult does for the adapter.
     */
    private ArrayList groups = null;
    /**
     * Created in onCreate only when the first load yields at least one group; onActivityResult
     * refreshes it only when it is not null.
     */
    private ExpandableMenuAdapter adapter = null;

    /**
     * Cleared in onCreate before the first load and set only by addOverdueActivities when it
     * appends its group, so it means that something is overdue, not that the list is non-empty.
     */
    private boolean hasGroups = false;

    // Add scheduled activities due today.
    private void addTodayActivities() {

        // Set on every call before the holiday check, so the value is in place even when the
        // method returns early on a holiday.
        Globals.packageTypeId = 2;

        // Do not load todays activities if today is a holiday.
        if (CalendarEvents.isHoliday(DateUtils.getNowIso())) return;

        // One shared group: the first section that finds work creates it and later sections reuse
        // it, so every item due today lands under a single "Do Today" heading and the group is
        // appended once at the end.
        ExpandableGroup2 group = null;
        ArrayList<Row> records;
        ActivityItem item;

        // Uptake is enabled and not done yet, add as an activity that must be done
        // today.
        if (Globals.isUptakeEnabled) {

            // Uptake data collection enabled.
            if (Globals.isDataCollectionEnabled) {

                // Load daily uptake categories for today, if nothing loaded, add as an activity that
                // must be done today.
                String query = "SELECT DISTINCT AssignedDate FROM UptakeDailyData WHERE LocationGuid = '" + Globals.currentLocationGuid + "' AND SUBSTR(AssignedDate, 0, 11) =  '" + DateUtils.getNowIso().substring(0, 10) + "'";
                // A failed query or item build here drops only the data collection item; the
                // timesheet and kit sections still run.
                try {
                    // Any row for this location whose AssignedDate starts with today's
                    // ten-character date means uptake was already entered today.
                    records = Globals.database.query(query);
                    if (records.isEmpty()) {
                        // This is the first section to run, so the group is still null here and is
                        // created without a check.
                        group = new ExpandableGroup2();
                        try {
                            group.title = "Do Today";

                            // A data collection activity.
                            item = new ActivityItem();
                            // Type 2 marks data collection items; the done and overdue lists use
                            // the same value for them.
                            item.type = 2;
                            // An empty guid is used because no stored record exists yet for work
                            // that has not started.
                            item.guid = "";
                            item.title = "Data collection";
                            item.status = "Not done yet";
                            // sortDate is the current time, placing the item with other work due
                            // today.
                            item.sortDate = DateUtils.getNowIso();
                            item.dateText = "Today";
                            group.children.add(item);

                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            } else { // Data collection for day is not enabled.

                // If today is friday, and uptake data not collected, add to todays activities.
                if (DateUtils.getDayAbbrev().equalsIgnoreCase("Fr")) {
                    // On Fridays only, an empty result from CyKitUptake.queryDailyData for
                    // Globals.todayDate adds the weekly collection as due today.
                    if (CyKitUptake.queryDailyData(Globals.todayDate).isEmpty()) {
                        group = new ExpandableGroup2();
                        group.title = "Do Today";

                        // Add an activity item.
                        item = new ActivityItem();
                        item.type = 2;
                        item.guid = "";
                        item.title = "Data collection";
                        item.status = "Not done yet";
                        item.dateText = "Today";
                        group.children.add(item);

                    }
                }
            }
        }

        // Timesheet requirement.
        if (Globals.isTimeSheetEnabled) {

            try {
                // This compares the date part of CreatedFor with the start of today, formatted
                // with its timezone. An exception here skips only the staff hours entry.
                String query = "SELECT TimeSheetGuid FROM StaffTimeSheet WHERE SUBSTR(CreatedFor, 0, 11) = '" + DateUtils.formatIsoTimezone(DateUtils.truncateToDay(new Date())).substring(0, 10) + "'";
                // Any timesheet row created for today suppresses the item; only whether a row
                // exists matters, not its content.
                records = Globals.database.query(query);
                if (records.isEmpty()) {
                    // Created here only when neither uptake branch made it, so staff hours join
                    // the same "Do Today" group.
                    if (group == null) {
                        group = new ExpandableGroup2();
                        group.title = "Do Today";
                    }

                    // Add an activity item.
                    item = new ActivityItem();
                    // Type 4 marks the staff hours item.
                    item.type = 4;
                    item.guid = "";
                    item.title = "Staff hours";
                    item.status = "Not done yet";
                    item.dateText = "Today";
                    group.children.add(item);
                }
            } catch (Exception ignored) {
            }

        }

        // Kit processing enabled.
        if (Globals.isKitEnabled) {

            // A single try covers all three kit frequencies, so an exception in the daily query or
            // its loop also skips the weekly and monthly checks.
            try {

                // Reused for each optional column read before parsing.
                String val;

                // Daily Activities, not done yet today.
                String query = "SELECT QuestionnaireGuid, ShortDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, KitQuestionnaires.NoOfWeeksKeptOnPDA AS NoOfDaysToKeepOnPDA " +
                        "FROM KitQuestionnaires " +
                        "WHERE KitFreqId = 4 " +
                        "AND TypeId IN (1, 200) " +
                        "AND QuestionnaireGuid NOT IN (SELECT DISTINCT QuestionnaireGuid FROM Lnk_KitActivityStatus WHERE AssignedDateTime > date('now') AND Rec_Status <> 5) " +
                        "AND (KitQuestionnaires.confidential = 'false' OR KitQuestionnaires.confidential IS NULL) " +
                        "ORDER BY ZOrder";
                // Daily forms (KitFreqId 4, TypeId 1 or 200, not confidential) are listed unless a
                // status row with Rec_Status other than 5 has an AssignedDateTime greater than
                // SQLite's date('now'), the bare UTC date; a timestamp on that date shares its
                // prefix but is longer, so it compares greater and counts as done today. Rows come
                // back in ZOrder.
                records = Globals.database.query(query);
                // No rows means every qualifying daily form already has a row for today, and
                // nothing is added.
                if (!records.isEmpty()) {

                    if (group == null) {
                        group = new ExpandableGroup2();
                        group.title = "Do Today";
                    }

                    // Add each questionnaire as a scheduled record.
                    for (Row record : records) {

                        // Add an activity item.
                        item = new ActivityItem();
                        item.type = 3;
                        // A fresh random guid is made on each reload, so this id is not stable
                        // between loads and does not name a stored record.
                        item.guid = String.valueOf(UUID.randomUUID());
                        // Title comes from ShortDescription; a null value would give the text
                        // "Form: null" through string concatenation.
                        item.title = "Form: " + record.getValue("ShortDescription");
                        item.dateText = "Today";
                        // New items get status 1; the in-progress list reads status rows with 2
                        // and the done list rows with 3, 4 or 5.
                        item.activityStatusId = 1;
                        // questionnaireGuid links the item back to its KitQuestionnaires row.
                        item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                        item.shortDescription = record.getValue("ShortDescription");
                        // Each optional column is parsed only when non-null and non-empty; a
                        // non-numeric value throws, leaves the fields after it at their defaults,
                        // and the item is still added.
                        try {
                            val = record.getValue("SignoffOption");
                            if (val != null) {
                                if (val.length() > 0) item.signoffOption = Integer.parseInt(val);
                            }
                            val = record.getValue("FlavourSignoffOption");
                            if (val != null) {
                                if (val.length() > 0) item.flavourSignoffOption = Integer.parseInt(val);
                            }
                            val = record.getValue("StyleId");
                            if (val != null) {
                                if (val.length() > 0) item.styleId = Integer.parseInt(val);
                            }
                            val = record.getValue("NoOfDaysToKeepOnPDA");
                            if (val != null) {
                                // The column holds weeks (NoOfWeeksKeptOnPDA under an alias), so
                                // it is scaled to days: a stored 2 gives keepDays 14.
                                if (val.length() > 0) item.keepDays = Integer.parseInt(val) * 7;
                            }
                        } catch (Exception ignored) {
                        }
                        item.sortDate = DateUtils.getNowIso();
                        group.children.add(item);

                    }
                }

                // Weekly Activities (KitFreqId=5), on Friday, not done yet this week.
                if (DateUtils.getDayAbbrev().equalsIgnoreCase("Fr")) {
                    // On Fridays only, weekly forms (KitFreqId 5) are listed unless a status row
                    // with Rec_Status other than 5 falls in the same strftime %W week number as
                    // today; %W counts weeks with Monday as the first day.
                    query = "SELECT QuestionnaireGuid, ShortDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, KitQuestionnaires.NoOfWeeksKeptOnPDA AS NoOfDaysToKeepOnPDA " +
                            "FROM KitQuestionnaires " +
                            "WHERE KitFreqId = 5 " +
                            "AND TypeId IN (1, 200) " +
                            "AND QuestionnaireGuid NOT IN (SELECT DISTINCT QuestionnaireGuid FROM Lnk_KitActivityStatus WHERE CAST(strftime('%W', SUBSTR(AssignedDateTime, 0, 11)) AS INT) = CAST(STRFTIME('%W', DATE()) AS INT) AND Rec_Status <> 5) " +
                            "ORDER BY ZOrder";
                    records = Globals.database.query(query);
                    if (!records.isEmpty()) {

                        // Reuses the group when uptake, timesheet or daily forms already made it.
                        if (group == null) {
                            group = new ExpandableGroup2();
                            group.title = "Do Today";
                        }

                        // Add each questionnaire as a scheduled record.
                        for (Row record : records) {

                            // Add an activity item.
                            item = new ActivityItem();
                            item.type = 3;
                            // Same mapping as the daily block, again with a random guid per
                            // reload.
                            item.guid = String.valueOf(UUID.randomUUID());
                            item.title = "Form: " + record.getValue("ShortDescription");
                            item.dateText = "Today";
                            item.activityStatusId = 1;
                            item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                            item.shortDescription = record.getValue("ShortDescription");
                            // Parsing rules match the daily block, including the week to day
                            // scaling of keepDays.
                            try {
                                val = record.getValue("SignoffOption");
                                if (val != null) {
                                    if (val.length() > 0) item.signoffOption = Integer.parseInt(val);
                                }
                                val = record.getValue("FlavourSignoffOption");
                                if (val != null) {
                                    if (val.length() > 0) item.flavourSignoffOption = Integer.parseInt(val);
                                }
                                val = record.getValue("StyleId");
                                if (val != null) {
                                    if (val.length() > 0) item.styleId = Integer.parseInt(val);
                                }
                                val = record.getValue("NoOfDaysToKeepOnPDA");
                                if (val != null) {
                                    if (val.length() > 0) item.keepDays = Integer.parseInt(val) * 7;
                                }
                            } catch (Exception ignored) {
                            }
                            item.sortDate = DateUtils.getNowIso();
                            group.children.add(item);

                        }

                    }
                }

                // Monthly Activities, that occur on last day of month (KitFreqId=6), not done yet this month.
                SimpleDateFormat dt = new SimpleDateFormat("dd");
                // Current local date and time; the day is read from it twice, through the "dd"
                // format and through getActualMaximum.
                Calendar cal = Calendar.getInstance();
                // Formatting with "dd" gives a two-digit day such as "07", which parses to 7.
                int dayOfMonth = Integer.parseInt(dt.format(cal.getTime()));
                // Calendar.MONTH is zero-based, so adding one gives 1 to 12, the same range as
                // strftime('%m') cast to INT in the query below.
                int monthOfYear = cal.get(Calendar.MONTH) + 1;

                // Length of the current month, from 28 to 31; in a leap-year February it is 29, so
                // the monthly block runs on the 29th.
                int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                // Are we on the last day of month?
                if (dayOfMonth == lastDayOfMonth) {

                    // Monthly forms (KitFreqId 6) are listed unless a status row with Rec_Status
                    // other than 5 has an AssignedDateTime in month number monthOfYear; with
                    // monthOfYear at 5, any row whose date part has month 05 counts.
                    query = "SELECT QuestionnaireGuid, ShortDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, KitQuestionnaires.NoOfWeeksKeptOnPDA AS NoOfDaysToKeepOnPDA " +
                            "FROM KitQuestionnaires " +
                            "WHERE KitFreqId = 6 " +
                            "AND TypeId IN (1, 200) " +
                            "AND QuestionnaireGuid NOT IN (SELECT DISTINCT QuestionnaireGuid FROM Lnk_KitActivityStatus WHERE CAST(strftime('%m', SUBSTR(AssignedDateTime, 0, 11)) AS INT) = " + monthOfYear + " AND Rec_Status <> 5) " +
                            "ORDER BY ZOrder";
                    records = Globals.database.query(query);
                    if (!records.isEmpty()) {

                        // Created here only when no earlier section found anything due today.
                        if (group == null) {
                            group = new ExpandableGroup2();
                            group.title = "Do Today";
                        }

                        // Add each questionnaire as a scheduled record.
                        for (Row record : records) {

                            // Add an activity item.
                            item = new ActivityItem();
                            item.type = 3;
                            // Random guid per reload, as in the daily and weekly blocks.
                            item.guid = String.valueOf(UUID.randomUUID());
                            item.title = "Form: " + record.getValue("ShortDescription");
                            item.dateText = "Today";
                            item.activityStatusId = 1;
                            item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                            item.shortDescription = record.getValue("ShortDescription");
                            // Same optional parsing and week to day scaling as the other two
                            // frequency blocks.
                            try {
                                val = record.getValue("SignoffOption");
                                if (val != null) {
                                    if (val.length() > 0) item.signoffOption = Integer.parseInt(val);
                                }
                                val = record.getValue("FlavourSignoffOption");
                                if (val != null) {
                                    if (val.length() > 0) item.flavourSignoffOption = Integer.parseInt(val);
                                }
                                val = record.getValue("StyleId");
                                if (val != null) {
                                    if (val.length() > 0) item.styleId = Integer.parseInt(val);
                                }
                                val = record.getValue("NoOfDaysToKeepOnPDA");
                                if (val != null) {
                                    if (val.length() > 0) item.keepDays = Integer.parseInt(val) * 7;
                                }
                            } catch (Exception ignored) {
                            }
                            item.sortDate = DateUtils.getNowIso();
                            group.children.add(item);

                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Add group, if we have any children.
        if (group != null) groups.add(group);

    }

    // Add done activities.
    private void addDoneActivities() {

        // Locals shared by the four sections; query and records are reassigned by each one.
        String query;
        ArrayList<Row> records;
        ActivityItem item;

        // Shared "Done" group, created by whichever section first finds something, so all finished
        // items sit under one heading.
        ExpandableGroup2 group = null;
        // Holds the current questionnaire guid for the per-questionnaire status query.
        String guid;

        // Messages enabled.
        if (Globals.isMessagesEnabled) {

            // Fetch a maximum of two previous messages viewed.
            query = "SELECT DISTINCT DocumentsForSite.DocumentGuid, Documents.Title, Documents.Note , Documents.Priority, DocumentsForSite.LookedAt, Documents.AddedDate, DocumentsForSite.LookedAtOnDateTime " +
                    "FROM DocumentsForSite " +
                    "INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 0 " +
                    "WHERE DocumentsForSite.LocationGuid = '" + Globals.currentLocationGuid + "' " +
                    "AND DocumentsForSite.LookedAt = 'true' " +
                    "ORDER BY Documents.AddedDate DESC, Documents.Priority LIMIT 2";
            // A failed query is logged under the ZalvevelSQM tag and the remaining sections still
            // run.
            try {
                // Up to two category 0 messages for this location with LookedAt 'true', newest
                // AddedDate first and then by Priority.
                records = Globals.database.query(query);
                if (!records.isEmpty()) {

                    // Messages run first, so this is where the group is made when messages are
                    // enabled.
                    group = new ExpandableGroup2();
                    group.title = "Done";

                    // Add each record as a child of the group.
                    for (Row record : records) {

                        // Add an activity item.
                        item = new ActivityItem();
                        // Type 1 marks message items, as in the unread list.
                        item.type = 1;
                        // Messages keep their DocumentGuid, unlike today's forms, which get random
                        // guids.
                        item.guid = record.getValue("DocumentGuid");
                        item.title = "Message: " + record.getValue("Title");
                        item.status = "Read message";
                        // Shows when the message was viewed: a time if that was today, otherwise
                        // month and day, through formatDate.
                        item.dateText = formatDate(record.getValue("LookedAtOnDateTime"));
                        item.note = record.getValue("Note");
                        // LookedAt is stored as text, here 'true' because of the query filter.
                        item.lookedAt = record.getValue("LookedAt");
                        group.children.add(item);
                    }

                }
            } catch (Exception ex) {
                Log.v("ZalvevelSQM", "Load Activity Messages - " + ex.getMessage());
            }

        }

        // Scheduled data collection.
        if (Globals.isUptakeEnabled) {

            // Uptake data already completed, either for today as a daily interval,
            // or for this week as a weekly interval.
            if (Globals.isDataCollectionEnabled) {

                // Load daily uptake categories for today, if anything loaded, add
                // as an activity that is done today.
                query = "SELECT DISTINCT AssignedDate FROM UptakeDailyData WHERE LocationGuid = '" + Globals.currentLocationGuid + "' AND SUBSTR(AssignedDate, 0, 11) =  '" + DateUtils.getNowIso().substring(0, 10) + "'";
                // A failure here drops only this item; the kit and stock take sections still run.
                try {
                    // A row for today means uptake is done; addTodayActivities runs the same query
                    // and adds the to-do item when it is empty, so a day shows one item or the
                    // other.
                    records = Globals.database.query(query);
                    if (!records.isEmpty()) {

                        if (group == null) {
                            group = new ExpandableGroup2();
                            group.title = "Done";
                        }

                        // Add an activity item.
                        item = new ActivityItem();
                        // Type 2, matching the data collection items in the today and overdue
                        // lists.
                        item.type = 2;
                        item.guid = "";
                        item.title = "Data collection";
                        item.status = "Done";
                        // sortDate is now, since the query returns only the date, not a completion
                        // time.
                        item.sortDate = DateUtils.getNowIso();
                        item.dateText = "Today";
                        group.children.add(item);

                    }
                } catch (Exception ignored) {
                }
            } else {

                // A record exists, so it is done.
                records = CyKitUptake.queryDailyData(Globals.todayDate);
                // Uses the same CyKitUptake.queryDailyData(Globals.todayDate) call as the Friday
                // check in addTodayActivities, but shows a non-empty result as done on any day of
                // the week.
                if (!records.isEmpty()) {

                    if (group == null) {
                        group = new ExpandableGroup2();
                        group.title = "Done";
                    }

                    // Add an activity item.
                    item = new ActivityItem();
                    item.type = 2;
                    item.guid = "";
                    item.title = "Data collection";
                    item.status = "Done";
                    // The date text reads "This week" because the result is not tied to a row's
                    // timestamp.
                    item.dateText = "This week";
                    group.children.add(item);

                }
            }
        }

        // Scheduled kit forms.
        if (Globals.isKitEnabled) {

            // One try for the whole kit section: any failure, including an unparsable status
            // value, logs and skips the remaining questionnaires, and stock take still runs
            // afterwards.
            try {

                // Exclude types 101, 105, 115 and 120.
                query = "SELECT QuestionnaireGuid, ShortDescription, LongDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.TypeId, " +
                        "TypeId, KitQuestionnaires.KitFreqId, Ref_KitFrequency.Description AS Frequency, Ref_KitFrequency.Unit, Ref_KitFrequency.FreqVariance, Ref_KitFrequency.NoOfDaysToKeepOnPDA  " +
                        "FROM KitQuestionnaires " +
                        "INNER JOIN Ref_KitFrequency ON Ref_KitFrequency.KitFreqId = KitQuestionnaires.KitFreqId " +
                        "WHERE  KitQuestionnaires.TypeId NOT IN (101, 105, 115, 120) " +
                        "AND (KitQuestionnaires.confidential = 'false' OR KitQuestionnaires.confidential IS NULL) " +
                        "ORDER BY KitQuestionnaires.KitFreqId, KitQuestionnaires.ZOrder";
                // Every non-confidential questionnaire apart from TypeIds 101, 105, 115 and 120
                // that has a frequency row (the inner join drops those without), ordered by
                // KitFreqId then ZOrder; each row triggers one more query below, so cost grows
                // with the number of questionnaires.
                records = Globals.database.query(query);
                if (!records.isEmpty()) {

                    // Add each questionnaire as a record.
                    for (Row record : records) {

                        // Spliced into the status query for this questionnaire.
                        guid = record.getValue("QuestionnaireGuid");

                        // Load the latest done forms for each questionnaire, to display in done.
                        query = "SELECT SetGuid, AssignedDateTime, Heading, ActivityStatusId, Rec_Status, Lnk_KitActivityStatus.UserGuid AS StaffGuid " +
                                "FROM Lnk_KitActivityStatus " +
                                "WHERE AssignedDateTime > DATE('NOW','-4 DAY') " +
                                "AND ActivityStatusId IN (3,4,5) " +
                                "AND Rec_Status <> 5 " +
                                "AND QuestionnaireGuid = '" + guid + "' " +
                                ((Globals.pinChangeAllowed) ? " AND Lnk_KitActivityStatus.UserGuid IN ('" + Globals.alternateUserGuid + "', '" + Globals.userGuid + "') " : " ") +
                                "ORDER BY AssignedDateTime DESC LIMIT 2";
                        // Up to two of this questionnaire's newest status rows from the last four
                        // days with ActivityStatusId 3, 4 or 5 and Rec_Status other than 5; when
                        // Globals.pinChangeAllowed is set, only rows by alternateUserGuid or
                        // userGuid are kept. DATE('NOW','-4 DAY') is a bare date, so a timestamp
                        // on that date compares greater and is included.
                        ArrayList<Row> formRecords = Globals.database.query(query);
                        if (!formRecords.isEmpty()) {

                            String val;
                            for (Row formRecord : formRecords) {

                                // Created lazily inside the loop so a questionnaire without recent
                                // rows adds nothing.
                                if (group == null) {
                                    group = new ExpandableGroup2();
                                    group.title = "Done";
                                }

                                // Add an activity item.
                                item = new ActivityItem();
                                item.type = 3;
                                // guid is the SetGuid of the status row, so the item refers to the
                                // stored form set rather than a random id.
                                item.guid = formRecord.getValue("SetGuid");
                                // Title comes from the questionnaire, status text from the status
                                // row's Heading.
                                item.title = "Form: " + record.getValue("ShortDescription");
                                item.status = formRecord.getValue("Heading");
                                // Unguarded parse: a null or non-numeric ActivityStatusId throws
                                // to the outer catch, ending the kit section.
                                item.activityStatusId = Integer.parseInt(formRecord.getValue("ActivityStatusId"));
                                item.dateText = formatDate(formRecord.getValue("AssignedDateTime"));
                                // Rec_Status is parsed the same unguarded way.
                                item.recStatus = Integer.parseInt(formRecord.getValue("Rec_Status"));
                                item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                                item.shortDescription = record.getValue("ShortDescription");
                                // Carries the row's UserGuid, selected under the alias StaffGuid.
                                item.staffGuid = formRecord.getValue("StaffGuid");
                                // Optional columns follow the same null and blank guards as the
                                // today list.
                                try {
                                    val = record.getValue("SignoffOption");
                                    if (val != null) {
                                        if (val.length() > 0) item.signoffOption = Integer.parseInt(val);
                                    }
                                    val = record.getValue("FlavourSignoffOption");
                                    if (val != null) {
                                        if (val.length() > 0) item.flavourSignoffOption = Integer.parseInt(val);
                                    }
                                    // TypeId feeds questionnaireType here; the today list does not
                                    // set that field.
                                    val = record.getValue("TypeId");
                                    if (val != null) {
                                        if (val.length() > 0) item.questionnaireType = Integer.parseInt(val);
                                    }
                                } catch (Exception ignored) {
                                }
                                // Sorted by the row's assigned time rather than now, so done forms
                                // order by when they were assigned.
                                item.sortDate = formRecord.getValue("AssignedDateTime");
                                group.children.add(item);
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Log.v("ZalvevelSQM", "Load Done Kit Questions - " + ex.getMessage());
            }
        }

        // Stock take enabled.
        if (Globals.isStockTakeEnabled) {

            // The two newest stock takes for this location with StatusId 4.
            query = "SELECT AssignedDateTime FROM Lnk_StockTake WHERE LocationGuid = '" + Globals.currentLocationGuid + "' AND StatusId = 4 ORDER BY AssignedDateTime DESC LIMIT 2";
            try {
                records = Globals.database.query(query);
                if (!records.isEmpty()) {
                    for (Row record : records) {
                        // Rows with a null AssignedDateTime are skipped and do not create the
                        // group.
                        if (record.getValue("AssignedDateTime") != null) {

                            if (group == null) {
                                group = new ExpandableGroup2();
                                group.title = "Done";
                            }

                            // Add an activity item.
                            item = new ActivityItem();
                            // Type 5 marks stock take items; no guid is set on them.
                            item.type = 5;
                            item.title = "Stocktake";
                            item.dateText = formatDate(record.getValue("AssignedDateTime"));
                            item.status = "Completed";
                            group.children.add(item);

                        }
                    }
                }
            } catch (Exception ex) {
                // A failure is logged and the group built so far is still appended below.
                Log.v("ZalvevelSQM", "Load Inprogress StockTake - " + ex.getMessage());
            }

        }

        // Add group, if we have any children.
        if (group != null) groups.add(group);

    }

    // Add in progress activities.
    private void addInProgressActivities() {

        // Derive a cutoff twenty days before the start of the week.
        String weekStartIso = DateUtils.addDaysFormatted(DateUtils.getWeekStartString(), -20).substring(0, 10);

        // Derive one week before the start of the week.
        String weekAgoIso = DateUtils.addDaysFormatted(DateUtils.getWeekStartString(), -7);

        // Locals reassigned by the kit and stock take sections.
        String query;
        ArrayList<Row> records;
        ArrayList<Row> formRecords;
        ActivityItem item;

        // Shared "In Progress" group for forms and stock take, created by the first one to find a
        // row.
        ExpandableGroup2 group = null;
        String guid;

        // Scheduled kit forms.
        if (Globals.isKitEnabled) {

            // The cutoff weekStartIso keeps only ten characters, so the string comparison in the
            // query below includes rows on the cutoff day itself, whose longer timestamps sort
            // after the bare date.
            try {

                // Exclude types 101, 105, 115 and 120.
                query = "SELECT QuestionnaireGuid, ShortDescription, LongDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, TypeId, KitQuestionnaires.KitFreqId, " +
                        "Ref_KitFrequency.Description AS Frequency, KitQuestionnaires.TypeId, Ref_KitFrequency.Unit, Ref_KitFrequency.FreqVariance, Ref_KitFrequency.NoOfDaysToKeepOnPDA " +
                        " FROM KitQuestionnaires " +
                        "INNER JOIN Ref_KitFrequency ON Ref_KitFrequency.KitFreqId = KitQuestionnaires.KitFreqId " +
                        "WHERE KitQuestionnaires.TypeId NOT IN (101, 105, 115, 120) " +
                        "AND (KitQuestionnaires.confidential = 'false' OR KitQuestionnaires.confidential IS NULL) " +
                        "ORDER BY KitQuestionnaires.KitFreqId, KitQuestionnaires.ZOrder";
                // Same questionnaire list as the done section, with one status query per row.
                records = Globals.database.query(query);
                if (!records.isEmpty()) {

                    // Add each questionnaire as a record.
                    String val;
                    for (Row record : records) {

                        // Spliced into the in-progress status query below.
                        guid = record.getValue("QuestionnaireGuid");

                        // Attempt to load each questionnaire that is in progress.
                        query = "SELECT SetGuid, AssignedDateTime, Heading, ActivityStatusId, Rec_Status, Lnk_KitActivityStatus.UserGuid AS StaffGuid " +
                                "FROM Lnk_KitActivityStatus " +
                                "WHERE ActivityStatusId = 2 " +
                                "AND Rec_Status <> 5 " +
                                "AND QuestionnaireGuid = '" + guid + "' " +
                                "AND AssignedDateTime > '" + weekStartIso + "' " +
                                ((Globals.pinChangeAllowed) ? " AND Lnk_KitActivityStatus.UserGuid IN ('" + Globals.alternateUserGuid + "', '" + Globals.userGuid + "') " : " ") +
                                "ORDER BY AssignedDateTime DESC";
                        // All status rows for this questionnaire with ActivityStatusId 2 and
                        // Rec_Status other than 5, assigned after the cutoff, newest first and
                        // with no limit; the same pinChangeAllowed user filter as the done list
                        // applies.
                        formRecords = Globals.database.query(query);
                        if (!formRecords.isEmpty()) {

                            for (Row formRecord : formRecords) {

                                if (group == null) {
                                    group = new ExpandableGroup2();
                                    group.title = "In Progress";
                                }

                                // Add an activity item.
                                item = new ActivityItem();
                                // Type 3 marks form items in every list of this screen.
                                item.type = 3;
                                // SetGuid identifies the stored form set that is in progress.
                                item.guid = formRecord.getValue("SetGuid");
                                item.title = "Form: " + record.getValue("ShortDescription");
                                item.status = formRecord.getValue("Heading");
                                // Unguarded parse: a bad ActivityStatusId throws to the outer
                                // catch and ends the kit section.
                                item.activityStatusId = Integer.parseInt(formRecord.getValue("ActivityStatusId"));
                                // StyleId is parsed only when present. A null or blank value
                                // leaves the default, as with the guarded fields below.
                                val = record.getValue("StyleId");
                                if (val != null && val.length() > 0) item.styleId = Integer.parseInt(val);
                                item.dateText = formatDate(formRecord.getValue("AssignedDateTime"));
                                // Rec_Status is parsed unguarded in the same way.
                                item.recStatus = Integer.parseInt(formRecord.getValue("Rec_Status"));
                                item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                                item.shortDescription = record.getValue("ShortDescription");
                                // The row's UserGuid, under its StaffGuid alias.
                                item.staffGuid = formRecord.getValue("StaffGuid");
                                // Optional columns use the same null and blank guards as
                                // elsewhere.
                                try {
                                    val = record.getValue("SignoffOption");
                                    if (val != null) {
                                        if (val.length() > 0) item.signoffOption = Integer.parseInt(val);
                                    }
                                    val = record.getValue("FlavourSignoffOption");
                                    if (val != null) {
                                        if (val.length() > 0) item.flavourSignoffOption = Integer.parseInt(val);
                                    }
                                    val = record.getValue("TypeId");
                                    if (val != null) {
                                        if (val.length() > 0) item.questionnaireType = Integer.parseInt(val);
                                    }
                                } catch (Exception ignored) {
                                }
                                // Sorted by the assigned time of the status row.
                                item.sortDate = formRecord.getValue("AssignedDateTime");

                                // Questionnaires of type 100 assigned before one week prior to the start of
                                // this week are ignored.
                                if (record.getValue("TypeId").equalsIgnoreCase("100")) {
                                    // The check runs after the item is fully built, so a skipped
                                    // row only misses the add below; a null TypeId or an
                                    // unparsable date ends the kit section through the outer
                                    // catch.
                                    if (DateUtils.millisBetween(DateUtils.parseDate(formRecord.getValue("AssignedDateTime")), DateUtils.parseDate(weekAgoIso)) < 0)
                                        continue;
                                }

                                // Reached for every row except skipped type 100 rows.
                                group.children.add(item);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.v("ZalvevelSQM", "Load Done Kit Questions - " + ex.getMessage());
            }
        }

        // Stock take enabled.
        if (Globals.isStockTakeEnabled) {

            // In-progress stock takes for this location (StatusId 2), in no set order.
            query = "SELECT AssignedDateTime FROM Lnk_StockTake WHERE LocationGuid = '" + Globals.currentLocationGuid + "' AND StatusId = 2";
            try {
                records = Globals.database.query(query);
                if (!records.isEmpty()) {
                    // Only the first row is shown, so at most one in-progress stock take appears.
                    Row record = records.get(0);
                    if (record.getValue("AssignedDateTime") != null) {

                        if (group == null) {
                            group = new ExpandableGroup2();
                            group.title = "In Progress";
                        }

                        // Add an activity item.
                        item = new ActivityItem();
                        item.type = 5;
                        item.title = "Stocktake";
                        item.dateText = formatDate(record.getValue("AssignedDateTime"));
                        // Status text differs from the "Completed" text used in the done list.
                        item.status = "Not Completed";
                        group.children.add(item);

                    }
                }
            } catch (Exception ex) {
                // Logged; the group built so far is still appended below.
                Log.v("ZalvevelSQM", "Load Inprogress StockTake - " + ex.getMessage());
            }

        }

        // Add group, if we have any children.
        if (group != null) groups.add(group);

    }

    // Add unread messages.
    private void addUnreadMessages() {

        // Called only when Globals.isMessagesEnabled is set; query, records and item are filled
        // below.
        String query;
        ArrayList<Row> records;
        ActivityItem item;

        // Fetch a maximum of two unread messages.
        query = "SELECT DISTINCT DocumentsForSite.DocumentGuid, Documents.Title, Documents.Note , Documents.Priority, DocumentsForSite.LookedAt, Documents.AddedDate, DocumentsForSite.LookedAtOnDateTime " +
                "FROM DocumentsForSite " +
                "INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 0 " +
                "WHERE DocumentsForSite.LocationGuid = '" + Globals.currentLocationGuid + "' " +
                "AND DocumentsForSite.LookedAt = 'false' " +
                "ORDER BY Documents.AddedDate DESC, Documents.Priority LIMIT 2";
        try {

            // Up to two category 0 messages for this location with LookedAt 'false', newest
            // AddedDate first, mirroring the viewed-messages query in the done list.
            records = Globals.database.query(query);
            if (!records.isEmpty()) {

                // Its own "Messages" group, created only when rows exist and appended within this
                // block.
                ExpandableGroup2 group = new ExpandableGroup2();
                group.title = "Messages";

                // Add each record as a child of the group.
                for (Row record : records) {

                    // Add an activity item.
                    item = new ActivityItem();
                    // Type 1, as for viewed messages in the done list.
                    item.type = 1;
                    item.guid = record.getValue("DocumentGuid");
                    item.title = "Message: " + record.getValue("Title");
                    item.status = "Unread message";
                    // Uses AddedDate because an unread message has no view time.
                    item.dateText = formatDate(record.getValue("AddedDate"));
                    item.note = record.getValue("Note");
                    item.lookedAt = record.getValue("LookedAt");
                    // overdueFlag 1, the same flag set on overdue items.
                    item.overdueFlag = 1;
                    group.children.add(item);
                }

                groups.add(group);
            }
        } catch (Exception ex) {
            // A failure is logged and no Messages group is added.
            Log.v("ZalvevelSQM", "Load Activity Messages - " + ex.getMessage());
        }

    }

    // Add overdue activities. Assigned prior to today, and not done yet.
    private void addOverdueActivities() {

        String query;
        ArrayList<Row> records;
        // Reused by every section; each item is a new object.
        ActivityItem item = null;

        // Shared "Overdue" group, with depth 1 set wherever it is created.
        ExpandableGroup2 group = null;
        // Chooses between the text "Yesterday" and a formatted date for items of the last working
        // day.
        boolean isYesterday = false;
        // Filled in the uptake part and recomputed before the kit part, which does not rely on the
        // first value.
        String lastWorkingDayIso = "";

        // Uptake module needs checking.
        if (CyKitUptake.hasDailyCategories() && Globals.isUptakeEnabled) {
            // The daily check looks at the last working day; the else branch looks at
            // Globals.weekAgoDate.
            if (Globals.isDataCollectionEnabled) {
                // Find the last working day and whether it was yesterday; on a Monday go back
                // two more days.

                try {
                    // Local to this try; a separate todayIso is declared later for the kit part.
                    final String todayIso = DateUtils.getNowIso();
                    // Yesterday as the start of the previous day: one day is subtracted from now,
                    // the text is parsed, truncated to midnight and formatted back.
                    String yesterdayIso = DateUtils.formatIso(DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(todayIso, -1))));

                    // CalendarEvents decides the last working day from today's ISO text.
                    lastWorkingDayIso = CalendarEvents.lastWorkingDay(todayIso);

                    // Case-insensitive string equality, so both values must be in the same textual
                    // form to match.
                    isYesterday = yesterdayIso.equalsIgnoreCase(lastWorkingDayIso);
                    // When the last working day was yesterday and today is "Mo", yesterday was a
                    // Sunday, so two more days are subtracted to reach Friday and the text becomes
                    // a date instead of "Yesterday".
                    if (isYesterday && DateUtils.getDayNameOf("", false).equalsIgnoreCase("Mo")) {
                        lastWorkingDayIso = DateUtils.addDaysFormatted(lastWorkingDayIso, -2);
                        isYesterday = false;
                    }


                    // Check if data was collected on the last working day.
                    String query1 = "SELECT DISTINCT AssignedDate FROM UptakeDailyData WHERE LocationGuid = '" + Globals.currentLocationGuid + "' AND SUBSTR(AssignedDate, 0, 11) =  '" + lastWorkingDayIso.substring(0, 10) + "' ";
                    // Any uptake row for this location on the last working day's date counts as
                    // collected.
                    records = Globals.database.query(query1);
                    // Empty means that day was missed, and an overdue item is added.
                    if (records.isEmpty()) {
                        // First section to run, so the group is created here without a null check.
                        group = new ExpandableGroup2();
                        // Guards only the item build; a failure leaves an empty group that is
                        // still appended.
                        try {
                            group.title = "Overdue";
                            // depth 1 is set on every path that creates the Overdue group.
                            group.depth = 1;

                            // Add an activity item.
                            item = new ActivityItem();
                            item.type = 2;
                            item.guid = "";
                            item.title = "Data collection";
                            item.status = "Not done yet";
                            // Marks the item as overdue for the adapter, as with unread messages.
                            item.overdueFlag = 1;
                            // Sorts by the missed day, not by now.
                            item.sortDate = lastWorkingDayIso;
                            // Shows "Yesterday" only when the missed day was yesterday; otherwise
                            // formatDate turns it into month and day.
                            if (isYesterday) {
                                item.dateText = "Yesterday";
                            } else {
                                item.dateText = formatDate(lastWorkingDayIso);
                            }

                            group.children.add(item);

                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            } else {

                // No uptake data exists for last week, so it must be done.
                records = CyKitUptake.queryDailyData(Globals.weekAgoDate);
                // An empty result for Globals.weekAgoDate adds a "Must do" item for last week;
                // this branch has no try around the call.
                if (records.isEmpty()) {

                    group = new ExpandableGroup2();
                    group.title = "Overdue";
                    group.depth = 1;

                    // Add an activity item.
                    item = new ActivityItem();
                    item.type = 2;
                    item.guid = "";
                    item.title = "Data collection";
                    // Status text differs from the "Not done yet" used in the daily branch.
                    item.status = "Must do";
                    item.overdueFlag = 1;
                    item.dateText = "Last week";
                    group.children.add(item);

                }
            }
        }

        // Second today value, used for the kit checks below.
        final String todayIso = DateUtils.getNowIso();

        // A date parse failure skips the remaining sections.
        try {

            // Same derivation of yesterday as in the uptake part.
            String yesterdayIso = DateUtils.formatIso(DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(todayIso, -1))));

            // Recomputed because the uptake part may have moved it back two days.
            lastWorkingDayIso = CalendarEvents.lastWorkingDay(todayIso);

            // Fresh comparison, independent of the uptake part's result.
            isYesterday = yesterdayIso.equalsIgnoreCase(lastWorkingDayIso);

            // Daily activities not done on the last working day, skipped on a Monday when that
            // was yesterday.
            if (!(isYesterday && DateUtils.getDayNameOf("", false).equalsIgnoreCase("Mo"))) {

                // Daily forms (KitFreqId 4, TypeId 1 or 200, not confidential) with no status row,
                // Rec_Status other than 5, whose first ten characters equal the last working day's
                // date.
                query = "SELECT QuestionnaireGuid, ShortDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, KitQuestionnaires.NoOfWeeksKeptOnPDA AS NoOfDaysToKeepOnPDA, TypeId " +
                        "FROM KitQuestionnaires " +
                        "WHERE KitFreqId = 4 " +
                        "AND TypeId IN (1, 200) " +
                        "AND QuestionnaireGuid NOT IN (SELECT DISTINCT QuestionnaireGuid FROM Lnk_KitActivityStatus WHERE SUBSTR(AssignedDateTime, 0, 11) = '" + lastWorkingDayIso.substring(0, 10) + "' AND Rec_Status <> 5) " +
                        "AND (KitQuestionnaires.confidential = 'false' OR KitQuestionnaires.confidential IS NULL) " +
                        "ORDER BY ZOrder";
                records = Globals.database.query(query);
                if (!records.isEmpty()) {

                    // Created here only when the uptake part added nothing.
                    if (group == null) {
                        group = new ExpandableGroup2();
                        group.title = "Overdue";
                        group.depth = 1;
                    }

                    // Add each questionnaire as a record.
                    for (Row record : records) {

                        // Add an activity item.
                        item = new ActivityItem();
                        item.type = 3;
                        // Random guid per reload, as in the today list.
                        item.guid = String.valueOf(UUID.randomUUID());
                        item.title = "Form: " + record.getValue("ShortDescription");
                        item.status = "Not done yet";
                        // Same date text rule as the uptake item.
                        if (isYesterday) {
                            item.dateText = "Yesterday";
                        } else {
                            item.dateText = formatDate(lastWorkingDayIso);
                        }
                        // Status 1 marks a form not yet started.
                        item.activityStatusId = 1;
                        item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                        item.shortDescription = record.getValue("ShortDescription");
                        try {
                            // Apart from SignoffOption, these parses have no null or blank
                            // check. A null TypeId or StyleId throws, and the catch
                            // leaves every field after it unset, so the order of these lines
                            // decides which fields survive.
                            item.questionnaireType = Integer.parseInt(record.getValue("TypeId"));
                            String signoff = record.getValue("SignoffOption");
                            if (signoff != null && signoff.length() > 0) item.signoffOption = Integer.parseInt(signoff);
                            item.styleId = Integer.parseInt(record.getValue("StyleId"));
                            item.keepDays = Integer.parseInt(record.getValue("NoOfDaysToKeepOnPDA")) * 7;
                            item.flavourSignoffOption = Integer.parseInt(record.getValue("FlavourSignoffOption"));
                        } catch (Exception ignored) {
                        }
                        // Sorts by the missed day.
                        item.sortDate = lastWorkingDayIso;
                        // Every kit item in this method carries overdueFlag 1.
                        item.overdueFlag = 1;
                        group.children.add(item);

                    }
                }
            }

            // Weekly Activities (KitFreqId=5), not done yet last week.

            // Num of week.
            int weekOfYear = DateUtils.getWeekOfYear(new Date());

            // Runs every day of the week, unlike the Friday-only weekly check in
            // addTodayActivities; the subquery matches status rows by strftime %W week number.
            query = "SELECT QuestionnaireGuid, ShortDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, KitQuestionnaires.NoOfWeeksKeptOnPDA AS NoOfDaysToKeepOnPDA, TypeId " +
                    "FROM KitQuestionnaires " +
                    "WHERE KitFreqId = 5 " +
                    "AND TypeId IN (1, 200) " +
                    "AND QuestionnaireGuid NOT IN (SELECT DISTINCT QuestionnaireGuid FROM Lnk_KitActivityStatus WHERE CAST(strftime('%W', SUBSTR(AssignedDateTime, 0, 11)) AS INT) = " + (((weekOfYear - 1) == 0) ? 52 : weekOfYear - 2) + " AND Rec_Status <> 5) " +
                    "ORDER BY ZOrder";
            // Empty means every weekly form has a matching row.
            records = Globals.database.query(query);

            if (!records.isEmpty()) {

                // Created here only when nothing earlier was overdue.
                if (group == null) {
                    group = new ExpandableGroup2();
                    group.title = "Overdue";
                    group.depth = 1;
                }

                // Add each questionnaire as a record.
                for (Row record : records) {

                    // Add an activity item.
                    item = new ActivityItem();
                    item.type = 3;
                    item.guid = String.valueOf(UUID.randomUUID());
                    item.title = "Form: " + record.getValue("ShortDescription");
                    item.status = "Not done yet";
                    // Fixed text instead of a date.
                    item.dateText = "Last week";
                    item.activityStatusId = 1;
                    item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                    item.shortDescription = record.getValue("ShortDescription");
                    try {
                        item.questionnaireType = Integer.parseInt(record.getValue("TypeId"));
                        String signoff = record.getValue("SignoffOption");
                        if (signoff != null && signoff.length() > 0) item.signoffOption = Integer.parseInt(signoff);
                        item.styleId = Integer.parseInt(record.getValue("StyleId"));
                        item.keepDays = Integer.parseInt(record.getValue("NoOfDaysToKeepOnPDA")) * 7;
                        item.flavourSignoffOption = Integer.parseInt(record.getValue("FlavourSignoffOption"));
                    } catch (Exception ignored) {
                    }
                    // Sorts a week before the start of the current week.
                    item.sortDate = DateUtils.addDaysFormatted(DateUtils.getWeekStartString(), -7);
                    item.overdueFlag = 1;
                    group.children.add(item);

                }
            }

            // Monthly Activities

            int monthOfYear;
            // Holds the SQL condition for the previous month, built below.
            String monthQuery;

            // Determine if the previous month's activities need to be done.
            // So get the current month.
            Calendar cal = Calendar.getInstance();
            // Zero-based current month, which equals the previous month's one-based number: in May
            // MONTH is 4, the number of April; in January it is 0, replaced by 12 below.
            monthOfYear = cal.get(Calendar.MONTH);

            // Go back one month.
            cal.add(Calendar.MONTH, -1);
            // After stepping back one month the day is set to that month's last day, keeping the
            // time of day; stepping back from the 31st of March first lands in February because
            // add clamps the day, and this line then picks February's last day.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Compares the month part of AssignedDateTime with the previous month's number.
            monthQuery = "CAST(strftime('%m', SUBSTR(AssignedDateTime, 0, 11)) AS INT) = '" + ((monthOfYear == 0) ? 12 : monthOfYear) + "'";

            // Monthly forms (KitFreqId 6, TypeId 1 or 200) with no status row, Rec_Status other
            // than 5, in the previous month.
            query = "SELECT QuestionnaireGuid, ShortDescription, SignoffOption, FlavourSignoffOption, KitQuestionnaires.StyleId, KitQuestionnaires.NoOfWeeksKeptOnPDA AS NoOfDaysToKeepOnPDA, TypeId " +
                    "FROM KitQuestionnaires " +
                    "WHERE KitFreqId = 6 " +
                    "AND TypeId IN (1, 200) " +
                    "AND QuestionnaireGuid NOT IN (SELECT DISTINCT QuestionnaireGuid FROM Lnk_KitActivityStatus WHERE " + monthQuery + " AND Rec_Status <> 5) " +
                    "ORDER BY ZOrder";
            records = Globals.database.query(query);
            if (!records.isEmpty()) {

                // Created here only when no earlier section was overdue.
                if (group == null) {
                    group = new ExpandableGroup2();
                    group.title = "Overdue";
                    group.depth = 1;
                }

                // Add each questionnaire as a record.
                for (Row record : records) {

                    // Add an activity item.
                    item = new ActivityItem();
                    item.type = 3;
                    item.guid = String.valueOf(UUID.randomUUID());
                    item.title = "Form: " + record.getValue("ShortDescription");
                    item.status = "Not done yet";
                    // Shows the previous month's name, taken from the adjusted calendar.
                    item.dateText = DateUtils.getMonthName(cal.getTime());
                    item.activityStatusId = 1;
                    item.questionnaireGuid = record.getValue("QuestionnaireGuid");
                    item.shortDescription = record.getValue("ShortDescription");
                    try {
                        item.questionnaireType = Integer.parseInt(record.getValue("TypeId"));
                        String signoff = record.getValue("SignoffOption");
                        if (signoff != null && signoff.length() > 0) item.signoffOption = Integer.parseInt(signoff);
                        item.styleId = Integer.parseInt(record.getValue("StyleId"));
                        item.keepDays = Integer.parseInt(record.getValue("NoOfDaysToKeepOnPDA")) * 7;
                        item.flavourSignoffOption = Integer.parseInt(record.getValue("FlavourSignoffOption"));
                    } catch (Exception ignored) {
                    }
                    // Sorts by the last day of the previous month.
                    item.sortDate = DateUtils.formatIso(cal.getTime());
                    item.overdueFlag = 1;
                    group.children.add(item);
                }
            }

        } catch (ParseException ignored) {
        }

        // Add group, if we have any children.
        if (group != null) {
            // Appended once, after every section has had the chance to add items.
            groups.add(group);
            // The only place hasGroups becomes true; an Overdue group holding just the uptake item
            // also counts.
            hasGroups = true;
        }

    }

    // Add stock transfers.
    private void addStockTransfers() {

        // Any failure, including an unparsable StatusId, drops the whole group because groups.add
        // is inside this try.
        try {

            // Find stock transfers into this location.
            String query = "SELECT StockTransferGuid, LocationInId, LocationInAddress, LocationOutId, LocationOutAddress, Note, StatusId FROM StockTransfers WHERE StatusId IN (3, 4) AND LocationInGuid = '" + Globals.currentLocationGuid + "'";
            // Transfers into this location with StatusId 3 or 4; this method runs whatever the
            // feature flags say.
            ArrayList<Row> records = Globals.database.query(query);
            if (!records.isEmpty()) {

                // Created only when rows exist.
                ExpandableGroup2 group = new ExpandableGroup2();
                group.title = "Stock Transfers";

                ActivityItem item;
                for (Row record : records) {

                    item = new ActivityItem();
                    // Type 6 marks stock transfer items.
                    item.type = 6;
                    // Random guid; the transfer's own id is kept in stockTransferGuid below.
                    item.guid = String.valueOf(UUID.randomUUID());
                    // Title names the sending location's address.
                    item.title = "From: " + record.getValue("LocationOutAddress");
                    // Date text and sortDate use today, whatever the transfer's own date.
                    item.dateText = "Today";
                    item.status = "Not done yet";
                    item.activityStatusId = 1;
                    item.stockTransferGuid = record.getValue("StockTransferGuid");
                    item.locationInId = record.getValue("LocationInId");
                    item.locationInAddress = record.getValue("LocationInAddress");
                    item.locationOutId = record.getValue("LocationOutId");
                    item.locationOutAddress = record.getValue("LocationOutAddress");
                    item.transferNote = record.getValue("Note");
                    // Unguarded parse of the status, which the query limits to 3 or 4.
                    item.statusId = Integer.parseInt(record.getValue("StatusId"));
                    item.sortDate = DateUtils.getNowIso();
                    group.children.add(item);

                }

                // Appended after the loop, so a failure in any row loses every row.
                groups.add(group);

            }
        } catch (Exception ignored) {
        }
    }

    // Formats a date as a time when it is today, otherwise as month and day.
    private String formatDate(String value) {
        // Reference point for the same-day test.
        String sNow = DateUtils.getNowIso();
        // Default pattern for other days, such as "Mar 7", using the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d");
        try {
            Date date;
            boolean isToday;
            // A value on today's date switches to a time pattern.
            if (DateUtils.isSameDayOf(sNow, value)) {
                // "h:mm aa" gives text such as "9:05 AM", lowercased below to "9:05 am".
                simpleDateFormat = new SimpleDateFormat("h:mm aa");
                isToday = true;
            } else {
                isToday = false;
            }
            // Parsing happens after the pattern is chosen; if value does not parse, the catch
            // prints the trace and the original string is returned unchanged.
            date = DateUtils.parseDate(value);
            value = simpleDateFormat.format(date);
            // Only the time form is lowercased; month names keep their case.
            if (isToday) value = value.toLowerCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Rebuilds groups from scratch; they are appended in call order, so messages, transfers,
     * today, in progress, overdue and done appear in that sequence, each only if it found
     * something.
     */
    private void reloadActivities() {

        // If any exist, clear them.
        if (groups != null) {
            // The old list is emptied and replaced by a new object, so the adapter must be given
            // the new reference, which onActivityResult does.
            groups.clear();
            groups = null;
        }
        // Every add method appends to this list.
        groups = new ArrayList();

        // Runs once per reload, before any add method.
        Globals.validateDataCollection();

        // ----------------------------------------------------------------------------------------------------------------------------------------------
        // Add unread messages.
        if (Globals.isMessagesEnabled) addUnreadMessages();

        // ----------------------------------------------------------------------------------------------------------------------------------------------
        // Add stock transfers, that exist.
        addStockTransfers();

        // ----------------------------------------------------------------------------------------------------------------------------------------------
        // Add scheduled activities today.
        addTodayActivities();

        // ----------------------------------------------------------------------------------------------------------------------------------------------
        // Add in progress activities.
        addInProgressActivities();

        // ----------------------------------------------------------------------------------------------------------------------------------------------
        // Add overdue activities. Assigned prior to today, and not done yet.
        addOverdueActivities();

        // ----------------------------------------------------------------------------------------------------------------------------------------------
        // Add done activities.
        addDoneActivities();

    }

    // Called when returning, force reload.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs for every returning child screen, whatever the request code.
        super.onActivityResult(requestCode, resultCode, intent);

        // Set current activity.
        Globals.currentActivity2 = this;
        // Same module id as in onCreate.
        Globals.checkInModuleUsage(100);

        // Force exit on result 999.
        if (resultCode == 999) {
            // Forwards 999 to the caller and closes without reloading.
            activity.setResult(999);
            activity.finish();
        } else {

            // Reload activities.
            reloadActivities();

            // Display any groups, with children.
            if (groups != null) {

                // The new list from reloadActivities is assigned before notifyDataSetChanged so
                // the refresh reads it; when no adapter exists, the reloaded data is not shown.
                if (adapter != null) {
                    adapter.groups = groups;
                    adapter.notifyDataSetChanged();
                }

            }

        }
    }

    // Called on create.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cykit_layout_activity_main);

        // Set before reloadActivities and the adapter that use it.
        activity = this;

        // Same module id as in onActivityResult.
        Globals.checkInModuleUsage(100);

        expandableList = (ExpandableListView) findViewById(R.id.expandableListView);
        // Reset before the load so only this load's overdue step can set it.
        hasGroups = false;

        // Load recent activities into groups.
        reloadActivities();

        // Does the list have records and display?
        if (groups != null) {
            // With no groups no adapter is made and the list stays empty.
            if (groups.size() > 0) {
                // Built from the first load's list; later reloads reassign adapter.groups.
                adapter = new ExpandableMenuAdapter(activity, groups);
                expandableList.setAdapter(adapter);
                // Expands every group, matching the initial value of expanded and the collapse
                // title in the menu.
                for (int i = 0; i < groups.size(); i++) {
                    expandableList.expandGroup(i);
                }
            }
        }

        // Set current activity.
        Globals.currentActivity2 = this;

        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with a bundle; a missing key reads as false.
        final boolean calledFromKitMain = getIntent().getExtras().getBoolean("CalledFromKitMain");

        // Called from kit main with nothing overdue, close.
        if (calledFromKitMain) {
            // After the list is built, a launch from kit main with nothing overdue closes straight
            // away.
            if (!hasGroups) {
                finish();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the one onOptionsItemSelected handles; it starts as collapse because all
        // groups start expanded.
        menu.add(0, 3, 0, R.string.collapse_all).setIcon(R.drawable.ic_minimize_white_24dp);
        return super.onCreateOptionsMenu(menu);
    }

    // User selected menu option to show / hide the group list.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 3:

                // The direction comes from the current title text compared with "Expand", ignoring
                // case, so the expand_all string must read that way for the next tap to expand
                // again.
                if (item.getTitle().toString().equalsIgnoreCase("Expand")) {
                    expanded = true;
                    item.setTitle(R.string.collapse_all);
                    item.setIcon(R.drawable.ic_minimize_white_24dp);
                } else {
                    expanded = false;
                    item.setTitle(R.string.expand_all);
                    item.setIcon(R.drawable.ic_maximize_white_24dp);
                }

                // Expand, or collapse.
                if (groups != null) {
                    // Applies the new state to every group by position.
                    for (int i = 0; i < groups.size(); i++) {
                        if (expanded) {
                            expandableList.expandGroup(i);
                        } else {
                            expandableList.collapseGroup(i);
                        }
                    }
                }
                break;
        }

        // The base class still sees every item, including id 3.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Pass the exit result back to the caller, and close.
            if (Globals.pendingCount == 999) {
                // A pending count of 999 is forwarded as the result code, matching the 999
                // handling in onActivityResult.
                activity.setResult(999);
            }

            // Closes with or without a result code.
            finish();
            // Returning true consumes the back key, so the default back handling does not run as
            // well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
