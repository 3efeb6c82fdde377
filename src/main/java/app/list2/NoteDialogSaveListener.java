package app.list2;

import android.view.View;
import android.widget.EditText;

import app.util2.CommonUtils;
import com.zalvevel.common.GlobalDataStore;

/**
 * OK button of the forced-note dialog that PickerConfirmListener opens; a non-blank note saves
 * both the note and the picked quantity in one step.
 */
class NoteDialogSaveListener
  implements View.OnClickListener
{
  final PickerConfirmListener confirmListener;
  final EditText text;

  NoteDialogSaveListener(PickerConfirmListener confirmListener, EditText text)
  {
    this.confirmListener = confirmListener;
    this.text = text;
  }

  @Override
public void onClick(View v)
  {
    // A blank or all-space note does nothing and leaves both dialogs open, which is how the
    // forced-note rule refuses a quantity more than 1 above units.
    if (this.text.getText().toString().trim().length() > 0)
    {
    	this.confirmListener.listener.item.endTime = this.text.getText().toString().trim();
    	this.confirmListener.listener.item.startMinute = CommonUtils.normalizeType(this.confirmListener.listener.item.startMinute);
    	this.confirmListener.listener.item.modified = true;
    	GlobalDataStore.deliveryChanged = true;
    	// The note dialog closes first, then the picker is read again and stored, and the
    	// stockDialog beneath it is closed.
    	this.confirmListener.listener.adapter.noteDialog.cancel();
    	this.confirmListener.listener.adapter.proceed = true;
    	this.confirmListener.listener.item.extraTotal = this.confirmListener.picker.getDecimal();
    	this.confirmListener.listener.item.hours = this.confirmListener.listener.item.extraTotal;
    	this.confirmListener.listener.adapter.updateGroup(this.confirmListener.listener.group);
    	this.confirmListener.listener.adapter.stockDialog.cancel();
    }
  }
}
