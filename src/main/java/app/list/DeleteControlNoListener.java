/*
 * Handles the No button of the delete-control dialog; it does nothing, so the control is kept and
 * the dialog closes.
 */
package app.list;

import android.content.DialogInterface;

class DeleteControlNoListener
    implements android.content.DialogInterface.OnClickListener
{

    final DeleteControlClickListener parent;

    DeleteControlNoListener(DeleteControlClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
