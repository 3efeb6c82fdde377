/*
 * Handles the no item of the index-51 answer popup. For offset-4 questions with atRiskAsRedFlag
 * on, it asks whether the failure is At Risk and leaves the answer to RiskYesClickListener or
 * RiskNoClickListener. In every other case it sets "0" with the no icon and shares the answer at
 * once.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.app.AlertDialog;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import app.util2.ActionMenuPopup;
import app.util2.AttendanceState;

class ScoreZeroClickListener implements View.OnClickListener {
        final ItemClickListener parent;
        final ActionMenuPopup popup;

        ScoreZeroClickListener(ItemClickListener parent,  ActionMenuPopup popup)
        {
            this.parent = parent;
            this.popup = popup;
        }
        public void onClick(View view)
        {
            AttendanceState v = parent.adapter.selectedQuestion;
            // Only offset 4 can raise the At Risk question.
            if (v.offset == 4)
            {
                // Unlike ItemClickListener, nothing is written before the dialog, so cancelling it
                // leaves the previous answer in place.
                if (GlobalDataStore.atRiskAsRedFlag)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent.adapter.activity);
                    builder.setTitle("Failure");
                    builder.setMessage("Is this At Risk ? (If not, then it will be Red Flag)");
                    builder.setPositiveButton("Yes", new RiskYesClickListener(this));
                    builder.setNegativeButton("No", new RiskNoClickListener(this));
                    builder.show();
                }
                else
                {
                    // This path and the non-offset-4 path below do the same thing.
                    parent.adapter.selectedQuestion.groupName = "0";
                    if (GlobalDataStore.compactIcons) parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no_compact);
                    else parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no);
                    parent.adapter.propagateSharedAnswer();
                }
            }
            else
            {
                v.groupName = "0";
                if (GlobalDataStore.compactIcons) parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no_compact);
                else parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_no);
                parent.adapter.propagateSharedAnswer();
            }
            // The popup closes in every case, even while the risk dialog is still open.
            popup.dismiss();
        }
    }
