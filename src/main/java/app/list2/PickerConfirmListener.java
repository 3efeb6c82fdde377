/*
 * Runs when OK is pressed in the quantity dialog from StockDialogClickListener. It decides whether
 * the picked value reaches the row now, after a Yes in an alert, after a forced note, or not at
 * all. Each storing path runs the same steps: extraTotal and hours set from the picker,
 * startMinute passed through CommonUtils.normalizeType, modified and
 * GlobalDataStore.deliveryChanged set, updateGroup on the row's group, then stockDialog cancelled.
 * ThresholdContinueListener, LargeQuantityContinueListener and NoteDialogSaveListener repeat those
 * steps and receive this object to reach the row, group, adapter and picker.
 */
package app.list2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.CommonUtils;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

/**
 * Checks the picked quantity in order and acts on the first rule that applies: selectedMaxItemLimitHard
 * blocks, selectedMaxItemLimitSoft asks, a total above 100 asks, and otherwise the value is stored.
 */
class PickerConfirmListener implements View.OnClickListener
{
  final StockDialogClickListener listener;
  final CyNumberPicker picker;

  PickerConfirmListener(StockDialogClickListener listener, CyNumberPicker picker)
  {
    this.listener = listener;
    this.picker = picker;
  }

  @Override
public void onClick(View v)
  {
	  try {
		  // Total is payRate times quantity, so "2.50" times 4 gives 10.0. A payRate that does not
		  // parse throws, the catch below logs it and tells the user, and nothing is stored.
		  double total = Double.parseDouble(listener.item.payRate) * picker.getDecimal();
		  // Example: a hard limit of 50 and a total of 60 show this alert and store nothing,
		  // leaving the quantity dialog open. A limit of 0 or less turns the check off.
		  if ((GlobalDataStore.selectedMaxItemLimitHard > 0.0D) && (total > GlobalDataStore.selectedMaxItemLimitHard)) {

				/// Max order value - hard limit
		      AlertDialog.Builder builder = new AlertDialog.Builder(listener.adapter.activity);
				builder.setTitle(R.string.order_value_title);
				builder.setMessage(this.listener.adapter.activity.getString(R.string.order_value_max_message) + String.format("%1.2f", GlobalDataStore.selectedMaxItemLimitHard) + ".");
				builder.setPositiveButton(R.string.ok, new MaxLimitOkListener(this));
				builder.show();
			} 

		  else if ((GlobalDataStore.selectedMaxItemLimitSoft > 0.0D) && (total > GlobalDataStore.selectedMaxItemLimitSoft))
		  {

				/// confirm order value limit
		      AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(listener.adapter.activity);
		      // Reached only when the hard limit passed; with a soft limit of 40 and a total of
		      // 45, nothing is stored unless the user answers Yes.
		      confirmBuilder.setTitle(R.string.order_value_title);
		      confirmBuilder.setMessage(this.listener.adapter.activity.getString(R.string.order_value_confirm_message) + String.format("%1.2f", GlobalDataStore.selectedMaxItemLimitSoft) + ". Do you want to continue?");
		      confirmBuilder.setPositiveButton(R.string.yes, new ThresholdContinueListener(this));
		      confirmBuilder.setNegativeButton(R.string.no, new ThresholdCancelListener(this));
		      confirmBuilder.show();
		    }
		  else if (total > 100.0D)
		  {
		    // The 100 is compared with total, which is payRate times the picked value, not with
		    // the value alone. 30 at 4.00 gives 120.0 and asks; 30 at 3.00 gives 90.0 and does
		    // not.
		    AlertDialog.Builder quantityBuilder = new AlertDialog.Builder(this.listener.adapter.activity);
		    quantityBuilder.setTitle(R.string.order_value_title);
		    quantityBuilder.setMessage(R.string.large_quantity_message);
		    quantityBuilder.setPositiveButton(R.string.yes, new LargeQuantityContinueListener(this));
		    quantityBuilder.setNegativeButton(R.string.no, new LargeQuantityCancelListener(this));
		    quantityBuilder.show();
		  }
		  else
		  {
		    double value = this.picker.getDecimal();
		    // Outside delivery mode proceed is not set here, so the store below uses the value
		    // left by the last step that wrote it.
		    if (GlobalDataStore.deliveryMode) {
		      if (GlobalDataStore.deliveryForceNote) {
		        // Example: units 3 and a picked 5 differ by 2, so a note is demanded. A picked 4
		        // differs by 1, which the strict test lets through.
		        if (value - this.listener.item.units > 1.0D) {
		          // Clearing proceed skips the store below; NoteDialogSaveListener stores the
		          // value once a non-blank note is saved.
		          this.listener.adapter.proceed = false;
		          View noteView = LayoutInflater.from(this.listener.adapter.activity).inflate(R.layout.dialog_order_note, null);
		          EditText noteText = (EditText)noteView.findViewById(R.id.order_note_text);
		          Button okButton = (Button)noteView.findViewById(R.id.btn_dialog_ok);
		          Button cancelButton = (Button)noteView.findViewById(R.id.btn_dialog_cancel);
		          noteText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		          
		          noteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		          // The note dialog goes in noteDialog, not stockDialog, so both stay open
		          // together and each can be closed separately.
		          this.listener.adapter.noteDialog = new Dialog(this.listener.adapter.activity);
		          this.listener.adapter.noteDialog.requestWindowFeature(1);
		          TextView titleText = (TextView)noteView.findViewById(R.id.dialog_title_text);
		          titleText.setText(R.string.order_note_title);
		          this.listener.adapter.noteDialog.setContentView(noteView);
		          noteText.setText(this.listener.item.endTime);
		          noteText.setLines(6);
		          noteText.setOnFocusChangeListener(new NoteDialogFocusListener(this));
				  if (this.listener.adapter.readOnly) {				  
		            noteText.setRawInputType(InputType.TYPE_NULL);
		            // INVISIBLE keeps the OK button's space, unlike the GONE used by the other
		            // note dialogs.
		            okButton.setVisibility(View.INVISIBLE);
					}
				  
		          okButton.setOnClickListener(new NoteDialogSaveListener(this, noteText));
		          cancelButton.setOnClickListener(new NoteDialogCancelListener(this));
		          this.listener.adapter.noteDialog.show();
			     }
		        else
		        	this.listener.adapter.proceed = true;
		      }
		      else
		      {
		    	  this.listener.adapter.proceed = true;
		      }
		    }
		    if (this.listener.adapter.proceed)
		    {
		      this.listener.item.extraTotal = this.picker.getDecimal();
		      this.listener.item.hours = this.listener.item.extraTotal;
		      this.listener.item.startMinute = CommonUtils.normalizeType(this.listener.item.startMinute);
		      this.listener.item.modified = true;
		      GlobalDataStore.deliveryChanged = true;
		      this.listener.adapter.updateGroup(this.listener.group);
		      this.listener.adapter.stockDialog.cancel();
		    }
		  }
		}
		catch(Exception e) {
		  // Any exception, from parsing payRate or later, lands here; fields set before the
		  // failure keep their new values.
		  Log.e("PickerConfirmListener", "Could not apply picked quantity", e);
		  Toast.makeText(this.listener.adapter.activity, "Could not set the quantity.", Toast.LENGTH_SHORT).show();
		}
  }
}
