/*
 * Mutable holder for a meal group: kind, sort order, guid, title, description, a list of Settings2
 * entries and a locked flag. The copy constructor deep-copies the entry list.
 */
package adapter.student;

import java.util.ArrayList;

public class MealRecordState {
    public int kind;
    public int sortOrder;
    public String guid;
    public String title;
    public String description;
    public ArrayList entries;
    public boolean locked;

    public MealRecordState() {
        kind = 0;
        sortOrder = 1;
        guid = "";
        title = "";
        description = "";
        entries = new ArrayList();
        locked = false;
    }

    public MealRecordState(MealRecordState source) {
        kind = source.kind;
        sortOrder = source.sortOrder;
        guid = source.guid;
        title = source.title;
        description = source.description;
        entries = new ArrayList();
        // The cast requires every element of source.entries to be a Settings2. Each element is
        // copied through the Settings2 copy constructor, so the two lists do not share entry
        // objects.
        for (Settings2 entry : (ArrayList<Settings2>) source.entries) {
            entries.add(new Settings2(entry));
        }
        // locked is always reset to false and is not copied from the source.
        locked = false;
    }
}
