/*
 * Holds one shift's fields as public strings and numbers and derives money and unit values from
 * them, parsing payRate and divisor each time they are needed.
 */
package app.list2;

import com.zalvevel.common.GlobalDataStore;

public class ShiftEntry {

	public String title = "";
	/** The StockGuid when the entry is a stock line. */
	public String staffGuid = "";
	public double unitRate = 0d;
	
	public String startTime = "";
	public String endTime = "";
	
	public String note = "";
	public String roleTitle = "";
	public String roleDescription = "";
	public String payPerHourRaw = "";
	public String roleGuidRaw = "";	
	public String payRate = "";
	
	public String extraText = "";
	public String comment = "";

	public String status ="";
	public String category = "";
	public double hours = 0;
	public double units = 0;
	public String divisor = "";

	public double amountA = 0;
	public double quantity = 0;
	public String timeSheetGuid = "";
	public String sourceId = "";
	
	public double extraAmount = 0d;
	public double extraTotal = 0d;
	
	public int recStatus = 0;
	public int count = 0;
	
	public int startMinute = 0;
	
	public int priority = 0;
	public int rowIndex = 0;
	public int sortOrder = 0;
	
	public int sortKey = 0;
	public int sequence = 0;
	
	
	/**
	 * Set by the roster list's toggles. modified is set on every toggle click.
	 */
	public boolean checked = false;
	
	public boolean modified = false;
	
	/**
	 * Multiplies hours by payRate parsed as a double; an empty or non-numeric payRate yields 0.
	 * Example: hours 7.5 and payRate "10" give 75.0.
	 */
	public double totalPay(){
		double ld = 0;
		
		try{ld = this.hours * Double.parseDouble(this.payRate);}catch(Exception e){}
		return ld;
		
	}
	
	/**
	 * GlobalDataStore.stockTakeInUnits chooses between units times hourlyUnits and units times
	 * payRate. Example: units 2, payRate "12", divisor "4" gives 6.0 when the flag is set and 24.0
	 * otherwise. Any parse failure gives 0.
	 */
	public double computeAmount(){
		double ld = 0;
		
		try{
			if (GlobalDataStore.stockTakeInUnits)
				ld = this.units * this.hourlyUnits();
			else
				ld = this.units * Double.parseDouble(this.payRate);
		}catch(Exception e){}
		return ld;
		
	}
	
	public double hourlyUnits(){
		double ld = 0;
		try{ld = (Double.parseDouble(this.payRate) / this.getDivisor());}catch(Exception e){}
		return ld;
	}
	
	/**
	 * Falls back to 1 when divisor is empty, non-numeric or zero, so hourlyUnits does not divide
	 * by zero.
	 */
	public double getDivisor(){
		double ld = 1d;
		try{ld = Double.parseDouble(this.divisor);}catch(Exception e){}
		if (ld == 0d) ld = 1d;
		return ld;
	}
	
	public double getPackSize(){ return getDivisor(); }
	public double getUnitPrice(){ return hourlyUnits(); }
	public double getLineTotal(){ return totalPay(); }
}
