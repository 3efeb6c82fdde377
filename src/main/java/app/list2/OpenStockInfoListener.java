/*
 * Detail action of the row popup. It passes the row's staffGuid as "StockGuid" in the extras, puts
 * the row in GlobalDataStore.currentEntry, starts CyKitStockItemInfo for a result and then closes
 * the popup.
 */
package app.list2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitStockItemInfo;

class OpenStockInfoListener implements View.OnClickListener {

		StockRowClickListener listener;
		
		public OpenStockInfoListener ( StockRowClickListener _listener ) {
			listener = _listener;
		}
		
		@Override
		public void onClick(View v) {

			Bundle bundle = new Bundle();
			bundle.putString("StockGuid", listener.item.staffGuid);
			GlobalDataStore.currentEntry = listener.item;
			Intent intent = new Intent(listener.adapter.activity, CyKitStockItemInfo.class);
			intent.putExtras(bundle);
			// Request code 9 is the same one StockRowClickListener uses when clickAction 0 opens
			// this screen directly.
			listener.adapter.activity.startActivityForResult(intent, 9);
			listener.adapter.popup.dismiss();
		}
	}
