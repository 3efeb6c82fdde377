/*
 * Lists the activity sets recorded in Lnk_KitActivityStatus for the questionnaire in
 * GlobalDataStore.questionnaireGuid, with newest first. All status-2 rows are folded into one
 * entry whose TotalValue is recomputed as a sum of KitResults. That sum uses the question that
 * loadQuestionGuid selects, so onCreate calls it before loadSetList. When any status-2 row exists
 * the add button is hidden. When nothing is listed, CyKitQuestionnaireActivities opens at once.
 * Its results can reload this list, close the screen or pass 999 upward.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.Row;

import app.list2.ActivityListAdapter2;
import app.list2.BaseActivity;

import com.zalvevel.common.GlobalDataStore;

public class CyKitAutoSumList extends BaseActivity{
	private ArrayList items;
	private ListView listView;
	private ActivityListAdapter2 adapter = null;
	private Activity activity;
	/**
	 * The question whose results are summed for the folded status-2 entry.
	 */
	private String questionGuid = "";
	private Button addButton;
	
	private void loadQuestionGuid(){
		// Picks the lowest-ZOrder question flagged SpareInt1 = 1; if there is none, questionGuid
		// keeps its previous value.
		String sql = "SELECT QuestionGuid FROM KitQuestions WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' AND SpareInt1 = 1 ORDER BY ZOrder LIMIT 1";
		ArrayList list = GlobalDataStore.database.query(sql);
		if(!list.isEmpty()){
			questionGuid = ((Row)list.get(0)).getValue("QuestionGuid");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadSetList(){
		items = new ArrayList();
		addButton.setVisibility(View.VISIBLE);
		// Keeps status 4, 5 and -1 rows only when signed off, and status 2 rows only when not
		// signed off.
		String sql = "SELECT AssignedDateTime, SetGuid, TotalValue, ActivityStatusId FROM Lnk_KitActivityStatus WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' AND (((ActivityStatusId = 4 OR ActivityStatusId = 5 OR ActivityStatusId = -1) AND SignOffByGuid IS NOT NULL) OR (ActivityStatusId = 2 AND SignOffByGuid IS NULL)) ORDER BY AssignedDateTime DESC";
		
		if(GlobalDataStore.hideClosedActivities == true){
			// Adds NOT IN (3, 4) to the same filter. Status 3 never passes the base filter, so in
			// effect only signed-off status 4 rows are removed, leaving 5, -1 and unsigned 2.
			sql = "SELECT AssignedDateTime, SetGuid, TotalValue, ActivityStatusId FROM Lnk_KitActivityStatus WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' AND (((ActivityStatusId = 4 OR ActivityStatusId = 5 OR ActivityStatusId = -1) AND SignOffByGuid IS NOT NULL) OR (ActivityStatusId = 2 AND SignOffByGuid IS NULL)) AND ActivityStatusId NOT IN (3, 4) ORDER BY AssignedDateTime DESC";
		}
		
		ArrayList list = GlobalDataStore.database.query(sql);
		if (!list.isEmpty()) {
			Iterator iterator = list.iterator();
			Row dataRow;
			boolean bAdd = true;
			while (iterator.hasNext()) {
				dataRow = (Row) iterator.next();
				// Every status-2 row hides the add button, but bAdd lets only the first one into
				// items. For example, three such rows become one entry. Its TotalValue is the
				// ItemData sum over all status-2 sets of this questionnaire, filtered by status
				// only and not by SignOffByGuid.
				if(dataRow.getValue("ActivityStatusId").equals("2")){
					addButton.setVisibility(View.GONE);
					dataRow.setValue("SetGuid", "00000000-0000-0000-0000-000000000000");
					String dSql = "SELECT SUM(ItemData) AS Tot FROM KitResults WHERE QuestionGuid = '" + questionGuid + "' AND SetGuid IN (SELECT SetGuid FROM Lnk_KitActivityStatus WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' and ActivityStatusId = '2')";
					ArrayList detailList = GlobalDataStore.database.query(dSql);
					if(!detailList.isEmpty()){
						dataRow.setValue("TotalValue", ((Row)detailList.get(0)).getValue("Tot"));
					}
					
					if(bAdd){
						items.add(dataRow);
						bAdd = false;
					}
					
				}else{
					items.add(dataRow);
				}
			}
		}

		// An empty list opens the questionnaire activities screen directly instead of showing
		// nothing.
		if (!items.isEmpty()) {
			adapter = new ActivityListAdapter2(this, items);	
			listView.setAdapter(adapter);
		}else{
			Intent intent = new Intent(this, CyKitQuestionnaireActivities.class);
			startActivityForResult(intent, 1111);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The selected activity is cleared on every return, whatever the result code.
		GlobalDataStore.selectedActivityGuid = "";
		GlobalDataStore.currentActivity2 = this;
		// Result 999 is passed up to this screen's caller, result 13 reloads and result 15 closes
		// without a result.
		if(resultCode == 999){
			activity.setResult(999);
			activity.finish();
		}
		if (resultCode == 13) {
			loadSetList();
		}
		if(resultCode == 15){
			activity.finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_2);
		GlobalDataStore.currentActivity2 = this;
		activity = this;
		
		listView = (ListView) findViewById(R.id.auto_sum_list);
		addButton = (Button) findViewById(R.id.btnOpen);
		
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Cleared before opening, matching what onActivityResult does on return.
				GlobalDataStore.selectedActivityGuid = "";
				Intent intent = new Intent(activity, CyKitQuestionnaireActivities.class);
				activity.startActivityForResult(intent, 1111);
			}
		});
		
		this.setTitle(GlobalDataStore.formTitle);
		loadQuestionGuid();
		loadSetList();
		GlobalDataStore.selectedActivityGuid = "";
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When pendingCount equals 999, back sets result 999 before finishing.
			if(GlobalDataStore.pendingCount == 999){
				activity.setResult(999);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
