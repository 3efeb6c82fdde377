package app.list2;

import android.widget.PopupWindow;

/**
 * Dismiss listener of the non-delivery popup; onDismiss is empty, so closing the popup changes
 * nothing.
 */
class PopupDismissListener	implements PopupWindow.OnDismissListener {

		StockRowClickListener listener;
		
		public PopupDismissListener ( StockRowClickListener _listener ) {
			listener = _listener;
		}
		
		@Override
		public void onDismiss() {
			
		}
	}
