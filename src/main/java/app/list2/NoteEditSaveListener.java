/*
 * Writes the trimmed note text onto the row and closes the dialog with no blank check, so an empty
 * box clears the note. It sets GlobalDataStore.dataChanged, not the deliveryChanged flag the
 * delivery listeners set.
 */
package app.list2;

import android.view.View;
import android.widget.EditText;

import app.util2.CommonUtils;
import com.zalvevel.common.GlobalDataStore;

class NoteEditSaveListener implements View.OnClickListener {

		NoteDialogOpener opener;
		EditText text;
		
		public NoteEditSaveListener ( NoteDialogOpener _opener, EditText _text ) {
			opener = _opener;
			text = _text;
		}
		
		@Override
		public void onClick(View v) {
			
			opener.listener.item.endTime = text.getText().toString().trim();
			opener.listener.item.startMinute = CommonUtils.normalizeType(opener.listener.item.startMinute);
			opener.listener.item.modified = true;
			GlobalDataStore.dataChanged = true;
			
			// Cancel the dialog
			opener.listener.adapter.stockDialog.cancel();
		}
	}
