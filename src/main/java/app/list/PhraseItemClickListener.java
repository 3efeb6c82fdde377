/*
 * Appends the phrase picked from the phrase list to the note field's text, with no separator, e.g.
 * "Checked" plus "ok" becomes "Checkedok".
 */
package app.list;

import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

class PhraseItemClickListener implements DialogInterface.OnClickListener {
    final PhraseLongClickListener phraseListener;

    PhraseItemClickListener(PhraseLongClickListener listener) {
        this.phraseListener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        String txt = this.phraseListener.noteField.getText().toString() + GlobalDataStore.phrases[which];
        this.phraseListener.noteField.setText(txt);
        // Moves the cursor to the end, so typing continues after the inserted phrase.
        this.phraseListener.noteField.setSelection(txt.length());
    }
}
