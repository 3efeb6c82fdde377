/*
 * The "blank" entry of the section header menu: passes the section, code 4 and an empty value to
 * the adapter's setAnswer, then closes the menu.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

class ChoiceBlankClickListener implements View.OnClickListener {
    final OptionClickListener owner;
    final ActionMenuPopup popup;

    ChoiceBlankClickListener(OptionClickListener optionClickListener, ActionMenuPopup actionMenuPopup) {
        this.owner = optionClickListener;
        this.popup = actionMenuPopup;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.owner.adapter.setAnswer(this.owner.section, 4, "");
        this.popup.dismiss();
    }
}
