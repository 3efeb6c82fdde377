/*
 * Turns a list of location rows into list-view rows and filters them by address and identifier
 * text. allItems holds the full list and displayedItems the rows being shown; both start as the
 * same list, and the filter's publishResults replaces displayedItems and updates the count in the
 * activity title. getView fills each recycled row through a view holder and attaches a click
 * listener. That listener stores the chosen location in Globals and opens a two-action popup
 * leading to the location details screen or the staff list. The popup closes itself after five
 * seconds through a shared runnable, and the row matching Globals.currentLocationGuid is
 * highlighted for five seconds through a task on Globals.timer.
 */
package app.staff;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyLocationDetails;
import com.zalvevel.common.Globals;
import com.zalvevel.common.LocationDetailStore;
import com.zalvevel.staff.CyStaffList;
import com.zalvevel.staff.CyStaffLocationList;

import java.util.ArrayList;
import java.util.TimerTask;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.Logger;
import app.util2.Row;

public class StaffLocationArrayAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Set by the row click listener to the row last tapped, not by the list view's own selection.
	 */
	public Row selectedItem = null;
	private CyStaffLocationList activity;
    /**
     * getCount, getItem and getView all read this list, and the filter replaces it as a whole;
     * elements are cast to Row on each read.
     */
    public ArrayList displayedItems;
    /**
     * The full set the filter searches; it is the same list object as displayedItems until a
     * filter publishes a narrowed list.
     */
    public ArrayList allItems;
    private LayoutInflater inflater;
    /**
     * Each click replaces this field with a new popup, and the dismiss runnable closes whichever
     * popup is stored here when it fires.
     */
    private ActionPopup popup;
    /**
     * The two action items are created once and shared by every popup; each click rebinds their
     * listeners, so they act on the Globals values set by the latest click.
     */
    private ActionItem detailsAction;
    private ActionItem staffAction;
    /**
     * A single instance lets removeCallbacks find and cancel a pending auto-dismiss before the
     * next one is posted.
     */
    private DismissPopupRunnable dismissRunnable = new DismissPopupRunnable();
    private SiteFilter siteFilter;
    
    /**
     * Only the last bound view that matched the current location is remembered; clearing it resets
     * that one view.
     */
    private RelativeLayout highlightedRow = null;
    /**
     * Resets the remembered row's background to transparent; it goes through clearHighlight
     * because the trigger comes from a timer thread.
     */
    private Runnable clearHighlightRunnable = new Runnable()
    {
        public void run()
        {
            if(highlightedRow != null)
            {
            	highlightedRow.setBackgroundResource(android.R.color.transparent);
            }
        }
    };
    /**
     * The Globals.timer task runs off the main thread, so the view change is posted to the
     * activity's UI thread.
     */
    private void clearHighlight()
    {
        activity.runOnUiThread(clearHighlightRunnable);
    }
    
	/**
	 * data becomes both displayedItems and allItems, and the title starts as the full count, e.g.
	 * 12 rows give "Sites (12)".
	 */
	public StaffLocationArrayAdapter(CyStaffLocationList context, ArrayList data)
	{
		Logger.log("StaffLocationArrayAdapter StaffLocationArrayAdapter ");
		activity = context;
		displayedItems = data;
        this.allItems = data;
        inflater = LayoutInflater.from(context);
        activity.setTitle("Sites ("+data.size()+")");
        
		detailsAction = new ActionItem();
	    detailsAction.setTitle(activity.getString(R.string.btnDetails));
	    detailsAction.setIcon(activity.getResources().getDrawable(R.drawable.icon_popupdetails25x24));         
	    staffAction = new ActionItem();
	    staffAction.setTitle(activity.getString(R.string.btnStaff));
	    staffAction.setIcon(activity.getResources().getDrawable(R.drawable.icon_staff25x24)); 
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
    	// Creates the filter on first request and returns the same instance afterwards.
    	if (siteFilter == null) {siteFilter = new SiteFilter();}
        return siteFilter;       
    }

    @Override
    public final long getItemId(int position) 
    {
        // The id is the position in displayedItems, so the same row gets a different id once
        // filtering changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	LocationViewHolder holder = null;
        final Row row;

        // A layout is inflated only when no recycled view is offered, chosen by Globals.largeRows;
        // a recycled view keeps the layout it was first inflated with.
        if (convertView == null) 
        {
        	if (Globals.largeRows)
        	{
        		convertView = inflater.inflate(R.layout.staff_locations_list_row_large, parent, false);
        	}
        	else
        	{
        		convertView = inflater.inflate(R.layout.staff_locations_list_row, parent, false);
        	}
            
            holder = new LocationViewHolder();
            holder.addressText = (TextView) convertView.findViewById(R.id.txtAddress);
            holder.staffCountText = (TextView) convertView.findViewById(R.id.txtStaffCount);
            holder.emptyText = (TextView) convertView.findViewById(R.id.txtEmpty);
            holder.badgeView = (TextView) convertView.findViewById(R.id.txtBadge);
            holder.areaText = (TextView) convertView.findViewById(R.id.txtArea);
            holder.typeText = (TextView) convertView.findViewById(R.id.txtType);            
            holder.iconView = (ImageView) convertView.findViewById(R.id.imgLocTypeIcon);
            holder.identifierText = (TextView) convertView.findViewById(R.id.txtIdentifier);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.areaContainer);
            holder.extraPanel = (LinearLayout) convertView.findViewById(R.id.lytExtra);      
            holder.selectedMarker = (TextView) convertView.findViewById(R.id.txtSelectedMarker);
            
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (LocationViewHolder) convertView.getTag();
        }

        // A position past the end of displayedItems, e.g. after a filter shrinks the list, skips
        // binding and returns the view with whatever it last showed.
        if (displayedItems.size() > 0 && displayedItems.size() > position) 
        {
            row = (Row) displayedItems.get(position);
            
            String address = row.getValue("Address1");
            String locationGuid = row.getValue("LocationGuid");
            String identifier = row.getValue("Identifier");
            String area = "";
            String type = "";
            String empty = "";
            // A missing identifier shows as blank text.
            if(identifier == null){identifier = "";}
            	
            holder.identifierText.setText(identifier);               
            // StaffCount is appended as-is, so a missing value shows as "Staff null".
            String staff = "Staff "+row.getValue("StaffCount");
            holder.staffCountText.setText(staff);

            
            // Optional parts are hidden first because a recycled view still carries the state of
            // the row it showed before.
            holder.container.setVisibility(View.GONE);
            holder.extraPanel.setVisibility(View.GONE);
            holder.selectedMarker.setVisibility(View.INVISIBLE);
            holder.badgeView.setVisibility(View.INVISIBLE);
            
            
            // The marker shows when this row's LocationGuid equals, ignoring case, that of any
            // selected location; locationGuid must be non-null here because equalsIgnoreCase is
            // called on it.
            if(Globals.selectedLocations != null && !Globals.selectedLocations.isEmpty())
            {
                for(Object t : Globals.selectedLocations)
                {
                	Row r = (Row)t;
                	String rowLocationGuid = r.getValue("LocationGuid");
                	
                	if(locationGuid.equalsIgnoreCase(rowLocationGuid))
                    {
                		holder.selectedMarker.setVisibility(View.VISIBLE);
                    }
                }
            }
            
            // The icon area is reset on every bind so a recycled view does not keep another row's
            // highlight.
            RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.rowIcon);
            rl.setBackgroundResource(android.R.color.transparent); 
            
            // Highlight the current location for five seconds
            if(Globals.currentLocationGuid != null && Globals.currentLocationGuid.equalsIgnoreCase(row.getValue("LocationGuid")))
        	{
        		highlightedRow = (RelativeLayout)convertView.findViewById(R.id.rowIcon);
        		highlightedRow.setBackgroundResource(R.color.highlight2);		
        		
        		// Each bind of the matching row schedules its own clear after 5000 ms; the clear
        		// acts on whatever highlightedRow refers to when the task fires.
        		Globals.timer.schedule(new TimerTask()
        	    {
        	        @Override
        	        public void run() 
        	        {
        	        	clearHighlight();
        	        }
        	    }, 5000);        		
        	}
            area = row.getValue("Area");
            type = row.getValue("Type");
            
            holder.areaText.setText(area);
            holder.typeText.setText(type);
            
            holder.iconView.setVisibility(View.GONE);
            // The icon comes from the Globals.locationTypes entry with the same LocationTypeGuid:
            // its Icon value is Base64 text decoded to bytes and then to a bitmap. The loop does
            // not stop at a match, so the last matching entry sets the image.
            if(Globals.showLocationTypeIcons)
            {                   
            	String locationTypeGuid = row.getValue("LocationTypeGuid");
            	if(Globals.locationTypes != null && !Globals.locationTypes.isEmpty() && locationTypeGuid != null)
                {
                    for(Object item : Globals.locationTypes)
                    {
                    	Row r = (Row)item;
                    	String lTypeGuid = r.getValue("LocationTypeGuid");
                    	if(locationTypeGuid.equalsIgnoreCase(lTypeGuid))
                        {
                            String Icon = r.getValue("Icon");
                		    byte[]iconBytes = Base64.decode(Icon, Base64.DEFAULT);  
                	        Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);                	        
                		    holder.iconView.setImageBitmap(bmp);
                		    holder.iconView.setVisibility(View.VISIBLE);
                        }   
                    }
                }                                 
            }            
            
            // Both branches give the address row_margin as left and top margins; they differ in
            // bottom padding (zero with the extra panel, row_margin without it) and in whether the
            // container and panel are shown.
            if(Globals.showExtraPanel)
            {
                holder.container.setVisibility(View.VISIBLE);
                holder.extraPanel.setVisibility(View.VISIBLE);
                
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int margin_base_left = (int) activity.getResources().getDimension(R.dimen.row_margin);
                int margin_base_top = (int) activity.getResources().getDimension(R.dimen.row_margin);                
                params.setMargins(margin_base_left, margin_base_top, 0, 0);
                holder.addressText.setLayoutParams(params);
                holder.addressText.setPadding(0, 0, 0, 0);               
            }
            else
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                	    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int margin_base_left = (int) activity.getResources().getDimension(R.dimen.row_margin);
                int margin_base_top = (int) activity.getResources().getDimension(R.dimen.row_margin);                
                params.setMargins(margin_base_left, margin_base_top, 0, 0);
                holder.addressText.setLayoutParams(params);   
                int padding_bottom = (int) activity.getResources().getDimension(R.dimen.row_margin);
                holder.addressText.setPadding(0, 0, 0, padding_bottom);
                holder.iconView.setVisibility(View.GONE);
            }
            
            holder.addressText.setText(address);
            // empty stays "" in this method, so the empty-text view is cleared on every bind.
            holder.emptyText.setText(empty);

            // A new listener is made on each bind and captures the final row, so a tap acts on the
            // row most recently bound to this view.
            convertView.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(final View v) 
                {
                	// Globals.clicksDisabled makes every row ignore taps while it is set.
                	if(Globals.clicksDisabled){return;}
                	
                	// The highlight is cleared at once on a tap instead of waiting for the timer.
                	if(highlightedRow != null){highlightedRow.setBackgroundResource(android.R.color.transparent);}
              
              	   selectedItem = row;
              	   // These Globals values are written before any action runs; the details action
              	   // reads currentLocationGuid back from Globals to load the location.
              	   Globals.currentLocationGuid = row.getValue("LocationGuid");                            
              	   Globals.locationAddress = row.getValue("Address1");
              	   Globals.locationTypeGuid = row.getValue("LocationTypeGuid");
              	    
              	   popup = new ActionPopup(v);
             	    
              	   detailsAction.setOnClickListener(new View.OnClickListener() 
                   {
                       @Override
                       public void onClick(View v) {
                    	   popup.dismiss();
	
                    	   // The details action resets the record state and loads the location
                    	   // into a new LocationDetailStore before starting the details activity
                    	   // with request code 3.
                    	   Globals.currentRecordGuid = "00000000-0000-0000-0000-000000000000";		
                 		   Globals.activityReady = false;
                 		   Globals.currentLocation = new LocationDetailStore();
                 		   Globals.currentLocation.loadLocation(Globals.currentLocationGuid);
                 		
	                	   Intent intent = new Intent(activity, CyLocationDetails.class);
                           activity.startActivityForResult(intent, 3);    
                       }
                   });
              	   
              	 staffAction.setOnClickListener(new View.OnClickListener() 
	                 {
	                     @Override
	                     public void onClick(View v) 
	                     {
	                  	   popup.dismiss();
	
		                	// The staff action uses the same request code 3 and passes nothing in
		                	// the Intent; it starts with the Globals location values set by the
		                	// tap.
		                	Intent intent = new Intent(activity, CyStaffList.class);            	
                          	activity.startActivityForResult(intent, 3);        
	                     }
	                 });
            	   
            	    // Both shared actions are added to the new popup on every tap.
            	    popup.addActionItem(detailsAction); 
                  	popup.addActionItem(staffAction);            	    

                    popup.setAnimStyle(4);
                    // Dismissing the popup triggers no extra work.
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() 
                    {  
                        @Override
                        public void onDismiss() 
                        { 
                        }
                    });    
           	   	popup.show();
           	   		
           	   	// Dismiss the popup automatically after five seconds
        	    v.removeCallbacks(dismissRunnable);
                // The delay is posted on the tapped view, so each tap restarts the five seconds;
                // because the runnable reads the popup field, it closes whichever popup is current
                // when it runs.
                v.postDelayed(dismissRunnable, 5000);    	    	    
                }
            });      
        }

        return convertView;
    }
	
	/**
	 * Reads the popup field at run time rather than capturing a popup when it is posted.
	 */
	class DismissPopupRunnable implements Runnable 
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

    @Override
    public final Row getItem(int position) 
    {
        // There is no range check here, so a position outside displayedItems throws from
        // ArrayList.get, unlike getView.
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
     * Cached in each row view's tag so the findViewById lookups run once per inflated view.
     */
    public static class LocationViewHolder 
    {
        public TextView addressText;
        public TextView staffCountText;
        public TextView emptyText;
        public TextView areaText;
        public TextView typeText;        
        public TextView badgeView;        
    	public ImageView iconView;
        public TextView identifierText;
        public TextView selectedMarker;
        public RelativeLayout container;
        public LinearLayout extraPanel;
    }
    
    private class SiteFilter extends Filter 
    {
    	/**
    	 * Matches rows whose lower-cased Address1, followed directly by the lower-cased Identifier
    	 * when present, contains the lower-cased query. For example an address "12 High St" with
    	 * identifier "B7" gives "12 high stb7", so the query "stb" matches across the join.
    	 * Address1 must be non-null for every row.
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
    				
    				String text = r.getValue("Address1").toLowerCase();
    				if(r.getValue("Identifier") != null)
    				{
    					text = text + r.getValue("Identifier").toLowerCase();
    				}	  
    				
    				if (text.contains(filterString.toString().toLowerCase())) 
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
    			// A null or empty query returns allItems itself, not a copy, so after publishing
    			// both fields refer to one list again.
    			synchronized (allItems) 
    			{
    	            results.values = allItems;
    	            results.count = allItems.size();
    	        } 
    		}
    		return results;
    	}
    	
    	/**
    	 * The title shows just the total when sizes match and shown/total otherwise, e.g. 3 of 12
    	 * rows give "Sites (3/12)"; a query that matches every row also shows the plain form.
    	 */
    	@Override
    	protected void publishResults(CharSequence filterString, FilterResults results) 
    	{
    		displayedItems = (ArrayList<Object>) results.values;
    		
    		if(displayedItems.size() == allItems.size())
    		{
    			activity.setTitle("Sites ("+allItems.size()+")");
    		}
    		else
    		{
    			activity.setTitle("Sites ("+displayedItems.size()+"/"+allItems.size()+")");
    		}
    		
    		notifyDataSetChanged();
    		//notify the ListView to reload
    	}	
    }
}
