/*
 * Builds and shows the note dialog for a row outside delivery mode, reached from the popup's Note
 * action when GlobalDataStore.clickAction is 1. The dialog goes into the adapter's shared
 * stockDialog field. NoteEditCancelListener and NoteEditSaveListener close it through that field,
 * and StockDialogClickListener ignores edit taps while it shows. The box starts with the row's
 * endTime text, which only NoteEditSaveListener writes back.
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

class NoteDialogOpener implements View.OnClickListener {

		StockRowClickListener listener;
		
		public NoteDialogOpener ( StockRowClickListener _listener ) {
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
			
			
			// Any earlier dialog held in stockDialog is replaced by this one.
			listener.adapter.stockDialog = new Dialog(listener.adapter.activity);
			listener.adapter.stockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			TextView noteTextTitle = (TextView)dialogLayout.findViewById(R.id.dialogTitle);
			noteTextTitle.setText(R.string.enter_note_title);
			
			listener.adapter.stockDialog.setContentView(dialogLayout);
			
			noteText.setText(listener.item.endTime);
			noteText.setLines(6);
			noteText.setOnFocusChangeListener(new NoteEditFocusListener(this));
			
			// In read-only mode StockRowClickListener adds Note only when endTime has text, so
			// this branch shows an existing note with no OK button.
			if ( listener.adapter.readOnly ) {
				noteText.setRawInputType(InputType.TYPE_NULL);
				ok.setVisibility(View.GONE);
			}
				
			
			ok.setOnClickListener(new NoteEditSaveListener(this, noteText));
			
			cancel.setOnClickListener(new NoteEditCancelListener(this));
			
			
			listener.adapter.stockDialog.show();
			// The popup that launched this action is closed once the dialog is up.
			listener.adapter.popup.dismiss();
			
		}
	}
