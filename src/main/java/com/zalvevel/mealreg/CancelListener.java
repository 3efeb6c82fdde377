/*
 * Closes the large-order dialog and leaves the item level and the total unchanged.
 */
package com.zalvevel.mealreg;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{
	final AddClickListener listener;

	CancelListener(AddClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		//Do nothing;
	}
}
