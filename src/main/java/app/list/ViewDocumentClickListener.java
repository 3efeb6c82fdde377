/*
 * Handles the View button of the document dialog by reopening the selected question's document
 * through the adapter.
 */
package app.list;

import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

class ViewDocumentClickListener implements android.content.DialogInterface.OnClickListener {
    final ItemClickListener parent;

    ViewDocumentClickListener(ItemClickListener parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Same order as the first open: selectedSection is set before openDocument.
        GlobalDataStore.selectedSection = parent.group;
        // The question is the adapter's current selection, which ItemClickListener set before
        // showing the dialog.
        parent.adapter.openDocument(parent.adapter.selectedQuestion);
    }
}
