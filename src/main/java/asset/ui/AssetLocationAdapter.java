/*
 * Binds location rows (keyed values such as Address1, LocationGuid, Identifier, AssetCount and
 * RepairCount) to list cells and filters them by text. getView fills a recycled cell through a
 * ViewHolder, shows a badge when the location appears in repairLocationRows, and highlights the
 * row matching currentLocationGuid for five seconds. Tapping a cell opens an ActionPopup whose
 * items read and write static state in AppGlobals. These items either start other activities or,
 * in relocation mode, move the selected assets and their actions in the database and finish the
 * activity. LocationFilter replaces displayedLocations while allLocations keeps the full set, and
 * the activity title shows the shown and total counts.
 */
package asset.ui;

import static com.zalvevel.common.AppGlobals.activityReady;
import static com.zalvevel.common.AppGlobals.currentRecordGuid;
import static com.zalvevel.common.AppGlobals.currentLocationGuid;
import static com.zalvevel.common.AppGlobals.database;
import static com.zalvevel.common.AppGlobals.extendedLayout;
import static com.zalvevel.common.AppGlobals.isAutoSync;
import static com.zalvevel.common.AppGlobals.currentLocation;
import static com.zalvevel.common.AppGlobals.locationTypes;
import static com.zalvevel.common.AppGlobals.isRelocating;
import static com.zalvevel.common.AppGlobals.repairLocationRows;
import static com.zalvevel.common.AppGlobals.selectedAssets;
import static com.zalvevel.common.AppGlobals.locationTypeGuid;
import static com.zalvevel.common.AppGlobals.showLocationIcons;
import static com.zalvevel.common.AppGlobals.locationAddress;
import static com.zalvevel.common.AppGlobals.timer;
import static com.zalvevel.common.AppGlobals.useAltLayout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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

import com.zalvevel.R;
import com.zalvevel.asset.CyAssetList;
import com.zalvevel.asset.CyAssetLocationList;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CyLocationDetails;
import com.zalvevel.common.LocationDetailStore;

import java.util.ArrayList;
import java.util.TimerTask;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.CommonUtils;
import app.util2.Logger;
import app.util2.Row;
import app.util2.SelectedAsset;

