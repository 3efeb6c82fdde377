package app.list2;

import android.view.View;
import android.view.WindowManager;

/**
 * Keeps the soft keyboard shown when the note field gains focus, except in read-only mode.
 */
class NoteEditFocusListener implements View.OnFocusChangeListener {

		NoteDialogOpener opener;
		
		public NoteEditFocusListener ( NoteDialogOpener _opener ) {
			opener = _opener;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && !opener.listener.adapter.readOnly) {
				opener.listener.adapter.stockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}
