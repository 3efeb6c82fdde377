/*
 * Cancel button of the forced-note dialog; it closes only noteDialog, so the quantity dialog stays
 * open and the picked value is not stored.
 */
package app.list2;

import android.view.View;

class NoteDialogCancelListener
  implements View.OnClickListener
{
  final PickerConfirmListener confirmListener;

  NoteDialogCancelListener(PickerConfirmListener confirmListener)
  {
    this.confirmListener = confirmListener;
  }

  @Override
public void onClick(View v)
  {
    this.confirmListener.listener.adapter.noteDialog.cancel();
  }
}
