/*
 * Shows one staff member's training records as list rows and filters them by description. It keeps
 * the same two-list arrangement: allItems holds everything, displayedItems holds the rows shown,
 * and the title reads "<staff name>: Training (n)" or "(shown/total)". getView formats the dates,
 * colours each row by expiry, maps the status id to a label and attaches a
 * TrainingRowClickListener. That listener either opens the record straight away or shows an
 * edit/delete popup. The nested listeners keep a reference back to the row listener to reach the
 * adapter and the row; the delete path runs SQL on Globals.database and then removes the row from
 * the lists and refreshes the title.
 */
package app.staff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.Globals;
import com.zalvevel.staff.CyStaffTrainingInfo;
import com.zalvevel.staff.CyStaffTrainingList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

public class StaffTrainingArrayAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Set to the tapped row by TrainingRowClickListener.
	 */
	public Row selectedItem = null;
	private LayoutInflater inflater;
    private TrainingFilter trainingFilter; 
   
    /**
     * These fields are package-private so the static nested listeners can reach them through their
     * adapter reference.
     */
    CyStaffTrainingList activity;
	public ArrayList displayedItems;
	public ArrayList allItems;
	/**
	 * Replaced on each tap; the auto-dismiss runnable and the edit and delete listeners dismiss
	 * whichever popup is stored here.
	 */
	ActionPopup popup;
	/**
	 * The edit and delete items are created once and shared; each tap binds new listeners to them.
	 */
	ActionItem editAction;
	ActionItem deleteAction;
	TrainingDismissPopupRunnable dismissRunnable = new TrainingDismissPopupRunnable();
		
	RelativeLayout highlightedRow = null;	
		
	/**
	 * The title is built from Globals.selectedStaffName and the row count, e.g. 4 rows give "Name:
	 * Training (4)".
	 */
	public StaffTrainingArrayAdapter(CyStaffTrainingList context, ArrayList data)
	{
		Logger.log("StaffTrainingArrayAdapter StaffTrainingArrayAdapter ");
		
		activity = context;
		displayedItems = data;
		allItems = data;
        inflater = LayoutInflater.from(activity);
        
        activity.setTitle(Globals.selectedStaffName+": Training ("+data.size()+")");
        
		editAction = new ActionItem();
        editAction.setTitle(activity.getString(R.string.btnEdit));
        editAction.setIcon(activity.getResources().getDrawable(R.drawable.icon_popup_edit25x24));        
        
        deleteAction = new ActionItem();
        deleteAction.setTitle(activity.getString(R.string.btnDelete));
        deleteAction.setIcon(activity.getResources().getDrawable(R.drawable.icon_popup_delete25x24));
	}

    @Override
    public boolean areAllItemsEnabled() 
    {
        return true;
    }

    @Override
    public final int getCount() 
    {
        return displayedItems.size();
    }
    
    @Override
    public Filter getFilter() 
    {
    	// Created on first request and reused afterwards.
    	if (trainingFilter == null) {trainingFilter = new TrainingFilter();}
        return trainingFilter;       
    }

    @Override
    public final long getItemId(int position) 
    {
        // The id is the position in displayedItems, so it shifts when the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	TrainingViewHolder holder = null;
        final Row row;

        if (convertView == null) 
        {
            convertView = inflater.inflate(R.layout.staff_training_list_row, parent, false);

            holder = new TrainingViewHolder();
                      
            holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.dateView = (TextView) convertView.findViewById(R.id.txtDate);
            holder.statusView = (TextView) convertView.findViewById(R.id.txtStatus);
            holder.endDateView = (TextView) convertView.findViewById(R.id.txtEndDate);
            holder.rowContainer = (RelativeLayout) convertView.findViewById(R.id.rowContainer);            

            convertView.setTag(holder);
        } 
        else 
        {
            holder = (TrainingViewHolder) convertView.getTag();
        }

        // A position past the end of displayedItems skips binding and returns the view unchanged.
        if (displayedItems.size() > 0 && displayedItems.size() > position) 
        {
            row = (Row) displayedItems.get(position);
            
            String title = row.getValue("Description");
            String dateString = row.getValue("FirstDateAttended");
            String endDateString = row.getValue("LastDateAttended");
            Date endDate = null;
            String statusId = row.getValue("StatusId");
            
            // The background is reset first because a recycled view may still carry another row's
            // expiry colour.
            holder.rowContainer.setBackgroundResource(android.R.color.transparent);
            
            // Both dates are parsed with DateUtils.parseDate and reformatted as day without a
            // leading zero, short month name and four-digit year. If a parse throws, the catch
            // leaves the strings as they stood, so raw text is shown; a failure on the start date
            // also skips the end date and the colouring.
            try
            {
            	SimpleDateFormat sdfOutput = new SimpleDateFormat("d MMM yyyy");
            	
            	// A missing date becomes "" so the later setText and length checks work on a
            	// non-null value.
            	if (dateString != null)
            	{
            		Date dt = DateUtils.parseDate(dateString);        
            		dateString = sdfOutput.format(dt);
            	}
            	else
            	{
            		dateString = "";
            	}
            	
            	if (endDateString != null)
            	{
            		Date dt1 = DateUtils.parseDate(endDateString);        
            		endDateString = sdfOutput.format(dt1);
            		endDate = dt1;
            	}
            	else
            	{
            		endDateString = "";
            	}
            	
            	// Colour the row by whether the training has expired
            	if (endDateString.length() > 0)
            	{
            		String currentDateString = DateUtils.getNowIso();
            		
            		Date currentDate = DateUtils.parseDate(currentDateString);
            		// The current time is taken as an ISO string and parsed through the same
            		// parser as the stored dates; a millisBetween result of zero or more picks the
            		// expired colour, and anything else the not-expired colour.
            		if(DateUtils.millisBetween(currentDate, endDate) >= 0)
            		{
            			holder.rowContainer.setBackgroundResource(R.color.trainingexpired);
            		}
            		else
            		{
            			holder.rowContainer.setBackgroundResource(R.color.trainingnotexpired);
            		}
            	}
            }
            catch (Exception e) 
            {
            	// Dates that cannot be parsed are shown unformatted
            }
            
            holder.dateView.setText(dateString);
            holder.endDateView.setText(endDateString);
            // The expiry prefix is added only when an end date exists, so a missing end date
            // leaves that view blank.
            if (endDateString.length() > 0)
            {
            	holder.endDateView.setText(activity.getString(R.string.txtExpiryDate)+endDateString);
            }
            holder.titleView.setText(title);            
            // The status is cleared first so a status id outside 0–4 shows nothing instead of a
            // recycled label.
            holder.statusView.setText("");
            
        	if (statusId != null)
    		{
        		// StatusId is parsed outside the try block, so a non-numeric value throws
        		// NumberFormatException out of getView.
        		int sid = Integer.parseInt(statusId);
        		
        		switch (sid) 
        		{
	    		case 0: 
	    				holder.statusView.setText(R.string.txtSystem);
	    				break;	    				
	    		case 1:	
	    				holder.statusView.setText(R.string.txtSpecialist);
	    				break;
	    		case 2:	
	    				holder.statusView.setText(R.string.txtMandatory);
	    				break;
	    		case 3:	
	    				holder.statusView.setText(R.string.txtRecommended);
	    				break;
	    		case 4: 
	    				holder.statusView.setText(R.string.txtWorkRelated_1);
	    				break;
	    		}
    		}
        	
        	// A new listener on each bind captures this row, so a tap acts on the row last bound
        	// to this view.
        	convertView.setOnClickListener(new TrainingRowClickListener(this, row));     
                      	
        }

        return convertView;
    }
    
    @Override
    public final Row getItem(int position) 
    {
        // There is no range check, so an out-of-range position throws from ArrayList.get.
        return (Row) displayedItems.get(position);
    }

    @Override
    public boolean isEnabled(int position) 
    {
    	if(position >= 0 && position <= displayedItems.size())
    	{
    		return true;
    	}
        else 
        {
        	return false;
        }
    }    
    
    /**
     * Cached in each row view's tag so each view runs its lookups once.
     */
    public static class TrainingViewHolder 
    {
        public TextView titleView;
        public TextView dateView;
        public TextView statusView;
        public TextView endDateView;
        public RelativeLayout rowContainer;
    }
    
    private class TrainingFilter extends Filter 
    {
    	/**
    	 * Keeps rows whose lower-cased Description contains the lower-cased query; Description
    	 * must be non-null for every row.
    	 */
    	@Override
    	protected FilterResults performFiltering(CharSequence filterString) 
    	{    		
    		FilterResults results = new FilterResults();
    		ArrayList<Object> filteredRows = new ArrayList<Object>();
    		//list is empty by default
    		if (filterString != null && filterString.toString().length() > 0) 
    		{
    			for (int i=0; i<allItems.size(); i++) 
    			{ 
    				Row r = (Row)allItems.get(i);
    				if (r.getValue("Description").toLowerCase().contains(filterString.toString().toLowerCase())) 
    				{	
    					filteredRows.add(r);	
    				}
    			}
    			results.values = filteredRows;
    			results.count = filteredRows.size();
    			//assign the data to results
    		} 
    		else 
    		{
    			// A null or empty query returns allItems itself, so both fields refer to one list
    			// after publishing.
    			synchronized (allItems) 
    			{
    	            results.values = allItems;
    	            results.count = allItems.size();
    	        } 
    		}
    		return results;
    	}
    	
    	/**
    	 * A narrowed list shows shown/total, e.g. 2 of 7 rows give "Name: Training (2/7)"; a match
    	 * of every row shows the plain count.
    	 */
    	@Override
    	protected void publishResults(CharSequence filterString, FilterResults results) 
    	{
    		displayedItems = (ArrayList<Object>) results.values;
    		if(displayedItems.size() == allItems.size())
    		{
    			activity.setTitle(Globals.selectedStaffName+": Training ("+allItems.size()+")");
    		}
    		else
    		{
    			activity.setTitle(Globals.selectedStaffName+": Training ("+displayedItems.size()+"/"+allItems.size()+")");
    		}
    		notifyDataSetChanged();
    		//notify the ListView to reload
    	}	
    }  
    
    /**
     * Reads the adapter's popup field when it runs, so it closes the most recently opened popup.
     */
    class TrainingDismissPopupRunnable implements Runnable 
    {
        @Override
        public void run() 
        {
        	if(popup != null)
        	{
        	    popup.dismiss(); 
        	}    
        }
    }
    
    /**
     * The selected row and Globals.selectedTrainingRecId are set before either path. The popup is
     * built even when menuDisabled is set (read-only), but in that case it is never shown.
     */
    static class TrainingRowClickListener implements View.OnClickListener {

        /**
         * The nested edit, delete and dismiss listeners reach the adapter and the tapped row
         * through these two fields.
         */
        final StaffTrainingArrayAdapter adapter;
        final Row row;

        TrainingRowClickListener(StaffTrainingArrayAdapter adapter, Row row) {
            this.adapter = adapter;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            if (Globals.clicksDisabled) {
                return;
            }

            if (adapter.highlightedRow != null) {
                adapter.highlightedRow.setBackgroundResource(android.R.color.transparent);
            }

            adapter.selectedItem = row;
            // The record id goes into Globals before the branch, so it is set on both the
            // direct-open and popup paths.
            Globals.selectedTrainingRecId = adapter.selectedItem.getValue("Rec_Id");

            // The new popup replaces the adapter's field, so the auto-dismiss runnable and the
            // action listeners act on this one.
            adapter.popup = new ActionPopup(v);

            // The shared items get new listeners tied to this row listener, so edit and delete act
            // on the most recently tapped row.
            adapter.editAction.setOnClickListener(new EditTrainingClickListener(this));
            adapter.deleteAction.setOnClickListener(new DeleteTrainingClickListener(this));

            adapter.popup.addActionItem(adapter.editAction);
            adapter.popup.addActionItem(adapter.deleteAction);
            adapter.popup.setAnimStyle(4);
            // The dismiss listener does nothing when the popup closes.
            adapter.popup.setOnDismissListener(new TrainingPopupDismissListener(this));

            // Either open the record straight away or offer the edit/delete popup
            if (CyStaffTrainingList.menuDisabled) {
                // The record id is also passed as the "Rec_Id" extra, with request code 333, the
                // same as the edit action.
                Bundle bundle = new Bundle();
                bundle.putString("Rec_Id", row.getValue("Rec_Id"));

                Intent intent = new Intent(adapter.activity, CyStaffTrainingInfo.class);
                intent.putExtras(bundle);
                adapter.activity.startActivityForResult(intent, 333);
            } else {
                adapter.popup.show();

                // Cancelling the pending dismiss first restarts the five-second window on each
                // tap.
                v.removeCallbacks(adapter.dismissRunnable);
                v.postDelayed(adapter.dismissRunnable, 5000);
            }
        }
    }

    /**
     * Does nothing on dismiss; it only holds the row listener it was built with.
     */
    static class TrainingPopupDismissListener implements PopupWindow.OnDismissListener {

        final TrainingRowClickListener rowListener;

        TrainingPopupDismissListener(TrainingRowClickListener rowListener) {
            this.rowListener = rowListener;
        }

        @Override
        public void onDismiss() {
        }
    }

    static class EditTrainingClickListener implements View.OnClickListener {

        final TrainingRowClickListener rowListener;

        EditTrainingClickListener(TrainingRowClickListener rowListener) {
            this.rowListener = rowListener;
        }

        @Override
        public void onClick(View v) {
            // The popup is dismissed before the next screen starts.
            rowListener.adapter.popup.dismiss();

            Logger.log("StaffTrainingArrayAdapter StaffTrainingArrayAdapter btnEdit");

            // Matches the direct-open path: "Rec_Id" extra, CyStaffTrainingInfo, request code 333.
            Bundle bundle = new Bundle();
            bundle.putString("Rec_Id", rowListener.row.getValue("Rec_Id"));

            Intent intent = new Intent(rowListener.adapter.activity, CyStaffTrainingInfo.class);
            intent.putExtras(bundle);
            rowListener.adapter.activity.startActivityForResult(intent, 333);
        }
    }

    static class DeleteTrainingClickListener implements View.OnClickListener {

        final TrainingRowClickListener rowListener;

        DeleteTrainingClickListener(TrainingRowClickListener rowListener) {
            this.rowListener = rowListener;
        }

        @Override
        public void onClick(View v) {
            rowListener.adapter.popup.dismiss();

            Logger.log("StaffTrainingArrayAdapter StaffTrainingArrayAdapter btnDelete");

            // The confirmation message is txtStaffDelTrainingRec2 followed by the row's
            // Description and " ?".
            AlertDialog.Builder alert = new AlertDialog.Builder(rowListener.adapter.activity);
            alert.setTitle(R.string.txtStaffDelTrainingRec);
            alert.setMessage(rowListener.adapter.activity.getString(R.string.txtStaffDelTrainingRec2)
                    + rowListener.row.getValue("Description") + " ?");

            alert.setPositiveButton(R.string.btnOK, new DeleteTrainingConfirmListener(this));
            alert.setNegativeButton(R.string.btnNO, new DeleteTrainingCancelListener(this));
            alert.show();
        }

        /**
         * Runs the delete only when the positive button is chosen.
         */
        static class DeleteTrainingConfirmListener implements DialogInterface.OnClickListener {

            final DeleteTrainingClickListener deleteListener;

            DeleteTrainingConfirmListener(DeleteTrainingClickListener deleteListener) {
                this.deleteListener = deleteListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Quotes are doubled so the id cannot break out of the SQL literal
                    String recId = String.valueOf(deleteListener.rowListener.row.getValue("Rec_Id"))
                            .replace("'", "''");

                    // Two statements run in order: a row with Rec_Status '3' is deleted outright,
                    // then any remaining row with this id is set to Rec_Status '5'. Running the
                    // update first would turn status '3' into '5', and the delete would then match
                    // nothing.
                    String sql = "DELETE FROM StaffTraining"
                            + " WHERE Rec_Id = '"
                            + recId
                            + "' AND Rec_Status = '3'";
                    Globals.database.database.execSQL(sql);

                    sql = "UPDATE StaffTraining SET Rec_Status = '5'"
                            + " WHERE Rec_Id = '"
                            + recId
                            + "'";
                    Globals.database.database.execSQL(sql);

                    // Removed from displayedItems and, when a filter narrows the list, from
                    // allItems as well. The title uses the same form as publishResults.
                    TrainingRowClickListener rowListener = deleteListener.rowListener;
                    rowListener.adapter.displayedItems.remove(rowListener.row);
                    // The identity check matters because with no filter applied both fields point
                    // to one list, and the first remove has already taken the row out of allItems.
                    if (rowListener.adapter.allItems != rowListener.adapter.displayedItems) {
                        rowListener.adapter.allItems.remove(rowListener.row);
                    }
                    rowListener.adapter.notifyDataSetChanged();
                    // The count uses the lists after removal, e.g. 3 shown of 6 remaining give
                    // "Name: Training (3/6)", and equal sizes give the plain count.
                    rowListener.adapter.activity.setTitle(Globals.selectedStaffName
                            + ": Training ("
                            + rowListener.adapter.displayedItems.size()
                            + (rowListener.adapter.displayedItems.size() == rowListener.adapter.allItems.size() ? "" : "/" + rowListener.adapter.allItems.size())
                            + ")");
                } catch (Exception ex) {
                    // If the SQL throws, the lists and title are left as they were and only the
                    // message is logged at verbose level.
                    Log.v("ZalvevelSQM", "Delete Course - " + ex.getMessage());
                }
            }
        }

        /**
         * Choosing the negative button closes the dialog with no further action.
         */
        static class DeleteTrainingCancelListener implements DialogInterface.OnClickListener {

            final DeleteTrainingClickListener deleteListener;

            DeleteTrainingCancelListener(DeleteTrainingClickListener deleteListener) {
                this.deleteListener = deleteListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }
}
