/*
 * Holds a count limit and an enabled flag for a meal rule, which GlobalDataStore.getMealReg
 * returns.
 */
package com.zalvevel.mealreg;

public class MealRule
{
	int limit;
	boolean enabled;

	public int getLimit()
	{
		return this.limit;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

}
