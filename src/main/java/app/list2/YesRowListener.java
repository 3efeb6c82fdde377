/*
 * Yes item of the type 51 row popup: it sets the current question's answer to "1" and shows the
 * yes icon, using the alternate style under useAltIcons. It then redraws the rows and closes the
 * popup, leaving the comment untouched.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.GlobalDataStore;

class YesRowListener implements View.OnClickListener {
    final RowClickListener parent;
    final ActionMenuPopup popup;

    YesRowListener(RowClickListener c, ActionMenuPopup m) {
        this.parent = c;
        this.popup = m;
    }

    @Override
    public void onClick(View v) {
        parent.adapter.currentQuestion.answer = "1";
        if (GlobalDataStore.useAltIcons) {
            parent.holder.image.setImageResource(R.drawable.checkdarkgreen);
        } else {
            parent.holder.image.setImageResource(R.drawable.redflaganiconv);
        }
        parent.adapter.refreshRows();
        popup.dismiss();
    }
}
