/*
 * Handles No in the At Risk dialog opened by ItemClickListener's step to "0"; it only unlocks the
 * question, keeping the "0" answer that is already set.
 */
package app.list;

import android.content.DialogInterface;

import app.util2.AttendanceState;

class RiskNoActionListener implements android.content.DialogInterface.OnClickListener {
    final ItemClickListener parent;

    RiskNoActionListener(ItemClickListener parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        AttendanceState v = parent.adapter.selectedQuestion;
        v.isLocked = false;
    }
}
