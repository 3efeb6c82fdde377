package app.list2;

import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * Holds the state of one expandable list: its groups, selection and scroll position.
 */
public class ExpandableGroup {
	public int selectedGroup=0;
	public int selectedChild=0;
	public int scrollPosition=0;
	public int selectedIndex = 0;

	public ArrayList groups=null;
	public String name="";
	public String subtitle="";
	public String description="";
	public ExpandableListView listView;
	public QuestionAdapter adapter;
	public QuestionAdapter owner;
	/** 1 once an answer in the questionnaire changed, so the next save writes it. */
	public int dirtyFlag;

	public ExpandableGroup() {
		// selectedGroup starts at -1 here, not at the field's 0. The other indices stay at 0.
		selectedGroup = -1;
		selectedChild = 0;
		scrollPosition = 0;
		groups = new ArrayList();
	}
}
