package app.list2;

import android.app.AlertDialog;
import android.view.View;

/**
 * Confirms adding the tapped item. The positive button inserts it into the delivery, and the
 * negative button only closes the dialog.
 */
class StockItemClickListener implements View.OnClickListener {
    final StockItemAdapter adapter;
    final ShiftEntry item;
    
    StockItemClickListener(StockItemAdapter adapter, ShiftEntry item) {
        this.adapter = adapter;
        this.item = item;
    }

    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
		builder.setTitle(2131820705);
		builder.setMessage(2131820704);
		builder.setPositiveButton(2131820627, new ConfirmAddListener(this));
		builder.setNegativeButton(2131820614, new CancelAddListener(this));
		builder.show();
    }
}
