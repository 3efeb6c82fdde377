/*
 * Maps one row of the Actions table to public string fields and writes it back through
 * GlobalDataStore.database using SQL built by hand. load() picks one of several SELECT statements
 * from the GlobalDataStore flags isDebug, blockLoaded, hasFreeMeals and packageTypeId. It copies
 * the first returned row into the fields, counts linked images and sets
 * GlobalDataStore.currentAssetGuid as a side effect. save() issues an UPDATE when actionGuid is
 * non-empty and otherwise an INSERT under a fresh UUID, stamping user name, guid and time from
 * GlobalDataStore. Whatever the public fields hold when save() runs is what gets written.
 */
package com.zalvevel.common;

import java.util.ArrayList;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

/**
 * Holds one action. A new instance has empty strings everywhere except dueByDate, which holds the
 * current time, and recStatus, which is "3".
 */
public class ActionRecord {

    public String assetGuid = "";
    public String actionGuid = "";
    public String actionTypeGuid = "";
    public String actionType = "";
    public String statusId = "";
    public String priorityId = "";
    /**
     * Filled with DateUtils.getNowIso() on clear and written back unchanged by both save paths.
     */
    public String dueByDate = "";
    public String notes = "";
    public String actionTaken = "";
    public String whoNotified = "";
    /**
     * Read by load() from a column named "jobId" and never written by save().
     */
    public String jobId = "";
    /**
     * Never set by load() and written only by the INSERT path, so an object reused for a new
     * action keeps whatever value it had.
     */
    public String packageLocationGuid = "";
    /**
     * After a load() whose AssetGuid is non-null, this holds the asset guid rather than
     * Actions.QuestionGuid.
     */
    public String questionGuid = "";
    public String longQuestion = "";
    public String shortQuestion = "";
    public String assetRepairTypeGuid = "";
    public String locationGuid = "";
    /**
     * Holds "3" after clearData() or an insert, and otherwise the stored Rec_Status from load().
     * The UPDATE path changes only this field, never the column, from it.
     */
    private String recStatus;

    /**
     * Raised by load() when LinkImages has rows for the action; only clearData() lowers it.
     */
    public boolean hasImages = false;
    /**
     * Both load() and save() clear it; nothing in this class sets it true.
     */
    public boolean dirty = false;


    public ActionRecord() {
        clearData();
    }


    /**
     * Resets only the fields below. jobId, packageLocationGuid, questionGuid, locationGuid,
     * whoNotified, longQuestion and shortQuestion keep earlier values until load() overwrites
     * them, and load() never overwrites packageLocationGuid.
     */
    private void clearData() {
        Logger.log("Action ClearData ");
        assetGuid = "";
        actionGuid = "";
        actionTypeGuid = "";
        assetRepairTypeGuid = "";
        actionType = "";
        statusId = "";
        priorityId = "";
        dueByDate = DateUtils
                .getNowIso();
        notes = "";
        actionTaken = "";
        // Same value the INSERT path stores, and one the UPDATE path leaves unchanged in the
        // field.
        recStatus = "3";
        hasImages = false;
        dirty = false;
    }


