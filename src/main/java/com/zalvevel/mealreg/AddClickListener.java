/*
 * Handles a tap on a meal row's add button by raising the item's count by one and adding one unit
 * price to the running total. It does nothing while the Bluetooth flag is set with device status
 * 2, or when the item is not editable, or when the item has reached its rule's limit. At level
 * MAXIMUM_ORDER the increment is left to ConfirmListener, after the user confirms in a dialog.
 */
package com.zalvevel.mealreg;

import adapter.student.Settings2;

import android.app.AlertDialog;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;

class AddClickListener implements View.OnClickListener
{
	final Settings2 item;
	final MealSelectionAdapter adapter;

	AddClickListener(MealSelectionAdapter adapter, Settings2 item)
	{
		this.adapter = adapter; 
		this.item = item;
	}

	public void onClick(View v)
	{
		// Ignore the tap while the Bluetooth flag is set and the device status equals 2.
		if(CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2)
			return;
		
		if (item.editable)
		{
			final int MAXIMUM_ORDER = 10;
			int limit;

			try
			{
				MealRule mealRule = GlobalDataStore.getMealReg(GlobalDataStore.currentForm.step, item.minValue, item.maxValue);

				limit = mealRule.getLimit();

				// With a limit of 3, an item at level 3 stays at 3.
				if (item.level == limit)				
					return;
			}
			catch(Exception ex)
			{				
				// A failed rule lookup ignores the tap.
				ex.printStackTrace();
				
				return;
			}

			// add level
			if (item.level == MAXIMUM_ORDER)
			{
				AlertDialog.Builder resultsDialog = new AlertDialog.Builder(adapter.activity);
				
				resultsDialog.setTitle("Confirmation required");
				resultsDialog.setMessage("Confirmation required for large order. Do you want to proceed?");
				resultsDialog.setNegativeButton(R.string.cancel, new CancelListener(this));
				resultsDialog.setPositiveButton("Proceed", new ConfirmListener(this));
				resultsDialog.show();

				// The price is added once the large order is confirmed
				return;
			}
			else
			{
				item.level += 1;
			}

			// If the price does not parse, the total and the handler message are skipped, but the
			// list is still refreshed.
			String price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, item.code, GlobalDataStore.currentForm.email);

			try
			{
				adapter.selection.totalPrice += Double.parseDouble(price);
				adapter.selection.uiHandler.sendEmptyMessage(0);
			}
			catch (Exception exception)
			{
			}

			adapter.notifyDataSetChanged();
		}
		
	}
}
