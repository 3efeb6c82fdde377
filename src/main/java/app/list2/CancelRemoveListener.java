/*
 * Cancel button handler for the remove-menu-item confirmation; it dismisses the adapter's shared
 * dialog field, which holds the edit dialog that started the removal, not the dialog passed in.
 */
package app.list2;

import android.content.DialogInterface;

class CancelRemoveListener implements DialogInterface.OnClickListener {
    final RemoveMenuItemListener listener;
    
    CancelRemoveListener(RemoveMenuItemListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
    	listener.listener.dialog.dismiss();
    }
}
