/*
 * OK button of the hard-limit alert; it does nothing, so the quantity is not stored and the
 * quantity dialog stays open for another value.
 */
package app.list2;

import android.content.DialogInterface;

class MaxLimitOkListener
  implements DialogInterface.OnClickListener
{
  MaxLimitOkListener(PickerConfirmListener confirmListener)
  {
  }

  @Override
public void onClick(DialogInterface dialog, int which)
  {
  }
}