    /**
     * Returns true only when the Actions query yields a row. The image check and the assignments
     * of actionGuid and dirty run either way, so after a miss actionGuid still holds the argument
     * and a following save() takes the UPDATE path. includeRepairType controls only whether
     * AssetRepairTypeGuid is copied.
     */
    public Boolean load(String actionGuid, Boolean includeRepairType) {
        Logger.log("Action Load " + actionGuid + " / " + GlobalDataStore.isDebug + " / " + GlobalDataStore.blockLoaded);
        Boolean found = false;

        // Clearing first means a miss leaves defaults rather than the previous action's status,
        // notes and dates.
        clearData();

        String sql,
                table;

        //Debug add in descriptions
        if (GlobalDataStore.isDebug) {
            // When the action has an asset, both text columns show Assets.Description. Otherwise,
            // with hasFreeMeals, they show the KitQuestions text. The CASE has no ELSE, so when
            // neither branch applies it yields NULL.
            sql = "SELECT " +
                    "Actions.ActionTypeGuid, Ref_ActionType.Name AS Type, Actions.LocationGuid, " +
                    "Actions.AssetGuid, Actions.JobId, Actions.StatusId, Actions.PriorityId, " +
                    "Actions.DueByDate, Actions.QuestionGuid, Actions.WhoNotified, Actions.AssetRepairTypeGuid, " +
                    "Actions.Notes, Actions.ActionTaken, Actions.Rec_Status, " +
                    "CASE " +
                    "WHEN Actions.AssetGuid IS NOT NULL " +
                    "THEN Assets.Description " +
                    (GlobalDataStore.hasFreeMeals ? "WHEN Actions.SetGuid IS NOT NULL " +
                            "THEN KitQuestions.LongQuestion " : " ") +
                    "END AS LongQuestion , " +
                    "CASE " +
                    "WHEN Actions.AssetGuid IS NOT NULL " +
                    "THEN Assets.Description " +
                    (GlobalDataStore.hasFreeMeals ? "WHEN Actions.SetGuid IS NOT NULL " +
                            "THEN KitQuestions.LongQuestion " : " ") +
                    "END AS ShortQuestion   " +
                    "FROM Actions " +
                    "INNER JOIN Ref_ActionType ON Ref_ActionType.ActionTypeGuid = Actions.ActionTypeGuid " +
                    "LEFT OUTER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
                    (GlobalDataStore.hasFreeMeals ? "LEFT OUTER JOIN KitQuestions ON " +
                            "KitQuestions.QuestionGuid = Actions.QuestionGuid " : " ") +
                    "WHERE ActionGuid = '" + CommonUtils.escapeSql(actionGuid) + "'";
            // blockLoaded replaces the debug query just built with one that also joins
            // SurveyQuestions and falls back to its LongQuestion.
            if (GlobalDataStore.blockLoaded) {
                table = "SurveyQuestions";
                // The join column comes from the table name: drop the last character and append
                // Guid, so "SurveyQuestions" becomes SurveyQuestions.SurveyQuestionGuid.
                sql = "SELECT " +
                        "Actions.ActionTypeGuid, Ref_ActionType.Name AS Type, Actions.LocationGuid, " +
                        "Actions.AssetGuid, Actions.JobId, Actions.StatusId, Actions.PriorityId, " +
                        "Actions.DueByDate, Actions.QuestionGuid, Actions.WhoNotified, Actions.AssetRepairTypeGuid, " +
                        "Actions.Notes, Actions.ActionTaken, Actions.Rec_Status, " +
                        "CASE " +
                        "WHEN Actions.AssetGuid IS NOT NULL " +
                        "THEN Assets.Description " +
                        (GlobalDataStore.hasFreeMeals ? "WHEN Actions.SetGuid IS NOT NULL " +
                                "THEN KitQuestions.LongQuestion " : " ") +
                        "ELSE " + table + ".LongQuestion " +
                        "END AS LongQuestion , " +
                        "CASE " +
                        "WHEN Actions.AssetGuid IS NOT NULL " +
                        "THEN Assets.Description " +
                        (!GlobalDataStore.hasFreeMeals ? " " : "WHEN Actions.SetGuid IS NOT " +
                                "NULL THEN KitQuestions.LongQuestion ") +
                        "ELSE " + table + ".LongQuestion " +
                        "END AS ShortQuestion   " +
                        "FROM Actions " +
                        "INNER JOIN Ref_ActionType ON Ref_ActionType.ActionTypeGuid = Actions.ActionTypeGuid " +
                        "LEFT OUTER JOIN " + table + " ON " + table + "." + table.substring(0,
                            table.length() - 1) + "Guid = Actions.QuestionGuid " +
                        "LEFT OUTER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
                        (!GlobalDataStore.hasFreeMeals ? " " : "LEFT OUTER JOIN KitQuestions " +
                                "ON KitQuestions.QuestionGuid = Actions.QuestionGuid ") +
                        "WHERE ActionGuid = '" + CommonUtils.escapeSql(actionGuid) + "'";
            }

        } else {
            // With hasFreeMeals, both text columns prefer KitQuestions when Actions.SetGuid is set
            // and fall back to SurveyQuestions. Without it, KitQuestions is not joined and only
            // ShortQuestion is selected, taken from SurveyQuestions.LongQuestion.
            if (GlobalDataStore.blockLoaded) {
                table = "SurveyQuestions";
                sql = "SELECT " +
                        "Actions.ActionTypeGuid, Ref_ActionType.Name AS Type, Actions.LocationGuid, " +
                        "Actions.AssetGuid, Actions.JobId, Actions.StatusId, Actions.PriorityId, " +
                        "Actions.DueByDate, Actions.QuestionGuid, Actions.WhoNotified, " +
                        "Actions.Notes, Actions.ActionTaken, Actions.Rec_Status" +
                        (GlobalDataStore.hasFreeMeals ? ", " +
                                "CASE WHEN Actions.SetGuid IS NOT NULL THEN KitQuestions.LongQuestion " +
                                "ELSE " + table + ".LongQuestion END AS LongQuestion " +
                                ", " +
                                "CASE " +
                                "WHEN Actions.SetGuid IS NOT NULL " +
                                "THEN KitQuestions.LongQuestion " +
                                "ELSE " + table + ".LongQuestion " +
                                "END AS ShortQuestion " : ", " + table + ".LongQuestion  " +
                                "AS ShortQuestion ") +
                        " FROM Actions " +
                        "INNER JOIN Ref_ActionType ON Ref_ActionType.ActionTypeGuid = Actions.ActionTypeGuid " +
                        "LEFT OUTER JOIN " + table + " ON " + table + "." + table.substring(0,
                            table.length() - 1) + "Guid = Actions.QuestionGuid " +
                        (!GlobalDataStore.hasFreeMeals ? " " :
                                "LEFT OUTER JOIN KitQuestions ON KitQuestions.QuestionGuid = " +
                                        "Actions.QuestionGuid ") +
                        "WHERE ActionGuid = '" + CommonUtils.escapeSql(actionGuid) + "'";

            } else {
                // KitQuestions is joined only with hasFreeMeals, and then it supplies both texts.
                // Otherwise ShortQuestion is an empty literal and no LongQuestion column is
                // selected.
                table = "KitQuestions";
                sql = "SELECT " +
                        "Actions.ActionTypeGuid, Ref_ActionType.Name AS Type, Actions.LocationGuid, " +
                        "Actions.AssetGuid, Actions.JobId, Actions.StatusId, Actions.PriorityId, " +
                        "Actions.DueByDate, Actions.QuestionGuid, Actions.WhoNotified, " +
                        "Actions.Notes, Actions.ActionTaken, Actions.Rec_Status" +
                        (GlobalDataStore.hasFreeMeals ? ", " + table + "." +
                                "LongQuestion , " + table + ".LongQuestion AS ShortQuestion " : ", " +
                                "'' AS ShortQuestion ") +
                        " FROM Actions " +
                        "INNER JOIN Ref_ActionType ON Ref_ActionType.ActionTypeGuid = Actions.ActionTypeGuid " +
                        (!GlobalDataStore.hasFreeMeals ? " " :
                                "LEFT OUTER JOIN " + table + " " +
                                        "ON " + table + ".QuestionGuid = Actions.QuestionGuid ") +
                        "WHERE ActionGuid = '" + CommonUtils.escapeSql(actionGuid) + "'";
            }
        }

        // When packageTypeId is 15 this query replaces every query built above. Its joins through
        // CLResults and SurveyQuestions are INNER, so if either row is missing nothing comes back
        // and load() returns false.
        if (GlobalDataStore.packageTypeId == 15) {
            sql = "SELECT " +
                    "Actions.ActionTypeGuid, Ref_ActionType.Name AS Type, Actions.LocationGuid, " +
                    "Actions.AssetGuid, Actions.JobId, Actions.StatusId, Actions.PriorityId, " +
                    "Actions.DueByDate, Actions.QuestionGuid, Actions.WhoNotified, " +
                    "Actions.Notes, Actions.ActionTaken, Actions.Rec_Status, " +
                    "SurveyQuestions.LongQuestion, " +
                    "SurveyQuestions.LongQuestion AS ShortQuestion " +
                    "FROM Actions " +
                    "INNER JOIN CLResults ON CLResults.CLResultGuid = Actions.QuestionGuid " +
                    "INNER JOIN Ref_ActionType " +
                    "ON Ref_ActionType.ActionTypeGuid = Actions.ActionTypeGuid " +
                    "INNER JOIN SurveyQuestions " +
                    "ON SurveyQuestions.SurveyQuestionGuid = CLResults.SurveyQuestionGuid " +
                    "WHERE ActionGuid = '" + CommonUtils.escapeSql(actionGuid) + "'";
        }

        // Only the first returned row is used.
        ArrayList<Row> al = GlobalDataStore.database
                .query(sql);

        if (!al.isEmpty()) {
            Row r = al.get(0);
            // Taken from the argument because the guid itself is not in any select list.
            this.actionGuid = actionGuid;
            this.actionTypeGuid = r.getValue("ActionTypeGuid");
            this.actionType = r.getValue("Type");
            this.dueByDate = r.getValue("DueByDate");
            this.notes = r.getValue("Notes");
            this.actionTaken = r.getValue("ActionTaken");
            this.statusId = r.getValue("StatusId");
            this.priorityId = r.getValue("PriorityId");
            this.questionGuid = r.getValue("QuestionGuid");
            this.recStatus = r.getValue("Rec_Status");
            this.longQuestion = r.getValue("LongQuestion");
            this.shortQuestion = r.getValue("ShortQuestion");
            this.locationGuid = r.getValue("LocationGuid");
            this.assetGuid = r.getValue("AssetGuid");
            this.whoNotified = r.getValue("WhoNotified");
            // When false, assetRepairTypeGuid stays "" from clearData(), and a later save() writes
            // that "" to AssetRepairTypeGuid.
            if (includeRepairType) {
                this.assetRepairTypeGuid = r.getValue("AssetRepairTypeGuid");
            }
            //Job Id
            this.jobId = r.getValue("jobId");
            // The shared currentAssetGuid is reset on every load that finds a row and replaced
            // just below only when the action has an asset, so it never carries over from an
            // earlier action. A miss leaves it untouched.
            GlobalDataStore.currentAssetGuid = "00000000-0000-0000-0000-000000000000";
            //Question guid used if no asset
            String s = this.assetGuid;
            // A null AssetGuid becomes "" because save() calls assetGuid.length(). Any non-null
            // value, even an empty one, replaces questionGuid and becomes currentAssetGuid.
            if (s == null) {
                this.assetGuid = "";
            } else {
                this.questionGuid = s;
                GlobalDataStore.currentAssetGuid = s;
            }
            found = true;
        }

        //Check if images
        sql = "SELECT COUNT(*) AS ImageCount FROM LinkImages WHERE ActionGuid = '" +
                CommonUtils.escapeSql(actionGuid) + "'";
        // The image count runs even when no action row matched.
        al = GlobalDataStore.database.query
                (sql);
        int imageCount = 0;
        if (!al.isEmpty()) {
            Row r = al.get(0);
            // A missing or non-numeric ImageCount leaves the count at 0, so hasImages stays false.
            try {
                imageCount = Integer.parseInt(r.getValue("ImageCount"));
            } catch (Exception e) {
                //Do nothing
            }
        }
        if (imageCount > 0) {
            this.hasImages = true;
        }

        // Repeated here so the guid and a clean flag are set even when no row matched.
        this.actionGuid = actionGuid;
        this.dirty = false;

        return found;
    }


