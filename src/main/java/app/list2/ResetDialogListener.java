/*
 * Reset button of the type 11 dialog: it sets activeSection to the row's section first, then has
 * the adapter open the current question for editing.
 */
package app.list2;

import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

class ResetDialogListener implements DialogInterface.OnClickListener {
    final RowClickListener owner;

    ResetDialogListener(RowClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GlobalDataStore.activeSection = owner.section;
        owner.adapter.editQuestion(owner.adapter.currentQuestion);
    }
}
