/*
 * Runs when a staff row is tapped. Unless auto-sync is active, it clears the previous highlight
 * and records the row's staff GUID and name in GlobalDataStore. It then shows an action popup
 * anchored on the row with Edit, Training and Documents. The three shared action items get new
 * listeners bound to this row on every tap, so each action works on the most recently tapped row.
 * The popup is dismissed 5 seconds after the tap.
 */
package app.staff;

import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import app.util2.ActionPopup;
import app.util2.Row;

class ItemClickListener implements View.OnClickListener {
    final StaffArrayAdapter adapter;
    final Row row;

    ItemClickListener(final StaffArrayAdapter adapter, final Row row) {
        this.adapter = adapter;
        this.row = row;
    }

    @Override
    public void onClick(final View v) {
        if (GlobalDataStore.isAutoSync)
            return;

        if (adapter.highlightedView != null)
            adapter.highlightedView.setBackgroundResource(android.R.color.transparent);

        GlobalDataStore.alternateUserGuid = row.getValue("StaffGuid");
        GlobalDataStore.selectedStaffName = row.getValue("Name");

        adapter.popup = new ActionPopup(v);
        adapter.editAction.setOnClickListener(new EditClickListener(this));
        adapter.trainingAction.setOnClickListener(new TrainingClickListener(this));
        adapter.documentsAction.setOnClickListener(new DocumentsClickListener(this));

        adapter.popup.addItem(adapter.editAction);
        adapter.popup.addItem(adapter.trainingAction);
        adapter.popup.addItem(adapter.documentsAction);
        adapter.popup.setDirection(4);
        adapter.popup.setOnDismissListener(new PopupDismissListener(this));
        adapter.popup.show();

        v.removeCallbacks(adapter.clearTask);
        v.postDelayed(adapter.clearTask, 5000);
    }
}
