/*
 * Cancel button of the quantity dialog; it closes stockDialog and the row keeps its previous
 * quantity.
 */
package app.list2;

import android.view.View;

class PickerCancelListener
  implements View.OnClickListener
{
  final StockDialogClickListener listener;

  PickerCancelListener(StockDialogClickListener listener)
  {
    this.listener = listener;
  }

  @Override
public void onClick(View v)
  {
    this.listener.adapter.stockDialog.cancel();
  }
}
