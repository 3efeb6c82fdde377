/*
 * Handles the Remove button of the document dialog by clearing the selected document answer and
 * refreshing the group status and the list.
 */
package app.list;

import android.content.DialogInterface;

import app.util2.AttendanceState;

class RemoveDocumentClickListener implements android.content.DialogInterface.OnClickListener {
    final ItemClickListener parent;

    RemoveDocumentClickListener(ItemClickListener parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // All four fields and the icon are cleared, so the question returns to the unanswered
        // state and the next tap starts a new document.
        AttendanceState question = parent.adapter.selectedQuestion;
        question.groupName = "";
        question.header = "";
        question.extra = "";
        question.footer = "";
        parent.holder.answerIcon.setImageDrawable(null);
        parent.adapter.updateGroupStatus(parent.adapter.selectedGroup);
        parent.adapter.notifyDataSetChanged();
    }
}
