/*
 * Builds a demo set of four groups, each holding nine named sites, stores it as the shared dynamic
 * group list and shows it in a group list view paired with an item list view. The store, the
 * adapter and the group view all hold the same list object, so adding a group through the dialog
 * changes what each of them sees. The add button opens a small dialog, and a non-blank name
 * becomes a new, empty group at the end of the list before the adapter re-indexes and redraws.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.CyBaseActivity;
import app.util2.Folder;
import app.util2.GroupArrayAdapter;
import app.util2.Logger;
import app.util2.Site;

public class CyDynamicGroupItems extends CyBaseActivity
{
	/**
	 * Same object as this, kept so the inner click listeners can use the activity as a Context.
	 */
	private Activity activity;
	/**
	 * Holds the add-group dialog most recently opened. Each click replaces it, and the OK, Cancel
	 * and focus listeners act on whatever it holds when they fire.
	 */
	private Dialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_dynamic_group_items);
	    
		Logger.log("CyDynamicGroupItems onCreate ");

	    activity = this;
	    
		new Site();
		// Groups are added in order, so Group 1 to Group 4 sit at positions 0 to 3 of this list.
		ArrayList<Folder> groupsList = new ArrayList<Folder>();
		
		// Each sample group gets its own children list. The local site variable is given a new
		// Site before every add, so no two entries share an object.
		Folder group1 = new Folder();
		group1.name = "Group 1";
 		group1.children = new ArrayList<Site>();
 		Site site = new Site();
 		site.name = "G1 Name 1";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 2";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 3";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 4";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 5";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 6";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 7";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 8";
 		group1.children.add(site);
 		site = new Site();
 		site.name = "G1 Name 9";
 		group1.children.add(site);
		
		groupsList.add(group1);
		
		Folder group2 = new Folder();
		group2.name = "Group 2";
		group2.children = new ArrayList<Site>();
 		site = new Site();
 		site.name = "G2 Name 1";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 2";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 3";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 4";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 5";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 6";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 7";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 8";
 		group2.children.add(site);
 		site = new Site();
 		site.name = "G2 Name 9";
 		group2.children.add(site);
		
		groupsList.add(group2);

		Folder group3 = new Folder();
		group3.name = "Group 3";
		group3.children = new ArrayList<Site>();
 		site = new Site();
 		site.name = "G3 Name 1";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 2";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 3";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 4";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 5";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 6";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 7";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 8";
 		group3.children.add(site);
 		site = new Site();
 		site.name = "G3 Name 9";
 		group3.children.add(site);
		
		groupsList.add(group3);

		Folder group4 = new Folder();
		group4.name = "Group 4";
		group4.children = new ArrayList<Site>();
 		site = new Site();
 		site.name = "G4 Name 1";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 2";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 3";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 4";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 5";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 6";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 7";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 8";
 		group4.children.add(site);
 		site = new Site();
 		site.name = "G4 Name 9";
 		group4.children.add(site);
		
		groupsList.add(group4);

	    // The list is published here, and the adapter and group view below get this same
	    // reference. The add handler later appends to it through the store.
	    GlobalDataStore.dynamicGroups = groupsList;
	    GroupArrayAdapter adapter = new GroupArrayAdapter(this, GlobalDataStore.dynamicGroups);
	    final DynamicGroupListView groupList = (DynamicGroupListView) findViewById(R.id.dynamic_group_list_view);
	    // The group view gets the list directly as well as through the adapter. Both hold the same
	    // reference, so they stay in step.
	    groupList.setCheeseList(GlobalDataStore.dynamicGroups);
	    groupList.setAdapter(adapter);

	    DynamicItemListView itemList = (DynamicItemListView) findViewById(R.id.dynamic_item_list_view);
	    // Links the group view to this activity and to the item list view laid out with it.
	    groupList.setParentActivity(this);
	    groupList.setItemListView(itemList);
		
		Button btnAddGroup = (Button)findViewById(R.id.btnAddGroup);
		btnAddGroup.setOnClickListener(new View.OnClickListener()
		{
	        public void onClick(View v)
			{
	    		Logger.log("CyDynamicGroupItems onCreate btnAddGroup");

	    		LayoutInflater inflater = LayoutInflater.from(activity);
	            View controlsView = inflater.inflate(R.layout.dialog_text_modification, null);
	    		
		        final EditText edtContents = (EditText)controlsView.findViewById(R.id.dlgNotes);
	    		Button btnOk = (Button)controlsView.findViewById(R.id.btnOk);
	    		Button btnCancel = (Button)controlsView.findViewById(R.id.btnCancel);
	    		
	    		// Names are capped at 20 characters, and the keyboard is asked to capitalise each
	    		// word, so typing "fresh produce" gives "Fresh Produce".
	    		edtContents.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
	    		edtContents.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	    		
	    		dialog = new Dialog(activity);
				// The title feature must be dropped before setContentView, because Android rejects
				// window feature requests once content is set. The layout supplies its own title
				// view instead.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				TextView title = (TextView)controlsView.findViewById(R.id.dlgTitle);
				title.setText(R.string.add_group);
				
				dialog.setContentView(controlsView);

				// When the text box gains focus, the soft keyboard is forced visible for the
				// dialog's window.
				edtContents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    public void onFocusChange(View v, boolean hasFocus) {
				        if (hasFocus) 
				        	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				    }
				});
				
				btnOk.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Logger.log("CyDynamicGroupItems onCreate btnAddGroup btnOk");
						// Input is trimmed, so a name made only of spaces counts as empty and adds
						// nothing. The dialog still closes.
						String name = edtContents.getText().toString().trim();
						if (name.length() > 0)
						{
							Folder data = new Folder();
							data.name = name;
					 		data.children = new ArrayList<Site>();
							// The new group is appended first, and rebuildIndex runs before
							// notifyDataSetChanged, so the redraw sees an index that already
							// includes the group.
							GlobalDataStore.dynamicGroups.add(data);
							adapter.rebuildIndex();
							adapter.notifyDataSetChanged();
						}
						
						dialog.cancel();
					}
				});
				
				btnCancel.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Logger.log("CyDynamicGroupItems onCreate btnAddGroup btnCancel");
						dialog.cancel();
					}
				});
				
				dialog.show();
				
			}
		});
	}
}
