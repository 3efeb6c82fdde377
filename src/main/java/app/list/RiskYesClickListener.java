/*
 * Handles Yes in the At Risk dialog opened from the index-51 popup's no item. It locks the
 * question and sets the "0" answer with its icon, then shares the answer and opens CyActionList
 * for the question.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;

import app.util2.AttendanceState;

class RiskYesClickListener implements android.content.DialogInterface.OnClickListener {
        final ScoreZeroClickListener parent;

        RiskYesClickListener(ScoreZeroClickListener parent){this.parent =parent;}

        public void onClick(DialogInterface dialog, int which)
        {
            AttendanceState v = parent.parent.adapter.selectedQuestion;
            // Locking plus "0" marks the failure as At Risk, while RiskNoClickListener sets "0"
            // unlocked.
            v.isLocked = true;
            v.groupName = "0";
            if (GlobalDataStore.compactIcons) parent.parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no_compact);
            else parent.parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no);
            // The answer is shared before the action list opens, so it is already applied when
            // control returns.
            parent.parent.adapter.propagateSharedAnswer();
            // selectedMonitorItem gets the question and selectedQuestionGuid gets its guid, for the action list flow.
            GlobalDataStore.selectedQuestionGuid = (GlobalDataStore.selectedMonitorItem = parent.parent.adapter.selectedQuestion).guid;

            // The extras mirror OpenActionListClickListener and RiskYesActionListener: guid, empty
            // location, category as the question text, ThisIsForRepairs false.
            Bundle extras = new Bundle();
            extras.putString("QuestionGuid",parent.parent.adapter.selectedQuestion.guid);
            extras.putString("LocationGuid", "");
            extras.putString("Question", parent.parent.adapter.selectedQuestion.category);
            extras.putBoolean("ThisIsForRepairs", false);
            Intent intent = new Intent(parent.parent.adapter.activity, CyActionList.class);
            intent.putExtras(extras);
            parent.parent.adapter.activity.startActivityForResult(intent, 6);
        }
    }
