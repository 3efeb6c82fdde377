/*
 * Yes button of the same confirm dialog: it records answer "0" with changed true, updates the icon
 * and redraws the rows, then opens the CyActionList screen for the question. The question and its
 * guid are placed in GlobalDataStore before the launch. The extras carry the guid, an empty
 * LocationGuid, the question text and ThisIsForRepairs set to false.
 */
package app.list2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;

class RowConfirmYesListener implements DialogInterface.OnClickListener {
    final RowOptionClickListener parent;

    RowConfirmYesListener(RowOptionClickListener c) {
        this.parent = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QuestionItem item = parent.parent.adapter.currentQuestion;
        item.changed = true;

        item.answer = "0";
        if (GlobalDataStore.useAltIcons) {
            this.parent.parent.holder.image.setImageResource(R.drawable.translucentgrayandroidpawv);
        } else {
            this.parent.parent.holder.image.setImageResource(R.drawable.nored);
        }
        this.parent.parent.adapter.refreshRows();
        QuestionItem question = this.parent.parent.adapter.currentQuestion;
        GlobalDataStore.selectedQuestion = question;
        GlobalDataStore.selectedQuestionGuid = question.questionGuid;
        Bundle args = new Bundle();
        args.putString("QuestionGuid", this.parent.parent.adapter.currentQuestion.questionGuid);
        args.putString("LocationGuid", "");
        args.putString("Question", this.parent.parent.adapter.currentQuestion.questionText);
        args.putBoolean("ThisIsForRepairs", false);
        Intent intent = new Intent(this.parent.parent.adapter.context, CyActionList.class);
        intent.putExtras(args);
        // Request code 6 is the same code RowClickListener uses when it opens CyActionDetails, so
        // the activity's result handler receives both under one code.
        this.parent.parent.adapter.context.startActivityForResult(intent, 6);
    }
}
