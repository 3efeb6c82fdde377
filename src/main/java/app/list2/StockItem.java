/*
 * Mutable record of one stock line whose constructor gives every field a start value: empty text,
 * zero counts, unselected, increment 0.01.
 */
package app.list2;

public class StockItem {
	public String guid;
	public String code;
	public String name;
	public String unit;
	public int count;
	public int sortOrder;
	public int type;
	public double increment;
	public Boolean selected;

	public StockItem(String guid) {
		this.guid = guid;
		this.selected = false;
		this.name = "";
		this.code = "";
		this.unit = "";
		this.count = 0;
		this.sortOrder = 0;
		this.type = 0;
		this.increment = 0.01;
	}

}
