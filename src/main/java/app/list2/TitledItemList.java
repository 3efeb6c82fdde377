/*
 * Pairs a title with an items list that starts empty.
 */
package app.list2;

import java.util.ArrayList;

public class TitledItemList {
	public ArrayList items = null;
	public String title = "";
	
	
	public TitledItemList() {
		items = new ArrayList();
	}
}
