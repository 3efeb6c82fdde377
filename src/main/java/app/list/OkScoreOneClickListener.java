/*
 * Handles the yes item of the index-51 answer popup: it sets the answer to "1", shows the yes icon
 * at the size chosen by compactIcons, and closes the popup.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import app.util2.ActionMenuPopup;

class OkScoreOneClickListener implements View.OnClickListener {
    final ItemClickListener parent;
    final ActionMenuPopup popup;

    OkScoreOneClickListener(ItemClickListener parent,  ActionMenuPopup popup)
    {
        this.parent = parent;
        this.popup = popup;
    }

    public void onClick(View view)
    {
        parent.adapter.selectedQuestion.groupName = "1";
        if (GlobalDataStore.compactIcons) parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_yes_compact);
        else parent.holder.answerIcon.setImageResource(R.drawable.ic_answer_yes);
        // propagateSharedAnswer runs after groupName is set, so it sees the new value; the popup
        // closes last.
        parent.adapter.propagateSharedAnswer();
        popup.dismiss();
    }
}
