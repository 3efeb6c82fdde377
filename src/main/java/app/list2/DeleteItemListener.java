/*
 * Deletes a delivery row from the Delete action of the row popup in delivery mode. Two SQL
 * statements run through GlobalDataStore.database for the current deliveryGuid and the row's key.
 * The row is removed from its group and the list redrawn only when both statements succeed.
 */
package app.list2;

import android.view.View;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

class DeleteItemListener implements View.OnClickListener {

		StockRowClickListener listener;
		
		public DeleteItemListener ( StockRowClickListener _listener ) {
			listener = _listener;
		}
		
		@Override
		public void onClick(View v) {

			try{
				// Quote characters are doubled so the values stay SQL literals
				String deliveryGuid = String.valueOf(GlobalDataStore.deliveryGuid).replace("'", "''");
				// The row's staffGuid is the value matched against the StockGuid column in both
				// statements.
				String stockGuid = String.valueOf(listener.item.staffGuid).replace("'", "''");

				// Remove the pending row, then mark the item as not received
				String strSQL = "DELETE FROM OrderDeliveryDetails" +
						" WHERE OrderDeliveryGuid = '" + deliveryGuid  + "'" +
						" AND StockGuid = '" + stockGuid + "'" +
						" AND Rec_Status = '3'";
				GlobalDataStore.database.executeNonQuery(strSQL);
				
				strSQL = "UPDATE OrderDeliveryDetails SET Rec_Status = '5'" +
						" WHERE OrderDeliveryGuid = '" + deliveryGuid  + "'" +
						" AND StockGuid = '" + stockGuid + "'";
				// The UPDATE runs even if the DELETE matched nothing, so any remaining rows for
				// this delivery and stock key get Rec_Status '5'.
				GlobalDataStore.database.executeNonQuery(strSQL);
				
				// A DatabaseException skips these steps, so the row, popup and list stay as they
				// were and the error is only printed.
				listener.group.shifts.remove(listener.item);
				listener.adapter.popup.dismiss();
				listener.adapter.notifyDataSetChanged();
			}
			catch (CypDatabase.DatabaseException dex)
			{
				dex.printStackTrace();
			}
			
		}
	}
