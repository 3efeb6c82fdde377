/*
 * The "No" button of the at-risk confirmation: records "0" on the selected item with changed
 * cleared. It sets the no icon from the compact or normal set and refreshes the list. Unlike
 * ConfirmYesListener it starts no other screen.
 */
package app.list2;

import android.content.DialogInterface;

import com.zalvevel.common.AppSettings;

class ConfirmNoListener implements DialogInterface.OnClickListener {
    final AnswerDialogClickListener answerListener;

    ConfirmNoListener(AnswerDialogClickListener parent) {
        this.answerListener = parent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface arg0, int arg1) {
        // Goes through the parent AnswerDialogClickListener to reach the shared adapter selection.
        QuestionItem item = this.answerListener.owner.adapter.selectedItem;
        item.changed = false;
        item.answer = "0";
        if (AppSettings.altIconSet) {
            this.answerListener.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no_compact);
        } else {
            this.answerListener.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no);
        }
        this.answerListener.owner.adapter.refresh();
    }
}
