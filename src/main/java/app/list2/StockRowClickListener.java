/*
 * Handles taps on a row's actions area. Outside delivery mode GlobalDataStore.clickAction decides:
 * 0 opens CyKitStockItemInfo directly, 1 shows an ActionPopup with Detail and Note, and other
 * values do nothing. In delivery mode the popup offers Note and, for editable rows with units 0 or
 * less, Delete. The popup goes into adapter.popup, the adapter's shared ActionItems are rebound to
 * this row on each tap, and adapter.hidePopup is posted to close it after 5000 ms.
 */
package app.list2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.util2.ActionPopup;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitStockItemInfo;

class StockRowClickListener implements View.OnClickListener {

	 
		OrderExpandableAdapter adapter;
		ShiftEntry item;
		ShiftGroup group;
		
		
		public StockRowClickListener ( OrderExpandableAdapter _adapter, ShiftEntry _item, ShiftGroup _group  ) {
			adapter = _adapter;
			item = _item;
			group = _group;
		
		}
		
		
		@Override
		public void onClick(final View v) {

			if ( !GlobalDataStore.deliveryMode )
				switch ( GlobalDataStore.clickAction ) {
					case 0:

						// Uses the same extras, currentEntry assignment and request code 9 as
						// OpenStockInfoListener.
						Bundle bundle = new Bundle();
						bundle.putString("StockGuid", item.staffGuid);
						GlobalDataStore.currentEntry = item;
						Intent intent = new Intent(adapter.activity, CyKitStockItemInfo.class);
						intent.putExtras(bundle);
						adapter.activity.startActivityForResult(intent, 9);

						break;
					case 1:

						// Show popup for options Details / Note
						adapter.popup = new  ActionPopup(v);

						adapter.popup.addItem(adapter.detailAction);

						// noteAction and detailAction are single objects on the adapter, so their
						// listeners are replaced on every tap to point at this row.
						adapter.noteAction.setListener(new NoteDialogOpener(this));

						//  Open details screen
						adapter.detailAction.setListener(new OpenStockInfoListener(this));

						// Check - if readOnly, only show if note available
						if ( adapter.readOnly ) {	
							// Read-only rows show Note only when endTime has text, so Detail may
							// be the only entry.
							if ( item.endTime != null && item.endTime.length() > 0  )
								adapter.popup.addItem(adapter.noteAction);
						} else {
							adapter.popup.addItem(adapter.noteAction);
						}

						adapter.popup.setAnimStyle(4);

						adapter.popup.setOnDismissListener(new PopupDismissListener(this));

						adapter.popup.show();

						// Cancel any pending handler to hide
						v.removeCallbacks(adapter.hidePopup);

						int delay = 5000;
						v.postDelayed(adapter.hidePopup, delay);

						break;
				}
			else
			{
				//delivery mode
				adapter.popup = new  ActionPopup(v);
				
				// deleteAction is bound on every delivery tap but added to the popup only by the
				// units test below.
				adapter.deleteAction.setListener(new DeleteItemListener(this));

				adapter.noteAction.setListener(new DeliveryNoteDialogOpener(this));


				adapter.popup.addItem(adapter.noteAction);
				adapter.popup.setAnimStyle(4);
				adapter.popup.setOnDismissListener(new DeliveryPopupDismissListener(this));
				
				// Allow removing the row when no quantity is expected
				if ( !adapter.readOnly )  {
					// Example: units 0 or -2 offers Delete, while units 3 does not.
					if ( item.units <= 0 ) {
						adapter.popup.addItem(adapter.deleteAction);
					}
					Log.v("StockOrders", "Order - " + item.comment);
					
					adapter.popup.show();
				} else {
					// In read-only mode the popup opens only when endTime has text, and then it
					// holds only Note.
					if ( item.endTime != null && item.endTime.length() > 0  )
						adapter.popup.show();
				}	
				
				// Cancel any pending handler to hide
				v.removeCallbacks(adapter.hidePopup);

				int delay = 5000;
				v.postDelayed(adapter.hidePopup, delay);
			}
		}
			
			
	}
