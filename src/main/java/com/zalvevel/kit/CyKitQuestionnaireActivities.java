/*
 * Lists the report sets of one questionnaire from the local database and builds the list that
 * suits the current GlobalDataStore.formKind. loadActivities picks a loader by that kind: staff
 * reports for a week (generateStaffReports), a question grid with column totals
 * (loadQuestionGrid), or a plain list that is grouped by month when it has more than 20 rows. Each
 * loader leaves its result in activityList, and in monthGroups when grouped. onCreate, refresh,
 * onActivityResult and the week menu item then call loadActivities and bind or refresh one of
 * three adapters. onCreate must run first because it looks up the views and creates the totals row
 * that the loaders write to. The sign-off menu item writes a summary set and closes the open ones.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.staff.Staff;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Refreshable;
import app.util2.Row;
import app.util2.TextPair;

import app.list2.ReportEntry;
import app.list2.ActivityListAdapter;
import app.list2.AssignedItemAdapter;
import app.list2.BaseActivity;
import app.list2.CategoryData;
import app.list2.ReportListAdapter2;

public class CyKitQuestionnaireActivities extends BaseActivity implements Refreshable {

	/**
	 * Set to true in onActivityResult after a reload for result 13 or 14, and read by onKeyDown to
	 * return 13. It is static and nothing here sets it back to false, so it stays true for later
	 * instances too.
	 */
	public static boolean resultReceived;
	
	/**
	 * Points to this activity, set in onCreate, so the anonymous listeners can build views and
	 * intents and call setResult and finish on it.
	 */
	private Activity activity;
	/**
	 * In form kind 101 this holds the row of column headers that loadQuestionGrid rebuilds; in
	 * other kinds it is bound to the lytTitle layout.
	 */
	private LinearLayout headerLayout;
	private ListView listView;
	/**
	 * Starts a new report. It is hidden for kind 100 and in closed-by mode, and for kind 105
	 * loadActivities turns it on or off.
	 */
	private Button actionButton;

	/**
	 * Holds Row objects: straight from a query, or in grid mode one Row per set built from a
	 * template. Each load replaces or clears it.
	 */
	private ArrayList activityList = null;
	/**
	 * Holds CategoryData groups, filled only when loadActivities sets isGrouped.
	 */
	private ArrayList monthGroups = null;
	
	/**
	 * refresh and onActivityResult test the adapters in the order activity, flavour, grouped, so
	 * the first one that is not null is the one that gets updated.
	 */
	private ActivityListAdapter activityAdapter = null;
	private AssignedItemAdapter flavourAdapter = null;
	private ReportListAdapter2 groupedAdapter = null;
	
	/**
	 * Only looked up when formKind is not 101, so it stays null in grid mode.
	 */
	private ExpandableListView groupedListView;
	
	/**
	 * Built in code in onCreate rather than inflated. loadQuestionGrid fills it with one cell per
	 * column and attaches it as the list footer only when some column has a total.
	 */
	private LinearLayout totalsLayout = null;

	/**
	 * Recomputed on every non-staff, non-grid load; true means monthGroups and the expandable list
	 * are in use.
	 */
	private Boolean isGrouped = false;
	/**
	 * ISO timestamp whose Monday picks the week for staff reports; menu item 5 moves it back and
	 * forth.
	 */
	private String weekEndingDate = "";
	private Boolean isWeekView = true;

	/**
	 * Builds the grid in two queries. The first reads the question columns and builds the headers,
	 * the totals row and a template Row. The second reads the answers of each set and folds them
	 * into one Row per SetGuid while it adds up the total columns.
	 */
	private void loadQuestionGrid() {
		// Field order is SetGuid, ActivityStatusId, Rec_Status, AssignedDateTime, then one field
		// per QuestionGuid; every grid row copies this through new Row(template).
		Row template = new Row();		
		// One field per question. Only the columns whose TotalCol is "1" start at "0", and the
		// summing step adds to those.
		Row totals = new Row();	

		// Reset to 1 on each load and switched to 4 below when a closed-by guid is set.
		GlobalDataStore.activityStatusId = 1;
		
		String sql = "SELECT QuestionGuid, SUBSTR(LongQuestion, 0, 15) AS ShortQuestion, SpareInt1 AS TotalCol, MaxVal, " +
				"QuestionTypeId FROM KitQuestions WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' ORDER BY ZOrder";
		
		try {
			GlobalDataStore.kitRows = GlobalDataStore.database.executeQuery(sql);

			// With no questions the header stays untouched, but the answers query below still
			// runs.
			if (GlobalDataStore.kitRows.isEmpty() == false) {
				
				// Cleared before rebuilding so that repeated loads from refresh or
				// onActivityResult do not add duplicate columns.
				headerLayout.removeAllViews();		
				totalsLayout.removeAllViews();
				totalsLayout.setBackgroundResource(R.drawable.zalvevel_blue_gradient);
								
				TextView tv = new TextView(activity);
				tv.setText("Date");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 60);				
				tv.setTextAppearance(activity, R.style.TextListNavList);
				tv.setLayoutParams(layoutParams);
				tv.setGravity(Gravity.CENTER);
				tv.setTag("AssignedDateTime");
				headerLayout.addView(tv);
				
				// The "Total" label takes the first cell of the totals row, so it sits under the
				// 200-wide Date header.
				tv = new TextView(activity);
				tv.setText("Total");
				layoutParams = new LinearLayout.LayoutParams(200, 60);				
				tv.setTextAppearance(activity, R.style.TextListNavList);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setLayoutParams(layoutParams);
				tv.setGravity(Gravity.CENTER);
				tv.setTag("AssignedDateTime");
				totalsLayout.addView(tv);
				
				// The four fixed fields are added before the question fields so that every set Row
				// has a slot for its own metadata.
				TextPair pair = new TextPair();
				pair.label = "SetGuid";
				template.addField(pair);
				
				pair = new TextPair();
				pair.label = "ActivityStatusId";
				template.addField(pair);
				
				pair = new TextPair();
				pair.label = "Rec_Status";
				template.addField(pair);
				
				pair = new TextPair();
				pair.label = "AssignedDateTime";
				template.addField(pair);

				
				for (Row row : GlobalDataStore.kitRows) {
					tv = new TextView(activity);
					tv.setText( row.getValue("ShortQuestion"));
					tv.setTextAppearance(activity, R.style.TextListNavList);
										
					// Type 5 columns are 200 wide because the answers loop shows them as short
					// dates; all other types get 400.
					if (row.getValue("QuestionTypeId").equalsIgnoreCase("5")) {
						layoutParams = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT);
					} else {
						layoutParams = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.MATCH_PARENT);
					}
					
					// The same layoutParams object is reused for the totals cell below, so each
					// total lines up in width with its header.
					layoutParams.rightMargin = 10;

					tv.setLayoutParams(layoutParams);

					// Types 1 and 3 are left-aligned and every other type is right-aligned, in
					// both the header and the totals cell.
					if (row.getValue("QuestionTypeId").equalsIgnoreCase("1") || row.getValue("QuestionTypeId").equalsIgnoreCase("3")) {
						tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					} else {
						tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}
					
					// Tagging the cell with the QuestionGuid lets the totals pass further down
					// find each column's total with totals.getValue(tag).
					tv.setTag(row.getValue("QuestionGuid"));

					headerLayout.addView(tv);	

					
					tv = new TextView(activity);
					tv.setText("");
					tv.setTextAppearance(activity, R.style.TextListNavList);
					tv.setTypeface(null, Typeface.BOLD);
					
					layoutParams.rightMargin = 10;

					tv.setLayoutParams(layoutParams);
					
					if (row.getValue("QuestionTypeId").equalsIgnoreCase("1") || row.getValue("QuestionTypeId").equalsIgnoreCase("3")) {
						tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					} else {
						tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}
					
					tv.setTag(row.getValue("QuestionGuid"));
					
					totalsLayout.addView(tv);
					
					
					pair = new TextPair();
					pair.label = row.getValue("QuestionGuid");
					
					// TotalCol is SpareInt1 from the query; only the value "1" marks a column to
					// be summed.
					String totalchk = row.getValue("TotalCol");
					
					if (totalchk != null && totalchk.length() > 0) {
						if (totalchk.equalsIgnoreCase("1")) {
							pair.value = "0";
						}
					}					
					
					totals.addField(pair);	
					
					pair = new TextPair();
					pair.label = row.getValue("QuestionGuid");
					template.addField(pair);					
				}
				
				// The header is shown only after columns exist, so it stays as it was when there
				// are no questions.
				headerLayout.setVisibility(View.VISIBLE);
			} 
			
			// Reads one row per answer for open sets (ActivityStatusId 2, Rec_Status not 5,
			// HideClosedOnPDA 'false'), joined to its question for type and TotalCol, with
			// ItemData cut short for display.
			sql = "SELECT Lnk_KitActivityStatus.SetGuid, Lnk_KitActivityStatus.AssignedDateTime, Lnk_KitActivityStatus.ActivityStatusId, Lnk_KitActivityStatus.Rec_Status, " +
					"KitResults.QuestionGuid, KitQuestions.QuestionTypeId, KitQuestions.SpareInt1 AS " +
					"TotalCol, SUBSTR(KitResults.ItemData, 0, 30) AS ItemData FROM Lnk_KitActivityStatus INNER JOIN KitResults ON " +
					"KitResults.SetGuid = Lnk_KitActivityStatus.SetGuid AND KitResults.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' INNER JOIN " +
					"KitQuestions ON KitQuestions.QuestionGuid = KitResults.QuestionGuid AND KitQuestions.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + 
					"' WHERE Lnk_KitActivityStatus.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + 
					"' " + 
					"AND Lnk_KitActivityStatus.Rec_Status <> '5' " +
					"AND Lnk_KitActivityStatus.ActivityStatusId = '2' " +
					"AND Lnk_KitActivityStatus.HideClosedOnPDA = 'false' ORDER BY Lnk_KitActivityStatus.AssignedDateTime, Lnk_KitActivityStatus.SetGuid";		
			
			// When a closed-by guid is set, the view changes to sets closed under that guid that
			// are not yet signed off. The status becomes 4 and the add button is hidden.
			if (GlobalDataStore.closedByGuid.length() > 0) {
				sql = "SELECT Lnk_KitActivityStatus.SetGuid, Lnk_KitActivityStatus.AssignedDateTime, Lnk_KitActivityStatus.ActivityStatusId, Lnk_KitActivityStatus.Rec_Status, " +
						"KitResults.QuestionGuid, KitQuestions.QuestionTypeId, KitQuestions.SpareInt1 AS " +
						"TotalCol, SUBSTR(KitResults.ItemData, 0, 30) AS ItemData FROM Lnk_KitActivityStatus INNER JOIN KitResults ON " +
						"KitResults.SetGuid = Lnk_KitActivityStatus.SetGuid AND KitResults.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' INNER JOIN " +
						"KitQuestions ON KitQuestions.QuestionGuid = KitResults.QuestionGuid AND KitQuestions.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid +  
						"' WHERE Lnk_KitActivityStatus.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid +  "' " +
						"AND Lnk_KitActivityStatus.Rec_Status <> '5' " +
						"AND Lnk_KitActivityStatus.ClosedByGuid = '" + GlobalDataStore.closedByGuid + "' " +
						"AND SignOffByGuid IS NULL ORDER BY Lnk_KitActivityStatus.AssignedDateTime, Lnk_KitActivityStatus.SetGuid"; 

				GlobalDataStore.activityStatusId = 4;
				
				actionButton.setVisibility(View.GONE);
			}

			// A separate try, so a failure here is logged apart from a failure of the question
			// query.
			try {
				ArrayList reportList = GlobalDataStore.database.executeQuery(sql);

				// Empties the old rows and detaches the footer before rebuilding. removeFooterView
				// is wrapped because the footer may not be attached.
				if (activityList != null) {
					activityList.clear();
					
					try {
						listView.removeFooterView(totalsLayout);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				// When no answers come back, activityList stays cleared (or null on first load)
				// and no footer is added.
				if (reportList.isEmpty() == false) {
					activityList = new ArrayList();
					Row activityRow = null;
					
					String setGuid = "";
					
					// Rows arrive ordered by AssignedDateTime and then SetGuid, so all answers of
					// a set are next to each other. For example, answers A, A, B give one Row for
					// A, stored when B starts, and one for B, stored after the loop.
					for (Object o : reportList) {
						if (setGuid.length() == 0 || setGuid.equalsIgnoreCase(((Row) o).getValue("SetGuid")) == false) {
							if (setGuid.length() != 0) {
								activityList.add(activityRow);
							}
							
							setGuid = ((Row) o).getValue("SetGuid");
							
							activityRow = new Row(template);
							activityRow.setValue("SetGuid", setGuid);
							activityRow.setValue("ActivityStatusId", ((Row) o).getValue("ActivityStatusId"));
							activityRow.setValue("Rec_Status", ((Row) o).getValue("Rec_Status"));
							// The stored timestamp is reformatted in short form for the Date
							// column.
							activityRow.setValue("AssignedDateTime", DateUtils.formatDateShort(DateUtils.parseDate(((Row) o).getValue("AssignedDateTime")), false));
						}							
						
						// Type 8 values are shown with a "£" prefix; the summing step strips it
						// again.
						if (((Row) o).getValue("QuestionTypeId").equalsIgnoreCase("8")) {
							activityRow.setValue(((Row) o).getValue("QuestionGuid"), "£" + ((Row) o).getValue("ItemData"));
						} else if (((Row) o).getValue("QuestionTypeId").equalsIgnoreCase("5")){								

							// Type 5 answers are shown as short dates; a null or unparsable value
							// leaves the cell empty instead of failing the row.
							String itemDate = "";
							
							try {
								
								if (((Row) o).getValue("ItemData") != null) {										
									itemDate = DateUtils.formatDateShort(DateUtils.parseDate(((Row) o).getValue("ItemData")), false);
								} 
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							activityRow.setValue(((Row) o).getValue("QuestionGuid"), itemDate);
						}	else {
							activityRow.setValue(((Row) o).getValue("QuestionGuid"), ((Row) o).getValue("ItemData"));									
						}
						
						// Only TotalCol "1" answers are summed.
						String totalCHK = ((Row) o).getValue("TotalCol");
						
						if (totalCHK != null && totalCHK.length() > 0) {
							
							if (totalCHK.equalsIgnoreCase("1")) {
								
								try {										
									
									// Adds the answer to the running total after both sides lose
									// any "£". For example, "£3.50" plus "2" gives 5.5, stored as
									// "£5.50" for type 8, while "0" plus "3" on another type gives
									// "3.0". Non-numeric data throws and is skipped, so that
									// answer adds nothing.
									String data = ((Row) o).getValue("ItemData");
												
									Double total = 0.0;
									
									total = Double.parseDouble(data.replace("£","")) +
											Double.parseDouble(totals.getValue(((Row) o).getValue("QuestionGuid")).replace("£",""));
									
									if (((Row) o).getValue("QuestionTypeId").equalsIgnoreCase("8")) {						
										totals.setValue(((Row) o).getValue("QuestionGuid"), String.format("£%1.2f", total));
									} else {							
										totals.setValue(((Row) o).getValue("QuestionGuid"), String.valueOf(total));	
									}
									
								} catch (Exception ex) {
									
								}								
							}
						}
					}
					
					// Stores the last set, which the change test in the loop never reaches;
					// activityRow is set here because reportList had at least one row.
					activityList.add(activityRow);	
					
					// Walks the totals cells by tag and fills each cell that has a total.
					// totalValue is reset to "0" and then takes the first such total without "£";
					// the sign-off insert stores it as TotalValue.
					Boolean hasTotal = false;
					
					int column = totalsLayout.getChildCount();

					GlobalDataStore.totalValue = "0";
					
					for (int i = 0; i < column; i++) {
						TextView tv = (TextView)totalsLayout.getChildAt(i);
						String tag = (String)tv.getTag();
						
						if (totals.getValue(tag).length() > 0) {
							tv.setText(totals.getValue(tag));
							if (hasTotal == false) {
								GlobalDataStore.totalValue = totals.getValue(tag).replace("£","");
							}
							
							hasTotal = true;
						}										
					}
					
					// The footer is re-added only when a total exists; removing it first keeps it
					// from being attached twice.
					if (hasTotal) {		
						listView.removeFooterView(totalsLayout);
						listView.addFooterView(totalsLayout);
					} 
				}		
			} catch (Exception ex) {
				Log.v("ZalvevelSQM", "LoadCarpets with data - " + ex.getMessage());
			}
			
			
		} catch (Exception ex) {
			Log.v("ZalvevelSQM", "LocadCarptQuestions - " + ex.getMessage());
		}
	}
	
	/**
	 * For the week of date, finds staff with their set for that Monday, creates a set for each
	 * staff member who has none but has timesheet entries near that week, then reloads the week's
	 * sets. When the staff query returns no rows, activityList keeps its previous contents.
	 */
	private void generateStaffReports(String date) {
		
		// The first ten characters of the Monday are compared with the leading date part of
		// AssignedDateTime, so any set assigned on that Monday matches.
		String mondayDate = DateUtils.getMondayOf(date).substring(0, 10);		
		// The timesheet window runs from four days before the Monday (Thursday) to one day after
		// it (Tuesday), and both ends are inclusive.
		String dateTo = DateUtils.addDaysFormatted(DateUtils.getMondayOf(date), 1).substring(0, 10);    	
		String dateFrom = DateUtils.addDaysFormatted(DateUtils.getMondayOf(date), -4).substring(0, 10);    	

	   	// Without diningCentresStaffHours, only staff traced to the current location are listed;
	   	// with it, any staff with a location trace is listed. The UNION adds the mobile staff and
	   	// removes duplicate rows, and ORDER BY 2 sorts by Name.
	   	String sql = GlobalDataStore.diningCentresStaffHours == false ? "SELECT * FROM (SELECT Staff.StaffGuid, Staff.Name, Lnk_KitActivityStatus.SetGuid, Lnk_KitActivityStatus.Rec_Status FROM " +
	   			"Staff INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid AND " + 
	   			"StaffLocationTrace.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' " : "SELECT * FROM (SELECT Staff.StaffGuid, Staff.Name, Lnk_KitActivityStatus.SetGuid, Lnk_KitActivityStatus.Rec_Status FROM " +
	   			"Staff INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid ";
	   											
	   			// The LEFT OUTER JOIN keeps staff who have no set for that Monday, leaving SetGuid
	   			// null for them.
	   			sql = sql +			
	   			"LEFT OUTER JOIN Lnk_KitActivityStatus ON Lnk_KitActivityStatus.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' AND " + 	 
	   		    "Lnk_KitActivityStatus.UserGuid = Staff.StaffGuid AND Lnk_KitActivityStatus.Rec_Status <> 5 AND SUBSTR(AssignedDateTime, 0, 11) = '" + mondayDate +
	   			"' WHERE Staff.Rec_Status <> '5' " +
				"UNION SELECT Staff.StaffGuid, Staff.Name, Lnk_KitActivityStatus.SetGuid, Lnk_KitActivityStatus.Rec_Status " +
				"FROM Staff LEFT OUTER JOIN Lnk_KitActivityStatus ON Lnk_KitActivityStatus.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' AND " +
				"Lnk_KitActivityStatus.UserGuid = Staff.StaffGuid " +
				"AND Lnk_KitActivityStatus.Rec_Status <> 5 AND SUBSTR(AssignedDateTime, 0, 11) = '" + mondayDate + "' " +
				"WHERE Staff.Rec_Status <> '5' " +
				"AND Staff.StaffGuid In (" + Staff.getMobileStaff() + ")" +
	   		    ") ORDER BY 2";
		
		try {
			ArrayList<Row> staff = GlobalDataStore.database.executeQuery(sql);

			if (staff.isEmpty() == false) {
				for (Row row : staff) {
					// A null or empty SetGuid means this staff member has no set for the week yet.
					if (row.getValue("SetGuid") == null || row.getValue("SetGuid").length() == 0) {
						// check if has staff timesheet record for this week
						
						sql = "SELECT COUNT(1) AS RecCount FROM StaffTimeSheet WHERE StaffGuid = '" + row.getValue("StaffGuid") + "' " +
								" AND Rec_Status <> '5' " +
								" AND CreatedFor >= '" + dateFrom + "'" +
								" AND CreatedFor <= '" + dateTo + "' ";
								
						// The location filter applies only outside dining-centre mode, matching
						// the staff query above.
						if (GlobalDataStore.diningCentresStaffHours == false) {
							sql = sql + "AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ";
						}
								
						ArrayList rowData = GlobalDataStore.database.executeQuery(sql);
						
						int numRecords = 0;
						
						// If the count cannot be parsed, it stays 0 and no set is created.
						if (rowData.isEmpty() == false) {
							try {
								numRecords = Integer.parseInt(((Row)rowData.get(0)).getValue("RecCount"));
							} catch (Exception ex) {
								numRecords = 0;
							}
						}
					
						if (numRecords > 0) {
							// don't have a staff Report - so create one!
							String newGuid = UUID.randomUUID().toString();
							// The new set is kept on the device until now plus storeOnPdaDays.
							String expires = DateUtils.nowPlusDays(GlobalDataStore.storeOnPdaDays);
							
							// Creates an open set (ActivityStatusId 2, Rec_Status 3) assigned to
							// the Monday, owned by the staff member and headed with their name.
							sql = "INSERT INTO Lnk_KitActivityStatus (SetGuid,Rec_Id,LocationGuid," + 
							"QuestionnaireGuid,ActivityStatusId,AssignedDateTime,StoreOnPdaUntilDateTime," +
							"UserGuid,Heading,DurationStartDate,UserFullName," +
							"HideClosedOnPDA,ModifiedOn,Rec_Status) " +
							"VALUES ('" + newGuid + 
							"','" + newGuid + 
							"','" + GlobalDataStore.currentLocationGuid +     	                        
							"','" + GlobalDataStore.questionnaireGuid +
							"',2,'" + DateUtils.getMondayOf(date) +      	                         
							"','" + expires + 	      	                        
							"','" + row.getValue("StaffGuid") + 
							"','" + CommonUtils.escapeSql(row.getValue("Name")) + 
							"','" + DateUtils.getNowIso() + 
							"','" + CommonUtils.escapeSql(GlobalDataStore.userFullName) +      	                        
							"','false', '" + DateUtils.getNowIso() + "',3)";
			 	
							GlobalDataStore.database.executeNonQuery(sql);
							
							row.setValue("SetGuid", newGuid);
							row.setValue("Rec_Status", "3");
						}        			
					}
				}
				
				// Reloads every set of the questionnaire for that Monday, joined to Staff for the
				// heading. When pinChangeAllowed is set it keeps only the alternate user, and it
				// sorts by lower-case name.
				sql = "SELECT SetGuid, ActivityStatusId, AssignedDateTime," +
				   		" SignoffDate, Staff.Name AS Heading, Lnk_KitActivityStatus.Rec_Status, Staff.StaffGuid FROM Lnk_KitActivityStatus INNER JOIN Staff ON Staff.StaffGuid = Lnk_KitActivityStatus.UserGuid WHERE" + 
				   		" QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' AND Lnk_KitActivityStatus.Rec_Status <> 5 " +
				   		" AND SUBSTR(AssignedDateTime, 0, 11) = '" + mondayDate + "' " + 
				   		(GlobalDataStore.pinChangeAllowed ? " AND Staff.StaffGuid = '" + GlobalDataStore.alternateUserGuid + "' " : " ") +
				   		"ORDER BY LOWER(Staff.Name)";
									
			 	// If this query fails, activityList is left cleared rather than holding the
			 	// previous week.
			 	try {
			 		if (activityList != null) {
						activityList.clear();
					}
			 		
			 		activityList = GlobalDataStore.database.executeQuery(sql);
			 	} catch (Exception ex) {
			 		Log.v("ZalvevelSQM", "Staff LoadActivities() - " + ex.getMessage());
			 	}  								
			}	
		} catch (Exception ex) {
			Log.v("ZalvevelSQM", "GenerateStaffReports() - " + ex.getMessage());
		}
	}


	/**
	 * Reloads and pushes the new list into the existing adapter on the UI thread, since it touches
	 * views. Only the last branch swaps adapters, from grouped to plain once the list is no longer
	 * grouped. If no adapter exists yet, nothing is bound.
	 */
	@Override
	public void refresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadActivities();
				
				if (activityAdapter != null) {
					activityAdapter.items = activityList;
					activityAdapter.notifyDataSetChanged();
				} else if (flavourAdapter != null) {
					flavourAdapter.items = activityList;
					flavourAdapter.notifyDataSetChanged();
				} else if (groupedAdapter != null && isGrouped) {
					groupedAdapter.items = monthGroups;
					groupedAdapter.notifyDataSetChanged();
				} else if (groupedAdapter != null && activityList != null) {
					groupedAdapter = null;
					activityAdapter = new ActivityListAdapter(activity, activityList);
					listView.setAdapter(activityAdapter);
					groupedListView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}				
		});
	}
	
	/**
	 * Chooses the loader by formKind. 100 loads staff reports for weekEndingDate, 101 loads the
	 * question grid, and every other kind uses the status list query; 105 also enables or disables
	 * the add button.
	 */
	public void loadActivities() {
	 	if (GlobalDataStore.formKind == 100) {
	 		try {
	 			DateUtils.addDaysFormatted(DateUtils.getMondayOf(weekEndingDate), -4);
	 			
	 			// Titles the screen with the Monday of weekEndingDate in day-month-year form; a
	 			// parse failure leaves the earlier title.
	 			setTitle("Form: " + GlobalDataStore.formTitle + 
	 					" - w/e " + DateUtils.formatDayMonthYear(DateUtils.parseDateOnly(DateUtils.getMondayOf(weekEndingDate))));
	 			
	 		} catch (ParseException e) {	 			
	 			e.printStackTrace();
	 		}
	 		
		 	generateStaffReports(weekEndingDate);
		} else if (GlobalDataStore.formKind == 101) {
			loadQuestionGrid();
		} else {
			// Sets of this questionnaire at the current location with no FlavourGuid, newest
			// first.
			String sql = "SELECT SetGuid, ActivityStatusId, AssignedDateTime," +
					" SignoffDate, Heading, Rec_Status, '' AS StaffGuid FROM Lnk_KitActivityStatus " +
					 "WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'" +
					 " AND Rec_Status <> 5" + 
					 " AND (FlavourGuid IS NULL OR FlavourGuid  = '') " +
					 " AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
					 "ORDER BY AssignedDateTime DESC";
		
			// hideCompleted leaves out ActivityStatusId 3 and 4.
			if (GlobalDataStore.hideCompleted == true) {
				sql = "SELECT SetGuid, ActivityStatusId, AssignedDateTime," +
						" SignoffDate, Heading, Rec_Status, '' AS StaffGuid FROM Lnk_KitActivityStatus " +
						 "WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'" +
						 " AND Rec_Status <> 5" + 
						 " AND (FlavourGuid IS NULL OR FlavourGuid  = '') " +
						 " AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
						 " AND ActivityStatusId NOT IN (3, 4) ORDER BY AssignedDateTime DESC";
			}
			
			// Kind 120 drops the FlavourGuid filter and joins Locations, putting Address1 into the
			// StaffGuid column so that each entry's userGuid carries the address.
			if (GlobalDataStore.formKind == 120) {
				sql = "SELECT K.SetGuid, K.ActivityStatusId, K.AssignedDateTime," +
					 " K.SignoffDate, K.Heading, K.Rec_Status, L.Address1 AS StaffGuid FROM Lnk_KitActivityStatus " +
					 " K LEFT OUTER JOIN Locations L ON K.FlavourGuid = L.LocationGuid " +
					 "WHERE K.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'" +
					 " AND K.Rec_Status <> 5 " + 
					 " AND K.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
					 "ORDER BY K.AssignedDateTime DESC";

				if (GlobalDataStore.hideCompleted == true) {
					sql = "SELECT K.SetGuid, K.ActivityStatusId, K.AssignedDateTime," +
							 " K.SignoffDate, K.Heading, K.Rec_Status, L.Address1 AS StaffGuid FROM Lnk_KitActivityStatus " +
							 " K LEFT OUTER JOIN Locations L ON K.FlavourGuid = L.LocationGuid " +
							 "WHERE K.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'" +
							 " AND K.Rec_Status <> 5 " + 
							 " AND K.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
							 " AND K.ActivityStatusId NOT IN (3, 4) ORDER BY K.AssignedDateTime DESC";
				}
			} 

		 	try {
		 		activityList = GlobalDataStore.database.executeQuery(sql);
		 		
		 		// Reset on every load, so a list that shrinks to 20 rows or fewer falls back to
		 		// the flat adapter.
		 		isGrouped = false;
		 		
		 		// long lists are grouped by month of the assigned date
		 		if (activityList.isEmpty() == false && activityList.size() > 20) {
		 			isGrouped = true;
		 			
		 			monthGroups = new ArrayList();
		 			
		 			// Groups are made from runs of consecutive rows with the same month number,
		 			// which relies on the ORDER BY AssignedDateTime DESC above. A group is stored
		 			// only once its title is non-empty, so the starting CategoryData is not added.
		 			CategoryData catData = new CategoryData();
		 			
		 			
		 			// Starts at the current month. A row whose date fails to parse keeps the
		 			// previous month and date, so it joins the group before it. getMonth is
		 			// zero-based, hence the +1.
		 			int currentMonth = DateUtils.getCurrentMonth();
		 			ArrayList list = null;
		 			Date checkDate = null;
		 			
		 			for (Object o : activityList) {
		 				try {
		 					checkDate = DateUtils.parseDate(((Row)o).getValue("AssignedDateTime"));
		 					currentMonth = checkDate.getMonth() + 1;
		 				} catch (Exception ex) {}
		 				
		 				if (catData.kind != currentMonth) {
		 					if (catData.title.length() > 0) {
		 						catData.items = list;
		 						monthGroups.add(catData);
		 					}
		 					
		 					catData = new CategoryData();
		 					catData.kind = currentMonth;
		 					
		 					// Group titles show the abbreviated month and two-digit year in the
		 					// device locale.
		 					catData.title = new SimpleDateFormat("MMM yy", Locale.getDefault()).format(checkDate);
		 					list = new ArrayList();
		 				}
		 				
		 				// Copies the Row columns into ReportEntry fields for ReportListAdapter2;
		 				// StaffGuid becomes userGuid.
		 				ReportEntry item = new ReportEntry();
		 				item.id = ((Row)o).getValue("SetGuid");
		 				item.typeCode = ((Row)o).getValue("ActivityStatusId");
		 				item.modifiedDate = ((Row)o).getValue("AssignedDateTime");
		 				item.timestamp = ((Row)o).getValue("SignoffDate");
		 				item.title = ((Row)o).getValue("Heading");
		 				item.priority = ((Row)o).getValue("Rec_Status");
		 				item.userGuid = ((Row)o).getValue("StaffGuid");
		 				
		 				list.add(item);
		 			}
		 			
		 			// Stores the last group, which the month change test inside the loop never
		 			// reaches.
		 			catData.items = list;
		 			monthGroups.add(catData);
		 		}	 		
		 	} catch (Exception ex) {
		 		Log.v("ZalvevelSQM", "LoadActivities() - " + ex.getMessage());
		 	}
		}
		
		// A new report is allowed only while no listed set has ActivityStatusId "2". The break
		// leaves only the inner loop, but allowNew is already false by then.
		if (GlobalDataStore.formKind == 105) {
			Boolean allowNew = true;
			
			if (isGrouped && monthGroups != null) { 
				for (CategoryData cat : (ArrayList<CategoryData>) monthGroups) {
					for (ReportEntry item : (ArrayList<ReportEntry>) cat.items) {

						if (item.typeCode.equalsIgnoreCase("2")) {
							allowNew = false;
							break;
						}
					}
				}
			} else {
				if (activityList.isEmpty() == false) {
					for (Object o : activityList) {
						if (((Row) o).getValue("ActivityStatusId").equalsIgnoreCase("2")) {
							allowNew = false;
							break;
						}
					}
				}
			}
			
			if (allowNew) {
				actionButton.setEnabled(true);
			} else {
				actionButton.setEnabled(false);
			}
		}
	}

	/**
	 * Result 999 is passed up and the screen closes. Results 13 and 14 reload the list, except
	 * that 14 in grid mode closes the screen with 13. After a reload, an existing adapter is
	 * refreshed; if none exists and the list has rows, one is created with the same choice as
	 * onCreate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Registers this screen again as the current one, because the child activity that just
		// returned may have replaced it.
		GlobalDataStore.currentActivity2 = this;
		
		if (resultCode == 999)  {
			activity.setResult(999);
			activity.finish();
		} else if (resultCode == 13 || resultCode == 14) {
			if (resultCode == 14 && GlobalDataStore.formKind == 101) {
				activity.setResult(13);
				activity.finish();
				
				return;
			}
			
			loadActivities();
			resultReceived = true;
					
			if (activityAdapter != null) {
				activityAdapter.items = activityList;
				activityAdapter.notifyDataSetChanged();
			} else if (flavourAdapter != null) {
				flavourAdapter.items = activityList;
				flavourAdapter.notifyDataSetChanged();
			} else if (groupedAdapter != null && isGrouped) {
				groupedAdapter.items =  monthGroups;
				groupedAdapter.notifyDataSetChanged();
			} else if (activityList != null && activityList.isEmpty() == false) {
				if (GlobalDataStore.formKind == 101) {
					flavourAdapter = new AssignedItemAdapter(activity, activityList);
					listView.setAdapter(flavourAdapter);
				} else {
					if (isGrouped) {
						groupedAdapter = new ReportListAdapter2(activity, monthGroups);		
						groupedListView.setAdapter(groupedAdapter);
						
						// Opens the first group, which holds the newest month because rows are
						// sorted newest first.
						groupedListView.expandGroup(0);
						
						listView.setVisibility(View.GONE);
						groupedListView.setVisibility(View.VISIBLE);
					} else {					
						activityAdapter = new ActivityListAdapter(activity, activityList);		
						listView.setAdapter(activityAdapter);
						groupedListView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
			} 
		} 
	}
	
	/**
	 * Inflates the layout and picks the views for grid or list mode. It then wires the add button,
	 * loads the current week or list, and binds an adapter only when rows exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.acty_chkstaff);
        activity = this;
        
        // Created here so that loadQuestionGrid can fill it before it is attached as a footer.
        totalsLayout = new LinearLayout(activity);
        isGrouped = false;
        
        actionButton = (Button)findViewById(R.id.submit_report_button);        
        
        if (GlobalDataStore.formKind == 100 ) {
        	actionButton.setVisibility(View.GONE);
        }
        
        // Grid mode hides the title bar, shows the horizontal scroll header and uses
        // flavourListView, and never looks up the expandable list.
        if (GlobalDataStore.formKind == 101) {
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.titleLayout);
			HorizontalScrollView sv = (HorizontalScrollView)findViewById(R.id.hLayout);
			
			rl.setVisibility(View.GONE);
			sv.setVisibility(View.VISIBLE);
			
			headerLayout = (LinearLayout)findViewById(R.id.headerLayout);
						
			listView = (ListView)findViewById(R.id.flavourListView);
			
			actionButton.setText(R.string.add_new_menu);
		} else {       
	        headerLayout = (LinearLayout)findViewById(R.id.lytTitle);	        
	        listView = (ListView)findViewById(R.id.lstAProducts);
	        groupedListView = (ExpandableListView)findViewById(R.id.expandableListView);
		}
        
        // Later checks override this title; for kind 100 the loadActivities call below replaces it
        // with the week title.
        setTitle("Form: " + GlobalDataStore.formTitle);
        
        if (GlobalDataStore.folderViewType == 3) {
        	setTitle("Event: " + GlobalDataStore.formTitle);
        }
        
        if (GlobalDataStore.folderViewType == 4) {
        	setTitle("Transport form: " + GlobalDataStore.formTitle);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {

            // Prepares global state for a brand-new record. The same new guid becomes
            // currentRecordGuid and pendingSetGuid, and all targets use request code 1111; kinds
            // 115 and 120 both open the event form.
            public void onClick(View arg0) {  
				GlobalDataStore.currentRecordGuid = UUID.randomUUID().toString();
				GlobalDataStore.pendingSetGuid = GlobalDataStore.currentRecordGuid;
				GlobalDataStore.lastModifiedDate = "";
			
				GlobalDataStore.activityReady = false;
				GlobalDataStore.activityStatusId = 1;
				GlobalDataStore.navigationIndex = 0;
				
				CyKitMonitor.assignedDateTime = DateUtils.getNowIso();
				
				switch (GlobalDataStore.formKind) {
					case 105:
						activity.startActivityForResult(new Intent(activity, CyKitListFlavours.class), 1111);
						break;
					case 115:
						activity.startActivityForResult(new Intent(activity, CyKitEventForm.class), 1111);
						
						break;
					case 120:
						activity.startActivityForResult(new Intent(activity, CyKitEventForm.class), 1111);
						
						break;
					default:
						activity.startActivityForResult(new Intent(activity, CyKitMonitor.class), 1111);
						
						break;
				}				
            }
        });
        
        // Starts on the week containing today.
        isWeekView = true;	        
        weekEndingDate = DateUtils.getNowIso();
               
        loadActivities();
        
        // With an empty list, no adapter is created here; onActivityResult creates one after a
        // later reload.
        if (activityList != null && activityList.isEmpty() == false) {
        	if (GlobalDataStore.formKind == 101) {
        		flavourAdapter = new AssignedItemAdapter(activity, activityList);
        		listView.setAdapter(flavourAdapter);			        		
        		
        	} else {
        		if (isGrouped) {
					groupedAdapter = new ReportListAdapter2(activity, monthGroups);
	        		groupedListView.setAdapter(groupedAdapter);
	        		
	        		groupedListView.expandGroup(0);
	        		
	        		listView.setVisibility(View.GONE);
	        		groupedListView.setVisibility(View.VISIBLE);
        		} else {					
					activityAdapter = new ActivityListAdapter(activity, activityList);		
					listView.setAdapter(activityAdapter);
				}
        	}
        }

		// Registers this screen in GlobalDataStore once setup is done.
		GlobalDataStore.currentActivity2 = this;
	}
	
	/**
	 * Menu item 4 (sign off) exists only in grid mode, and item 5 (week toggle) only for staff
	 * reports; onOptionsItemSelected handles both ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (GlobalDataStore.formKind == 101) {
			menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_signoff_text).setIcon(R.drawable.tick);
		}
		
		if (GlobalDataStore.formKind == 100) {
			menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_next_week_text);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back sets the result before finishing: 999 when pendingCount is 999, otherwise 13 after a
	 * reload. In grid mode this is replaced by 15 for an empty list or 13 otherwise. The key event
	 * is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {			
			if (GlobalDataStore.pendingCount == 999)  {
				activity.setResult(999);
			} else {
				if (resultReceived) {
					activity.setResult(13);
				}
				
				if (GlobalDataStore.formKind == 101) {
					if (((activityList == null) || activityList.isEmpty())) {
						activity.setResult(15);
					} else {
						activity.setResult(13);
					}
				}
			}
			
			this.finish();
			
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Item 5 switches between this week and the week before it. Item 4 signs off the grid's open
	 * sets, through CySignoff when signoffOption is above 0, or else through a confirmation dialog
	 * that writes directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
	    switch (item.getItemId()) {	    
	    	case 5:
	    		if (isWeekView) {
	    			// Moving back takes the Monday minus seven days, which is the previous week;
	    			// the next press returns to today.
	    			weekEndingDate = DateUtils.addDaysFormatted(DateUtils.getMondayOf(weekEndingDate), -7);
	    			isWeekView = false;
	    		} else {
	    			weekEndingDate = DateUtils.getNowIso();
	    			isWeekView = true;
	    		}
	    		
	    		loadActivities();
	    		
                // Staff reports are never grouped, so a plain ActivityListAdapter is always
                // rebuilt here.
                if (activityList != null) {
	                activityAdapter = new ActivityListAdapter(activity, activityList);
	                listView.setAdapter(activityAdapter);
                }
	    		
	    		break;
	    		
	    	case 4: 	    	
	    		// Nothing to sign off; the menu press is consumed.
	    		if (activityList == null || activityList.isEmpty()) {
	    			return true;
	    		}
	    		
	    		if (GlobalDataStore.signoffOption > 0) {	    			
	    			GlobalDataStore.signoffInProgress = false;
    				Intent intent = new Intent(activity, CySignoff.class);
    		    	activity.startActivityForResult(intent, 4);
    				
	    		} else {    			
	    	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

	    	    	
	    	    	builder.setTitle(R.string.sign_off_title);
	    	    	builder.setMessage(R.string.all_reports_signoff);
	    	    	builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
	    	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	    	
	    	    	    	try {	    	    	    		
	    	    	    		GlobalDataStore.currentRecordGuid = UUID.randomUUID().toString();

	    	    	        	// The status comes from staffCategory: 1 to 3 give 3, 4 gives 5,
	    	    	        	// and any other gives 4. Kind 115 forces 4. None of these is 2, so
	    	    	        	// the UPDATE below never touches the summary row.
	    	    	        	int status = 3;
	    	    	        	
	    	    	        	if (GlobalDataStore.staffCategory == 1 || GlobalDataStore.staffCategory == 2 || GlobalDataStore.staffCategory == 3) {
	    	    	        		status = 3;
	    	    	        	} else if (GlobalDataStore.staffCategory == 4) {
	    	    	        		status = 5;
	    	    	        	} else {
	    	    	        		status = 4;
	    	    	        	}
	    	    	        	
	    	    	        	if (GlobalDataStore.formKind == 115) {
	    	    	        		status = 4;
	    	    	        	}
	    	    	      
		    	    	    // Inserts a summary set headed 'Total'. The new guid serves as its
		    	    	    // SetGuid, Rec_Id and ClosedByGuid, the signer is the alternate user
		    	    	    // when pinChangeAllowed is set, and TotalValue comes from the grid
		    	    	    // totals pass.
		    	    	    String sql = "INSERT INTO Lnk_KitActivityStatus (SetGuid,Rec_Id,LocationGuid," + 
		    	    			"QuestionnaireGuid,ActivityStatusId,AssignedDateTime,StoreOnPdaUntilDateTime," +
		    	    			"UserGuid,DurationStartDate,UserFullName," +
		    	    			"HideClosedOnPDA,ModifiedOn,SignoffDate,DurationEndDate," +
		    	    			"Rec_Status,ClosedByGuid,Heading,SignOffByGuid,TotalValue) " +
		    	    			"VALUES ('" + GlobalDataStore.currentRecordGuid + 
		    	    			"','" + GlobalDataStore.currentRecordGuid + 
		    	    			"','" + GlobalDataStore.currentLocationGuid +     	                        
		    	    			"','" + GlobalDataStore.questionnaireGuid +
		    	    			"'," + status + ",'" + DateUtils.getNowIso() +      	                         
		    	    			"','" + DateUtils.nowPlusDays(GlobalDataStore.storeOnPdaDays) + 	      	                        
		    	    			"','" + (GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + 
		    	    			"','" + DateUtils.getNowIso() + 
		    	    			"','" + CommonUtils.escapeSql(GlobalDataStore.userFullName) +      	                        
		    	    			"','false', '" + DateUtils.getNowIso() + "','" + DateUtils.getNowIso() + "','" + 
		    	    			DateUtils.getNowIso() + "',3, '" + GlobalDataStore.currentRecordGuid + "', 'Total', '" +
		    	    			(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', '" +
		    	    			GlobalDataStore.totalValue + "' )";
		    	    	        	
			    		GlobalDataStore.database.executeNonQuery(sql); 

		    	    	// Closes every open set of this questionnaire (ActivityStatusId 2,
		    	    	// Rec_Status not 5) under the new summary guid. Rec_Status -1 becomes 4
		    	    	// and other values are kept; the location is not part of the match.
		    	    	sql = "UPDATE Lnk_KitActivityStatus SET ClosedByGuid = '" + GlobalDataStore.currentRecordGuid + "', " +
		    	    				"ActivityStatusId = " + status + " , " + 
		    	    				"Rec_Status = CASE Rec_status WHEN -1 THEN 4" + 
		    	    					" ELSE Rec_status END , " +
		    	    				"StoreOnPdaUntilDateTime = " + "'" + DateUtils.nowPlusDays(GlobalDataStore.storeOnPdaDays) + 
		    	    					"', HideClosedOnPDA = 'false' " +

		    	    				"WHERE Rec_Status <> 5 AND ActivityStatusId = 2 " +
		    	    				"AND QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'";
		    	    	
		    		    GlobalDataStore.database.executeNonQuery(sql);  
		    		    
	    	    	} catch (CypDatabase.DatabaseException e) {	    	    		
	    	    		Log.v("ZalvevelSQM", "Signoff Carpet - " + e.getMessage());
	    	    	}			
	    	    	
		    		activity.setResult(13);
		    		activity.finish();
	    	    }
	    	});
	    	    
	    	// Cancel only closes the dialog and changes nothing.
	    	builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {	    	    	
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    }
	        });
	
	    	builder.show();	
    	}
	}
	
		// Every item, handled or not, also goes to the base class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the toggle's label in step with isWeekView each time the menu opens; returning true
	 * lets the menu show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		if (GlobalDataStore.formKind == 100) {  // staff reports
			MenuItem item = menu.findItem(5);
			
			if (isWeekView) {
				item.setTitle(R.string.menu_next_week_text);
			} else {
				item.setTitle(R.string.menu_this_week_text);
			}
		}
		
		return true;
	}
}
