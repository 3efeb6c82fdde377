/*
 * Binds a list of menu item rows, each a Row read by column name, to list entries that show the
 * description and one temperature icon per linked template, queried from the database on every
 * bind. Tapping an entry opens a dialog listing its templates; picking one starts the reading
 * screen, and the dialog button starts template assignment. Entries flagged IsAdded also show an
 * edit icon whose dialog renames the item or hands off to RemoveMenuItemListener. Dialogs go into
 * the shared dialog field, which the removal listeners use to close the edit dialog, so the
 * adapter tracks one dialog at a time.
 */
package app.list2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitReadFoodTemperature;
import com.zalvevel.kit.CyKitTemperatureCheck;
import com.zalvevel.kit.CyKitTemperatureTemplateAssign;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class MenuItemAdapter extends BaseAdapter {

	/**
	 * RemoveMenuItemListener reads this to build its confirmation; it is also the parent of every
	 * dialog and started activity here.
	 */
	Activity activity;
    /**
     * Backing list of Row objects, kept as given rather than copied; ConfirmRemoveListener removes
     * from it directly and then calls notifyDataSetChanged.
     */
    public ArrayList menuItems;
    private LayoutInflater inflater;
    /**
     * Most recently created dialog; showTemplateDialog and showEditDialog each overwrite it, and
     * the remove listeners dismiss whatever it holds.
     */
    Dialog dialog = null;
    private int selectedIndex = -1;
    
    public MenuItemAdapter(Activity activity, ArrayList menuItems) {
    	this.activity = activity;
    	this.menuItems = menuItems;
    	inflater = LayoutInflater.from(activity);
    }
    
    // Returns 0 when there is no reading, 1 when within limits, -1 when outside limits or unparsable
    public static int classifyReading(String readingValue, String lowerLimitValue, final String upperLimitValue) {
    	// A null or empty reading means no reading was taken; this is checked before any parsing.
    	if (readingValue == null || readingValue.length() == 0) {
    		return 0;
    	}
    	
    	// Starts as out of limits, so any parse failure below, caught and ignored, reports -1.
    	int status = -1;
    	
    	try {
    		double reading = Double.parseDouble(readingValue);
    		
    		//If no lower limit then check against upper limit only
			if (lowerLimitValue == null || lowerLimitValue.length() == 0) {
				// With neither limit set, any parsable reading counts as within limits.
				if (upperLimitValue == null || upperLimitValue.length() == 0) {
					status = 1;
				} else {
					double upperLimit = Double.parseDouble(upperLimitValue);
					// The limit is inclusive: upper "8" gives 1 for reading "8" and -1 for "8.5".
					status = reading > upperLimit ? -1 : 1;
				}
        	//If no upper limit then check against lower limit only
			} else if (upperLimitValue == null || upperLimitValue.length() == 0) {
		        if (lowerLimitValue.length() == 0) {
		          status = 1;
		        } else {
		          // Only a value strictly below the lower limit fails, e.g. lower "0" with reading
		          // "-1" gives -1.
		          double lowerLimit = Double.parseDouble(lowerLimitValue);
		          status = reading < lowerLimit ? -1 : 1;
		        }
        	//Both upper and lower limit have values
			} else {
				// Both limits set: limits "0" and "5" give 1 for "3" and -1 for "7"; a non-numeric
				// limit throws and leaves -1.
				double lowerLimit = Double.parseDouble(lowerLimitValue);
				double upperLimit = Double.parseDouble(upperLimitValue);
				//Value out of range
				status = (reading < lowerLimit || reading > upperLimit) ? -1 : 1;
			}
    	} catch (Exception e) {
    		
    	}
    	
    	return status;
    }
    
    /**
     * Builds a dialog listing the templates for the row's menu item, each with its reading, colour
     * and status icon taken from CyKitTemperatureCheck's static templateRows.
     */
    private void showTemplateDialog(final Row row) {
    	final String menuItemGuid = row.getValue("MenuItemGuid");
    	final View dialogView = LayoutInflater.from(activity).inflate(R.layout.cyversionmessageview, null);
		final ListView templateList = (ListView) dialogView.findViewById(R.id.list);
		
		// Replaces the shared dialog field, so the listeners below cancel this dialog.
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.title);
		String newText = "Select Template";
		messageTextView.setText(newText);
		Button assignButton = (Button) dialogView.findViewById(R.id.okButton);
		assignButton.setText("Add Template");
		assignButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				Intent temperatureTypeIntent = new Intent(dialogView.getContext(), CyKitTemperatureTemplateAssign.class);   
				temperatureTypeIntent.putExtra("menuItemGuid", menuItemGuid);
				// Started for result under request code 99; the dialog closes right after.
				activity.startActivityForResult(temperatureTypeIntent, 99);
				dialog.cancel();
			}
		});
		dialog.setContentView(dialogView);
        
        // The inner adapter and the click handler read CyKitTemperatureCheck.templateRows by
        // position after this call; when it is null the list gets no adapter and the dialog shows
        // without rows.
        CyKitTemperatureCheck.loadTemperatureTemplates(row.getValue("MenuItemGuid"));
        if (CyKitTemperatureCheck.templateRows != null) {
        	templateList.setAdapter(new BaseAdapter() {
            	
            	public int getCount() {
        			return CyKitTemperatureCheck.templateRows.size();
        		}
        		
        		public Object getItem(int position) {
        			return null;
        		}
        		
        		public long getItemId(int position) {
        			return 0;
        		}
        		
        		public View getView(int position, View convertView, ViewGroup parent) {
        			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	        // Inflates a fresh row view on every call instead of reusing convertView.
        	        View view = inflater.inflate(R.layout.cyversionlistitem, null);
        	        Row templateRow = (Row) CyKitTemperatureCheck.templateRows.get(position);
        	        
        	        String name = templateRow.getValue("Name");
        	        String reading = templateRow.getValue("Reading");
        	        String lowerLimit = templateRow.getValue("LowerLimit");
        			String upperLimit = templateRow.getValue("UpperLimit");
        			
        			// Missing or unparsable values fall back to -2000 for the reading and lower
        			// limit and 2000 for the upper limit before going to getReadingColor; the icon
        			// below classifies the raw strings instead.
        			double readingValue = -2000;
                    if (reading != null && !reading.equals("")) {
                        try { readingValue = Double.parseDouble(reading); } catch (NumberFormatException e) { }
                    }
                    
                    double lowerValue = -2000;
                    if (lowerLimit != null && !lowerLimit.equals("")) {
                        try { lowerValue = Double.parseDouble(lowerLimit); } catch (NumberFormatException e) { }
                    }
                    
                    double upperValue = 2000;
                    if (upperLimit != null && !upperLimit.equals("")) {
                        try { upperValue = Double.parseDouble(upperLimit); } catch (NumberFormatException e) { }
                    }

        			TextView tempItemNameTextView = (TextView) view.findViewById(R.id.tempItemName);
        			tempItemNameTextView.setText(name);

        			TextView tempValueTextView = (TextView) view.findViewById(R.id.tempValue);
        			// A null reading shows blank text, while an empty string still gets the unit
        			// suffix appended.
        			if (reading != null) {
        				tempValueTextView.setText(reading + "\u2103");
        			} else {
        				tempValueTextView.setText("");
        			}
        			tempValueTextView.setTextColor(CyKitTemperatureCheck.getReadingColor(readingValue, lowerValue, upperValue));
        			
        			ImageView warningImageView = (ImageView) view.findViewById(R.id.warningImage);
        			// There is no default case because classifyReading only returns 1, -1 or 0.
        			switch (classifyReading(reading, lowerLimit, upperLimit)) {
            		case 1:
            			warningImageView.setImageResource(R.drawable.temperature_green);
            			break;
            		case -1:
            			warningImageView.setImageResource(R.drawable.temperature_red);
            			break;
            		case 0:
            			warningImageView.setImageResource(R.drawable.temperature_none);
            			break;
            		}
        			
        			return view;
        		}
            	
            });
            
            templateList.setBackgroundColor(Color.WHITE);
            templateList.setItemChecked(selectedIndex, true);
            
            templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// Passes the menu item's description, guid and IsAdded flag together with
						// the chosen template's fields to the reading screen.
						Bundle bundle = new Bundle();
						bundle.putString("TempItemName", row.getValue("Description"));
						bundle.putString("MenuItemGuid", row.getValue("MenuItemGuid"));
						bundle.putString("SessionDescription", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("Name"));
						bundle.putString("TemperatureTemplateGuid", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("TemperatureTemplateGuid"));
						bundle.putString("TempValue", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("Reading"));
						bundle.putString("TemperatureReadingGuid", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("TemperatureReadingGuid"));
						bundle.putString("LowerLimit", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("LowerLimit"));
						bundle.putString("UpperLimit", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("UpperLimit"));
						bundle.putString("Note", ((Row) CyKitTemperatureCheck.templateRows.get(position)).getValue("Note"));
						bundle.putBoolean("IsAdded", Boolean.parseBoolean(row.getValue("IsAdded")));
						Intent intent = new Intent(activity, CyKitReadFoodTemperature.class);
						intent.putExtras(bundle);
						// Started for result under request code 1101.
						activity.startActivityForResult(intent, 1101);
	        			Log.v("SampleApp", "Temp Session - " + CyKitTemperatureCheck.unusedCounter);
					} catch (Exception e) {
					}
					// Any exception while building the bundle is swallowed, and the dialog is
					// cancelled whether or not the activity started.
					dialog.cancel();
				}
            	
		    });
            
        }
        
        dialog.show();
    }
    
    /**
     * Rebuilds one icon per template linked to the menu item, in ZOrder, each chosen by
     * classifying today's reading.
     */
    private void loadTemperatureIcons(String menuItemGuid, LinearLayout iconsLayout) {
		// Cleared first because getView passes recycled layouts that still hold the previous
		// item's icons.
		iconsLayout.removeAllViews();
		
		// Exceptions are swallowed, leaving the layout empty or partly filled.
		try {
			// The left join keeps templates with no reading; a reading is attached only when it is
			// the latest for that template and item and its date part equals today's, so a reading
			// from an earlier day leaves Reading null and the icon shows none.
			String sql = "SELECT T.Name, R.Reading, T.LowerLimit, T.UpperLimit FROM " + 
				"lnk_MenuItemTemperatureTemplates" + " L INNER JOIN " +
				"TemperatureTemplates" + " T ON L.TemperatureTemplateGuid = T.TemperatureTemplateGuid " +
				"LEFT OUTER JOIN " + "FoodTemperatureReadings" + " R ON L.MenuItemGuid = R.MenuItemGuid AND T.TemperatureTemplateGuid = R.TemperatureTemplateGuid AND " +
				"SUBSTR(R.ReadingDateTime, 0, 11) = '" + DateUtils.formatIsoTimezone(DateUtils.truncateToDay(new Date())).substring(0, 10) + "' AND " +
				"R.ReadingDateTime = (SELECT ReadingDateTime FROM " + "FoodTemperatureReadings" + " WHERE TemperatureTemplateGuid = L.TemperatureTemplateGuid AND MenuItemGuid = L.MenuItemGuid " +
				"ORDER BY ReadingDateTime DESC LIMIT 1) " +
				"WHERE L.MenuItemGuid = '" + menuItemGuid + "' " +
				"ORDER BY L.ZOrder";
			ArrayList templateRows = GlobalDataStore.database.executeQuery(sql);
			
			if (!templateRows.isEmpty()) {
	    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			    // One params object with 2 pixel side margins is shared by every icon in the row.
			    params.setMargins(2, 0, 2, 0);

				for (Iterator i = templateRows.iterator(); i.hasNext();) {
					Row templateRow = (Row) i.next();
					
					ImageView iconItemImageView = new ImageView(activity);
	    			switch (classifyReading(templateRow.getValue("Reading"), templateRow.getValue("LowerLimit"), templateRow.getValue("UpperLimit"))) {
	        		case 1:
	        			iconItemImageView.setImageResource(R.drawable.temperature_green);
	        			break;
	        		case -1:
	        			iconItemImageView.setImageResource(R.drawable.temperature_red);
	        			break;
	        		case 0:
	        			iconItemImageView.setImageResource(R.drawable.temperature_none);
	        			break;
	        		}
	    			iconItemImageView.setLayoutParams(params);
					iconsLayout.addView(iconItemImageView);
				}
	    	}
	    	
		} catch (Exception e) {
		}
    }
    
    /**
     * Edit dialog for an IsAdded entry; the position is captured now and passed to
     * RemoveMenuItemListener, so a later confirmed removal deletes whatever entry then sits at
     * this index.
     */
    private void showEditDialog(final int position) {
    	final Row row = (Row) menuItems.get(position);
    	final View dialogView = LayoutInflater.from(activity).inflate(R.layout.new_menuitem_dialog, null);
		final Button saveButton = (Button) dialogView.findViewById(R.id.okButton);
		final Button cancelButton = (Button) dialogView.findViewById(R.id.noButton);
		final Button removeButton = (Button) dialogView.findViewById(R.id.extraButton);
		
		// The layout's extra button is made visible here to serve as the remove button.
		removeButton.setVisibility(View.VISIBLE);
		
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.title);
		String newText = "Edit Menu Item";
		messageTextView.setText(newText);
		dialog.setContentView(dialogView);

		final TextView textView = (TextView) dialogView.findViewById(R.id.menuItemName);
		textView.setText(row.getValue("Description"));
		textView.setHint("Enter menu item name");
		final String menuItemGuid = row.getValue("MenuItemGuid");
		
		saveButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				String menuItemNameText = textView.getText().toString();
				// Blank or whitespace-only names are rejected with a toast and the dialog stays
				// open; otherwise the untrimmed text is saved.
				if (menuItemNameText.trim().length() > 0) {
					ContentValues cv = new ContentValues();
				    cv.put("MenuItemName", menuItemNameText);
				    // Writes the new name to TempMenus first, then updates the in-memory row's
				    // Description so the list shows it without reloading.
				    GlobalDataStore.database.database.update("TempMenus", cv, "MenuItemGuid = '" + menuItemGuid + "'", null);
				    dialog.dismiss();
				    row.setValue("Description", menuItemNameText);
				    MenuItemAdapter.this.notifyDataSetChanged();
				} else {
					Toast.makeText(activity, "Menu item name Required", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		removeButton.setOnClickListener(new RemoveMenuItemListener(this, menuItemGuid, position));
		
		cancelButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
    }
	
	@Override
	public int getCount() {
		return menuItems.size();
	}

	/**
	 * Every item reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the holder cached in the view's tag when the list passes back a recycled row.
		MenuItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_static_item, null, false);
			holder = new MenuItemHolder();
			holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.iconsLayout = (LinearLayout) convertView.findViewById(R.id.iconsLayout);
            holder.addedIcon = (ImageView) convertView.findViewById(R.id.addedIcon);
			convertView.setTag(holder);
		} else {
			holder = (MenuItemHolder) convertView.getTag();
		}

		final Row row = (Row) menuItems.get(position);
		holder.descriptionView.setText(row.getValue("Description"));
		
		// Runs a database query on each bind to rebuild the icons.
		loadTemperatureIcons(row.getValue("MenuItemGuid"), holder.iconsLayout);
		// Boolean.parseBoolean gives false for null and anything but "true" in any case, which
		// hides the edit icon.
		if (Boolean.parseBoolean(row.getValue("IsAdded"))) {
			holder.addedIcon.setVisibility(View.VISIBLE);
			// Listeners are set on every bind because a recycled view may now show a different
			// position.
			holder.addedIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {		
					showEditDialog(position);
				}
			});
		} else {
			holder.addedIcon.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {		
				// The row is captured per bind, so the dialog opens for the entry the view
				// currently shows.
				showTemplateDialog(row);
			}
		});
		
		return convertView;
	}

	@Override
	public Row getItem(int position) {
		return (Row) menuItems.get(position);
	}
	
	/**
	 * View references looked up once per inflated row and kept in its tag.
	 */
	public static class MenuItemHolder {
	    public LinearLayout container;
	    public TextView descriptionView;
	    public LinearLayout iconsLayout;
	    public ImageView addedIcon;
	}

}
