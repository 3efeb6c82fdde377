/*
 * Android screen that shows a kit questionnaire as two scroll-linked expandable lists, where each
 * question holds one choice per flavour row read from the local database. loadForm reads the
 * flavours, the question links, the groups and questions and any saved results. It then picks or
 * creates the active set guid that the save, score and signoff code all match against
 * choice.subtitle. saveInBackground writes the active flavour's answers on a worker thread and
 * hands pendingAction to resultHandler on the main thread, which may go on to attemptSignoff.
 * State is shared through the static fields here and through GlobalDataStore, so loadForm must run
 * before any save, score or signoff call.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.QuestionSection;
import app.list2.QuestionItem;
import app.list2.QuestionAdapter2;
import app.list2.ExpandableActionAdapter;
import app.list2.BaseActivity;

/**
 * Each QuestionItem in groups is a question whose choices list holds one QuestionItem per flavour
 * row, in flavour order. A choice stores the flavour guid in key, its set guid in subtitle and its
 * activity status in priority.
 */
public class CyKitListFlavours extends BaseActivity {

	/**
	 * Rows of the flavour query in loadForm. They are static, so they outlive this instance, and
	 * loadGroupsAndQuestions builds one choice per row from them.
	 */
	public static ArrayList<Row> flavourRows = null;
	/**
	 * Set to true by the Yes button of the save prompt and cleared only after a save completes, so
	 * a failed save leaves it true.
	 */
	public static Boolean savePending = false;
	/**
	 * Set guid of the flavour being edited, or empty when loadForm found no choice. computeScores,
	 * countCriticalQuestions and the signoff checks compare it with choice.subtitle.
	 */
	public static String activeSetGuid = "";
	public static String activeFlavourDesc = "";
	/**
	 * Copied from the active choice's index. After saveAnswers writes a status row it holds -1; a
	 * value of 0 makes the flavour signoff menu item ask before saving.
	 */
	public static int activeFlavourStatus = 0;
	private Activity activity;
	private TextView headerText;
	private ExpandableListView groupList;
	private ExpandableActionAdapter groupAdapter;
	private ExpandableListView questionList;
	private QuestionAdapter2 questionAdapter;
	/**
	 * QuestionSection objects, in group ZOrder, that have at least one question. Both list
	 * adapters are built over this same list.
	 */
	private ArrayList groups;
	private LinearLayout flavourContainer;
	/**
	 * Question-to-flavour link rows read by loadForm and searched by hasFlavourLink.
	 */
	private ArrayList flavourLinks;
	/**
	 * Lines for the incomplete-form dialog, rebuilt by every computeScores call. The first line is
	 * the form title and each later line is an indented section title.
	 */
	private ArrayList warnings;
	/**
	 * Action counts grouped by question and set. applySavedResults removes rows from this list as
	 * it matches them.
	 */
	private ArrayList actionCounts;
	/**
	 * The two driving flags stop the scroll listeners from pushing each other's list back and
	 * forth.
	 */
	private boolean groupListDriving = false;
	private boolean questionListDriving = false;
	private ProgressDialog progressDialog = null;
	/**
	 * True from the start of saveInBackground until resultHandler runs; onKeyDown will not finish
	 * the screen while it is set.
	 */
	private boolean saving = false;
	/**
	 * Chosen by the caller of saveInBackground and run by resultHandler after the save: Back,
	 * FORCE_EXIT_APP, SignoffFlavour, SignoffAll or Camera.
	 */
	private String pendingAction = "";
	/**
	 * Set once a save has run, so that leaving the screen reports result 13 to the caller.
	 */
	public Boolean dataChanged = false;
	private Boolean signoffForFlavour = false;
	private int totalScore = 0;
	private int totalWeight = 0;
	private int requiredCriticalCount = 0;
	private int answeredCriticalCount = 0;
	
