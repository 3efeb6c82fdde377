/*
 * Opens the quantity dialog from a row's edit button: a title-less Dialog holding a CyNumberPicker
 * preset to the row's extraTotal. OK goes to PickerConfirmListener and Cancel to
 * PickerCancelListener. The dialog is kept in the adapter's stockDialog field, which every later
 * step cancels. OrderExpandableAdapter.getChildView builds a new listener on each bind, so item
 * and group are the row shown at that time.
 */
package app.list2;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

class StockDialogClickListener implements View.OnClickListener {

		OrderExpandableAdapter adapter;
		ShiftEntry item;
		ShiftGroup group;
		
		public StockDialogClickListener ( OrderExpandableAdapter _adapter, ShiftEntry _item, ShiftGroup _group ) {
			adapter = _adapter;
			item = _item;
			group = _group;
		}
		
		@Override
		public void onClick(View v) {

			if ( adapter.readOnly ) return;

			// stockDialog is shared with the note dialogs, so a tap while any of them is showing
			// is ignored; a closed dialog is simply replaced.
			if ( adapter.stockDialog != null ) {
				if (adapter.stockDialog.isShowing()) return;
				adapter.stockDialog = null;
			}

			adapter.stockDialog = new Dialog(adapter.activity);

			adapter.stockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View dialogLayout = adapter.inflater.inflate(R.layout.dialog_stock, null);
			final CyNumberPicker numberPicker = (CyNumberPicker)dialogLayout.findViewById(R.id.stockPicker);
			Button ok = (Button)dialogLayout.findViewById(R.id.dialogOKButton);
			Button cancel = (Button)dialogLayout.findViewById(R.id.dialogCancelButton);
			
			TextView title = (TextView)dialogLayout.findViewById(R.id.dialogTitle);
			// A non-zero count gives the weights title, the same test that picks fixed-decimal
			// formatting in the row view.
			if ( item.count != 0 )
				title.setText("Stock in weights");
			else
				title.setText("Stock in packs");

			adapter.stockDialog.setContentView(dialogLayout);

			numberPicker.setHeader(item.timeSheetGuid);
			
			String defValue = "";
			try {
				// Whole values are shown without a fraction: 4.0 becomes "4", while 2.5 stays
				// "2.5".
				if ( Math.rint(item.extraTotal) != item.extraTotal ) {
					defValue = String.valueOf(item.extraTotal);
				} else {
					defValue = String.valueOf((int)item.extraTotal);
				}
			} catch (Exception ex) {
				
			}
			
			numberPicker.setValue(defValue);
			
			numberPicker.setLength("3,2");  //decimal units
			if ( GlobalDataStore.showKgDecimals ) numberPicker.setLength("3,3");
			
			// setType(true) is chosen when allowDecimalDelivery and deliveryMode are both on;
			// otherwise it is chosen only for rows with a non-zero count.
			if ( GlobalDataStore.allowDecimalDelivery && GlobalDataStore.deliveryMode ) numberPicker.setType(true); 
				else   {
					if ( item.count != 0 )
						numberPicker.setType(true); 
					else 
						numberPicker.setType(false); 	
				}

			ok.setOnClickListener( new PickerConfirmListener(this, numberPicker));
			
			cancel.setOnClickListener(new PickerCancelListener( this));
			
			adapter.stockDialog.show();
		}
		
	}
