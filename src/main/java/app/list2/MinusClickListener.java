/*
 * Minus item of the type 51 row popup: it sets the current question's answer to "-1" and shows the
 * minus icon, using the alternate style when useAltIcons is set. It then redraws the rows and
 * closes the popup, leaving the comment as it is.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.GlobalDataStore;

class MinusClickListener implements View.OnClickListener {
    final RowClickListener parent;
    final ActionMenuPopup menu;

    MinusClickListener(RowClickListener parent, ActionMenuPopup menu) {
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    public void onClick(View p1) {
        parent.adapter.currentQuestion.answer = "-1";
        if (GlobalDataStore.useAltIcons) {
            parent.holder.image.setImageResource(R.drawable.redminuswithpeak20);
        } else {
            parent.holder.image.setImageResource(R.drawable.translucentredminusv);
        }
        parent.adapter.refreshRows();
        this.menu.dismiss();
    }
}
