/*
 * Backs a two-level expandable list of stock lines in groups and lets the user set each line's
 * counted quantity or note. The constructor copies the given groups into allGroups, the full set,
 * and into visibleGroups, the set the list shows. The filter rebuilds visibleGroups from allGroups
 * by matching search text, then recomputes totals and expands every group. Child rows draw
 * quantities, prices and highlight colours from shared settings in GlobalDataStore. Tapping a
 * row's cells opens a quantity keypad, a detail screen or a note editor, and each quantity edit
 * marks the entry modified, sets the global data-changed flag and calls updateGroupTotal to
 * refresh the total, the group's check state and the list.
 */
package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.CommonUtils;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitStockItemInfo;

public class StockListAdapter extends BaseExpandableListAdapter implements Filterable {
	Activity activity;
	/**
	 * Every group as passed in; the shown code only reads it after construction, so an empty
	 * search restores the full list from here.
	 */
	public ArrayList allGroups;
	/**
	 * Groups currently shown; all position-based getters index into this list, and publishResults
	 * refills it in place rather than assigning a new list.
	 */
	public ArrayList visibleGroups = null;
	boolean readOnly = false;
	/**
	 * Sum of getTotal over allGroups, not only visible groups, as of the last updateGroupTotal
	 * call.
	 */
	public double total = 0.00;
	public ExpandableListView listView;
	LayoutInflater inflater;
	/**
	 * One shared runnable, so removeCallbacks can cancel a pending auto-dismiss before a new one
	 * is posted.
	 */
	HidePopupRunnable hidePopupTask = new HidePopupRunnable();
	boolean expanded = true;
	/**
	 * When true, the sent-units column stays visible and keypad input is capped at entry.units;
	 * otherwise the column is hidden and input is capped at entry.extraAmount.
	 */
	boolean receiving = false;
	ActionItem detailItem;
	ActionItem noteItem;
	ActionPopup popup;
	/**
	 * Current quantity or note dialog; keeping it lets a tap on the quantity cell do nothing while
	 * either dialog is open.
	 */
	Dialog dialog;

