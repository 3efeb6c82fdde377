/*
 * Yes button of the alert that PickerConfirmListener shows when payRate times the picked value
 * exceeds 100 and neither limit applies. It stores the picker's value as extraTotal and hours,
 * marks the row and delivery changed, recalculates the group and closes stockDialog.
 */
package app.list2;

import android.content.DialogInterface;

import app.util2.CommonUtils;
import com.zalvevel.common.GlobalDataStore;

class LargeQuantityContinueListener
  implements DialogInterface.OnClickListener
{
  final PickerConfirmListener confirmListener;

  LargeQuantityContinueListener(PickerConfirmListener confirmListener)
  {
    this.confirmListener = confirmListener;
  }

  @Override
public void onClick(DialogInterface dialog, int which)
  {
    // The picker is read again here, and the deliveryForceNote check from PickerConfirmListener is
    // not run on this path.
    this.confirmListener.listener.item.extraTotal = this.confirmListener.picker.getDecimal();
    this.confirmListener.listener.item.hours = this.confirmListener.listener.item.extraTotal;
    this.confirmListener.listener.item.startMinute = CommonUtils.normalizeType(this.confirmListener.listener.item.startMinute);
    this.confirmListener.listener.item.modified = true;
    GlobalDataStore.deliveryChanged = true;
    this.confirmListener.listener.adapter.updateGroup(this.confirmListener.listener.group);
    this.confirmListener.listener.adapter.stockDialog.cancel();
  }
}
