/*
 * Cancel button of the note dialog: closes the dialog without writing anything to the question,
 * then redraws the list.
 */
package app.list;

import android.view.View;

class NoteCancelClickListener implements View.OnClickListener {
    final NoteClickListener noteListener;

    NoteCancelClickListener(NoteClickListener listener) {
        this.noteListener = listener;
    }

    public void onClick(View v) {
        this.noteListener.questionListener.adapter.dialog.cancel();
        this.noteListener.questionListener.adapter.notifyDataSetChanged();
    }
}