    /**
     * Has no return value and does not check how many rows were affected. On either path, a
     * statusId that is not an integer throws NumberFormatException before any SQL is executed.
     */
    public void save() {

        String sql;
        Logger.log("Action Save ");
        //An existing action is updated, a new one inserted
        if (this.actionGuid.length() > 0) {

            //Update
            if (!this.recStatus.equalsIgnoreCase("3"))
                this.recStatus = "4";

            // The recStatus change just above touches only this object. The column is handled by
            // the CASE at the end of this statement, which turns a stored '-1' into '4' and keeps
            // any other value.
            sql = "UPDATE Actions SET ";

            sql += "Notes = '" + CommonUtils
                    .escapeSql(this.notes) + "', ";
            sql += "ActionTaken = '" + CommonUtils
                    .escapeSql(this.actionTaken) + "', ";
            sql += "DueByDate = '" + CommonUtils
                    .escapeSql(this.dueByDate) + "', ";
            sql += "StatusId = '" + CommonUtils
                    .escapeSql(this.statusId) + "', ";

            // Statuses 2, 3 and 4 add who notified, checked or closed the action and when; any
            // other value adds nothing. The stamp is rewritten on every save, so saving a status 4
            // action twice moves ClosedDate to the second save's time.
            switch (Integer
                    .parseInt(this.statusId)) {
                case 2:
                    // The acting user is the alternate user when pinChangeAllowed is set,
                    // otherwise userFullName and userGuid. Every stamp here and in the INSERT
                    // follows the same rule.
                    sql += "NotifiedByName = '" + CommonUtils.escapeSql(
                            GlobalDataStore
                                    .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                                    GlobalDataStore.userFullName) + "', ";
                    sql += "NotifiedByGuid = '" + (GlobalDataStore.pinChangeAllowed ?
                            GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                            + "', ";
                    sql += "NotifiedDate = '" + DateUtils
                            .getNowIso() + "', ";
                    break;
                case 3:
                    sql += "CheckedByName = '" + CommonUtils.escapeSql(
                            GlobalDataStore
                                    .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                                    GlobalDataStore.userFullName) + "', ";
                    sql += "CheckedByGuid = '" + (GlobalDataStore.pinChangeAllowed ?
                            GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                            + "', ";
                    sql += "CheckedDate = '" + DateUtils
                            .getNowIso() + "', ";
                    break;
                case 4:
                    sql += "ClosedByName = '" + CommonUtils.escapeSql(
                            GlobalDataStore
                                    .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                                    GlobalDataStore.userFullName) + "', ";
                    sql += "ClosedByGuid = '" + (GlobalDataStore.pinChangeAllowed ?
                            GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                            + "', ";
                    sql += "ClosedDate = '" + DateUtils
                            .getNowIso() + "', ";
                    break;
            }

            sql += "PriorityId = '" + CommonUtils
                    .escapeSql(this.priorityId) + "', ";
            sql += "ActionTypeGuid = '" + CommonUtils
                    .escapeSql(this.actionTypeGuid) + "', ";
            // Written on every update, so if load() ran with includeRepairType false, this
            // replaces the stored value with "".
            sql += "AssetRepairTypeGuid = '" + CommonUtils
                    .escapeSql(this.assetRepairTypeGuid) + "', ";
            sql += "WhoNotified = '" + CommonUtils
                    .escapeSql(this.whoNotified) + "', ";
            // This last assignment has no trailing comma, so anything added to SET must come
            // before it.
            sql += "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END ";
            sql += "WHERE ActionGuid = '" + CommonUtils.escapeSql(this.actionGuid) + "'";

        } else {
            //Insert
            int insertStatus = Integer.parseInt(this.statusId);
            // Once the guid is assigned, a second save() on the same object takes the UPDATE path.
            // The same guid is also used for Rec_Id below.
            this.actionGuid = UUID.randomUUID().toString();
            this.recStatus = "3";

            // Columns and values are built as two parallel strings. Each pair must be appended
            // together so their positions line up.
            String sqlFields = "";
            String sqlValues = "";

            sqlFields += "(ActionGuid, ";
            sqlValues += "VALUES ('" + this.actionGuid + "', ";

            sqlFields += "Rec_Id, ";
            sqlValues += "'" + this.actionGuid + "', ";

            // With an asset, QuestionGuid is written as the constant zero guid rather than
            // questionGuid, which load() would have overwritten with the asset guid.
            if (this.assetGuid.length() > 0) {
                sqlFields += "AssetGuid, ";
                sqlValues += "'" + CommonUtils.escapeSql(this.assetGuid) + "', ";

                sqlFields += "QuestionGuid, ";
                sqlValues += "'" + "00000000-0000-0000-0000-000000000000" + "', ";
            } else {
                sqlFields += "QuestionGuid, ";
                sqlValues += "'" + CommonUtils.escapeSql(this.questionGuid) + "', ";
            }

            sqlFields += "PackageGuid, ";
            sqlValues += "'" + CommonUtils.escapeSql(GlobalDataStore.packageGuid) + "', ";
            // PackageLocationGuid is written on every branch. SetGuid is added only when kit mode
            // is on and packageLocationOnly is off.
            if (!GlobalDataStore.kitModeEnabled) {
                sqlFields += "PackageLocationGuid, ";
                sqlValues += "'" + CommonUtils.escapeSql(this.packageLocationGuid) + "', ";
            } else {
                if (GlobalDataStore.packageLocationOnly) {
                    sqlFields += "PackageLocationGuid, ";
                    sqlValues += "'" + CommonUtils.escapeSql(this.packageLocationGuid) + "', ";
                } else {
                    sqlFields += "SetGuid, ";
                    sqlValues += "'" + CommonUtils.escapeSql(GlobalDataStore.setGuid) + "', ";
                    sqlFields += "PackageLocationGuid, ";
                    sqlValues += "'" + CommonUtils.escapeSql(this.packageLocationGuid) + "', ";
                }
            }
            sqlFields += "LocationGuid, ";
            sqlValues += "'" + CommonUtils.escapeSql(this.locationGuid) + "', ";

            sqlFields += "ActionTypeGuid, ";
            sqlValues += "'" + CommonUtils.escapeSql(this.actionTypeGuid) + "', ";

            sqlFields += "PriorityId, ";
            sqlValues += "'" + CommonUtils.escapeSql(this.priorityId) + "', ";

            sqlFields += "AssetRepairTypeGuid, ";
            sqlValues += "'" + CommonUtils.escapeSql(this.assetRepairTypeGuid) + "', ";

            sqlFields += "StatusId, ";
            sqlValues += "'" + CommonUtils.escapeSql(this.statusId) + "', ";


            // statusId is parsed before actionGuid is assigned; the empty string left by clearData
            // throws NumberFormatException there and leaves the record unsaved, so a retry still
            // inserts.
            switch (insertStatus) {
                // The same stamps as the UPDATE path; status values outside 2 to 4 add no columns.
                case 2:
                    sqlFields += "NotifiedByName, ";
                    sqlValues += "'" + CommonUtils.escapeSql(
                            GlobalDataStore
                                    .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                                    GlobalDataStore.userFullName) + "', ";
                    sqlFields += "NotifiedByGuid, ";
                    sqlValues += "'" + (GlobalDataStore.pinChangeAllowed ?
                            GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                            + "', ";
                    sqlFields += "NotifiedDate, ";
                    sqlValues += "'" + DateUtils
                            .getNowIso() + "', ";
                    break;
                case 3:
                    sqlFields += "CheckedByName, ";
                    sqlValues += "'" + CommonUtils.escapeSql(
                            GlobalDataStore
                                    .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                                    GlobalDataStore.userFullName) + "', ";
                    sqlFields += "CheckedByGuid, ";
                    sqlValues += "'" + (GlobalDataStore.pinChangeAllowed ?
                            GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                            + "', ";
                    sqlFields += "CheckedDate, ";
                    sqlValues += "'" + DateUtils
                            .getNowIso() + "', ";
                    break;
                case 4:
                    sqlFields += "ClosedByName, ";
                    sqlValues += "'" + CommonUtils.escapeSql(
                            GlobalDataStore
                                    .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                                    GlobalDataStore.userFullName) + "', ";
                    sqlFields += "ClosedByGuid, ";
                    sqlValues += "'" + (GlobalDataStore.pinChangeAllowed ?
                            GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                            + "', ";
                    sqlFields += "ClosedDate, ";
                    sqlValues += "'" + DateUtils
                            .getNowIso() + "', ";
                    break;
            }

            sqlFields += "DueByDate, ";
            sqlValues += "'" + CommonUtils.escapeSql(this.dueByDate) + "', ";

            sqlFields += "ActionTaken, ";
            sqlValues += "'" + CommonUtils
                    .escapeSql(this.actionTaken) + "', ";

            sqlFields += "Notes, ";
            sqlValues += "'" + CommonUtils
                    .escapeSql(this.notes) + "', ";

            sqlFields += "WhoNotified, ";
            sqlValues += "'" + CommonUtils
                    .escapeSql(this.whoNotified) + "', ";

            // CreatedDate and ModifiedOn each call getNowIso() separately, so the two values may
            // differ slightly.
            sqlFields += "CreatedDate, ";
            sqlValues += "'" + DateUtils
                    .getNowIso() + "', ";

            // UserGuid and CreatedByName follow the same pinChangeAllowed choice as the status
            // stamps.
            sqlFields += "UserGuid, ";
            sqlValues += "'" + (GlobalDataStore.pinChangeAllowed ?
                    GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                    + "', ";

            sqlFields += "CreatedByName, ";
            sqlValues += "'" + CommonUtils.escapeSql(
                    GlobalDataStore
                            .pinChangeAllowed ? GlobalDataStore.alternateUserFullName :
                            GlobalDataStore.userFullName) + "', ";

            sqlFields += "ModifiedOn, ";
            sqlValues += "'" + DateUtils
                    .getNowIso() + "', ";

            // The final pair closes both parentheses and carries no trailing comma.
            sqlFields += "Rec_Status) ";
            // Always "3" here, set a few lines above.
            sqlValues += "'" + this.recStatus + "') ";

            sql = "INSERT INTO Actions " +
                    sqlFields +
                    sqlValues;
        }

        // Runs whichever statement was built. dirty is cleared only if execute returns normally.
        GlobalDataStore.database.execute
                (sql);
        this.dirty = false;

    }


}