public class AssetLocationAdapter extends BaseAdapter implements
		Filterable {
	private CyAssetLocationList activity;
	/**
	 * The list behind getCount, getItem and getView; publishResults replaces it with each filter
	 * result.
	 */
	public ArrayList<Row> displayedLocations;
    /**
     * The unfiltered source; the constructor points both fields at the same list object, so they
     * stay identical until a non-empty filter runs.
     */
    public ArrayList<Row> allLocations;	
	private LocationFilter filter;
	private LayoutInflater inflater;
	/**
	 * Set to the tapped row on every tap, in either mode.
	 */
	public Row selectedLocation = null;
	/**
	 * The three action items are created once and reused by every popup; their actions are
	 * reassigned on each tap so they capture the tapped row.
	 */
	private ActionItem repairButton;
	private ActionItem detailsButton;
	private ActionItem assetsButton;
	/**
	 * Holds only the latest popup; HidePopupTask dismisses whatever this points to when it runs.
	 */
	private ActionPopup actionPopup;
	/**
	 * A single instance, so removeCallbacks can cancel an auto-dismiss that an earlier tap already
	 * posted.
	 */
	private HidePopupTask hidePopupTask = new HidePopupTask();
	
	/**
	 * The layout last given the highlight; because cells are recycled, by the time it is cleared
	 * it may be showing a different row.
	 */
	private RelativeLayout highlightedRow = null;
	
	/**
	 * Caches the child views of a cell, stored as the cell's tag so a recycled view skips the
	 * findViewById lookups.
	 */
	public static class ViewHolder {
        public TextView addressText;
        public TextView assetsText;
        public TextView repairsText;
		public TextView identifierText;
        public TextView areaText;
        public TextView infoText;
        public TextView typeText;
        public ImageView locationIcon;
		public LinearLayout extraRow;
		public RelativeLayout detailsRow;
		public TextView relocateBadge;
    }

	/**
	 * Timer tasks run off the UI thread, so clearing the background is posted through
	 * runOnUiThread instead of being done in the TimerTask.
	 */
	private Runnable clearHighlightTask = new Runnable(){

		@Override
		public void run() {
			if (highlightedRow != null){
				highlightedRow.setBackgroundResource(android.R.color.transparent);
			}
		}
		
	};
	
	
	/**
	 * The initial title counts every row, e.g. 12 rows give "Sites (12)".
	 */
	public AssetLocationAdapter(final CyAssetLocationList activity,
                                ArrayList<Row> aLocations) {
		Logger.log("AssetLocationArrayAdapter AssetLocationArrayAdapter ");
		this.activity = activity;
		this.displayedLocations = aLocations;
		this.allLocations = aLocations; 
		inflater = LayoutInflater.from(activity);
		
		activity.setTitle("Sites (" + aLocations.size() + ")");
		
		repairButton = new ActionItem();
		repairButton.setLabel(activity.getString(R.string.repairsButton));
		repairButton.setIcon(this.activity.getResources().getDrawable(R.drawable.book1));
		

		detailsButton = new ActionItem();
		detailsButton.setLabel(activity.getString(R.string.actionDetailsButton));
		detailsButton.setIcon(this.activity.getResources().getDrawable(R.drawable.edit));

		assetsButton = new ActionItem();
		assetsButton.setLabel(activity.getString(R.string.assets));
		assetsButton.setIcon(this.activity.getResources().getDrawable(R.drawable.assets));

	}
	
	private void clearHighlightOnUi(){
		activity.runOnUiThread(clearHighlightTask);
	}

	/**
	 * Wraps the text in single quotes and doubles any inner quote, e.g. O'Neil becomes 'O''Neil';
	 * a null value becomes the text null in quotes, via String.valueOf.
	 */
	private static String sqlLiteral(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final int getCount() {
		return displayedLocations.size();
	}

	@Override
	 public Filter getFilter() {
      // Created on first request and reused afterwards.
      if (filter == null)
          filter = new LocationFilter();
      return filter;
   }

    @Override
    public final long getItemId(int position) {
        // Ids are positions in the current filtered list, so the same row gets a new id when the
        // filter changes.
        return position;
    }



	@Override
	public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
			// The layout is chosen only when a new cell is inflated; a recycled cell keeps the
			// layout it was created with.
			if (useAltLayout)
			{
				view =  inflater.inflate(R.layout.assetlocationcellalt, parent, false);
			}
			else
			{
				view =  inflater.inflate(R.layout.assetlocationcell, parent, false);
			}
			
			holder = new ViewHolder();
            holder.addressText = (TextView) view.findViewById(R.id.txtAddress);
			holder.assetsText = (TextView) view.findViewById(R.id.txtAssets);
			holder.repairsText = (TextView) view.findViewById(R.id.txtRepairs);
            holder.infoText = (TextView) view.findViewById(R.id.txtStatus);
            holder.areaText = (TextView) view.findViewById(R.id.txtArea);
            holder.typeText = (TextView) view.findViewById(R.id.txtType);
			holder.locationIcon = (ImageView) view.findViewById(R.id.locationIcon);
            holder.identifierText = (TextView) view.findViewById(R.id.txtIdentifier); 
			holder.detailsRow = (RelativeLayout) view.findViewById(R.id.detailsRow);
			holder.extraRow = (LinearLayout) view.findViewById(R.id.extraRow);
			holder.relocateBadge = (TextView) view.findViewById(R.id.relocateBadge);
			
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
	
		// A position past the end of displayedLocations returns the cell unchanged, still showing
		// its previous content.
		if (displayedLocations.size() > 0 && displayedLocations.size() > position ) {
			final Row row = displayedLocations.get(position);
			final String address = row.getValue("Address1");
			final String locationGuid = row.getValue("LocationGuid");
			String identifier = row.getValue("Identifier");
			if (identifier == null){
				identifier = "";
			}
			holder.identifierText.setText(identifier);
			// Concatenation gives, e.g., "Assets 3" for AssetCount 3, and "Assets null" when the
			// value is absent.
			String assetCountText = "Assets " + row.getValue("AssetCount");
			holder.infoText.setVisibility(View.INVISIBLE);
			
			holder.assetsText.setText(assetCountText);
			
			// Visibility is reset on every bind because a recycled cell still carries the previous
			// row's state.
			holder.detailsRow.setVisibility(View.GONE);
			holder.extraRow.setVisibility(View.GONE);
			
			holder.relocateBadge.setVisibility(View.INVISIBLE);
			
			if (repairLocationRows != null && !repairLocationRows.isEmpty())
			{
				// Every repair row is scanned, without a break after a match; the guids are
				// compared case-insensitively.
				for (Row repairRow : (ArrayList<Row>) repairLocationRows)
				{
					if (locationGuid.equalsIgnoreCase(repairRow.getValue("LocationGuid")))
					{
						holder.relocateBadge.setVisibility(View.VISIBLE);
					}
				}
			}
			
			RelativeLayout masterLayout = (RelativeLayout) view.findViewById(R.id.masterLayout);	
			// The background is cleared first so a recycled cell does not keep another row's
			// highlight.
			masterLayout.setBackgroundResource(android.R.color.transparent);
			
			
			
			//Selected Highlight
			if (currentLocationGuid != null)
			{
				// The row whose LocationGuid matches currentLocationGuid (case-insensitive) is highlighted
				// and cleared after 5 seconds. Only the most recently highlighted row is tracked.
				if (currentLocationGuid.equalsIgnoreCase(row.getValue("LocationGuid")))
				{
					masterLayout = (RelativeLayout) view.findViewById(R.id.masterLayout);
					masterLayout.setBackgroundResource(R.drawable.round_highlight);
					highlightedRow = masterLayout;
					 
					// Each bind of the matching row schedules another clear, so scrolling it in
					// and out queues several tasks; each one clears whichever row is highlighted
					// when it runs.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							clearHighlightOnUi();
						}
					}, 5000);
				}
			}
			
			//Area
			holder.areaText.setText(row.getValue("Area"));
			holder.typeText.setText(row.getValue("Type"));
			

			// The icon stays hidden unless icons are enabled and a matching location type is
			// found.
			holder.locationIcon.setVisibility(View.GONE);
			if (showLocationIcons)
			{
				String locationTypeGuid = row.getValue("LocationTypeGuid");
				if (locationTypeGuid != null && locationTypes != null && !locationTypes.isEmpty())
				{
					for (Row iconRow : locationTypes)
					{
						if (locationTypeGuid.equalsIgnoreCase(iconRow.getValue("LocationTypeGuid")))
						{
							// The type's Icon is Base64 text decoded to bytes and then to a
							// bitmap; the break keeps only the first matching type.
							byte[] image =  Base64.decode(iconRow.getValue("Icon"),Base64.DEFAULT);
							holder.locationIcon.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
							holder.locationIcon.setVisibility(View.VISIBLE);
							break;
						}
					}
				}
			}
			

			


			if (extendedLayout)
			{
				// Both branches set the same left and top margins from editbox_height; they differ
				// only in the detail rows and the bottom padding.
				holder.detailsRow.setVisibility(View.VISIBLE);
				holder.extraRow.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins((int)activity.getResources().getDimension(R.dimen.editbox_height), (int)activity.getResources().getDimension(R.dimen.editbox_height), 0, 0);
                holder.addressText.setLayoutParams(params);
                holder.addressText.setPadding(0, 0, 0, 0);
			}
			else
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins((int)activity.getResources().getDimension(R.dimen.editbox_height), (int)activity.getResources().getDimension(R.dimen.editbox_height), 0, 0);
				holder.addressText.setLayoutParams(params);
				// The compact layout adds bottom padding equal to editbox_height and hides the
				// icon, overriding the icon lookup above.
				holder.addressText.setPadding(0, 0, 0, (int)activity.getResources().getDimension(R.dimen.editbox_height));
                holder.locationIcon.setVisibility(View.GONE);
				
			}

			
			holder.addressText.setText(address);
			String repairCountText = "Repairs " + row.getValue("RepairCount");
			holder.repairsText.setText(repairCountText);


			
			//Click Handler
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Taps are ignored while auto sync is running.
					if (isAutoSync){ return;}
					//PopUp Menu
					if (highlightedRow != null){
						highlightedRow.setBackgroundResource(android.R.color.transparent);					
					}
					
					selectedLocation = row;
					
					// The label is reset on each tap because a tap in relocation mode renamed it.
					repairButton.setLabel(activity.getString(R.string.repairsButton));
					// In normal mode a tap makes this location the current one in the globals. In
					// relocation mode the globals keep the source location, so the dialog can name
					// both addresses.
					if (isRelocating == false)
					{
						currentLocationGuid = row.getValue("LocationGuid");
						locationAddress = row.getValue("Address1");
						locationTypeGuid = row.getValue("LocationTypeGuid");
					}
					else
					{
						repairButton.setLabel("Relocate here");
					}
				   // A new popup is built for each tap, anchored to the tapped cell.
				   actionPopup = new ActionPopup(v);
				   repairButton.setAction(new View.OnClickListener() {
						public void onClick(View v) {
							Logger.log("AssetLocationArrayAdapter AssetLocationArrayAdapter btnRepair");
							actionPopup.dismiss();
							// isRelocating is read again when the item is pressed, not taken from
							// the tap.
							if (isRelocating == false)
							{
								//User will go to Action List to see repairs of current location.
								Bundle bundle = new Bundle();
								bundle.putString("QuestionGuid", "");
								// Uses the global stored on tap, which in normal mode is this
								// row's guid.
								bundle.putString("LocationGuid", currentLocationGuid);
								bundle.putBoolean("ThisIsForRepairs",true);
								
								Intent intent = new Intent(activity, CyActionList.class);
								intent.putExtras(bundle);
								// Request code 3 is used for all three launches from this popup.
								activity.startActivityForResult(intent, 3);
							}
							else
							{
								//When user select the location.  Relocate all selected assets to this location
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(R.string.ui_relocate_asset);
								// locationAddress still names the source location, because a tap
								// in relocation mode leaves it unchanged.
								builder.setMessage("Do you want to relocate selected assets from " + locationAddress + " to " + row.getValue("Address1") + " ? ");
							    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
										try
										{
											// Builds a comma-separated list of quoted guids for
											// the IN clause, e.g. two assets a and b give 'a',
											// 'b'.
											String assetGuids = "";
											//Reallocate
											if (!selectedAssets.isEmpty())
											{
												for (SelectedAsset selected : (ArrayList<SelectedAsset>) selectedAssets)
												{
													if (assetGuids.length() == 0)
													{
														assetGuids = sqlLiteral(selected.guid);
														
													}
													else
													{
														assetGuids += ", " + sqlLiteral(selected.guid);
													}
													
													String assetRec_Status = String.valueOf(CommonUtils.normalizeType(selected.recStatus));
													// Each selected asset moves to the tapped location;
													// Rec_Status '-1' becomes '4', and any other status
													// is kept.
													String sql1 = "UPDATE Assets SET LocationGuid = " +
															sqlLiteral(row.getValue("LocationGuid")) + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE AssetGuid = " + sqlLiteral(selected.guid);
													database.execute(sql1);
												}
											}
											
											// The action query runs only when at least one guid
											// was collected, so the IN list is never empty.
											if (assetGuids.length() > 0)
											{
												String sqlActions = "SELECT ActionGuid, Rec_Status FROM Actions WHERE AssetGuid IN (" + assetGuids + ")";
												ArrayList<Row> aActions = database.query(sqlActions);
												if (!aActions.isEmpty())
												{
													for (Row aRow : aActions)
													{
														// An exception anywhere in this block, such as
														// parseInt on a missing or non-numeric Rec_Status,
														// skips the remaining statements and is only logged.
														String actionRec_STatus = String.valueOf(CommonUtils.normalizeType(Integer.parseInt(aRow.getValue("Rec_Status"))));
														String sqlUpdateActions = "UPDATE Actions SET LocationGuid = " +
																sqlLiteral(row.getValue("LocationGuid")) + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE ActionGuid = " + sqlLiteral(aRow.getValue("ActionGuid"));
														database.execute(sqlUpdateActions);
													}
													
												}
												
											}
											
										}
										catch (Exception ex)
										{
											 Log.v("ZalvevelSQM", "Re locate Assets: " + ex.getMessage());
										}
										// Runs whether or not the updates succeeded: relocation
										// mode ends, result 13 is returned and the list closes.
										isRelocating = false;
										activity.setResult(13);
										activity.finish();
							        	} });
								   builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int which) {} });
								   builder.show();
								
									
							}
						}
					});
				   
				   detailsButton.setAction(new View.OnClickListener() {
						public void onClick(View v) {
							Logger.log("AssetLocationArrayAdapter AssetLocationArrayAdapter btnDetails");
							actionPopup.dismiss();
							currentRecordGuid = "00000000-0000-0000-0000-000000000000";//reset
							activityReady = false;
							
							// The global currentLocation is replaced and loaded for the guid
							// stored on tap before the details screen starts.
							currentLocation = new LocationDetailStore();
							currentLocation.loadLocation(currentLocationGuid);
							Intent intent = new Intent(activity, CyLocationDetails.class);
							activity.startActivityForResult(intent, 3); 
							
						}	   
				   });
				  
				   assetsButton.setAction(new View.OnClickListener() {
						public void onClick(View v) {
							Logger.log("AssetLocationArrayAdapter AssetLocationArrayAdapter btnAssets");
							actionPopup.dismiss();
							
							// Unlike the details action, this one sets currentLocationGuid itself instead
							// of relying on the value stored on tap.
							currentLocationGuid = row.getValue("LocationGuid");
							Intent intent = new Intent(activity, CyAssetList.class);
							activity.startActivityForResult(intent, 3); 
							
						}	   
				   });
				   
				   
				   
				   // In relocation mode the popup shows only the relocate item.
				   actionPopup.addItem(repairButton);
				   if (isRelocating == false)
				   {
					   actionPopup.addItem(detailsButton);
					   actionPopup.addItem(assetsButton);
				   }
				   actionPopup.setAnimStyle(4);
				   actionPopup
			    		.setOnDismissListener(new PopupWindow.OnDismissListener() {						
			    			@Override
			    			public void onDismiss() {														
			    				
			    			}
			    		});
					actionPopup.show();
					
					//AutoDismiss
					v.removeCallbacks(hidePopupTask);
					v.postDelayed(hidePopupTask, 5000);
					
	
				}
				
			});
			
		}
		
		
		return view;
	}
	
	 /**
	  * Posted on the tapped view to close the latest popup after its delay.
	  */
	 class HidePopupTask implements Runnable {

	        @Override
	        public void run() {
	            if (actionPopup != null)
	                actionPopup.dismiss();
	        }
	    }

	 private class LocationFilter extends Filter {

		    @Override
		    protected FilterResults performFiltering(CharSequence prefix) {
		        FilterResults results = new FilterResults();
		        ArrayList<Row> tempValues = new ArrayList<Row>();
		        
		       if (prefix != null && prefix.toString().length() > 0) {

		           for(int i=0;i<allLocations.size();i++) {
		        	   
		        	   Row row = allLocations.get(i);
		        	   
		        	   String search = row.getValue("Address1").toLowerCase();
		        	   
		        	   if (row.getValue("Identifier") != null)
			        	{
		        		   String identifier = row.getValue("Identifier").toLowerCase();
			        		  search += identifier;
			        	}
		        	 
		        	   if(search.contains(prefix.toString().toLowerCase())) { 
		                   tempValues.add(row); 
		        	   }
		           }
		           results.values = tempValues;
		           results.count = tempValues.size();

		        } else {
		        	// An empty or null prefix returns allLocations itself rather than a copy, so
		        	// both fields point to the same list again.
		        	synchronized(allLocations) {  
		        		tempValues = allLocations;
		        		results.values = tempValues; 
		        		results.count = tempValues.size();
		                
		            }
		        }
		        return results;
		    }

		    @Override
		    protected void publishResults(CharSequence constraint, FilterResults results) {
		    
		    	// Runs on the UI thread after filtering; e.g. 4 matches out of 20 give "Sites
		    	// (4/20)", while a full match gives "Sites (20)".
		    	displayedLocations = (ArrayList<Row>) results.values; 
		    	
		    	//Set Title
		    	if (displayedLocations.size() == allLocations.size())
		    	{
		    		activity.setTitle("Sites (" + allLocations.size() + ")");
		    	}
		    	else
		    	{
		    		activity.setTitle("Sites (" + displayedLocations.size() + "/" + allLocations.size() + ")");
		    	}
		        
		        notifyDataSetChanged();

		    }
		}

	@Override
	public final Row getItem(int position) {
		// Indexes the filtered list, so a position refers to what is shown, not to allLocations.
		return displayedLocations.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		if(position < 0 || position > displayedLocations.size()) {
			return false;
		}
		return true;
	}

	
}
