package app.list2;

import android.view.View;
import android.view.WindowManager;

class NoteDialogFocusListener
  implements View.OnFocusChangeListener
{
  final PickerConfirmListener confirmListener;

  NoteDialogFocusListener(PickerConfirmListener confirmListener)
  {
    this.confirmListener = confirmListener;
  }

  @Override
public void onFocusChange(View v, boolean hasFocus)
  {
    // The note dialog window keeps the soft keyboard shown only when the field gains focus and the
    // adapter is editable.
    if ((hasFocus) && (!this.confirmListener.listener.adapter.readOnly))
      this.confirmListener.listener.adapter.noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }
}
