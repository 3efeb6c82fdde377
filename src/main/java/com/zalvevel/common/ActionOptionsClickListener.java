package com.zalvevel.common;

import android.view.View;

import app.util2.Action;
import app.util2.ActionPopup;

// Shows the edit/delete popup for an action row
class ActionOptionsClickListener implements View.OnClickListener {

    /**
     * position is the group index. The delete step uses it to find the group to remove the action
     * from.
     */
    final ActionGroupAdapter adapter;
    final Action action;
    final int position;

    ActionOptionsClickListener(ActionGroupAdapter adapter, Action action, int pos) {
        this.adapter = adapter;
        this.action = action;
        this.position = pos;
    }

    @Override
    public void onClick(View v) {
        // Kept on the adapter so the edit and delete items and the hide runnable all dismiss this
        // latest popup.
        adapter.popup = new ActionPopup(v);

        // The shared items are bound to this row's action before they are added.
        adapter.editAction.setOnClickListener(new ActionEditClickListener(this));
        adapter.deleteAction.setOnClickListener(new ActionDeleteClickListener(this));
        adapter.popup.addAction(adapter.editAction);
        adapter.popup.addAction(adapter.deleteAction);
        adapter.popup.setAnimStyle(4);
        adapter.popup.setOnDismissListener(new PopupDismissListener(this));
        adapter.popup.show();

        //v.removeCallbacks() removes previously queued hide events so that only one is pending
        v.removeCallbacks(adapter.hidePopupRunnable);
        //the hidePopupRunnable runs after 5 seconds
        v.postDelayed(adapter.hidePopupRunnable, 5000);

    }
}
