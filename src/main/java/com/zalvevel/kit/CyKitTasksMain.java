/*
 * Shows the contents of one kit folder: its child folders, then the questionnaires (forms, events
 * or transport forms) filed in the selected folder. GlobalDataStore.folderViewType picks the title
 * and which TypeIds are included. refreshList drives each load: loadFolders and loadQuestionnaires
 * fill the folder and questionnaire row lists, each row gets a viewType field, and the merged list
 * goes to a new adapter. The folder query uses the folderGuid from the Intent, while the
 * questionnaire query uses GlobalDataStore.selectedFolderGuid and currentLocationGuid. A child
 * screen's result either reloads the list (13) or is passed up as 999 and closes this screen.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import app.list2.BaseActivity;
import app.list2.FolderListAdapter;
import app.list2.QuestionnaireItem;
import app.list2.QuestionnaireThumbnailAdapter;
import app.list2.TitledItemList;
import app.util2.DateUtils;
import app.util2.Refreshable;
import app.util2.Row;
import app.util2.TextPair;

import com.zalvevel.common.CyFolderView;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Iterator;

public class CyKitTasksMain extends BaseActivity implements Refreshable
{
	private Activity activity;
	private ListView listView;
	private GridView gridView;
	/**
	 * Raw rows from the questionnaire query; refreshList appends them to listRows after the folder
	 * rows.
	 */
	private ArrayList questionnaires = null;
	/**
	 * One TitledItemList per KitFreqId, in query order, each titled with the frequency
	 * description.
	 */
	private ArrayList frequencyGroups;
	/**
	 * Every QuestionnaireItem in query order, across all frequency groups; this is what the grid
	 * adapter shows.
	 */
	private ArrayList allTasks;
	private FolderListAdapter listAdapter = null;
	private QuestionnaireThumbnailAdapter gridAdapter = null;
	/**
	 * Chooses between the grid fed by allTasks and the list fed by listRows; onCreate hides
	 * whichever view is not used.
	 */
	private boolean showAsGrid = false;
	private ArrayList folders = null;
	private String folderGuid = "";
	ArrayList listRows;
	
	/**
	 * Quotes the value as an SQL string literal with DatabaseUtils.sqlEscapeString, which wraps it
	 * in single quotes and doubles any inner quote; a null value becomes the text 'null'.
	 */
	private static String sqlLiteral(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Lists the child folders of folderGuid whose KitFolders.TypeId is 2, then narrows them by the
	 * typeIds chosen from GlobalDataStore.folderViewType. For a type outside 2 to 4 the title is
	 * left unchanged and typeIds stays empty.
	 */
	private void loadFolders()
	{
		String sql;
		String typeIds = "" ;
		
		switch(GlobalDataStore.folderViewType){
		case 2:
			setTitle("Form Folders");
			typeIds = "(1, 101, 105, 200)";
			break;
		case 3:
			setTitle("Event Folders");
			typeIds = "(115)";
			break;
		case 4:
			setTitle("Transport Folders");
			typeIds = "(120)";
			break;
		}
		sql = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount FROM KitFolders " +
              	"WHERE KitFolders.TypeId = 2 AND KitFolders.ParentFolderGuid = " + sqlLiteral(folderGuid) + " " +
              	"ORDER BY KitFolders.Name";
		
		folders = GlobalDataStore.database.executeQuery(sql);
		folders = CyFolderView.filterFolders(folders, typeIds);
	}
	
	private void loadQuestionnaires()
	{
		String sql;
		TitledItemList itemList = null;
		String lastFreqId = "";
		
		// Rows come from GlobalDataStore.selectedFolderGuid, not from the folderGuid field used
		// for the folder list; the inner join drops any questionnaire whose KitFreqId has no
		// Ref_KitFrequency row.
		sql = "SELECT QuestionnaireGuid, ShortDescription, LongDescription, " +
				"SignoffOption, FlavourSignoffOption, Icon, TypeId, KitQuestionnaires.KitFreqId, Ref_KitFrequency.Description AS Frequency, " +
				"KitQuestionnaires.StyleId, Ref_KitFrequency.Unit, Ref_KitFrequency.FreqVariance, KitQuestionnaires.NoOfWeeksKeptOnPDA, KitQuestionnaires.confidential " +
				"FROM KitQuestionnaires " +
				"INNER JOIN Ref_KitFrequency ON Ref_KitFrequency.KitFreqId = KitQuestionnaires.KitFreqId " +
				"WHERE KitQuestionnaires.FolderGuid = " + sqlLiteral(GlobalDataStore.selectedFolderGuid) + " ";
		
		// load forms or transport or events depending on folder type
		switch(GlobalDataStore.folderViewType){
		// NOT IN keeps every TypeId except 115 and 120, which the other two cases list on their
		// own; a view type outside 2 to 4 adds no TypeId filter and leaves the title unchanged.
		case 2:
			setTitle("Forms for " + GlobalDataStore.currentFolderName);
			sql += " AND KitQuestionnaires.TypeId NOT IN (115,120) ";
			break; 
		case 3:
			setTitle("Events for " + GlobalDataStore.currentFolderName);
			sql += " AND KitQuestionnaires.TypeId = 115 ";
			break;
		case 4:
			setTitle("Transport form for " + GlobalDataStore.currentFolderName);
			sql += " AND KitQuestionnaires.TypeId = 120 ";
			break;
		} 
			
			
		// Sorting by KitFreqId first is what lets the loop below build one group per frequency by
		// comparing each row only with the previous one.
		sql += " ORDER BY KitQuestionnaires.KitFreqId, KitQuestionnaires.ShortDescription" ;

		try
		{
			questionnaires = GlobalDataStore.database.executeQuery(sql);
			// On an empty result frequencyGroups and allTasks are not rebuilt and keep what the
			// previous load left, null on the first load.
			if(!questionnaires.isEmpty())
			{
				frequencyGroups = new ArrayList();
				allTasks = new ArrayList();
				Iterator iterator = questionnaires.iterator();
				while(iterator.hasNext())
				{
					Row record = (Row)iterator.next();
					QuestionnaireItem q = new QuestionnaireItem();
					q.questionnaireGuid = record.getValue("QuestionnaireGuid");
					q.description = record.getValue("ShortDescription");

					// count of active task sets and the latest assigned date
					// - this also applies for transport and events
					try {
						// Only the current location's rows with Rec_Status other than 5 count;
						// newest AssignedDateTime first, so row 0 is the latest assignment.
						String starus_sql = "SELECT SetGuid, ActivityStatusId, AssignedDateTime, Rec_Status FROM Lnk_KitActivityStatus WHERE QuestionnaireGuid = "+ sqlLiteral(q.questionnaireGuid) +" " +
								"AND LocationGuid = "+sqlLiteral(GlobalDataStore.currentLocationGuid)+" AND Rec_Status <> 5 ORDER BY AssignedDateTime DESC";
						ArrayList statusList = GlobalDataStore.database.executeQuery(starus_sql);
						if (statusList.isEmpty() == false){
							// activeSetCount is the number of matching status rows, while the set
							// guid, status and date come from the newest one; any failure here,
							// such as a non-numeric ActivityStatusId, leaves these fields at their
							// defaults.
							q.activeSetCount = statusList.size();
							Row statusRow = (Row)statusList.get(0);
							q.setGuid = statusRow.getValue("SetGuid");
							q.activityStatusId = Integer.parseInt(statusRow.getValue("ActivityStatusId"));
							q.assignedDate = DateUtils.formatTimeOrDate(statusRow.getValue("AssignedDateTime"));
						}
					} catch (Exception e) { }

					q.unit = record.getValue("Unit");
					q.icon = record.getValue("Icon");

					try
					{
						// The parses run in order and the first failure skips the rest, so an
						// empty StyleId also leaves kitFreqId, sortOrder, priority, weeksKeptOnPda
						// and freqVariance unset.
						q.typeId = Integer.parseInt(record.getValue("TypeId"));
						q.displayStyle = Integer.parseInt(record.getValue("StyleId"));
						q.kitFreqId = Integer.parseInt(record.getValue("KitFreqId"));
						q.sortOrder = Integer.parseInt(record.getValue("SignoffOption"));
						q.priority = Integer.parseInt(record.getValue("FlavourSignoffOption"));
						// Stores the week count multiplied by seven, e.g. NoOfWeeksKeptOnPDA 2
						// gives 14.
						q.weeksKeptOnPda = (Integer.parseInt(record.getValue("NoOfWeeksKeptOnPDA")) * 7);
						q.freqVariance = Integer.parseInt(record.getValue("FreqVariance"));
					}
					catch(Exception e)
					{
						// Ignore
					}

					// A new group starts whenever KitFreqId differs from the previous row's. Rows
					// are sorted by KitFreqId first, so each frequency opens one group. The
					// empty starting value makes the first row open a group.
					if(!lastFreqId.equalsIgnoreCase(record.getValue("KitFreqId")))
					{
						// Closes the previous group before opening the next; e.g. KitFreqIds 1, 1,
						// 3 give a group of two here and then a group of one below.
						if(itemList != null) frequencyGroups.add(itemList);
						
						itemList = new TitledItemList();
						itemList.title = record.getValue("Frequency");
						lastFreqId = record.getValue("KitFreqId");
					}
					
					itemList.items.add(q);
					allTasks.add(q);
				}
				
				// Adds the last open group, which the loop itself never closes.
				if(itemList != null) frequencyGroups.add(itemList);
			}
		}
		catch(Exception e)
		{
			// If the query itself fails, questionnaires keeps the rows from the previous load.
			Log.v("ZalvevelSQM","Load Kit Tasks Questionnaire() - " + e.getMessage());
		}
	}
	
	private void refreshList() {
		Row row;
		TextPair pair;
		// Both loads run first so folders and questionnaires hold fresh rows before listRows is
		// rebuilt.
		loadFolders();
		loadQuestionnaires();
		listRows = new ArrayList();
		if(folders != null){
			for(int i = 0; i < folders.size(); i++) {
				row = (Row)folders.get(i);	
				pair = new TextPair();
				// viewType 1 marks folder rows and 2 marks questionnaire rows in the merged list.
				pair.label = "viewType";
				pair.value ="1";
				row.addField(pair);
				listRows.add(row);
			}
		}
		if(questionnaires != null) {
			for(int i = 0; i < questionnaires.size(); i++) {
				row = (Row)questionnaires.get(i);	
				pair = new TextPair();
				pair.label = "viewType";
				pair.value ="2";
				row.addField(pair);
				listRows.add(row);
			}
		}
		
		// Each refresh creates a new adapter rather than updating the existing one.
		if(showAsGrid) {
			gridAdapter = new QuestionnaireThumbnailAdapter(activity, allTasks);
			gridView.setAdapter(gridAdapter);		
		} else {
			listAdapter = new FolderListAdapter(activity, listRows);
			listView.setAdapter(listAdapter);		
		}
	}

	@Override
	public void refresh()
	{
		// Callers of refresh may be on any thread; the adapter and view work in refreshList is
		// posted to the UI thread, and runs at once if already there.
		runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					refreshList();
				}
			}
		);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// This screen is in front again, so it becomes the global current activity.
		GlobalDataStore.currentActivity2 = this;
		// Result 999 is passed on to this screen's caller and the screen closes.
		if(resultCode == 999)
		{
			activity.setResult(999);
			activity.finish();
		}
		
		// reload the list when a child activity reports changes
		if(resultCode == 13 && showAsGrid==false){
			// refreshList already sets a new adapter; the lines below point it at listRows again
			// and notify it. In grid mode this result does not reload.
			refreshList();			
			if (listAdapter!=null){
				listAdapter.items = listRows;
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both layouts must provide views with ids list and grid, since both are looked up below.
		if(GlobalDataStore.useTabletLayout)	{
			setContentView(R.layout.fragfoldercontentscy);
		} else {
			setContentView(R.layout.fragfoldercontents);
		}
		
		activity = this;
		listView = (ListView)findViewById(R.id.list);
		gridView = (GridView) findViewById(R.id.grid);
		
        // Read before refreshList, which needs it for the folder query; getStringExtra returns
        // null when the extra is absent.
        folderGuid = getIntent().getStringExtra("folderGuid");
		if(showAsGrid) {
			listView.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.GONE);
		}
		
		refreshList();
		GlobalDataStore.currentActivity2 = this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// A pending 999 is passed back before finishing, so it reaches the caller even when
			// leaving with Back.
			if(GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			}
			finish();
			return(true);
		}
		return(super.onKeyDown(keyCode, event));
	}
}
