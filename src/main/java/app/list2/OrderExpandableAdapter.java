/*
 * Feeds an ExpandableListView with groups of ShiftEntry rows, choosing each row's texts, colours
 * and amount from the entry and GlobalDataStore flags. It also holds the state the row listeners
 * in this package share: the current ActionPopup, the quantity and note dialogs, the three popup
 * actions and the proceed flag. allGroups is the full set copied in the constructor; visibleGroups
 * is what the list shows and what OrderFilter refills. Each listener here that sets a row's
 * extraTotal ends in updateGroup, which recomputes the grand total over allGroups, sets the
 * group's checkState and refreshes the list and options menu.
 */
package app.list2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.CommonUtils;
import com.zalvevel.common.GlobalDataStore;

public class OrderExpandableAdapter extends BaseExpandableListAdapter implements  
 Filterable {

	
	Activity activity;
	/**
	 * Both lists start as separate ArrayLists holding the same ShiftGroup objects, so row edits
	 * show in either. Filtered results are new ShiftGroup copies that hold the same ShiftEntry
	 * rows.
	 */
	public ArrayList allGroups;
	private OrderFilter filter;
	public ArrayList visibleGroups = null;
	boolean readOnly = false;
	public ExpandableListView list;
	LayoutInflater inflater;
    /**
     * Grand total from the latest updateGroup, summed over allGroups.
     */
    public double total = 0;
	/**
	 * Compared with 0 in getChildView to pick the sequence-1 row styling; the constructor stores
	 * whatever value the caller passes.
	 */
	public int mode = -1;
	ActionPopup popup;
    /**
     * One runnable for the whole adapter; it dismisses whichever popup adapter.popup holds when it
     * runs.
     */
    PopupHideRunnable hidePopup =  new PopupHideRunnable();
	
	ActionItem detailAction;
	ActionItem noteAction;
	ActionItem deleteAction;
	
	/**
	 * PickerConfirmListener and DeliveryNoteSaveListener set and read this within one click to
	 * decide whether to store; NoteDialogSaveListener sets it back to true.
	 */
	boolean proceed = true;
	/**
	 * Holds whichever dialog is current: the quantity dialog or one of the note dialogs from the
	 * popup. StockDialogClickListener opens nothing new while it shows. noteDialog below holds
	 * only the forced-note dialog from PickerConfirmListener.
	 */
	Dialog stockDialog;
	Dialog noteDialog;

	// -------------------------------------------------------------------------------------------------------------
	// Constructor

	public OrderExpandableAdapter(Activity activity,  ArrayList visibleGroups, 
			boolean readOnly, boolean picStyle, ExpandableListView _list, int _mode ) {
		
		
		this.activity = activity;
		mode = _mode;
		// Copying into new lists means filtering clears and refills the adapter's own list, not
		// the one passed in.
		this.visibleGroups = new ArrayList();
		this.visibleGroups.addAll(visibleGroups);
		this.allGroups = new ArrayList();
		this.allGroups.addAll(this.visibleGroups);
		this.list = _list;
		this.readOnly = readOnly;
		inflater = LayoutInflater.from(this.activity);
		
		detailAction = new ActionItem();
		detailAction.setLabel("Detail");
		detailAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_action_detail));
		
		// Update each group to calculate totals, etc
		for ( ShiftGroup group : (ArrayList<ShiftGroup>) this.visibleGroups ) 
			updateGroup(group);
		
		// By this point updateGroup has run for each group, so checkState and total are set before
		// the list first draws.
		noteAction = new ActionItem();
		noteAction.setLabel("Note");
		noteAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_action_edit));
		
		deleteAction = new ActionItem();
		deleteAction.setLabel("Delete");
		deleteAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_accept));
		
		
	}
	
	/**
	 * Expands by position, so it covers exactly the groups in visibleGroups; it is called after
	 * each filter result.
	 */
	private void expandAll() {
		for (int i=0;i<this.visibleGroups.size();i++) {
			list.expandGroup(i);
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	// Recalculate a group - totals, etc
	final void updateGroup(ShiftGroup group) {
		// Example: a group of 4 rows with extraTotal 2, 0, 1.5 and 0 has entered 2 and gets
		// checkState 2. No entries gives 0 and all 4 gives 1. A negative extraTotal counts as not
		// entered.
		int rows = group.shifts.size();
		int entered = 0;
		double total = 0;
		
		// The total comes from totalHours of every group in allGroups, not only the passed group
		// or the visible ones, so filtering leaves it unchanged.
		for (ShiftGroup grp : (ArrayList<ShiftGroup>) allGroups ) {
			total += grp.totalHours();
		}
		
		for (ShiftEntry shift : group.shifts ) {
			if (shift.extraTotal > 0) entered++;
		}
		
		// State of group
		group.checkState = 0;
		
		if (entered == 0)
			group.checkState = 0;
		else if (rows == entered)
			group.checkState = 1; // checked
		else
			group.checkState = 2; // partial
		
		// A total of 12.5 is written as "£12.50". invalidateOptionsMenu rebuilds the activity's
		// menu so it can show the new text.
		GlobalDataStore.orderTotalText = "£" + String.format("%1.2f", total);
		activity.invalidateOptionsMenu();
		this.total = total;
		this.notifyDataSetChanged();
	}

	
	/**
	 * Recomputes each visible group; an exception partway is swallowed and the remaining groups
	 * are skipped.
	 */
	public void refreshGroups() {
		
		try {
			for (ShiftGroup _group : (ArrayList<ShiftGroup>) visibleGroups ) {
				updateGroup(_group);
			}
		} catch (Exception ex) {
			
		}
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ShiftGroup) visibleGroups.get(groupPosition)).shifts.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// All ids are 0 and hasStableIds is false, so the list works by position.
		return 0;
	}

	
	class PopupHideRunnable implements Runnable {

	    @Override
	    public void run() {
	    	// The null check covers a run before any popup was created.
	    	if ( popup != null) popup.dismiss();
	    }
	}
	
	// -------------------------------------------------------------------------------------------------
	// Get view for row

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		
		ChildHolder holder = null;
		View view = null;
		
		// A view is inflated only when the list has none to reuse; the holder caches the lookups
		// in the view's tag.
		if (convertView == null) {
		
			// The amount column is hidden only at inflate time, so it follows the deliveryMode
			// value seen when the view was created.
			if (GlobalDataStore.useTabletLayout.booleanValue() ) 
				view = inflater.inflate(R.layout.list_order_row_tablet, null);
			else
				view = inflater.inflate(R.layout.list_order_row, null);
			
			holder = new ChildHolder();
			holder.row = (RelativeLayout)view.findViewById(R.id.rowLayout);
			holder.actionsLayout = (RelativeLayout)view.findViewById(R.id.actionsLayout);
			holder.nameText = (TextView)view.findViewById(R.id.nameText);
			holder.detailText = (TextView)view.findViewById(R.id.detailText);
			holder.unitText = (TextView)view.findViewById(R.id.unitText);
			holder.alertText = (TextView)view.findViewById(R.id.alertText);
			holder.totalText = (TextView)view.findViewById(R.id.totalText);
			holder.amountText = (TextView)view.findViewById(R.id.amountText);
			holder.editButton = (TextView)view.findViewById(R.id.editButton);
			holder.noteRow = view.findViewById(R.id.noteRow);
			
			// Amount column is only shown in delivery mode
			if ( !GlobalDataStore.deliveryMode ) holder.amountText.setVisibility(View.GONE);
			view.setTag(holder);
			
		}  else {	
			view = convertView;
			holder = (ChildHolder)view.getTag();
		}
		
		final ShiftGroup group = (ShiftGroup)visibleGroups.get(groupPosition);
		final ShiftEntry item = group.shifts.get(childPosition); 
		// Recycled views carry the previous row's state, so visibility and background are reset
		// before this row is applied.
		holder.noteRow.setVisibility(View.GONE);
		
		holder.groupIndex = groupPosition;
		holder.childIndex = childPosition;
		
		holder.unitText.setVisibility(View.GONE);
		holder.alertText.setVisibility(View.GONE);
		
		// With orderType not 6 and a non-zero count the unit label shows. Only count 1 sets its
		// text to "kg"; any other count keeps the text already on the view.
		if ( GlobalDataStore.orderType != 6 ) 
			if ( item.count != 0 ) {
				holder.unitText.setVisibility(View.VISIBLE);
				if ( item.count == 1 ) holder.unitText.setText("kg");
			}
		holder.row.setBackgroundResource(android.R.color.transparent);
		
		
		holder.nameText.setText(item.timeSheetGuid);
		
		
		// Applies to sequence-1 rows in mode 0 outside delivery mode. extraTotal 0 greys the row
		// and disables its buttons, and any other value turns the name red. Later background rules
		// can still replace the colour set here.
		if ( item.sequence == 1 && mode == 0 && !GlobalDataStore.deliveryMode ) {
			
			if ( item.extraTotal == 0 ) {
				holder.nameText.setTextColor(Color.BLACK);
				holder.row.setBackgroundResource(R.color.row_inactive);
				holder.editButton.setEnabled(false);
				holder.actionsLayout.setEnabled(false);
			} else {
				holder.nameText.setTextColor(Color.RED);
				holder.row.setBackgroundResource(R.color.row_active);
				holder.editButton.setEnabled(true);
				holder.actionsLayout.setEnabled(true);
			}
		} else {	
			holder.nameText.setTextColor(Color.BLACK);
			holder.row.setBackgroundResource(android.R.color.transparent);
			holder.editButton.setEnabled(true);
			holder.actionsLayout.setEnabled(true);
		}
		
		// Mixed text
		holder.detailText.setText("");
		
		if (!GlobalDataStore.deliveryMode ) {
			if ( item.units < 0 ) {
				// Negative row amount - show the note only
				if ( item.endTime != null && item.endTime.length() > 0  ) holder.detailText.setText(item.endTime);
			} else {
			
				// Note
				if ( item.note != null && item.note.length() > 0 ) holder.detailText.setText(item.note);
			
				// Pack size
				if ( item.roleTitle != null && item.roleTitle.length() > 0  ) holder.detailText.setText(holder.detailText.getText().toString() + "   Qty/Pack: " + item.roleTitle);
				
				// Price
				if ( item.payRate != null && item.payRate.length() > 0  ) holder.detailText.setText(holder.detailText.getText().toString() + "   Price: " + item.payRate);
			}
			
			// Alert when the amount is at or below the row limit
			if ( item.rowIndex > 0  ) {
				// Example: rowIndex 5 with extraAmount 3 or 5 shows the alert, while 6 does not; a
				// rowIndex of 0 or less turns the check off.
				if ( item.extraAmount <= item.rowIndex  ) {
					holder.alertText.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// In delivery mode
			
			
			if ( GlobalDataStore.isImagesPending ) {
				
				// Note
				if ( item.note != null && item.note.length() > 0 ) holder.detailText.setText(item.note);
				
				// Pack size
				if ( item.roleTitle != null && item.roleTitle.length() > 0  ) holder.detailText.setText(holder.detailText.getText().toString() + "   Qty/Pack: " + item.roleTitle);
				
				// Price
				if ( item.payRate != null && item.payRate.length() > 0  ) holder.detailText.setText(holder.detailText.getText().toString() + "   Price: " + item.payRate);
				
				
			}
		}
		
		// Common
		// Note
		if ( item.endTime != null && item.endTime.length() > 0  ) {
			// The note row and the "Note: " text appear whenever endTime has text, in every mode,
			// appended after whatever detail text was built above.
			holder.noteRow.setVisibility(View.VISIBLE);
			holder.detailText.setText(holder.detailText.getText().toString() + "  " + "Note: " + item.endTime);
		}
		
		
		// Amount field for allowing manual entry
		NumberFormat formatter = new DecimalFormat("0.00"); 
		if ( GlobalDataStore.showKgDecimals )  formatter = new DecimalFormat("0.000");
		
		// A non-zero count uses the fixed pattern, so 2.5 shows "2.50", or "2.500" with
		// showKgDecimals. Count 0 drops a zero fraction, so 3.0 shows "3" and 2.5 stays "2.5".
		if ( item.count != 0 ) {
			holder.amountText.setText(formatter.format(item.units));
			holder.editButton.setText(formatter.format(item.extraTotal));
		} else {
			if ( Math.rint(item.units) != item.units ) {
				holder.amountText.setText(String.valueOf(item.units));
			} else {
				holder.amountText.setText(String.valueOf((int)item.units));
			}
			if ( Math.rint(item.extraTotal) != item.extraTotal ) {
				holder.editButton.setText(String.valueOf(item.extraTotal));
			} else {
				holder.editButton.setText(String.valueOf((int)item.extraTotal));
			}
				
		}
		
		// Row background color
		if ( item.extraTotal > 0  ) {
			// QTY added
			holder.row.setBackgroundResource(R.color.row_active_border);
			// Background rules run in order and the last that applies wins: entered quantity,
			// negative units with nothing entered, the delivery-mode tests, then roleDescription
			// A, C or R. With fillRowOnOrder off, units 4 and extraTotal 4 keep the border colour,
			// while extraTotal 3 fills the row.
			if ( GlobalDataStore.fillRowOnOrder )
				holder.row.setBackgroundResource(R.color.row_active);
			else
				if ( item.extraTotal != item.units ) holder.row.setBackgroundResource(R.color.row_active);
		} else {
			// No qty added 
			if ( item.extraTotal == 0 )
				if ( GlobalDataStore.deliveryMode ) {
					// In delivery mode a row with nothing entered is still filled when it was
					// modified or has a non-zero recStatus.
					if ( item.modified || item.recStatus != 0 ) holder.row.setBackgroundResource(R.color.row_active);
				}
		}
		
		// No qty set and negative row amount
		if ( item.units < 0 && item.extraTotal == 0  ) {
			holder.row.setBackgroundResource(R.color.delivery_neg);
		}
				
		if ( GlobalDataStore.deliveryMode ) {
			//Delivery mode
			
			// nothing expected on the delivery
			if ( item.units == 0 )
				holder.row.setBackgroundResource(R.color.delivery_ok);      
			
			// comment and roleDescription are read with equalsIgnoreCase called on the field, so
			// each row needs non-null values for both.
			if ( item.comment.equalsIgnoreCase("R") )
				holder.row.setBackgroundResource(R.color.delivery_neg);
			
		}
		
		
		// Row colour based on the status held in roleDescription; X leaves it unchanged
		if ( item.roleDescription.equalsIgnoreCase("A") )  { 
			holder.row.setBackgroundResource(R.color.row_active_border);
		}
		if ( item.roleDescription.equalsIgnoreCase("C") )  {
			holder.row.setBackgroundResource(R.color.delivery_part);
		}
		if ( item.roleDescription.equalsIgnoreCase("R") )  {
			holder.row.setBackgroundResource(R.color.delivery_neg);
		}
		
		holder.totalText.setText("");
		// totalPay is shown with two decimals and a pound sign only when a quantity is entered and
		// orderType is not 6.
		if ( item.extraTotal > 0  && GlobalDataStore.orderType != 6) holder.totalText.setText("£" +  String.format("%1.2f", item.totalPay()));
		
		// Tapping the amount copies units into the entry, so units 6 makes extraTotal and hours 6.
		// Units 0 changes nothing, and readOnly blocks the tap.
		holder.amountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( readOnly ) return;
				
				// Sets amount to row qty
				if ( item.units != 0 ) {
					item.extraTotal = item.units;
					item.hours = item.units;
					item.startMinute = CommonUtils.normalizeType(item.startMinute);
					item.modified = true;  
					GlobalDataStore.deliveryChanged = true;
					updateGroup(group);
				}	
			}
		});
		
		// New listeners are made on every bind so they carry the row shown now, not the row a
		// recycled view showed before.
		holder.editButton.setOnClickListener(new StockDialogClickListener(this, item, group));
		holder.actionsLayout.setOnClickListener(new StockRowClickListener(this, item, group));
		return view;

	}

	// -------------------------------------------------------------------------------------------------------
	// Get row count for group
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Any failure, such as a position past the end of visibleGroups, returns 0 rows instead of
		// throwing.
		int count = 0;
		try {
			ShiftGroup group = (ShiftGroup)visibleGroups.get(groupPosition);
			count = group.shifts.size();
		} catch (Exception ex ) {
			
		}
		return count;
	}
	

	// -------------------------------------------------------------------------------------------------------
	// Set case to filter

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new OrderFilter();
		}
		return filter;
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
		return 0;
	}


	// ---------------------------------------------------------------------------------------------------
	// Get view for order group

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {


		GroupHolder holder = null;
		View view = null;
		
		if (convertView == null) {
			
			if (GlobalDataStore.useTabletLayout.booleanValue())
				view = inflater.inflate(R.layout.list_order_group_tablet, null);
			else
				view = inflater.inflate(R.layout.list_order_group, null);
			
			holder = new GroupHolder();
			holder.label = (TextView)view.findViewById(R.id.groupLabel);
			holder.icon = (ImageView)view.findViewById(R.id.groupIcon); 
			view.setTag(holder);
			
		} else {	
			view = convertView;
			holder = (GroupHolder)view.getTag();
		}

		ShiftGroup group = (ShiftGroup)visibleGroups.get(groupPosition);
		holder.label.setText(group.name);
		
		// checkState 0 clears the icon with resource 0; a value outside 0 to 2 leaves the icon the
		// recycled view had.
		switch (group.checkState) {
		case 0 : 
			holder.icon.setImageResource(0);
			break;
		case 1 : 
			holder.icon.setImageResource(R.drawable.ic_order_ok);
			break;
		case 2 : // Partial
			holder.icon.setImageResource(R.drawable.ic_delivery_part);
			break;
		}
		 
		return view;
	}
	

	public static class GroupHolder {
		public TextView label;
		public ImageView icon;
	}

	
	public static class ChildHolder {
		public View noteRow;
		public RelativeLayout row;
		public RelativeLayout actionsLayout;
		public TextView nameText;
		public TextView detailText;
		public TextView unitText;
		
		public TextView amountText;
		public TextView totalText;
		public TextView alertText;
		public TextView editButton;
		
		public int groupIndex;
		public int childIndex;
	}

	
	@Override
	public boolean hasStableIds() {
		return false;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows aren't selectable; taps act through the listeners set on each row's views in
		// getChildView.
		return false;
	}



	// -------------------------------------------------------------------------------------------------------
	// Filter class

	private class OrderFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// performFiltering runs on the Filter's worker thread and publishResults on the UI
			// thread, so allGroups is read off the UI thread here.
			FilterResults results = new FilterResults();

			// We implement here the filter logic
			if (constraint == null || constraint.toString().length() <= 0) {
				// No filter implemented we return all the list
				synchronized (allGroups) {
					results.values = allGroups;
					results.count = allGroups.size();
				}
			} else {

				final ArrayList matchGroups = new ArrayList();
				// We perform filtering operation

				final String compareValueLC = constraint.toString().toLowerCase();

				// A row matches when the lowercased constraint appears in its lowercased
				// timeSheetGuid or note, so "app" matches "Apple". Groups with no match are
				// dropped, and the rest are copied with only name, guid and the matching rows.
				for (ShiftGroup _group : (ArrayList<ShiftGroup>) allGroups ) {

					ArrayList subGroup = _group.shifts;
					ArrayList matchValues = new ArrayList();

					for (ShiftEntry shift : (ArrayList<ShiftEntry>) subGroup ) {

						final String guid = shift.timeSheetGuid.toLowerCase();
						// note and timeSheetGuid must be non-null for each row here.
						final String note = shift.note.toLowerCase();

						if ( guid.contains(compareValueLC) || note.contains(compareValueLC) )
							matchValues.add(shift);

					}

					if ( matchValues.size() > 0 )  {

						ShiftGroup group = new ShiftGroup();
						group.shifts.addAll(matchValues);
						group.name = _group.name;
						group.guid = _group.guid;
						matchGroups.add(group);

					}
				}

				results.values = matchGroups;
				results.count = matchGroups.size();

			}

			return results;
		}



		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// visibleGroups is refilled in place, so the same list object stays bound. With no
			// constraint, results.values is allGroups itself, copied in by addAll.
			visibleGroups.clear();
			notifyDataSetChanged();
			// Now we have to inform the adapter about the new list filtered
			visibleGroups.addAll( (ArrayList)results.values );
			// Filtered groups are new ShiftGroup objects, so refreshGroups sets their checkState
			// before expandAll opens every group.
			refreshGroups();
			
			notifyDataSetChanged();
			expandAll();
		}

	}

}
