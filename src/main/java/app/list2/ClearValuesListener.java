/*
 * Neutral clear button of the reset dialog for a type 11 row: it empties the current question's
 * answer, comment, pending value and pending comment, and removes the row icon.
 */
package app.list2;

import android.content.DialogInterface;

class ClearValuesListener implements DialogInterface.OnClickListener {
    final RowClickListener parent;

    ClearValuesListener(RowClickListener c) {
        this.parent = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QuestionItem item = parent.adapter.currentQuestion;
        item.answer = "";
        item.comment = "";
        item.pendingValue = "";
        item.pendingComment = "";
        parent.holder.image.setImageDrawable(null);
    }
}
