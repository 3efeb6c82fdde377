package app.util2;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ActionClickListener actionListener;

    CancelClickListener(ActionClickListener acl) {
        this.actionListener = acl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
}
