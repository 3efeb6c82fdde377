/*
 * Child-row click handler that asks the user to confirm adding the shift entry; Add goes to
 * ConfirmAddListener and Cancel to CancelAddListener, both reading this object's adapter and item.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

class StockItemClickListener implements View.OnClickListener {
    final StockItemAdapter adapter;
    final ShiftEntry item;
    
    StockItemClickListener(StockItemAdapter adapter, ShiftEntry item) {
        this.adapter = adapter;
        this.item = item;
    }

    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
		builder.setTitle(R.string.add_stock_item_title);
		builder.setMessage(R.string.add_stock_item_message);
		builder.setPositiveButton(R.string.Add, new ConfirmAddListener(this));
		builder.setNegativeButton(R.string.Cancel, new CancelAddListener(this));
		builder.show();
    }
}
