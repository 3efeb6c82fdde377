/*
 * Lists saved actions under headings and opens a details screen to add a new one. loadActions
 * shows a blocking progress dialog and starts a background thread. The thread picks one SQL query
 * based on the intent extras and the mode flags in GlobalDataStore. It flags rows that have linked
 * images and folds the ordered rows into ActionGroup lists stored in GlobalDataStore.actionGroups,
 * then messages uiHandler. On the main thread the handler either binds the groups to the
 * expandable list or, when a question has no actions, goes straight to CyActionDetails. Results
 * from that screen, the back key and the menu decide the result code returned and whether the list
 * reloads or the activity finishes.
 */
package com.zalvevel.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.Action;
import app.util2.ActionGroup;
import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;

/**
 * Implementing Refreshable lets outside code trigger a reload through refresh().
 */
public class CyActionList extends CyBaseActivity implements Refreshable{

	private ExpandableListView expandableListView;
	/**
	 * Holds this activity once onCreate runs, so the handler and the callbacks can start
	 * activities, set results and finish.
	 */
	private CyActionList activity;
	
	/**
	 * Raw Row list from the latest query. The background thread replaces it on every load. The UI
	 * thread reads it for the empty checks in the handler, onActivityResult and onKeyDown. It
	 * stays null until the first query returns.
	 */
	public ArrayList actions;
	/**
	 * Null whenever the last load returned no rows. The Collapse/Expand item checks this before
	 * walking groups.
	 */
	public ActionGroupAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Read from the extras in onCreate. A non-empty value narrows loading to one question, or for
	 * repairs to one asset. It also governs the empty-list jump to details and the Add item's
	 * visibility.
	 */
	private String questionGuid = "";
	private String locationGuid = "";
	private String questionText = "";
	/**
	 * Set only when a repairs screen gets result 13 back from details. The back key then returns
	 * 13.
	 */
	public boolean dataChanged = false;
	private Boolean isForRepairs = false;
	/**
	 * Recomputed during grouping: true when any row has StatusId below 4. onPrepareOptionsMenu
	 * uses it with GlobalDataStore.oneOpenRepair to hide Add for repairs.
	 */
	private boolean hasOpenActions = false;

