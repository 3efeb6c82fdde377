/*
 * Handles the Submit button of the confirmation that ChildNoClickListener shows, reaching the
 * adapter's current question and answer and the row's icon holder through that listener's
 * ChildClickListener.
 */
package app.list2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;

/**
 * Submit on the "no" confirmation: stores "0" with changed set, shows the cross, and opens
 * CyActionList with request code 6. LocationGuid is passed empty, and the question text replaces
 * the prompt.
 */
class ChildConfirmYesListener implements DialogInterface.OnClickListener {

    final ChildNoClickListener noListener;

    ChildConfirmYesListener(ChildNoClickListener noListener) {
        this.noListener = noListener;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // Unlike the Cancel button, which stores the same "0", this leaves changed true.
        noListener.childListener.adapter.currentAnswer.changed = true;
        noListener.childListener.adapter.currentAnswer.answer = "0";

        // darkIcons only picks the dark or white variant of the same cross icon.
        if (GlobalDataStore.darkIcons) {
            noListener.childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross);
        } else {
            noListener.childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross_w);
        }

        // The question and its guid go into GlobalDataStore before the action list starts, besides
        // being passed as extras.
        GlobalDataStore.selectedQuestion = noListener.childListener.adapter.currentQuestion;
        GlobalDataStore.actionQuestionGuid = noListener.childListener.adapter.currentQuestion.questionGuid;
        Bundle bundle = new Bundle();
        bundle.putString("QuestionGuid",noListener.childListener.adapter.currentQuestion.questionGuid);
        bundle.putString("LocationGuid", "");
        bundle.putString("Question",noListener.childListener.adapter.currentQuestion.questionText);
        bundle.putBoolean("ThisIsForRepairs",false);
        // The adapter's activity starts the list, so the result with code 6 comes back to that
        // activity.
        Intent nextIntent = new Intent(noListener.childListener.adapter.activity, CyActionList.class);
        nextIntent.putExtras(bundle);
        noListener.childListener.adapter.activity.startActivityForResult(nextIntent, 6);
    }
}