	/**
	 * The receiving argument is unboxed into a boolean, so passing null throws a
	 * NullPointerException.
	 */
	public StockListAdapter(Activity activity, ArrayList groups, boolean readOnly, boolean expanded, ExpandableListView listView, Boolean receiving) {
		this.activity = activity;			
		this.receiving = receiving;
		visibleGroups = new ArrayList();
		visibleGroups.addAll(groups);		
		allGroups = new ArrayList();
		allGroups.addAll(visibleGroups);
		this.listView = listView;		
		this.readOnly = readOnly;		
		inflater = LayoutInflater.from(activity);
	
		detailItem = new ActionItem();
		detailItem.setTitle("Detail");
		detailItem.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_action_action_info_main));
	
    // Each group's check state is set before the first draw; every call also invalidates the
    // options menu and notifies the list.
    for ( ShiftGroup group:(ArrayList<ShiftGroup>)  visibleGroups) {
    	  updateGroupTotal(group);
    }
    
    noteItem = new ActionItem();
		noteItem.setTitle("Note");
		noteItem.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_action_content_new_dark));
 	}

	/**
	 * Expands every visible group by position; called after a filter so the refilled groups appear
	 * open.
	 */
	private void expandAll(){
		for (int count = 0; count < visibleGroups.size(); count++){
			this.listView.expandGroup(count);
		}
	}

	/**
	 * Recomputes the grand total from allGroups, and the check state of the given group only.
	 * checkState is 0 when no child has extraTotal above zero, 1 when every child has, and 2 when
	 * some but not all have; for example 3 children with 2 counted gives 2. The total is written
	 * with a pound sign and two decimals to GlobalDataStore.orderTotalText, the options menu is
	 * invalidated so it can redraw, and the list is notified.
	 */
	final void updateGroupTotal(ShiftGroup group){
		double total = 0.00;
		int childCount = group.shifts.size();
		int checkCount = 0;
		for ( ShiftGroup g:(ArrayList<ShiftGroup>)  allGroups) {
			total = total + g.getTotal();
		}

		for ( ShiftEntry shift:group.shifts) {
			if (shift.extraTotal > 0) {
				checkCount = checkCount + 1;
			}
		}

		group.checkState = 0;
		if (checkCount > 0){
			group.checkState = 2;
			if(childCount == checkCount){
				group.checkState = 1;
			}
		}

		GlobalDataStore.orderTotalText = "\u00A3" + String.format("%1.2f", total);
		activity.invalidateOptionsMenu();
		this.total = total;
		notifyDataSetChanged();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows take no selection; all interaction goes through the cell listeners set in
		// getChildView.
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ShiftGroup group = (ShiftGroup) visibleGroups.get(groupPosition);
		return group.shifts.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 0; hasStableIds returns false, so the list does not depend on
		// these ids.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean lastChild, View view, ViewGroup parent) {

		ChildHolder childHolder;
		// The layout choice is read only when a new view is inflated, so a change to
		// useUltraLayout affects only rows inflated afterwards.
		if(view == null){
			if (GlobalDataStore.useUltraLayout) {
				view = inflater.inflate(R.layout.item_stock_child_ultra, null);
			} else{
				view = inflater.inflate(R.layout.item_stock_child, null);
			}

			childHolder = new ChildHolder();
			childHolder.leftPanel = (RelativeLayout) view.findViewById(R.id.leftPanel);
			childHolder.rightPanel = (RelativeLayout) view.findViewById(R.id.rightPanel);
			childHolder.titleText = (TextView) view.findViewById(R.id.textViewStockText);
			childHolder.labelText = (TextView) view.findViewById(R.id.textViewStockLabel);
			childHolder.unitText = (TextView) view.findViewById(R.id.textViewUnit);
			childHolder.priceText = (TextView) view.findViewById(R.id.textViewStockPrice);
			childHolder.unitsText = (TextView) view.findViewById(R.id.textViewUnits);
			childHolder.qtyText = (TextView) view.findViewById(R.id.textViewQty);
			childHolder.divider = view.findViewById(R.id.channel_divider);

			// Hidden once at inflation; the shown code never changes receiving after construction,
			// so the column need not be restored later.
			if (!receiving){
				childHolder.unitsText.setVisibility(View.GONE);
			}
			view.setTag(childHolder);
		}else{
			childHolder = (ChildHolder) view.getTag();
		}

		final ShiftGroup shiftGroup = (ShiftGroup) visibleGroups.get(groupPosition);
		final ShiftEntry entry =  shiftGroup.shifts.get(childPosition);
		
		// Reset before the conditions below so a recycled row does not keep the previous entry's
		// divider, unit label or backgrounds.
		childHolder.divider.setVisibility(View.GONE);

		childHolder.groupPosition = groupPosition;
		childHolder.childPosition = childPosition;

		childHolder.unitText.setVisibility(View.GONE);
		// Nonzero count shows the unit label unless displayMode is 6; only count 1 sets its text
		// to kg, any other nonzero count keeps the label's existing text.
		if (GlobalDataStore.displayMode != 6){
			if (entry.count != 0){
				childHolder.unitText.setVisibility(View.VISIBLE);
				if (entry.count == 1){
					childHolder.unitText.setText("kg");
				}
			}
		}
		
		childHolder.qtyText.setBackgroundResource(android.R.color.transparent);
		childHolder.leftPanel.setBackgroundResource(android.R.color.transparent);

		childHolder.titleText.setText(entry.timeSheetGuid);
		childHolder.labelText.setText("");

		// In the full layout a negative units value shows only endTime; otherwise note, pack
		// quantity and price are appended in that order, with the price computed per unit from
		// getUnitPrice under unitPricing. For example note Frozen and roleTitle 12 give "Frozen
		// Qty/Pack: 12".
		if (!GlobalDataStore.compactMode) {
			if (entry.units < 0) {
				if ((entry.endTime != null) && (entry.endTime.length() > 0)) {
					childHolder.labelText.setText(entry.endTime);
				}
			}else{
				if ((entry.note != null) && (entry.note.length() > 0)) {
					childHolder.labelText.setText(entry.note);
				}

				if ((entry.roleTitle != null) && (entry.roleTitle.length() > 0)) {
					childHolder.labelText.setText(childHolder.labelText.getText().toString() + "   Qty/Pack: " + entry.roleTitle);
				}
				if ((entry.payRate != null) && (entry.payRate.length() > 0)) {
					if (GlobalDataStore.unitPricing) {
						childHolder.labelText.setText(childHolder.labelText.getText().toString() + "    Per unit: \u00A3" + String.format("%1.2f", entry.getUnitPrice()));
					}else {
						childHolder.labelText.setText(childHolder.labelText.getText().toString() + "   Price: " + entry.payRate);
					}
				}
			}

			// A non-empty endTime shows the divider here, whereas the compact branch appends it to
			// the label as a note.
			if ((entry.endTime != null) && (entry.endTime.length() > 0)) {
				childHolder.divider.setVisibility(View.VISIBLE);
			}
		}else{
			// In compact mode details appear only when showItemDetails is set, and the price is
			// always the raw payRate text.
			if (GlobalDataStore.showItemDetails){
				if ((entry.note != null) && (entry.note.length() > 0)) {
					childHolder.labelText.setText(entry.note);
				}

				if ((entry.roleTitle != null) && (entry.roleTitle.length() > 0)) {
					childHolder.labelText.setText(childHolder.labelText.getText().toString() + "   Qty/Pack: " + entry.roleTitle);
				}
				if ((entry.payRate != null) && (entry.payRate.length() > 0)) {
					childHolder.labelText.setText(childHolder.labelText.getText().toString() + "   Price: " + entry.payRate);
				}
			}

			if ((entry.endTime != null) && (entry.endTime.length() > 0)) {
				childHolder.labelText.setText(childHolder.labelText.getText().toString() + "  Note: " + entry.endTime);
              }
		}
		
		// Two decimals by default and three under threeDecimals; for example 1.5 becomes 1.50 or
		// 1.500.
		NumberFormat format = new DecimalFormat("0.00");

		if (GlobalDataStore.threeDecimals){
			format = new DecimalFormat("0.000");
		}

		// Entries with a nonzero count always show decimals; others drop them when the value is
		// whole, so 4.0 shows as 4 while 4.25 shows as 4.25 or 4.250.
		if (entry.count != 0){ //weighed item
			childHolder.unitsText.setText(format.format(entry.units));
			childHolder.qtyText.setText(format.format(entry.extraTotal));
		}else {
			if (Math.rint(entry.units) != entry.units) {
				childHolder.unitsText.setText(format.format(entry.units));
			}else {
				childHolder.unitsText.setText(String.valueOf((int)entry.units));
			}

			if (Math.rint(entry.extraTotal) != entry.extraTotal) {
				childHolder.qtyText.setText(format.format(entry.extraTotal));
			}else {
				childHolder.qtyText.setText(String.valueOf((int)entry.extraTotal));
			}
		}

		// Counted entries get indigo_selection, switched to expansion2 either always under
		// highlightCounted or only when the count differs from units; for example units 10 and
		// extraTotal 8 give expansion2 even with highlightCounted off.
		if (entry.extraTotal > 0) {
			childHolder.leftPanel.setBackgroundResource(R.color.indigo_selection);
			if (GlobalDataStore.highlightCounted){
				childHolder.leftPanel.setBackgroundResource(R.color.expansion2);
			}else{
				if(entry.extraTotal != entry.units){
					childHolder.leftPanel.setBackgroundResource(R.color.expansion2);
				}
			}
		}

		// When sending, a count above the available extraAmount marks the quantity cell with the
		// transfer colour.
		if(!receiving){
			if(entry.extraAmount < entry.extraTotal){
				childHolder.qtyText.setBackgroundResource(R.color.transfer);
			}
		}

		// Compact colours override the choice above: units 0 gives transfer, and a comment of R in
		// either case then overrides that with blue_on_grey.
		if (GlobalDataStore.compactMode){
			if(entry.units == 0){
				childHolder.leftPanel.setBackgroundResource(R.color.transfer);
			}
			if (entry.comment.equalsIgnoreCase("R")){
				//blue background
				childHolder.leftPanel.setBackgroundResource(R.color.blue_on_grey);
			}
		}

		childHolder.priceText.setText("");

		// Line price is shown only for counted entries and when displayMode is not 6.
		if ((entry.extraTotal > 0) && (GlobalDataStore.displayMode != 6)) {
			childHolder.priceText.setText("\u00A3" + String.format("%1.2f", entry.getLineTotal()));
		}

		// Tapping the units cell accepts the full sent amount in one step. hours gets the same
		// value, or that value divided by getPackSize under unitPricing; for example 24 units with
		// pack size 12 gives 2. Nothing happens when read-only or when units is 0.
		childHolder.unitsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (readOnly) return;
				if (entry.units != 0){
					entry.extraTotal = entry.units;
					entry.hours = entry.units;

					if (GlobalDataStore.unitPricing) {
						entry.hours = entry.units/entry.getPackSize();
					}

					entry.startMinute = CommonUtils.normalizeType(entry.startMinute);
					entry.modified = true;
					GlobalDataStore.dataChanged = true;

					updateGroupTotal(shiftGroup);
					updateGroupTotal(shiftGroup);

				}
			}
		});

		// Opens a keypad for the counted quantity; ignored when read-only or units is -1, and a
		// closed dialog is dropped and replaced while an open one blocks the tap.
		childHolder.qtyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
					if (readOnly) return;
					if (entry.units == -1) return;

					if(dialog != null) {
						if(dialog.isShowing())
							return;
						else
							dialog = null;
					}

					dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					View layout = inflater.inflate(R.layout.dialog_number_picker, null);
					
					final CyNumberPicker picker = (CyNumberPicker) layout.findViewById(R.id.cyNumberPickerA);
					Button bSave = (Button) layout.findViewById(R.id.buttonSave);
					Button bCancel = (Button) layout.findViewById(R.id.buttonCancel);
					TextView tv = (TextView)  layout.findViewById(R.id.textViewTitle);

					//Custom keypad
					if (entry.count != 0){
						tv.setText("Stock in weights");
					}else{
						tv.setText("Stock in " + (GlobalDataStore.unitPricing ? "units" : "packs"));
					}
					
					dialog.setContentView(layout);
					picker.setHeader(entry.timeSheetGuid);
					String value = "";

					// Prefills the current count without a trailing .0 when whole, so 3.0 becomes
					// 3 and 2.5 stays 2.5.
					try{
						if (Math.rint(entry.extraTotal) != entry.extraTotal) {
							value = String.valueOf(entry.extraTotal);
						}else {
							value = String.valueOf((int)entry.extraTotal);
						}
					}
					catch (Exception e){}

					picker.setValue(value);

					// Precision passed to the picker follows threeDecimals, matching the row's
					// display format.
					picker.setLength("5,2");
					if (GlobalDataStore.threeDecimals){
						picker.setLength("5,3");
					}

					picker.setType(true);

					// Only entries with count 0 change picker mode: timeEntryKeypad takes
					// precedence, then unitPricing calls setType(false), otherwise editing is
					// enabled.
					if (entry.count == 0){
						if (GlobalDataStore.timeEntryKeypad) {
							picker.setTimeEntry(true);
						} else{
							if (GlobalDataStore.unitPricing) {
								picker.setType(false);
							} else {
								picker.setEditing(true);
							}
						}
					}

					bSave.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// The value is checked against entry.units when receiving and against
							// entry.extraAmount when sending, and an equal value passes; for
							// example sending with extraAmount 5, input 6 shows a warning and
							// keeps the keypad open while 5 is saved.
							try {
								double decimal = picker.getDecimal();
								String warning = "";
								boolean valid = false;
								if (receiving) {
									if (entry.units < decimal) {
										warning = "Received quantity for this item is more than what is sent";
									}else{
										valid = true;
									}
								}else{
									if(entry.extraAmount < decimal){
										warning = "Transfer quantity for this item is more than what is in the stock";
									}else{
										valid = true;
									}
								}

								if (!valid) {
									AlertDialog.Builder alert = new AlertDialog.Builder(activity);
									alert.setTitle("Quantity input");
									alert.setMessage(warning);
									alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									});
									alert.show();
									return;
								}

								// hours follows the same rule as the units-cell tap, and the
								// dialog closes only after totals are updated.
								entry.extraTotal = picker.getDecimal();
								entry.hours = entry.extraTotal;
								if (GlobalDataStore.unitPricing) {
									entry.hours = entry.hours / entry.getPackSize();
								}
								entry.startMinute = CommonUtils.normalizeType(entry.startMinute);
								entry.modified = true;
								GlobalDataStore.dataChanged = true;
								updateGroupTotal(shiftGroup);
								dialog.cancel();
							} catch (Exception exception) {	}
						}
					});

					bCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.cancel();
						}
					});
					
					dialog.show();
				
				}});

		// Builds a new popup per tap with Detail and, when editable or a note already exists,
		// Note. The shared ActionItems get fresh listeners each tap, so they act on the entry of
		// the last tapped row.
		childHolder.rightPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					popup = new ActionPopup(v);
					popup.addItem(detailItem);
				    
				  	// The note editor reads and writes entry.endTime, capped at 100 characters and
				  	// trimmed on save. It reuses the dialog field, so while open it also blocks
				  	// the quantity keypad.
				  	noteItem.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LayoutInflater inflater = LayoutInflater.from(activity);
							View layout = inflater.inflate(R.layout.dialog_text_empty, null);

							EditText contentText = (EditText) layout.findViewById(R.id.editTextContent);
							Button bSave = (Button) layout.findViewById(R.id.buttonSave);
							Button bCancel = (Button) layout.findViewById(R.id.buttonCancel);
							
							contentText.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(100) //Filter to 100 characters
							});
							contentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
							
							dialog = new Dialog(activity);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							TextView tv = (TextView) layout.findViewById(R.id.textViewTitle);
							
							tv.setText(R.string.entry);
							dialog.setContentView(layout);
							
							contentText.setText(entry.endTime);
							contentText.setLines(6);
							//Forces soft keypad up
							
							contentText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									// The soft keyboard is forced visible on focus only when
									// editing is allowed.
									if (hasFocus) {
										if (!readOnly) {
											dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
										}
									}
								}
							});
							
							
							// Read-only shows the note with input disabled and Save invisible,
							// which still keeps its place in the layout.
							if (readOnly){
								contentText.setRawInputType(InputType.TYPE_NULL);
								bSave.setVisibility(View.INVISIBLE);
							}

							bSave.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									// Only rows are redrawn here; totals and check states are not
									// recomputed.
									entry.endTime =contentText.getText().toString().trim();
									entry.startMinute = CommonUtils.normalizeType(entry.startMinute);
									entry.modified = true;
									GlobalDataStore.dataChanged = true;
									notifyDataSetChanged();
									dialog.cancel();
								}});

							bCancel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									dialog.cancel();
								}});

							dialog.show();
							popup.dismiss();
						}

				  });  

					// Detail passes entry.staffGuid as the StockGuid extra and the entry itself
					// through GlobalDataStore.currentEntry, then starts the info screen with
					// request code 9.
					detailItem.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							Bundle extras = new Bundle();
							extras.putString("StockGuid", entry.staffGuid);
							GlobalDataStore.currentEntry = entry;
							Intent intent = new Intent(activity, CyKitStockItemInfo.class);
							intent.putExtras(extras);
							activity.startActivityForResult(intent, 9);
							popup.dismiss();
						}
	
				  	}); 
				  	
				  	if (readOnly) {
				  		if((entry.endTime != null) && (entry.endTime.length() > 0)){
				  		popup.addItem(noteItem);
				  		}
				  	}else {
				  		popup.addItem(noteItem);
				  	}
				  	
				    popup.setAnimStyle(4);
				    	
				    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {			
					@Override
					public void onDismiss() {
					}
				});
				
				    popup.show();

	    		    
				    // Any pending run of the shared hide task is removed before posting again, so
				    // the popup stays up 5000 ms from the latest tap.
				    v.removeCallbacks(hidePopupTask);
				    v.postDelayed(hidePopupTask, 5000);			    
				       
				}
		});//END onClickListener

		return view;
	}

	/**
	 * Closes the latest popup after the delay; does nothing if none has been shown yet.
	 */
	class HidePopupRunnable implements Runnable {
	    public void run() {
	        if (popup != null) popup.dismiss();
	    }
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any failure, such as a position beyond visibleGroups after it shrank, returns 0 children
		// instead of throwing.
		int childCount = 0;
		try {
			childCount = ((ShiftGroup) visibleGroups.get(groupPosition)).shifts.size();
		}catch (Exception e){}
		return childCount;
	}

	/**
	 * Row views cached on the view tag so a recycled row skips findViewById; the positions are
	 * rewritten on every bind.
	 */
	public static class ChildHolder {
		public RelativeLayout leftPanel, rightPanel;
		public TextView titleText,  labelText,  unitText,  priceText,  unitsText, qtyText;
		public int groupPosition, childPosition;
		public View divider;
	}

	private StockFilter filter;

	@Override
	public Filter getFilter() {
		// Created on first use and reused, so every search goes through one Filter.
		if(filter == null){
			filter = new StockFilter();
		}
		return filter;
	}

	private class StockFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			if((constraint == null) || (constraint.toString().length() <= 0)){
				synchronized (allGroups) {
					result.values = allGroups;
					result.count = allGroups.size();
				}
				return result;
			}else{

				final ArrayList<ShiftGroup> filteredGroups = new ArrayList<ShiftGroup>();
				final String SEARCHTERM = constraint.toString().toLowerCase();

				for (ShiftGroup group : (ArrayList<ShiftGroup>) allGroups) {
					ArrayList shifts = group.shifts;
					ArrayList<ShiftEntry> filteredEntries = new ArrayList<ShiftEntry>();
					for ( ShiftEntry entry:(ArrayList<ShiftEntry>)  shifts) {
						String timeSheetGuid = entry.timeSheetGuid.toLowerCase();
						String note = entry.note.toLowerCase();
						if((timeSheetGuid.contains(SEARCHTERM)) || (note.contains(SEARCHTERM))){
							filteredEntries.add(entry);
						}
					}

					if(filteredEntries.size() > 0){
						ShiftGroup filteredGroup = new ShiftGroup();
						filteredGroup.shifts.addAll(filteredEntries);
						filteredGroup.name = group.name;
						filteredGroup.guid = group.guid;
						filteredGroups.add(filteredGroup);
					}
				}

				result.values = filteredGroups;
				result.count = filteredGroups.size();

				return result;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// visibleGroups is cleared and the list notified before refilling; every group's state
			// is then recomputed because copied groups do not carry checkState over, and all
			// groups are expanded.
			visibleGroups.clear();
			notifyDataSetChanged();
			visibleGroups.addAll((ArrayList) results.values);
			for (ShiftGroup group : (ArrayList<ShiftGroup>) visibleGroups) {
				updateGroupTotal(group);
			}
			notifyDataSetChanged();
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
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, final boolean isExpanded, View view, final ViewGroup parent) {
		GroupHolder groupHolder;

		if(view == null){
			if (GlobalDataStore.useUltraLayout) {
				view = inflater.inflate(R.layout.item_stock_group_ultra, null);
			} else{
				view = inflater.inflate(R.layout.item_stock_group, null);
			}

			groupHolder = new GroupHolder();
			groupHolder.nameText = (TextView) view.findViewById(R.id.textViewName);
			groupHolder.checkImage = (ImageView) view.findViewById(R.id.checkStock);
			view.setTag(groupHolder);
		}else{
			groupHolder = (GroupHolder) view.getTag();
		}

		final ShiftGroup group = (ShiftGroup) visibleGroups.get(groupPosition);
		groupHolder.nameText.setText(group.name);
		// Maps checkState from updateGroupTotal to an icon: 0 clears it, 1 shows a full check, 2 a
		// partial check; any other value leaves the recycled view's previous icon.
		switch (group.checkState){
			case 0:
				groupHolder.checkImage.setImageResource(0);
				break;
			case 1:
				groupHolder.checkImage.setImageResource(R.drawable.ic_action_navigation_check);
				break;
			case 2:
				groupHolder.checkImage.setImageResource(R.drawable.ic_action_navigation_partial_check);
				break;
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Group row views cached on the tag, as ChildHolder does for child rows.
	 */
	public static class GroupHolder {
		public TextView nameText;
		public ImageView checkImage;
	}
}
