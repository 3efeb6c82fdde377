/*
 * Applies the phrase chosen in the group scoring list dialog to every question of the group.
 */
package app.list;

import android.content.DialogInterface;

class OptionSelectListener implements android.content.DialogInterface.OnClickListener {
    final ScoreMenuClickListener menu;
    final String[] options;

    OptionSelectListener(ScoreMenuClickListener menu, String[] options) {
        this.menu = menu;
        this.options = options;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // which indexes the values array, built in parallel with the labels; the last entry is ""
        // for the blank label.
        menu.adapter.applyAnswerToGroup(menu.group, 3, options[which]);
    }
}
