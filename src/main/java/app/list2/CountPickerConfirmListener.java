/*
 * Saves the number picked in the count dialog onto the entry, records it in the stocktake's shared
 * item map, refreshes the adapter and closes the dialog.
 */
package app.list2;

import android.view.View;

import app.util2.CommonUtils;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitStockTake;

class CountPickerConfirmListener implements View.OnClickListener {

    final CountDialogListener listener;
    final CyNumberPicker picker;

    CountPickerConfirmListener(CountDialogListener listener, CyNumberPicker picker) {
        this.listener = listener;
        this.picker = picker;
    }

    public void onClick(View v) {
        listener.item.extraTotal = picker.getDecimal();
        listener.item.hours = listener.item.extraTotal;
        // In unit mode, hours holds the count divided by the entry's divisor: picking 6 with a
        // divisor of 12 gives hours 0.5, while extraTotal keeps 6.
        if (GlobalDataStore.stockTakeInUnits)
            listener.item.hours /= listener.item.getDivisor();
        listener.holder.rowLayout.setBackgroundResource(R.color.YellowPale);
        // countedLines and the title change only on an entry's first count, so re-editing does not
        // count it twice.
        if (!listener.item.checked) {
            GlobalDataStore.countedLines++;
            listener.adapter.activity.setTitle("Stocktake (" + GlobalDataStore.countedLines + "/" + GlobalDataStore.stockTakeTotal + ")");
        }
        listener.item.checked = true;
        listener.item.priority = CommonUtils.normalizeType(listener.item.priority);
        // Taking the key out of removedItems and putting the entry in stockItems marks it counted
        // again. refreshGroup runs before the dialog closes so that the group icon and total are
        // redrawn.
        CyKitStockTake.removedItems = CyKitStockTake.removedItems.replace(listener.item.staffGuid, "");
        CyKitStockTake.stockItems.put(listener.item.staffGuid, listener.item);
        listener.adapter.refreshGroup(listener.group);
        listener.adapter.dialog.cancel();
    }
}
