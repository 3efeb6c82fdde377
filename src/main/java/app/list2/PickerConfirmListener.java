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
		  // A limit of 0 or less turns this check off.
		  if ((GlobalDataStore.selectedMaxItemLimitHard > 0.0D) && (total > GlobalDataStore.selectedMaxItemLimitHard)) {

				/// Max order value - hard limit
		      AlertDialog.Builder builder = new AlertDialog.Builder(listener.adapter.activity);
				builder.setTitle(2131821702);
				builder.setMessage(this.listener.adapter.activity.getString(2131821699) + String.format("%1.2f", GlobalDataStore.selectedMaxItemLimitHard) + ".");
				builder.setPositiveButton(2131821694, new MaxLimitOkListener(this));
				builder.show();
			} 

		  else if ((GlobalDataStore.selectedMaxItemLimitSoft > 0.0D) && (total > GlobalDataStore.selectedMaxItemLimitSoft))
		  {

				/// confirm order value limit
		      AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(listener.adapter.activity);
		      confirmBuilder.setTitle(2131821702);
		      confirmBuilder.setMessage(this.listener.adapter.activity.getString(2131821700) + String.format("%1.2f", GlobalDataStore.selectedMaxItemLimitSoft) + ". Do you want to continue?");
		      confirmBuilder.setPositiveButton(2131821783, new ThresholdContinueListener(this));
		      confirmBuilder.setNegativeButton(2131821683, new ThresholdCancelListener(this));
		      confirmBuilder.show();
		    }
		  else if (total > 100.0D)
		  {
		    // The 100 limit applies to the value total, not to the quantity.
		    AlertDialog.Builder quantityBuilder = new AlertDialog.Builder(this.listener.adapter.activity);
		    quantityBuilder.setTitle(2131821702);
		    quantityBuilder.setMessage(2131821701);
		    quantityBuilder.setPositiveButton(2131821783, new LargeQuantityContinueListener(this));
		    quantityBuilder.setNegativeButton(2131821683, new LargeQuantityCancelListener(this));
		    quantityBuilder.show();
		  }
		  else
		  {
		    double value = this.picker.getDecimal();
		    if (GlobalDataStore.deliveryMode) {
		      if (GlobalDataStore.deliveryForceNote) {
		        // With deliveryForceNote set, a quantity more than 1 above units needs a note
		        // first. With units 10, picking 12 opens the note dialog and 11 does not.
		        if (value - this.listener.item.units > 1.0D) {
		          // Stays false until the note is saved with text.
		          this.listener.adapter.proceed = false;
		          View noteView = LayoutInflater.from(this.listener.adapter.activity).inflate(2131492908, null);
		          EditText noteText = (EditText)noteView.findViewById(2131296423);
		          Button okButton = (Button)noteView.findViewById(2131296460);
		          Button cancelButton = (Button)noteView.findViewById(2131296459);
		          // Notes are limited to 100 characters.
		          noteText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		          
		          noteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		          this.listener.adapter.noteDialog = new Dialog(this.listener.adapter.activity);
		          this.listener.adapter.noteDialog.requestWindowFeature(1);
		          TextView titleText = (TextView)noteView.findViewById(2131297444);
		          titleText.setText(2131821693);
		          this.listener.adapter.noteDialog.setContentView(noteView);
		          noteText.setText(this.listener.item.endTime);
		          noteText.setLines(6);
		          noteText.setOnFocusChangeListener(new NoteDialogFocusListener(this));
				  // In read-only mode, typing is blocked and the save button is hidden.
				  if (this.listener.adapter.readOnly) {				  
		            noteText.setRawInputType(0);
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
		    // Outside delivery mode proceed is not set here, so it keeps whatever value it last
		    // had.
		    if (this.listener.adapter.proceed)
		    {
		      // The same field updates appear in every path that stores a quantity; keep them in
		      // step.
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
		  Log.e("PickerConfirmListener", "Could not apply picked quantity", e);
		  Toast.makeText(this.listener.adapter.activity, "Could not set the quantity.", Toast.LENGTH_SHORT).show();
		}
  }
}
