/*
 * Maps one StaffTraining row, keyed by Rec_Id, onto public fields and writes it back. The
 * constructor gives the record a random UUID id and marks it new. load swaps in a given id and,
 * when a matching row exists, copies its columns and clears the new flag. save inserts while the
 * flag is set and otherwise updates by Rec_Id. Errors in either method are logged and swallowed.
 */
package app.staff;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

public class StaffTrainingRecord {
    public String recordId;
    public String staffGuid;
    public String courseTypeGuid;
    public String firstDateAttended;
    public String lastDateAttended;
    public String note;
    public int recStatus;

    private Boolean isNew  = false;
    /**
     * The query ends at "Rec_Id = ", so load appends the escaped id to complete it.
     */
    private String selectSql = "SELECT StaffGuid, Rec_Status, CourseTypeGuid, FirstDateAttended, LastDateAttended, Grade, Note, TrainingSessionGuid, StaffTrainingGuid, StatusID FROM StaffTraining WHERE Rec_Id = ";

    public StaffTrainingRecord(){
        recordId    = "";
        recStatus   = -1;
        staffGuid   = "";
        courseTypeGuid = "";
        firstDateAttended = "";
        lastDateAttended  = "";
        note        = "";

        // A freshly constructed record is new until load() finds a stored row
        this.recordId = UUID.randomUUID().toString();
        isNew = true;
        this.recStatus = 3;
    }

    @SuppressWarnings("unchecked")
    public void load(String pId) {
        // The id is replaced before querying, so if no row matches, the record keeps this id and
        // stays new, and save will insert under it.
        this.recordId = pId;

        try {
            String strSQL = this.selectSql;
            strSQL += DatabaseUtils.sqlEscapeString(this.recordId);
            ArrayList lDataSet = GlobalDataStore.database.select(strSQL);

            if (!lDataSet.isEmpty()) {
                // The flag is cleared before parsing, so if parseInt throws on a null or
                // non-numeric status, the record counts as stored while later fields keep their
                // old values.
                this.isNew = false;
                Row row = (Row) lDataSet.get(0);
                this.recStatus = Integer.parseInt(row.getValue("Rec_Status"));
                this.staffGuid = row.getValue("StaffGuid");
                this.courseTypeGuid = row.getValue("CourseTypeGuid");
                this.firstDateAttended = row.getValue("FirstDateAttended");
                // Null columns become "", which keeps later string use free of nulls.
                this.firstDateAttended = (this.firstDateAttended == null) ? "" : this.firstDateAttended;

                this.lastDateAttended  = row.getValue("LastDateAttended");
                this.lastDateAttended  = (this.lastDateAttended == null) ? "" : this.lastDateAttended;

                this.note = row.getValue("Note");
                this.note = (this.note == null) ? "" : this.note;
            }
        } catch(Exception e) {
            Log.v("QualityApp", "Load Course - " + e.getMessage());
        }
    }

    public void save() {
        ContentValues cv = new ContentValues();
        String strSQL = "";

        try {
            cv.put("StaffGuid", this.staffGuid);
            cv.put("CourseTypeGuid", this.courseTypeGuid);
            cv.put("FirstDateAttended", this.firstDateAttended);
            cv.put("LastDateAttended", this.lastDateAttended);
            cv.put("Note", this.note);

            if (this.isNew) {
                String uid = UUID.randomUUID().toString();
                // The insert stores a second, separate UUID alongside Rec_Id, and always writes
                // status 3 whatever recStatus holds.
                cv.put("StaffTrainingGuid", uid);
                cv.put("StatusID", "0");
                cv.put("Rec_Id", this.recordId);
                cv.put("Rec_Status", "3");
                cv.put("ModifiedOn", DateUtils.getNowIso());
                GlobalDataStore.database.database.insertOrThrow("StaffTraining", null, cv);
                // Clearing the flag makes a repeated save update this row rather than insert a
                // second one.
                this.isNew = false;
                GlobalDataStore.debugEnabled =true;
            } else {
                cv.put("DataDirty", "1");
                GlobalDataStore.database.database.update("StaffTraining", cv, "Rec_Id = ?", new String[]{this.recordId});

                try {
                    strSQL = "UPDATE StaffTraining SET Rec_Status = ";
                    // Only a status of -1 becomes 4; any other value is written back unchanged.
                    strSQL += "CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END ";
                    strSQL += "WHERE Rec_Id = " + DatabaseUtils.sqlEscapeString(this.recordId);
                    GlobalDataStore.database.execSql(strSQL);
                }catch(Exception e) {}
                GlobalDataStore.debugEnabled =true;
            }
        } catch (Exception e) {
            Log.v("QualityApp", "Save Course - " + e.getMessage());
        }
    }

}
