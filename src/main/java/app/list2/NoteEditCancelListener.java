/*
 * Cancel button of NoteDialogOpener's dialog; it closes stockDialog and leaves the row's note
 * unchanged.
 */
package app.list2;

import android.view.View;

class NoteEditCancelListener implements View.OnClickListener {

		NoteDialogOpener opener;
		
		public NoteEditCancelListener ( NoteDialogOpener _opener ) {
			opener = _opener;
		}
		
		@Override
		public void onClick(View v) {
			opener.listener.adapter.stockDialog.cancel();
			
		}
	}
