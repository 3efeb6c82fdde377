/*
 * Builds and shows the note dialog for a row in delivery mode, reached from the popup's Note
 * action that StockRowClickListener binds to this class. The dialog is stored in the adapter's
 * shared stockDialog field. DeliveryNoteCancelListener and DeliveryNoteSaveListener close it
 * through that field, and it keeps StockDialogClickListener from opening the quantity dialog while
 * it shows. The row's endTime text fills the box and is written back only by
 * DeliveryNoteSaveListener.
 */
package app.list2;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

class DeliveryNoteDialogOpener implements View.OnClickListener {

		StockRowClickListener listener;
		
		public DeliveryNoteDialogOpener ( StockRowClickListener _listener ) {
			listener = _listener;
		}
		
		@Override
		public void onClick(View v) {

			// Dialog for editing the row note
			final View dialogLayout = LayoutInflater.from(listener.adapter.activity).inflate(R.layout.dialog_note, null);
			final EditText noteText = (EditText)dialogLayout.findViewById(R.id.dialogText);
			Button ok = (Button)dialogLayout.findViewById(R.id.dialogOKButton);
			Button cancel = (Button)dialogLayout.findViewById(R.id.dialogCancelButton);
			
			noteText.setFilters(new InputFilter[] { 
				    new InputFilter.LengthFilter(100) 
				});
			
			noteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			
			
			// Replacing stockDialog here drops the reference to any earlier dialog held in that
			// field.
			listener.adapter.stockDialog = new Dialog(listener.adapter.activity);
			listener.adapter.stockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			TextView noteTextTitle = (TextView)dialogLayout.findViewById(R.id.dialogTitle);
			noteTextTitle.setText(R.string.enter_note_title);
			
			listener.adapter.stockDialog.setContentView(dialogLayout);
			
			noteText.setText(listener.item.endTime);
			noteText.setLines(6);
			noteText.setOnFocusChangeListener(new DeliveryNoteFocusListener(this));
			
			// Read-only rows can still show their note, but the box gets no input type and OK is
			// removed, leaving Cancel as the only button.
			if ( listener.adapter.readOnly ) {
				noteText.setRawInputType(InputType.TYPE_NULL);
				ok.setVisibility(View.GONE);
			}
				
			
			ok.setOnClickListener(new DeliveryNoteSaveListener(this, noteText));
			
			cancel.setOnClickListener(new DeliveryNoteCancelListener(this));
			
			
			listener.adapter.stockDialog.show();
			// The popup that launched this action is closed once the dialog is up.
			listener.adapter.popup.dismiss();
			
		}
	}
