/*
 * Handles No in the At Risk dialog opened from the index-51 popup's no item: the answer is set to
 * "0" while the question stays unlocked.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

import app.util2.AttendanceState;

class RiskNoClickListener implements android.content.DialogInterface.OnClickListener {
        final ScoreZeroClickListener parent;

        RiskNoClickListener(ScoreZeroClickListener parent)
        {this.parent =parent;}

        public void onClick(DialogInterface dialog, int which)
        {
            AttendanceState v = parent.parent.adapter.selectedQuestion;
            // Here the answer is written only on No, because ScoreZeroClickListener sets nothing
            // before showing this dialog.
            v.isLocked = false;
            v.groupName = "0";
            if (GlobalDataStore.compactIcons) parent.parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no_compact);
            else parent.parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no);
            // The icon is updated before the answer is shared, matching the other popup listeners.
            parent.parent.adapter.propagateSharedAnswer();
        }
    }
