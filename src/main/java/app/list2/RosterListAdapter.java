/*
 * Shows shift groups as an expandable list. Each group row has a toggle that reflects whether any
 * of its shifts is checked, and each child row shows one shift with its own toggle. The
 * constructor fills two lists with the same ShiftGroup objects: groups, which the list displays,
 * and allGroups, the unfiltered set the filter searches. Toggle clicks write checked and modified
 * flags directly onto the ShiftEntry and ShiftGroup objects, then recompute group state. Filtering
 * builds new groups from the matching shifts, and publishResults swaps them into groups,
 * recomputes check states and expands every group.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;

public class RosterListAdapter extends BaseExpandableListAdapter implements Filterable {

	public Activity activity;
	public ExpandableListView listView;
	/**
	 * The list the view shows, and the one every position argument indexes into; each filter
	 * result replaces its contents.
	 */
	public 	ArrayList groups = null;
	/**
	 * The unfiltered set the filter always searches; an empty constraint publishes its elements
	 * back into groups.
	 */
	public 	ArrayList allGroups = null;

	private LayoutInflater inflater;
	
	public RosterListAdapter(Activity pActivity, ArrayList pGroups, ExpandableListView pListView){
		
		this.listView = pListView;
		this.activity = pActivity;
		
		// These are separate lists holding the same ShiftGroup objects, so clearing groups during
		// filtering leaves allGroups intact.
		this.groups = new ArrayList();;
		this.groups.addAll(pGroups);
	
		this.allGroups = new ArrayList();;
		this.allGroups.addAll(this.groups);
		
		 this.inflater = LayoutInflater.from(this.activity);
		
		// Sets checkState for each group before the first draw; this also invalidates the options
		// menu and notifies the view once per group.
		this.refreshGroups();
		
	}

	  /**
	   * Runs after each filter publish so that matching shifts are visible without the user
	   * expanding groups.
	   */
	  private void expandAll() {
		    for (int i = 0; i < this.groups.size(); i++) {
		      this.listView.expandGroup(i);
		    }
		  }

	/**
	 * checkState becomes 1 if at least one shift is checked, else 0, and the loop stops at the
	 * first checked shift. Example: shifts unchecked, checked, unchecked gives 1 after two
	 * iterations. The menu is invalidated so the activity can rebuild its items from the new
	 * state.
	 */
	private void refreshGroupChecked(ShiftGroup lg){
		lg.checkState = 0;
		for (Iterator itr = lg.shifts.iterator(); itr.hasNext(); ) {
			ShiftEntry le = (ShiftEntry) itr.next();
			if (le.checked){
				lg.checkState = 1;
				break;
			}
		}
		
		this.activity.invalidateOptionsMenu();
		notifyDataSetChanged();
	}

	/**
	 * An exception from any group ends the pass silently, and later groups keep their previous
	 * checkState.
	 */
	public void refreshGroups(){
		
		try{
			for (Iterator it = this.groups .iterator(); it.hasNext();) {
				ShiftGroup lg = (ShiftGroup) it.next();
				refreshGroupChecked(lg);
			}
		}catch (Exception e){
			
		}
		
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ShiftGroup group = (ShiftGroup) this.groups.get(groupPosition);
		ShiftEntry shift = group.shifts.get(childPosition);
		return shift;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		final ChildViewHolder holder;
		String text = "";
		
	    // A row is inflated only when no recycled view is offered. Otherwise the holder kept in
	    // the view's tag supplies the child views.
	    if (convertView == null){
	      vi = inflater.inflate(R.layout.list2_entry_row, parent, false);
	      
	      
	      holder = new ChildViewHolder();
	      holder.rowBackground = (RelativeLayout) vi.findViewById(R.id.rowBody);
	      
	      holder.rowContent = (RelativeLayout) vi.findViewById(R.id.rowContent);
	      
	      holder.titleView = (TextView) vi.findViewById(R.id.title);
	      holder.subtitleView = (TextView) vi.findViewById(R.id.subtitle);
	      holder.checkToggle = (ToggleButton) vi.findViewById(R.id.rosterCheckButton);
	      
	      
	      vi.setTag(holder);
	  }
	  else {
	    	holder = (ChildViewHolder) vi.getTag();
	  }
	    
	    final ShiftGroup lGroup = (ShiftGroup) this.groups.get(groupPosition);
	    final ShiftEntry lShift = lGroup.shifts.get(childPosition) ;
	    
	    holder.groupPosition = groupPosition;
	    holder.childPosition = childPosition;
	    // Every field is reset before it is filled, because a recycled row still shows the
	    // previous shift's text and toggle state.
	    holder.rowBackground.setBackgroundResource(android.R.color.transparent);
	    
	    
	    holder.titleView.setText(lShift.timeSheetGuid);
	    holder.subtitleView.setText("");
	    holder.checkToggle.setChecked(false);
	   
	    // The subtitle is built in stages: the note, then two spaces, a pound sign and payRate,
	    // then four spaces and roleTitle, each only when non-empty. Example: note "Late", payRate
	    // "9.50" and roleTitle "Chef" give "Late  £9.50    Chef".
	    text = lShift.note;
	    if (text!= null && text.length() > 0)
	    	holder.subtitleView.setText(lShift.note);
	    
	    text =  lShift.payRate;
	    if (text!= null && text.length() > 0)
		    holder.subtitleView.setText(holder.subtitleView.getText().toString() + "  " + "\u00A3"  + lShift.payRate);
	    
	    text =   lShift.roleTitle;
	    if (text!= null && text.length() > 0)
		    holder.subtitleView.setText(holder.subtitleView.getText().toString() + "    " + lShift.roleTitle);
	    
	    //when scrolling - need to check cached entry for flag
	    holder.checkToggle.setChecked(lShift.checked);
	    
		// A new listener replaces the one attached for the shift this recycled row showed before,
		// so clicks act on the current lShift and lGroup.
		holder.checkToggle.setOnClickListener(new  View.OnClickListener() {
            public void onClick(View v) {

        		// The toggle has already flipped when onClick runs, so isChecked is the user's new
        		// choice.
        		if (holder.checkToggle .isChecked()){
        			lShift.checked = true;
        		}else{
        			lShift.checked = false;
        		}
        		
        		lShift.modified = true;
	    	    lGroup.changed = true;
        			
            	// Recomputes the group's checkState so the group toggle follows the change in the
            	// child.
            	refreshGroupChecked(lGroup);

              }
            });
	    
		return vi;
	}
	
	

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((ShiftGroup) this.groups.get(groupPosition)).shifts.size();
	}

	/**
	 * A single RosterFilter is created on first use and reused for later calls.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null){
			filter = new RosterFilter();
		}
		return filter;
	}

	@Override
	public Object getGroup(int groupPosition) { 
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	/**
	 * Caches a child row's views in the row's tag. The two positions record what the row was last
	 * bound to.
	 */
	public static class ChildViewHolder {
		
		  public TextView titleView;
		  public TextView subtitleView;
		  public RelativeLayout rowBackground;
		  public RelativeLayout rowContent;
		  
		  public ToggleButton checkToggle;
		  public int groupPosition;
		  public int childPosition;
	}
	
	public static class GroupViewHolder {
		  public TextView groupLabel;
		  public ToggleButton groupToggle;

	}
	
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
		
		// The parent is cast so the row's click listener can expand and collapse groups through
		// it.
		final ExpandableListView parentList = (ExpandableListView) parent;
		
		final GroupViewHolder holder;
		View vi = convertView;
		
		if (convertView == null){
	      vi = inflater.inflate(R.layout.list2_entry_group, parent, false);
	      
	      holder = new GroupViewHolder();
	      
	      holder.groupLabel = (TextView) vi.findViewById(R.id.groupName);
	      holder.groupToggle = (ToggleButton) vi.findViewById(R.id.rosterCheckButton);
	      
	        vi.setTag(holder);
	    }
	    else {
	    	holder = (GroupViewHolder) convertView.getTag();
	    }
		
		// The toggle starts checked. The switch clears it for checkState 0 and leaves it checked
		// for 1 or any other value.
		holder.groupToggle.setChecked(true);
	    final ShiftGroup lg = (ShiftGroup) this.groups.get(groupPosition);
	    		
	    holder.groupLabel.setText(lg.name + " (" + lg.shifts.size() + ")");
	    	
	    
	    
	    switch (lg.checkState){
	    case 0: holder.groupToggle.setChecked(false); break;
	    case 1: if (lg.checkState == 1) holder.groupToggle.setChecked(true); break;
	    }
	    
	    // Applies the toggle's new state to every shift in the group and marks each one modified.
	    // checkState is then set to match directly. Example: checking a group of three with one
	    // checked leaves all three checked and checkState 1.
	    holder.groupToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	for (Iterator itr = lg.shifts.iterator(); itr.hasNext(); ) {
        			ShiftEntry le = (ShiftEntry) itr.next();
        			
	        		if (holder.groupToggle .isChecked()){
	        			le.checked = true;
	        		}else{
	        			le.checked = false;	        			
	        		}
	        		le.modified = true;
            	}
            	if (holder.groupToggle .isChecked())
        			lg.checkState = 1;
        		else
        			lg.checkState = 0;
            	
        		lg.changed = true;
        		notifyDataSetChanged() ;

              }
            });
	    
	    
		// A click anywhere on the group row toggles expansion of the groupPosition captured at
		// this bind.
		vi.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (parentList.isGroupExpanded(groupPosition)) {
			          parentList.collapseGroup(groupPosition);
			        } else {
			          parentList.expandGroup(groupPosition);
			        }
			    }
			});
		return vi;
			
	  }
	  
	

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	private RosterFilter filter;
	
	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread.
	 */
	private class RosterFilter extends Filter{

				
		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String guid;
			
			FilterResults results = new FilterResults();
			// A null or empty constraint restores the full set. Otherwise it matches,
			// case-insensitively, substrings of timeSheetGuid or note; a null note counts as
			// empty. Example: "Late" becomes "late" and matches the note "Running late".
			if (constraint != null && constraint.toString().length() > 0 ){
				ArrayList<ShiftGroup> filteredGroups = new ArrayList<ShiftGroup>();
				String filterCriteria = constraint.toString().toLowerCase();
					
				for (Iterator itr = allGroups  .iterator(); itr.hasNext(); ) {
					ShiftGroup lg = (ShiftGroup) itr.next();
					ArrayList ll = lg.shifts ;
					ArrayList<ShiftEntry> filteredShifts = new ArrayList<ShiftEntry>();
					
					for (Iterator itt = ll.iterator(); itt.hasNext(); ) {
						ShiftEntry lf = (ShiftEntry) itt.next();
						guid = lf.timeSheetGuid .toLowerCase();
						String note = "";
						

						
						note = lf.note;
						if (note != null)
							note = note.toLowerCase();
						else
							note = "";
						

						if (guid.contains(filterCriteria) || note.contains(filterCriteria))
							filteredShifts.add(lf);

					}//shift
					
					// Groups with no match are dropped. Kept groups hold the original ShiftEntry
					// objects, so toggling a shift in the filtered view also changes it in
					// allGroups, while checkState and changed are copied onto the new group.
					if (filteredShifts.size() > 0 ){
						ShiftGroup filteredGroup = new ShiftGroup();
						filteredGroup.shifts.addAll(filteredShifts);
						filteredGroup.name = lg.name ;			
						filteredGroup.guid = lg.guid ;
						filteredGroup.checkState = lg.checkState;
						filteredGroup.changed = lg.changed;
					    filteredGroups.add(filteredGroup);
					}
					
				}//group
				
				results.values = filteredGroups;
				results.count = filteredGroups.size();
				
			}else{
				synchronized (allGroups) {
					results.values = allGroups;
					results.count = allGroups.size();
				}//synchronise
			}
			
			
	        return results;
		
		}//end method

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
		        // groups is emptied and the view is told so before the refill. addAll copies
		        // elements, so groups never becomes the allGroups list itself. refreshGroups then
		        // recomputes checkState, and for filtered groups only the matching shifts count.
		        groups.clear();
 	        	notifyDataSetChanged();
        		groups.addAll((ArrayList<ShiftGroup>) results.values);
        		refreshGroups();
        		expandAll();
			
		}
		
	}	
}
