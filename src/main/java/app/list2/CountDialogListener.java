/*
 * Opens the quantity dialog for one stocktake entry when its value is tapped. It keeps the
 * adapter, entry, row holder and group it was built with, fills a number picker from the entry's
 * current count, and hands itself to the OK and Cancel listeners, which read those same fields
 * back. The dialog lives in the adapter's shared dialog field, and that field is also the guard
 * that stops a second dialog from opening while one is on screen.
 */
package app.list2;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import java.util.Locale;

class CountDialogListener implements View.OnClickListener {

    final StocktakeAdapter adapter;
    final ShiftEntry item;
    final StocktakeAdapter.ChildViewHolder holder;
    final ShiftGroup group;

    CountDialogListener(StocktakeAdapter adapter, ShiftEntry item, StocktakeAdapter.ChildViewHolder holder,
                        ShiftGroup group) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
        this.group = group;
    }

    public void onClick(View v) {
        // A dialog still on screen blocks a second tap; a cancelled one is dropped so that a fresh
        // dialog is built below.
        if (adapter.dialog != null) {
            if (adapter.dialog.isShowing())
                return;
            else
                adapter.dialog = null;
        }
        adapter.dialog = new Dialog(adapter.activity);
        adapter.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = adapter.inflater;
        View layout = inflater.inflate(R.layout.dialog_number, null);

        final CyNumberPicker picker = 	(CyNumberPicker) layout.findViewById(R.id.timePicker);
        Button buttonOK = (Button) layout.findViewById(R.id.timeOkButton);
        Button buttonCancel = (Button) layout.findViewById(R.id.timeCancelButton);

        adapter.dialog.setContentView(layout);

        ((TextView) layout.findViewById(R.id.itemText)).setText(item.timeSheetGuid);
        picker.setHeader("");
        String value = "";
        try {
            // Whole counts show without decimals and others with two places, with a trailing ".00"
            // stripped: 3.0 gives "3", 2.5 gives "2.50", and 2.004 formats to "2.00" and then
            // becomes "2".
            if (Math.rint(item.extraTotal) != item.extraTotal)
                value = String.valueOf(String.format(Locale.getDefault(), "%1.2f", item.extraTotal)
                        .replace(".00",""));
            else
                value = String.valueOf((int) item.extraTotal);
        } catch (Exception ex) {}
        picker.setValue(value);
        picker.setLength("4,2");
        picker.setType(true);
        // Only entries whose count is zero get the extra picker mode, and the decimals setting
        // chooses which one.
        if (item.count == 0) {
            if (GlobalDataStore.kitStockTakeDecimals)
                picker.setTimeEntry(true);
            else
                picker.setEditing(true);
        }

        buttonOK.setOnClickListener(new CountPickerConfirmListener(this, picker));
        buttonCancel.setOnClickListener(new CountPickerCancelListener(this));

        adapter.dialog.show();
    }
}
