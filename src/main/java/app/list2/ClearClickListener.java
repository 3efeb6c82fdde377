/*
 * The "blank" entry of the item action menu: empties the selected item's answer, removes the row
 * icon, refreshes the adapter and closes the menu. Comment and pending fields are left as they
 * are.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

class ClearClickListener implements View.OnClickListener {
    final ItemClickListener owner;
    final ActionMenuPopup popup;

    ClearClickListener(ItemClickListener itemClickListener, ActionMenuPopup actionMenuPopup) {
        this.owner = itemClickListener;
        this.popup = actionMenuPopup;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.owner.adapter.selectedItem.answer = "";
        this.owner.holder.iconView.setImageDrawable(null);
        this.owner.adapter.refresh();
        this.popup.dismiss();
    }
}
