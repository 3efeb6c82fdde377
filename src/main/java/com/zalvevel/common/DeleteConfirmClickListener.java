/*
 * Yes button of the delete confirmation. It deletes or marks the action in the Actions table,
 * removes the action from its group and drops the group if it is now empty, then refreshes the
 * list and sets the activity's dataChanged flag.
 */
package com.zalvevel.common;

import android.content.DialogInterface;

import app.util2.ActionGroup;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final ActionDeleteClickListener deleteListener;

    DeleteConfirmClickListener(ActionDeleteClickListener dclk) {
        this.deleteListener = dclk;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Any DatabaseException skips the remaining steps, so the list and dataChanged stay
        // unchanged.
        try {
            // quotes are doubled so the guid stays inside the SQL literal
            String actionGuid = String.valueOf(deleteListener.optionsListener.action.guid).replace("'", "''");
            // A row whose Rec_Status is '3' is deleted outright; any other row is marked '5' by
            // the update below.
            String sql = "DELETE FROM Actions WHERE ActionGuid = '" + actionGuid + "' AND Rec_Status = '3'";
            GlobalDataStore.database.executeNonQuery(sql);

            // executeNonQuery turns this into UPDATE Actions SET DataDirty = '1', Rec_Status = '5'
            // WHERE ...; it matches nothing if the row was just deleted.
            sql = "UPDATE Actions SET Rec_Status = '5' WHERE ActionGuid = '" + actionGuid + "'";
            GlobalDataStore.database.executeNonQuery(sql);
            ((ActionGroup) deleteListener.optionsListener.adapter.groups.get(deleteListener.optionsListener.position)).actions.remove(deleteListener.optionsListener.action);

            if (((ActionGroup) deleteListener.optionsListener.adapter.groups.get(deleteListener.optionsListener.position)).actions.size() == 0) {
                deleteListener.optionsListener.adapter.groups.remove(deleteListener.optionsListener.adapter.groups.get(deleteListener.optionsListener.position));
            }

            (deleteListener.optionsListener.adapter).notifyDataSetChanged();
            (deleteListener.optionsListener.adapter.activity).dataChanged = true;

        } catch (CypDatabase.DatabaseException e) {
        }
    }
}
