/*
 * Handles the Cancel button of the document dialog that ItemClickListener shows; its click does
 * nothing, so the dialog just closes.
 */
package app.list;

import android.content.DialogInterface;

class CancelDocumentClickListener implements android.content.DialogInterface.OnClickListener {
    final ItemClickListener parent;

    CancelDocumentClickListener(ItemClickListener parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {

    }
}
