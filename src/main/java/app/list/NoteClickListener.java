/*
 * Handles the Note item of a question's action menu. The question and adapter come from the
 * QuestionClickListener that built the menu. For an answered question it builds a note dialog from
 * dialog_note, fills it from the question's header and detail, and stores the dialog on the
 * adapter. The focus, phrase, save and cancel listeners created here all reach that shared dialog
 * and selected question through this listener. Root-cause fields appear only when
 * GlobalDataStore.rootCause is set.
 */
package app.list;

import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyMonitor;
import com.zalvevel.sqm.R;

class NoteClickListener implements View.OnClickListener {
    final QuestionClickListener questionListener;

    NoteClickListener(QuestionClickListener listener) {
        this.questionListener = listener;
    }

    public void onClick(View v) {
        // When the list is editable, the adapter's activity is cast to CyMonitor and asked to save
        // before the note is shown, so the adapter's activity must be a CyMonitor here.
        if (this.questionListener.adapter.editable) {
            ((CyMonitor) this.questionListener.adapter.activity).saveData("");
        }
        // An unanswered question gets no dialog, and selectedQuestionGuid is cleared. In this branch the
        // action menu stays open.
        if (this.questionListener.adapter.selectedQuestion.groupName.length() <= 0) {
            if (!GlobalDataStore.activityReady) {
                Toast toast = Toast.makeText(this.questionListener.adapter.activity, "You have to answer this question to add a note", Toast.LENGTH_SHORT);
                // The toast is pinned to the top, offset by the row label's top, so it appears
                // level with the tapped question.
                toast.setGravity(Gravity.TOP, 0, this.questionListener.holder.label.getTop());
                toast.show();
            }
            GlobalDataStore.selectedQuestionGuid = "";
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(this.questionListener.adapter.activity);
            View dialogView = layoutInflater.inflate(R.layout.dialog_note, null);
            EditText noteField = (EditText) dialogView.findViewById(R.id.note_text);
            TextView causeLabel = (TextView) dialogView.findViewById(R.id.lbl_cause);
            EditText causeField = (EditText) dialogView.findViewById(R.id.txt_cause);
            TextView detailText = (TextView) dialogView.findViewById(R.id.detail_text);
            Button saveButton = (Button) dialogView.findViewById(R.id.btn_save_note);
            Button cancelNoteButton = (Button) dialogView.findViewById(R.id.btn_cancel_note);
            // Both the label and the field are toggled together, so a hidden cause field still
            // exists and is still passed to the save listener.
            if (GlobalDataStore.rootCause.booleanValue()) {
                causeLabel.setVisibility(View.VISIBLE);
                causeField.setVisibility(View.VISIBLE);
            } else {
                causeLabel.setVisibility(View.GONE);
                causeField.setVisibility(View.GONE);
            }
            // Read-only mode: input type TYPE_NULL blocks typing and Save is hidden, so only Cancel closes
            // the dialog.
            if (GlobalDataStore.activityReady) {
                noteField.setRawInputType(InputType.TYPE_NULL);
                saveButton.setVisibility(View.GONE);
            }
            // With rootCause on, header holds note, marker and cause, e.g. "Leak
            // foundROOTCAUSEworn seal" splits into "Leak found" and "worn seal".
            if (this.questionListener.adapter.selectedQuestion.header.length() > 0) {
                if (GlobalDataStore.rootCause.booleanValue()) {
                    // Without the marker, or with an empty cause ("Leak foundROOTCAUSE" loses its
                    // trailing empty piece), split returns one element. The note is set, index 1
                    // throws, and the catch leaves the cause field empty.
                    try {
                        noteField.setText(this.questionListener.adapter.selectedQuestion.header.split("ROOTCAUSE")[0]);
                        causeField.setText(this.questionListener.adapter.selectedQuestion.header.split("ROOTCAUSE")[1]);
                    } catch (Exception e) {
                    }
                } else {
                    noteField.setText(this.questionListener.adapter.selectedQuestion.header);
                }
            }
            detailText.setText(this.questionListener.adapter.selectedQuestion.detail);
            // A new Dialog replaces any earlier one on the adapter, and the focus, save and cancel
            // listeners act on whatever adapter.dialog holds when they run.
            this.questionListener.adapter.dialog = new Dialog(this.questionListener.adapter.activity);
            // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView,
            // and the layout's custom_title view supplies the heading instead.
            this.questionListener.adapter.dialog.requestWindowFeature(1);
            ((TextView) dialogView.findViewById(R.id.custom_title)).setText("Note");
            this.questionListener.adapter.dialog.setContentView(dialogView);
            // The long-click listener returns false, so this registered context menu can still
            // open after the phrase list.
            this.questionListener.adapter.activity.registerForContextMenu(noteField);
            noteField.setOnLongClickListener(new PhraseLongClickListener(this, noteField));
            noteField.setOnFocusChangeListener(new NoteTextFocusListener(this));
            causeField.setOnFocusChangeListener(new CauseTextFocusListener(this));
            saveButton.setOnClickListener(new NoteSaveClickListener(this, noteField, causeField));
            cancelNoteButton.setOnClickListener(new NoteCancelClickListener(this));
            this.questionListener.adapter.dialog.show();
            // The action menu closes only in this branch, after the dialog is shown.
            this.questionListener.adapter.actionMenu.dismiss();
        }
    }
}
