/*
 * Shows one or more questionnaires from the local database as tabs of expandable question lists,
 * and saves edited answers. Loading passes through three main-looper handlers: expandHandler
 * starts a thread that posts to setupTabsHandler, which builds every tab through
 * loadQuestionnaires, and refreshTabsHandler then opens and expands the first tab. Saving runs on
 * a worker thread in saveInBackground: saveAnswers writes the answers, the heading and totals are
 * recomputed, and resultHandler then performs the queued action. State is shared through
 * anyChanges, the dirtyFlag fields of groups and sections, and GlobalDataStore fields such as
 * openQuestionnaire and selectedQuestion. appMode 0 uses the Kit tables; other modes use the Staff
 * tables.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.QuestionAdapter;
import app.list2.QuestionSection;
import app.list2.QuestionItem;
import app.list2.ExpandableGroup;
import app.list2.BaseActivity;

/**
 * Both the main thread and the worker thread started by saveInBackground read and write the
 * instance fields below, notably sections, the item objects inside it, totalValue, totalWeight,
 * completedRequiredCount, warnings and hasChanges.
 */
public class CyKitMonitor extends BaseActivity {

	/**
	 * Text of the disabled menu item 23, which onCreateOptionsMenu adds only in kit mode with view
	 * mode 3; being static, it is shared by every instance.
	 */
	public static String menuTitle;

	/**
	 * Static unsaved-edit flag. onActivityResult sets it when an answer changes; onCreate and
	 * refreshTabsHandler clear it, and the save thread clears it only after a complete save. Back,
	 * exit and the save thread all test it to decide whether anything has to be written.
	 */
	public static Boolean anyChanges = false;
	/**
	 * Becomes true once a save with pending edits starts, or after the result set is deleted;
	 * leaving through back then reports result 13 to the calling activity.
	 */
	public Boolean hasChanges = false;
	/**
	 * Created in onCreate before its first use; shown during the load and during each save, and
	 * dismissed by refreshTabsHandler or resultHandler respectively.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Filled by computeHeading with the first answered heading question, or the form title, and
	 * written to the Heading column cut to 255 characters.
	 */
	public static String heading = "";
	/**
	 * Set by a static initializer, so it holds the time the class was first loaded rather than the
	 * time this activity opened; it becomes AssignedDateTime of the inserted status and result
	 * rows.
	 */
	public static String assignedDateTime = DateUtils.getNowIso();

	private TabHost tabHost;
	/**
	 * One ExpandableGroup per tab, in the order the tabs were added; setupTabsHandler replaces it
	 * with a new list at each rebuild.
	 */
	private ArrayList sections;
	private Activity activity;
	/**
	 * True from the moment saveInBackground shows its dialog until resultHandler runs; callers
	 * that have just asked for a save return when it is set and leave the rest of their work to
	 * resultHandler.
	 */
	private boolean busy = false;
	/**
	 * Action name that resultHandler carries out when the save thread finishes; it is set even
	 * when saveInBackground returns without saving.
	 */
	private String pendingAction = "";
	/**
	 * Score and weight sums from computeTotals, written to TotalValue and TotalWeight of the
	 * status row.
	 */
	private int totalValue = 0;
	private int totalWeight = 0;
	/**
	 * Tracks whether the open tab's groups are shown expanded; onPrepareOptionsMenu brings it in
	 * line with the list and picks the expand or collapse title from it.
	 */
	private boolean allExpanded = false;
	/**
	 * Set by the view menu actions so that the next tab switch also redraws the adapter of the
	 * newly opened tab, which the action itself did not touch.
	 */
	private boolean needsRefresh = false;

	/**
	 * Incremented while loading for each question with responseType 2, 3 or 4, and reset to 0 by
	 * loadQuestionnaires; sign off is refused while it differs from completedRequiredCount.
	 */
	private int requiredCount = 0; // count of required questions
	/**
	 * Recomputed from zero by computeTotals and countCompletedRequired: a required question counts
	 * once its answer string is non-empty.
	 */
	private int completedRequiredCount = 0; // count of answered required
											// questions
	private ArrayList warnings;

