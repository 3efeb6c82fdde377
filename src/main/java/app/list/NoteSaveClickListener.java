/*
 * Save button of the note dialog. It writes the trimmed note, plus the root cause when enabled,
 * into the selected question's header. It stamps the update time, sets the change flags, then
 * closes the dialog and redraws the list.
 */
package app.list;

import android.view.View;
import android.widget.EditText;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyMonitor;

class NoteSaveClickListener implements View.OnClickListener {
    final NoteClickListener noteListener;
    final EditText noteField;
    final EditText causeField;

    NoteSaveClickListener(NoteClickListener listener, EditText text, EditText causeText) {
        this.noteListener = listener;
        this.noteField = text;
        this.causeField = causeText;
    }

    public void onClick(View v) {
        // Both parts are trimmed, so a note of only spaces is saved as an empty header.
        String caption = this.noteField.getText().toString().trim();
        // The root cause is stored after the note, separated by a marker
        if (GlobalDataStore.rootCause.booleanValue()) {
            // Example: note "Leak found" and cause "worn seal" give "Leak foundROOTCAUSEworn
            // seal", which NoteClickListener splits back apart when reopening.
            caption = caption + "ROOTCAUSE" + this.causeField.getText().toString().trim();
        }
        this.noteListener.questionListener.adapter.selectedQuestion.header = caption;
        this.noteListener.questionListener.adapter.selectedGroup.state = 1;
        // The question's count is passed through CommonUtils.normalizeType on every save, whether
        // or not it changed.
        this.noteListener.questionListener.adapter.selectedQuestion.count = CommonUtils.normalizeType(this.noteListener.questionListener.adapter.selectedQuestion.count);
        this.noteListener.questionListener.adapter.selectedQuestion.updatedOn = DateUtils.getNowIso();
        // These flags are set on every save, even when the text is unchanged.
        GlobalDataStore.monitorTab.childCount = 1;
        CyMonitor.dirty = Boolean.valueOf(true);
        this.noteListener.questionListener.adapter.dialog.cancel();
        this.noteListener.questionListener.adapter.notifyDataSetChanged();
    }
}
