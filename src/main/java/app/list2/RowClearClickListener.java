/*
 * Blank item of the type 51 row popup: it empties the current question's answer, removes the row
 * icon, redraws the rows and closes the popup; the comment is left as it is.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

class RowClearClickListener implements View.OnClickListener {
    final RowClickListener parent;
    final ActionMenuPopup menu;

    RowClearClickListener(RowClickListener c, ActionMenuPopup m) {
        this.parent = c;
        this.menu = m;
    }

    @Override
    public void onClick(View p1) {
        this.parent.adapter.currentQuestion.answer = "";
        this.parent.holder.image.setImageDrawable(null);
        this.parent.adapter.refreshRows();
        this.menu.dismiss();
    }
}
