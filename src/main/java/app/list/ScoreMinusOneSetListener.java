/*
 * Handles the n/a item of the index-51 answer popup. It sets the answer to "-1", shows the n/a
 * icon at the size chosen by compactIcons, shares the answer and closes the popup.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import app.util2.ActionMenuPopup;

class ScoreMinusOneSetListener implements View.OnClickListener {
        final ItemClickListener parent;
        final ActionMenuPopup popup;

        ScoreMinusOneSetListener(ItemClickListener parent, ActionMenuPopup popup)
        {
            this.parent = parent;
            this.popup = popup;
        }

        public void onClick(View view)
        {
            // The same "-1" value that ItemClickListener steps to from "0".
            parent.adapter.selectedQuestion.groupName = "-1";
            if (GlobalDataStore.compactIcons) parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_na_compact);
            else parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_na);
            parent.adapter.propagateSharedAnswer();
            popup.dismiss();
        }
    }
