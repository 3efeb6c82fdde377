package app.list;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.util2.ControlSection;
import app.util2.AttendanceState;

/**
 * Confirmed delete. The control is removed from the adapter, its group and the matching filtered
 * group.
 */
class DeleteControlYesListener
    implements android.content.DialogInterface.OnClickListener
{

    final DeleteControlClickListener parent;

    DeleteControlYesListener(DeleteControlClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        parent.parent.adapter.deleteControlMeasure();
        parent.parent.section.entries.remove(parent.parent.item);
        ControlSection matchedGroup = null;
        // The filtered group is found by guid, ignoring case, and the item by guid rather than by
        // reference. Only the first match of each is removed, and nothing more is done if none is
        // found.
        for (Object o : parent.parent.adapter.filteredGroups)
        {
            ControlSection g = (ControlSection) o;
            if (g.guid.equalsIgnoreCase(parent.parent.section.guid))
                {matchedGroup = g; break;}
        }
        if (matchedGroup != null)
        {
            AttendanceState matchedQuestion = null;
            for(AttendanceState q: (ArrayList<AttendanceState>) matchedGroup.entries)
                if (q.guid.equalsIgnoreCase(parent.parent.item.guid))
                    {matchedQuestion = q; break;}
            if (matchedQuestion != null) matchedGroup.entries.remove(matchedQuestion);
        }
        parent.parent.adapter.notifyDataSetChanged();
    }
}
