/*
 * Handles the row popup menu. The edit item opens a rename dialog prefilled with the folder's name
 * and stores it in the adapter's dialog field. The focus, save and cancel listeners each hold this
 * listener rather than the dialog. They reach it through popupListener.adapter, so they act on
 * whatever dialog the adapter holds when they fire.
 */
package app.util2;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final PopupClickListener popupListener;
    MenuItemListener(PopupClickListener popupListener){
        this.popupListener = popupListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.group_edit) {
            // -------------------------------------------------------------
            // Edit Group
            // -------------------------------------------------------------

            View dialogView = popupListener.adapter.inflater.inflate(R.layout.dynamic_edit_dialog, null);
            final EditText dialogTextEdit = (EditText) dialogView.findViewById(R.id.dyndialog_edit);
            final Button btnSaveDialog = (Button) dialogView.findViewById(R.id.btnDialogSave);
            final Button btnCancelDialog = (Button) dialogView.findViewById(R.id.btnDialogCancel);

            // Names are capped at 20 characters as typed, and the input type capitalises each
            // word.
            dialogTextEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
            dialogTextEdit.setText(popupListener.folder.name); // assume the dialog group is being edited
            dialogTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            // Assigned before the listeners below are attached and before show, so they find this
            // dialog on the adapter.
            popupListener.adapter.dialog = new Dialog(popupListener.adapter.activity);
            popupListener.adapter.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // --  don't show dialogTitle!
            TextView dlgTitle = (TextView) dialogView.findViewById(R.id.dialodyng_title);
            dlgTitle.setText(R.string.zalvevel_rename_title);

            popupListener.adapter.dialog.setContentView(dialogView);

            dialogTextEdit.setOnFocusChangeListener(new EditFocusListener(this));
            btnSaveDialog.setOnClickListener(new SaveClickListener(this, dialogTextEdit));
            btnCancelDialog.setOnClickListener(new CancelClickListener(this));

            popupListener.adapter.dialog.show();

            return true;
        }

        // Other menu items are also reported as handled, with no action taken.
        return true;
    }
}
