/*
 * Expandable list adapter showing ShiftEntry items grouped under ShiftGroup headers, with text
 * search through its Filter. The constructor copies the given groups into visibleGroups and
 * allGroups; filtering reads allGroups and refills visibleGroups, after which every group is
 * expanded. Tapping a child opens a confirmation through StockItemClickListener, and confirming
 * calls addItemToDelivery, which writes an OrderDeliveryDetails row and finishes the activity with
 * a result code.
 */
package app.list2;

import android.app.Activity;
import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DateUtils;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class StockItemAdapter extends BaseExpandableListAdapter implements Filterable {
	
	private StockFilter filter;
	/**
	 * Unfiltered groups, the source for every filter pass; nothing here changes it after
	 * construction.
	 */
	public ArrayList allGroups;
    /**
     * Groups currently displayed; every getter indexes into this list, so positions refer to the
     * filtered view.
     */
    public ArrayList visibleGroups = null;
    public ExpandableListView listView;
    Activity activity;
    private LayoutInflater inflater;
    
    public StockItemAdapter(ExpandableListView listView, Activity activity, ArrayList visibleGroups) {
    	this.activity = activity;
    	this.listView = listView;
    	// Both lists are fresh copies, so clearing visibleGroups in publishResults never empties
    	// allGroups or the caller's list.
    	this.visibleGroups = new ArrayList();
    	this.visibleGroups.addAll(visibleGroups);
    	this.allGroups = new ArrayList();
    	this.allGroups.addAll(this.visibleGroups);
    	inflater = LayoutInflater.from(this.activity);
    }
    
    /**
     * Called after each filter result so matches show without the user expanding groups.
     */
    private void expandAll() {
        int count = getGroupCount();
        for (int i = 0; i < count; i++) {
        	listView.expandGroup(i);
        }
    }	

	final void addItemToDelivery(ShiftEntry item) {
		// One random UUID serves as both OrderDeliveryDetailGuid and Rec_Id.
		String guid = UUID.randomUUID().toString();
	    ContentValues cv = new ContentValues();
	    cv.put("QtyToBeDelivered", "0");
	    cv.put("ModifiedOn", DateUtils.getNowIso());
	    cv.put("ReasonForChangeNote", "Add new item");
	    cv.put("LineAction", "R");
	    cv.put("Rec_Status", "3");
	    cv.put("OrderDeliveryDetailGuid", guid);
	    cv.put("Rec_Id", guid);
	    cv.put("OrderDeliveryGuid", GlobalDataStore.deliveryGuid);
	    // The entry's staffGuid is stored as StockGuid and its payRate as the unit price.
	    cv.put("StockGuid", item.staffGuid);
	    cv.put("UnitPriceExVat", item.payRate);
	    cv.put("CreatedOn", DateUtils.getNowIso());
	    // insertOrThrow raises an SQLException on failure, so the result is set and the activity
	    // finished only after a successful insert.
	    GlobalDataStore.database.database.insertOrThrow("OrderDeliveryDetails", null, cv);
		
	    // RESULT_FIRST_USER is 1, so the caller receives 13.
	    activity.setResult(Activity.RESULT_FIRST_USER + 12);
	    activity.finish();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ShiftGroup group = (ShiftGroup) visibleGroups.get(groupPosition);
    	return group.shifts.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildHolder holder = null;
    	
    	if (convertView == null) {
            convertView = inflater.inflate(R.layout.member_item, null);
            holder = new ChildHolder();
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.flagLayout = (RelativeLayout) convertView.findViewById(R.id.flagLayout);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.priceView = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
    	
    	ShiftGroup group = (ShiftGroup) visibleGroups.get(groupPosition);
		ShiftEntry item = group.shifts.get(childPosition);
		holder.rowLayout.setBackgroundResource(android.R.color.transparent);
		// The name view shows timeSheetGuid, the same field the filter matches on.
		holder.nameView.setText(item.timeSheetGuid);
	    holder.priceView.setText(item.payRate);
	    
	    // A new listener per bind ties the row to the entry it now shows; children are not
	    // selectable, so this listener is the only tap route.
	    holder.rowLayout.setOnClickListener(new StockItemClickListener(this, item));
	    
	    return convertView;
	}

	public static class ChildHolder {
	    public RelativeLayout rowLayout;
	    public RelativeLayout flagLayout;
		public TextView nameView;
	    public TextView priceView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// An out-of-range group position yields 0 children instead of throwing.
		try {
			ShiftGroup group = (ShiftGroup) visibleGroups.get(groupPosition);
	    	return group.shifts.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (filter == null) {
			filter = new StockFilter();
		}
		return filter;
	}
	
    private class StockFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread; an empty constraint returns allGroups itself,
            // while a non-empty one builds new ShiftGroup copies holding only matching entries.
            FilterResults results = new FilterResults();

            // We implement here the filter logic
            if (constraint == null || constraint.toString().length() == 0) {
                // No filter implemented we return all the list
                synchronized (allGroups) {
                	results.values = allGroups;
                    results.count = allGroups.size();
                }
            } else {            	
            	ArrayList filteredGroups = new ArrayList();
            	// Matching is a case-insensitive substring test on timeSheetGuid or note, e.g.
            	// "ab" matches "xABy"; groups left with no matches are dropped.
            	String cons = constraint.toString().toLowerCase();
            	for (Iterator i = allGroups.iterator(); i.hasNext();) {
            		ShiftGroup group = (ShiftGroup) i.next();
            		ArrayList matchingItems = group.shifts;
            		//Keep matching items
            		ArrayList filteredItems = new ArrayList();
            		for (Iterator filtereditems = matchingItems.iterator(); filtereditems.hasNext();) {
            			ShiftEntry item = (ShiftEntry) filtereditems.next();
            			String name = item.timeSheetGuid.toLowerCase();
            			String note = item.note.toLowerCase();
            			if (name.contains(cons) || note.contains(cons)) {
	            			filteredItems.add(item);
	            		}
            		}
            		//Keep group if any matching items
            		if (filteredItems.size() > 0) {
            			ShiftGroup newGroup = new ShiftGroup();
            			newGroup.shifts.addAll(filteredItems);
            			// Copied groups keep the original name and checkState.
            			newGroup.name = group.name;
            			newGroup.checkState = group.checkState;
            			filteredGroups.add(newGroup);
            		}
            	}              	
                results.values = filteredGroups;
                results.count = filteredGroups.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) { 
        	// Runs on the UI thread; visibleGroups is refilled by copying rather than reassigned,
        	// so it never becomes the same list as allGroups, which the empty-constraint branch
        	// returns directly.
        	visibleGroups.clear();
        	StockItemAdapter.this.notifyDataSetChanged();
        	visibleGroups.addAll((ArrayList) results.values);
            StockItemAdapter.this.notifyDataSetChanged();
            expandAll();
        }
    }	

	@Override
	public Object getGroup(int groupPosition) {
		return visibleGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return visibleGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// All group ids are 0, and hasStableIds reports false.
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
    	
    	if (convertView == null) {
    		// The layout is chosen only when inflating; a recycled header keeps the layout it was
    		// created with.
    		if (GlobalDataStore.useAltGroupLayout) {
    			convertView = inflater.inflate(R.layout.stock_group_item_alt, null);	
    		} else {
    			convertView = inflater.inflate(R.layout.stock_group_item, null);
    		}
			holder = new GroupHolder();
    		holder.title = (TextView) convertView.findViewById(R.id.groupName);
    		holder.icon = (ImageView) convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
    	
    	ShiftGroup group = (ShiftGroup) visibleGroups.get(groupPosition);
    	holder.title.setText(group.name);
	    return convertView;
	}
	
	public static class GroupHolder {
	    public TextView title;
	    public ImageView icon;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
}
