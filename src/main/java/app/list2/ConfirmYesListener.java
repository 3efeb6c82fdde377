/*
 * The "Yes" button of the at-risk confirmation: records "0" with changed set, updates the icon and
 * refreshes the list. It then publishes the item as AppSettings.selectedQuestion and starts
 * CyActionList for a result.
 */
package app.list2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalvevel.common.AppSettings;
import com.zalvevel.common.CyActionList;

class ConfirmYesListener implements DialogInterface.OnClickListener {
    final AnswerDialogClickListener answerListener;

    ConfirmYesListener(AnswerDialogClickListener parent) {
        this.answerListener = parent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface arg0, int arg1) {
        QuestionItem item = this.answerListener.owner.adapter.selectedItem;
        // True here and false in ConfirmNoListener; this is the only difference in how the two
        // buttons record the answer.
        item.changed = true;
        item.answer = "0";
        if (AppSettings.altIconSet) {
            this.answerListener.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no_compact);
        } else {
            this.answerListener.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no);
        }
        this.answerListener.owner.adapter.refresh();
        // The global selection is set first because the next line reads its questionGuid.
        AppSettings.selectedQuestion = this.answerListener.owner.adapter.selectedItem;
        AppSettings.selectedQuestionGuid = AppSettings.selectedQuestion.questionGuid;
        Bundle bundle = new Bundle();
        bundle.putString("QuestionGuid", this.answerListener.owner.adapter.selectedItem.questionGuid);
        // LocationGuid is sent empty here, and ThisIsForRepairs is false.
        bundle.putString("LocationGuid", "");
        bundle.putString("Question", this.answerListener.owner.adapter.selectedItem.questionText);
        bundle.putBoolean("ThisIsForRepairs", false);
        Intent intent = new Intent(this.answerListener.owner.adapter.activity, CyActionList.class);
        intent.putExtras(bundle);
        // Request code 6, the same code ItemClickListener uses when it starts CyActionDetails.
        this.answerListener.owner.adapter.activity.startActivityForResult(intent, 6);
    }
}
