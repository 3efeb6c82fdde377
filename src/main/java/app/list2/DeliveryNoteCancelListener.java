/*
 * Cancel button of the delivery note dialog: it closes whatever dialog the adapter's stockDialog
 * field holds, which DeliveryNoteDialogOpener set to the note dialog, and leaves the row's note
 * unchanged.
 */
package app.list2;

import android.view.View;

class DeliveryNoteCancelListener implements View.OnClickListener {

		DeliveryNoteDialogOpener opener;
		
		public DeliveryNoteCancelListener ( DeliveryNoteDialogOpener _opener ) {
			opener = _opener;
		}
		
		@Override
		public void onClick(View v) {
			opener.listener.adapter.stockDialog.cancel();
			
		}
	}
