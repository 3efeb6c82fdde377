/*
 * Handles the first item of the section yes/no popup: it saves "1" with kind 4 for the section
 * through the adapter and dismisses the popup.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

class ChoiceYesClickListener implements View.OnClickListener {
    final ChoiceClickListener parent;
    final ActionMenuPopup menu;

    ChoiceYesClickListener(ChoiceClickListener c, ActionMenuPopup m) {
        this.parent = c;
        this.menu = m;
    }

    @Override
    public void onClick(View present) {
        this.parent.adapter.saveAnswer(this.parent.section, 4, "1");
        this.menu.dismiss();
    }
}
