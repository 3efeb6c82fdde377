/*
 * Carries out the increment that AddClickListener holds back at MAXIMUM_ORDER. It raises the
 * level, adds one unit price to the selection total, sends message 0 to the activity's handler and
 * refreshes the list.
 */
package com.zalvevel.mealreg;

import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

class ConfirmListener implements DialogInterface.OnClickListener
{
	final AddClickListener listener;

	ConfirmListener(AddClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		listener.item.level += 1;

		String price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, listener.item.code, GlobalDataStore.currentForm.email);

		try
		{
			listener.adapter.selection.totalPrice += Double.parseDouble(price);
			listener.adapter.selection.uiHandler.sendEmptyMessage(0);
		}
		catch (Exception exception)
		{
		}

		listener.adapter.notifyDataSetChanged();
	}
}
