/*
 * The n/a entry of the item action menu: writes "-1" to the adapter's selected item and sets the
 * n/a icon. It then refreshes the adapter and closes the popup.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.AppSettings;

class NoClickListener implements View.OnClickListener {
    final ItemClickListener owner;
    final ActionMenuPopup popup;

    NoClickListener(ItemClickListener itemClickListener, ActionMenuPopup actionMenuPopup) {
        this.owner = itemClickListener;
        this.popup = actionMenuPopup;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.owner.adapter.selectedItem.answer = "-1";
        // altIconSet picks the compact drawable here, as in the other answer listeners.
        if (AppSettings.altIconSet) {
            this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_na_compact);
        } else {
            this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_na);
        }
        this.owner.adapter.refresh();
        this.popup.dismiss();
    }
}
