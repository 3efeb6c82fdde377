/*
 * Opens a confirmation before removing a menu item, passing itself to ConfirmRemoveListener and
 * CancelRemoveListener, which reach the adapter, guid and position through its fields.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

class RemoveMenuItemListener implements View.OnClickListener {
    final MenuItemAdapter listener;
    final String menuItemGuid;
    /**
     * Index into the adapter's menuItems, captured when the edit dialog was built.
     */
    final int position;
    
    RemoveMenuItemListener(MenuItemAdapter listener, String menuItemGuid, int position) {
        this.listener = listener;
        this.menuItemGuid = menuItemGuid;
        this.position = position;
    }

    public void onClick(View view) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(listener.activity);
		builder.setTitle("Remove Menu Item");
		builder.setMessage("Do you want to remove this menu item and related temperature reading records?");
		builder.setPositiveButton(R.string.ok, new ConfirmRemoveListener(this));
		builder.setNegativeButton(R.string.Cancel, new CancelRemoveListener(this));
		builder.show();
    }
}
