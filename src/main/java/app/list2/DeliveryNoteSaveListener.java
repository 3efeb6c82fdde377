/*
 * Writes the delivery note from the dialog onto the row, or keeps the dialog open when the
 * forced-note rule refuses a blank note.
 */
package app.list2;

import android.view.View;
import android.widget.EditText;

import app.util2.CommonUtils;
import com.zalvevel.common.GlobalDataStore;

class DeliveryNoteSaveListener implements View.OnClickListener {

		DeliveryNoteDialogOpener opener;
		EditText text;
		
		public DeliveryNoteSaveListener ( DeliveryNoteDialogOpener _opener, EditText _text ) {
			opener = _opener;
			text = _text;
		}
		
		@Override
		public void onClick(View v) {
			// proceed is reset to true on each press. It is cleared only when the trimmed text is
			// empty, deliveryMode and deliveryForceNote are on, and extraTotal exceeds units by
			// more than 1. For example, extraTotal 5 with units 3 blocks a blank note, while 4
			// with 3 does not.
			opener.listener.adapter.proceed = true;								
			if ( text.getText().toString().trim().length() == 0 ) {
				if ( GlobalDataStore.deliveryMode ) { 
					if ( GlobalDataStore.deliveryForceNote) {
						if ((opener.listener.item.extraTotal - opener.listener.item.units ) > 1 ) opener.listener.adapter.proceed = false;
					}
				}
			}
			
			// A blocked save stores nothing and leaves the dialog open; otherwise the trimmed text
			// replaces endTime, an empty text included.
			if ( opener.listener.adapter.proceed ) {
				opener.listener.item.endTime = text.getText().toString().trim();
				opener.listener.item.startMinute = CommonUtils.normalizeType(opener.listener.item.startMinute);
				opener.listener.item.modified = true;
				GlobalDataStore.deliveryChanged = true;
				
				// Cancel the dialog
				opener.listener.adapter.stockDialog.cancel();
			}
		}
	}
