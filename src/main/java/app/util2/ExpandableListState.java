/*
 * Holds the groups, selection, adapter and list view of an expandable list screen as public
 * fields.
 */
package app.util2;

import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class ExpandableListState {
    public ArrayList         groups = null;
    public int                 selectedGroup = 0;
    public int                 selectedChild = 0;
    public int                 flatPosition = 0;
    public BaseExpandableListAdapter groupAdapter;
    public ExpandableListView  listView;
    public String title = "";
    public String subtitle = "";
    public String code = "";
    public int childCount = 0;

    public ExpandableListState() {
        groups = new ArrayList();
        // Starts at -1, which is not a valid group index, while the child and flat positions start
        // at 0.
        selectedGroup = -1;
        selectedChild = 0;
        flatPosition = 0;
    }
}
