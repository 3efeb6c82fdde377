/*
 * Holds the state of one attendance entry as public fields, plus two lazily loaded phrase lists
 * read from the Phrases table. The no-argument constructor stamps updatedOn with the current time
 * and sets mode to 1; the copy constructor duplicates most fields from another instance. guid must
 * be set before getPhrases500 or getPhrases540 is first called, because each builds its lookup
 * from it.
 */
package app.util2;

import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

public class AttendanceState {

    public int     index    = 0;
    public boolean isActive = false;
    public boolean isLocked = false;
    public String   text     = "";
    public String   updatedOn     = "";
    public String   value    = "";
    public String   width    = "";
    public View     view     = null;

    /**
     * Phrase texts for categories 500 and 540; the no-argument constructor creates both empty and
     * their getters fill them.
     */
    public ArrayList phrases500 = null;
    public ArrayList phrases540 = null;

    public double   ratio     = 0;
    public double   scale     = 0;

    public boolean isDirty = false;
    public boolean isEnabled = false;
    public boolean isVisible = false;
    public boolean isSelected = false;

    public int      count      = 0;
    public int      total     = 0;
    public String   comment     = "";
    public String   spareGuid     = "";

    public String   header     = "";
    public String   footer     = "";
    public String   category   = "";
    public String   detail     = "";
    public String   formatName = "";
    public String   groupName  = "";
    public String   guid       = "";
    public String   title      = "";
    public String   note       = "";
    public String   extra       = "";
    public String   description       = "";

    public int      limit      = 0;
    public int      maximum     = 0;
    public int      minimum     = 0;
    public int      mode    = 0;
    public int      offset    = 0;
    public int      status    = 0;

    public AttendanceState() {
        updatedOn = DateUtils.getNowIso();
        isActive = false;
        isLocked = false;
        // Mode becomes 1 here although the field initializer gives 0.
        mode = 1;
        status = 0;
        text = "";
        value = "";
        width = "";
        view = null;
        isEnabled = false;
        isVisible = false;
        spareGuid = "";
        phrases500 = new ArrayList();
        phrases540 = new ArrayList();
        ratio = 0;
        scale = 0;
        isDirty = false;

        isSelected = false;
    }

    /**
     * Loads only while the cached list is empty: the first call runs the query and appends each
     * row's SpareString1 in ZOrder order, and later calls return the same list. If the query
     * returns no rows the list stays empty, so the next call queries again.
     */
    public ArrayList getPhrases500(){
        String query;

        if (phrases500.size() == 0) {

            query = "SELECT SpareString1 "  +
                    "FROM Phrases "  +
                    "WHERE SpareGuid1 = '" + guid + "' AND Category = 500 " +
                    "ORDER BY ZOrder";

            ArrayList phrases = GlobalDataStore.database.query(query);

            if (!phrases.isEmpty()) {
                Row row;

                for (int i=0; i<phrases.size(); i++) {
                    row = (Row) phrases.get(i);
                    phrases500.add(row.getValue("SpareString1"));
                }
            }
        }
        return phrases500;
    }

    /**
     * Same caching rule as getPhrases500, reading category 540 into phrases540.
     */
    public ArrayList getPhrases540(){
        String query;

        if (phrases540.size() == 0) {

            query = "SELECT SpareString1 "  +
                    "FROM Phrases "  +
                    "WHERE SpareGuid1 = '" + guid + "' AND Category = 540 " +
                    "ORDER BY ZOrder";

           ArrayList phrases = GlobalDataStore.database.query(query);

            if (!phrases.isEmpty()) {
                Row row;

                for (int i=0; i<phrases.size(); i++) {
                    row = (Row) phrases.get(i);
                    phrases540.add(row.getValue("SpareString1"));
                }
            }
        }
        return phrases540;
    }

    /**
     * Copies field by field; phrases500, phrases540 and view are references, so the copy shares
     * those lists and that view with the source, and a phrase loaded through one shows in the
     * other. comment, footer, extra and description are not copied and keep their empty defaults.
     */
    public AttendanceState (AttendanceState attendance){
        title = attendance.title;
        guid = attendance.guid;
        category = attendance.category;
        detail = attendance.detail;
        count = attendance.count;
        total = attendance.total;
        limit = attendance.limit;
        maximum = attendance.maximum;
        formatName = attendance.formatName;
        groupName = attendance.groupName;
        header = attendance.header;
        note = attendance.note;
        minimum = attendance.minimum;
        offset = attendance.offset;

        index = attendance.index;
        updatedOn = attendance.updatedOn;
        isActive = attendance.isActive;
        isLocked = attendance.isLocked;
        mode = attendance.mode;
        status = attendance.status;
        text = attendance.text;
        value = attendance.value;
        width = attendance.width;
        view = attendance.view;
        isEnabled = attendance.isEnabled;
        isVisible = attendance.isVisible;
        spareGuid = attendance.spareGuid;
        phrases500 = attendance.phrases500;
        phrases540 = attendance.phrases540;
        ratio = attendance.ratio;
        scale = attendance.scale;
        isDirty = attendance.isDirty;
        isSelected = attendance.isSelected;
    }
}
