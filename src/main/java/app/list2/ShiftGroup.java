/*
 * Groups shift entries under a name and guid with a checkState, which the roster adapter sets to 1
 * when any shift is checked, and a changed flag; totalHours sums totalPay only over shifts whose
 * hours are positive.
 */
package app.list2;

import java.util.ArrayList;
import java.util.Iterator;

public class ShiftGroup {
	
	public String name ="";
	public String guid = "";
	public int checkState = 0;
	public Boolean changed = false;
	public ArrayList<ShiftEntry> shifts = null;

	public ShiftGroup() {
		this.shifts = new ArrayList();

	}

	public double totalHours() {
		double lt = 0;
		
		for (Iterator it = this.shifts.iterator(); it.hasNext();) {
			ShiftEntry le = (ShiftEntry) it.next();
			if (le.hours > 0)
				lt = lt + le.totalPay();
		}
			
		return lt;
	}
	
	public double getTotal() {
		return totalHours();
	}
}
