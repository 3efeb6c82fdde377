/*
 * Handles the blank item of the section yes/no popup: it saves an empty answer of kind 4 for the
 * section through the adapter, then closes the popup.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

class BlankClickListener implements View.OnClickListener {
    final ChoiceClickListener parent;
    final ActionMenuPopup menu;

    BlankClickListener(ChoiceClickListener c, ActionMenuPopup m) {
        this.parent = c;
        this.menu = m;
    }

    @Override
    public void onClick(View v) {
        this.parent.adapter.saveAnswer(this.parent.section, 4, "");
        this.menu.dismiss();
    }
}
