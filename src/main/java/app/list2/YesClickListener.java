/*
 * The yes entry of the item action menu: writes "1" to the adapter's selected item and sets the
 * yes icon from the compact or normal set. It then refreshes the adapter and closes the popup.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.AppSettings;

class YesClickListener implements View.OnClickListener {
    final ItemClickListener owner;
    final ActionMenuPopup popup;

    YesClickListener(ItemClickListener itemClickListener, ActionMenuPopup actionMenuPopup) {
        this.owner = itemClickListener;
        this.popup = actionMenuPopup;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Uses adapter.selectedItem, which ItemClickListener set to this row's item before showing
        // the menu.
        this.owner.adapter.selectedItem.answer = "1";
        if (AppSettings.altIconSet) {
            this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_yes_compact);
        } else {
            this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_yes);
        }
        this.owner.adapter.refresh();
        this.popup.dismiss();
    }
}