	/**
	 * Receives the single empty message sent by the save thread. It runs on the main looper, so it
	 * can safely close the dialog, finish the screen or show signoff dialogs. Each pendingAction
	 * is a separate if test, but only one string can match.
	 */
	final Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			saving = false;
			// Result 999 tells the calling screen to close as well.
			if (pendingAction.equalsIgnoreCase("FORCE_EXIT_APP")){
				activity.setResult(999);
				activity.finish();
			}
			if (pendingAction.equalsIgnoreCase("Back")){
				// The Back action reports result 13 only when a save ran during this visit.
				if (dataChanged) setResult(13);
				GlobalDataStore.selectedQuestionGuid = "";
				activity.finish();
			}
			// Signoff is started only here, after the save thread has finished, so that the
			// warnings and counts were rebuilt by computeScores.
			if (pendingAction.equalsIgnoreCase("SignoffFlavour")) attemptSignoff(false);
			if (pendingAction.equalsIgnoreCase("SignoffAll")) attemptSignoff(true);
			// The photo step waits for the save thread. onActivityResult starts a save for request
			// code 7, and its LinkImages row is written here once that save ends.
			if (pendingAction.equalsIgnoreCase("Camera")){
				// The image is resized in place before it is linked; the file name is photoGuid
				// with a png extension under the images folder.
				GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
				try{
					String sql = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid)" +
			                   " VALUES('" +
			        		   sqlText(GlobalDataStore.currentRecordGuid) + "', '" +
			        		   sqlText(GlobalDataStore.currentLocationGuid) + "', '" +
			        		   sqlText(GlobalDataStore.selectedQuestionGuid) + "', '" +
			                   sqlText(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', '" +
			        		   sqlText(GlobalDataStore.photoGuid) + ".png', '" +
			                   sqlText(GlobalDataStore.photoGuid) + ".png', '" +
					           sqlText(GlobalDataStore.packageGuid) + "', '" +
			        		   "00000000-0000-0000-0000-000000000000', '" +
			        		   "00000000-0000-0000-0000-000000000000', " +
			        		   "0, '" +
			                   sqlText(GlobalDataStore.photoGuid) + "', '" +
			        		   "3', " +
			                   "1, '" +
			                   DateUtils.getNowIso() + "', '" +
			        		   DateUtils.getNowIso() + "', '" +
			                   sqlText(GlobalDataStore.photoGuid) + "')";
				    // PackageLocationGuid takes currentRecordGuid here, and the same photo guid is
				    // used for Data, MediaFileName, Rec_Id and ImageGuid. The all-zero guids fill
				    // the action and asset columns.
				    GlobalDataStore.database.executeNonQuery(sql);
				    // Flags the question's SurveyResults row as having an image. A Rec_Status of
				    // -1 becomes 4 and any other value stays the same, which is the pattern every
				    // status update in this class follows.
				    String sql2 = "UPDATE SurveyResults SET SpareString2 = '1', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE SurveyQuestionGuid = '" + sqlText(GlobalDataStore.selectedQuestionGuid) + "' AND PackageLocationGuid = '" + sqlText(GlobalDataStore.currentRecordGuid) + "'";
				    GlobalDataStore.database.executeNonQuery(sql2);
				    GlobalDataStore.isConfigLoaded = true;
				    // Redraws the question list so the new image state shows.
				    questionAdapter.notifyDataSetChanged();
				}
				catch(DatabaseException e){

				}
			}
		}
	};
	
	/**
	 * Rebuilds totalScore, totalWeight, answeredCriticalCount and warnings from the choices of the
	 * active set only. For each question, only the first choice whose subtitle matches
	 * activeSetGuid (ignoring case) is used. requiredCriticalCount is left alone and is set by
	 * countCriticalQuestions.
	 */
	private void computeScores(){
		totalScore = 0;
		totalWeight = 0;
		answeredCriticalCount = 0;
		warnings = new ArrayList();
		boolean headerAdded = false;
		// Per-section tallies, reset at the start of each section and compared after it to decide
		// whether the section gets a warning.
		int sectionAnswerCount = 0;
		int questionCount = 0;
        QuestionSection quest;
        QuestionItem item;
        QuestionItem choice;
        for (Object itemData : groups){
        	quest = (QuestionSection) itemData;
        	sectionAnswerCount = 0;
        	questionCount = 0;
        	for (Object itemData2 : quest.items){
	            item = (QuestionItem) itemData2;
	            for (Object itemData3 : item.choices){
	            	choice = (QuestionItem) itemData3;
                    // Questions with no choice in the active set add nothing to questionCount, so
                    // they never make a section incomplete.
                    if (activeSetGuid.equalsIgnoreCase(choice.subtitle)){
			            if (item.type == 3 ||
			            	item.type == 4 ||
			            	item.type == 7 ||
			            	item.type == 51){
			            	// Only the scored types 3, 4, 7 and 51 reach this test. An answer of
			            	// "-1" or "" adds neither weight nor score.
			            	if (!choice.answer.equalsIgnoreCase("-1") && !choice.answer.equalsIgnoreCase("")){
				            	// Weight uses category, which holds the question's Weighting. For
				            	// example, a type 4 question with Weighting 5, CalculateScore 1
				            	// and answer "2" adds 5 to totalWeight and 2 × 5 × 1 = 10 to
				            	// totalScore.
				            	totalWeight += item.category;
				            	int answer = 0;
				            	try {
				            		// A non-numeric answer leaves answer at 0, so it still adds
				            		// its weight but no score.
				            		answer = Integer.parseInt(choice.answer);
				            	} catch (NumberFormatException nfe) { }
		                		switch (item.type){
			            		case 3:
		                			// Types 3 and 7 multiply only by version, so answer 2 with
		                			// CalculateScore 3 adds 6. Types 4 and 51 also multiply by the
		                			// weighting.
		                			totalScore += answer * item.version;
			            			break;
			                		case 4:
			                			totalScore += answer * item.category * item.version;
			                			break;
			                		case 7:
			                			totalScore += answer * item.version;
			                			break;
			                		case 51:
			                			totalScore += answer * item.category * item.version;
			                			break;
		                		}
			            	}
			            }
			            // type 50 is a heading and does not count as a question
			            if (item.type != 50) questionCount++;
		            	// Any non-empty answer counts, "-1" included. It is counted for the
		            	// section tally and, when Criticality is 2, 3 or 4, for the critical tally
		            	// that signoff compares with requiredCriticalCount.
		            	if (choice.answer.length() > 0){
			            	sectionAnswerCount++;
		            		if (item.responseType == 2
		            			|| item.responseType == 3
		            			|| item.responseType == 4){
		    	        		answeredCriticalCount++;
		    	        	}		
		            	}
		            	// Stops after the active set's choice, so each question counts at most
		            	// once.
		            	break;
                    }
	            }
        	}
        	// Only sections whose ValidationTypeId is 1 are checked. For example, 4 counted
        	// questions with 3 answers adds the form title line the first time, then the indented
        	// section title.
        	if (quest.viewType == 1 && sectionAnswerCount != questionCount){
            	if (!headerAdded){
            		warnings.add(GlobalDataStore.formTitle + ":");
            	    headerAdded = true;
            	}
            	warnings.add("  " + quest.title);
            }
        }
	}
	
    /**
     * Escapes any value for a quoted SQL literal. A null value stays null, and string
     * concatenation then writes it as the text null inside the quotes.
     */
    private static String sqlText(Object value){
    	return value == null ? null : CommonUtils.escapeSql(value.toString());
    }

    /**
     * Marks every choice of the given set that has no status row as having one.
     */
    private void markStatusRowSaved(String setGuid){
    	for (Object itemData : groups){
    		for (Object itemData2 : ((QuestionSection) itemData).items){
    			for (Object itemData3 : ((QuestionItem) itemData2).choices){
    				QuestionItem c = (QuestionItem) itemData3;
    				// The index 0 to -1 change is the same one saveAnswers makes to the choice
    				// that triggered the insert. It is applied to every choice of the same set in
    				// all groups, so later saves do not insert that status row again. A null
    				// setGuid changes nothing.
    				if (c.index == 0 && setGuid != null && setGuid.equalsIgnoreCase(c.subtitle)) c.index = -1;
    			}
    		}
    	}
    }

    /**
     * Linear search of flavourLinks that compares both guids without regard to case. It returns
     * false when the list is empty or no row matches.
     */
    private Boolean hasFlavourLink(String questionGuid, String flavourGuid){
		Boolean found = false;
		if (!flavourLinks.isEmpty()){
			for (Object itemData : flavourLinks){
				Row row = (Row) itemData;
				if (row.getValue("QuestionGuid").equalsIgnoreCase(questionGuid) &&
				    row.getValue("FlavourGuid").equalsIgnoreCase(flavourGuid)){
					found = true;
					break;
				}
			}
		}
    	return found;
    }
    
    /** Question/group data and flavours have been loaded - apply any previously saved result into QuestionItems **/
    private void applySavedResults(){
        ArrayList savedRows;
        // Each flavour row that already has a set guid has its saved KitResults rows loaded and
        // copied onto that flavour's choice of the matching question. Flavours without a set guid
        // are skipped.
        for (Object itemData : flavourRows){
            Row row = (Row) itemData;
    		String flavourGuid = row.getValue("FlavourGuid");
    		String setGuid = row.getValue("SetGuid");
    		if (setGuid != null && setGuid.length() > 0){
	    		String flavoursQuery = "SELECT KitResults.QuestionGuid, KitResults.Notes, KitResults.ItemData AS ItemData, KitResults.ImagePresent, KitResults.Rec_Id , KitResults.CalculateScore, KitResults.Rec_Status, KitResults.ModifiedDateTime" +
						" FROM KitResults" +
						" WHERE SetGuid = '" + sqlText(setGuid) + "'";
				savedRows = GlobalDataStore.database.executeQuery(flavoursQuery);
				if (!savedRows.isEmpty()){
			        QuestionSection quest;
			        QuestionItem item;
			        QuestionItem choice;
			        Row savedRow;
					for (Object itemData2 : savedRows){
						savedRow = (Row) itemData2;
				        for (Object itemData3 : groups){
				        	quest = (QuestionSection) itemData3;
				        	for (Object itemData4 : quest.items){
					            item = (QuestionItem) itemData4;
					            // Each saved row is matched to the first question with the same
					            // guid (ignoring case) across all groups. The loop then breaks, so
					            // a question guid that appears twice only fills the first.
					            if (item.questionGuid.equalsIgnoreCase(savedRow.getValue("QuestionGuid"))){
					            	for (Object itemData5 : item.choices){
					            		choice = (QuestionItem) itemData5;
					            		if (choice.key.equalsIgnoreCase(flavourGuid)){
					            			// index 1 marks that the flavour's status row exists.
					            			// activeFlavourStatus is set again in loadForm
					            			// whenever a choice is picked as active.
					            			choice.index = 1;
							            	activeFlavourStatus = -1;
							            	String val = savedRow.getValue("ItemData");
							            	if (val != null){
							            		choice.answer = val;
							            		// A flags value of -1 marks the answer as loaded.
							            		// saveAnswers runs its Rec_Id update only when flags
							            		// is above -1, so an unchanged loaded answer is not
							            		// written back.
							            		choice.flags = -1;
							            		// code keeps the result row's Rec_Id, and sequence
							            		// keeps its Rec_Status. A sequence of 3 or 4 makes
							            		// saveAnswers update that row by Rec_Id, and a
							            		// non-numeric status leaves sequence unchanged.
							            		choice.code = savedRow.getValue("Rec_Id");
							            		try{
							            			choice.sequence = Integer.parseInt(savedRow.getValue("Rec_Status"));
							            		}
							            		catch(Exception ex){

							            		}
							            		if (savedRow.getValue("ModifiedDateTime") != null) choice.timestamp = savedRow.getValue("ModifiedDateTime");
							            		// For choice types 11 and 6, pendingComment holds
							            		// the stored file name, and pendingValue the full
							            		// path under the Docs images folder. saveAnswers
							            		// reads that file when it saves.
							            		if (choice.type == 11 || choice.type == 6){
								            		if (choice.type == 6) choice.hint = "saman.png";
								            		choice.pendingComment = savedRow.getValue("NewFileName");
								            		//get image from DOC 
							       				    if (choice.pendingComment != null && choice.pendingComment.length() > 0) choice.pendingValue = (GlobalDataStore.storagePath + "/ZalvevelImages/Docs/" + choice.pendingComment);
							            		}
							            	}
							            	else{
							            		// Only for packageTypeId 8 does a result row with
							            		// null ItemData reset flags and sequence to 0.
							            		if (GlobalDataStore.packageTypeId == 8){
								            		choice.flags = 0;
								            		choice.sequence = 0;
								            	}
							            	}
							            	val = savedRow.getValue("Notes");
							            	if (val != null) choice.comment = val;
							            	val = savedRow.getValue("ImagePresent");
							            	if (val != null){
							            		try{
							            			if (Integer.parseInt(val) > 0) choice.required = true;
							            		}
							            		catch(Exception ex){

							            		}							            		
							            	}
							    	        if (!actionCounts.isEmpty()){
							    	        	// only the first action row of this question is checked; a matching one is used up
							    	        	Row matchedRow = null;
								    	    	for (Object itemData6 :actionCounts){
								    	    		Row actionRow = (Row) itemData6;
								    	    		if (actionRow.getValue("QuestionGuid").equalsIgnoreCase(item.questionGuid)){
									    	    		if (actionRow.getValue("SetGuid").equalsIgnoreCase(setGuid)){
									    	    			choice.locked = true;
									    	    			matchedRow = actionRow;
									    	        	}
									    	    		break;
								    	    		}
								    	    	}
								    	    	// Removing the used row means that when the next
								    	    	// flavour's saved row for the same question is
								    	    	// handled, the loop meets that question's next
								    	    	// action row first.
								    	    	if (matchedRow != null) actionCounts.remove(matchedRow);
							    	        }
							            	val = savedRow.getValue("AtRiskFailed");
							            	if (val != null){
							            		try{
							            			if (Integer.parseInt(val) > 0) choice.changed = true;
							            		}
							            		catch(Exception ex){

							            		}							            		
							            	}
							            	val = savedRow.getValue("MaxVal");
							    			if (val != null){
							    				try{
							    					// The upper limit goes in latitude and the lower
							    					// limit in longitude. Either one parsing turns on
							    					// checkLimits.
							    					choice.latitude = Double.parseDouble(val);
							            			choice.checkLimits = true;
							    				}
							    				catch(Exception ex){

							    				}
							    			}
							    			val = savedRow.getValue("MinVal");
							    			if (val != null){
							    				try{
							    					choice.longitude = Double.parseDouble(val);
							            			choice.checkLimits = true;
							    				}
							    				catch(Exception ex){

							    				}
							    			}
							    			// version is the score multiplier used by
							    			// computeScores and defaults to 1 when CalculateScore
							    			// is null or not a number.
							    			choice.version = 1;
							    			if (savedRow.getValue("CalculateScore") != null){
							    				try{
							    					choice.version = Integer.parseInt(savedRow.getValue("CalculateScore"));
							    				}
							    				catch(Exception ex){

							    				}
							    			}
							    			if (savedRow.getValue("TimerCount") != null){
							    				try{
							    					choice.depth = Integer.parseInt(savedRow.getValue("TimerCount"));
							    				}
							    				catch(Exception ex){

							    				}
							    			}
							    			else{
							    				// When there is no TimerCount, a type 12 choice
							    				// still gets a depth of 1.
							    				if (choice.type == 12) choice.depth = 1;
							    			}
							            	val = savedRow.getValue("YesPhrase");
							            	if (val != null) choice.defaultValue = val;
					            			// The first choice whose key equals this flavour guid
					            			// takes the values, then the search moves to the next
					            			// saved row.
					            			break;
					            		}
					            	}
					            	break;
					            }
				        	}
				        }
					}
				}
    		}
        }
    }

	/**
	 * Rebuilds the whole screen from the database. If there are no flavour rows for the
	 * questionnaire it returns early, leaving the header views, lists and adapters as they were.
	 */
	private void loadForm(){
		// The left join keeps flavours that have no status row for currentRecordGuid; their
		// SetGuid and ActivityStatusId come back null, which later marks them as unused.
		String query = "SELECT KF.FlavourGuid, KF.Description, KF.ZOrder, L.SetGuid, L.ActivityStatusId FROM KitQuestionnaireFlavours KF LEFT OUTER JOIN Lnk_KitActivityStatus L ON KF.FlavourGuid = L.FlavourGuid AND L.ClosedByGuid = '" + sqlText(GlobalDataStore.currentRecordGuid) + "' WHERE KF.QuestionnaireGuid = '" + sqlText(GlobalDataStore.questionnaireGuid) + "' ORDER BY KF.ZOrder";
		flavourRows = GlobalDataStore.database.executeQuery(query);
		if (flavourRows.isEmpty()){
			return;
		}
		Row row;
		// One header view per flavour, in ZOrder. This is the same order in which
		// loadGroupsAndQuestions adds choices to each question.
		this.flavourContainer.removeAllViews();
		for (Object itemData : flavourRows){
			row = (Row) itemData;
			TextView headerView = GlobalDataStore.createHeaderTextView(row.getValue("Description"), 0);
			this.flavourContainer.addView(headerView);
		}
		//Set up links
		String flavoursQuery = "SELECT QuestionGuid, FlavourGuid" +
				" FROM lnk_KitQuestionFlavours" +
				" WHERE QuestionnaireGuid = '" + sqlText(GlobalDataStore.questionnaireGuid) + "'" +
				" ORDER BY QuestionGuid";
		flavourLinks = GlobalDataStore.database.executeQuery(flavoursQuery);
        // The order matters: questions need flavourRows and flavourLinks to build their choices,
        // and saved results need the questions to exist.
        loadGroupsAndQuestions();
        applySavedResults();
        //use the first flavour with status 2 and a set guid, else give a new set guid to the first unused flavour
        String setGuid = UUID.randomUUID().toString();
        // found stays true while the search goes on and becomes false when a choice with a set
        // guid and status 2 is met, which ends all three loops.
        boolean found = true;
        String tempFlavourGuid = "";
        activeSetGuid = "";
        QuestionSection quest;
        QuestionItem item;
        for (Object itemData : groups){
        	if (!found) break;
        	quest = (QuestionSection) itemData;
        	for (Object itemData2 : quest.items){
        		if (!found) break;
	            item = (QuestionItem) itemData2;
	            for (Object itemData3 : item.choices){
	            	QuestionItem f = (QuestionItem) itemData3;
	            	// The first choice in group and question order with a set guid and status 2
	            	// becomes active. Its set guid is copied to GlobalDataStore.currentSetGuid for
	            	// other screens.
	            	if (f.subtitle != null && f.subtitle.length() > 0 && f.priority == 2){
	            		//found a previously used active flavour - display its data
	            		found = false;
	            		GlobalDataStore.currentSetGuid = f.subtitle;
	            		activeSetGuid = f.subtitle;
						activeFlavourDesc = f.label;
						activeFlavourStatus = f.index;
						break;
	            	}
	            	else{
	            		// If no active choice has been met yet, the first choice with no set guid
	            		// takes the new random guid and status 2. tempFlavourGuid remembers its
	            		// flavour, so the same flavour's choice in every later question gets the
	            		// same guid.
	            		if (tempFlavourGuid.length() == 0){
	            			if (f.subtitle == null || f.subtitle.length() == 0){
			            		f.priority = 2;
	            				f.subtitle = setGuid;
	            				tempFlavourGuid = f.key;
			            		activeSetGuid = setGuid;
			            		GlobalDataStore.currentSetGuid = setGuid;
			    				activeFlavourDesc = f.label;
			    				activeFlavourStatus = f.index;
	            			}
	            		}
	            		else{
	            			// For example, with flavours A (no status row) and B, A's choice in
	            			// every question gets the new guid and status 2. B's choices are left
	            			// alone.
	            			if (tempFlavourGuid.equalsIgnoreCase(f.key)){
			            		f.priority = 2;
	            				f.subtitle = setGuid;
			            	}
	            		}
		            }
	            }
	        }
        }
        
        // Must follow the active set choice, because the count is taken against activeSetGuid.
        countCriticalQuestions();
        
        // New adapters are built on every load, both over the same groups list, so the two lists
        // show the same group rows side by side.
        groupAdapter = new ExpandableActionAdapter(this, groups);
        this.groupList.setAdapter(groupAdapter);
        questionAdapter = new QuestionAdapter2(this, groups);
        this.questionList.setAdapter(questionAdapter);
        questionList.setLongClickable(true);
        int count = groupAdapter.getGroupCount();
        // Every group is expanded in both lists so their rows line up for the scroll linking set
        // up in onCreate.
        for (int position = 0; position < count; position++) {
        	groupList.expandGroup(position);
    		questionList.expandGroup(position);
        }
 	}
		
	/**
	 * Builds groups from scratch: one QuestionSection per group row, each holding its questions in
	 * ZOrder. Every question gets one choice per flavour row. actionCounts is reloaded here as
	 * well, before applySavedResults uses it.
	 */
	private void loadGroupsAndQuestions(){
        groups = new ArrayList();
		String query = "SELECT GroupGuid, ShortDescription, ZOrder, ValidationTypeId ,Rec_Status" +
				" FROM KitQuestionGroups" +
				" WHERE QuestionnaireGuid = '" + sqlText(GlobalDataStore.questionnaireGuid) + "'" +
				" ORDER BY ZOrder";
		ArrayList rows = GlobalDataStore.database.executeQuery(query);
		// Counts actions per question and set at the current location, leaving out rows with
		// Rec_Status 5. Rows are sorted by question so applySavedResults can take them in turn.
		query = " SELECT COUNT(CreatedDate) AS ActionCount, QuestionGuid, SetGuid  FROM Actions  WHERE (QuestionGuid IS NOT NULL) AND  (Actions.LocationGuid = '" + sqlText(GlobalDataStore.currentLocationGuid) + "')  AND (Actions.Rec_Status <> '5')  GROUP BY QuestionGuid, SetGuid  ORDER BY QuestionGuid ";
		actionCounts = GlobalDataStore.database.executeQuery(query);
        QuestionSection quest;
        if (!rows.isEmpty()){
            QuestionItem item;
            Row row;
            QuestionItem choice;
            int qType;
        	String qViewType;
	        for (Object itemData : rows){
	        	row = (Row) itemData;
	        	quest = new QuestionSection();
	            quest.guid = row.getValue("GroupGuid");
				quest.title = row.getValue("ShortDescription");
				qViewType = row.getValue("ValidationTypeId");
				// A blank ValidationTypeId is read as 2. Only sections with view type 1 are
				// checked for missing answers in computeScores.
				if (qViewType == null || qViewType.length() == 0){
					qViewType = "2";
				}
				try{
					String zOrder = row.getValue("ZOrder");
					if (zOrder == null || zOrder.length() == 0){
						zOrder = "0";
					}
	                // Both values are parsed in one try. A bad ZOrder therefore also leaves
	                // viewType unset.
	                quest.rank = Integer.parseInt(zOrder);
	                quest.viewType = Integer.parseInt(qViewType);
				}
				catch(Exception e){

				}
	            query = "SELECT KitQuestions.QuestionGuid AS SurveyQuestionGuid, LongQuestion, KitQuestions.AutoAction, KitQuestions.QuestionTypeId, Attributes, KitResults.Notes, " +
	                    "KitResults.ItemData AS ItemData, KitQuestions.Weighting, KitQuestions.Criticality, " +
	                    "KitResults.ImagePresent, KitResults.Rec_Id, '' AS AtRiskFailed, KitResults.CalculateScore, KitResults.Rec_Status, KitResults.ModifiedDateTime, KitQuestions.SpareInt1 AS TimerCount, " +
	                    "KitQuestions.Note AS Criteria, KitQuestions.ZOrder AS QuestionZOrder, KitQuestions.MinVal, KitQuestions.MaxVal, KitQuestions.YesPhrase, KitQuestions.SpareString2 AS FileName, '' AS File, '' AS Doc, KitResults.SpareBinary1 AS NewFileName FROM KitQuestions" +
	                    " LEFT OUTER JOIN KitResults ON KitResults.QuestionGuid = KitQuestions.QuestionGuid AND KitResults.QuestionGroupGuid = '" + sqlText(quest.guid) + "' AND KitResults.SetGuid = '" + sqlText(GlobalDataStore.currentRecordGuid) + "' AND KitResults.Rec_Status <> 5" +
				        " WHERE KitQuestions.GroupGuid = '" + sqlText(quest.guid) + "'" +
				        " ORDER BY KitQuestions.ZOrder";
	            rows = GlobalDataStore.database.executeQuery(query);
	            if (!rows.isEmpty()){
	            	String mainQInternal = "";
	            	String subQInternal = "";
					for (Object itemData2 : rows){
						row = (Row) itemData2;
			            // QuestionTypeId is parsed without a try, so a non-numeric value stops the
			            // load with an exception.
			            qType = Integer.parseInt(row.getValue("QuestionTypeId"));
			            // headings (50) and sub questions (51) are remembered for the questions that follow
			            switch (qType) {
						case 50:
							mainQInternal = row.getValue("SurveyQuestionGuid");
							subQInternal = "";
							break;
						case 51:
							subQInternal = row.getValue("SurveyQuestionGuid");
							break;
			            }
						item = new QuestionItem();
			            // Holds the latest heading guid and history the latest sub question guid.
			            // For example, with rows heading H, question Q1, sub question S and
			            // question Q2, Q1 gets H and "" and Q2 gets H and S. A new heading clears
			            // the sub question value.
			            item.extraOne = mainQInternal;			            
			            item.history = subQInternal;			            
				        item.questionGuid = row.getValue("SurveyQuestionGuid");
				        item.questionText = row.getValue("LongQuestion");
				        item.questionPrompt = row.getValue("LongQuestion");
						item.type = qType;
						item.value = row.getValue("Attributes");
						// category holds the question's weighting, which computeScores uses as the
						// weight.
						item.category = Integer.parseInt(row.getValue("Weighting"));
						try{
					        item.responseType = Integer.parseInt(row.getValue("Criticality"));
						}
						catch(Exception ex){

						}
						item.position = 0;
						try{
							item.position = Integer.parseInt(row.getValue("QuestionZOrder"));
						}
						catch(Exception ex){

						}
						item.remarks = row.getValue("Criteria");
						String val = row.getValue("Notes");
		            	if (val != null) item.comment = val;
		            	val = row.getValue("ImagePresent");
		            	if (val != null){
		            		try{
		            			if (Integer.parseInt(val) > 0) item.required = true;
		            		}
		            		catch(Exception ex){

		            		}
		            	}
		            	val = row.getValue("AtRiskFailed");
		            	if (val != null){
		            		try{
		            			if (Integer.parseInt(val) > 0) item.changed = true;
		            		}
		            		catch(Exception ex){

		            		}
		            	}
		            	val = row.getValue("MaxVal");
		    			if (val != null){
		    				try{
		    					item.latitude = Double.parseDouble(val);
		            			item.checkLimits = true;
		    				}
		    				catch(Exception ex){

		    				}
		    			}
		    			val = row.getValue("MinVal");
		    			if (val != null){
		    				try{
		    					item.longitude = Double.parseDouble(val);
		            			item.checkLimits = true;
		    				}
		    				catch(Exception ex){

		    				}
		    			}
						item.enabledFlag = false;
						val = row.getValue("AutoAction");
		    			if (val != null){
		    				try{
								// enabledFlag is true only for an AutoAction value of "true",
								// ignoring case, and is copied to every choice of the question.
								if (val.equalsIgnoreCase("true")) item.enabledFlag = true;
		    				}
		    				catch(Exception ex){

		    				}
		    			}
		    			item.version = 1;
		    			if (row.getValue("CalculateScore") != null){
		    				try{
		    					item.version = Integer.parseInt(row.getValue("CalculateScore"));
		    				}
		    				catch(Exception ex){

		    				}
		    			}
		    			if (row.getValue("TimerCount") != null){
		    				try{
		    					item.depth = Integer.parseInt(row.getValue("TimerCount"));
		    				}
		    				catch(Exception ex){

		    				}
		    			}
		    			else{
		    				if (qType == 12) item.depth = 1;
		    			}
		            	val = row.getValue("YesPhrase");
		            	if (val != null) item.defaultValue = val;
		    	        // A question is locked if any action row exists for it, whatever the set.
		    	        // applySavedResults locks single choices per set.
		    	        if (!actionCounts.isEmpty()){
			    	    	for (Object itemData3 :actionCounts){
			    	    		Row actionRow = (Row) itemData3;
			    	    		if (actionRow.getValue("QuestionGuid").equalsIgnoreCase(item.questionGuid)){
			    	    			item.locked = true;
			    	    			break;
			    	        	}
			    	    	}
		    	        }
					    // This loop reuses the row variable for flavour rows; the question row has
					    // already been fully read by this point.
					    for (Object itemData4 :flavourRows) {
							row = (Row) itemData4;
							choice = new QuestionItem();
							choice.key = row.getValue("FlavourGuid");
							choice.label = row.getValue("Description");
							choice.title = row.getValue("ZOrder");
							// SetGuid is null for a flavour with no status row; loadForm treats
							// such a choice as unused.
							choice.subtitle = row.getValue("SetGuid");
							choice.enabledFlag = item.enabledFlag;
							try{
								// index becomes 1 only when ActivityStatusId parses, meaning a
								// status row exists. Otherwise index keeps its initial value, and
								// saveAnswers inserts a status row when that value is 0.
								choice.priority = Integer.parseInt(row.getValue("ActivityStatusId"));
					            choice.index = 1;
							}
							catch(Exception ex){

							}
							choice.questionGuid = item.questionGuid;
							choice.value = item.value;
							choice.type = item.type;
							// checked records whether this question is linked to this flavour,
							// which is what countCriticalQuestions counts.
							choice.checked = hasFlavourLink(choice.questionGuid, choice.key);
							item.choices.add(choice);
					    }
						quest.items.add(item);
			        }
	            }
	            // Groups with no questions are dropped, so list positions count only the groups
	            // that are kept.
	            if (quest.items.size() > 0) groups.add(quest);
	        }
		}
	}
	
    /**
     * Writes the active flavour's answers inside one database transaction. Only sections whose
     * dirtyFlag is 1 are visited, and only choices with status 2 are written. Any
     * DatabaseException is rethrown after endTransaction, so the save thread reports the failure.
     */
    private void saveAnswers() throws DatabaseException {
		String nowIso8601 = DateUtils.getNowIso();
    	String newGuid;
    	String sql;
		String encodedImg = "";
    	try{
	    	GlobalDataStore.database.database.beginTransaction();
	    	// Once one status row has been inserted or updated, isNew skips the status step for
	    	// the remaining choices of this save.
	    	boolean isNew = false;
	    	for (Object itemData : groups){
	    		QuestionSection quest = (QuestionSection) itemData;
	    		if (quest.dirtyFlag != 1) continue;
	    		quest.dirtyFlag = 0;
	    	    for (Object itemData2 : quest.items){
	    		    QuestionItem item = (QuestionItem) itemData2;
	    		    for (Object itemData3 : item.choices){
	    		    	QuestionItem f = (QuestionItem) itemData3;
	    		    	if (f.priority != 2) continue;
	    		    	encodedImg = "";
	    		    	if (!isNew){
	    		    		//Ensure the flavour status row exists
		    		    	if (f.index == 0) {
		    		    		sql = "INSERT INTO Lnk_KitActivityStatus (SetGuid,Rec_Id,LocationGuid,QuestionnaireGuid,ActivityStatusId,AssignedDateTime,StoreOnPdaUntilDateTime,UserGuid,DurationStartDate,UserFullName,HideClosedOnPDA,ModifiedOn,Rec_Status,FlavourGuid, FlavourDesc, FlavourZOrder, ClosedByGuid ) VALUES ('" +
			    		    			    sqlText(f.subtitle) + "','" +
			    		    			    sqlText(f.subtitle) + "','" +
     		   								sqlText(GlobalDataStore.currentLocationGuid) + "','" +
 		    		    					sqlText(GlobalDataStore.questionnaireGuid) + "'," +
 		    		    					2 + ",'" +
			    		    			    DateUtils.getNowIso() + "','" +
			    	  		    			DateUtils.getNowPlusDays(GlobalDataStore.storeOnPdaDays) + "','" +
			    		    			    sqlText(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "','" +
			    		    			    DateUtils.getNowIso() + "','" +
			    		    			    CommonUtils.escapeSql(GlobalDataStore.userFullName) + "'," +
			    		    			    "'false', " +
			    		    			    "'" + DateUtils.getNowIso() + "'," +
			    		    				"3, '" +
			    		    				sqlText(f.key) + "','" +
		    		    					sqlText(f.label) + "','" +
			    		    				sqlText(f.title) + "', '" +
			    		    				sqlText(GlobalDataStore.currentRecordGuid) + "' )";
	    		    		GlobalDataStore.database.executeNonQuery(sql);
		    			    isNew = true;
		    			    Log.v("FormApp", "Save new SP flavour");
		    			    markStatusRowSaved(f.subtitle);
		    		    	f.index = -1;
	    	            	activeFlavourStatus = -1;
	    		    	}
	    		    	// An existing status row gets its status set from
	    		    	// GlobalDataStore.activityStatusId, an end date and the fixed heading.
	    		    	if (f.index == 1) {
		    				sql = "UPDATE Lnk_KitActivityStatus SET" +
		    						" ActivityStatusId = " + GlobalDataStore.activityStatusId + " , " +
		    						" DurationEndDate = '" + DateUtils.getNowIso() + "', " +
		    						" Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END , " +
		    						" TotalValue = '0', " +
		    						" TotalWeight = '0', " +
		    						" Heading = 'Saman' " +
		    						" WHERE (SetGuid = " + "'" + sqlText(f.subtitle) + "')";
				    		GlobalDataStore.database.executeNonQuery(sql);
				    		isNew = true;
				    		Log.v("FormApp", "Update SP flavour");
	    		    		f.index = -1;
	            			activeFlavourStatus = -1;
		    			}
	    		    	}
	    	    			       
	    		    	// sequence 3/4: a result row already exists and is updated by its Rec_Id
	    		    	if (f.sequence == 3 || f.sequence == 4) {
	    		    		sql = "UPDATE KitResults SET" +
	    		    			  " ItemData = '" + CommonUtils.escapeSql(f.answer) + "'," +
	    		    			  " Notes = '" + CommonUtils.escapeSql(f.comment) + "'," +
	    		    			  " ModifiedDateTime = '" + sqlText(f.timestamp) + "'," +
	    		    			  " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END," +
	    		    			  " CalculateScore = '" + f.version + "'," +
	    		    			  " QuestionTypeId = '" + f.type + "'," +
	    		    			  " QuestionNote = '" + CommonUtils.escapeSql(f.remarks) + "'," +
	    		    			  " QuestionZOrder = '" + f.position + "'," +
	    		    			  " QuestionGroupZOrder = '" + quest.rank + "'," +
	    		    			  " ImagePresent = '" + (f.required ? 1 : 0) + "'" +
	    		    			  " WHERE (Rec_Id = '" + sqlText(f.code) + "' )";
	    		    		if (f.type == 11 || f.type == 6){
	    		    			// With no file path, the file name and answer are cleared, so the
	    		    			// row is saved with empty ItemData.
	    		    			if (f.pendingValue.length() > 0){
	    		    				try {
	    		    					File file = new File(f.pendingValue);
	    		    					int size = (int) file.length();
	    		    					byte[] bytes = new byte[size];
	    		    					FileInputStream inf = new FileInputStream(file);
	    		    					inf.read(bytes);
	    		    					inf.close();
	    		    					encodedImg = Base64.encodeToString(bytes, Base64.DEFAULT);
	    		    				}
	    		    				catch(Exception ex){
	    		    				}
	    		    			}
	    		    			else{
	    		    				f.pendingComment = "";
	    		    				f.answer = "";
	    		    			}
	    		    			sql = "UPDATE KitResults SET" +
	    		    				  " ItemData = '" + CommonUtils.escapeSql(f.answer) + "'," +
	    		    				  " Notes = '" + CommonUtils.escapeSql(f.comment) + "'," +
	    		    				  " ModifiedDateTime = '" + sqlText(f.timestamp) + "'," +
	    		    				  " CalculateScore = '" + f.version + "'," +
	    		    				  " QuestionTypeId = '" + f.type + "'," +
	    		    				  " QuestionNote = '" + CommonUtils.escapeSql(f.remarks) + "'," +
	    		    				  " QuestionZOrder = '" + f.position + "'," +
	    		    				  " QuestionGroupZOrder = '" + quest.rank + "'," +
	    		    				  " ImagePresent = '" + (f.required ? 1 : 0) + "'," +
	    		    				  " SpareBinary1 = '" + sqlText(f.pendingComment) + "'," +
	    		    				  " Doc = '" + encodedImg + "'," +
	    		    				  " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
	    		    				  " WHERE (Rec_Id = '" + sqlText(f.code) + "' )";
	    		    		}
	    		    		// Loaded answers have flags -1, so they are written again only after
	    		    		// flags is raised above -1.
	    		    		if (f.flags > -1){
	    		    			GlobalDataStore.database.executeNonQuery(sql);
	    		    			Log.v("FormApp", "Save SP flavour answer");
	    		    		}
	    		    	}
	    		    	// flags 3: a new result row is inserted
	    		    	else if (f.flags == 3){
	    		    		// The new row's Rec_Id is a random guid. Setting sequence to 3 and
	    		    		// code to this guid makes the next save take the update-by-Rec_Id
	    		    		// branch.
	    		    		newGuid = UUID.randomUUID().toString();
	    		    		sql = "INSERT INTO KitResults (" +
	    		    			"Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, " +
	    		    			"QuestionGroupGuid, QuestionGroupDesc, QuestionGuid, QuestionDesc, " +
	    		    			"UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, " +
	    		    			"ImagePresent, Notes, ModifiedOn, QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Rec_Status)" +
	    		    			" VALUES('" +
	    		    			newGuid + "', '" +
	    		    			sqlText(f.subtitle) + "', '" +
	    		    			sqlText(GlobalDataStore.questionnaireGuid) + "', '" +
	    		    			sqlText(GlobalDataStore.currentLocationGuid) + "', '" +
	    		    			CommonUtils.escapeSql(GlobalDataStore.formTitle) + "', '" +
	    		    			sqlText(quest.guid) + "', '" +
	    		    			CommonUtils.escapeSql(quest.title) + "', '" +
	    		    			sqlText(f.questionGuid) + "', '" +
	    		    			CommonUtils.escapeSql(item.questionPrompt) + "', '" +
	    		    			sqlText(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', '" +
	    		    			CommonUtils.escapeSql(f.answer) + "', '" +
	    		    			sqlText(f.timestamp) + "', '" +
	    		    			sqlText(f.timestamp) + "', '" +
	    		    			DateUtils.getNowIso() + "', " +
	    		    			f.version + ", '" +
	    		    			(f.required ? 1 : 0) + "', '" +
	    		    			CommonUtils.escapeSql(f.comment) + "', '" +
	    		    			nowIso8601 + "', '" +
	    		    			f.type + "', '" +
	    		    			CommonUtils.escapeSql(f.remarks) + "', '" +
	    		    			f.position + "', '" +
	    		    			quest.rank + "', 3)";
	    		    		if (f.type == 11 || f.type == 6){
	    		    			if (f.pendingValue.length() > 0){
	    		    				try {
	    		    					File file = new File(f.pendingValue);
	    		    					int size = (int) file.length();
	    		    					byte[] bytes = new byte[size];
	    		    					FileInputStream inf = new FileInputStream(file);
	    		    					inf.read(bytes);
	    		    					inf.close();
	    		    					encodedImg = Base64.encodeToString(bytes, Base64.DEFAULT);
	    		    				}
	    		    				catch(Exception ex){
	    		    				}
	    		    			}
	    		    			else{
	    		    				f.pendingComment = "";
	    		    				f.answer = "";
	    		    			}
	    		    			sql = "INSERT INTO KitResults (" +
	    		    				"Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, " +
	    		    				"QuestionGroupGuid, QuestionGroupDesc, QuestionGuid, QuestionDesc, " +
	    		    				"UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, " +
	    		    				"ImagePresent, Notes, ModifiedOn, Rec_Status, SpareBinary1, QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Doc)" +
	    		    				" VALUES('" +
	    		    				newGuid + "', '" +
	    		    				sqlText(f.subtitle) + "', '" +
	    		    				sqlText(GlobalDataStore.questionnaireGuid) + "', '" +
	    		    				sqlText(GlobalDataStore.currentLocationGuid) + "', '" +
	    		    				CommonUtils.escapeSql(GlobalDataStore.formTitle) + "', '" +
	    		    				sqlText(quest.guid) + "', '" +
	    		    				CommonUtils.escapeSql(quest.title) + "', '" +
	    		    				sqlText(f.questionGuid) + "', '" +
	    		    				CommonUtils.escapeSql(item.questionPrompt) + "', '" +
	    		    				sqlText(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', '" +
	    		    				CommonUtils.escapeSql(f.answer) + "', '" +
	    		    				sqlText(f.timestamp) + "', '" +
	    		    				sqlText(f.timestamp) + "', '" +
	    		    				DateUtils.getNowIso() + "', " +
	    		    				f.version + ", '" +
	    		    				(f.required ? 1 : 0) + "', '" +
	    		    				CommonUtils.escapeSql(f.comment) + "', '" +
	    		    				nowIso8601 + "', 3, '" +
	    		    				sqlText(f.pendingComment) + "', '" +
	    		    				f.type + "', '" +
	    		    				CommonUtils.escapeSql(f.remarks) + "', '" +
	    		    				f.position + "', '" +
	    		    				quest.rank + "', '" +
	    		    				encodedImg + "')";
	    		    		}
	    		    		GlobalDataStore.database.executeNonQuery(sql);
	    		    		Log.v("FormApp", "Save SP flavour answer1");
	    		    		f.sequence = 3;
	    		    		f.code = newGuid;
	    		    	}
	    		    	// flags 4: the result row of this set and question is updated
	    		    	else if (f.flags == 4){
	    		    		sql = "UPDATE KitResults SET" +
	    		    			  " ItemData = '" + CommonUtils.escapeSql(f.answer) + "'," +
	    		    			  " Notes = '" + CommonUtils.escapeSql(f.comment) + "'," +
	    		    			  " ModifiedDateTime = '" + sqlText(f.timestamp) + "'," +
	    		    			  " CalculateScore = '" + f.version + "'," +
	    		    			  " QuestionTypeId = '" + f.type + "'," +
	    		    			  " QuestionNote = '" + CommonUtils.escapeSql(f.remarks) + "'," +
	    		    			  " QuestionZOrder = '" + f.position + "'," +
	    		    			  " QuestionGroupZOrder = '" + quest.rank + "'," +
	    		    			  " ImagePresent = '" + (f.required ? 1 : 0) + "'," +
	    		    			  " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
	    		    			  " WHERE (SetGuid = '" + sqlText(f.subtitle) + "'" +
	    		    			  " AND QuestionnaireGuid = '" + sqlText(GlobalDataStore.questionnaireGuid) + "'" +
	    		    			  " AND QuestionGuid = '" + sqlText(f.questionGuid) + "'" +
	    		    			  " AND QuestionGroupGuid = '" + sqlText(quest.guid) + "' )";
	    		    		if (f.type == 11){
	    		    			if (f.pendingValue.length() > 0){
	    		    				try {
	    		    					File file = new File(f.pendingValue);
	    		    					int size = (int) file.length();
	    		    					byte[] bytes = new byte[size];
	    		    					FileInputStream inf = new FileInputStream(file);
	    		    					inf.read(bytes);
	    		    					inf.close();
	    		    					encodedImg = Base64.encodeToString(bytes, Base64.DEFAULT);
	    		    				}
	    		    				catch(Exception ex){
	    		    				}
	    		    			}
	    		    			else{
	    		    				f.pendingComment = "";
	    		    				f.answer = "";
	    		    			}
	    		    			sql = "UPDATE KitResults SET" +
	    		    				  " ItemData = '" + CommonUtils.escapeSql(f.answer) + "'," +
	    		    				  " Notes = '" + CommonUtils.escapeSql(f.comment) + "'," +
	    		    				  " ModifiedDateTime = '" + sqlText(f.timestamp) + "'," +
	    		    				  " CalculateScore = '" + f.version + "'," +
	    		    				  " QuestionTypeId = '" + f.type + "'," +
	    		    				  " QuestionNote = '" + CommonUtils.escapeSql(f.remarks) + "'," +
	    		    				  " QuestionZOrder = '" + f.position + "'," +
	    		    				  " QuestionGroupZOrder = '" + quest.rank + "'," +
	    		    				  " ImagePresent = '" + (f.required ? 1 : 0) + "'," +
	    		    				  " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END," +
	    		    				  " SpareBinary1 = '" + sqlText(f.pendingComment) + "'," +
	    		    				  " Doc = '" + encodedImg + "'" +
	    		    				  " WHERE (SetGuid = '" + sqlText(f.subtitle) + "'" +
	    		    				  " AND QuestionnaireGuid = '" + sqlText(GlobalDataStore.questionnaireGuid) + "'" +
	    		    				  " AND QuestionGuid = '" + sqlText(f.questionGuid) + "'" +
	    		    				  " AND QuestionGroupGuid = '" + sqlText(quest.guid) + "' )";
	    		    		}
	    		    		GlobalDataStore.database.executeNonQuery(sql);
	    		    		Log.v("FormApp", "Update SP flavour answer2");
	    		    	}
	    		    }
	    	    }
	    	}
	    	// Android commits the transaction in endTransaction only when this was reached; if
	    	// anything threw, the writes are rolled back.
	    	GlobalDataStore.database.database.setTransactionSuccessful();
	    }
	    catch(DatabaseException e){
		    throw e;
		}
		finally{
	    	GlobalDataStore.database.database.endTransaction();
	    }
	}
	
	/**
	 * The checks run in order, and each failing one shows a dialog and reloads the form. First
	 * come section warnings, then a critical count mismatch, then an all-signoff attempted while
	 * the active flavour is still open. If the checks pass, the flavour or the whole record is
	 * signed off, either through the CySignoff screen or through a confirm dialog that updates the
	 * status row.
	 */
	private void attemptSignoff(Boolean signoffAll){
		int warningCount = 0;
		if (warnings != null && warnings.size() > 0){
			String test = "";
			for (Object item : warnings){
				String s = (String) item;
				warningCount++;
				if (test.length() == 0){
					test = s;
				}
				else{
					test += "\n" + s;
				}
				// At most 8 warning lines are shown. For example, the title line plus 9 section
				// titles shows the title and the first 7 sections.
				if (warningCount == 8) break;
			}
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.form_incomplete);
            builder.setMessage(test);
            builder.setPositiveButton(R.string.ok_button_label, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	   
               }
            });
            builder.show();
            // The dialog does not block, so the form is reloaded while it is on screen.
            loadForm();
            return;
		}			
		else if (requiredCriticalCount != answeredCriticalCount){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.incomplete);
            builder.setMessage(R.string.critical_answers_missing_message);
            builder.setPositiveButton(R.string.ok_button_label, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	   
               }
            });
            builder.show();
			loadForm();
		    return;			
		}
		else if (activeSetGuid.length() > 0 && activeFlavourStatus != 0 && signoffAll){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.missing_flavour);
            builder.setMessage("You have to sign off " + activeFlavourDesc + " first");
            builder.setPositiveButton(R.string.ok_button_label, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	   
               }
            });
            builder.show();
			loadForm();
		    return;			
		}
		else {
		    if (activeSetGuid.length() > 0 && activeFlavourStatus != 0){
		    	// With flavourSignoffOption set, the signoff screen is opened with request code 4;
		    	// onActivityResult reloads the form when it returns 14 and signoffForFlavour is
		    	// true.
		    	if (GlobalDataStore.flavourSignoffOption > 0){
	    			GlobalDataStore.signingFlavour = true;
	    			signoffForFlavour = true;
	    			Intent i = new Intent(activity, CySignoff.class);
		    		activity.startActivityForResult(i, 4);
				}
		    	else{
		    		if (activeSetGuid.length() != 0){ 
		                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		                builder.setTitle(R.string.missing_flavour);
		                builder.setMessage(R.string.user_signoff);
		                builder.setPositiveButton(R.string.yes_button_label, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
		        			   try {
		                           // Confirming sets the flavour's status row to 4 and stamps the
		                           // signoff date.
		                           String sql = "UPDATE Lnk_KitActivityStatus SET" +
				                                " ActivityStatusId = '4', " +
		                                        " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
		                                        " SignoffDate = '" + DateUtils.getNowIso() + "' WHERE SetGuid = '" + sqlText(activeSetGuid) + "' ";
						       GlobalDataStore.database.executeNonQuery(sql);
							   if (!signoffAll){
								   loadForm();
							   }
						   } 
					       catch (DatabaseException e) {
							   e.printStackTrace();
						   }
		                   }
		                });
		                builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
		                   }
		                });
		                builder.show();
		    		}
		    	}
			}
			if (signoffAll){
				// signingFlavour false tells the signoff screen this is the whole record. A result
				// of 14 then finishes this screen with result 13.
				if (GlobalDataStore.signoffOption > 0){
	    			GlobalDataStore.signingFlavour = false;
	    			signoffForFlavour = false;
	    			Intent i = new Intent(activity, CySignoff.class);
		    		activity.startActivityForResult(i, 4);
				}
				else{
			    	// The confirm dialog is skipped when the record's status is already 3 or 4.
			    	if (GlobalDataStore.activityStatusId != 4 &&
			    		GlobalDataStore.activityStatusId != 3){
			            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			            builder.setTitle(R.string.missing_flavour);
			            builder.setMessage(R.string.user_signoff);
			            builder.setPositiveButton(R.string.yes_button_label, new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int which) {
							   try {
	                               // The main row becomes status 3 when signoffStatus is 1 or 2,
	                               // otherwise 4, and the screen closes with result 13.
	                               String sql = "UPDATE Lnk_KitActivityStatus SET" +
		                                        " ActivityStatusId = '" +
		                                        ((GlobalDataStore.signoffStatus == 1 ||
		                                        GlobalDataStore.signoffStatus == 2) ? 3 : 4) +
		                                        "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
		                                        " SignoffDate = '" + DateUtils.getNowIso() + "' WHERE SetGuid = '" + sqlText(GlobalDataStore.currentRecordGuid) + "'";
							       GlobalDataStore.database.executeNonQuery(sql);
								   setResult(13);
								   activity.finish();
							   } 
						       catch (DatabaseException e) {
								   e.printStackTrace();
							   }
			               }
			            });
			            builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int which) {
			               }
			            });
			            builder.show();
					}
				}
			}
		}
	}
	
	/**
	 * Counts questions with Criticality 2, 3 or 4 that have a linked (checked) choice in the
	 * active set. The set guid match is exact and case-sensitive. When activityReady is true,
	 * nothing is counted and the result is 0.
	 */
	private void countCriticalQuestions(){
        QuestionSection quest;
        QuestionItem item;
        Boolean isCritical;
        QuestionItem choice;
        requiredCriticalCount = 0;
        if (groups != null){
            for (Object itemData : groups){
            	quest = (QuestionSection) itemData;
       	    	for (Object itemData2 : quest.items){
    	            item = (QuestionItem) itemData2;
    	            isCritical = false;
    	            for (Object itemData3 : item.choices){
    	            	choice = (QuestionItem) itemData3;
                        if (activeSetGuid.equals(choice.subtitle) && choice.checked && !GlobalDataStore.activityReady) isCritical = true;
    	            }
    	            if (item.responseType  == 2 ||
                		item.responseType  == 3 ||
                		item.responseType  == 4){
                		if (isCritical) requiredCriticalCount++;
                	}
    	        }
            }
       	}
    }

	/**
	 * Shows a progress dialog that cannot be cancelled and runs the save on a new thread. Every
	 * path then posts to resultHandler, which closes the dialog and runs action, so callers must
	 * not expect the save to be done when this returns.
	 */
	public void saveInBackground(String action){
		pendingAction = action;
		saving = true;
		progressDialog.setMessage(getString(R.string.saving_results));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		Thread t = new Thread(new Runnable(){
			@Override
		    public void run(){
				if (savePending){
					dataChanged = true;
				    try {
				        if (GlobalDataStore.saveMode == 0){
                        	// Status 1 means the main record has no status row yet. One is
                        	// inserted keyed by currentRecordGuid, and the record moves to status
                        	// 2 and Rec_Status 3, so later saves go to the update below.
                        	if (GlobalDataStore.activityStatusId == 1){
                        		// create the main status row
				        		String sql = "INSERT INTO Lnk_KitActivityStatus (SetGuid,Rec_Id,LocationGuid,QuestionnaireGuid,ActivityStatusId,AssignedDateTime,StoreOnPdaUntilDateTime,UserGuid,DurationStartDate,UserFullName,HideClosedOnPDA,ModifiedOn,Rec_Status, ClosedByGuid) VALUES ('" +
	    		    			    sqlText(GlobalDataStore.currentRecordGuid) + "','" +
	    		    			    sqlText(GlobalDataStore.currentRecordGuid) + "','" +
		   							sqlText(GlobalDataStore.currentLocationGuid) + "','" +
	    		    				sqlText(GlobalDataStore.questionnaireGuid) + "'," +
	    		    				2 + ",'" +
	    		    			    DateUtils.getNowIso() + "','" +
	    	  		    			DateUtils.getNowPlusDays(GlobalDataStore.storeOnPdaDays) + "','" +
	    		    			    sqlText(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "','" +
	    		    			    DateUtils.getNowIso() + "','" +
	    		    			    CommonUtils.escapeSql(GlobalDataStore.userFullName) + "'," +
	    		    			    "'false', " +
	    		    			    "'" + DateUtils.getNowIso() + "',3, '" + sqlText(GlobalDataStore.currentRecordGuid) + "' )";
	        		    		GlobalDataStore.database.executeNonQuery(sql);
						        Log.v("FormApp", "Save new SP main");
                                GlobalDataStore.selectedRecStatus = 3;
                                GlobalDataStore.activityStatusId = 2;
		                        GlobalDataStore.activityStatusId = 2;
		        			}
		        		    GlobalDataStore.mainSaved = true;
						}
						// Answers are written before scores are computed, and both run before the
						// main row update.
						saveAnswers();
						computeScores();
				        if (GlobalDataStore.saveMode == 0){
				        	String title = GlobalDataStore.formTitle;
			                // The title is cut to 255 characters for the Heading column; for
			                // example, a 300 character title keeps its first 255.
			                String titleString = (title != null && title.length() > 255) ? title.substring(0, 255) : title;
                            // The record status is read before the update and written back
                            // afterwards through normalizeType.
                            int status = CommonUtils.normalizeType(GlobalDataStore.selectedRecStatus);
			                String sql2 = "UPDATE Lnk_KitActivityStatus SET" +
				                    " ActivityStatusId = " + GlobalDataStore.activityStatusId + " , " +
				                    " DurationEndDate = '" + DateUtils.getNowIso() + "', " +
	                                " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END , " +
				                    " TotalValue = '0', " +
				                    " TotalWeight = '0', " +
				                    " Heading = '" + (titleString != null ? CommonUtils.escapeSql(titleString) : titleString) + "' WHERE (" +
				                    " SetGuid = " + "'" + sqlText(GlobalDataStore.currentRecordGuid) + "')";
			                GlobalDataStore.database.executeNonQuery(sql2);
					        Log.v("FormApp", "Update SP main");
			                GlobalDataStore.selectedRecStatus = status;
				        }
				        // savePending is cleared only when the save completed.
				        savePending = false;
					} catch (Exception e1) {
						Log.e("FormApp", "Save failed", e1);
						if (!pendingAction.equalsIgnoreCase("Camera")) pendingAction = "";
					}
				}							
				else{
					// With nothing to save, only the scores and warnings are rebuilt, so signoff
					// checks still see current data.
					computeScores();
				}					
				// The message is sent even when the save threw. The dialog is always dismissed; after
				// a failed save only a Camera pendingAction still runs.
				resultHandler.sendEmptyMessage(0);
		    }			
		});
		// The thread only runs one save and posts one message; priority affects scheduling only.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		// The result code is handled first and the request code second. A return inside the second
		// switch skips the result 999 check at the end.
		switch(resultCode) {
		// Result 14 returns from the signoff screen: a flavour signoff reloads the form, and an
		// all-signoff closes this screen with result 13.
		case 14:
			if (this.signoffForFlavour){
				loadForm();
			}
			else{
    		    setResult(13);
    		    activity.finish();
			}
			break;
		case 16:
			questionAdapter.notifyDataSetChanged();
			break;
		}
		switch (requestCode){
		// For request 6, any result other than 15 locks the selected question, and its answer too
		// when the database was loaded. Result 15 unlocks it only when dbLoaded is false.
		case 6:
			if (GlobalDataStore.activityReady){
				GlobalDataStore.dbLoaded = false;
				return;
			}
			if (GlobalDataStore.activityStatusId == 1){
				GlobalDataStore.dbLoaded = false;
				return;
			}
			if (GlobalDataStore.dbLoaded){
				if (resultCode != 15) {
					GlobalDataStore.selectedQuestion.locked = true;
					if (GlobalDataStore.selectedAnswer != null) GlobalDataStore.selectedAnswer.locked = true;
				}
			    GlobalDataStore.dbLoaded = false;
			}
			else{
				GlobalDataStore.selectedQuestion.locked = (resultCode == 15 ? false : true);
			}
			groupAdapter.notifyDataSetChanged();
			questionAdapter.notifyDataSetChanged();
			break;
		case 7:
			// The photo is linked by resultHandler after the save thread ends. saveInBackground
			// sets saving before it returns, so the row is written there using currentRecordGuid.
			if (resultCode == RESULT_OK){
				if (GlobalDataStore.activityReady){
					return;
				}
		    	this.saveInBackground("Camera");
		    	if (!this.saving){
		    		GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
					try{
						String sql = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid)" +
				                   " VALUES('" +
				                   sqlText(activeSetGuid) + "', '" +
				        		   sqlText(GlobalDataStore.currentLocationGuid) + "', '" +
				        		   sqlText(GlobalDataStore.selectedQuestionGuid) + "', '" +
				                   sqlText(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', '" +
				        		   sqlText(GlobalDataStore.photoGuid) + ".png', '" +
				                   sqlText(GlobalDataStore.photoGuid) + ".png', '" +
						           sqlText(GlobalDataStore.packageGuid) + "', '" +
				        		   "00000000-0000-0000-0000-000000000000', '" +
				        		   "00000000-0000-0000-0000-000000000000', " +
				        		   "0, '" +
				                   sqlText(GlobalDataStore.photoGuid) + "', '" +
				        		   "3', " +
				                   "1, '" +
				                   DateUtils.getNowIso() + "', '" +
				        		   DateUtils.getNowIso() + "', '" +
				                   sqlText(GlobalDataStore.photoGuid) + "')";
					    GlobalDataStore.database.executeNonQuery(sql);
					    questionAdapter.notifyDataSetChanged();
					}
					catch(DatabaseException e){
		
					}
		    	}
			}
			break;
		case 8:
			// Request 8 with result 15 while activityReady is set returns early, so result 999
			// handling is skipped.
			if (resultCode == 15 && GlobalDataStore.activityReady){
				return;
			}
			break;
		}
		// Result 999 closes this screen with 999 too. An unsaved change is saved first, and the
		// screen then closes from resultHandler.
		if (resultCode == 999){
			if (!GlobalDataStore.activityReady){
				if (savePending){
					saveInBackground("FORCE_EXIT_APP");
				}
				else{
				    activity.setResult(999);
					activity.finish();
				}
			}
			else{
			    activity.setResult(999);
				activity.finish();
			}
		}
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.cykit_list_flavours);
		activity = this;
		GlobalDataStore.currentActivity2 = this;
		// The progress dialog must exist before loadForm and before any save, since
		// saveInBackground and resultHandler both use it.
		progressDialog = new ProgressDialog(this);
		headerText = (TextView) findViewById(R.id.headerText);
		groupList = (ExpandableListView)findViewById(R.id.groupList);
		this.questionList = (ExpandableListView)findViewById(R.id.questionList);
		questionList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			  @Override
			  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			    // Returning true consumes the tap, so the question list's groups change only
			    // through the group list.
			    return true;
			  }
		});
		groupList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			  @Override
			  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			    // The group list has not toggled yet when this runs, so an expanded group
			    // collapses the question list's matching group; returning false lets the group
			    // list toggle itself to match.
			    if (groupList.isGroupExpanded(groupPosition)) {
			      questionList.collapseGroup(groupPosition);
			    }
			    else {
			      questionList.expandGroup(groupPosition);  
			    }
			    return false;
			  }}
		);
		flavourContainer = (LinearLayout) this.activity.findViewById(R.id.flavourLayout);
		// keep the scroll positions of both lists in step
		groupList.setOnScrollListener(new AbsListView.OnScrollListener() {
			  @Override
			  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			    int firstPos = groupList.getFirstVisiblePosition();
			    View v = groupList.getChildAt(0);
			    int offset = (v == null) ? 0 : v.getTop();
			    // The group list moves the question list to its first visible row and offset. The
			    // flag then makes the question list's onScroll skip moving the group list back,
			    // and that onScroll clears it.
			    if (!questionListDriving) {
			      groupListDriving = true;
			      questionList.setSelectionFromTop(firstPos, offset);
			    }
			    questionListDriving = false;
			  }

			  @Override
			  public void onScrollStateChanged(AbsListView view, int scrollState) {
			  }
		});
		questionList.setOnScrollListener(new AbsListView.OnScrollListener() {
			  @Override
			  public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			      final int totalItemCount) {
			    int firstPos = questionList.getFirstVisiblePosition();
			    View v = questionList.getChildAt(0);
			    int offset = (v == null) ? 0 : v.getTop();
			    if (!groupListDriving) {
			      questionListDriving = true;
			      final int pos = firstPos;
			      final int offset2 = offset;
			      // The question list updates the group list in a posted Runnable rather than at
			      // once, with its flag doing the same job in the other direction.
			      groupList.post(new Runnable() {
			        @Override
			        public void run() {
			        	groupList.setSelectionFromTop(pos, offset2);
			        }
			      });
			    }
			    groupListDriving = false;
			  }

			  @Override
			  public void onScrollStateChanged(AbsListView view, int scrollState) {
			  }

		});
		this.setTitle(getString(R.string.cykit_section_flavours));
		try{
			// This title replaces the one set just above.
			this.setTitle("Form: " + GlobalDataStore.formTitle);
		}
		catch(Exception ex){

		}
        headerText.setText("");
		// Builds the lists and picks the active flavour before the menu first reads
		// activeFlavourDesc.
		loadForm();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 11 signs off the active flavour and item 21 signs off the whole record.
		// onPrepareOptionsMenu refreshes the title of item 11 because the active flavour can
		// change after each load.
		menu.add(0,11,0, getString(R.string.signoff_button_label) + " - " + activeFlavourDesc);
		menu.add(0,21,0, R.string.signoff_button_label);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
    		// A pendingCount of 999 closes the app path with result 999 and saves first if changes
    		// are pending; otherwise Back saves pending changes or closes at once.
    		if (GlobalDataStore.pendingCount == 999){
    			if (!GlobalDataStore.activityReady){
    				if (savePending){
    					saveInBackground("FORCE_EXIT_APP");
    				}
    				else{
					    activity.setResult(999);
						activity.finish();
    				}
    			}
    			else{
				    activity.setResult(999);
    				activity.finish();
    			}
    		}
    		else{
    			if (!GlobalDataStore.activityReady){
    				if (savePending){
    				    saveInBackground("Back");
    				}
    			}
    		    // While a save runs, the screen stays open and resultHandler finishes it for the
    		    // Back action.
    		    if (!saving){
	            	if(dataChanged) setResult(13);
				    GlobalDataStore.selectedQuestionGuid = "";
    		        finish();
        		}
    		}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 11:
        	// A new flavour with no pending save would have nothing written. On Yes, the first
        	// group is marked dirty so saveAnswers visits it and creates the status row before
        	// signoff. This needs groups to be non-empty.
        	if (activeSetGuid.length() > 0 && activeFlavourStatus == 0 && !savePending){
            	// ask about forcing the save
	            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
	            builder2.setTitle(R.string.save_data_title);
	            builder2.setMessage(R.string.save_data_all_message);
	            builder2.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	            	   
	               }
	            });
	            builder2.setPositiveButton(R.string.yes_button_label, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	            	    savePending = true;
		            	((QuestionSection) groups.get(0)).dirtyFlag = 1;
	                    saveInBackground("SignoffFlavour");
	               }
	            });
	            builder2.show();
        	}
        	else{
				saveInBackground("SignoffFlavour");
			}
			break;
		case 21:
			// Whole-record signoff always saves first, so attemptSignoff sees warnings from a
			// fresh computeScores.
			saveInBackground("SignoffAll");
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(11);
        item.setTitle(getString(R.string.signoff_button_label) + " - " + activeFlavourDesc);
        // Flavour signoff is hidden once the record's status is 3 or 4.
        if (GlobalDataStore.activityStatusId == 4 ||
        	GlobalDataStore.activityStatusId == 3) item.setVisible(false);
        return true;        
    }

}
