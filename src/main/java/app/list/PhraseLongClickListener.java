/*
 * On a long press of the note field, shows the GlobalDataStore.phrases list as a dialog whose
 * choice PhraseItemClickListener appends to the note.
 */
package app.list;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.zalvevel.common.GlobalDataStore;

class PhraseLongClickListener implements View.OnLongClickListener {
    final NoteClickListener noteListener;
    final EditText noteField;

    PhraseLongClickListener(NoteClickListener listener, EditText text) {
        this.noteListener = listener;
        this.noteField = text;
    }

    public boolean onLongClick(View v) {
        // A null or empty phrase array shows nothing.
        if (GlobalDataStore.phrases != null && GlobalDataStore.phrases.length > 0) {
            // The builder is stored on the adapter and replaced on every long press.
            this.noteListener.questionListener.adapter.dialogBuilder = new AlertDialog.Builder(this.noteListener.questionListener.adapter.activity);
            this.noteListener.questionListener.adapter.dialogBuilder.setTitle("Phrases");
            this.noteListener.questionListener.adapter.dialogBuilder.setItems(GlobalDataStore.phrases, new PhraseItemClickListener(this));
            this.noteListener.questionListener.adapter.dialogBuilder.create().show();
        }
        // Returns false even when the list is shown, so the long press is not consumed and the
        // note field's registered context menu can still open.
        return false;
    }
}
