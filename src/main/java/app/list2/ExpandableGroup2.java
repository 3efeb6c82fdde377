/*
 * Holds one menu group: a title, a depth and a children list that starts empty.
 */
package app.list2;

import java.util.ArrayList;

public class ExpandableGroup2 {
	public int depth = 0;
	public ArrayList children = null;
	public String title = "";
	
	public ExpandableGroup2() {
		children = new ArrayList();
		depth = 0;
	}
}
