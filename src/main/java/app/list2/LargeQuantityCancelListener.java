/*
 * No button of the large-quantity alert; it does nothing, so nothing is stored and the quantity
 * dialog stays open.
 */
package app.list2;

import android.content.DialogInterface;

class LargeQuantityCancelListener
  implements DialogInterface.OnClickListener
{
  LargeQuantityCancelListener(PickerConfirmListener confirmListener)
  {
  }

  @Override
public void onClick(DialogInterface dialog, int which)
  {
  }
}
