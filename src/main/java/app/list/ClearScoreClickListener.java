/*
 * Handles the blank item of the index-51 answer popup by clearing the current question's answer
 * and its icon, then closing the popup.
 */
package app.list;

import android.view.View;

import app.util2.ActionMenuPopup;

class ClearScoreClickListener implements View.OnClickListener {
        final ItemClickListener parent;
        final ActionMenuPopup popup;

        ClearScoreClickListener(ItemClickListener parent,  ActionMenuPopup popup)
        {
            this.parent = parent;
            this.popup = popup;
        }

        public void onClick(View view)
        {
            // An empty groupName is the unanswered state; the icon is cleared to match before
            // propagateSharedAnswer runs with the cleared value in place.
            parent.adapter.selectedQuestion.groupName = "";
            parent.holder.answerIcon.setImageDrawable(null);
            parent.adapter.propagateSharedAnswer();
            popup.dismiss();
        }
    }
