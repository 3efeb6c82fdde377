/*
 * Dismiss listener set on the delivery-mode popup; onDismiss is empty, so closing the popup
 * changes no state.
 */
package app.list2;

import android.widget.PopupWindow;

class DeliveryPopupDismissListener	implements PopupWindow.OnDismissListener {

		StockRowClickListener listener;
		
		public DeliveryPopupDismissListener ( StockRowClickListener _listener ) {
			listener = _listener;
		}
		
		@Override
		public void onDismiss() {
			
		}
	}
