/*
 * Handles the "no" entry of the item action menu. For an item with responseType 4, when
 * AppSettings.atRiskAsRedFlag is set, it asks for confirmation and leaves the recording to
 * ConfirmYesListener or ConfirmNoListener. In every other case it records "0" at once, sets the no
 * icon and refreshes the adapter.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.AppSettings;

class AnswerDialogClickListener implements View.OnClickListener {
    /**
     * Supplies the adapter's current selection and the row holder whose icon is changed.
     */
    final ItemClickListener owner;
    /**
     * The action menu this entry belongs to, closed at the end of every click.
     */
    final ActionMenuPopup popup;

    AnswerDialogClickListener(ItemClickListener itemClickListener, ActionMenuPopup actionMenuPopup) {
        this.owner = itemClickListener;
        this.popup = actionMenuPopup;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Reads the adapter's selection, which ItemClickListener set before showing the menu, not
        // a copy kept here.
        QuestionItem selectedItem = this.owner.adapter.selectedItem;
        if (selectedItem.responseType == 4) {
            if (AppSettings.atRiskAsRedFlag) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this.owner.adapter.activity);
                alert.setTitle(R.string.at_risk_confirm_title);
                alert.setMessage(R.string.at_risk_confirm_message);
                // Both dialog buttons record "0"; they differ in the changed flag and in whether
                // an action list is opened.
                alert.setPositiveButton(R.string.yes, new ConfirmYesListener(this));
                alert.setNegativeButton(R.string.no, new ConfirmNoListener(this));
                alert.show();
            } else {
                this.owner.adapter.selectedItem.answer = "0";
                if (AppSettings.altIconSet) {
                    this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no_compact);
                } else {
                    this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no);
                }
                this.owner.adapter.refresh();
            }
        } else {
            selectedItem.answer = "0";
            if (AppSettings.altIconSet) {
                this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no_compact);
            } else {
                this.owner.holder.iconView.setImageResource(R.drawable.ic_answer_no);
            }
            this.owner.adapter.refresh();
        }
        // Runs right after the dialog is shown without waiting for an answer, so the menu closes
        // on every path.
        this.popup.dismiss();
    }
}
