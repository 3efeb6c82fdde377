/*
 * Feeds an `ExpandableListView` with groups and the child items listed under each group's key, and
 * supports live filtering by item name. `filter` swaps the two displayed collections between the
 * full ones given to the constructor and filtered copies, then refreshes and expands the list. All
 * count and lookup overrides read only those displayed collections, resolving a group position to
 * its key and the key to its child list. Each row is inflated anew, and tapping an enabled,
 * non-selected item opens the recipe details activity for its GUID.
 */
package app.list2;

import adapter.student.ExpandableGroup;
import adapter.student.MenuItem2;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitRecipeDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class RecipeExpandableAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	/**
	 * Full group list and key-to-children map as passed in; `filter` reads them but never changes
	 * them.
	 */
	private ArrayList groups;
	private HashMap childrenByGroup;
	private LinearLayout.LayoutParams itemLayoutParams;
	ExpandableListView listView;
	/**
	 * Each either refers to the full collection or to a copy built by the last non-empty filter.
	 */
	private ArrayList displayedGroups;
	private HashMap displayedChildren;

	public RecipeExpandableAdapter(Activity activity, ExpandableListView elistview, ArrayList groups, HashMap childrenByGroup)
	{
		this.activity = activity;
		listView = elistview;
		this.groups = groups;
		displayedGroups = groups;
		this.childrenByGroup = childrenByGroup;
		displayedChildren = childrenByGroup;
		itemLayoutParams=new LinearLayout.LayoutParams(GlobalDataStore.scaleForDensity(activity, 35),GlobalDataStore.scaleForDensity(activity, 35));
	}

	//filter items - only shows items with filter text
	public void filter(CharSequence constraint) {
		// Copies are built fresh on each call, so a new constraint always filters the full data,
		// not the previous result.
		ArrayList tempGroups = new ArrayList();
		HashMap tempChildren = new HashMap();
		if(constraint==null || constraint.toString().length()<=0) {
			//reset filter
			displayedGroups = groups;
			displayedChildren = childrenByGroup;
		}
		else
		{
			// Example: key 1 holds "Beef Stew" and "Salad", key 2 holds "Stew Pot"; "stew" keeps
			// key 1 with [Beef Stew] and key 2 with [Stew Pot].
			Iterator<Map.Entry<Integer, ArrayList>> iterator = childrenByGroup.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer,ArrayList> entrySet = iterator.next();
				int key = entrySet.getKey();
				ArrayList items = entrySet.getValue();
				ArrayList filteredItems = new ArrayList();
				for(int i=0; i<items.size(); i++) {
					MenuItem2 item = (MenuItem2)items.get(i);
					// Both sides are lowercased with the default locale, making this a
					// case-insensitive substring match.
					if (item.getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) filteredItems.add(item);
				}
				// Groups with no matching child are dropped entirely. Kept groups are added in the
				// order the map yields its keys.
				if(filteredItems.size()>0) {
					tempChildren.put(key,filteredItems);
					for(int i=0; i<groups.size(); i++)
					{
						ExpandableGroup group = (ExpandableGroup)groups.get(i);
						if (group.getKey()==key) {
							tempGroups.add(group);
							break;
						}
					}
				}
			}//while
			displayedGroups = tempGroups;
			displayedChildren = tempChildren;
		}
		// Notify first so the expand calls index the new group list; every displayed group is then
		// expanded.
		notifyDataSetChanged();
		for(int i=0; i<displayedGroups.size(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ExpandableGroup eg = (ExpandableGroup)displayedGroups.get(groupPosition);
		// Each displayed group's key needs a list in the displayed map, which filtered copies
		// guarantee by construction.
		ArrayList childrenInGroup = (ArrayList)displayedChildren.get(eg.getKey());
		return childrenInGroup.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and `hasStableIds` is false, because positions change whenever a
		// filter is applied.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// The passed `convertView` is discarded and a new row is inflated, so no state can carry
		// over from a recycled row.
		convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_frag7, null);
		final MenuItem2 menuItem = (MenuItem2) getChild(groupPosition, childPosition);
		final RelativeLayout row = (RelativeLayout)convertView.findViewById(R.id.row); 
		TextView title = (TextView)convertView.findViewById(R.id.juiceName);
		row.setBackgroundResource(android.R.color.transparent);
		ImageView ivImageView = (ImageView)convertView.findViewById(R.id.imageView);
		ivImageView.setVisibility(View.GONE);
		// A selected item shows its subtitle in bold italic, underlined and on its own colour; it
		// can't be tapped through to details.
		if (menuItem.isSelected()) {
			title.setText(menuItem.getSubtitle());
			title.setTypeface(null, Typeface.BOLD_ITALIC);
			// OR-ing keeps the text view's existing paint flags while adding the underline.
			title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			try {
				row.setBackgroundColor(Color.parseColor(menuItem.getColor()));
			} catch (Exception ex) { 
				// invalid colour: keep the transparent background
			} 
		} else {
			title.setText(menuItem.getCode()+" - "+menuItem.getName());
			// Items with a count of exactly 1 get two leading spaces before the code.
			if (menuItem.getCount()==1) title.setText("  "+menuItem.getCode()+" - "+menuItem.getName());
			title.setTypeface(null, Typeface.BOLD);
			if (!menuItem.isEnabled()) {
				// The image marks a disabled item, and the click handler below ignores it.
				ivImageView.setVisibility(View.VISIBLE);
			}
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Request code 99 lets the activity tell results from this screen apart from other
				// requests.
				if (menuItem.isEnabled() && !menuItem.isSelected()) {
					Bundle recipeBundle = new Bundle();
					recipeBundle.putString("MenuItemGuid", menuItem.getGuId());
					Intent intent = new Intent(activity, CyKitRecipeDetails.class);
					intent.putExtras(recipeBundle);
					activity.startActivityForResult(intent, 99);
				}
			}});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ExpandableGroup eg = (ExpandableGroup)displayedGroups.get(groupPosition);
		ArrayList childrenInGroup = (ArrayList)displayedChildren.get(eg.getKey());
		return childrenInGroup.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return displayedGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return displayedGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(activity).inflate(R.layout.list_group_frag5,null);
		ExpandableGroup group = (ExpandableGroup)displayedGroups.get(groupPosition);
		String title = group.getTitle();
		TextView titleTextView = (TextView)convertView.findViewById(R.id.drinkHeading);
		titleTextView.setText(title);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
