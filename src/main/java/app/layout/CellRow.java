/*
 * A raw ArrayList of legend entries for one row, tied to one legend layout that each newly created
 * entry receives.
 */
package app.layout;

import java.util.ArrayList;

public class CellRow extends ArrayList
{
    private boolean locked;
    private LegendLayout context;

    public CellRow(LegendLayout context)
    {
        this.locked = false;
        this.context = context;
    }

    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Asking for index 4 when the size is 2 appends three entries, at indices 2, 3 and 4, before
     * the fetch.
     */
    public LegendEntry getCell(int index)
    {
        // grow the row so that the requested cell exists
        while (size() - 1 < index) {
            super.add(new LegendEntry(context));
        }
        LegendEntry e = 
            (LegendEntry)super.get(index);
        // A null slot yields a fresh entry that is returned but not stored in the row.
        return e == null ? new LegendEntry(context) : e;
    }

}
