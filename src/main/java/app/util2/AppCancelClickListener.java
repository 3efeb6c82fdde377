/*
 * A dialog's cancel button whose click does nothing, so pressing it only closes the dialog.
 */
package app.util2;

import android.content.DialogInterface;

class AppCancelClickListener implements DialogInterface.OnClickListener {
    final ActionClickListener actionListener;

    AppCancelClickListener(ActionClickListener acl) {
        this.actionListener = acl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
