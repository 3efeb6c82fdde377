/*
 * Confirms removal of a menu item: deletes its TempMenus row, deletes its temperature readings
 * whose Rec_Status is 3, sets Rec_Status to 5 on the readings that remain, then drops the entry
 * from the adapter's list and closes the edit dialog. The update must follow the delete; in the
 * other order the status-3 rows would already be rewritten to 5 and survive.
 */
package app.list2;

import android.content.DialogInterface;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

class ConfirmRemoveListener implements DialogInterface.OnClickListener {
    final RemoveMenuItemListener listener;
    
    ConfirmRemoveListener(RemoveMenuItemListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
    	try {			
		    String menuItemSql = "DELETE FROM " + "TempMenus" + " WHERE MenuItemGuid = '" + listener.menuItemGuid + "' ";
		    GlobalDataStore.database.executeNonQuery(menuItemSql);
		    
		    String menuItemTempSql = "DELETE FROM " + "FoodTemperatureReadings" + " WHERE Rec_Status = 3 AND MenuItemGuid = '" + listener.menuItemGuid + "' ";
		    GlobalDataStore.database.executeNonQuery(menuItemTempSql);
		    
		    String menuItemTempRecordsSql = "UPDATE " + "FoodTemperatureReadings" + " SET Rec_Status = 5 WHERE MenuItemGuid = '" + listener.menuItemGuid + "' ";
		    GlobalDataStore.database.executeNonQuery(menuItemTempRecordsSql);
		    
		    // Removes by the position captured when the edit dialog opened; a database exception
		    // skips these steps, so the list and the open dialog stay as they were.
		    listener.listener.menuItems.remove(listener.position);
		    listener.listener.notifyDataSetChanged();
		    listener.listener.dialog.dismiss();
		    
		} catch (CypDatabase.DatabaseException e) {
			e.printStackTrace();
		}
    }
}