	// Starts building the tabs from a background thread
	final Handler expandHandler = new Handler(Looper.getMainLooper()) {
		// The started thread only posts to setupTabsHandler, whose handler runs on the main
		// looper, so the tabs are built on the main thread in a later message than the one that
		// triggered this.
		@Override
		public void handleMessage(Message msg) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					setupTabsHandler.sendEmptyMessage(0);
				}
			});
			// The priority applies only to the short-lived thread that posts the message, not to
			// the tab build itself.
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	};

	/**
	 * Static, and set from the number of questionnaire rows in loadQuestionnaires; when there are
	 * no rows it keeps its previous value. createTabIndicator reads it, so it must be set before
	 * any tab is created.
	 */
	static int questionnaireCount = 0;

	/**
	 * Pairs a group's name with its TabSpec; one entry is appended to tabEntries for every tab
	 * added.
	 */
	public class TabEntry {
		public String guid = "";
		public TabHost.TabSpec tabSpec = null;
	}

	private ArrayList tabEntries = new ArrayList();

	/**
	 * Inflates the tab_indicator layout and puts the label in its title view. With exactly one
	 * questionnaire, both the label and the whole indicator are hidden, so the single form shows
	 * without a visible tab.
	 */
	private static View createTabIndicator(Context context, String label) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View tabIndicator = inflater.inflate(R.layout.tab_indicator, null);

		TextView t = (TextView) tabIndicator.findViewById(R.id.title);
		t.setText(label);

		if (questionnaireCount == 1) {
			t.setVisibility(View.GONE); // hide tab label if there is only
										// one
										// questionnaire
			tabIndicator.setVisibility(View.GONE); // hide entire tab
		}

		return tabIndicator;
	}

	/**
	 * Turns one questionnaire row into an ExpandableGroup. It queries the question groups in
	 * ZOrder, then the questions of each group with their saved results, and builds a QuestionItem
	 * per question. Finally it adds a tab whose list view is created lazily. The view argument is
	 * not read.
	 */
	private void loadQuestionnaire(View v, Row selectedRow) {

		String sSQL = "";
		String topic = "";
		String topicGuid = "";
		ArrayList questionRows = null;
		ArrayList sectionRows = null;

		// Final because the tab content factory below captures it, and fills in listView and owner
		// when the tab's content is created.
		final ExpandableGroup group = new ExpandableGroup();

		group.name = selectedRow.getValue("QuestionnaireGuid");
		group.description = selectedRow.getValue("ShortDescription");

		// Both parses share one try, so a bad zOrder also leaves selectedGroup unset; the
		// questionnaire queries return 0 for both columns.
		try {
			String zOrder = selectedRow.getValue("QuestionnaireZorder");
			if (zOrder == null || zOrder.length() == 0) {
				zOrder = "0";
			}
			group.selectedChild = Integer.parseInt(zOrder);
			// Published to GlobalDataStore; addPlaceholderTab increments it to give its
			// placeholder the next order.
			GlobalDataStore.questionnaireZOrder = group.selectedChild;
			group.selectedGroup = Integer.parseInt(selectedRow.getValue("Rec_Status"));
		} catch (Exception ex) {
		}
		topic = selectedRow.getValue("ShortDescription");
		topicGuid = selectedRow.getValue("QuestionnaireGuid");

		// Load questions and answers for this questionnaire
		if (GlobalDataStore.appMode == 0) {
			// Kit groups carry their own ValidationTypeId, while the staff query fixes it at 2.
			// Staff sections therefore never take part in the viewType 1 incomplete-section
			// warning built by computeTotals.
			sSQL = "SELECT GroupGuid, ShortDescription, ZOrder, ValidationTypeId ,Rec_Status FROM KitQuestionGroups ";
			sSQL += "WHERE QuestionnaireGuid = '" + sqlValue(topicGuid)
					+ "' ORDER BY ZOrder";
		} else {
			sSQL = "SELECT GroupGuid, ShortDescription, ZOrder, 2 AS ValidationTypeId ,Rec_Status FROM StaffQuestionGroups ";
			sSQL += "WHERE QuestionnaireGuid = '" + sqlValue(topicGuid)
					+ "' ORDER BY ZOrder";
		}

		// Each Row returns column values by name through getValue; the code checks for null
		// wherever a field may be NULL, such as the columns of an outer-joined result.
		sectionRows = GlobalDataStore.database.executeQuery(sSQL);
		if (!sectionRows.isEmpty()) {
			Iterator sectionIterator = sectionRows.iterator();
			while (sectionIterator.hasNext()) {
				QuestionSection section = new QuestionSection();

				Row sectionRow = (Row) sectionIterator.next();
				section.guid = sectionRow.getValue("GroupGuid");
				section.title = sectionRow.getValue("ShortDescription");
				// An empty or NULL validation type falls back to 2, which computeTotals treats as
				// a section that is not checked for completeness.
				String validation = sectionRow.getValue("ValidationTypeId");
				if (validation == null || validation.length() == 0) {
					validation = "2";
				}
				// One try covers all four parses, so a bad ZOrder leaves rank, selectedIndex and
				// viewType at their defaults. group.scrollPosition is overwritten by every section
				// and ends up holding the last section's ZOrder. selectedIndex comes from the
				// questionnaire row, not from the section.
				try {
					String sSortString = sectionRow.getValue("ZOrder");
					if (sSortString == null || sSortString.length() == 0) {
						sSortString = "0";
					}
					group.scrollPosition = Integer.parseInt(sSortString);
					section.rank = Integer.parseInt(sSortString);
					section.selectedIndex = Integer
							.parseInt(selectedRow.getValue("Rec_Status"));
					section.viewType = Integer.parseInt(validation);
				} catch (Exception ex) {
				}

				// The LEFT OUTER JOIN keeps every question of the section. Its result columns are
				// NULL when this set has no result row, and kit results with Rec_Status 5 are left
				// out of the join. The staff query fills the columns its tables lack with
				// constants, such as CalculateScore '1' and Criticality '0'.
				if (GlobalDataStore.appMode == 0) {
					sSQL = "SELECT KitQuestions.QuestionGuid AS SurveyQuestionGuid, LongQuestion, KitQuestions.AutoAction, KitQuestions.QuestionTypeId, Attributes, ";
					sSQL += "KitResults.Notes, KitResults.ItemData AS ItemData, KitQuestions.Weighting, KitQuestions.Criticality, KitResults.ImagePresent, ";
					sSQL += "KitResults.Rec_Id, '' AS AtRiskFailed, KitResults.CalculateScore, KitResults.Rec_Status, KitResults.ModifiedDateTime, KitQuestions.SpareInt1 AS TimerCount, KitQuestions.Note AS Criteria, KitQuestions.ZOrder AS QuestionZOrder, KitQuestions.MinVal, KitQuestions.MaxVal, KitQuestions.YesPhrase, KitQuestions.SpareString2 AS FileName, '' AS File, '' AS Doc, ";
					sSQL += "KitResults.SpareBinary1 AS NewFileName ";
					sSQL += "FROM KitQuestions LEFT OUTER JOIN KitResults ON KitResults.QuestionGuid = KitQuestions.QuestionGuid AND KitResults.QuestionGroupGuid = '"
							+ sqlValue(section.guid)
							+ "' AND KitResults.SetGuid = '"
							+ sqlValue(GlobalDataStore.currentRecordGuid)
							+ "' AND KitResults.Rec_Status <> 5 WHERE KitQuestions.GroupGuid = '"
							+ sqlValue(section.guid) + "' ORDER BY KitQuestions.ZOrder";
				} else {
					sSQL = "SELECT StaffQuestions.QuestionGuid AS SurveyQuestionGuid, LongQuestion, 'false' AS AutoAction, StaffQuestions.QuestionTypeId, Attributes, ";
					sSQL += "StaffDetailsResults.Notes, StaffDetailsResults.ItemData AS ItemData, StaffQuestions.Weighting1 AS Weighting, '0' AS Criticality, '0' AS ImagePresent, ";
					sSQL += "StaffDetailsResults.Rec_Id, '' AS ModifiedDateTime, '' AS AtRiskFailed, '1' AS CalculateScore, StaffDetailsResults.Rec_Status, '0' AS TimerCount, StaffQuestions.Note AS Criteria, StaffQuestions.ZOrder AS QuestionZOrder, StaffQuestions.MinVal, StaffQuestions.MaxVal, '' AS YesPhrase ";
					sSQL += "FROM StaffQuestions LEFT OUTER JOIN StaffDetailsResults ON StaffDetailsResults.QuestionGuid = StaffQuestions.QuestionGuid AND StaffDetailsResults.GroupGuid = '"
							+ sqlValue(section.guid)
							+ "' AND StaffDetailsResults.StaffGuid = '"
							+ sqlValue(GlobalDataStore.alternateUserGuid)
							+ "' WHERE StaffQuestions.GroupGuid = '"
							+ sqlValue(section.guid) + "' ORDER BY StaffQuestions.ZOrder";
				}

				// Counts actions per question at the current location, ignoring rows with
				// Rec_Status 5 and rows without a question. Only whether a question appears is
				// used, not the count. The query runs again for each section, so every section
				// searches a full list.
				String actionsSQL = " SELECT COUNT(CreatedDate) AS ActionCount, QuestionGuid  FROM Actions  WHERE (QuestionGuid IS NOT NULL) AND  ";
				actionsSQL += "(Actions.LocationGuid = '"
						+ sqlValue(GlobalDataStore.currentLocationGuid)
						+ "')  AND (Actions.Rec_Status <> '5')  GROUP BY QuestionGuid  ORDER BY QuestionGuid ";

				// get the questions here
				questionRows = GlobalDataStore.database.executeQuery(sSQL);

				// get the action counts here
				ArrayList dataRowActions = GlobalDataStore.database
						.executeQuery(actionsSQL);

				if (!questionRows.isEmpty()) {
					Iterator iter = questionRows.iterator(); // Questions

					// initialise in case Comment
					String parentOfComment = "";
					String parentOfOption = "";

					while (iter.hasNext()) {

						int qType = 0;
						Row questionRow = (Row) iter.next();
						// There is no catch here: a NULL or non-numeric QuestionTypeId throws
						// NumberFormatException out of loadQuestionnaire.
						qType = Integer.parseInt(questionRow
								.getValue("QuestionTypeId"));
						// The two parent GUIDs carry over from question to question and restart
						// empty for each section. Example in ZOrder: comment A (type 50), B (type
						// 3), option C (type 51), D (type 4), comment E, F. B gets extraOne A and
						// an empty history; C and D get A and C; E and F get E and empty. A type
						// 50 question records itself as its own comment parent.
						if (qType == 50) {
							parentOfComment = questionRow
									.getValue("SurveyQuestionGuid");
							parentOfOption = "";
						} else if (qType == 51) {
							parentOfOption = questionRow
									.getValue("SurveyQuestionGuid");
						}

						QuestionItem item = new QuestionItem();
						item.extraOne = parentOfComment; // the question
																	// may have a
																	// related
																	// comment
						item.history = parentOfOption; // the question
																// may have a
																// related
																// option
						item.questionGuid = questionRow.getValue("SurveyQuestionGuid");
						item.questionText = questionRow.getValue("LongQuestion");
						item.questionPrompt = questionRow.getValue("LongQuestion");
						item.type = qType;
						item.value = questionRow.getValue("Attributes");

						// Weighting (Weighting1 for staff) becomes category. computeTotals uses it
						// as the item's weight and, for types 4 and 51, as a score multiplier. It
						// is parsed without a catch.
						item.category = Integer.parseInt(questionRow
								.getValue("Weighting"));
						// Criticality becomes responseType. Values 2, 3 and 4 mark a required
						// question, and saveAnswers uses 1 to 4 to choose how an answer of 0
						// removes questions from the score.
						try {
							item.responseType = Integer.parseInt(questionRow
									.getValue("Criticality"));
						} catch (Exception ex) {
						}
						item.remarks = questionRow.getValue("Criteria");

						if (item.responseType == 2
								|| item.responseType == 3
								|| item.responseType == 4) {
							requiredCount++;
						}

						// Because of the outer join, ItemData is NULL when no result row exists
						// (or when the stored value is NULL). packageTypeId 15 turns that NULL
						// into an empty string, so such questions take the answered branch below
						// with an empty answer.
						String sResultGuid = questionRow.getValue("ItemData"); // Null
																				// if
																				// no
																				// result

						if (GlobalDataStore.packageTypeId == 15
								&& sResultGuid == null) {
							sResultGuid = "";
						}
						item.rank = -1;
						try {
							String recIdS = questionRow
									.getValue("CMRec_Status");
							item.level = Integer.parseInt(recIdS);
						} catch (Exception ex) {
						}

						// Position falls back to 0 when QuestionZOrder does not parse; it is
						// written back as QuestionZOrder on save.
						item.position = 0;
						try {
							String zOrderS = questionRow
									.getValue("QuestionZOrder");
							item.position = Integer.parseInt(zOrderS);
						} catch (Exception ex) {
						}

						// A loaded result gets flags -1 and the row's Rec_Id as its code, and its
						// Rec_Status goes into sequence. saveAnswers writes a row with sequence 3
						// or 4 only when flags is above -1.
						if (sResultGuid != null) {
							item.answer = sResultGuid;
							item.flags = -1;
							item.code = questionRow.getValue("Rec_Id");
							try {
								String recIdS = questionRow
										.getValue("Rec_Status");
								item.sequence = Integer.parseInt(recIdS);
							} catch (Exception ex) {
							}
							if (questionRow.getValue("ModifiedDateTime") != null) {
								item.timestamp = questionRow
										.getValue("ModifiedDateTime"); // ModifiedDateTime
							}
							// Types 11 and 6 carry a stored file. NewFileName (SpareBinary1) is
							// the file name, and pendingValue is the full path under
							// ZalvevelImages/Docs, which saveAnswers reads and base64-encodes into
							// the Doc column. The type 6 hint set here is replaced below whenever
							// the FileName column is not null.
							if (qType == 11 || qType == 6) {
								if (qType == 6) {
									item.hint = "saman.png";
								}
								item.pendingComment = questionRow.getValue("NewFileName");
								if (item.pendingComment != null && item.pendingComment.length() > 0) {
									item.pendingValue = GlobalDataStore.storagePath
											+ "/ZalvevelImages/Docs/" + item.pendingComment;
								}
							}
						} else {
							// For packageTypeId 8 an unanswered question gets status 0, which
							// saveAnswers writes neither as an insert nor as an update.
							if (GlobalDataStore.packageTypeId == 8) {
								item.flags = 0;
								item.sequence = 0;
							}
						}

						// The FileName column (SpareString2 for kit questions), when not null,
						// replaces any hint set above.
						String imageB64 = questionRow.getValue("FileName");
						if (imageB64 != null) {
							item.hint = imageB64;
						}

						String notes = questionRow.getValue("Notes");

						if (notes != null) {
							item.comment = notes;
						}

						// ImagePresent
						String imagePresent = questionRow
								.getValue("ImagePresent");
						// An ImagePresent value above zero sets required. It is saved back as
						// ImagePresent 1, and the camera results in onActivityResult also set or
						// clear it.
						if (imagePresent != null) {
							try {
								if (Integer.parseInt(imagePresent) > 0) {
									item.required = true;
								}
							} catch (Exception ex) {
							}
						}

						// AtRiskFailed
						String atRiskFailed = questionRow
								.getValue("AtRiskFailed");
						if (atRiskFailed != null) {
							try {
								if (Integer.parseInt(atRiskFailed) > 0) {
									item.changed = true;
								}
							} catch (Exception ex) {
							}
						}

						String maxVal = questionRow.getValue("MaxVal");

						// checkLimits is set if either bound parses; the other bound keeps its
						// default.
						if (maxVal != null) {
							try {
								// MaxVal is kept in latitude and, below, MinVal in longitude.
								item.latitude = Double.parseDouble(maxVal);
								item.checkLimits = true;
							} catch (Exception ex) {
							}
						}

						String minVal = questionRow.getValue("MinVal");

						if (minVal != null) {
							try {
								item.longitude = Double.parseDouble(minVal);
								item.checkLimits = true;
							} catch (Exception ex) {
							}
						}

						// enabledFlag becomes true only for an AutoAction of "true" in any letter
						// case; staff rows always supply 'false'.
						item.enabledFlag = false;

						// auto action
						String autoAction = questionRow.getValue("AutoAction");
						if (autoAction != null) {
							try {
								if (autoAction.equalsIgnoreCase("true")) {
									item.enabledFlag = true;
								}
							} catch (Exception ex) {
							}
						}

						// CalculateScore
						item.version = 1;
						// version is the score multiplier in computeTotals: 1 counts the question,
						// and 0 removes it from the total while its weight still counts. It stays
						// 1 when CalculateScore is NULL or does not parse.
						String scInit = questionRow.getValue("CalculateScore");
						if (scInit != null) {
							try {
								item.version = Integer.parseInt(questionRow
										.getValue("CalculateScore"));
							} catch (Exception ex) {
							}
						}

						// TimerCount
						String tCount = questionRow.getValue("TimerCount");
						// depth takes TimerCount. When the column is NULL, a type 12 question gets
						// 1 instead, while a value that does not parse leaves the default.
						if (tCount != null) {
							try {
								item.depth = Integer.parseInt(questionRow
										.getValue("TimerCount"));
							} catch (Exception ex) {
							}
						} else if (qType == 12) {
							item.depth = 1; // default timer for type 12
													// questions
						}

						// Yes Phrase for CheckBox
						String yesPhrase = questionRow.getValue("YesPhrase");
						if (yesPhrase != null) {
							item.defaultValue = yesPhrase;
						}

						// Mark the question if it has at least one action; the
						// matched action row is removed so later questions
						// search fewer rows.
						if (!dataRowActions.isEmpty()) {
							Row foundActionQuestionRow = null;
							Iterator iterAction = dataRowActions.iterator(); // Action
																				// Results
							while (iterAction.hasNext()) {
								Row actionQuestionRow = (Row) iterAction.next();

								// Action rows are grouped by QuestionGuid and exclude null ones,
								// so at most one row matches and the comparison always has a
								// value; the match ignores letter case.
								if (actionQuestionRow.getValue("QuestionGuid")
										.equalsIgnoreCase(item.questionGuid)) {
									item.locked = true;
									foundActionQuestionRow = actionQuestionRow;
									break;
								}
							}

							if (foundActionQuestionRow != null) {
								dataRowActions.remove(foundActionQuestionRow);
							}
						}

						section.items.add(item);
					}
				}
				// Empty sections are dropped, except for packageTypeId 8, where they stay.
				if (section.items.size() > 0 || GlobalDataStore.packageTypeId == 8) {
					group.groups.add(section);
				}
			}

		}

		// add the tab here
		String tabText = topic;
		// A non-empty deviceName is appended in parentheses to the visible label only; the tab tag
		// stays the plain topic.
		if (GlobalDataStore.deviceName.length() > 0) {
			tabText += " (" + GlobalDataStore.deviceName + ")";
		}
		View tabIndicator = createTabIndicator(tabHost.getContext(), tabText);
		// The tab tag is the questionnaire's ShortDescription, the same string held in
		// group.description, which onTabChanged compares with the tab id to find the group.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(topic).setIndicator(tabIndicator)
				.setContent(new TabHost.TabContentFactory() {
					// TabHost calls this when the tab's content is first needed, so group.listView
					// and group.owner stay null until then; onPrepareOptionsMenu checks listView
					// for null before using it.
					public View createTabContent(String tag) {
						ExpandableListView l = new ExpandableListView(activity);
						l.setCacheColorHint(getResources().getColor(
								R.color.transparent));

						final QuestionAdapter adapter = new QuestionAdapter(
								activity, group.groups, true);
						l.setAdapter(adapter);

						// In view mode 3 the last group is kept apart from the others: expanding
						// it collapses all the rest, and expanding any other group collapses it.
						// Example with four groups: expanding 3 collapses 0 to 2, and expanding 1
						// afterwards collapses 3.
						if (GlobalDataStore.viewMode == 3) {
							l.collapseGroup(adapter.getGroupCount() - 1);
							l.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
								public void onGroupExpand(int groupPosition) {
									if (groupPosition == adapter.getGroupCount() - 1) {
										for (int i = 0; i < adapter
												.getGroupCount(); i++) {
											if (i != adapter.getGroupCount() - 1) {
												l.collapseGroup(i);
											}
										}
									} else if (groupPosition != adapter
											.getGroupCount() - 1) {
										l.collapseGroup(adapter
												.getGroupCount() - 1);
									}

								}
							});
						}
						group.listView = l;
						group.owner = adapter;
						return l;
					}
				});
		TabEntry entry = new TabEntry();
		entry.guid = group.name;
		entry.tabSpec = tabSpec;
		tabEntries.add(entry);
		tabHost.addTab(tabSpec);
		// The group joins sections only after addTab, so if addTab selects this tab the listener
		// does not find the group yet. refreshTabsHandler sets openQuestionnaire afterwards.
		sections.add(group); // add group to sections list
	}

	// Handles the finishing tasks of loading the tabs
	final Handler refreshTabsHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// Loading does not count as an edit, so the unsaved flag starts cleared for the new
			// tabs.
			anyChanges = false;

			// refresh tabs
			if (tabHost.getChildCount() > 1) {
				// Selecting tab 1 and then tab 0 makes onTabChanged run for tab 0, which sets
				// openQuestionnaire and expands its groups.
				tabHost.setCurrentTab(1);
				tabHost.setCurrentTab(0);
			} else {
				// With one child no switch happens, so openQuestionnaire is taken straight from the first
				// group.
				if (tabHost.getChildCount() == 1 && sections.size() > 0) {
					GlobalDataStore.openQuestionnaire = (ExpandableGroup) sections
							.get(0);
				}
			}

			// Whenever the open questionnaire has sections, allExpanded becomes true and every
			// group is expanded. The exception is the last group in view mode 3, which
			// onTabChanged and the expand menu also leave collapsed.
			if (GlobalDataStore.openQuestionnaire != null) {

				// Check if we need to expand all
				allExpanded = false;
				if (GlobalDataStore.openQuestionnaire.groups.size() != 0) {
					allExpanded = true;
					int count = GlobalDataStore.openQuestionnaire.listView
							.getExpandableListAdapter().getGroupCount();
					for (int position = 0; position < count; position++) {
						if (GlobalDataStore.viewMode == 3
								&& position == GlobalDataStore.openQuestionnaire.owner
										.getGroupCount() - 1) {
						} else {
							// in view mode 3 the last group stays collapsed
							GlobalDataStore.openQuestionnaire.listView
									.expandGroup(position);
						}
					}
				}
			}

			// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the expand/collapse
			// and show-all titles match the newly built tabs.
			progressDialog.dismiss();
			activity.invalidateOptionsMenu();

		}
	};

	// Builds the tabs on the main thread
	final Handler setupTabsHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// setup must run before tabs can be added. Clearing the tabs and replacing sections
			// lets this handler rebuild everything from the database.
			tabHost.setup();
			tabHost.clearAllTabs();
			tabHost.getTabWidget().setDividerDrawable(R.drawable.none);

			sections = new ArrayList();

			// loadQuestionnaires runs synchronously here, and refreshTabsHandler is queued behind
			// it, so the refresh sees the finished sections list and every added tab.
			loadQuestionnaires();
			refreshTabsHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Runs on the main thread after every save thread, whether or not the save succeeded. Each
	 * pendingAction value is compared on its own, ignoring case; only one value is set at a time,
	 * so at most one branch acts.
	 */
	final Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			progressDialog.dismiss();
			busy = false;

			// An exit request finishes the activity and hands result 999 back to the calling
			// activity.
			if (pendingAction.equalsIgnoreCase("FORCE_EXIT_APP")) {
				activity.setResult(999);
				activity.finish();
			}

			// Back after saving: result 13 is set only if a save with edits ran during this
			// activity. The selected question is then cleared and the activity closes.
			if (pendingAction.equalsIgnoreCase("Back")) {

				if (hasChanges) {
					setResult(13);
				}
				GlobalDataStore.selectedQuestionGuid = "";
				activity.finish();
			}

			// Sign off after saving uses the warnings and completedRequiredCount just recomputed
			// by computeTotals on the save thread. Any incomplete-section warning blocks sign off
			// first; after that, a shortfall in required answers does.
			if (pendingAction.equalsIgnoreCase("SignOff")) {

				String warningsString = "";

				// At most eight warning lines are joined with newlines. Example: with ten entries,
				// a group header and seven section titles fill the eight lines, and the last two
				// entries are dropped.
				if (warnings != null && warnings.size() > 0) {
					int count = 0;
					for (String x : (ArrayList<String>) warnings) {
						count++;
						if (warningsString.length() == 0) {
							warningsString = x;
						} else {
							warningsString += "\n" + x;
						}
						if (count == 8) {
							break;
						}
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(R.string.warning_incomplete_heading);
					builder.setMessage(warningsString);
					builder.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();
					return;
				}

				if (requiredCount != completedRequiredCount) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(R.string.warning_required_number_heading);
					builder.setMessage(R.string.warning_required_number);
					builder.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				} else {

					// With a sign-off option, the CySignoff screen takes over under request 4.
					// Otherwise a confirmation dialog is shown, but only while the status is
					// neither 3 nor 4, so an already signed-off set gets no prompt.
					if (GlobalDataStore.signoffOption > 0) {
						GlobalDataStore.signoffStarted = false;
						Intent i = new Intent(activity, CySignoff.class);
						activity.startActivityForResult(i, 4);
					} else {
						if (GlobalDataStore.activityStatusId != 4
								&& GlobalDataStore.activityStatusId != 3) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setTitle(R.string.confirm_signing_off_heading);
							builder.setMessage(R.string.confirm_signing_off);
							builder.setPositiveButton(R.string.button_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												String newActivityStatus = "";
												// signoffType 1 or 2 gives status 3; any other value
												// gives 4.
												switch (GlobalDataStore.signoffType) {
												case 1:
												case 2: {
													newActivityStatus = "3";
												}
													break;
												default: {
													newActivityStatus = "4";
												}
													break;
												}

												// Rec_Status -1 becomes 4 and any other value is
												// kept, the same rule the save statements use for
												// updated rows.
												String sSQL = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = '"
														+ newActivityStatus
														+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SignoffDate = '"
														+ DateUtils.getNowIso()
														+ "' WHERE SetGuid = '"
														+ sqlValue(GlobalDataStore.currentRecordGuid)
														+ "'";
												GlobalDataStore.database
														.executeNonQuery(sSQL);

												// Result 13 and finishing happen only when the
												// update succeeds; a DatabaseException just prints
												// its trace and leaves the activity open.
												setResult(13);
												activity.finish();
											} catch (DatabaseException e) {
												e.printStackTrace();
											}
										}
									});
							builder.setNegativeButton(R.string.button_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							builder.show(); // AlertDialog
						}

					}
				}

			}

			// Image capture after saving: the picture named photoGuid.png under ZalvevelImages on
			// the SD path is resized and a LinkImages row is inserted. The question's
			// SurveyResults row is flagged with SpareString2 '1', and the selected question is
			// marked as having an image.
			if (pendingAction.equalsIgnoreCase("Camera")) {

				// resize the captured image
				String destinationFile = GlobalDataStore.getSdPath()
						+ "/ZalvevelImages/" + GlobalDataStore.photoGuid
						+ ".png";
				// The image row takes photoGuid as both Rec_Id and ImageGuid.
				GlobalDataStore.resizeCameraImage(destinationFile);
				// This value goes into the ZOrder column of the LinkImages row.
				int imageType = 0;

				String sSQL = "";

				try {

					// photoGuid will be the same as ImageGuid on insert
					sSQL = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES('"
							+ GlobalDataStore.currentRecordGuid
							+ "', '"
							+ GlobalDataStore.currentLocationGuid
							+ "', '"
							+ GlobalDataStore.selectedQuestionGuid
							+ "', '"
							+ ((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
									: GlobalDataStore.userGuid)
							+ "', '"
							+ GlobalDataStore.photoGuid
							+ ".png"
							+ "', '"
							+ GlobalDataStore.photoGuid
							+ ".png"
							+ "', '"
							+ GlobalDataStore.packageGuid
							+ "', '"
							+ "00000000-0000-0000-0000-000000000000"
							+ "', '00000000-0000-0000-0000-000000000000', "
							+ imageType
							+ ", '"
							+ GlobalDataStore.photoGuid
							+ "', '3', 1, '" + DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "', '" + sqlValue(GlobalDataStore.photoGuid) + "')";

					GlobalDataStore.database.executeNonQuery(sSQL); // insert a
																	// new
																	// picture

					sSQL = "UPDATE SurveyResults SET SpareString2 = '1"
							+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
							+ " WHERE SurveyQuestionGuid = '"
							+ GlobalDataStore.selectedQuestionGuid
							+ "' AND PackageLocationGuid = '"
							+ GlobalDataStore.currentRecordGuid + "'";
					GlobalDataStore.database.executeNonQuery(sSQL);

					// Only reached when both statements succeed; a DatabaseException skips these
					// lines silently, leaving required and the list unchanged.
					GlobalDataStore.selectedQuestion.required = true;
					GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();

				} catch (DatabaseException e) {
				}

			}

		}
	};

	/**
	 * Walks every tab, section and question to rebuild the totals, the completed-required count
	 * and the warnings list. Types 3, 4, 7 and 51 with an answer other than "" or "-1" add
	 * category to the weight and a score to the value. A non-numeric answer scores 0 but still
	 * adds its weight.
	 */
	private void computeTotals() {

		totalValue = 0;
		totalWeight = 0;
		int itemWeight = 0;
		int itemScore = 0;
		completedRequiredCount = 0;
		int count = 0;
		int tally = 0;
		warnings = new ArrayList();

		for (ExpandableGroup group : (ArrayList<ExpandableGroup>) sections) {
			boolean displayGroup = false;
			for (QuestionSection section : (ArrayList<QuestionSection>) group.groups) {
				count = 0;
				tally = 0;
				for (QuestionItem item : (ArrayList<QuestionItem>) section.items) {

					if (item.type == 3
							|| item.type == 4
							|| item.type == 7
							|| item.type == 51) {
						if (!item.answer.equalsIgnoreCase("-1")
								&& !item.answer.equalsIgnoreCase("")) {
							itemWeight = 0;
							itemScore = 0;
							itemWeight = item.category;
							totalWeight += itemWeight;

							int selectedScore = 0;
							try {
								selectedScore = Integer.parseInt(item.answer);
							} catch (NumberFormatException nfe) {
							}

							itemScore = 0;
							// Types 3 and 7 score answer × version; types 4 and 51 score answer ×
							// category × version. Example: type 4 with answer "2", category 5 and
							// version 1 adds 5 to the weight and 10 to the value; with version 0
							// it adds 5 and 0.
							if (item.type == 3) {
								itemScore = selectedScore * item.version;
								totalValue += itemScore;
							} else if (item.type == 4) {
								itemScore = selectedScore * item.category * item.version;
								totalValue += itemScore;
							} else if (item.type == 7) {
								itemScore = selectedScore * item.version;
								totalValue += itemScore;
							} else if (item.type == 51) {
								itemScore = selectedScore * item.category * item.version;
								totalValue += itemScore;
							}
						}
					}

					// count skips type 50 questions, while tally counts every non-empty answer,
					// type 50 included. In a viewType 1 section, any difference between them
					// produces a warning.
					if (item.type != 50) {
						count++;
					}
					if (item.answer.length() > 0) {

						tally++;

						if (item.responseType == 2
								|| item.responseType == 3
								|| item.responseType == 4) {
							completedRequiredCount++;
						}

					}
				}

				// The group description is added once per tab, ahead of its first incomplete
				// section, and each section title follows, indented by two spaces.
				if (section.viewType == 1 && tally != count) {
					if (!displayGroup) {
						warnings.add(group.description + ":");
						displayGroup = true;
					}
					warnings.add("  " + section.title);
				}

			}
		}

	}

	/**
	 * Adds an empty tab when no questionnaire row was found, so the TabHost still has content. Its
	 * group has no sections, takes the next questionnaireZOrder and gets selectedGroup 3. Unlike
	 * loadQuestionnaire, the group joins sections before addTab, so a tab change fired by addTab
	 * already finds it.
	 */
	private void addPlaceholderTab(String name, String uid) {

		final ExpandableGroup group = new ExpandableGroup();
		group.name = uid;
		group.description = name;
		group.selectedChild = ++GlobalDataStore.questionnaireZOrder;
		group.selectedGroup = 3;

		View tabIndicator = createTabIndicator(tabHost.getContext(), name);
		// add the tab here
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(name).setIndicator(tabIndicator)
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						ExpandableListView l = new ExpandableListView(activity);
						l.setCacheColorHint(getResources().getColor(
								R.color.transparent));

						final QuestionAdapter adapter = new QuestionAdapter(
								activity, group.groups, true);
						l.setAdapter(adapter);

						group.listView = l;
						group.owner = adapter;
						return l;
					}
				});
		TabEntry entry = new TabEntry();
		entry.guid = uid;
		entry.tabSpec = tabSpec;
		tabEntries.add(entry);
		sections.add(group); // add group
		tabHost.addTab(tabSpec);
	}

	/**
	 * Marks the group and section changed, then takes every question whose option parent (history)
	 * equals sID out of the score by setting version 0. flags is normalized so that saveAnswers
	 * writes the question again; flags 0 is left alone, so such questions stay unwritten.
	 */
	private void resetByRelatedAnswer(ExpandableGroup group,
			QuestionSection section, String sID) {

		group.dirtyFlag = 1;
		section.dirtyFlag = 1;

		for (QuestionItem question : (ArrayList<QuestionItem>) section.items) {

			if (question.history.equalsIgnoreCase(sID)) {

				question.version = 0;

				if (question.flags != 0) {
					question.flags = CommonUtils.normalizeType(question.flags);
				}
			}
		}
	}

	/**
	 * Works like the reset methods beside it, but applies to every question in the section, the
	 * zero-answered question included.
	 */
	private void resetGroup(ExpandableGroup group, QuestionSection section) {

		group.dirtyFlag = 1;
		section.dirtyFlag = 1;

		for (QuestionItem question : (ArrayList<QuestionItem>) section.items) {
			question.version = 0;

			if (question.flags != 0) {
				question.flags = CommonUtils.normalizeType(question.flags);
			}
		}
	}

	/**
	 * Excludes every question that shares the comment parent sID, except the parent question
	 * itself. With the comment example from loading (A, B, C, D), sID A zeroes B, C and D but
	 * leaves A counted.
	 */
	private void resetByPrimaryAnswer(ExpandableGroup group,
			QuestionSection section, String sID) {

		group.dirtyFlag = 1;
		section.dirtyFlag = 1;

		for (QuestionItem question : (ArrayList<QuestionItem>) section.items) {
			if (question.extraOne.equalsIgnoreCase(sID)) { // related answer
				if (!question.questionGuid.equalsIgnoreCase(sID)) {
					question.version = 0;

					if (question.flags != 0) {
						question.flags = CommonUtils.normalizeType(question.flags);
					}
				}
			}
		}
	}

	/**
	 * Recounts only completedRequiredCount, leaving the totals and warnings as the last
	 * computeTotals left them; sign off uses it when no save thread runs.
	 */
	private void countCompletedRequired() {

		completedRequiredCount = 0;

		for (ExpandableGroup group : (ArrayList<ExpandableGroup>) sections) {
			for (QuestionSection section : (ArrayList<QuestionSection>) group.groups) {
				for (QuestionItem item : (ArrayList<QuestionItem>) section.items) {
					if (item.answer.length() > 0) {
						if (item.responseType == 2
								|| item.responseType == 3
								|| item.responseType == 4) {
							completedRequiredCount++;
						}
					}
				}
			}
		}

	}

	/**
	 * Finds the first question with responseType 2 and a non-empty answer, going through tabs,
	 * sections and questions in order, and returns that answer as the heading. A type 5 answer is
	 * parsed with DateUtils and reformatted as day, short month name, year and time in the default
	 * locale; if parsing fails, the raw answer stays. The found flag breaks all three loops at the
	 * first hit.
	 */
	private String computeHeading() {

		heading = "";

		DateFormat dfo = new SimpleDateFormat("dd MMM yyyy HH:mm");

		boolean found = false;
		for (ExpandableGroup group : (ArrayList<ExpandableGroup>) sections) {
			for (QuestionSection section : (ArrayList<QuestionSection>) group.groups) {
				for (QuestionItem item : (ArrayList<QuestionItem>) section.items) {
					if (item.responseType == 2) {
						String sValue = item.answer;
						if (sValue != null && sValue.length() > 0) {
							heading = item.answer;
							if (item.type == 5) { // Date formatting
								try {
									String temp = dfo.format(DateUtils
											.parseDate(sValue));
									heading = temp;
								} catch (Exception ex) {
								}
							}
							found = true;
							break;
						}
					}
				}
				if (found) {
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (heading.length() == 0) {
			heading = GlobalDataStore.formTitle; // default when no heading
													// question is answered

		}

		return heading;
	}

	/**
	 * Starts each activity with the answer-bottom row layout and the standard layout off, whatever
	 * the view menu last chose.
	 */
	private void setDisplayPrefs() {

		GlobalDataStore.standardQuestionRow = false;
		GlobalDataStore.answerBottomQuestionRow = true;

	}

	/**
	 * Kit mode loads the single questionnaire named by questionnaireGuid; staff mode loads every
	 * staff questionnaire with TypeId 4. Both queries return 0 for QuestionnaireZorder and
	 * Rec_Status. Each row becomes a tab through loadQuestionnaire, and no rows gives one
	 * placeholder tab.
	 */
	private void loadQuestionnaires() {

		String sSQL = "";

		if (GlobalDataStore.appMode == 0) {
			sSQL = "SELECT KitQuestionnaires.QuestionnaireGuid, 0 AS QuestionnaireZorder, 0 AS Rec_Status, KitQuestionnaires.ShortDescription, KitQuestionnaires.LongDescription FROM KitQuestionnaires WHERE KitQuestionnaires.QuestionnaireGuid = '"
					+ sqlValue(GlobalDataStore.questionnaireGuid) + "'";
		} else {
			sSQL = "SELECT StaffQuestionnaires.QuestionnaireGuid, 0 AS QuestionnaireZorder, 0 AS Rec_Status, StaffQuestionnaires.ShortDescription, StaffQuestionnaires.LongDescription FROM StaffQuestionnaires WHERE StaffQuestionnaires.TypeId = 4";
		}

		// Reset before loading because loadQuestionnaire adds to requiredCount for every required
		// question it reads.
		requiredCount = 0;
		completedRequiredCount = 0;

		ArrayList dataRow = GlobalDataStore.database.executeQuery(sSQL);

		if (dataRow.size() > 0) {

			questionnaireCount = dataRow.size();

			for (Object x : dataRow) {
				View v = new TextView(activity); // v is not used except to pass
													// something
				Row selectedRow = (Row) x;
				loadQuestionnaire(v, selectedRow);
			}
		} else {
			addPlaceholderTab("", ""); // placeholder tab when no questionnaire
										// is found
		}

		return;
	}

	/**
	 * Restores every question in the section to full scoring. saveAnswers calls it on changed
	 * sections before reapplying the zero-answer exclusions, so the CalculateScore values loaded
	 * for those sections are worked out again.
	 */
	private void resetGroupScores(QuestionSection section) {

		for (QuestionItem question : (ArrayList<QuestionItem>) section.items) {
			question.version = 1;
		}
	}

	/**
	 * Records the action, then, unless activityReady is set, shows a blocking dialog and starts a
	 * worker thread. The thread saves when anyChanges is set, and otherwise only recomputes totals
	 * and heading; either way it ends by posting to resultHandler, which performs pendingAction.
	 * With activityReady set nothing runs and busy stays false, so callers go on with their own
	 * inline path.
	 */
	private void saveInBackground(String action) {

		pendingAction = action;

		if (GlobalDataStore.activityReady) {
			return;
		}

		busy = true;

		progressDialog
				.setMessage(getString(R.string.progress_saving_results_bkg));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (anyChanges) {

					// Set before writing, so the caller gets result 13 even if the save below
					// fails.
					hasChanges = true;

					try {
						if (GlobalDataStore.appMode == 0) {
							if (assignedDateTime.length() == 0) {
								Log.v("KitForms", "sAssignedDateTime blank");
							}

							// Status 1 marks the first save of this set. For kitchen forms (packageTypeId 2) a status
							// row is inserted first; in every case the status becomes 2.
							if (GlobalDataStore.activityStatusId == 1) {

								String sSQL = "";

								// The inserted status row uses the current record GUID as both
								// SetGuid and Rec_Id. It keeps the set on the device until now
								// plus storeOnPdaDays days, and carries Rec_Status 3 like the
								// other rows created here.
								if (GlobalDataStore.packageTypeId == 2) {
									String storeOnPdaDays = DateUtils
											.nowPlusDays(GlobalDataStore.storeOnPdaDays);

									sSQL = "INSERT INTO Lnk_KitActivityStatus (SetGuid,Rec_Id,LocationGuid,QuestionnaireGuid,ActivityStatusId,"
											+ "AssignedDateTime,StoreOnPdaUntilDateTime,UserGuid,"
											+ "DurationStartDate,UserFullName,HideClosedOnPDA,ModifiedOn,Rec_Status) VALUES ('"
											+ sqlValue(GlobalDataStore.currentRecordGuid)
											+ "','"
											+ sqlValue(GlobalDataStore.currentRecordGuid)
											+ "','"
											+ sqlValue(GlobalDataStore.currentLocationGuid)
											+ "','"
											+ sqlValue(GlobalDataStore.questionnaireGuid)
											+ "',"
											+ 2
											+ ",'"
											+ sqlValue(assignedDateTime)
											+ "','"
											+ sqlValue(storeOnPdaDays)
											+ "','"
											+ sqlValue((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
													: GlobalDataStore.userGuid)
											+ "','"
											+ DateUtils.getNowIso()
											+ "','"
											+ CommonUtils.escapeSql(GlobalDataStore.userFullName)
											+ "','false', '"
											+ DateUtils.getNowIso()
											+ "',3)";

									// were now in progress
									GlobalDataStore.database
											.executeNonQuery(sSQL);
									// lastActivityStatus 3 is recorded for the new row; it is
									// normalized and written again after the status update below.
									GlobalDataStore.lastActivityStatus = 3;
									GlobalDataStore.activityStatusId = 2;
								}

								GlobalDataStore.activityStatusId = 2;
								hasChanges = true;
							}

							GlobalDataStore.assignedOnPda = true;

						}

						// saveAnswers must come first. Its exclusion pass changes the item
						// versions that computeTotals multiplies by, and its writes must finish
						// before the status row records the totals.
						saveAnswers();

						computeHeading();

						computeTotals();

						if (GlobalDataStore.appMode == 0) {

							// The heading is capped at 255 characters before it is stored; a
							// 300-character answer keeps its first 255.
							if (heading != null && heading.length() > 255) {

								heading = heading.substring(0, 255);
							}

							// The normalized value is applied only after the UPDATE succeeds, so a
							// failed update leaves lastActivityStatus as it was.
							int tempLastActivityStatus = CommonUtils
									.normalizeType(GlobalDataStore.lastActivityStatus);

							// update the overall heading and score
							String sSQL = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = "
									+ GlobalDataStore.activityStatusId
									+ " , DurationEndDate = '"
									+ DateUtils.getNowIso()
									+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END , TotalValue = '"
									+ totalValue + "', TotalWeight = '"
									+ totalWeight + "', Heading = '"
									+ CommonUtils.escapeSql(heading)
									+ "' WHERE (SetGuid = '"
									+ sqlValue(GlobalDataStore.currentRecordGuid)
									+ "')";
							GlobalDataStore.database.executeNonQuery(sSQL);

							GlobalDataStore.lastActivityStatus = tempLastActivityStatus;

						}

						// Cleared only when the save completed; after a DatabaseException the edits stay pending.
						anyChanges = false;
					} catch (DatabaseException e) {
						// The failure is logged and shown as a toast on the UI thread.
						// resultHandler is still posted, so the pending action (back, exit or sign
						// off) goes ahead after a failed save while anyChanges stays set.
						Log.e("KitForms", "Save failed", e);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, "Results could not be saved",
										Toast.LENGTH_LONG).show();
							}
						});
					}

				} else {

					// no save required
					computeTotals();

					computeHeading();
				}

				resultHandler.sendEmptyMessage(0);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Escapes a value for use inside a quoted SQL literal; String.valueOf first turns null into
	 * the text "null".
	 */
	private static String sqlValue(Object value) {
		return CommonUtils.escapeSql(String.valueOf(value));
	}

	/**
	 * Works in two passes. First, in each changed section, every question is reset to full
	 * scoring, and each type 4 or 51 question answered "0" removes questions from the score
	 * according to its responseType. Second, inside one transaction, every question of a changed
	 * section is written: loaded rows with status 3 or 4 are updated by Rec_Id, and others are
	 * inserted or updated by key according to flags. A DatabaseException rolls back the writes and
	 * propagates to the caller.
	 */
	private void saveAnswers() throws DatabaseException {

		// reapply score exclusions in changed sections for answers of 0
		for (ExpandableGroup group : (ArrayList<ExpandableGroup>) sections) {
			if (group.dirtyFlag == 1) {
				for (QuestionSection section : (ArrayList<QuestionSection>) group.groups) {
					if (section.dirtyFlag == 1) {

						resetGroupScores(section);

						for (QuestionItem item : (ArrayList<QuestionItem>) section.items) {
							// This check runs after earlier questions in the same pass may already
							// have zeroed this one. Example: with two type 4 questions answered
							// "0", both with responseType 3 and no comment parent, the first
							// zeroes the whole section, so the second is skipped.
							if (item.version == 1) {
								if (item.type == 4
										|| item.type == 51) {
									if (!item.answer.equalsIgnoreCase("0")) {
										continue;
									}

									// A comment parent exists when a type 50 question came earlier
									// in the section, as set up in loadQuestionnaire.
									boolean hasRelatedAnswer = (item.extraOne
											.length() == 0) ? false : true;
									switch (item.responseType) {
									// responseType 1 removes only this question. Values 2 and 3
									// remove its related questions (by option parent for type 51,
									// otherwise by comment parent), or the whole section when
									// there is no comment parent. Value 4 does the same, but
									// removes the whole section outright when changed is set.
									case 1: {
										item.version = 0;
										section.dirtyFlag = 1;
										item.flags = CommonUtils.normalizeType(item.flags);
										group.dirtyFlag = 1;
									}
										break;

									case 2:
									case 3: {
										if (hasRelatedAnswer) {
											if (item.type == 51) {
												resetByRelatedAnswer(group,
														section, item.history);
											} else {
												resetByPrimaryAnswer(group,
														section, item.extraOne);
											}
										} else {
											resetGroup(group, section);
										}
									}
										break;

									case 4: {
										if (item.changed) {
											resetGroup(group, section);
										} else {
											if (hasRelatedAnswer) {
												if (item.type == 51) {
													resetByRelatedAnswer(group,
															section, item.history);
												} else {
													resetByPrimaryAnswer(group,
															section, item.extraOne);
												}
											} else {
												resetGroup(group, section);
											}
										}
									}
										break;

									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		String sSQL = "";
		String blobBase64 = "";
		byte[] bytes;
		ArrayList insertedItems = new ArrayList();

		String currentDateTime = DateUtils.getNowIso();

		try {
			// Every write of this pass shares one transaction. endTransaction in the finally block
			// commits only when setTransactionSuccessful was reached, so an exception undoes all
			// writes of this save.
			GlobalDataStore.database.database.beginTransaction();

			// ##################Save results###################

			for (ExpandableGroup group : (ArrayList<ExpandableGroup>) sections) {
				if (group.dirtyFlag == 1) {
					// The changed flags are cleared only after the transaction commits.
					for (QuestionSection section : (ArrayList<QuestionSection>) group.groups) {
						if (section.dirtyFlag == 1) {
							for (QuestionItem item : (ArrayList<QuestionItem>) section.items) {
								blobBase64 = "";

								// results with Rec_Status 3 or 4 are updated by
								// Rec_Id
								if (item.sequence == 3
										|| item.sequence == 4) {
									sSQL = "UPDATE KitResults SET ItemData = '"
											+ CommonUtils.escapeSql(item.answer)
											+ "', Notes = '"
											+ CommonUtils
													.escapeSql(item.comment)
											+ "', ModifiedDateTime = '"
											+ sqlValue(item.timestamp)
											+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, CalculateScore = '"
											+ item.version
											+ "', QuestionTypeId = '"
											+ item.type
											+ "', QuestionNote = '"
											+ CommonUtils.escapeSql(item.remarks)
											+ "', QuestionZOrder = '"
											+ item.position
											+ "', QuestionGroupZOrder = '"
											+ section.rank + "', ImagePresent = '"
											+ ((item.required) ? 1 : 0)
											+ "' WHERE (Rec_Id = '" + sqlValue(item.code)
											+ "' )";

									if (item.type == 11
											|| item.type == 6) {
										// The whole file is read into memory and base64-encoded
										// for Doc, and a read error leaves Doc empty. With no file
										// path, the file name and answer are cleared, so the row
										// records no file.
										if (item.pendingValue.length() > 0) { // make sure
																			// file is
																			// there to
																			// read
											try {
												File file = new File(item.pendingValue);
												bytes = new byte[(int) file
														.length()];
												FileInputStream fs = new FileInputStream(
														file);
												try {
													fs.read(bytes);
												} finally {
													fs.close();
												}
												blobBase64 = Base64.encodeToString(bytes,
														0);
											} catch (Exception ex) {
											}

										} else {
											item.pendingComment = "";
											item.answer = "";
										}

										sSQL = "UPDATE KitResults SET ItemData = '"
												+ CommonUtils
														.escapeSql(item.answer)
												+ "', Notes = '"
												+ CommonUtils
														.escapeSql(item.comment)
												+ "', ModifiedDateTime = '"
												+ sqlValue(item.timestamp)
												+ "', CalculateScore = '"
												+ item.version
												+ "', QuestionTypeId = '"
												+ item.type
												+ "', QuestionNote = '"
												+ CommonUtils
														.escapeSql(item.remarks)
												+ "', QuestionZOrder = '"
												+ item.position
												+ "', QuestionGroupZOrder = '"
												+ section.rank
												+ "', ImagePresent = '"
												+ ((item.required) ? 1 : 0)
												+ "', SpareBinary1 = '"
												+ sqlValue(item.pendingComment)
												+ "', Doc = '"
												+ blobBase64
												+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '"
												+ sqlValue(item.code) + "' )";

									}

									// Staff mode replaces the kit statement with an update of
									// StaffDetailsResults, stamped with the save time instead of
									// the item's timestamp.
									if (GlobalDataStore.appMode == 1) {
										sSQL = "UPDATE StaffDetailsResults SET ItemData = '"
												+ CommonUtils
														.escapeSql(item.answer)
												+ "', Notes = '"
												+ CommonUtils
														.escapeSql(item.comment)
												+ "', ModifiedDateTime = '"
												+ currentDateTime
												+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
												+ " WHERE (Rec_Id = '" + sqlValue(item.code)
												+ "' )";
									}

									if (item.flags > -1) {
										GlobalDataStore.database
												.executeNonQuery(sSQL);
									}
									continue;
								}

								// flags 3 inserts a new row, and 4 updates the existing one by
								// set, questionnaire, question and section. Any other value writes
								// nothing, such as -1 for a loaded result or 0 for an untouched
								// packageTypeId 8 question.
								switch (item.flags) {
								case 3: {
									// A fresh random UUID becomes the Rec_Id of the new row and,
									// after the insert, the item's code.
									String sID = UUID.randomUUID().toString();

									sSQL = "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, QuestionGroupGuid, QuestionGroupDesc, "
											+ "QuestionGuid, QuestionDesc, UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, ImagePresent, Notes, ModifiedOn, "
											+ "QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Rec_Status) VALUES('"
											+ sID
											+ "', '"
											+ sqlValue(GlobalDataStore.currentRecordGuid)
											+ "', '"
											+ sqlValue(group.name)
											+ "', '"
											+ sqlValue(GlobalDataStore.currentLocationGuid)
											+ "', '"
											+ CommonUtils
													.escapeSql(group.description)
											+ "', '"
											+ sqlValue(section.guid)
											+ "', '"
											+ CommonUtils
													.escapeSql(section.title)
											+ "', '"
											+ sqlValue(item.questionGuid)
											+ "', '"
											+ CommonUtils
													.escapeSql(item.questionPrompt)
											+ "', '"
											+ sqlValue((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
													: GlobalDataStore.userGuid)
											+ "', '"
											+ CommonUtils
													.escapeSql(item.answer)
											+ "', '"
											+ sqlValue(item.timestamp)
											+ "', '"
											+ sqlValue(item.timestamp)
											+ "', '"
											+ sqlValue(assignedDateTime)
											+ "', "
											+ item.version
											+ ", '"
											+ ((item.required) ? 1 : 0)
											+ "', '"
											+ CommonUtils.escapeSql(item.comment)
											+ "', '"
											+ currentDateTime
											+ "', '"
											+ item.type
											+ "', '"
											+ CommonUtils.escapeSql(item.remarks)
											+ "', '"
											+ item.position
											+ "', '"
											+ section.rank
											+ "', 3)";

									// File questions reuse the same UUID and add the file name and
									// the base64 file content; when the path is empty, the file
									// name and answer are cleared first.
									if ((item.type == 11 || item.type == 6)) {
										if (item.pendingValue.length() > 0) { // make sure
																			// file is
																			// there to
																			// read
											try {
												File file = new File(item.pendingValue);
												bytes = new byte[(int) file
														.length()];
												FileInputStream fs = new FileInputStream(
														file);
												try {
													fs.read(bytes);
												} finally {
													fs.close();
												}
												blobBase64 = Base64.encodeToString(bytes,
														0);
											} catch (Exception ex) {
											}

										} else {
											item.pendingComment = "";
											item.answer = "";
										}

										sSQL = "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, QuestionGroupGuid, QuestionGroupDesc, "
												+ "QuestionGuid, QuestionDesc, UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, ImagePresent, Notes, ModifiedOn, "
												+ "Rec_Status, SpareBinary1, QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Doc) VALUES('"
												+ sID
												+ "', '"
												+ sqlValue(GlobalDataStore.currentRecordGuid)
												+ "', '"
												+ sqlValue(group.name)
												+ "', '"
												+ sqlValue(GlobalDataStore.currentLocationGuid)
												+ "', '"
												+ CommonUtils
														.escapeSql(group.description)
												+ "', '"
												+ sqlValue(section.guid)
												+ "', '"
												+ CommonUtils
														.escapeSql(section.title)
												+ "', '"
												+ sqlValue(item.questionGuid)
												+ "', '"
												+ CommonUtils
														.escapeSql(item.questionPrompt)
												+ "', '"
												+ sqlValue((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
														: GlobalDataStore.userGuid)
												+ "', '"
												+ CommonUtils
														.escapeSql(item.answer)
												+ "', '"
												+ sqlValue(item.timestamp)
												+ "', '"
												+ sqlValue(item.timestamp)
												+ "', '"
												+ sqlValue(assignedDateTime)
												+ "', "
												+ item.version
												+ ", '"
												+ ((item.required) ? 1 : 0)
												+ "', '"
												+ CommonUtils.escapeSql(item.comment)
												+ "', '"
												+ currentDateTime
												+ "', 3, '"
												+ sqlValue(item.pendingComment)
												+ "', '"
												+ item.type
												+ "', '"
												+ CommonUtils.escapeSql(item.remarks)
												+ "', '"
												+ item.position
												+ "', '"
												+ section.rank
												+ "', '" + blobBase64 + "')";
									}

									// Staff mode writes a StaffDetailsResults row instead, with
									// the alternate user as StaffGuid.
									if (GlobalDataStore.appMode == 1) {
										sSQL = "INSERT INTO StaffDetailsResults (Rec_Id, StaffGuid, QuestionnaireGuid, GroupGuid, QuestionGuid, LocationGuid, ActionGuid, UserGuid, ItemData, ModifiedDateTime, Notes, ModifiedOn, Rec_Status) VALUES('"
												+ sID
												+ "', '"
												+ sqlValue(GlobalDataStore.alternateUserGuid)
												+ "', '"
												+ sqlValue(group.name)
												+ "', '"
												+ sqlValue(section.guid)
												+ "', '"
												+ sqlValue(item.questionGuid)
												+ "', '"
												+ sqlValue(GlobalDataStore.currentLocationGuid)
												+ "', '"
												+ "00000000-0000-0000-0000-000000000000"
												+ "', '"
												+ sqlValue((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
														: GlobalDataStore.userGuid)
												+ "', '"
												+ CommonUtils.escapeSql(item.answer)
												+ "', '"
												+ currentDateTime
												+ "', '"
												+ CommonUtils.escapeSql(item.comment)
												+ "', '" + currentDateTime
												+ "', 3)";

									}
									GlobalDataStore.database
											.executeNonQuery(sSQL);
									// Remembered so that their sequence can become 3 after the
									// commit, while code takes the new id at once. If the
									// transaction later rolls back, sequence stays unchanged and
									// flags is still 3, so the next save inserts again with a new
									// id.
									insertedItems.add(item);
									item.code = sID;
								}
									break;

								case 4: {
									sSQL = "UPDATE KitResults SET ItemData = '"
											+ CommonUtils.escapeSql(item.answer)
											+ "', Notes = '"
											+ CommonUtils
													.escapeSql(item.comment)
											+ "', ModifiedDateTime = '"
											+ sqlValue(item.timestamp)
											+ "', CalculateScore = '"
											+ item.version
											+ "', QuestionTypeId = '"
											+ item.type
											+ "', QuestionNote = '"
											+ CommonUtils.escapeSql(item.remarks)
											+ "', QuestionZOrder = '"
											+ item.position
											+ "', QuestionGroupZOrder = '"
											+ section.rank
											+ "', ImagePresent = '"
											+ ((item.required) ? 1 : 0)
											+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (SetGuid = '"
											+ sqlValue(GlobalDataStore.currentRecordGuid)
											+ "' AND QuestionnaireGuid = '"
											+ sqlValue(group.name)
											+ "' AND QuestionGuid = '"
											+ sqlValue(item.questionGuid)
											+ "' AND QuestionGroupGuid = '"
											+ sqlValue(section.guid) + "' )";

									// Only type 11 gets its file written in this branch; a type 6
									// question keeps the plain update above.
									if (item.type == 11) {
										if (item.pendingValue.length() > 0) { // make sure
																			// file is
																			// there to
																			// read
											try {
												File file = new File(item.pendingValue);
												bytes = new byte[(int) file
														.length()];
												FileInputStream fs = new FileInputStream(
														file);
												try {
													fs.read(bytes);
												} finally {
													fs.close();
												}
												blobBase64 = Base64.encodeToString(bytes,
														0);
											} catch (Exception ex) {
											}

										} else {
											item.pendingComment = "";
											item.answer = "";
										}

										sSQL = "UPDATE KitResults SET ItemData = '"
												+ CommonUtils.escapeSql(item.answer)
												+ "', Notes = '"
												+ CommonUtils
														.escapeSql(item.comment)
												+ "', ModifiedDateTime = '"
												+ sqlValue(item.timestamp)
												+ "', CalculateScore = '"
												+ item.version
												+ "', QuestionTypeId = '"
												+ item.type
												+ "', QuestionNote = '"
												+ CommonUtils.escapeSql(item.remarks)
												+ "', QuestionZOrder = '"
												+ item.position
												+ "', QuestionGroupZOrder = '"
												+ section.rank
												+ "', ImagePresent = '"
												+ ((item.required) ? 1 : 0)
												+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SpareBinary1 = '"
												+ sqlValue(item.pendingComment)
												+ "', Doc = '"
												+ blobBase64
												+ "' WHERE (SetGuid = '"
												+ sqlValue(GlobalDataStore.currentRecordGuid)
												+ "' AND QuestionnaireGuid = '"
												+ sqlValue(group.name)
												+ "' AND QuestionGuid = '"
												+ sqlValue(item.questionGuid)
												+ "' AND QuestionGroupGuid = '"
												+ sqlValue(section.guid) + "' )";
									}

									// Staff mode updates by staff, questionnaire, question and
									// group instead.
									if (GlobalDataStore.appMode == 1) {
										sSQL = "UPDATE StaffDetailsResults SET ItemData = '"
												+ CommonUtils
														.escapeSql(item.answer)
												+ "', Notes = '"
												+ CommonUtils
														.escapeSql(item.comment)
												+ "', ModifiedDateTime = '"
												+ currentDateTime
												+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
												+ " WHERE (StaffGuid = '"
												+ sqlValue(GlobalDataStore.alternateUserGuid)
												+ "' AND QuestionnaireGuid = '"
												+ sqlValue(group.name)
												+ "' AND QuestionGuid = '"
												+ sqlValue(item.questionGuid)
												+ "' AND GroupGuid = '"
												+ sqlValue(section.guid) + "' )";
									}
									GlobalDataStore.database
											.executeNonQuery(sSQL);
								}
									break;
								} // End Switch item Add/Update
							}
						}
					}
				}
			}

			// Reached only when every statement succeeded; without it, endTransaction rolls
			// everything back.
			GlobalDataStore.database.database.setTransactionSuccessful();
		} finally {
			GlobalDataStore.database.database.endTransaction();
		}

		// Reached only when the transaction committed.
		for (ExpandableGroup group : (ArrayList<ExpandableGroup>) sections) {
			if (group.dirtyFlag == 1) {
				// Every section of a dirty group is cleared, including sections that were not
				// dirty.
				group.dirtyFlag = 0;
				for (QuestionSection section : (ArrayList<QuestionSection>) group.groups) {
					section.dirtyFlag = 0;
				}
			}
		}
		// From now on these items count as stored rows and are updated by Rec_Id on later saves.
		for (QuestionItem item : (ArrayList<QuestionItem>) insertedItems) {
			item.sequence = 3;
		}

	}

	/**
	 * Unless activityReady is set, this always starts a save with action SignOff and returns,
	 * because saveInBackground sets busy; resultHandler then runs the same checks. The inline
	 * checks below therefore run only when activityReady is set. They use countCompletedRequired
	 * and whatever warnings the last computeTotals produced.
	 */
	private void onSignOffClicked() {

		if (!GlobalDataStore.activityReady) {
			saveInBackground("SignOff");
		}

		if (busy) {
			return;
		}

		// Only the required count is refreshed here; the warnings are not rebuilt.
		countCompletedRequired();
		computeHeading();

		String warningsString = "";

		if (warnings != null && warnings.size() > 0) {
			int count = 0;
			for (String x : (ArrayList<String>) warnings) {
				count++;
				if (warningsString.length() == 0) {
					warningsString = x;
				} else {
					warningsString += "\n" + x;
				}
				if (count == 8) {
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.warning_incomplete_heading);
			builder.setMessage(warningsString);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.show();
			return;
		}

		if (requiredCount != completedRequiredCount) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.warning_required_number_heading);
			builder.setMessage(R.string.warning_required_number);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		} else {
			// Prompt for sign off if required
			if (GlobalDataStore.signoffOption > 0) {
				GlobalDataStore.signoffStarted = false;
				Intent i = new Intent(activity, CySignoff.class);
				activity.startActivityForResult(i, 4);
			} else {
				// Sets that are already signed off (status 3 or 4) get no prompt.
				if (GlobalDataStore.activityStatusId != 4
						&& GlobalDataStore.activityStatusId != 3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(R.string.confirm_signing_off_heading);
					builder.setMessage(R.string.confirm_signing_off);
					builder.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									try {
										// set the status to complete (or
										// validated)
										String newActivityStatus = "";
										switch (GlobalDataStore.signoffType) {
										case 1:
										case 2: {
											newActivityStatus = "3";
										}
											break;
										default: {
											newActivityStatus = "4";
										}
											break;
										}

										String sSQL = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = '"
												+ newActivityStatus
												+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SignoffDate = '"
												+ DateUtils.getNowIso()
												+ "' WHERE SetGuid = '"
												+ sqlValue(GlobalDataStore.currentRecordGuid)
												+ "'";
										GlobalDataStore.database
												.executeNonQuery(sSQL);
									} catch (DatabaseException e) {
										e.printStackTrace();
									}
									// Result 13 and finishing follow the try block, so they run
									// even when the update threw.
									setResult(13);
									activity.finish();

								}
							});
					builder.setNegativeButton(R.string.button_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}
			}
		}
	}

	/**
	 * Copies the whole source file to newPath through FileChannel.transferTo, creating or
	 * overwriting the destination; both streams are closed even when the copy throws.
	 */
	public void copyFile(String sourceDir, String newPath) throws IOException {
		File source = new File(sourceDir);
		File destination = new File(newPath);
		FileInputStream fis = new FileInputStream(source);
		try {
			FileOutputStream fos = new FileOutputStream(destination);
			try {
				FileChannel src = fis.getChannel();
				FileChannel dest = fos.getChannel();
				src.transferTo(0, src.size(), dest);
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
	 * row. getColumnIndexOrThrow throws IllegalArgumentException when the result has no such
	 * column, and managedQuery leaves closing the cursor to the activity.
	 */
	public String getPathFromUri(Uri uri) {
		Cursor cursor = managedQuery(uri, new String[] { android.provider.MediaStore.Images.Media.DATA },
				null, null, null);

		int columnIndex = cursor
				.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);

		cursor.moveToFirst();

		return cursor.getString(columnIndex);
	}

	/**
	 * Handles results from the screens this activity starts. Result codes 14 and 16 are handled
	 * first for any request; the request code then selects question-specific work, and a final
	 * check turns result 999 into an exit.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2 = this;

		switch (resultCode) {
		// finish does not end this method, so the request-code switch and the 999 check still run
		// after result 14.
		case 14: {
			setResult(13);
			activity.finish();
		}
			break;
		// Result 16 only redraws the open questionnaire.
		case 16: {
			GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
		}
		}

		switch (requestCode) {
		// For a type 6 question a finished capture is stored as photoGuid.png under
		// ZalvevelImages/Docs and marked answered with "1". A cancelled one returns with nothing
		// changed. Other types are marked changed either way.
		case 666: {
			if (!GlobalDataStore.activityReady) {
				if (GlobalDataStore.selectedQuestion.type == 6) {
					// get result

					if (resultCode != Activity.RESULT_OK) {
						return;
					}

					GlobalDataStore.selectedQuestion.answer = "1"; // A captured
																	// image
																	// will have
																	// a
																	// value
					GlobalDataStore.selectedQuestion.pendingComment = GlobalDataStore.photoGuid
							+ ".png";
					GlobalDataStore.selectedQuestion.pendingValue = GlobalDataStore.storagePath
							+ "/ZalvevelImages/Docs/"
							+ (GlobalDataStore.selectedQuestion.pendingComment);
					GlobalDataStore.resizeCameraImage(GlobalDataStore.selectedQuestion.pendingValue);
					GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
				}
				// These steps are what saveAnswers needs to write the question. The section and
				// group dirty flags make it visit them, flags passed through normalizeType decides
				// between insert and update, and anyChanges makes the save thread write at all.
				GlobalDataStore.currentSection.dirtyFlag = 1;
				GlobalDataStore.selectedQuestion.flags = CommonUtils
						.normalizeType(GlobalDataStore.selectedQuestion.flags);
				GlobalDataStore.selectedQuestion.timestamp = DateUtils.getNowIso();
				GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
				anyChanges = true;
			}
		}
			break;
		case 6: {
			// For a set with activityReady or still at status 1, the signature flag is cleared and
			// nothing else happens, not even a redraw.
			if (!GlobalDataStore.activityReady
					&& GlobalDataStore.activityStatusId != 1) {
				if (GlobalDataStore.awaitingSignature) {
					// Result 15 while a signature is awaited clears the answer and the on-screen
					// signature and date, marking the question changed; any other result locks the
					// question. Outside signature capture, 15 unlocks and anything else locks.
					if (resultCode == 15) {
						GlobalDataStore.selectedQuestion.answer = "";
						GlobalDataStore.signatureEdit.setText("");
						if (GlobalDataStore.signatureDateView != null) {
							GlobalDataStore.signatureDateView.setText("");
						}
						GlobalDataStore.currentSection.dirtyFlag = 1;
						GlobalDataStore.selectedQuestion.flags = CommonUtils
								.normalizeType(GlobalDataStore.selectedQuestion.flags);
						GlobalDataStore.selectedQuestion.timestamp = DateUtils.getNowIso();
						GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
						anyChanges = true;
					} else {
						GlobalDataStore.selectedQuestion.locked = true;
					}
					GlobalDataStore.awaitingSignature = false;
				} else {
					if (resultCode == 15) {
						GlobalDataStore.selectedQuestion.locked = false;
					} else {
						GlobalDataStore.selectedQuestion.locked = true;
					}
				}
			} else {
				GlobalDataStore.awaitingSignature = false;
				return;
			}
			GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();

		}
			break;
		case 777: {

			// The picked image is copied to photoGuid.png and resized. On an IOException nothing
			// is marked changed.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				uri.getPath();

				String realPathFromURI = getPathFromUri(uri);

				// The answer and file fields are set before the copy, so they stay set even when
				// the copy fails and nothing is marked changed.
				GlobalDataStore.selectedQuestion.answer = "1"; // A captured image
																// will
																// have a
																// value
				GlobalDataStore.selectedQuestion.pendingComment = GlobalDataStore.photoGuid
						+ ".png";
				GlobalDataStore.selectedQuestion.pendingValue = GlobalDataStore.storagePath
						+ "/ZalvevelImages/Docs/"
						+ (GlobalDataStore.selectedQuestion.pendingComment);

				try {
					copyFile(realPathFromURI, GlobalDataStore.selectedQuestion.pendingValue);
					GlobalDataStore.resizeCameraImage(GlobalDataStore.selectedQuestion.pendingValue);
					GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
					GlobalDataStore.currentSection.dirtyFlag = 1;
					GlobalDataStore.selectedQuestion.flags = CommonUtils
							.normalizeType(GlobalDataStore.selectedQuestion.flags);
					GlobalDataStore.selectedQuestion.timestamp = DateUtils.getNowIso();
					GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
					anyChanges = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
			break;
		case 7: {
			if (resultCode == Activity.RESULT_OK) {

				if (GlobalDataStore.activityReady) {
					return;
				}
				// With activityReady false, saveInBackground always sets busy, so this returns
				// right after; resultHandler's Camera branch performs the image insert once the
				// save finishes.
				saveInBackground("Camera");

				if (busy) {
					return;
				}

				String destinationFile = GlobalDataStore.getSdPath()
						+ "/ZalvevelImages/" + GlobalDataStore.photoGuid
						+ ".png";
				GlobalDataStore.resizeCameraImage(destinationFile);
				int imageType = 0;

				String sSQL = "";

				try {

					// photoGuid will be the same as ImageGuid on insert
					sSQL = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES('"
							+ GlobalDataStore.currentRecordGuid
							+ "', '"
							+ GlobalDataStore.currentLocationGuid
							+ "', '"
							+ GlobalDataStore.selectedQuestionGuid
							+ "', '"
							+ ((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
									: GlobalDataStore.userGuid)
							+ "', '"
							+ GlobalDataStore.photoGuid
							+ ".png"
							+ "', '"
							+ GlobalDataStore.photoGuid
							+ ".png"
							+ "', '"
							+ GlobalDataStore.packageGuid
							+ "', '"
							+ "00000000-0000-0000-0000-000000000000"
							+ "', '00000000-0000-0000-0000-000000000000', "
							+ imageType
							+ ", '"
							+ GlobalDataStore.photoGuid
							+ "', '3', 1, '"
							+ DateUtils.getNowIso() + "', '" 
							+ DateUtils.getNowIso() + "', '" + sqlValue(GlobalDataStore.photoGuid) + "')";

					GlobalDataStore.database.executeNonQuery(sSQL); // insert a
																	// new
																	// picture

					sSQL = "UPDATE SurveyResults SET SpareString2 = '1"
							+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
							+ " WHERE SurveyQuestionGuid = '"
							+ GlobalDataStore.selectedQuestionGuid
							+ "' AND PackageLocationGuid = '"
							+ GlobalDataStore.currentRecordGuid + "'";
					GlobalDataStore.database.executeNonQuery(sSQL);

					GlobalDataStore.selectedQuestion.required = true;
					GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();

				} catch (DatabaseException e) {
				}

			}
		}
			break;
		case 8: {
			// Result 15 removes the image flag: SpareString2 goes back to '0' and required is
			// cleared; database errors are ignored.
			if (resultCode == 15) {

				if (GlobalDataStore.activityReady) {
					return;
				}

				try {

					String sSQL = "UPDATE SurveyResults SET SpareString2 = '0"
							+ "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
							+ " WHERE SurveyQuestionGuid = '"
							+ sqlValue(GlobalDataStore.selectedQuestionGuid)
							+ "' AND PackageLocationGuid = '"
							+ sqlValue(GlobalDataStore.currentRecordGuid) + "'";
					GlobalDataStore.database.executeNonQuery(sSQL);

					GlobalDataStore.selectedQuestion.required = false;
					GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();

				} catch (DatabaseException e) {
				}

			}

		}
			break;
		}

		// An exit request from a child screen first saves pending edits with action
		// FORCE_EXIT_APP, whose resultHandler branch finishes with 999; without edits, the
		// activity finishes with 999 at once.
		if (resultCode == 999) {

			if (!GlobalDataStore.activityReady) {

				if (anyChanges) {
					saveInBackground("FORCE_EXIT_APP");
				} else {
					activity.setResult(999);
					activity.finish();
				}
			} else {
				activity.setResult(999);
				activity.finish();
			}
			return;
		}
	}

	/**
	 * Recomputes landscapeMode for the new configuration, then redraws the open questionnaire;
	 * openQuestionnaire must already be set.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		GlobalDataStore.landscapeMode = false;
		if (GlobalDataStore.isLandscapeOrientation(activity)) {
			GlobalDataStore.landscapeMode = true;
		}

		GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();

	}

	/**
	 * Sets up the dialog, titles and tab listener, then posts the load through expandHandler. The
	 * message is handled only after onCreate returns, so the rest of this method runs before the
	 * load starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kit_event_monitor);

		// Created before anything can show or dismiss it.
		progressDialog = new ProgressDialog(this);
		activity = this;

		setDisplayPrefs();

		if (GlobalDataStore.appMode == 0) {
			setTitle(getString(R.string.title_results));
			try {
				// In kit mode the resource title is replaced by the form title, and a set with
				// activityReady replaces it again.
				setTitle("Form: " + GlobalDataStore.formTitle);
			} catch (Exception ex) {
			}
			if (GlobalDataStore.activityReady == true) {
				setTitle(getString(R.string.title_archived_results));
			}
		} else {

			setTitle("Staff HR - " + GlobalDataStore.staffName);
		}

		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		sections = new ArrayList();

		// Registered before the load is posted, so the tab switches made by refreshTabsHandler
		// reach this listener.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Finds the group whose description matches the tab id, and returns quietly when
				// none matches, leaving openQuestionnaire as it was.
				if (sections.size() > 0) {
					ExpandableGroup selected = null;
					Iterator<ExpandableGroup> iter = sections.iterator();
					for (; iter.hasNext();) {
						ExpandableGroup x = iter.next();
						if (x.description == tabId) {
							selected = x;
							break;
						}
					}
					if (selected == null) {
						return;
					}
					GlobalDataStore.openQuestionnaire = selected;
					// A pending redraw from a view menu action is applied once, to this tab's
					// adapter.
					if (needsRefresh) {
						if (GlobalDataStore.openQuestionnaire.owner != null) {
							GlobalDataStore.openQuestionnaire.owner
									.notifyDataSetChanged();
						}
						needsRefresh = false;
					}

					// Check if we need to expand all
					allExpanded = false;
					// Same expansion as refreshTabsHandler: every group is expanded except the
					// last one in view mode 3.
					if (GlobalDataStore.openQuestionnaire.groups.size() != 0) {
						allExpanded = true;
						int count = GlobalDataStore.openQuestionnaire.listView
								.getExpandableListAdapter().getGroupCount();
						for (int position = 0; position < count; position++) {
							if (GlobalDataStore.viewMode == 3
									&& position == GlobalDataStore.openQuestionnaire.owner
											.getGroupCount() - 1) {
							} else {
								GlobalDataStore.openQuestionnaire.listView
										.expandGroup(position);
							}
						}
					}
				}
			}
		});
		progressDialog.setMessage(getString(R.string.loading_results));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		expandHandler.sendEmptyMessage(0);

		// Cleared here, before the queued load runs.
		hasChanges = anyChanges = false;
		GlobalDataStore.landscapeMode = GlobalDataStore.isLandscapeOrientation(activity);

		GlobalDataStore.currentActivity2 = this;
	}

	/**
	 * Kit mode offers sign off (4), expand (3), show all (21) and delete (6), plus reject (22) and
	 * a disabled title (23) in view mode 3. Staff mode offers only expand and show all.
	 * onOptionsItemSelected and onPrepareOptionsMenu refer to these numeric ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (GlobalDataStore.appMode == 0) {
			menu.add(0, 4, 0, R.string.menu_sign_off).setIcon(
					R.drawable.ic_menu_share);
			menu.add(0, 3, 0, R.string.menu_expand).setIcon(R.drawable.ic_expand); // Expand
																					// All
			menu.add(0, 21, 0, R.string.menu_show_all_questions);
			menu.add(0, 6, 0, R.string.menu_delete_custom_result).setIcon(
					R.drawable.ic_menu_manage);

			if (GlobalDataStore.viewMode == 3) {
				menu.add(0, 22, 0, R.string.menu_reject_response).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

				MenuItem item = menu.add(0, 23, 0, menuTitle);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setEnabled(false);
			}

		} else {
			menu.add(0, 3, 0, R.string.menu_expand).setIcon(R.drawable.ic_expand); // Expand
																					// All
			menu.add(0, 21, 0, R.string.menu_show_all_questions);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back saves pending edits before leaving: saveInBackground sets busy, this returns, and
	 * resultHandler later finishes with action Back. Without edits, or with activityReady set, it
	 * finishes at once, with result 13 if an earlier save happened. A pendingCount of 999 sends
	 * back into the exit path instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: { // back pressed

			if (GlobalDataStore.pendingCount == 999) {
				if (!GlobalDataStore.activityReady) {

					if (anyChanges) {
						saveInBackground("FORCE_EXIT_APP");
					} else {
						activity.setResult(999);
						activity.finish();
					}
				} else {
					activity.setResult(999);
					activity.finish();
				}
				return true;
			}

			if (!GlobalDataStore.activityReady) {
				if (anyChanges) {
					saveInBackground("Back");
				}
			}

			if (busy) {
				return true;
			}

			if (hasChanges) {
				setResult(13);
			}
			GlobalDataStore.selectedQuestionGuid = "";
			finish();
		}
			break;
		default:
			// system handles other keys
			return super.onKeyDown(keyCode, event);
		}
		return true; // we have handled
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {

		switch (aItem.getItemId()) {

		// Toggles between all questions and scored questions. The open tab redraws now, and
		// needsRefresh makes the next tab switch redraw that tab too.
		case 21: { // Show all questions

			GlobalDataStore.showAll = !GlobalDataStore.showAll;

			GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
			needsRefresh = true;

		}
			break;

		// The three view choices set the standard and answer-bottom flags to (false, false),
		// (true, false) and (false, true), store both in CyViewPref and redraw. Each acts only
		// under its own guard: expanded only while standard is on, standard only while it is off,
		// and answer-bottom only while it is off.
		case 42: { // Expanded View
			if (GlobalDataStore.standardQuestionRow) {
				aItem.setChecked(true);
				GlobalDataStore.standardQuestionRow = false;
				GlobalDataStore.answerBottomQuestionRow = false;
				SharedPreferences preferences = getSharedPreferences(
						"CyViewPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("StandardQuestionRow",
						GlobalDataStore.standardQuestionRow);
				editor.putBoolean("AnswerBottomQuestionRow",
						GlobalDataStore.answerBottomQuestionRow);
				editor.commit();
				GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
				needsRefresh = true;
			}
		}
			break;

		case 43: { // Standard View
			if (!GlobalDataStore.standardQuestionRow) {
				aItem.setChecked(true);
				GlobalDataStore.standardQuestionRow = true;
				GlobalDataStore.answerBottomQuestionRow = false;
				SharedPreferences preferences = getSharedPreferences(
						"CyViewPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("StandardQuestionRow",
						GlobalDataStore.standardQuestionRow);
				editor.putBoolean("AnswerBottomQuestionRow",
						GlobalDataStore.answerBottomQuestionRow);
				editor.commit();
				GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
				needsRefresh = true;
			}
		}
			break;

		case 44: { // Answer Bottom View
			if (!GlobalDataStore.answerBottomQuestionRow) {
				aItem.setChecked(true);
				GlobalDataStore.answerBottomQuestionRow = true;
				GlobalDataStore.standardQuestionRow = false;
				SharedPreferences preferences = getSharedPreferences(
						"CyViewPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("StandardQuestionRow",
						GlobalDataStore.standardQuestionRow);
				editor.putBoolean("AnswerBottomQuestionRow",
						GlobalDataStore.answerBottomQuestionRow);
				editor.commit();
				GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
				needsRefresh = true;
			}
		}
			break;

		case 4: { // Sign off
			onSignOffClicked();
			break;
		}

		// Asks first, then removes this set's data without a transaction. Rows with Rec_Status 3,
		// the value this activity inserts rows with, are deleted; the remaining status rows are
		// marked 5, and the remaining results are detached from the set with Rec_Status -1. A
		// DatabaseException stops the sequence silently, keeps whatever already ran and leaves the
		// activity open.
		case 6: { // Delete result

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.confirm_delete_789_heading);
			builder.setMessage(R.string.confirm_delete_789);
			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								// delete any new activity status records for
								// this set
								String sSQL = "DELETE FROM Lnk_KitActivityStatus WHERE SetGuid = '"
										+ sqlValue(GlobalDataStore.currentRecordGuid)
										+ "'"
										+ " AND Rec_Status = '3'";
								GlobalDataStore.database.executeNonQuery(sSQL);

								// now tag the
								// Lnk_KitActivityStatus record
								sSQL = "UPDATE Lnk_KitActivityStatus SET Rec_Status = '5'"
										+ " WHERE SetGuid = '"
										+ sqlValue(GlobalDataStore.currentRecordGuid) + "'";

								GlobalDataStore.database.executeNonQuery(sSQL);

								sSQL = "DELETE FROM KitResults WHERE SetGuid = '"
										+ sqlValue(GlobalDataStore.currentRecordGuid)
										+ "'"
										+ " AND Rec_Status = '3'";
								GlobalDataStore.database.executeNonQuery(sSQL);

								// detach the remaining results from this set
								sSQL = "UPDATE KitResults SET Rec_Status = '-1"
										+ "', SetGuid = '00000000-0000-0000-0000-000000000000' WHERE SetGuid = '"
										+ sqlValue(GlobalDataStore.currentRecordGuid)
										+ "'";
								GlobalDataStore.database.executeNonQuery(sSQL);

								// Tells CyKitQuestionnaireActivities through its static flag that
								// results changed.
								CyKitQuestionnaireActivities.resultReceived = true;

								hasChanges = true;

								setResult(13);
								activity.finish();
							} catch (DatabaseException de) {

							}
						}
					});
			builder.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show(); // AlertDialog

		}
			break;

		// Only a toast is shown: a set at status 1 with no unsaved edits gets the error text, and
		// any other state gets the not-available text; nothing is written.
		case 22: { // Reject Response

			if (GlobalDataStore.activityStatusId == 1
					&& !anyChanges) {
				Toast toast = Toast.makeText(activity,
						R.string.reject_submission_error, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(activity,
						R.string.reject_submission_not_available,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
			break;

		case 3: { // Expand All

			// The new state comes from comparing the current title with the literal "Expand" in
			// any letter case, so it depends on the text of the string resources.
			if (aItem.getTitle().toString().equalsIgnoreCase("Expand")) {
				allExpanded = true;
				aItem.setTitle(R.string.menu_expand);
				aItem.setIcon(R.drawable.ic_expand);
			} else {
				allExpanded = false;
				aItem.setTitle(R.string.menu_collapse);
				aItem.setIcon(R.drawable.ic_collapse);
			}

			if (GlobalDataStore.openQuestionnaire != null) {
				int count = GlobalDataStore.openQuestionnaire.listView
						.getExpandableListAdapter().getGroupCount();
				// Expanding skips the last group in view mode 3, as elsewhere; collapsing covers
				// every group.
				for (int position = 0; position < count; position++) {
					if (allExpanded) {
						if (GlobalDataStore.viewMode == 3
								&& position == GlobalDataStore.openQuestionnaire.owner
										.getGroupCount() - 1) {
						} else {
							GlobalDataStore.openQuestionnaire.listView
									.expandGroup(position);
						}
					} else {
						GlobalDataStore.openQuestionnaire.listView
								.collapseGroup(position);
					}
				}
			}
		}
			break;

		default:
			break;
		}

		// The base handler is called for every id, including those handled above.
		return super.onOptionsItemSelected(aItem);
	}

	/**
	 * Brings allExpanded in line with the list before choosing titles. An expanded flag falls to
	 * false when any group is collapsed, and a collapsed flag rises to true when any group is
	 * expanded. Example: in view mode 3 the last group stays collapsed, so after expanding all,
	 * the flag falls back to false here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(3);
		if (GlobalDataStore.openQuestionnaire != null
				&& GlobalDataStore.openQuestionnaire.listView != null) {
			int count = GlobalDataStore.openQuestionnaire.listView
					.getExpandableListAdapter().getGroupCount();

			if (allExpanded) {
				for (int position = 0; position < count; position++) {
					// if any is not expanded then we set the expandALl/CollapseAll
					// to expand
					if (!GlobalDataStore.openQuestionnaire.listView.isGroupExpanded(position)) {
						allExpanded = false;
						break;
					}
				}
			} else {
				for (int position = 0; position < count; position++) {
					if (GlobalDataStore.openQuestionnaire.listView.isGroupExpanded(position)) {
						allExpanded = true;
						break;
					}
				}
			}
		}

		if (allExpanded) {
			item.setTitle(R.string.menu_expand);
			item.setIcon(R.drawable.ic_expand);
		} else {
			item.setTitle(R.string.menu_collapse);
			item.setIcon(R.drawable.ic_collapse);
		}

		// hide the delete option for archived results
		if (GlobalDataStore.activityReady) {
			MenuItem delete = menu.findItem(6);
			delete.setVisible(false);
		}

		item = menu.findItem(21);

		if (GlobalDataStore.showAll) {
			item.setTitle(R.string.menu_show_all_questions);
		} else {
			item.setTitle(R.string.menu_show_scored_questions);
		}

		// hide sign off for device type 101
		if (GlobalDataStore.deviceType == 101) {
			MenuItem signOff = menu.findItem(4);
			signOff.setVisible(false);
		}

		// Returning true keeps the menu shown.
		return true;
	}

}