	/**
	 * Bound to the main looper, so this body runs on the UI thread. It runs only after the loader
	 * thread has replaced actions and GlobalDataStore.actionGroups and sent message 0. The message
	 * contents are ignored.
	 */
	final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	Logger.log("CyActionList hideProgress ");
        	if(!actions.isEmpty()){
        		// The adapter is built from the shared GlobalDataStore.actionGroups, not from
        		// actions. The loader fills both before sending the message.
        		adapter = new ActionGroupAdapter(activity, GlobalDataStore.actionGroups, questionGuid, locationGuid, isForRepairs);
        		expandableListView.setAdapter(adapter);
				// Every group is expanded after each load, whatever state the Collapse/Expand
				// toggle was left in.
				for(int i= 0; i<GlobalDataStore.actionGroups.size(); i++){
					expandableListView.expandGroup(i);
				}
        	}else{
        		adapter = null;
        		expandableListView.setAdapter((ExpandableListAdapter) null);
        		// With no actions for a question, the empty list is skipped and details opens for
        		// a new action (empty ActionGuid). The kit-mode plus activityMode 1 case is
        		// excluded, which matches onPrepareOptionsMenu hiding Add in that same case.
        		if(questionGuid.length() > 0){
        			if(!(GlobalDataStore.isKitMode) || GlobalDataStore.activityMode != 1){
    	            	Bundle bundle = new Bundle();
    	        		bundle.putString("ActionGuid", "");
    	        		bundle.putString("PackageLocationGuid", GlobalDataStore.isKitMode?GlobalDataStore.packageLocationGuid:GlobalDataStore.currentRecordGuid);
    	        		bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
    	        		bundle.putString("QuestionGuid", questionGuid);
    	        		bundle.putString("Question", questionText);
    	        		bundle.putBoolean("ThisIsForRepairs", isForRepairs);
    	        		
    	        		// Order matters. Simple mode gives 2 before kit is checked, then kit gives
    	        		// 21 before repairs is checked. Example: simple false, kit true, repairs
    	        		// true gives Module 21.
    	        		if(GlobalDataStore.isSimpleMode){
    	        			bundle.putInt("Module", 2);
    	        		}else if(GlobalDataStore.isKitMode){
    	        			bundle.putInt("Module", 21);
    	        		}else if(isForRepairs){
    	        			bundle.putInt("Module", 2);
    	        		}
    	        		else{
    	        			bundle.putInt("Module", 1);
    	        		}
    	        		
    	            	Intent intent = new Intent(activity, CyActionDetails.class);
    					intent.putExtras(bundle);
    					// Request code 6. onActivityResult does not check the request code, so it
    					// reacts only to the result code.
    					activity.startActivityForResult(intent, 6);
        			}
            	}
        	}
        	// Dismissed last, so the dialog opened by loadActions closes on both branches,
        	// including when details was just launched.
        	progressDialog.dismiss();
        }
    };

    @Override
    public void refresh(){
    	// refresh may be called from any thread. loadActions shows the progress dialog, so the
    	// call is posted to the UI thread.
    	runOnUiThread(new Runnable() {
            public void run() { loadActions(); }
    	});
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("CyActionList onActivityResult " + resultCode);
		// Registers this activity in the shared store again after returning from a child screen,
		// as onCreate does.
		GlobalDataStore.currentActivity2 = this;
		// Any result other than 13 with an empty list finishes the activity, passing 999 through
		// or else returning 15; with rows, nothing happens here. Result 13 marks repairs data as
		// changed and returns 13, then finishes if the list is empty or reloads otherwise.
		if(resultCode != 13){
			if(actions.isEmpty()){
				if(resultCode==999){
					activity.setResult(999);
				}else{
					setResult(15);
				}
				
			   	activity.finish(); 
			}else{
				if(resultCode==13){
					loadActions();
				}
			}
		}else{
			if(isForRepairs){dataChanged=true;setResult(13);}
			if(actions.isEmpty()){activity.finish();}else{loadActions();}
		}
		// Checked after the branches above, so a 999 result always ends with result 999 and a
		// finish. For example, 999 with a non-empty list still closes this screen here.
		if(resultCode==999){
			activity.setResult(999);
	    	activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyActionList onCreate ");
		setContentView(R.layout.actiongroup_layout);
			
		Bundle extras = getIntent().getExtras();
		// These extras set the scope. A non-empty QuestionGuid means one question (or one asset
		// for repairs), otherwise a non-empty LocationGuid means one location, otherwise the whole
		// package.
		questionGuid = extras.getString("QuestionGuid");
		locationGuid = extras.getString("LocationGuid");
		questionText = extras.getString("Question");
		isForRepairs = extras.getBoolean("ThisIsForRepairs");
		
		super.setTitle("Actions");
		if(isForRepairs){
			super.setTitle("Repairs");
		}

		expandableListView = (ExpandableListView) findViewById(R.id.actionsListViewGrp);
		// The dialog must exist before loadActions, which shows it immediately.
		progressDialog = new ProgressDialog(this);
		
		// Assigned before loadActions so that the handler can use it when the loader finishes.
		activity = this;
		loadActions();
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.log("CyActionList onCreateOptionsMenu ");
		// Add (id 2) starts hidden; onPrepareOptionsMenu resets its visibility each time the menu
		// is prepared. Item 3 starts titled Collapse because groups are expanded after each load.
		MenuItem menuItem = menu.add(0, 2, 0, "Add");
		menuItem.setIcon(R.drawable.add);
		menuItem.setVisible(false);
		menu.add(0, 3, 0, "Collapse").setIcon(R.drawable.collapse);
		return super.onCreateOptionsMenu(menu);
	}

	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {
		 Logger.log("CyActionList onKeyDown ");
		 // Back sets the result and then always finishes and consumes the key. pendingCount 999
		 // gives 999. Otherwise an empty list gives 15, and repairs with dataChanged gives 13,
		 // which wins when both apply.
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		    {
			 	if(GlobalDataStore.pendingCount==999){
			 		activity.setResult(999);
			 	}else{
			 		if(actions.isEmpty()){setResult(15);}
					if(isForRepairs){if(dataChanged){setResult(13);}}
			 	}
			 	activity.finish();
			 	return true;
		    }
		 
	        return super.onKeyDown(keyCode, event);
	    }
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log("CyActionList onOptionsItemSelected " + item.getItemId());
		
		switch (item.getItemId()) {
		// Opens details with an empty ActionGuid for a new action. Kit mode with no question sends
		// a fixed GUID as PackageLocationGuid. Unlike the handler there is no simple-mode check:
		// kit gives 21, repairs gives 2, else 1.
		case 2:
			Bundle bundle = new Bundle();
    		
    		bundle.putString("ActionGuid", "");
    		if(questionGuid.length()==0 && GlobalDataStore.isKitMode){
    			bundle.putString("PackageLocationGuid", "00000000-0000-0000-0000-000000000000");
    		}else{
    			bundle.putString("PackageLocationGuid", GlobalDataStore.isKitMode?GlobalDataStore.packageLocationGuid:GlobalDataStore.currentRecordGuid);
    		}
    		bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
    		bundle.putString("QuestionGuid", questionGuid);
    		bundle.putString("Question", questionText);
    		bundle.putBoolean("ThisIsForRepairs", isForRepairs);
    		if(GlobalDataStore.isKitMode){
    			bundle.putInt("Module", 21);
    		}else if(isForRepairs){
    			bundle.putInt("Module", 2);
    		}
    		else{
    			bundle.putInt("Module", 1);
    		}
    		
        	Intent intent = new Intent(activity, CyActionDetails.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 6);
			break;
		case 3:
    		
    			// The item's title is its state: "Expand" means the groups were collapsed, so this
    			// click expands them, flips the title to Collapse and records expanded.
    			if(item.getTitle().toString().equalsIgnoreCase("Expand")){
    				expanded = true;
        			item.setTitle("Collapse");
        			item.setIcon(R.drawable.collapse);
        		}else{ 
        			expanded = false;
        			item.setTitle("Expand");
        			item.setIcon(R.drawable.expand);
        		}
    			
    			// No adapter means the last load had no rows, so there are no groups to change.
    			if(adapter != null)
    			{
		    		int count = adapter.getGroupCount();
		    		for (int position = 0; position < count; position++) {
		    			if(expanded){
		    				expandableListView.expandGroup(position);
		    			}else{
		    				expandableListView.collapseGroup(position);
		    			}
		    		}
    			}
    			
    		
    		break;
		}
		   
		// Reached for every item, so the super result is returned even after handling here.
		return super.onOptionsItemSelected(item);
	}

	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) { 
	      super.onPrepareOptionsMenu(menu); 
	      Logger.log("CyActionList onPrepareOptionsMenu ");
	      try{
	    	  // Add is hidden first. With a question it is shown unless this is repairs with
	    	  // oneOpenRepair and an open action, then hidden again in kit mode with activityMode
	    	  // 1. Example: repairs, oneOpenRepair true, hasOpenActions true keeps it hidden. With
	    	  // no question only kit mode shows it. Any exception leaves the menu as set so far
	    	  // and still returns true.
	    	  MenuItem menuItemAdd = menu.findItem(2);
	    	  menuItemAdd.setVisible(false);
	    	  if(questionGuid.length() > 0){
		    	  if(!isForRepairs || !GlobalDataStore.oneOpenRepair || !hasOpenActions){
		    		  menuItemAdd.setVisible(true);
		    	  }
		    	  if(GlobalDataStore.isKitMode && GlobalDataStore.activityMode == 1){
		    		  menuItemAdd.setVisible(false);
		    	  }
	    	  }else if(GlobalDataStore.isKitMode){
	    		  menuItemAdd.setVisible(true);
	    	  }
	      }catch(Exception ex){
	    	   	
	      }
	      return true; 
	  }
	  
	/**
	 * Tracks only the Collapse/Expand toggle; loads do not update it.
	 */
	private boolean expanded = false;

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value){
		// Example: it's becomes it''s. A null value stays null, and Java concatenation then writes
		// the text null into the query.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Must be called on the UI thread because it shows the dialog. Each call starts a new thread,
	 * and each thread replaces actions and GlobalDataStore.actionGroups when it finishes.
	 */
	private void loadActions(){
		Logger.log("CyActionList LoadActions ");
		progressDialog.setMessage("Loading data.....");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Not cancelable, so the screen is blocked until the handler dismisses the dialog.
		progressDialog.show();

		Thread thread = new Thread(new Runnable() {
        	public void run()
            {
        		// Every query below returns the same twelve column names, so the grouping loop
        		// reads them alike. ImagePresent is always '0' here and is set later from
        		// LinkImages. Every query skips rows with Rec_Status 5.
        		String selectSQL;
        		// One question in simple scope: package, location and question must match and
        		// asset actions are excluded. GroupText is the constant question text, so all rows
        		// land in one group.
        		String selectSQLSimpleByQuestion = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Notes, '' AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 1 AS Module, '' AS ActionFor, '" + escapeSql(questionText) + "' AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"WHERE Actions.PackageGuid = '" + GlobalDataStore.packageGuid + "' AND Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.QuestionGuid = '" + escapeSql(questionGuid) + "' " +
        				"AND Actions.Rec_Status <> '5' AND Actions.AssetGuid IS NULL ORDER BY  Actions.CreatedDate DESC ";
        		
        		// Kit actions for one question. The inner join keeps only rows with a
        		// Lnk_KitActivityStatus match. There is no package filter.
        		String selectSQLKitByQuestion = "SELECT Actions.ActionGuid, Actions.CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, '' AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 21 AS Module, Lnk_KitActivityStatus.FlavourDesc AS ActionFor, '" + escapeSql(questionText) + "' AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Lnk_KitActivityStatus ON Actions.SetGuid = Lnk_KitActivityStatus.SetGuid " +
        				"WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.QuestionGuid = '" + escapeSql(questionGuid) + "' " +
        				"AND Actions.Rec_Status <> '5' AND Actions.SetGuid IS NOT NULL ORDER BY  Actions.CreatedDate DESC ";
        		
        		// Whole package, grouped by site address. The ORDER BY puts rows with the same
        		// address next to each other, which the grouping loop relies on.
        		String selectSQLAllPackage = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 1 AS Module, SurveyQuestions.LongQuestion AS ActionFor, Locations.Address1 AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"INNER JOIN SurveyQuestions ON SurveyQuestions.SurveyQuestionGuid = Actions.QuestionGuid " +
						"WHERE Actions.PackageGuid = '" + GlobalDataStore.packageGuid + "' " +
						"AND Actions.Rec_Status <> '5' AND Actions.AssetGuid IS NULL ORDER BY  Locations.Address1, Actions.CreatedDate DESC";
        		
        		// One location, grouped by question text and ordered by it for the same reason.
        		String selectSQLSimpleLocationSurvey = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 1 AS Module, SurveyQuestions.LongQuestion AS ActionFor, SurveyQuestions.LongQuestion AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"INNER JOIN SurveyQuestions ON SurveyQuestions.SurveyQuestionGuid = Actions.QuestionGuid " +
        				"WHERE Actions.PackageGuid = '" + GlobalDataStore.packageGuid + "' AND Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' " +
        				"AND Actions.Rec_Status <> '5' AND Actions.AssetGuid IS NULL ORDER BY SurveyQuestions.LongQuestion, Actions.CreatedDate DESC";
        		
        		// Per row: a SetGuid gives Module 21 and group General (for the fixed GUID) or
        		// Forms; else an AssetGuid gives 2 and Assets; else 1 and Monitor. ActionFor for a
        		// form row without FlavourDesc is "ShortDescription - LongQuestion". Ordering by
        		// GroupText keeps each group's rows together.
        		String selectSQLKitLocationAll = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, " +
        				"CASE " +
                        "WHEN Actions.SetGuid IS NOT NULL THEN 21 " +
                        "WHEN Actions.AssetGuid IS NOT NULL THEN 2 " +
                        "ELSE 1 END AS Module, " +
                        "CASE " +
                        "WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
                        "WHEN lnk_KitActivityStatus.FlavourDesc IS NULL THEN " +
                        " (KitQuestionnaires.ShortDescription || ' - ' || KitQuestions.LongQuestion) " +
                        " ELSE " +
                        "KitQuestionnaires.ShortDescription || ' (' || lnk_KitActivityStatus.FlavourDesc || ') - ' || KitQuestions.LongQuestion " +
                        "END " +
                        "WHEN Actions.AssetGuid IS NOT NULL THEN Assets.Description ELSE SurveyQuestions.LongQuestion END AS ActionFor, " +
                        "CASE " +
                        "WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
                        "WHEN Actions.SetGuid = '00000000-0000-0000-0000-000000000000' THEN 'General' ELSE 'Forms' END " +
                        "WHEN Actions.AssetGuid IS NOT NULL THEN 'Assets' ELSE 'Monitor' END AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"LEFT OUTER JOIN SurveyQuestions ON SurveyQuestions.SurveyQuestionGuid = Actions.QuestionGuid " +
        				"LEFT OUTER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
        				"LEFT OUTER JOIN KitQuestions ON KitQuestions.QuestionGuid = Actions.QuestionGuid " +
                        "LEFT OUTER JOIN KitQuestionnaires ON KitQuestionnaires.QuestionnaireGuid = Actions.PackageLocationGuid " +
                        "LEFT OUTER JOIN lnk_KitActivityStatus ON Actions.SetGuid = lnk_KitActivityStatus.SetGuid " +
                        "WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.Rec_Status <> '5' ORDER BY GroupText, SurveyQuestions.LongQuestion," +
                        " Actions.CreatedDate DESC";
        		
				// Same as above but without the Assets join, and every row gets Module 1. A row
				// with only an AssetGuid falls into Monitor with its survey question text.
				String selectSQLKitLocationAllBlock = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, " +
						"1 AS Module, " +
						"CASE " +
						"WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
						"WHEN lnk_KitActivityStatus.FlavourDesc IS NULL THEN " +
						" (KitQuestionnaires.ShortDescription || ' - ' || KitQuestions.LongQuestion) " +
						" ELSE " +
						"KitQuestionnaires.ShortDescription || ' (' || lnk_KitActivityStatus.FlavourDesc || ') - ' || KitQuestions.LongQuestion " +
						"END " +
						"ELSE SurveyQuestions.LongQuestion END AS ActionFor, " +
						"CASE " +
						"WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
						"WHEN Actions.SetGuid = '00000000-0000-0000-0000-000000000000' THEN 'General' ELSE 'Forms' END ELSE 'Monitor' END AS GroupText, Actions.LocationGuid FROM Actions " +
						"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
						"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
						"LEFT OUTER JOIN SurveyQuestions ON SurveyQuestions.SurveyQuestionGuid = Actions.QuestionGuid " +
						"LEFT OUTER JOIN KitQuestions ON KitQuestions.QuestionGuid = Actions.QuestionGuid " +
						"LEFT OUTER JOIN KitQuestionnaires ON KitQuestionnaires.QuestionnaireGuid = Actions.PackageLocationGuid " +
						"LEFT OUTER JOIN lnk_KitActivityStatus ON Actions.SetGuid = lnk_KitActivityStatus.SetGuid " +
						"WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.Rec_Status <> '5' ORDER BY GroupText, Actions.CreatedDate DESC";

        		// Without SurveyQuestions; a row with neither SetGuid nor AssetGuid gets null
        		// ActionFor and GroupText.
        		String selectSQLKitLocationAssets = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 2 AS Module, " +
        				"CASE " +
                        "WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
                        "WHEN lnk_KitActivityStatus.FlavourDesc IS NULL THEN " +
                        " (KitQuestionnaires.ShortDescription || ' - ' || KitQuestions.LongQuestion) " +
                        " ELSE " +
                        "KitQuestionnaires.ShortDescription || ' (' || lnk_KitActivityStatus.FlavourDesc || ') - ' || KitQuestions.LongQuestion " +
                        "END " +
                        "WHEN Actions.AssetGuid IS NOT NULL THEN Assets.Description END AS ActionFor, " +
                        "CASE " +
                        "WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
                        "WHEN Actions.SetGuid = '00000000-0000-0000-0000-000000000000' THEN 'General' ELSE 'Forms' END " +
                        "WHEN Actions.AssetGuid IS NOT NULL THEN 'Assets' END AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"LEFT OUTER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
        				"LEFT OUTER JOIN KitQuestions ON KitQuestions.QuestionGuid = Actions.QuestionGuid " +
                        "LEFT OUTER JOIN KitQuestionnaires ON KitQuestionnaires.QuestionnaireGuid = Actions.PackageLocationGuid " +
                        "LEFT OUTER JOIN lnk_KitActivityStatus ON Actions.SetGuid = lnk_KitActivityStatus.SetGuid " +
        				"WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.Rec_Status <> '5' ORDER BY GroupText, Actions.CreatedDate DESC";
        		
        		// Ordered by date only, so the grouping loop starts a new group each time
        		// GroupText switches between General and Forms.
        		String selectSQLKitLocationForms = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 21 AS Module, " +
        				"CASE " +
                        "WHEN Actions.SetGuid IS NOT NULL THEN CASE " +
                        "WHEN lnk_KitActivityStatus.FlavourDesc IS NULL THEN " +
                        " (KitQuestionnaires.ShortDescription || ' - ' || KitQuestions.LongQuestion) " +
                        " ELSE " +
                        "KitQuestionnaires.ShortDescription || ' (' || lnk_KitActivityStatus.FlavourDesc || ') - ' || KitQuestions.LongQuestion " +
                        "END " +
                        "END AS ActionFor, " +
                        " CASE " +
                        "WHEN Actions.SetGuid = '00000000-0000-0000-0000-000000000000' THEN 'General' ELSE 'Forms' END " +
                        " AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"LEFT OUTER JOIN KitQuestions ON KitQuestions.QuestionGuid = Actions.QuestionGuid " +
                        "LEFT OUTER JOIN KitQuestionnaires ON KitQuestionnaires.QuestionnaireGuid = Actions.PackageLocationGuid " +
                        "LEFT OUTER JOIN lnk_KitActivityStatus ON Actions.SetGuid = lnk_KitActivityStatus.SetGuid " +
        				"WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.Rec_Status <> '5' ORDER BY Actions.CreatedDate DESC";
        		
        		// For repairs, questionGuid is matched against Actions.AssetGuid, so the extra
        		// carries an asset id here.
        		String selectSQLSimpleAsset = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Notes, '' AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 2 AS Module, Assets.Description AS ActionFor, '' AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
        				"WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Actions.AssetGuid = '" + escapeSql(questionGuid) + "' " +
        				"AND Actions.Rec_Status <> '5' ORDER BY  Actions.CreatedDate DESC ";
        		
        		// All asset actions at the current location, across every asset.
        		String selectSQLSimpleLocationAsset = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 2 AS Module, Assets.Description AS ActionFor, '' AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"INNER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
						"WHERE Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' " +
						"AND Actions.Rec_Status <> '5' AND Actions.AssetGuid IS NOT NULL ORDER BY  Actions.CreatedDate DESC";
        		
        		// For repairs the package-wide query becomes every asset action in every location,
        		// with no package filter.
        		if(isForRepairs){
        			selectSQLAllPackage = "SELECT ActionGuid, CreatedDate, Ref_ActionType.Name AS Type, Actions.Notes, Locations.Address1 AS Site, '0' AS ImagePresent, Actions.StatusId, Actions.CreatedByName, 2 AS Module, Assets.Description AS ActionFor, Locations.Address1 AS GroupText, Actions.LocationGuid FROM Actions " +
        				"INNER JOIN Ref_ActionType ON Actions.ActionTypeGuid = Ref_ActionType.ActionTypeGuid " +
        				"INNER JOIN Locations ON Locations.LocationGuid = Actions.LocationGuid " +
        				"INNER JOIN Assets ON Assets.AssetGuid = Actions.AssetGuid " +
        				"WHERE " +
						"Actions.Rec_Status <> '5' AND Actions.AssetGuid IS NOT NULL ORDER BY Locations.Address1, Actions.CreatedDate DESC";
        		}
        		
        		// Scope selects the query; kit mode overrides it only when not in simple mode.
        		// Example: kit, not simple, location scope, isDebug false, blockLoaded true
        		// selects selectSQLKitLocationAllBlock.
        		if(questionGuid.length() > 0){
        			if(isForRepairs){
        				selectSQL = selectSQLSimpleAsset;
        			}else{
        				selectSQL = selectSQLSimpleByQuestion;
        			}

        			if(!GlobalDataStore.isSimpleMode && GlobalDataStore.isKitMode){
        				selectSQL = selectSQLKitByQuestion;
        			}
        		}else if(locationGuid.length() > 0){
        			
        			if(isForRepairs){
        				selectSQL = selectSQLSimpleLocationAsset;
        			}else{
        				selectSQL = selectSQLSimpleLocationSurvey;
        			}

        			if(!GlobalDataStore.isSimpleMode && GlobalDataStore.isKitMode ){
        				if(GlobalDataStore.isDebug){
        					if(GlobalDataStore.blockLoaded){
		    					selectSQL = selectSQLKitLocationAll;
		    				}else{
		    					selectSQL = selectSQLKitLocationAssets;
		    				}
	    				}else{
	    					if(GlobalDataStore.blockLoaded){
		    					selectSQL = selectSQLKitLocationAllBlock;
		    				}else{
		    					selectSQL = selectSQLKitLocationForms;
		    				}
	    				}
        				
        			}
        			
        		}else{
        			selectSQL = selectSQLAllPackage;
        		}

        		// Replaced from this background thread; the handler reads it after the message
        		// below.
        		actions = GlobalDataStore.database.query(selectSQL);
        		
        		// Every action GUID with a linked image, except the fixed GUID. Each image GUID is
        		// compared case-insensitively with every action row, so the cost grows with images
        		// times actions.
        		String selectImagesSQL = "SELECT DISTINCT ActionGuid FROM LinkImages WHERE Actionguid <> '00000000-0000-0000-0000-000000000000' ";
        		ArrayList imageRows = GlobalDataStore.database.query(selectImagesSQL);
        		
        		if(!imageRows.isEmpty()){
		        	Iterator<Row> iterImages=imageRows.iterator();
		        	while(iterImages.hasNext()){
		        		Row row = iterImages.next();
		        		String imageActionGuid = row.getValue("ActionGuid");
		        		
		        		Iterator<Row> iterActions = actions.iterator();
		        		while(iterActions.hasNext()){
		        			Row actionRow =  iterActions.next();
		        			if(imageActionGuid.equalsIgnoreCase(actionRow.getValue("ActionGuid"))){
		        				actionRow.setValue("ImagePresent", "1");
		        			}
		        		}
		        		
		        	}
        		}
        		
        		// With no rows, actionGroups keeps the previous load's list; the handler does not
        		// read it in that case. Grouping assumes rows with equal GroupText are adjacent.
        		if (!actions.isEmpty() ){
        			GlobalDataStore.actionGroups = new ArrayList<ActionGroup>();
        			Iterator<Row> iter=actions.iterator();
    	        	Row row = iter.next();
    	        	String currentGroup = row.getValue("GroupText");
    	        	ActionGroup actionGroup = new ActionGroup();
    	        	actionGroup.title = currentGroup;
    	        	hasOpenActions = false;
    	        	
    	        	// row is advanced at the bottom and set to null after the last one, so each
    	        	// row, including the first, is handled once. Example: titles A, A, B produce
    	        	// group A with two actions, then group B, which is added after the loop.
    	        	while (iter.hasNext() || row != null) {
    	        		// StatusId must parse as an integer; a non-numeric value throws
    	        		// NumberFormatException.
    	        		if(Integer.parseInt(row.getValue("StatusId"))<4){hasOpenActions=true;}
    	    			// If the first row's GroupText is null, currentGroup stays null and every
    	    			// later row joins that first group.
    	    			if(currentGroup != null ){
    	    				if(!currentGroup.equalsIgnoreCase(row.getValue("GroupText"))){
    	    					GlobalDataStore.actionGroups.add(actionGroup);
    	    					currentGroup = row.getValue("GroupText");
        	    				actionGroup = new ActionGroup();
        	    				actionGroup.title = currentGroup;        	    				
    	    				}
    	    			}
    	    			
    	    			
    					Action action = new Action();
    					action.imagePresent = row.getValue("ImagePresent").equalsIgnoreCase("1");
    					action.actionFor = row.getValue("ActionFor");
    					action.guid = row.getValue("ActionGuid");
    					action.createdDate =  row.getValue("CreatedDate");
    					action.groupText =  row.getValue("GroupText");
    					action.notes =  row.getValue("Notes");
    					action.site =  row.getValue("Site");
    					action.type =  row.getValue("Type");
    					action.createdByName =  row.getValue("CreatedByName");
    					
    					// A Module value that does not parse leaves action.module unchanged.
    					try{action.module =  Integer.parseInt(row.getValue("Module"));}catch(Exception ex){}
    					
    					action.locationGuid =  row.getValue("LocationGuid");
    					
    					actionGroup.actions.add(action);
    					
    					if (iter.hasNext()) { row = iter.next();} else{row=null;}
    	        	} 
    	        	// The loop adds a group only when the title changes, so the last group is
    	        	// added here.
    	        	GlobalDataStore.actionGroups.add(actionGroup);
        		}
        		
        		// Sent after every shared value is set, so the handler sees the finished result.
        		uiHandler.sendEmptyMessage(0);
           }
         });
		 thread.setPriority(Thread.MAX_PRIORITY);
		 thread.start();
	}
}
