/*
 * No button of the delete confirmation. It does nothing, so the action stays in the list and the
 * dialog simply closes.
 */
package com.zalvevel.common;

import android.content.DialogInterface;

class DeleteCancelClickListener implements DialogInterface.OnClickListener {

    final ActionDeleteClickListener deleteListener;

    DeleteCancelClickListener(ActionDeleteClickListener dclk) {
        this.deleteListener = dclk;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }
}
