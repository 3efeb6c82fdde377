/*
 * Cancel button of the type 11 reset dialog: it does nothing, so the dialog closes and the row's
 * values are kept.
 */
package app.list2;

import android.content.DialogInterface;

class NoopListener implements DialogInterface.OnClickListener {
    final RowClickListener parent;

    NoopListener(RowClickListener c) {
        this.parent = c;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {}
}
