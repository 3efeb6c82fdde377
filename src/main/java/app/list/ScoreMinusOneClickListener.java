/*
 * Handles the n/a item of the group scoring popup by applying "-1" to the whole group through
 * applyAnswerToGroup with mode 4, then closing the popup.
 */
package app.list;

import android.view.View;

import app.util2.ActionMenuPopup;

class ScoreMinusOneClickListener implements View.OnClickListener
{

    final ScoreMenuClickListener menu;
    final ActionMenuPopup popup;

    ScoreMinusOneClickListener(ScoreMenuClickListener menu, ActionMenuPopup popup)
    {
        this.menu = menu;
        this.popup = popup;
    }

    public void onClick(View view)
    {
        menu.adapter.applyAnswerToGroup(menu.group,4,"-1");
        popup.dismiss();
    }
}
