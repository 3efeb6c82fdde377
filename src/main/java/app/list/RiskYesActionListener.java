/*
 * Handles Yes in the At Risk dialog opened by ItemClickListener's step to "0". It locks the
 * question, publishes it through GlobalDataStore and opens CyActionList for it with request code
 * 6.
 */
package app.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;

import app.util2.AttendanceState;

class RiskYesActionListener implements android.content.DialogInterface.OnClickListener {
    final ItemClickListener parent;

    RiskYesActionListener(ItemClickListener parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        AttendanceState v = parent.adapter.selectedQuestion;
        // Locked marks the question as At Risk; the "0" answer was already set before the dialog
        // appeared.
        v.isLocked = true;
        GlobalDataStore.selectedMonitorItem = v;
        GlobalDataStore.selectedQuestionGuid = v.guid;

        Bundle extras = new Bundle();
        // The extras take the guid from selectedQuestion, which is the same object stored just
        // above.
        extras.putString("QuestionGuid",parent.adapter.selectedQuestion.guid);
        extras.putString("LocationGuid", "");
        extras.putString("Question", parent.adapter.selectedQuestion.category);
        extras.putBoolean("ThisIsForRepairs", false);
        Intent intent = new Intent(parent.adapter.activity, CyActionList.class);
        intent.putExtras(extras);
        parent.adapter.activity.startActivityForResult(intent, 6);
    }
}
