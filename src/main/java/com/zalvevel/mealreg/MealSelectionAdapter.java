/*
 * Backs an expandable meal menu: each group is a MealRecordState and each child is one of its
 * Settings2 entries. For an entry, editable marks it as selected and level is its count. The row
 * click toggles selection, and the add and remove buttons change the count. Each change adjusts
 * totalPrice on the owning CyMRegMealSelection activity and then sends message 0 to its uiHandler.
 * The shared disabledTypes string holds codes that block row clicks and mark groups to clear. It
 * is written by rendering as well as by clicks, so the order in which rows are drawn can affect
 * later taps.
 */
package com.zalvevel.mealreg;

import adapter.student.MealRecordState;
import adapter.student.Settings2;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Logger;

import com.bumptech.glide.signature.MediaStoreSignature;

import com.zalvevel.common.GlobalDataStore;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class MealSelectionAdapter extends BaseExpandableListAdapter
{
	
	/**
	 * Holds the views of an inflated row and is stored with setTag, so findViewById runs once per
	 * inflated view rather than on every bind.
	 */
	public static class ChildViewHolder
	{
		public TextView nameText;
		public TextView countText;
		public TextView descriptionText;
		public ImageView removeButton;
		public ImageView addButton;
		public RelativeLayout rowLayout;
		public TextView colorBar;
		public LinearLayout extraLayout;
		public ImageView photoView;
	}

	public static class GroupViewHolder
	{
		public TextView groupTitle;
	}

	public Activity activity;
	public View childView;
	public View groupView;
	/**
	 * Searched only on the exclusive-selection path of a row click, while groups backs the visible
	 * list.
	 */
	public ArrayList categories;
	public ArrayList groups;
	/**
	 * The activity cast in the constructor; it owns totalPrice and uiHandler.
	 */
	CyMRegMealSelection selection;
	private LayoutInflater inflater;
	private Button proceedButton;
	/**
	 * Semicolon-separated codes. Row clicks compare them with item.minValue, and selection
	 * compares them with group kind. The field is shared by all rows.
	 */
	private String disabledTypes = "";	
	/**
	 * A square of 35 scaled for screen density, passed to showPhotos for each row.
	 */
	private LinearLayout.LayoutParams itemLayoutParams;
	private File imageFile;

	public MealSelectionAdapter(Activity activity, ArrayList categories, ArrayList groups, Button proceedButton)
	{
		Logger.info("MealSelectionListArrayAdapter MealSelectionListArrayAdapter ");
		this.activity = activity;
		// Throws ClassCastException unless the activity is a CyMRegMealSelection.
		this.selection = (CyMRegMealSelection) activity;
		this.categories = categories;
		this.groups = groups;
		this.proceedButton = proceedButton;
		inflater = LayoutInflater.from(activity);
	
		itemLayoutParams = new LinearLayout.LayoutParams(GlobalDataStore.scaleForDensity(activity, 35),GlobalDataStore.scaleForDensity(activity, 35));
		
		updateButtonState();

	}
	
	/**
	 * Turns the proceed button on (green) when the form is flagged or any entry in any group is
	 * editable; otherwise it is off (grey). Example: with no groups and an unflagged form, the
	 * loop finds nothing and the button is disabled.
	 */
	private void updateButtonState()
	{
		if(GlobalDataStore.currentForm.flagged)
		{
			proceedButton.setEnabled(true);
			proceedButton.setBackgroundResource(R.drawable.button_background_green);
			return;
		}
		
		for(Object o : groups)
		{
			MealRecordState state = (MealRecordState)o;
			for(Settings2 entry : (ArrayList<Settings2>) state.entries)
			{
				if(entry.editable)
				{
					proceedButton.setEnabled(true);
					proceedButton.setBackgroundResource(R.drawable.button_background_green);
					return;
				}
			}
		}
		
		proceedButton.setEnabled(false);
		proceedButton.setBackgroundResource(R.color.plain_grey);
	}

	public Object getChild(int groupPosition, int childPosition)
	{
		return ((MealRecordState)groups.get(groupPosition)).entries.get(childPosition);
	}

	/**
	 * Every child gets id 0; hasStableIds returns false, so the list does not rely on ids.
	 */
	public long getChildId(int groupPosition, int childPosition)
	{
		return 0;
	}

	/**
	 * Rebinds a row and reattaches all three click listeners on every call, because recycled views
	 * may carry listeners that hold another row's item.
	 */
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent)
	{
		childView = convertView;
		final ChildViewHolder childViewHolder;

		if (childView == null)
		{			
			childView = inflater.inflate(R.layout.custom_list_child, null);
			
			childViewHolder = new ChildViewHolder();
			
			childViewHolder.colorBar = (TextView) childView.findViewById(R.id.colorBar);
			
			childViewHolder.nameText = (TextView) childView.findViewById(R.id.name);
			childViewHolder.nameText.setTextSize(22f * GlobalDataStore.textScale);

			childViewHolder.descriptionText = (TextView) childView.findViewById(R.id.description);
			childViewHolder.descriptionText.setTextSize(18f * GlobalDataStore.textScale);
			// The description stays hidden unless showMenuDescription is set.
			childViewHolder.descriptionText.setVisibility(View.GONE);
			
			if(CyMRegMealSelection.showMenuDescription)
				childViewHolder.descriptionText.setVisibility(View.VISIBLE);
			

			childViewHolder.countText = (TextView) childView.findViewById(R.id.countText);			

			childViewHolder.addButton = (ImageView) childView.findViewById(R.id.buttonAdd);
			childViewHolder.removeButton = (ImageView) childView.findViewById(R.id.buttonRemove);

			childViewHolder.rowLayout = (RelativeLayout) childView.findViewById(R.id.childLayout);
			childViewHolder.extraLayout = (LinearLayout) childView.findViewById(R.id.customListChildExtra);
			
			childViewHolder.photoView = (ImageView) childView.findViewById(R.id.memoPhotoImage);

			childView.setTag(childViewHolder);
		}
		else
		{
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}

		final MealRecordState groupState = ((MealRecordState)groups.get(groupPosition));
		final Settings2 item = (Settings2) groupState.entries.get(childPosition);

		// The name line shows startTime and the description line shows endTime.
		childViewHolder.nameText.setText(item.startTime);
		childViewHolder.descriptionText.setText(item.endTime);
		childViewHolder.countText.setText(String.valueOf(item.level));
		// Reset to defaults first, because a recycled view may keep the visibility and background
		// of the row it last showed.
		childViewHolder.rowLayout.setBackgroundResource(android.R.color.transparent);
		childViewHolder.countText.setVisibility(View.GONE);		
		childViewHolder.addButton.setVisibility(View.INVISIBLE);
		childViewHolder.removeButton.setVisibility(View.INVISIBLE);
										
		CyMRegMealSelection.showPhotos(item.memo, childViewHolder.extraLayout, activity, itemLayoutParams);
		
		try
		{
			childViewHolder.photoView.setVisibility(View.GONE);
			
			// Only a format longer than 10 characters is taken as a file name under
			// ZalvevelImages/Menu. Any exception leaves the photo hidden.
			if(item.format.length() > 10)
			{	
				imageFile = new File(GlobalDataStore.storagePath, "/ZalvevelImages/Menu/" + item.format);
				
				if(imageFile.exists())
				{
		            // The signature uses the file's lastModified time, so a replaced file with a
		            // newer timestamp is not served from Glide's cache.
		            com.bumptech.glide.Glide.with(activity.getApplicationContext())
		            .load(imageFile)
		            .apply(new RequestOptions()
		            		.signature(new MediaStoreSignature("", imageFile.lastModified(), 1))
		            		.placeholder(R.drawable.thumb_photo)
		            		.error(R.drawable.support_info)
		            		)
		            .into(childViewHolder.photoView);
		            
		            childViewHolder.photoView.setVisibility(View.VISIBLE);
				}				
			}
		}
		catch(Exception ex){}
		
		childViewHolder.colorBar.setBackgroundResource(android.R.color.transparent);
		
		// location is parsed as a colour string such as "#FF0000"; an unparsable value leaves the
		// bar transparent.
		if(item.location.length() > 0)
		{
			try
			{	
				childViewHolder.colorBar.setBackgroundColor(Color.parseColor(item.location));
			}
			catch(Exception ex){}			
		}

		// Controls appear only on selected rows. Priced entries (minValue of 100 or more) always
		// show the count. Their buttons show in layoutMode 1 or on an unflagged form, and on a
		// flagged form only if preselectionChangeEnable is set.
		if (item.editable)
		{
			if (item.minValue >= 100)
			{
				childViewHolder.countText.setVisibility(View.VISIBLE);
				
				if(GlobalDataStore.layoutMode == 1) 
				{
					childViewHolder.addButton.setVisibility(View.VISIBLE);
					childViewHolder.removeButton.setVisibility(View.VISIBLE);
				}				
				else if (GlobalDataStore.currentForm.flagged)
				{
					if(CyMRegMealSelection.preselectionChangeEnable)
					{							
						childViewHolder.addButton.setVisibility(View.VISIBLE);
						childViewHolder.removeButton.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					childViewHolder.addButton.setVisibility(View.VISIBLE);
					childViewHolder.removeButton.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Below 100, controls need an enabled rule. On a flagged form without change
				// permission, only the count is shown, and only when the level is above 1.
				MealRule rule = GlobalDataStore.getMealReg(GlobalDataStore.currentForm.step, item.minValue, item.maxValue);
				
				if(rule.isEnabled())
				{
					if (GlobalDataStore.currentForm.flagged)
					{		
						if(CyMRegMealSelection.preselectionChangeEnable)
						{							
							childViewHolder.countText.setVisibility(View.VISIBLE);
							childViewHolder.addButton.setVisibility(View.VISIBLE);
							childViewHolder.removeButton.setVisibility(View.VISIBLE);
						}
						else if (item.level > 1)
						{
							childViewHolder.countText.setVisibility(View.VISIBLE);
						}						
					}
					else
					{
						childViewHolder.countText.setVisibility(View.VISIBLE);
						childViewHolder.addButton.setVisibility(View.VISIBLE);
						childViewHolder.removeButton.setVisibility(View.VISIBLE);						
					}
				}				
			}

			childViewHolder.rowLayout.setBackgroundResource(R.drawable.plain_teal);
			
			MealRule mealRule = GlobalDataStore.getMealReg(GlobalDataStore.currentForm.step, item.minValue, item.maxValue);
			
			// A selected type-1 row with a disabled rule rewrites disabledTypes from its hint
			// while it renders. Example: hint "7" and maxValue -1 give "7;5;6;100;101;500".
			if(item.minValue == 1 && !mealRule.enabled)
			{					
				disabledTypes = item.hint;
				
				if(item.maxValue == -1 || item.maxValue == -2)
				{
					if(disabledTypes.equals(""))
						disabledTypes = "5;6;100;101;500";
					else
						disabledTypes += ";5;6;100;101;500";
				}
			}			
		}

		// addButton
		childViewHolder.addButton.setOnClickListener(new 
				AddClickListener(this, item));

		// subtractButton
		childViewHolder.removeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2)
					return;
				
				// This button never takes the level below 1; reaching 0 means deselecting by
				// tapping the row.
				if (item.editable && item.level != 1)
				{
					item.level -= 1;		
					
					String price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, item.code, GlobalDataStore.currentForm.email);

					try
					{
						// Removes one unit price, mirroring the single unit that AddClickListener
						// adds.
						selection.totalPrice -= Double.parseDouble(price);
						selection.uiHandler.sendEmptyMessage(0);
					}
					catch (Exception exception)
					{
					}
					
					notifyDataSetChanged();
				}
			}
		});

		// Clicking row itself
		childView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2)
					return;
				
				// Check if type is disabled (not allowed)
				
				if(disabledTypes.length() > 0)
				{
					// The check is a string match: "100" blocks an item with minValue 100, whether
					// it is selected or not.
					String typeString = String.valueOf(item.minValue);
					
					String[] typeList = disabledTypes.split(";");
					
					for(String type : typeList)
					{
						if(typeString.equals(type))						
							return;						
					}
				}
				
				// In layoutMode 1, a flagged form that is not being edited locks only entries
				// below 100, and only while CyMRegMain.unusedBoolean is false. In the other layout
				// it locks every entry unless preselectionChangeEnable is set.
				if(GlobalDataStore.layoutMode == 1)
	        	{
	        		if(GlobalDataStore.currentForm.flagged && item.minValue < 100 && !GlobalDataStore.currentForm.editing && !CyMRegMealSelection.preselectionChangeEnable && !CyMRegMain.unusedBoolean)
						return;
	        	}
	        	else
	        	{
	        		if(GlobalDataStore.currentForm.flagged && !GlobalDataStore.currentForm.editing && !CyMRegMealSelection.preselectionChangeEnable)
					return;
	        	}

				// Looked up before branching, since both the deselect and select paths may charge
				// or refund it.
				String price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, item.code, GlobalDataStore.currentForm.email);

				// Deselect path. Only entries of 100 or more are priced, so the refund is price
				// times level. Example: price "2.50" at level 3 lowers the total by 7.50.
				if (item.editable)
				{
					item.editable = false;
					
					if(item.minValue == 1)
						disabledTypes = "";

					if(item.minValue >= 100)
					{
						try
						{
							selection.totalPrice -= Double.parseDouble(price) * item.level;
							selection.uiHandler.sendEmptyMessage(0);
						}
						catch (Exception exception)
						{
						}
					}

					item.level = 0;
				}
				else
				{
					MealRule mealRule = GlobalDataStore.getMealReg(GlobalDataStore.currentForm.step, item.minValue, item.maxValue);
					
					// Exclusive selection: a disabled rule on a step-1 item, or form step 3 with
					// minValue below 1, first clears every entry of one category. The search takes
					// the first category whose kind matches. At step 3 with a kind of 0 or less,
					// it takes the first category outright. No match leaves the list empty and
					// clears nothing.
					if((!mealRule.isEnabled() && item.step == 1) || (GlobalDataStore.currentForm.step == 3 && item.minValue < 1))
					{
						int category = ((MealRecordState)groups.get(groupPosition)).kind;
						
						@SuppressWarnings("unchecked")
						ArrayList<Settings2> entries = new ArrayList<Settings2>();
						
						Iterator iterator = categories.iterator();
						
						MealRecordState tempState = null;
						
						while(iterator.hasNext())
						{
							tempState = (MealRecordState)iterator.next();
							
							if(category <= 0 && GlobalDataStore.currentForm.step == 3)
							{
								entries = tempState.entries;
								
								break;
							}
							else if(category == tempState.kind)
							{
								entries = tempState.entries;
								
								break;
							}
						}
						
						// Priced entries are refunded by price times level before they are reset.
						// The tapped item may be among them and is selected again below.
						for(Settings2 entry : entries)
						{
							if(entry.editable && entry.minValue >= 100)
							{
								String entryPrice = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, entry.code, GlobalDataStore.currentForm.email);
																					
								try
								{
									selection.totalPrice -= Double.parseDouble(entryPrice) * entry.level;
									selection.uiHandler.sendEmptyMessage(0);									
								}
								catch (Exception exception)
								{
								}
							}
							
							entry.editable = false;
							entry.level = 0;
						}
					}
					
					// A newly selected priced item adds one unit price.
					if(item.minValue >= 100)
					{
						try
						{
							selection.totalPrice += Double.parseDouble(price);
							selection.uiHandler.sendEmptyMessage(0);
						}
						catch (Exception exception)
						{
						}
					}
					
					item.editable = true;
					item.level = 1;
					
					// For a type-1 item with a disabled rule, disabledTypes is rebuilt as in
					// rendering. Every group whose kind equals one of its codes is then cleared,
					// with refunds. Empty codes, such as from a hint ending in ";", are skipped.
					if(item.minValue == 1)
					{
						if(!mealRule.isEnabled())
						{	
							Log.v("MealLog", "DisabledTypes: " + item.hint);
							
							disabledTypes = item.hint;
							
							if(item.maxValue == -1 || item.maxValue == -2)
							{
								if(disabledTypes.equals(""))
									disabledTypes = "5;6;100;101;500";
								else
									disabledTypes += ";5;6;100;101;500";
							}
							
							if(disabledTypes.length() > 0)
							{
								String[] typeList = disabledTypes.split(";");
								
								for(String typeString : typeList)
								{
									if(typeString == null || typeString.length() <= 0)
										continue;
									
									Iterator iterator = groups.iterator();
									
									while(iterator.hasNext())
									{
										MealRecordState tempRecordState = (MealRecordState)iterator.next();
										
										if(tempRecordState.kind == Integer.parseInt(typeString))
										{
											for(Settings2 setting2 : (ArrayList<Settings2>) tempRecordState.entries)
											{
												if(setting2.editable && setting2.minValue >= 100)
												{
													String entryPrice = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, setting2.code, GlobalDataStore.currentForm.email);
													
													try
													{
														selection.totalPrice -= Double.parseDouble(entryPrice) * setting2.level;
														selection.uiHandler.sendEmptyMessage(0);
													}
													catch (Exception exception)
													{
													}
												}
												
												setting2.editable = false;
												setting2.level = 0;												
											}											
										}
									}
								}
							}							
						}							
					}

					// A blank title gets a random UUID string on first selection.
					if (item.title.length() == 0)
						item.title = UUID.randomUUID().toString();
				}
				
				// Selection changes can alter whether any entry is editable, so the button state
				// is recomputed before the list is redrawn.
				updateButtonState();
				
				notifyDataSetChanged();
			}

		});

		return childView;
	}

	public int getChildrenCount(int groupPosition)
	{
		return ((MealRecordState)groups.get(groupPosition)).entries.size();
	}

	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	public int getGroupCount()
	{
		return groups.size();
	}

	public long getGroupId(int groupPosition)
	{
		return 0;
	}

	/**
	 * Reuses a recycled group view through its holder and sets only the group title.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{			
		groupView = convertView; 

		final GroupViewHolder groupViewHolder;
		
		if (groupView == null)
		{
			groupView = inflater.inflate(R.layout.custom_list_group, null);

			groupViewHolder = new GroupViewHolder();
			groupViewHolder.groupTitle = (TextView) groupView.findViewById(R.id.groupMenu);
			groupViewHolder.groupTitle.setTextSize(20f * GlobalDataStore.textScale);

			groupView.setTag(groupViewHolder);
		}
		else
		{
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}		

		MealRecordState recordState = (MealRecordState)groups.get(groupPosition);

		groupViewHolder.groupTitle.setText(recordState.title);

		return groupView;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	/**
	 * Returns false; row taps are handled by the OnClickListener set on each child view in
	 * getChildView.
	 */
	public boolean isChildSelectable(int arg0, int arg1)
	{
		return false;
	}
}
