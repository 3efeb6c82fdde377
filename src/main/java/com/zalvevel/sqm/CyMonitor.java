/*
 * Runs an inspection screen that shows each questionnaire, cleaning block or risk assessment as a
 * tab of expandable question groups, loads the answers from the local database and writes them
 * back. onCreate shows a progress dialog and queues loadDataHandler, which hands off to
 * addTabsHandler to build the pages through loadQuestionnaires and setupTab; hideProgressHandler
 * then picks and expands the first tab. Edits change the shared ControlSection and AttendanceState
 * objects and mark them through the page childCount, the section state and the item count.
 * saveData later runs saveQuestionnaires and calculateScore on a worker thread and hands
 * pendingAction to saveFinishedHandler on the main thread. The static dirty flag, saving,
 * pendingAction and many GlobalDataStore fields link these steps, and a 30-second timer repeats
 * saveData while autoSaveEnabled is set.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.list.BaseQuestionTask;
import app.list.MonitorArrayAdapter;
import app.util2.ActionMenuPopup;
import app.util2.AttendanceState;
import app.util2.CommonUtils;
import app.util2.ControlSection;
import app.util2.DateUtils;
import app.util2.ExpandableListState;
import app.util2.Logger;
import app.util2.PopupMenuItem;
import app.util2.Row;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

/**
 * Most work runs on the main thread. The exceptions are the short hop in loadDataHandler and the
 * save thread that saveData starts, and that thread reads and writes the same page, section and
 * item objects that the list adapters display.
 */
public class CyMonitor extends BaseQuestionTask {
    /**
     * Created in onCreate. It only posts a runnable to autoSaveHandler, so saveData is started on
     * that handler's thread and not on the Timer's own background thread.
     */
    TimerTask autoSaveTask;
    /**
     * saveQuestionnaires clears this for the length of its transaction and sets it again in its
     * finally block. While it is false, the auto-save runnable skips starting another save.
     */
    boolean autoSaveEnabled = true;
    Timer timer = new Timer();
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * activity.
     */
    final Handler autoSaveHandler = new Handler();
    private TabHost tabHost;
    private ProgressDialog progressDialog = null;
    /**
     * Set to this in onCreate so that the inner listeners and handlers can show dialogs, start
     * activities and finish the screen through one reference.
     */
    private Activity activity;
    /**
     * calculateScore rebuilds totalScore, totalWeight and answeredCount. requiredCount is counted
     * only while setupTab loads questions with criticality 2, 3 or 4, and sign-off needs
     * answeredCount to equal it.
     */
    private int totalScore = 0, totalWeight = 0, requiredCount = 0, answeredCount = 0;
    /**
     * allExpanded records whether every group of the current tab is open and sets the
     * expand/collapse menu title. saving is true from the moment saveData starts a save until
     * saveFinishedHandler runs. needsRefresh asks onTabChanged to redraw the next page after a
     * display-mode change.
     */
    private boolean allExpanded = false, saving = false, needsRefresh = false;
    /**
     * The action that saveFinishedHandler carries out once the save thread ends: Survey, Email,
     * FORCE_EXIT_APP, Back, SignOff or Camera. SaveTemplate is handled inside the save thread
     * itself, and an empty string means save only.
     */
    private String pendingAction = "";
    /**
     * Static, so every instance shares it. It is set when an answer changes and cleared after a
     * successful save, a reload or a survey reset. saveData writes answers only while it is true.
     */
    public static Boolean dirty = false;
    /**
     * Set once this screen has written something. Back and sign-off then return result 13 to the
     * caller.
     */
    public Boolean saved = false;
    /**
     * True while a new record has only a placeholder tab and waits for its first block from
     * CyAddEditBlock. onActivityResult result 17 replaces the placeholder and clears the flag, and
     * result 19 closes the screen.
     */
    private Boolean addBlockFirst = false;
    /**
     * pages holds one ExpandableListState per tab, in the order the tabs were added. warnings
     * holds the lines that calculateScore builds for sections of kind 1 that still have unanswered
     * questions.
     */
    private ArrayList pages, warnings;
    /**
     * onCreate posts here after showing the progress dialog. The short-lived thread only sends a
     * message to addTabsHandler, so the tabs are built back on the main thread in a later pass of
     * its message loop.
     */
    final Handler loadDataHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Logger.log("CyMonitor handlerLoadData ");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    addTabsHandler.sendEmptyMessage(0);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };
    /**
     * Builds every tab on the main thread. TabHost is set up, old tabs are cleared and pages
     * starts empty. loadQuestionnaires then fills both, and hideProgressHandler selects and
     * expands the first page.
     */
    final Handler addTabsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Logger.log("CyMonitor addTabs ");
            // A TabHost found with findViewById needs setup before tabs can be cleared or added.
            tabHost.setup();
            tabHost.clearAllTabs();
            tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_indicator_divider);
            // setupTab and createNewTab append one page here for each tab they add.
            pages = new ArrayList();
            loadQuestionnaires();
            hideProgressHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Pairs a page's guid with the TabSpec that shows it. deleteCurrentQuestionnaire uses it to
     * find the removed page's tab and to re-add the remaining ones.
     */
    public class TabRecord {
        public String guid = "";
        public TabHost.TabSpec tabSpec = null;

        public TabRecord() {
            Logger.log("CyMonitor CypTab ");
        }
    }

    /**
     * One TabRecord per added tab, in the order the tabs were added.
     */
    private ArrayList tabRecords = new ArrayList();
    /**
     * Runs on the main thread once the save thread ends. It closes the progress dialog, clears
     * saving and then carries out pendingAction. The actions are checked one after another, and
     * since pendingAction holds one string, only the branch that matches does anything.
     */
    final Handler saveFinishedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Counts the warning lines so that at most eight reach the sign-off dialog.
            int i = 0;
            Logger.log("CyMonitor saveFinished ");
            if (CyMonitor.this.progressDialog != null && CyMonitor.this.progressDialog.isShowing()) {
                CyMonitor.this.progressDialog.dismiss();
            }
            CyMonitor.this.saving = false;
            // Submitting a spot check sets SpotChkStatusId 2 on every result row of the current
            // spot check. A row at Rec_Status -1 moves to 4, and other rows keep their Rec_Status.
            if (CyMonitor.this.pendingAction.equalsIgnoreCase("Survey")) {
                try {
                    GlobalDataStore.database.executeNonQuery("UPDATE SpotCheckResults SET SpotChkStatusId = 2, Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE SpotChkGUID = '" + GlobalDataStore.spotCheckGuid + "'");
                } catch (CypDatabase.DatabaseException e) {
                    AlertDialog.Builder failBuilder = new AlertDialog.Builder(CyMonitor.this.activity);
                    failBuilder.setTitle(R.string.error);
                    failBuilder.setMessage(String.valueOf(e.message));
                    failBuilder.setPositiveButton(R.string.btnOK, null);
                    failBuilder.show();
                    // Returns here so the survey is not reset when the status update failed.
                    return;
                }
                // A new spot check guid and a CLEAR_TOP restart of this activity give the user an
                // empty survey, because the type 4 question query reads answers only for the
                // current spotCheckGuid.
                GlobalDataStore.spotCheckGuid = UUID.randomUUID().toString();
                CyMonitor.dirty = false;
                Intent intent = new Intent(CyMonitor.this.activity, CyMonitor.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CyMonitor.this.activity.startActivity(intent);
                CyMonitor.this.saved = true;
                CyMonitor.this.setResult(13);
            }
            // With no user email on record, only a notice is shown. Otherwise CyEmailRequest opens
            // with request code 4.
            if (CyMonitor.this.pendingAction.equalsIgnoreCase("Email")) {
                if (GlobalDataStore.userEmail == null || GlobalDataStore.userEmail.length() <= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CyMonitor.this.activity);
                    builder.setTitle(R.string.MsgEmail);
                    builder.setMessage(R.string.MsgEmailAddress);
                    builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                        }
                    });
                    builder.show();
                } else {
                    Intent intent = new Intent(CyMonitor.this.activity, CyEmailRequest.class);
                    CyMonitor.this.activity.startActivityForResult(intent, 4);
                }
            }
            // Reports result 999 and closes, once the save that the forced exit asked for has
            // finished.
            if (CyMonitor.this.pendingAction.equalsIgnoreCase("FORCE_EXIT_APP")) {
                CyMonitor.this.activity.setResult(999);
                CyMonitor.this.activity.finish();
            }
            // Carries out the same steps as the no-save Back path in onKeyDown. For package types
            // 15 and 8, the delete helpers drop copied template data only when no
            // Lnk_PackageLocations row exists for the record.
            if (CyMonitor.this.pendingAction.equalsIgnoreCase("Back")) {
                if (CyMonitor.this.saved) {
                    CyMonitor.this.setResult(13);
                }
                GlobalDataStore.selectedQuestionGuid = "";
                if (GlobalDataStore.packageTypeId == 15) {
                    CyMonitor.this.deleteSavedTemplateInspectionData(GlobalDataStore.currentRecordGuid);
                }
                if (GlobalDataStore.packageTypeId == 8) {
                    CyMonitor.this.deleteSavedRiskTemplateInspectionData(GlobalDataStore.currentRecordGuid);
                }
                CyMonitor.this.activity.finish();
            }
            if (CyMonitor.this.pendingAction.equalsIgnoreCase("SignOff")) {
                // The warnings come from the calculateScore call inside this save. Any warning
                // blocks sign-off before the required-question check is reached.
                if (CyMonitor.this.warnings != null && CyMonitor.this.warnings.size() > 0) {
                    // Joins the warnings with newlines, so warnings W1, W2 and W3 become
                    // "W1\nW2\nW3". A ninth or later warning is left out.
                    Iterator it = CyMonitor.this.warnings.iterator();
                    String str = "";
                    while (it.hasNext()) {
                        String warning = (String) it.next();
                        i++;
                        if (str.length() != 0) {
                            warning = str + "\n" + warning;
                        }
                        str = warning;
                        if (i == 8) {
                            break;
                        }
                    }
                    AlertDialog.Builder warningsBuilder = new AlertDialog.Builder(CyMonitor.this.activity);
                    warningsBuilder.setTitle(R.string.MsgFail);
                    warningsBuilder.setMessage(str);
                    warningsBuilder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                        }
                    });
                    warningsBuilder.show();
                    return;
                }
                // Every question with criticality 2, 3 or 4 must be answered. For example, 12
                // required and 11 answered shows the pending message and keeps the screen open.
                if (CyMonitor.this.requiredCount != CyMonitor.this.answeredCount) {
                    AlertDialog.Builder pendingBuilder = new AlertDialog.Builder(CyMonitor.this.activity);
                    pendingBuilder.setTitle(R.string.msgPending);
                    pendingBuilder.setMessage(R.string.msgRequiredQuestions);
                    pendingBuilder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                        }
                    });
                    pendingBuilder.show();
                } else if (GlobalDataStore.isConnected2) {
                    if (!GlobalDataStore.activityReady) {
                        try {
                            GlobalDataStore.database.executeNonQuery("UPDATE lnk_packagelocations SET PackageLocationStatusID = '4', UserGuid = '" + GlobalDataStore.userGuid + "', SignoffDate = '" + DateUtils.getNowIso() + "', SignOffByGuid = '" + GlobalDataStore.userGuid + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'");
                        } catch (Exception e) {
                        }
                    }
                    CyMonitor.this.setResult(13);
                    CyMonitor.this.activity.finish();
                } else {
                    // signOffFlag is reset to false before CySignoff opens with request code 4.
                    GlobalDataStore.signOffFlag = false;
                    Intent signoffIntent = new Intent(CyMonitor.this.activity, CySignoff.class);
                    CyMonitor.this.activity.startActivityForResult(signoffIntent, 4);
                }
            }
            // After the save, the photo file named by photoGuid is resized. A LinkImages row then
            // links it to the selected question, and the question's result row gets SpareString2 =
            // '1' so that it loads with isActive set. A database error skips the rest of the
            // marking.
            if (CyMonitor.this.pendingAction.equalsIgnoreCase("Camera")) {
                GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
                try {
                    GlobalDataStore.database.executeNonQuery("INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES('" + GlobalDataStore.currentRecordGuid + "', '" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.selectedQuestionGuid + "', '" + GlobalDataStore.userGuid + "', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.packageGuid + "', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', 0, '" + GlobalDataStore.photoGuid + "', '3', 1, '" + DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "', '" + GlobalDataStore.photoGuid + "')");
                    GlobalDataStore.database.executeNonQuery("UPDATE SurveyResults SET SpareString2 = '1' WHERE SurveyQuestionGuid = '" + GlobalDataStore.selectedQuestionGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'");
                    GlobalDataStore.selectedMonitorItem.isActive = true;
                    GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                } catch (CypDatabase.DatabaseException e2) {
                }
            }
        }
    };
    /**
     * Runs after loadQuestionnaires. It clears dirty so that a freshly loaded screen does not save
     * on Back, picks the current page and opens all of its groups when the page is small.
     */
    final Handler hideProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Logger.log("CyMonitor hideProgress ");
            dirty = false;
            // With more than one child view, selecting tab 1 and then tab 0 makes onTabChanged
            // fire for the first tab, which sets monitorTab and expands its groups. With exactly
            // one child, the first page is taken directly.
            if (CyMonitor.this.tabHost.getChildCount() > 1) {
                CyMonitor.this.tabHost.setCurrentTab(1);
                CyMonitor.this.tabHost.setCurrentTab(0);
            } else if (CyMonitor.this.tabHost.getChildCount() == 1 && CyMonitor.this.pages != null && CyMonitor.this.pages.size() > 0) {
                GlobalDataStore.monitorTab = (ExpandableListState) CyMonitor.this.pages.get(0);
            }
            if (GlobalDataStore.monitorTab != null) {
                allExpanded = false;
                int i;
                // Groups open automatically when there are at most four groups or at most 30
                // questions in total. For example, 6 groups with 25 questions open, while 6 groups
                // with 40 questions stay closed.
                if (GlobalDataStore.monitorTab.groups.size() != 0) {
                    i = 0;
                    for (ControlSection controlSection : (ArrayList<ControlSection>) GlobalDataStore.monitorTab.groups) {
                        i += controlSection.entries.size();
                    }
                    if (GlobalDataStore.monitorTab.groups.size() <= 4 || i <= 30) {
                        allExpanded = true;
                        int groupCount = GlobalDataStore.monitorTab.listView.getExpandableListAdapter().getGroupCount();
                        for (int groupPosition = 0; groupPosition < groupCount; groupPosition++) {
                            GlobalDataStore.monitorTab.listView.expandGroup(groupPosition);
                        }
                    }
                }
            }
            if (CyMonitor.this.progressDialog != null && CyMonitor.this.progressDialog.isShowing()) {
                CyMonitor.this.progressDialog.dismiss();
            }
        }
    };

    /**
     * Inflates the tab indicator layout and writes the label into its tabsText view. Result 18 in
     * onActivityResult later renames a tab through the same view id.
     */
    private static View createTabView(final Context context, final String text) {
        Logger.log("CyMonitor createTabView ");
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        ((TextView) view.findViewById(R.id.tabsText)).setText(text);
        return view;
    }

    /**
     * Builds one page from a questionnaire, block or risk-assessment row. It reads the row's
     * sections and then each section's questions with their saved answers, turns them into
     * ControlSection and AttendanceState objects, and adds a tab whose list is created on first
     * display. packageTypeId picks the SQL for sections and questions, and the questionnaire
     * tables are the default. Each question with criticality 2, 3 or 4 also adds one to
     * requiredCount.
     */
    private void setupTab(View content, Row r) {
        Logger.log("CyMonitor setupTab ");
        final ExpandableListState group = new ExpandableListState();
        // title holds the row's guid, which the TabRecord and the result inserts use as
        // QuestionnaireGuid. code holds the label the tab tag is made from.
        group.title = r.getValue("QuestionnaireGuid");
        group.code = r.getValue("ShortDescription");
        try {
            String value = r.getValue("QuestionnaireZorder");
            // A missing or empty order counts as 0. A Rec_Status that is not a number throws, and
            // the catch leaves selectedGroup as it was.
            if (value == null || value.length() == 0) {
                value = "0";
            }
            group.selectedChild = Integer.parseInt(value);
            // The global counter ends at the order of the last loaded page, and createNewTab
            // numbers new tabs from it. For example, pages with orders 1, 2 and 5 leave it at 5,
            // so the next new block gets 6.
            GlobalDataStore.selectedChildIndex = group.selectedChild;
            // selectedGroup keeps the row's Rec_Status. deleteCurrentQuestionnaire deletes a
            // block's rows outright when it is 3 and only marks them 5 otherwise.
            group.selectedGroup = Integer.parseInt(r.getValue("Rec_Status"));
        } catch (Exception th) {
        }
        String shortDescription = r.getValue("ShortDescription");
        String questionnaireGuid = r.getValue("QuestionnaireGuid");
        // Default section query: the question groups linked to this questionnaire for the current
        // location type and package, in ZOrder.
        String str = "SELECT SiteTypeQGroups.QuestionGroupGuid AS GroupGuid, SurveyQuestionGroups.ShortDescription AS ShortDescription, SurveyQuestionGroups.ZOrder AS ZOrder, SurveyQuestionGroups.Rec_Status AS Rec_Status, SurveyQuestionGroups.ValidationTypeId FROM SiteTypeQGroups INNER JOIN SurveyQuestionGroups ON SurveyQuestionGroups.GroupGuid = SiteTypeQGroups.QuestionGroupGuid INNER JOIN Lnk_PackageQuestionnaires ON Lnk_PackageQuestionnaires.QuestionnaireGuid = SiteTypeQGroups.QuestionnaireGuid WHERE SiteTypeQGroups.LocationTypeGuid = '" + GlobalDataStore.locationTypeGuid + "' AND Lnk_PackageQuestionnaires.PackageGuid = '" + GlobalDataStore.packageGuid + "' AND SiteTypeQGroups.QuestionnaireGuid = '" + questionnaireGuid + "' ORDER BY SurveyQuestionGroups.ZOrder";
        // For package type 15 the sections are the block's rooms in CLRooms, labelled 'room name
        // (group name)', leaving out rows with Rec_Status 5.
        if (GlobalDataStore.packageTypeId == 15) {
            str = "SELECT CLRooms.RoomGuid AS GroupGuid, (CLRooms.RoomName || ' (' || SurveyQuestionGroups.ShortDescription || ')') AS ShortDescription, CLRooms.ZOrder AS ZOrder, CLRooms.Rec_Status AS Rec_Status, SurveyQuestionGroups.ValidationTypeId FROM CLRooms INNER JOIN SurveyQuestionGroups ON SurveyQuestionGroups.GroupGuid = CLRooms.GroupGuid WHERE CLRooms.BlockGuid = '" + questionnaireGuid + "' AND CLRooms.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND CLRooms.Rec_Status <> '5' ORDER BY CLRooms.ZOrder";
        }
        // For package type 8 the sections are the hazards of one risk assessment, each with a
        // fixed validation type of 2.
        if (GlobalDataStore.packageTypeId == 8) {
            str = "SELECT RiskAssessmentItems.RiskItemGuid AS GroupGuid, RiskAssessmentItems.Hazard AS ShortDescription, RiskAssessmentItems.ZOrder AS ZOrder, RiskAssessmentItems.Rec_Status AS Rec_Status, 2 AS ValidationTypeId FROM RiskAssessmentItems WHERE RiskAssessmentItems.RiskAssessmentGuid = '" + questionnaireGuid + "' AND RiskAssessmentItems.Rec_Status <> '5' ORDER BY RiskAssessmentItems.ZOrder";
        }
        String columnValue;
        ControlSection controlSection;
        ArrayList groupRows = GlobalDataStore.database.executeQuery(str);
        if (!groupRows.isEmpty()) {
            for (Row groupRow : (ArrayList<Row>) groupRows) {
                controlSection = new ControlSection();
                controlSection.guid = groupRow.getValue("GroupGuid");
                controlSection.name = groupRow.getValue("ShortDescription");
                // A missing validation type becomes 2. Only sections whose kind is 1 produce
                // sign-off warnings in calculateScore.
                columnValue = groupRow.getValue("ValidationTypeId");
                if (columnValue == null || columnValue.length() == 0) {
                    columnValue = "2";
                }
                try {
                    String zOrder = groupRow.getValue("ZOrder");
                    if (zOrder == null || zOrder.length() == 0) {
                        zOrder = "0";
                    }
                    // flatPosition is overwritten for each section, so it ends at the last
                    // section's order. order is also the index after which onActivityResult
                    // results 40 and 22 insert a new section.
                    group.flatPosition = Integer.parseInt(zOrder);
                    controlSection.order = Integer.parseInt(zOrder);
                    // marker gets Rec_Status, which reorderHazards later passes through
                    // CommonUtils.normalizeType. A non-numeric value here skips the parsing of the
                    // kind as well.
                    controlSection.marker = Integer.parseInt(groupRow.getValue("Rec_Status"));
                    controlSection.kind = Integer.parseInt(columnValue);
                } catch (Exception th2) {
                }
                // Default question query: each question of the section, left-joined to its saved
                // result for this record if there is one, and filtered by
                // GlobalDataStore.flavourFilter. Columns are renamed so that every package type
                // yields the same names.
                str = "SELECT SurveyQuestions.SurveyQuestionGuid AS SurveyQuestionGuid, LongQuestion AS ShortQuestion, LongQuestion, QuestionTypeId, Attributes, SurveyResults.Notes, SurveyResults.ItemData AS ItemData, SurveyQuestions.Weighting, SurveyQuestions.SpareString1 AS Criticality, SurveyResults.SpareString2 AS ImagePresent, SurveyResults.Rec_Id, SurveyResults.SpareString1 AS AtRiskFailed, SurveyResults.SpareInt2 AS CalculateScore, SurveyResults.Rec_Status, SurveyQuestions.SpareInt1 AS TimerCount, SurveyQuestions.Note AS Criteria, SurveyQuestions.MinVal, SurveyQuestions.MaxVal, SurveyQuestions.YesPhrase, SurveyQuestions.SpareString2 AS FileName, '' AS File, '' AS Doc, SurveyResults.SpareBinary1 AS NewFileName FROM SurveyQuestions LEFT OUTER JOIN SurveyResults ON SurveyResults.SurveyQuestionGuid = SurveyQuestions.SurveyQuestionGuid AND SurveyResults.GroupGuid = '" + controlSection.guid + "' AND SurveyResults.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' WHERE SurveyQuestions.GroupGuid = '" + controlSection.guid + "' AND " + GlobalDataStore.flavourFilter + "ORDER BY SurveyQuestions.ZOrder";
                if (GlobalDataStore.packageTypeId == 15) {
                    // For package type 15 the questions are the room's CLResults rows, so
                    // SurveyQuestionGuid holds the result's own CLResultGuid.
                    str = "SELECT CLResults.CLResultGuid AS SurveyQuestionGuid, SurveyQuestions.LongQuestion AS ShortQuestion, SurveyQuestions.LongQuestion, SurveyQuestions.QuestionTypeId, SurveyQuestions.Attributes, CLResults.Notes, CLResults.ItemData AS ItemData, SurveyQuestions.Weighting AS Weighting, SurveyQuestions.SpareString1 AS Criticality, CLResults.ImagePresent, CLResults.Rec_Id, CLResults.AtRiskFailed, CLResults.Multiplier AS CalculateScore, CLResults.Rec_Status, SurveyQuestions.SpareInt1 AS TimerCount, SurveyQuestions.Note AS Criteria, SurveyQuestions.MinVal, SurveyQuestions.MaxVal, SurveyQuestions.YesPhrase, SurveyQuestions.SpareString2 AS FileName, '' AS File FROM CLResults INNER JOIN SurveyQuestions ON SurveyQuestions.SurveyQuestionGuid = CLResults.SurveyQuestionGuid WHERE CLResults.RoomGuid = '" + controlSection.guid + "' AND CLResults.BlockGuid = '" + questionnaireGuid + "' AND CLResults.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND CLResults.Rec_Status <> '5' ORDER BY CLResults.ZOrder";
                }
                if (GlobalDataStore.packageTypeId == 8) {
                    // For package type 8 each control measure becomes a type 4 question with zero
                    // weighting and criticality. Its own Rec_Status is returned as CMRec_Status,
                    // and the answer comes from RiskAssessmentData rows with QuestionId 8 and
                    // IsHazard 2.
                    str = "SELECT RiskControlMeasureData.CMDataGuid AS SurveyQuestionGuid, RiskControlMeasureData.ControlMeasure AS ShortQuestion, RiskControlMeasureData.ControlMeasure AS LongQuestion, '4' AS QuestionTypeId, '' AS Attributes, '' AS Notes, RiskAssessmentData.Answer AS ItemData, '0' AS Weighting, '0' AS Criticality, '0' AS ImagePresent, RiskAssessmentData.Rec_Id, RiskControlMeasureData.Rec_Status AS CMRec_Status, '0' AS AtRiskFailed, '0' AS CalculateScore, RiskAssessmentData.Rec_Status, '0' AS TimerCount, '' AS Criteria, '0' AS MinVal, '0' AS MaxVal, '' AS YesPhrase, '' AS FileName, '' AS File FROM RiskControlMeasureData LEFT OUTER JOIN RiskAssessmentData ON RiskAssessmentData.RiskItemGuid = '" + controlSection.guid + "' AND RiskAssessmentData.DataGuid = RiskControlMeasureData.CMDataGuid AND RiskAssessmentData.QuestionId = 8 AND RiskAssessmentData.IsHazard = 2 WHERE RiskControlMeasureData.RiskItemGuid = '" + controlSection.guid + "' AND RiskControlMeasureData.Rec_Status <> '5' ORDER BY RiskControlMeasureData.ZOrder";
                }
                if (GlobalDataStore.packageTypeId == 4) {
                    // For package type 4 the answers come from SpotCheckResults for the current
                    // spotCheckGuid, so a new spot check guid starts with no answers.
                    str = "SELECT SurveyQuestions.SurveyQuestionGuid AS SurveyQuestionGuid, LongQuestion AS ShortQuestion, LongQuestion, QuestionTypeId, Attributes, SpotCheckResults.Notes, SpotCheckResults.ItemData AS ItemData, SurveyQuestions.Weighting, SurveyQuestions.SpareString1 AS Criticality, SpotCheckResults.SpareString2 AS ImagePresent, SpotCheckResults.Rec_Id, SpotCheckResults.SpareString1 AS AtRiskFailed, SpotCheckResults.SpareInt2 AS CalculateScore, SpotCheckResults.Rec_Status, SurveyQuestions.SpareInt1 AS TimerCount, SurveyQuestions.Note AS Criteria, SurveyQuestions.MinVal, SurveyQuestions.MaxVal, SurveyQuestions.YesPhrase, SurveyQuestions.SpareString2 AS FileName, '' AS File, '' AS Doc, '' AS NewFileName FROM SurveyQuestions LEFT OUTER JOIN SpotCheckResults ON SpotCheckResults.SurveyQuestionGuid = SurveyQuestions.SurveyQuestionGuid AND SpotCheckResults.GroupGuid = '" + controlSection.guid + "' AND SpotCheckResults.SpotChkGUID = '" + GlobalDataStore.spotCheckGuid + "' WHERE SurveyQuestions.GroupGuid = '" + controlSection.guid + "' ORDER BY SurveyQuestions.ZOrder";
                }
                // Counts open actions per question for this package and location, skipping rows
                // with Rec_Status 5 or StatusId 4. The query runs again for each section.
                String actionCountSql = " SELECT COUNT(CreatedDate) AS ActionCount, QuestionGuid  FROM Actions  WHERE (QuestionGuid IS NOT NULL) AND  (Actions.PackageGuid = '" + GlobalDataStore.packageGuid + "')  AND (Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "')  AND (Actions.Rec_Status <> '5')  AND (Actions.StatusId <> '4')  GROUP BY QuestionGuid  ORDER BY QuestionGuid ";
                ArrayList questionRows = GlobalDataStore.database.executeQuery(str);
                ArrayList actionCountRows = GlobalDataStore.database.executeQuery(actionCountSql);
                if (!questionRows.isEmpty()) {
                    String parentQuestionGuid = "";
                    String sharedQuestionGuid = "";
                    for (Row questionRow : (ArrayList<Row>) questionRows) {
                        // A null or non-numeric QuestionTypeId throws NumberFormatException out of
                        // setupTab, since this parse has no catch.
                        columnValue = questionRow.getValue("QuestionTypeId");
                        int parseInt = Integer.parseInt(columnValue);
                        // Type 50 starts a sub-group and clears the shared guid, and type 51 sets
                        // the shared guid for the rows after it. Each row is tagged with the
                        // latest of both. For example, types 50(A), 4, 51(B), 4, 50(C) give value
                        // A, A, A, A, C and width '', '', B, B, ''.
                        if (parseInt == 50) {
                            parentQuestionGuid = questionRow.getValue("SurveyQuestionGuid");
                            sharedQuestionGuid = "";
                        } else if (parseInt == 51) {
                            sharedQuestionGuid = questionRow.getValue("SurveyQuestionGuid");
                        }
                        AttendanceState attendanceState = new AttendanceState();
                        // value is the sub-group parent guid that failSubGroup matches, and width
                        // is the shared guid that failDcsgGroup matches. A type 50 row carries its
                        // own guid as value.
                        attendanceState.value = parentQuestionGuid;
                        attendanceState.width = sharedQuestionGuid;
                        attendanceState.guid = questionRow.getValue("SurveyQuestionGuid");
                        attendanceState.category = questionRow.getValue("ShortQuestion");
                        attendanceState.detail = questionRow.getValue("LongQuestion");
                        attendanceState.index = parseInt;
                        attendanceState.note = questionRow.getValue("Attributes");
                        columnValue = questionRow.getValue("Weighting");
                        if (columnValue == null) {
                            columnValue = "0";
                        }
                        // minimum holds the weighting. calculateScore adds it to totalWeight and
                        // multiplies it into the score for types 4 and 51. A null counts as 0, and
                        // a non-numeric value throws.
                        attendanceState.minimum = Integer.parseInt(columnValue);
                        columnValue = questionRow.getValue("Criticality");
                        if (columnValue == null) {
                            columnValue = "0";
                        }
                        // offset holds the criticality. Values 2, 3 and 4 make the question
                        // required, and the value also decides how a '0' answer fails its group in
                        // saveQuestionnaires.
                        attendanceState.offset = Integer.parseInt(columnValue);
                        attendanceState.text = questionRow.getValue("Criteria");
                        if (attendanceState.offset == 2 || attendanceState.offset == 3 || attendanceState.offset == 4) {
                            requiredCount++;
                        }
                        columnValue = questionRow.getValue("ItemData");
                        // For package type 15 a missing answer becomes an empty string, so the
                        // question still takes the stored-result branch below.
                        if (GlobalDataStore.packageTypeId == 15 && columnValue == null) {
                            columnValue = "";
                        }
                        attendanceState.limit = -1;
                        try {
                            // Only the package type 8 query returns CMRec_Status. For other types
                            // the parse fails and the exception is ignored, leaving maximum as it
                            // was.
                            attendanceState.maximum = Integer.parseInt(questionRow.getValue("CMRec_Status"));
                        } catch (Exception th3) {
                        }
                        // A result exists: the answer goes into groupName, count becomes -1, title
                        // gets the row's Rec_Id and total gets its Rec_Status. saveQuestionnaires
                        // updates such a row by Rec_Id, but only once count is above -1.
                        if (columnValue != null) {
                            attendanceState.groupName = columnValue;
                            attendanceState.count = -1;
                            attendanceState.title = questionRow.getValue("Rec_Id");
                            try {
                                attendanceState.total = Integer.parseInt(questionRow.getValue("Rec_Status"));
                            } catch (Exception th4) {
                            }
                            // For a type 11 question, the saved file name goes into footer. When
                            // the name is not empty, a full path under the Docs folder of
                            // storagePath goes into extra, and saveQuestionnaires reads that file
                            // when the item is saved.
                            if (attendanceState.index == 11) {
                                str = questionRow.getValue("NewFileName");
                                attendanceState.footer = str;
                                if (str != null && str.length() > 0) {
                                    attendanceState.extra = GlobalDataStore.storagePath + "/ZalvevelImages/Docs/" + attendanceState.footer;
                                }
                            }
                        } else if (GlobalDataStore.packageTypeId == 8) {
                            attendanceState.count = 0;
                            attendanceState.total = 0;
                        }
                        columnValue = questionRow.getValue("FileName");
                        if (columnValue != null) {
                            attendanceState.comment = columnValue;
                        }
                        columnValue = questionRow.getValue("Notes");
                        if (columnValue != null) {
                            attendanceState.header = columnValue;
                        }
                        // isActive marks a saved image, and isLocked marks an at-risk failure.
                        // Each is set when its column parses to a number above 0. A value that
                        // does not parse, such as 'true', leaves the flag as it was.
                        if (questionRow.getValue("ImagePresent") != null) {
                            try {
                                if (Integer.parseInt(questionRow.getValue("ImagePresent")) > 0) {
                                    attendanceState.isActive = true;
                                }
                            } catch (Exception th5) {
                            }
                        }
                        if (questionRow.getValue("AtRiskFailed") != null) {
                            try {
                                if (Integer.parseInt(questionRow.getValue("AtRiskFailed")) > 0) {
                                    attendanceState.isLocked = true;
                                }
                            } catch (Exception th6) {
                            }
                        }
                        // ratio and scale receive MaxVal and MinVal, and isDirty is set when
                        // either one parses as a number.
                        columnValue = questionRow.getValue("MaxVal");
                        if (columnValue != null) {
                            try {
                                attendanceState.ratio = Double.parseDouble(columnValue);
                                attendanceState.isDirty = true;
                            } catch (Exception th7) {
                            }
                        }
                        columnValue = questionRow.getValue("MinVal");
                        if (columnValue != null) {
                            try {
                                attendanceState.scale = Double.parseDouble(columnValue);
                                attendanceState.isDirty = true;
                            } catch (Exception th8) {
                            }
                        }
                        // mode defaults to 1 and is the score multiplier in calculateScore. The
                        // fail helpers set it to 0 so that a failed item scores nothing.
                        attendanceState.mode = 1;
                        if (questionRow.getValue("CalculateScore") != null) {
                            try {
                                attendanceState.mode = Integer.parseInt(questionRow.getValue("CalculateScore"));
                            } catch (Exception th9) {
                            }
                        }
                        // status takes the question's timer count. Without one, a type 12 question
                        // gets 1.
                        if (questionRow.getValue("TimerCount") != null) {
                            try {
                                attendanceState.status = Integer.parseInt(questionRow.getValue("TimerCount"));
                            } catch (Exception th10) {
                            }
                        } else if (parseInt == 12) {
                            attendanceState.status = 1;
                        }
                        columnValue = questionRow.getValue("YesPhrase");
                        if (columnValue != null) {
                            attendanceState.spareGuid = columnValue;
                        }
                        if (!actionCountRows.isEmpty()) {
                            // Each action count row is matched to at most one question
                            Row row = null;
                            for (Row actionRow : (ArrayList<Row>) actionCountRows) {
                                if (actionRow.getValue("QuestionGuid").equalsIgnoreCase(attendanceState.guid)) {
                                    attendanceState.isSelected = true;
                                    row = actionRow;
                                    break;
                                }
                            }
                            if (row != null) {
                                actionCountRows.remove(row);
                            }
                        }
                        controlSection.entries.add(attendanceState);
                    }
                }
                // Empty sections are dropped, except for package type 8, so a hazard with no
                // control measures still shows.
                if (controlSection.entries.size() > 0 || GlobalDataStore.packageTypeId == 8) {
                    group.groups.add(controlSection);
                }
            }
        }
        // With a flavour name F, the tab reads 'Description (F)'. The tab tag stays the bare
        // description, which onTabChanged compares with page codes.
        String flavourSuffix = GlobalDataStore.selectedFlavourName.length() > 0 ? " (" + GlobalDataStore.selectedFlavourName + ")" : "";
        View tabView = createTabView(this.tabHost.getContext(), shortDescription + flavourSuffix);
        // TabHost calls the content factory the first time it shows this tab. Until then
        // group.listView and group.groupAdapter stay unset.
        TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(shortDescription).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String str) {
                ExpandableListView expandableListView = new ExpandableListView(CyMonitor.this.activity);
                expandableListView.setCacheColorHint(CyMonitor.this.getResources().getColor(R.color.data_bg));
                // The adapter gets the page's groups list itself, holding the same objects that
                // saveQuestionnaires and calculateScore read.
                MonitorArrayAdapter monitorAdapter = new MonitorArrayAdapter(CyMonitor.this.activity, group.groups, true);
                expandableListView.setAdapter(monitorAdapter);
                group.listView = expandableListView;
                group.groupAdapter = monitorAdapter;
                return expandableListView;
            }
        });
        // The TabRecord keeps the spec so that deleteCurrentQuestionnaire can re-add this tab
        // after another tab is removed.
        TabRecord tabRecord = new TabRecord();
        tabRecord.guid = group.title;
        tabRecord.tabSpec = tabSpec;
        this.tabRecords.add(tabRecord);
        this.tabHost.addTab(tabSpec);
        this.pages.add(group);
    }

    /**
     * Recomputes totalScore, totalWeight, answeredCount and warnings from every page. It runs on
     * the save thread after saveQuestionnaires, and its results feed the Lnk_PackageLocations
     * update and the sign-off checks.
     */
    private synchronized void calculateScore() {
        boolean warningHeaderAdded;
        Logger.log("CyMonitor CalculateScore ");
        this.totalScore = 0;
        this.totalWeight = 0;
        this.answeredCount = 0;
        this.warnings = new ArrayList();
        for (ExpandableListState page : (ArrayList<ExpandableListState>) this.pages) {
            warningHeaderAdded = false;
            for (ControlSection controlSection : (ArrayList<ControlSection>) page.groups) {
                int answered = 0;
                int questionCount = 0;
                for (AttendanceState attendanceState : (ArrayList<AttendanceState>) controlSection.entries) {
                    // Only types 3, 4, 7 and 51 with an answer other than '' or '-1' count toward
                    // the score. Each such answer adds the question's weighting to totalWeight,
                    // whatever it scores.
                    if ((attendanceState.index == 3 || attendanceState.index == 4 || attendanceState.index == 7 || attendanceState.index == 51) && !attendanceState.groupName.equalsIgnoreCase("-1") && !attendanceState.groupName.equalsIgnoreCase("")) {
                        this.totalWeight += attendanceState.minimum;
                        int i = 0;
                        try {
                            // A non-numeric answer scores 0 but still keeps its weight.
                            i = Integer.parseInt(attendanceState.groupName);
                        } catch (NumberFormatException e) {
                        }
                        // Types 3 and 7 add answer × mode, and types 4 and 51 add answer ×
                        // weighting × mode. For example, a type 4 answer '1' with weighting 5 and
                        // mode 1 adds 5 to both totals, while the answer '0' adds 5 to the weight
                        // only.
                        switch (attendanceState.index) {
                            case 3:
                                this.totalScore = (i * attendanceState.mode) + this.totalScore;
                                break;
                            case 4:
                            case 51:
                                this.totalScore = ((i * attendanceState.minimum) * attendanceState.mode) + this.totalScore;
                                break;
                            case 7:
                                this.totalScore = (i * attendanceState.mode) + this.totalScore;
                                break;
                            default:
                                break;
                        }
                    }
                    // Every item except a type 50 header counts as a question of its section.
                    if (attendanceState.index != 50) {
                        questionCount++;
                    }
                    // Any non-empty answer, including '-1', counts as answered. Only items with
                    // criticality 2, 3 or 4 raise answeredCount.
                    if (attendanceState.groupName.length() > 0) {
                        answered++;
                        if (attendanceState.offset == 2 || attendanceState.offset == 3 || attendanceState.offset == 4) {
                            this.answeredCount++;
                        }
                    }
                }
                // A section of kind 1 that has an unanswered question adds a warning. The page
                // code and a colon are added once per page, then the section name indented by two
                // spaces.
                if (controlSection.kind == 1 && answered != questionCount) {
                    if (!warningHeaderAdded) {
                        this.warnings.add(page.code + ":");
                        warningHeaderAdded = true;
                    }
                    this.warnings.add("  " + controlSection.name);
                }
            }
        }
    }

    /**
     * Copies the location's block, room and result templates into CLBlocks, CLRooms and CLResults
     * for the current record in one transaction, then gives each copied row its own Rec_Id.
     * Returns true only when templates exist and every step ran. When there are no templates
     * nothing is written, and false tells loadQuestionnaires to ask for a first block.
     */
    private Boolean createFromCleaningTemplate() {
        Logger.log("CyMonitor CreateFromCleaningTemplate ");
        Boolean valueOf = false;
        boolean transactionStarted = false;
        try {
            String str = "SELECT BlockGuid, BlockName, Note, ZOrder FROM CLTMPLBlocks WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status <> '5'";
            ArrayList executeQuery = GlobalDataStore.database.executeQuery(str);
            // beginTransaction runs only when there is something to copy. transactionStarted tells
            // the finally block whether endTransaction is due.
            if (!executeQuery.isEmpty() && executeQuery.size() > 0) {
                GlobalDataStore.database.database.beginTransaction();
                transactionStarted = true;
                // Rows are copied with Rec_Status 3 and an empty Rec_Id, which
                // generateRecIdsForCleaning replaces before the commit.
                str = "INSERT INTO CLBlocks (Rec_Id, Rec_Status, ModifiedOn, BlockGuid, PackageLocationGuid, LocationGuid, BlockName, Note, ZOrder) SELECT '', '3', '" + DateUtils.getNowIso() + "', BlockGuid, '" + GlobalDataStore.currentRecordGuid + "' AS PackageLocationGuid, LocationGuid, BlockName, Note, ZOrder FROM CLTMPLBlocks WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status <> '5'";
                GlobalDataStore.database.executeNonQuery(str);
                str = "INSERT INTO CLRooms (Rec_Id, Rec_Status, ModifiedOn, RoomGuid, GroupGuid, PackageLocationGuid, LocationGuid, BlockGuid, RoomName, RoomType, FloorTypeGuid, Note, Area, HoursToClean, CostingType, Cleaner, PriceToClean, ValidationTypeId, ZOrder) SELECT '', '3', '" + DateUtils.getNowIso() + "', RoomGuid, GroupGuid, '" + GlobalDataStore.currentRecordGuid + "' AS PackageLocationGuid, LocationGuid, BlockGuid, RoomName, RoomType, FloorTypeGuid, Note, Area, HoursToClean, CostingType, Cleaner, PriceToClean, ValidationTypeId, ZOrder FROM CLTMPLRooms WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status <> '5'";
                GlobalDataStore.database.executeNonQuery(str);
                // Inserts one CLResults row per question of each room's question group, with
                // ImagePresent 0 and an empty CLResultGuid that is filled in later.
                str = "INSERT INTO CLResults (Rec_Id, Rec_Status, ModifiedOn, CLResultGuid, PackageGuid, PackageLocationGuid, BlockGuid, RoomGuid, LocationGuid, UserGuid, ZOrder, ImagePresent, SurveyQuestionGuid) SELECT '', '3', '" + DateUtils.getNowIso() + "', '', '" + GlobalDataStore.packageGuid + "' AS PackageGuid, '" + GlobalDataStore.currentRecordGuid + "' AS PackageLocationGuid, BlockGuid, RoomGuid, LocationGuid, '" + GlobalDataStore.userGuid + "' AS UserGuid, SurveyQuestions.ZOrder, 0, SurveyQuestions.SurveyQuestionGuid FROM CLTMPLRooms INNER JOIN SurveyQuestions ON SurveyQuestions.GroupGuid = CLTMPLRooms.GroupGuid WHERE CLTMPLRooms.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND CLTMPLRooms.Rec_Status <> '5'";
                GlobalDataStore.database.executeNonQuery(str);
                generateRecIdsForCleaning();
                // A DatabaseException skips this line, so endTransaction rolls every copy back and
                // the method returns false.
                GlobalDataStore.database.database.setTransactionSuccessful();
                valueOf = true;
            }
        } catch (CypDatabase.DatabaseException e) {
        } finally {
            if (transactionStarted) {
                GlobalDataStore.database.database.endTransaction();
            }
        }
        return valueOf;
    }

    /**
     * For every risk template linked to the package, creates a risk assessment for the current
     * record and copies the template's hazards and control measures, all in one transaction.
     * Returns true when at least one template exists and no DatabaseException occurred.
     */
    private Boolean createFromRiskTemplate() {
        Logger.log("CyMonitor CreateFromRiskTemplate ");
        Boolean valueOf = false;
        boolean transactionStarted = false;
        try {
            String str = "SELECT RiskTemplates.RiskTemplateGuid, RiskTemplates.TemplateName FROM Lnk_PackageQuestionnaires INNER JOIN RiskTemplates ON RiskTemplates.RiskTemplateGuid = Lnk_PackageQuestionnaires.QuestionnaireGuid WHERE Lnk_PackageQuestionnaires.PackageGuid = '" + GlobalDataStore.packageGuid + "' ORDER BY RiskTemplates.TemplateName";
            ArrayList executeQuery = GlobalDataStore.database.executeQuery(str);
            if (!executeQuery.isEmpty() && executeQuery.size() > 0) {
                GlobalDataStore.database.database.beginTransaction();
                transactionStarted = true;
                for (Row row : (ArrayList<Row>) executeQuery) {
                    // Each copied assessment gets a fresh guid that serves as both Rec_Id and
                    // RiskAssessmentGuid, and its hazards are tied to that guid.
                    UUID randomUUID = UUID.randomUUID();
                    String templateGuid = row.getValue("RiskTemplateGuid");
                    str = "INSERT INTO RiskAssessments (Rec_Id, Rec_Status, ModifiedOn, RiskAssessmentGuid, PackageLocationGuid, LocationGuid, Activity, ZOrder) SELECT '" + randomUUID + "', '3', '" + DateUtils.getNowIso() + "', '" + randomUUID + "', '" + GlobalDataStore.currentRecordGuid + "' AS PackageLocationGuid, '" + GlobalDataStore.currentLocationGuid + "', TemplateName, 0 FROM RiskTemplates WHERE RiskTemplateGuid = '" + templateGuid + "' AND Rec_Status <> '5'";
                    GlobalDataStore.database.executeNonQuery(str);
                    // Hazards and control measures are first copied with the template's own guids,
                    // then re-keyed below so that every copy gets a guid of its own.
                    str = "INSERT INTO RiskAssessmentItems (Rec_Id, Rec_Status, ModifiedOn, RiskItemGuid, RiskAssessmentGuid, Hazard, ZOrder) SELECT '', '3', '" + DateUtils.getNowIso() + "', TemplateItemGuid, '" + randomUUID + "', Hazard, ZOrder FROM RiskTemplateItems WHERE RiskTemplateGuid = '" + templateGuid + "' AND Rec_Status <> '5'";
                    GlobalDataStore.database.executeNonQuery(str);
                    str = "INSERT INTO RiskControlMeasureData (Rec_Id, Rec_Status, ModifiedOn, CMDataGuid, RiskItemGuid, ControlMeasure, ZOrder) SELECT '', '3', '" + DateUtils.getNowIso() + "', RiskTemplateControlMeasures.ControlMeasureGuid, RiskTemplateItems.TemplateItemGuid, RiskTemplateControlMeasures.ControlMeasure, RiskTemplateControlMeasures.ZOrder FROM RiskTemplateControlMeasures INNER JOIN RiskTemplateItems ON RiskTemplateItems.TemplateItemGuid = RiskTemplateControlMeasures.TemplateItemGuid AND RiskTemplateItems.RiskTemplateGuid = '" + templateGuid + "' AND RiskTemplateItems.Rec_Status <> '5'";
                    GlobalDataStore.database.executeNonQuery(str);
                    str = "SELECT TemplateItemGuid FROM RiskTemplateItems WHERE RiskTemplateGuid = '" + templateGuid + "' AND Rec_Status <> '5'";
                    ArrayList templateItems = GlobalDataStore.database.executeQuery(str);
                    if (!templateItems.isEmpty()) {
                        for (Row itemRow : (ArrayList<Row>) templateItems) {
                            String templateItemGuid = itemRow.getValue("TemplateItemGuid");
                            String newItemGuid = UUID.randomUUID().toString();
                            // Each Rec_Status 3 measure copied for this template item gets a fresh
                            // guid as Rec_Id and CMDataGuid and is pointed at newItemGuid. The
                            // hazard row takes newItemGuid right after.
                            str = "SELECT CMDataGUID FROM RiskControlMeasureData WHERE RiskItemGuid = '" + templateItemGuid + "' AND Rec_Status = '3'";
                            ArrayList measures = GlobalDataStore.database.executeQuery(str);
                            if (!measures.isEmpty()) {
                                for (Row measureRow : (ArrayList<Row>) measures) {
                                    String newMeasureGuid = UUID.randomUUID().toString();
                                    str = "UPDATE RiskControlMeasureData SET Rec_Id = '" + newMeasureGuid + "', CMDataGuid = '" + newMeasureGuid + "', RiskItemGuid = '" + newItemGuid + "' WHERE CMDataGUID = '" + measureRow.getValue("CMDataGUID") + "' AND Rec_Status = '3'";
                                    GlobalDataStore.database.executeNonQuery(str);
                                }
                            }
                            str = "UPDATE RiskAssessmentItems SET Rec_Id = '" + newItemGuid + "', RiskItemGuid = '" + newItemGuid + "' WHERE RiskItemGuid = '" + templateItemGuid + "' AND Rec_Status = '3'";
                            GlobalDataStore.database.executeNonQuery(str);
                        }
                    }
                }
                GlobalDataStore.database.database.setTransactionSuccessful();
                valueOf = true;
            }
        } catch (CypDatabase.DatabaseException e) {
        } finally {
            if (transactionStarted) {
                GlobalDataStore.database.database.endTransaction();
            }
        }
        return valueOf;
    }

    /**
     * Adds an empty page and tab: either a placeholder with empty text and guid, or a block
     * returned by CyAddEditBlock. selectedGroup 3 makes deleteCurrentQuestionnaire delete its rows
     * outright. Its order is the global counter plus one.
     */
    private synchronized void createNewTab(String text, final String guid) {
        Logger.log("CyMonitor CreateNewTab ");
        final ExpandableListState group = new ExpandableListState();
        group.title = guid;
        group.code = text;
        GlobalDataStore.selectedChildIndex++;
        group.selectedChild = GlobalDataStore.selectedChildIndex;
        group.selectedGroup = 3;
        View tabView = createTabView(this.tabHost.getContext(), text);
        TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(text).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String str) {
                ExpandableListView expandableListView = new ExpandableListView(CyMonitor.this.activity);
                expandableListView.setCacheColorHint(CyMonitor.this.getResources().getColor(R.color.data_bg));
                MonitorArrayAdapter monitorAdapter = new MonitorArrayAdapter(CyMonitor.this.activity, group.groups, true);
                expandableListView.setAdapter(monitorAdapter);
                group.listView = expandableListView;
                group.groupAdapter = monitorAdapter;
                return expandableListView;
            }
        });
        TabRecord tabRecord = new TabRecord();
        tabRecord.guid = guid;
        tabRecord.tabSpec = tabSpec;
        this.tabRecords.add(tabRecord);
        // pages is filled before addTab. If this becomes the first tab and addTab selects it,
        // onTabChanged can already find the page.
        this.pages.add(group);
        this.tabHost.addTab(tabSpec);
    }

    /**
     * Removes the current block (monitorTab) with its rooms and results for this record, then
     * drops its page and rebuilds the tabs from the remaining TabRecords. Database errors are
     * ignored, and the page is removed anyway.
     */
    private synchronized void deleteCurrentQuestionnaire() {
        Logger.log("CyMonitor DeleteCurrentQuestionnaire ");
        try {
            String str;
            // Blocks that were never synced (status 3) are removed, others are marked deleted
            if (GlobalDataStore.monitorTab.selectedGroup == 3) {
                str = "DELETE FROM CLBlocks WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
            } else {
                str = "UPDATE CLBlocks SET Rec_Status = '5' WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
            }
            GlobalDataStore.database.executeNonQuery(str);
            if (GlobalDataStore.monitorTab.selectedGroup == 3) {
                str = "DELETE FROM CLRooms WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
            } else {
                str = "UPDATE CLRooms SET Rec_Status = '5' WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
            }
            GlobalDataStore.database.executeNonQuery(str);
            if (GlobalDataStore.monitorTab.selectedGroup == 3) {
                str = "DELETE FROM CLResults WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
            } else {
                str = "UPDATE CLResults SET Rec_Status = '5' WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
            }
            GlobalDataStore.database.executeNonQuery(str);
        } catch (CypDatabase.DatabaseException e) {
        }
        this.pages.remove(GlobalDataStore.monitorTab);
        TabRecord tabRecord;
        // Looks up the TabRecord by guid, ignoring case. If none matches, tabRecord is null and
        // the remove below changes nothing.
        Iterator it = this.tabRecords.iterator();
        while (true) {
            if (it.hasNext()) {
                tabRecord = (TabRecord) it.next();
                if (tabRecord.guid.equalsIgnoreCase(GlobalDataStore.monitorTab.title)) {
                    break;
                }
            } else {
                tabRecord = null;
                break;
            }
        }
        this.tabRecords.remove(tabRecord);
        // TabHost has no call that removes a single tab. So the current tab moves to 0, all tabs
        // are cleared and the remaining specs are re-added while the host is hidden.
        this.tabHost.setCurrentTab(0);
        this.tabHost.setVisibility(View.GONE);
        this.tabHost.clearAllTabs();
        for (TabRecord tabSpec : (ArrayList<TabRecord>) this.tabRecords) {
            this.tabHost.addTab(tabSpec.tabSpec);
        }
        this.tabHost.setVisibility(View.VISIBLE);
    }

    /**
     * Cleans up copied risk data for a record that was never saved. Only when Lnk_PackageLocations
     * has no row with this guid are its assessments, their hazards and the hazards' control
     * measures deleted. saveData inserts that row on the first save of a new type 8 record, so a
     * saved inspection keeps its data.
     */
    private void deleteSavedRiskTemplateInspectionData(String packageLocationGuid) {
        try {
            Logger.log("CyMonitor DeleteSavedRiskTemplateInspectionData " + packageLocationGuid);
            String sql = "SELECT PackageLocationGuid FROM Lnk_PackageLocations WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
            ArrayList packageLocations = GlobalDataStore.database.executeQuery(sql);
            // The row counts as present only when the returned guid matches, ignoring case.
            if (packageLocations.isEmpty() || !packageLocationGuid.equalsIgnoreCase(((Row) packageLocations.get(0)).getValue("PackageLocationGuid"))) {
                sql = "SELECT RiskAssessmentGuid FROM RiskAssessments WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
                ArrayList assessments = GlobalDataStore.database.executeQuery(sql);
                if (!assessments.isEmpty()) {
                    Iterator it = assessments.iterator();
                    while (it.hasNext()) {
                        String value = ((Row) it.next()).getValue("RiskAssessmentGuid");
                        sql = "SELECT RiskItemGuid FROM RiskAssessmentItems WHERE RiskAssessmentGuid = '" + value + "'";
                        ArrayList items = GlobalDataStore.database.executeQuery(sql);
                        if (!items.isEmpty()) {
                            Iterator itemIterator = items.iterator();
                            while (itemIterator.hasNext()) {
                                Row row = (Row) itemIterator.next();
                                // Control measures are deleted hazard by hazard, then the hazards
                                // of this assessment, and the assessments themselves last.
                                String deleteSql = "DELETE FROM RiskControlMeasureData WHERE RiskItemGuid = '" + row.getValue("RiskItemGuid") + "'";
                                GlobalDataStore.database.executeNonQuery(deleteSql);
                            }
                            String deleteSql = "DELETE FROM RiskAssessmentItems WHERE RiskAssessmentGuid = '" + value + "'";
                            GlobalDataStore.database.executeNonQuery(deleteSql);
                        }
                    }
                    sql = "DELETE FROM RiskAssessments WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
                    GlobalDataStore.database.executeNonQuery(sql);
                }
            }
        } catch (CypDatabase.DatabaseException e) {
        }
    }

    /**
     * Deletes the copied blocks, rooms and results of a record that has no Lnk_PackageLocations
     * row. saveData adds that row on the first save of a new type 15 record, so saved inspections
     * are left untouched.
     */
    private void deleteSavedTemplateInspectionData(String packageLocationGuid) {
        try {
            Logger.log("CyMonitor DeleteSavedTemplateInspectionData " + packageLocationGuid);
            String sql = "SELECT PackageLocationGuid FROM Lnk_PackageLocations WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
            ArrayList packageLocations = GlobalDataStore.database.executeQuery(sql);
            if (packageLocations.isEmpty() || !packageLocationGuid.equalsIgnoreCase(((Row) packageLocations.get(0)).getValue("PackageLocationGuid"))) {
                sql = "DELETE FROM CLBlocks WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
                GlobalDataStore.database.executeNonQuery(sql);
                sql = "DELETE FROM CLRooms WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
                GlobalDataStore.database.executeNonQuery(sql);
                sql = "DELETE FROM CLResults WHERE PackageLocationGuid = '" + packageLocationGuid + "'";
                GlobalDataStore.database.executeNonQuery(sql);
            }
        } catch (CypDatabase.DatabaseException e) {
        }
    }

    /**
     * Fails the items whose width holds the given type 51 guid: their mode becomes 0, so they
     * score nothing. It sets page childCount and section state so that saveQuestionnaires writes
     * them. Items whose count is not 0 have it passed through CommonUtils.normalizeType, the same
     * step that edits apply.
     */
    private void failDcsgGroup(ExpandableListState tabPage, ControlSection question, String value) {
        Logger.log("CyMonitor FailDCSGGroup ");
        tabPage.childCount = 1;
        question.state = 1;
        for (AttendanceState item : (ArrayList<AttendanceState>) question.entries) {
            if (item.width.equalsIgnoreCase(value)) {
                item.mode = 0;
                if (item.count != 0) {
                    item.count = CommonUtils.normalizeType(item.count);
                }
            }
        }
    }

    /**
     * Fails the whole section by setting every item's mode to 0. Once mode is 0, the loop in
     * saveQuestionnaires skips the remaining items of that section.
     */
    private void failGroup(ExpandableListState tabPage, ControlSection question) {
        Logger.log("CyMonitor FailGroup ");
        tabPage.childCount = 1;
        question.state = 1;
        for (AttendanceState item : (ArrayList<AttendanceState>) question.entries) {
            item.mode = 0;
            if (item.count != 0) {
                item.count = CommonUtils.normalizeType(item.count);
            }
        }
    }

    /**
     * Fails the items whose value matches the given type 50 header guid, leaving the header itself
     * alone. If one of them is a type 4 or 51 question with criticality 4, answered '0' and marked
     * isLocked, the whole section fails instead and the loop stops.
     */
    private void failSubGroup(ExpandableListState tabPage, ControlSection question, String value) {
        Logger.log("CyMonitor FailSubGroup ");
        tabPage.childCount = 1;
        question.state = 1;
        for (AttendanceState item : (ArrayList<AttendanceState>) question.entries) {
            if (item.value.equalsIgnoreCase(value) && !item.guid.equalsIgnoreCase(value)) {
                item.mode = 0;
                if (item.count != 0) {
                    item.count = CommonUtils.normalizeType(item.count);
                }
                if (item.offset == 4 && (item.index == 4 || item.index == 51) && item.groupName.equalsIgnoreCase("0") && item.isLocked) {
                    failGroup(tabPage, question);
                    return;
                }
            }
        }
    }

    /**
     * Sets value as the answer of every type 4, 51 and 13 question on the current page. At first
     * only empty answers are filled. If none was empty, a dialog asks whether to overwrite them
     * all. The menu popup passes '1', '-1' or ''.
     */
    private void fillQuestionnaire(final String value) {
        Logger.log("CyMonitor FillQuestionnaire ");
        // Stays true only when no empty answer was found, which is the case that shows the
        // overwrite prompt.
        Boolean valueOf = true;
        for (ControlSection question : (ArrayList<ControlSection>) GlobalDataStore.monitorTab.groups) {
            for (AttendanceState item : (ArrayList<AttendanceState>) question.entries) {
                if ((item.index == 4 || item.index == 51 || item.index == 13) && item.groupName.length() == 0) {
                    item.groupName = value;
                    item.count = CommonUtils.normalizeType(item.count);
                    item.updatedOn = DateUtils.getNowIso();
                    // State 1 on the section and childCount 1 on the page mark both for
                    // saveQuestionnaires.
                    question.state = 1;
                    valueOf = false;
                }
            }
        }
        if (valueOf) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.msgFill);
            builder.setMessage(getString(R.string.msgFillQuestion) + GlobalDataStore.monitorTab.code + ")? ");
            builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int n) {
                    for (ControlSection question : (ArrayList<ControlSection>) GlobalDataStore.monitorTab.groups) {
                        for (AttendanceState item : (ArrayList<AttendanceState>) question.entries) {
                            if (item.index == 4 || item.index == 51 || item.index == 13) {
                                item.groupName = value;
                                item.count = CommonUtils.normalizeType(item.count);
                                item.updatedOn = DateUtils.getNowIso();
                                question.state = 1;
                            }
                        }
                    }
                    GlobalDataStore.monitorTab.childCount = 1;
                    CyMonitor.dirty = true;
                    GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int n) {
                }
            });
            builder.show();
            return;
        }
        GlobalDataStore.monitorTab.childCount = 1;
        dirty = true;
        GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
    }

    /**
     * Gives every Rec_Status 3 block, room and result of the current record its own random Rec_Id,
     * replacing the empty string that the template copies were inserted with. Results also get the
     * same value as CLResultGuid. DatabaseException reaches the caller so that its transaction can
     * roll back.
     */
    private void generateRecIdsForCleaning() throws CypDatabase.DatabaseException {
        Logger.log("CyMonitor GenerateRecIdsForCleanning ");
        String str = "SELECT BlockGuid FROM CLBlocks WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
        ArrayList executeQuery = GlobalDataStore.database.executeQuery(str);
        if (!executeQuery.isEmpty()) {
            for (Row value : (ArrayList<Row>) executeQuery) {
                String blockGuid = value.getValue("BlockGuid");
                str = "UPDATE CLBlocks SET Rec_Id = '" + UUID.randomUUID().toString() + "' WHERE BlockGuid = '" + blockGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
                GlobalDataStore.database.executeNonQuery(str);
            }
            executeQuery.clear();
        }
        str = "SELECT RoomGuid FROM CLRooms WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
        executeQuery = GlobalDataStore.database.executeQuery(str);
        if (!executeQuery.isEmpty()) {
            for (Row value2 : (ArrayList<Row>) executeQuery) {
                String roomGuid = value2.getValue("RoomGuid");
                str = "UPDATE CLRooms SET Rec_Id = '" + UUID.randomUUID().toString() + "' WHERE RoomGuid = '" + roomGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
                GlobalDataStore.database.executeNonQuery(str);
            }
            executeQuery.clear();
        }
        str = "SELECT RoomGuid, SurveyQuestionGuid FROM CLResults WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
        executeQuery = GlobalDataStore.database.executeQuery(str);
        if (!executeQuery.isEmpty()) {
            for (Row value22 : (ArrayList<Row>) executeQuery) {
                String value3 = value22.getValue("RoomGuid");
                String value4 = value22.getValue("SurveyQuestionGuid");
                String randomUUID = UUID.randomUUID().toString();
                str = "UPDATE CLResults SET Rec_Id = '" + randomUUID + "', CLResultGuid ='" + randomUUID + "' WHERE RoomGuid = '" + value3 + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3' AND SurveyQuestionGuid = '" + value4 + "'";
                GlobalDataStore.database.executeNonQuery(str);
            }
            executeQuery.clear();
        }
    }

    /**
     * Does for the location's template blocks and rooms what generateRecIdsForCleaning does for a
     * record, after saveCleaningTemplate has inserted them with empty Rec_Ids.
     */
    private void generateRecIdsForTemplate() throws CypDatabase.DatabaseException {
        Logger.log("CyMonitor GenerateRecIdsForTemplate ");
        String str = "SELECT BlockGuid FROM CLTMPLBlocks WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status = '3'";
        ArrayList executeQuery = GlobalDataStore.database.executeQuery(str);
        if (!executeQuery.isEmpty()) {
            for (Row value : (ArrayList<Row>) executeQuery) {
                String blockGuid = value.getValue("BlockGuid");
                str = "UPDATE CLTMPLBlocks SET Rec_Id = '" + UUID.randomUUID().toString() + "' WHERE BlockGuid = '" + blockGuid + "' AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status = '3'";
                GlobalDataStore.database.executeNonQuery(str);
            }
            executeQuery.clear();
        }
        str = "SELECT RoomGuid FROM CLTMPLRooms WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status = '3'";
        executeQuery = GlobalDataStore.database.executeQuery(str);
        if (!executeQuery.isEmpty()) {
            for (Row value2 : (ArrayList<Row>) executeQuery) {
                String roomGuid = value2.getValue("RoomGuid");
                str = "UPDATE CLTMPLRooms SET Rec_Id = '" + UUID.randomUUID().toString() + "' WHERE RoomGuid = '" + roomGuid + "' AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status = '3'";
                GlobalDataStore.database.executeNonQuery(str);
            }
            executeQuery.clear();
        }
    }

    /**
     * Recounts answeredCount alone, with the same rule as calculateScore. Sign-off uses it when no
     * save has just run.
     */
    private void countAnsweredQuestions() {
        Logger.log("CyMonitor GetAnsweredQuestions ");
        this.answeredCount = 0;
        Iterator it = this.pages.iterator();
        while (it.hasNext()) {
            Iterator it2 = ((ExpandableListState) it.next()).groups.iterator();
            while (it2.hasNext()) {
                for (AttendanceState item : (ArrayList<AttendanceState>) ((ControlSection) it2.next()).entries) {
                    if (item.groupName.length() > 0 && (item.offset == 2 || item.offset == 3 || item.offset == 4)) {
                        this.answeredCount++;
                    }
                }
            }
        }
    }

    /**
     * Reads the row display mode, true for standard by default, from the same preference that menu
     * items 42 and 43 write.
     */
    private void loadPreferences() {
        Logger.log("CyMonitor GetPreferences ");
        GlobalDataStore.standardQuestionRow = getSharedPreferences("CyViewPref", Context.MODE_PRIVATE).getBoolean("StandardQuestionRow", true);
    }

    /**
     * Chooses which rows become tabs and builds them: by default the questionnaires for the
     * location type and package, for package type 15 the blocks in CLBlocks, and for type 8 the
     * risk assessments. For a new record (packageLocationStatusId 1) it copies the templates
     * first. If that fails, it adds a placeholder tab, sets addBlockFirst and opens CyAddEditBlock
     * with the name 'Main', returning before the counts are reset.
     */
    private void loadQuestionnaires() {
        Logger.log("CyMonitor LoadQuestionnaires ");
        String str = "SELECT DISTINCT SiteTypeQGroups.QuestionnaireGuid AS QuestionnaireGuid ,  SiteTypeQGroups.QuestionnaireZorder AS QuestionnaireZorder, SiteTypeQGroups.Rec_Status AS Rec_Status, Questionnaires.ShortDescription AS ShortDescription, Questionnaires.LongDescription AS LongDescription FROM SiteTypeQGroups  INNER JOIN Questionnaires ON Questionnaires.QuestionnaireGuid = SiteTypeQGroups.QuestionnaireGuid INNER JOIN Lnk_PackageQuestionnaires ON Lnk_PackageQuestionnaires.QuestionnaireGuid = SiteTypeQGroups.QuestionnaireGuid WHERE SiteTypeQGroups.LocationTypeGuid = '" + GlobalDataStore.locationTypeGuid + "' AND Lnk_PackageQuestionnaires.PackageGuid = '" + GlobalDataStore.packageGuid + "' ORDER BY SiteTypeQGroups.QuestionnaireZorder";
        if (GlobalDataStore.packageTypeId == 15) {
            if (GlobalDataStore.packageLocationStatusId == 1) {
                this.addBlockFirst = Boolean.valueOf(false);
                // The cleaning template is copied only when isConnected is set. Otherwise the user
                // starts by creating a first block.
                if (GlobalDataStore.isConnected) {
                    if (createFromCleaningTemplate().booleanValue()) {
                        str = "SELECT DISTINCT CLBlocks.BlockGuid AS QuestionnaireGuid ,  CLBlocks.ZOrder AS QuestionnaireZorder, CLBlocks.Rec_Status AS Rec_Status, CLBlocks.BlockName AS ShortDescription, CLBlocks.BlockName AS LongDescription FROM CLBlocks  WHERE CLBlocks.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND CLBlocks.Rec_Status <> '5' ORDER BY CLBlocks.ZOrder";
                    } else {
                        createNewTab("", "");
                        this.addBlockFirst = Boolean.valueOf(true);
                    }
                } else {
                    createNewTab("", "");
                    this.addBlockFirst = Boolean.valueOf(true);
                }
                // Opens with request code 4. Result 17 brings back the new block, and result 19 a
                // cancel; onActivityResult handles both.
                if (this.addBlockFirst.booleanValue()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BlockGuid", "");
                    bundle.putString("BlockName", "Main");
                    Intent intent = new Intent(this.activity, CyAddEditBlock.class);
                    intent.putExtras(bundle);
                    this.activity.startActivityForResult(intent, 4);
                    return;
                }
            } else {
                str = "SELECT DISTINCT CLBlocks.BlockGuid AS QuestionnaireGuid ,  CLBlocks.ZOrder AS QuestionnaireZorder, CLBlocks.Rec_Status AS Rec_Status, CLBlocks.BlockName AS ShortDescription, CLBlocks.BlockName AS LongDescription FROM CLBlocks  WHERE CLBlocks.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND CLBlocks.Rec_Status <> '5' ORDER BY CLBlocks.ZOrder";
            }
        }
        if (GlobalDataStore.packageTypeId == 8) {
            if (GlobalDataStore.packageLocationStatusId == 1) {
                this.addBlockFirst = Boolean.valueOf(false);
                if (createFromRiskTemplate().booleanValue()) {
                    str = "SELECT DISTINCT RiskAssessments.RiskAssessmentGuid AS QuestionnaireGuid ,  RiskAssessments.ZOrder AS QuestionnaireZorder, RiskAssessments.Rec_Status AS Rec_Status, RiskAssessments.Activity AS ShortDescription, RiskAssessments.Activity AS LongDescription FROM RiskAssessments  WHERE RiskAssessments.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND RiskAssessments.Rec_Status <> '5' ORDER BY RiskAssessments.ZOrder";
                } else {
                    createNewTab("", "");
                    this.addBlockFirst = Boolean.valueOf(true);
                }
                if (this.addBlockFirst.booleanValue()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BlockGuid", "");
                    bundle.putString("BlockName", "Main");
                    Intent intent = new Intent(this.activity, CyAddEditBlock.class);
                    intent.putExtras(bundle);
                    this.activity.startActivityForResult(intent, 4);
                    return;
                }
            } else {
                str = "SELECT DISTINCT RiskAssessments.RiskAssessmentGuid AS QuestionnaireGuid ,  RiskAssessments.ZOrder AS QuestionnaireZorder, RiskAssessments.Rec_Status AS Rec_Status, RiskAssessments.Activity AS ShortDescription, RiskAssessments.Activity AS LongDescription FROM RiskAssessments  WHERE RiskAssessments.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND RiskAssessments.Rec_Status <> '5' ORDER BY RiskAssessments.ZOrder";
            }
        }
        // Reset here and rebuilt by the setupTab calls below.
        requiredCount = 0;
        answeredCount = 0;
        ArrayList executeQuery = GlobalDataStore.database.executeQuery(str);
        if (executeQuery.size() > 0) {
            Iterator it = executeQuery.iterator();
            while (it.hasNext()) {
                TextView textView = new TextView(this.activity);
                Row row = (Row) it.next();
                setupTab(textView, row);
            }
            return;
        }
        // With no rows, a single empty placeholder tab is added so that the TabHost is never
        // empty.
        createNewTab("", "");
    }

    /**
     * Resets every item of the section to mode 1 before the fail rules run again, so a group stays
     * failed only while some '0' answer still fails it. Items with a stored row (total above 0)
     * have their count normalized, as for an edit.
     */
    private void passGroup(ControlSection question) {
        Logger.log("CyMonitor PassGroup ");
        for (AttendanceState item : (ArrayList<AttendanceState>) question.entries) {
            item.mode = 1;
            if (item.total > 0) {
                item.count = CommonUtils.normalizeType(item.count);
            }
        }
    }

    /**
     * Writes the current list order of the selected hazard's control measures as ZOrder 1, 2, 3
     * and onward. For example, after a copy is inserted at index 2, it gets ZOrder 3 and every
     * later measure moves down by one. Any exception is logged and stops the remaining updates.
     */
    private void reorderControlMeasures() {
        Logger.log("CyMonitor ReOrderCMs ");

        try {
            Iterator it = GlobalDataStore.selectedSection.entries.iterator();
            int i = 0;
            while (it.hasNext()) {
                AttendanceState attendanceState = (AttendanceState) it.next();
                i++;
                attendanceState.maximum = CommonUtils.normalizeType(attendanceState.maximum);
                // A row at Rec_Status -1 moves to 4, and rows at any other status keep it.
                GlobalDataStore.database.executeNonQuery("UPDATE RiskControlMeasureData SET ZOrder = " + String.valueOf(i) + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE CMDataGuid = '" + attendanceState.guid + "'");
            }
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "ReOrder CM's - " + e.getMessage());
        }
    }

    /**
     * Writes the current order of the page's hazards as ZOrder 1, 2, 3 and onward and normalizes
     * each section's marker. Any exception is logged and stops the remaining updates.
     */
    private void reorderHazards() {
        Logger.log("CyMonitor ReOrderHZs ");

        try {
            Iterator it = GlobalDataStore.monitorTab.groups.iterator();
            int i = 0;
            while (it.hasNext()) {
                ControlSection controlSection = (ControlSection) it.next();
                i++;
                controlSection.marker = CommonUtils.normalizeType(controlSection.marker);
                GlobalDataStore.database.executeNonQuery("UPDATE RiskAssessmentItems SET ZOrder = " + String.valueOf(i) + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE RiskItemGuid = '" + controlSection.guid + "'");
            }
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "ReOrder HZ's - " + e.getMessage());
        }
    }

    /**
     * Replaces the location's cleaning template with the current record's blocks and rooms in one
     * transaction. Template rows at Rec_Status 3 are deleted; other blocks are marked 5, and other
     * rooms are moved to the all-zero location with Rec_Status -1. The live blocks and rooms are
     * then copied in with Rec_Status 3 and new Rec_Ids. Result rows are not part of the template.
     */
    private void saveCleaningTemplate() {
        Logger.log("CyMonitor SaveCleaningTemplate ");
        try {
            GlobalDataStore.database.database.beginTransaction();
            String str = "DELETE FROM CLTMPLBlocks WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status = '3'";
            GlobalDataStore.database.executeNonQuery(str);
            str = "UPDATE CLTMPLBlocks SET Rec_Status = '5'WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
            GlobalDataStore.database.executeNonQuery(str);
            str = "DELETE FROM CLTMPLRooms WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Rec_Status = '3'";
            GlobalDataStore.database.executeNonQuery(str);
            str = "UPDATE CLTMPLRooms SET LocationGuid = '00000000-0000-0000-0000-000000000000', Rec_Status = '-1' WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
            GlobalDataStore.database.executeNonQuery(str);
            str = "INSERT INTO CLTMPLBlocks (Rec_Id, Rec_Status, ModifiedOn, BlockGuid, LocationGuid, BlockName, Note, ZOrder) SELECT '', '3', '" + DateUtils.getNowIso() + "', BlockGuid, LocationGuid, BlockName, Note, ZOrder FROM CLBlocks WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status <> '5'";
            GlobalDataStore.database.executeNonQuery(str);
            str = "INSERT INTO CLTMPLRooms (Rec_Id, Rec_Status, ModifiedOn, RoomGuid, GroupGuid, LocationGuid, BlockGuid, RoomName, RoomType, FloorTypeGuid, Note, Area, HoursToClean, CostingType, Cleaner, PriceToClean, ValidationTypeId, ZOrder) SELECT '', '3', '" + DateUtils.getNowIso() + "', RoomGuid, GroupGuid, LocationGuid, BlockGuid, RoomName, RoomType, FloorTypeGuid, Note, Area, HoursToClean, CostingType, Cleaner, PriceToClean, ValidationTypeId, ZOrder FROM CLRooms WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status <> '5'";
            GlobalDataStore.database.executeNonQuery(str);
            generateRecIdsForTemplate();
            GlobalDataStore.database.database.setTransactionSuccessful();
        } catch (CypDatabase.DatabaseException e) {
        } finally {
            GlobalDataStore.database.database.endTransaction();
        }
    }

    /**
     * Writes every changed answer in two passes. The first pass reapplies the fail rules to
     * changed sections, so a '0' answer on a type 4 or 51 question zeroes mode for that item, its
     * sub-group, its shared group or the whole section, according to its criticality. The second
     * pass, inside one transaction, updates or inserts one result row per item of each changed
     * section. DatabaseException passes to saveData, which then leaves dirty set.
     */
    private synchronized void saveQuestionnaires() throws CypDatabase.DatabaseException {
        Logger.log("CyMonitor SaveQuestionnaires ");
        for (ExpandableListState page : (ArrayList<ExpandableListState>) this.pages) {
            // Only pages with childCount 1 and sections with state 1 are visited. The fail helpers
            // set both marks, so any items they fail are written too.
            if (page.childCount == 1) {
                for (ControlSection section : (ArrayList<ControlSection>) page.groups) {
                    if (section.state == 1) {
                        passGroup(section);
                        for (AttendanceState item : (ArrayList<AttendanceState>) section.entries) {
                            // Items that an earlier rule in this pass has failed have mode 0 and
                            // are skipped, so the first failing answer in a section decides.
                            if (item.mode == 1 && (item.index == 4 || item.index == 51) && item.groupName.equalsIgnoreCase("0")) {
                                boolean hasParentQuestion = item.value.length() != 0;
                                switch (item.offset) {
                                    // Criticality 1 fails only this one item.
                                    case 1:
                                        item.mode = 0;
                                        section.state = 1;
                                        item.count = CommonUtils.normalizeType(item.count);
                                        page.childCount = 1;
                                        break;
                                    // Criticality 2 or 3 fails the shared group for a type 51
                                    // question inside a header, the parent sub-group for other
                                    // questions inside a type 50 header, and the whole section
                                    // otherwise.
                                    case 2:
                                    case 3:
                                        if (hasParentQuestion) {
                                            if (item.index == 51) {
                                                failDcsgGroup(page, section, item.width);
                                                break;
                                            }
                                            failSubGroup(page, section, item.value);
                                            break;
                                        }
                                        failGroup(page, section);
                                        break;
                                    // Criticality 4 fails the whole section when the item is
                                    // marked isLocked or has no parent. Otherwise it fails the
                                    // shared group or sub-group, as criticality 2 or 3 does.
                                    case 4:
                                        if (item.isLocked) {
                                            failGroup(page, section);
                                        } else if (!hasParentQuestion) {
                                            failGroup(page, section);
                                        } else if (item.index == 51) {
                                            failDcsgGroup(page, section, item.width);
                                        } else {
                                            failSubGroup(page, section, item.value);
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
        // One timestamp is shared by every row written in this save.
        String nowIso = DateUtils.getNowIso();

        try {
            this.autoSaveEnabled = false;
            GlobalDataStore.database.database.beginTransaction();
            // Attached document read for the current result
            String doc = "";
            for (ExpandableListState group : (ArrayList<ExpandableListState>) this.pages) {
                if (group.childCount != 1) {
                    continue;
                }
                // The page and section marks are cleared as each one is written.
                group.childCount = 0;
                for (ControlSection section : (ArrayList<ControlSection>) group.groups) {
                    if (section.state != 1) {
                        continue;
                    }
                    section.state = 0;
                    for (AttendanceState item : (ArrayList<AttendanceState>) section.entries) {
                        doc = "";
                        String str;
                        // total 3 or 4 means the item has a stored row, either from the load or
                        // from an insert in an earlier save. Otherwise count 3 means a new answer
                        // to insert, and count 4 a changed answer matched by its keys.
                        if (item.total == 3 || item.total == 4) {
                            // Stored result: update it by record id
                            str = "UPDATE SurveyResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', SpareInt2 = '" + item.mode + "', SpareString1 = '" + (item.isLocked ? 1 : 0) + "', SpareString2 = '" + (item.isActive ? 1 : 0) + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '" + item.title + "' )";
                            // For a type 11 question the attached file is read whole and stored
                            // Base64-encoded in Doc, with its name in SpareBinary1. With no path,
                            // the name and the answer are cleared. A read error is logged and Doc
                            // stays empty.
                            if (item.index == 11) {
                                if (item.extra.length() > 0) {
                                    File file = new File(item.extra);
                                    byte[] bArr = new byte[(int) file.length()];
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        fileInputStream.read(bArr);
                                        doc = Base64.encodeToString(bArr, 0);
                                    } catch (Exception e) {
                                        Log.v("ZalvevelSQM", "Read document - " + e.getMessage());
                                    }
                                } else {
                                    item.footer = "";
                                    item.groupName = "";
                                }
                                str = "UPDATE SurveyResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', SpareInt2 = '" + item.mode + "', SpareString1 = '" + (item.isLocked ? 1 : 0) + "', SpareString2 = '" + (item.isActive ? 1 : 0) + "', SpareBinary1 = '" + CommonUtils.escapeSql(item.footer) + "', Doc = '" + doc + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '" + CommonUtils.escapeSql(item.title) + "' )";
                            }
                            // Package types 4, 15 and 8 replace the statement with the same update
                            // on SpotCheckResults, CLResults or RiskAssessmentData, and these
                            // assignments override the type 11 one. CLResults stores ImagePresent
                            // as 'true' or 'false'.
                            if (GlobalDataStore.packageTypeId == 4) {
                                str = "UPDATE SpotCheckResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', SpareInt2 = '" + item.mode + "', SpareString1 = '" + (item.isLocked ? 1 : 0) + "', SpareString2 = '" + (item.isActive ? 1 : 0) + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '" + item.title + "' )";
                            }
                            if (GlobalDataStore.packageTypeId == 15) {
                                str = "UPDATE CLResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', Multiplier = '" + item.mode + "', AtRiskFailed = '" + (item.isLocked ? 1 : 0) + "', ImagePresent = '" + (item.isActive ? "true" : "false") + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '" + item.title + "' )";
                            }
                            if (GlobalDataStore.packageTypeId == 8) {
                                str = "UPDATE RiskAssessmentData SET Answer = '" + CommonUtils.escapeSql(item.groupName) + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '" + item.title + "' )";
                            }
                            // A count of -1, as set at load, writes nothing for the item.
                            if (item.count > -1) {
                                GlobalDataStore.database.executeNonQuery(str);
                            }
                        } else if (item.count == 3) {
                            // New answer: insert a result row
                            String recId = UUID.randomUUID().toString();
                            // New rows start at Rec_Status 3, with a fresh random guid as Rec_Id
                            // and the weighting in SpareInt1.
                            str = "INSERT INTO SurveyResults (Rec_Id, PackageGuid, PackageLocationGuid, QuestionnaireGuid, UserGuid, SurveyQuestionGuid, GroupGuid, ItemData, ActionGuid, Notes, ModifiedDateTime, ModifiedOn, SpareInt1, SpareInt2, SpareString1, SpareString2, Rec_Status) VALUES('" + recId + "', '" + GlobalDataStore.packageGuid + "', '" + GlobalDataStore.currentRecordGuid + "', '" + group.title + "', '" + GlobalDataStore.userGuid + "', '" + item.guid + "', '" + section.guid + "', '" + CommonUtils.escapeSql(item.groupName) + "', '00000000-0000-0000-0000-000000000000', '" + CommonUtils.escapeSql(item.header) + "', '" + nowIso + "', '" + nowIso + "', " + item.minimum + ", " + item.mode + ", '" + (item.isLocked ? 1 : 0) + "', '" + (item.isActive ? 1 : 0) + "', 3)";
                            if (item.index == 11) {
                                if (item.extra.length() > 0) {
                                    File file = new File(item.extra);
                                    byte[] bArr = new byte[(int) file.length()];
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        fileInputStream.read(bArr);
                                        doc = Base64.encodeToString(bArr, 0);
                                    } catch (Exception e) {
                                        Log.v("ZalvevelSQM", "Read document - " + e.getMessage());
                                    }
                                } else {
                                    item.footer = "";
                                    item.groupName = "";
                                }
                                str = "INSERT INTO SurveyResults (Rec_Id, PackageGuid, PackageLocationGuid, QuestionnaireGuid, UserGuid, SurveyQuestionGuid, GroupGuid, ItemData, ActionGuid, Notes, ModifiedDateTime, ModifiedOn, SpareInt1, SpareInt2, SpareString1, SpareString2, Rec_Status, SpareBinary1, Doc) VALUES('" + recId + "', '" + GlobalDataStore.packageGuid + "', '" + GlobalDataStore.currentRecordGuid + "', '" + group.title + "', '" + GlobalDataStore.userGuid + "', '" + item.guid + "', '" + section.guid + "', '" + CommonUtils.escapeSql(item.groupName) + "', '00000000-0000-0000-0000-000000000000', '" + CommonUtils.escapeSql(item.header) + "', '" + nowIso + "', '" + nowIso + "', " + item.minimum + ", " + item.mode + ", '" + (item.isLocked ? 1 : 0) + "', '" + (item.isActive ? 1 : 0) + "', 3, '" + CommonUtils.escapeSql(item.footer) + "', '" + doc + "')";
                            }
                            if (GlobalDataStore.packageTypeId == 4) {
                                str = "INSERT INTO SpotCheckResults (Rec_Id, PackageGuid, PackageLocationGuid, QuestionnaireGuid, UserGuid, SurveyQuestionGuid, GroupGuid, ItemData, ActionGuid, Notes, ModifiedDateTime, ModifiedOn, SpareInt1, SpareInt2, SpareString1, SpareString2, Rec_Status, SpotChkGUID, SpotChkStatusId, CreatedDateTime, SurveyorName, Replicate) VALUES('" + recId + "', '" + GlobalDataStore.packageGuid + "', '" + GlobalDataStore.currentRecordGuid + "', '" + group.title + "', '" + GlobalDataStore.userGuid + "', '" + item.guid + "', '" + section.guid + "', '" + CommonUtils.escapeSql(item.groupName) + "', '00000000-0000-0000-0000-000000000000', '" + CommonUtils.escapeSql(item.header) + "', '" + nowIso + "', '" + nowIso + "', " + item.minimum + ", " + item.mode + ", '" + (item.isLocked ? 1 : 0) + "', '" + (item.isActive ? 1 : 0) + "', 3, '" + GlobalDataStore.spotCheckGuid + "', 1, '" + nowIso + "', '" + CommonUtils.escapeSql(GlobalDataStore.userFullName) + "', 'true')";
                            }
                            if (GlobalDataStore.packageTypeId == 8) {
                                // For package type 8 the answer is written as a RiskAssessmentData
                                // row keyed by hazard and control-measure guid, with QuestionId 8
                                // and IsHazard 2. These are the same values that the type 8 load
                                // query joins on.
                                str = "INSERT INTO RiskAssessmentData (Rec_Id, PackageLocationGuid, RiskItemGuid, DataGuid, QuestionId, IsHazard, Answer, ModifiedOn, Rec_Status, DataType, ColumnName) VALUES('" + recId + "', '" + GlobalDataStore.currentRecordGuid + "', '" + section.guid + "', '" + item.guid + "', '8', 2, '" + CommonUtils.escapeSql(item.groupName) + "', '" + nowIso + "', 3, 4, 'Status')";
                            }
                            GlobalDataStore.database.executeNonQuery(str);
                            // From now on the item counts as stored, so a later save in this
                            // session updates the row by recId instead of inserting it again.
                            item.total = 3;
                            item.title = recId;
                        } else if (item.count == 4) {
                            // Changed answer without a known record id: update by its keys
                            str = "UPDATE SurveyResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', SpareInt2 = '" + item.mode + "', SpareString1 = '" + (item.isLocked ? 1 : 0) + "', SpareString2 = '" + (item.isActive ? 1 : 0) + "', Rec_Status = 4 WHERE (PackageGuid = '" + GlobalDataStore.packageGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionnaireGuid = '" + group.title + "' AND SurveyQuestionGuid = '" + item.guid + "' AND GroupGuid = '" + section.guid + "' )";
                            if (item.index == 11) {
                                if (item.extra.length() > 0) {
                                    File file = new File(item.extra);
                                    byte[] bArr = new byte[(int) file.length()];
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        fileInputStream.read(bArr);
                                        doc = Base64.encodeToString(bArr, 0);
                                    } catch (Exception e) {
                                        Log.v("ZalvevelSQM", "Read document - " + e.getMessage());
                                    }
                                } else {
                                    item.footer = "";
                                    item.groupName = "";
                                }
                                str = "UPDATE SurveyResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', SpareInt2 = '" + item.mode + "', SpareString1 = '" + (item.isLocked ? 1 : 0) + "', SpareString2 = '" + (item.isActive ? 1 : 0) + "', Rec_Status = 4, SpareBinary1 = '" + CommonUtils.escapeSql(item.footer) + "', Doc = '" + doc + "' WHERE (PackageGuid = '" + GlobalDataStore.packageGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionnaireGuid = '" + CommonUtils.escapeSql(group.title) + "' AND SurveyQuestionGuid = '" + CommonUtils.escapeSql(item.guid) + "' AND GroupGuid = '" + CommonUtils.escapeSql(section.guid) + "' )";
                            }
                            if (GlobalDataStore.packageTypeId == 4) {
                                str = "UPDATE SpotCheckResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', SpareInt2 = '" + item.mode + "', SpareString1 = '" + (item.isLocked ? 1 : 0) + "', SpareString2 = '" + (item.isActive ? 1 : 0) + "', Rec_Status = 4 WHERE (PackageGuid = '" + GlobalDataStore.packageGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionnaireGuid = '" + group.title + "' AND SurveyQuestionGuid = '" + item.guid + "' AND GroupGuid = '" + section.guid + "' AND SpotChkGUID = '" + GlobalDataStore.spotCheckGuid + "' )";
                            }
                            if (GlobalDataStore.packageTypeId == 15) {
                                str = "UPDATE CLResults SET ItemData = '" + CommonUtils.escapeSql(item.groupName) + "', Notes = '" + CommonUtils.escapeSql(item.header) + "', ModifiedDateTime = '" + nowIso + "', Multiplier = '" + item.mode + "', AtRiskFailed = '" + (item.isLocked ? 1 : 0) + "', ImagePresent = '" + (item.isActive ? "true" : "false") + "', Rec_Status = 4 WHERE (Rec_Id = '" + item.title + "' )";
                            }
                            if (GlobalDataStore.packageTypeId == 8) {
                                str = "UPDATE RiskAssessmentData SET Answer = '" + CommonUtils.escapeSql(item.groupName) + "', Rec_Status = 4 WHERE (Rec_Id = '" + item.title + "' )";
                            }
                            GlobalDataStore.database.executeNonQuery(str);
                        }
                    }
                }
            }
            // Commits only when every statement ran. If an exception skips this line,
            // endTransaction rolls the whole save back.
            GlobalDataStore.database.database.setTransactionSuccessful();
        } finally {
            GlobalDataStore.database.database.endTransaction();
            // Restored even when the save throws, so the timer resumes.
            this.autoSaveEnabled = true;
        }
    }

    /**
     * Handles results from the screens this activity opens. The resultCode switch applies list
     * changes made by editors. requestCode then picks follow-up work for actions, photos and
     * edits. Finally, resultCode 999 continues a forced exit.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.log("CyMonitor onActivityResult " + requestCode + " / " + resultCode);
        GlobalDataStore.currentActivity2 = this;
        switch (resultCode) {
            // Result 14 closes this screen and reports 13 to its caller.
            case 14:
                this.setResult(13);
                this.activity.finish();
                break;
            case 30: {
                // Result 30 inserts a copy of selectedMonitorItem right after selectedItemIndex.
                // It goes into the section's full list and into the adapter's filtered copy of
                // that section, found by guid. reorderControlMeasures then saves the new order.
                // For example, index 1 puts the copy at index 2.
                GlobalDataStore.selectedSection.entries.add(GlobalDataStore.selectedItemIndex + 1, new AttendanceState(GlobalDataStore.selectedMonitorItem));
                ControlSection controlSection = null;
                for (ControlSection candidate : (ArrayList<ControlSection>) ((MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter).filteredGroups) {
                    if (candidate.guid.equalsIgnoreCase(GlobalDataStore.selectedSection.guid)) {
                        controlSection = candidate;
                        break;
                    }
                }
                if (controlSection != null) {
                    controlSection.entries.add(GlobalDataStore.selectedItemIndex + 1, new AttendanceState(GlobalDataStore.selectedMonitorItem));
                }
                GlobalDataStore.selectedMonitorItem = null;
                this.reorderControlMeasures();
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            }
            case 31:
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            case 40: {
                // Result 40 inserts a copy of newSection after the selected section's order in
                // both lists and saves the hazard order. Result 22 does the same without
                // renumbering, and result 20 appends at the end.
                GlobalDataStore.monitorTab.groups.add(GlobalDataStore.selectedSection.order + 1, new ControlSection(GlobalDataStore.newSection));
                ((MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter).filteredGroups.add(GlobalDataStore.selectedSection.order + 1, new ControlSection(GlobalDataStore.newSection));
                GlobalDataStore.newSection = null;
                this.reorderHazards();
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            }
            case 41:
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            case 16: {
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            }
            case 17: {
                // Result 17 carries the new block's name and guid from CyAddEditBlock.
                String blockName = intent.getStringExtra("BlockName");
                String blockGuid = intent.getStringExtra("BlockGuid");
                // The placeholder tab made while waiting for the first block is removed. dirty is
                // set so that saveData writes the new record before the real block tab is added.
                if (this.addBlockFirst) {
                    this.tabRecords.clear();
                    this.pages.clear();
                    this.tabHost.setCurrentTab(0);
                    this.tabHost.setVisibility(View.GONE);
                    this.tabHost.clearAllTabs();
                    CyMonitor.dirty = true;
                    this.addBlockFirst = false;
                    this.saveData("");
                }
                this.createNewTab(blockName, blockGuid);
                this.tabHost.setVisibility(View.VISIBLE);
                break;
            }
            case 18: {
                // Result 18 puts the edited block name on the current tab's label.
                String stringExtra = intent.getStringExtra("BlockName");
                ((TextView) this.tabHost.getCurrentTabView().findViewById(R.id.tabsText)).setText(stringExtra);
                break;
            }
            case 19: {
                // Cancelling the first-block screen leaves nothing to show, so this screen closes
                // with result 13.
                if (this.addBlockFirst) {
                    this.setResult(13);
                    this.activity.finish();
                }
                break;
            }
            case 20: {
                GlobalDataStore.monitorTab.groups.add(new ControlSection(GlobalDataStore.newSection));
                ((MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter).filteredGroups.add(new ControlSection(GlobalDataStore.newSection));
                GlobalDataStore.newSection = null;
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            }
            case 21:
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            case 22: {
                GlobalDataStore.monitorTab.groups.add(GlobalDataStore.selectedSection.order + 1, new ControlSection(GlobalDataStore.newSection));
                ((MonitorArrayAdapter) GlobalDataStore.monitorTab.groupAdapter).filteredGroups.add(GlobalDataStore.selectedSection.order + 1, new ControlSection(GlobalDataStore.newSection));
                GlobalDataStore.newSection = null;
                GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
        // Request code 6: result 15 clears isSelected on the item, any other result sets it, and
        // the list redraws. Nothing happens while activityReady is set.
        if (requestCode == 6) {
            if (GlobalDataStore.activityReady) {
                return;
            }
            GlobalDataStore.selectedMonitorItem.isSelected = resultCode != 15;
            GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
        } else if (requestCode == 7) {
            // Request code 7 with RESULT_OK (-1) records a new photo for the selected question.
            if (resultCode == -1) {
                if (GlobalDataStore.activityReady) {
                    return;
                }
                this.saveData("Camera");
                // saveData sets saving whenever it starts a save, and in that case
                // saveFinishedHandler records the image under the Camera action. This inline copy
                // runs only when saving is still false after the call.
                if (!this.saving) {
                    GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
                    try {
                        GlobalDataStore.database.executeNonQuery("INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES('" + GlobalDataStore.currentRecordGuid + "', '" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.selectedQuestionGuid + "', '" + GlobalDataStore.userGuid + "', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.packageGuid + "', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', 0, '" + GlobalDataStore.photoGuid + "', '3', 1, '" + DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "', '" + GlobalDataStore.photoGuid + "')");
                        GlobalDataStore.database.executeNonQuery("UPDATE SurveyResults SET SpareString2 = '1' WHERE SurveyQuestionGuid = '" + GlobalDataStore.selectedQuestionGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'");
                        GlobalDataStore.selectedMonitorItem.isActive = true;
                        GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                    } catch (CypDatabase.DatabaseException dbe) {
                    }
                }
            }
        } else if (requestCode == 8) {
            // Request code 8 with result 15 clears the image mark on the result row and on the
            // item.
            if (resultCode == 15) {
                if (GlobalDataStore.activityReady) {
                    return;
                }
                try {
                    GlobalDataStore.database.executeNonQuery("UPDATE SurveyResults SET SpareString2 = '0' WHERE SurveyQuestionGuid = '" + GlobalDataStore.selectedQuestionGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'");
                    GlobalDataStore.selectedMonitorItem.isActive = false;
                    GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                } catch (CypDatabase.DatabaseException dbe) {
                }
            }
        } else if (requestCode == 666) {
            // Request code 666 marks the selected item as edited. It normalizes the item's count,
            // stamps updatedOn and sets the section and page marks and dirty, so the next save
            // writes the item.
            GlobalDataStore.selectedSection.state = 1;
            GlobalDataStore.selectedMonitorItem.count = CommonUtils.normalizeType(GlobalDataStore.selectedMonitorItem.count);
            GlobalDataStore.selectedMonitorItem.updatedOn = DateUtils.getNowIso();
            GlobalDataStore.monitorTab.childCount = 1;
            CyMonitor.dirty = true;
        }
        // Result 999 is a forced exit. A read-only screen closes at once, unsaved edits are saved
        // first with FORCE_EXIT_APP, and otherwise the screen closes with 999.
        if (resultCode == 999) {
            if (GlobalDataStore.activityReady) {
                this.activity.setResult(999);
                this.activity.finish();
                return;
            }
            if (CyMonitor.dirty) {
                this.saveData("FORCE_EXIT_APP");
                return;
            }
            this.activity.setResult(999);
            this.activity.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Logger.log("CyMonitor onConfigurationChanged ");
        try {
            // Recomputes the orientation flag and redraws the current list. Exceptions are printed
            // and ignored.
            GlobalDataStore.landscapeOrientation = GlobalDataStore.isLandscapeOrientation(this.activity);
            GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
        } catch (Exception th) {
            th.printStackTrace();
        }
    }

    /**
     * Sets up the screen, starts the deferred tab load behind a blocking progress dialog, wires
     * the spot-check buttons for package type 4 and schedules the auto-save.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.log("CyMonitor onCreate ");
        setContentView(R.layout.sync);
        this.progressDialog = new ProgressDialog(this);
        this.activity = this;
        loadPreferences();
        if (GlobalDataStore.packageTypeId == 8) {
            setTitle(getString(R.string.titleRiskAssessment) + GlobalDataStore.locationAddress);
        } else {
            setTitle(getString(R.string.titleSpotCheck) + GlobalDataStore.locationAddress);
        }
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        this.pages = new ArrayList();
        // Makes the page whose code matches the tab tag the current monitorTab. It redraws that
        // page if the display mode changed, and opens all of its groups when it has at most 4
        // groups or at most 30 questions.
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String str) {
                if (CyMonitor.this.pages.size() > 0) {
                    Iterator it = CyMonitor.this.pages.iterator();
                    while (it.hasNext()) {
                        ExpandableListState expandableListState = (ExpandableListState) it.next();
                        // Tab tags are the same string instances as the page descriptions
                        if (expandableListState.code == str) {
                            GlobalDataStore.monitorTab = expandableListState;
                            BaseExpandableListAdapter groupAdapter;
                            if (CyMonitor.this.needsRefresh) {
                                groupAdapter = GlobalDataStore.monitorTab.groupAdapter;
                                if (groupAdapter != null) {
                                    groupAdapter.notifyDataSetChanged();
                                }
                                CyMonitor.this.needsRefresh = false;
                            }
                            CyMonitor.this.allExpanded = false;
                            if (GlobalDataStore.monitorTab.groups.size() != 0) {
                                int i = 0;
                                for (ControlSection controlSection : (ArrayList<ControlSection>) GlobalDataStore.monitorTab.groups) {
                                    i += controlSection.entries.size();
                                }
                                // More than 4 groups and more than 30 questions: returns with
                                // allExpanded false and the groups left as they were.
                                if (GlobalDataStore.monitorTab.groups.size() > 4) {
                                    if (i > 30) {
                                        return;
                                    }
                                }
                                CyMonitor.this.allExpanded = true;
                                int groupCount = GlobalDataStore.monitorTab.listView.getExpandableListAdapter().getGroupCount();
                                for (int groupPosition = 0; groupPosition < groupCount; groupPosition++) {
                                    GlobalDataStore.monitorTab.listView.expandGroup(groupPosition);
                                }
                            }
                            return;
                        }
                    }
                }
            }
        });
        this.progressDialog.setMessage(getString(R.string.MsgPleaseWait));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // The tabs are built after onCreate returns, through loadDataHandler and addTabsHandler.
        // hideProgressHandler closes this dialog.
        this.loadDataHandler.sendEmptyMessage(0);
        this.saved = false;
        CyMonitor.dirty = false;
        GlobalDataStore.landscapeOrientation = GlobalDataStore.isLandscapeOrientation(this.activity);
        GlobalDataStore.currentActivity2 = this;
        // Only package type 4 shows the submit and clear buttons.
        if (GlobalDataStore.packageTypeId == 4) {
            ((LinearLayout) findViewById(R.id.surveyLayout)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btnSurveySubmit)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CyMonitor.this.saveData("Survey");
                }
            });
            ((Button) findViewById(R.id.btnSurveyClear)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.log("CyMonitor onCreate btnSurveyClear ");
                    AlertDialog.Builder builder = new AlertDialog.Builder(CyMonitor.this.activity);
                    builder.setTitle(R.string.lblClearSurvey);
                    builder.setMessage(R.string.lblSurveyWarning);
                    builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                            try {
                                // Rows never synced (Rec_Status 3) are deleted, and the rest are
                                // marked 5. A fresh spotCheckGuid and a restart then show an empty
                                // survey.
                                GlobalDataStore.database.executeNonQuery("DELETE FROM SpotCheckResults WHERE SpotChkGUID = '" + GlobalDataStore.spotCheckGuid + "' AND Rec_Status = '3' ");
                                GlobalDataStore.database.executeNonQuery("UPDATE SpotCheckResults SET Rec_Status = '5' WHERE SpotChkGUID = '" + GlobalDataStore.spotCheckGuid + "'");
                            } catch (CypDatabase.DatabaseException e) {
                                e.printStackTrace();
                            }
                            GlobalDataStore.spotCheckGuid = UUID.randomUUID().toString();
                            CyMonitor.dirty = false;
                            Intent intent = new Intent(CyMonitor.this.activity, CyMonitor.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            CyMonitor.this.activity.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                        }
                    });
                    builder.show();
                }
            });
        }
        // java.util.Timer runs this task on its own background thread, so the task only posts the
        // save to autoSaveHandler.
        this.autoSaveTask = new TimerTask() {
            @Override
            public void run() {
                autoSaveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CyMonitor.this.autoSaveEnabled) {
                            CyMonitor.this.saveData("");
                            Log.v("ZalvevelSQM", "Auto Saving ..");
                        }
                    }
                });
            }
        };
        // The first run comes after 30 seconds, then every 30 seconds until onDestroy cancels the
        // timer. With an empty action, the save shows no progress dialog.
        this.timer.schedule(this.autoSaveTask, 30000, 30000);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View tabPage, ContextMenu.ContextMenuInfo menuInfo) {
        Logger.log("CyMonitor onCreateContextMenu ");
        // Clearing and closing the menu means no context menu appears.
        contextMenu.clear();
        contextMenu.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("CyMonitor onCreateOptionsMenu ");
        menu.add(0, 3, 0, R.string.menuCollapseAll).setIcon(R.drawable.icon_sync);
        SubMenu displayModeMenu = menu.addSubMenu(0, 5, 0, R.string.menuDisplayMode);
        displayModeMenu.setIcon(R.drawable.icon_refresh);
        MenuItem compactItem = displayModeMenu.add(1, 42, 0, R.string.menuCompact);
        MenuItem standardItem = displayModeMenu.add(1, 43, 0, R.string.menuStandard);
        if (GlobalDataStore.standardQuestionRow) {
            standardItem.setChecked(true);
        } else {
            compactItem.setChecked(true);
        }
        displayModeMenu.setGroupCheckable(1, true, true);
        // Sign-off and email are left out in duty manager mode. For package type 4,
        // onPrepareOptionsMenu therefore guards its lookups of items 4 and 34.
        if (!GlobalDataStore.dutyManagerMode) {
            menu.add(0, 4, 0, R.string.lblSignoff).setIcon(R.drawable.icon_signoff);
            menu.add(0, 34, 0, R.string.menuEmail);
        }
        if (GlobalDataStore.packageTypeId == 15) {
            MenuItem saveTemplateItem = menu.add(0, 8, 0, R.string.menuSaveTemplate);
            saveTemplateItem.setIcon(R.drawable.icon_save_as);
            saveTemplateItem.setEnabled(!GlobalDataStore.activityReady);
            SubMenu blockMenu = menu.addSubMenu(5, 7, 0, R.string.menuBlock);
            blockMenu.setIcon(R.drawable.indicator_autocomplete);
            blockMenu.add(5, 62, 0, R.string.menuAddBlock);
            blockMenu.add(5, 63, 0, R.string.menuEditBlock);
            blockMenu.add(5, 64, 0, R.string.menuDeleteBlock);
            MenuItem addRoomItem = menu.add(0, 6, 0, R.string.menuAddRoom);
            addRoomItem.setIcon(R.drawable.icon_go);
            addRoomItem.setEnabled(!GlobalDataStore.activityReady);
        }
        menu.addSubMenu(0, 9, 0, R.string.menuStaffAssessment);
        if (GlobalDataStore.answerWholeQuestionnaire) {
            menu.addSubMenu(0, 10, 0, R.string.menuQuestionnaire);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("CyMonitor onDestroy ");
        // Stops the auto-save before the activity goes away.
        this.autoSaveTask.cancel();
        this.timer.cancel();
        Log.v("ZalvevelSQM", "Stoped Auto Saving ..");
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyMonitor onKeyDown " + dirty + " / " + this.saving);
        // Only the Back key (code 4) is handled here.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        // pendingCount 999 turns Back into a forced exit with result 999, saving first when there
        // are unsaved edits.
        if (GlobalDataStore.pendingCount == 999) {
            if (GlobalDataStore.activityReady) {
                this.activity.setResult(999);
                this.activity.finish();
            } else if (dirty) {
                saveData("FORCE_EXIT_APP");
            } else {
                this.activity.setResult(999);
                this.activity.finish();
            }
        } else {
            if (!GlobalDataStore.activityReady && dirty) {
                saveData("Back");
            }
            // saveData sets saving whenever it starts a save, so the closing steps then run later
            // in saveFinishedHandler under the Back action. Without a save, the screen closes here
            // at once.
            if (!this.saving) {
                if (this.saved) {
                    setResult(13);
                }
                GlobalDataStore.selectedQuestionGuid = "";
                if (GlobalDataStore.packageTypeId == 15) {
                    deleteSavedTemplateInspectionData(GlobalDataStore.currentRecordGuid);
                }
                if (GlobalDataStore.packageTypeId == 8) {
                    deleteSavedRiskTemplateInspectionData(GlobalDataStore.currentRecordGuid);
                }
                finish();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int n = 0;
        Logger.log("CyMonitor onOptionsItemSelected " + menuItem.getItemId());
        switch (menuItem.getItemId()) {
            case 4:
                // Sign-off saves first. If a save started, saveFinishedHandler runs the checks
                // under the SignOff action and this call stops.
                if (!GlobalDataStore.activityReady) {
                    this.saveData("SignOff");
                }
                if (this.saving) {
                    break;
                }
                // Only reached when no save started. answeredCount is refreshed here, while
                // warnings still come from the last calculateScore.
                this.countAnsweredQuestions();
                String s = "";
                if (this.warnings == null || this.warnings.size() <= 0) {
                    if (this.requiredCount == this.answeredCount) {
                        if (GlobalDataStore.isConnected2) {
                            if (!GlobalDataStore.activityReady) {
                                try {
                                    GlobalDataStore.database.executeNonQuery("UPDATE lnk_packagelocations SET PackageLocationStatusID = '4', UserGuid = '" + GlobalDataStore.userGuid + "', SignoffDate = '" + DateUtils.getNowIso() + "', SignOffByGuid = '" + GlobalDataStore.userGuid + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'");
                                } catch (Exception ex) {
                                }
                            }
                            this.setResult(13);
                            this.activity.finish();
                        } else {
                            GlobalDataStore.signOffFlag = false;
                            this.activity.startActivityForResult(new Intent(this.activity, CySignoff.class), 4);
                        }
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                        builder.setTitle(R.string.msgPending);
                        builder.setMessage(R.string.msgRequiredQuestions);
                        builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                            }
                        });
                        builder.show();
                    }
                    break;
                }
                // Joins at most eight warnings with newlines, the same as saveFinishedHandler
                // does.
                for (final String warning : (ArrayList<String>) this.warnings) {
                    ++n;
                    if (s.length() != 0) {
                        s = s + "\n" + warning;
                    } else {
                        s = warning;
                    }
                    if (n == 8) {
                        break;
                    }
                }
                final AlertDialog.Builder warningsBuilder = new AlertDialog.Builder(this.activity);
                warningsBuilder.setTitle(R.string.MsgFail);
                warningsBuilder.setMessage(s);
                warningsBuilder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                warningsBuilder.show();
                return true;
            case 10:
                // Offers three fills for the current page: '1', '-1' and blank, each passed to
                // fillQuestionnaire.
                final ActionMenuPopup actionMenuPopup = new ActionMenuPopup(this.tabHost.getCurrentTabView());
                final PopupMenuItem completeItem = new PopupMenuItem();
                completeItem.setLabel(null);
                completeItem.setIcon(this.activity.getResources().getDrawable(R.drawable.icon_complete));
                completeItem.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        CyMonitor.this.fillQuestionnaire("1");
                        actionMenuPopup.dismiss();
                    }
                });
                final PopupMenuItem incompleteItem = new PopupMenuItem();
                incompleteItem.setLabel(null);
                incompleteItem.setIcon(this.activity.getResources().getDrawable(R.drawable.icon_incomplete));
                incompleteItem.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        CyMonitor.this.fillQuestionnaire("-1");
                        actionMenuPopup.dismiss();
                    }
                });
                final PopupMenuItem blankItem = new PopupMenuItem();
                blankItem.setLabel("blank");
                blankItem.setIcon(null);
                blankItem.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        CyMonitor.this.fillQuestionnaire("");
                        actionMenuPopup.dismiss();
                    }
                });
                actionMenuPopup.addItem(completeItem);
                actionMenuPopup.addItem(incompleteItem);
                actionMenuPopup.addItem(blankItem);
                actionMenuPopup.show();
                break;
            case 64:
                // The last remaining block cannot be deleted.
                if (this.pages.size() == 1) {
                    final AlertDialog.Builder cannotDeleteBuilder = new AlertDialog.Builder(this.activity);
                    cannotDeleteBuilder.setTitle(R.string.msgDeleteTitle);
                    cannotDeleteBuilder.setMessage(R.string.msgDeleteCannot);
                    cannotDeleteBuilder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                        }
                    });
                    cannotDeleteBuilder.show();
                    break;
                }
                final AlertDialog.Builder deleteBlockBuilder = new AlertDialog.Builder(this.activity);
                deleteBlockBuilder.setTitle(R.string.msgDeleteTitle);
                deleteBlockBuilder.setMessage("Do you want to delete block (" + GlobalDataStore.monitorTab.code + ") and all the rooms in it? THIS IS IRREVERSIBLE");
                deleteBlockBuilder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // Confirmed deletion removes the current block's rows and tab right away,
                        // outside any save.
                        CyMonitor.this.deleteCurrentQuestionnaire();
                    }
                });
                deleteBlockBuilder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                deleteBlockBuilder.show();
                break;
            case 63:
                final Bundle extras = new Bundle();
                // Edit block sends the current page's guid and name. Add block below sends empty
                // ones, and both return through request code 4.
                extras.putString("BlockGuid", GlobalDataStore.monitorTab.title);
                extras.putString("BlockName", GlobalDataStore.monitorTab.code);
                final Intent intent = new Intent(this.activity, CyAddEditBlock.class);
                intent.putExtras(extras);
                this.activity.startActivityForResult(intent, 4);
                break;
            case 62:
                final Bundle newBlockExtras = new Bundle();
                newBlockExtras.putString("BlockGuid", "");
                newBlockExtras.putString("BlockName", "");
                final Intent newBlockIntent = new Intent(this.activity, CyAddEditBlock.class);
                newBlockIntent.putExtras(newBlockExtras);
                this.activity.startActivityForResult(newBlockIntent, 4);
                break;
            case 9:
                // Opens the staff assessment page in a browser, passing the location guid and a
                // compact form of the current date.
                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(GlobalDataStore.staffAssessmentUrl + "?locationid=" + GlobalDataStore.currentLocationGuid + "&ParaDate=" + DateUtils.getNowCompact())));
                break;
            case 8:
                final AlertDialog.Builder saveTemplateBuilder = new AlertDialog.Builder(this.activity);
                saveTemplateBuilder.setTitle(R.string.msgSaveTemplate1);
                saveTemplateBuilder.setMessage(R.string.msgSaveTemplate2);
                saveTemplateBuilder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // Save Template first runs saveData, and the save thread then calls
                        // saveCleaningTemplate after any answers are written.
                        CyMonitor.this.saveData("SaveTemplate");
                    }
                });
                saveTemplateBuilder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                    }
                });
                saveTemplateBuilder.show();
                break;
            case 6:
                final Bundle roomExtras = new Bundle();
                // Add room passes the current block's guid to CyAddEditRoom.
                roomExtras.putString("BlockGuid", GlobalDataStore.monitorTab.title);
                roomExtras.putString("RoomGuid", "");
                roomExtras.putBoolean("Insert", false);
                final Intent roomIntent = new Intent(this.activity, CyAddEditRoom.class);
                roomIntent.putExtras(roomExtras);
                this.activity.startActivityForResult(roomIntent, 4);
                break;
            case 43:
                // Switches to standard rows only when compact rows were active, stores the choice
                // and redraws. needsRefresh makes onTabChanged redraw the next page the user
                // opens.
                if (!GlobalDataStore.standardQuestionRow) {
                    menuItem.setChecked(true);
                    GlobalDataStore.standardQuestionRow = true;
                    final SharedPreferences.Editor edit = this.getSharedPreferences("CyViewPref", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("StandardQuestionRow", GlobalDataStore.standardQuestionRow);
                    edit.commit();
                    GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                    this.needsRefresh = true;
                    break;
                }
                break;
            case 42:
                // Switches to compact rows only when standard rows were active, with the same
                // storing and redraw steps as item 43.
                if (GlobalDataStore.standardQuestionRow) {
                    menuItem.setChecked(true);
                    GlobalDataStore.standardQuestionRow = false;
                    final SharedPreferences.Editor edit2 = this.getSharedPreferences("CyViewPref", Context.MODE_PRIVATE).edit();
                    edit2.putBoolean("StandardQuestionRow", GlobalDataStore.standardQuestionRow);
                    edit2.commit();
                    GlobalDataStore.monitorTab.groupAdapter.notifyDataSetChanged();
                    this.needsRefresh = true;
                    break;
                }
                break;
            case 34:
                // Email saves first. If a save started, saveFinishedHandler opens the email screen
                // under the Email action.
                if (!GlobalDataStore.activityReady) {
                    this.saveData("Email");
                }
                if (this.saving) {
                    break;
                }
                if (GlobalDataStore.userEmail == null || GlobalDataStore.userEmail.length() <= 0) {
                    final AlertDialog.Builder noEmailBuilder = new AlertDialog.Builder(this.activity);
                    noEmailBuilder.setTitle(R.string.MsgEmail);
                    noEmailBuilder.setMessage(R.string.MsgEmailAddress);
                    noEmailBuilder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int n) {
                        }
                    });
                    noEmailBuilder.show();
                    break;
                }
                this.activity.startActivityForResult(new Intent(this.activity, CyEmailRequest.class), 4);
                break;
            case 3:
                // The item's current title tells which way to toggle: Expand All opens every
                // group, and any other title closes them.
                if (menuItem.getTitle().toString().equalsIgnoreCase(this.getString(R.string.menuExpandAll))) {
                    this.allExpanded = true;
                    menuItem.setTitle(R.string.menuCollapseAll);
                    menuItem.setIcon(R.drawable.icon_sync);
                } else {
                    this.allExpanded = false;
                    menuItem.setTitle(R.string.menuExpandAll);
                    menuItem.setIcon(R.drawable.icon_message);
                }
                if (GlobalDataStore.monitorTab != null) {
                    final int groupCount = GlobalDataStore.monitorTab.listView.getExpandableListAdapter().getGroupCount();
                    while (n < groupCount) {
                        if (this.allExpanded) {
                            GlobalDataStore.monitorTab.listView.expandGroup(n);
                        } else {
                            GlobalDataStore.monitorTab.listView.collapseGroup(n);
                        }
                        ++n;
                    }
                    break;
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger.log("CyMonitor onPrepareOptionsMenu ");
        MenuItem findItem = menu.findItem(3);
        if (GlobalDataStore.monitorTab != null) {
            if (GlobalDataStore.monitorTab.listView != null) {
                int groupCount = GlobalDataStore.monitorTab.listView.getExpandableListAdapter().getGroupCount();
                // Brings allExpanded in line with the list. A group left closed while all were
                // assumed open clears it, and a group opened while all were assumed closed sets
                // it.
                if (this.allExpanded) {
                    for (int i = 0; i < groupCount; i++) {
                        if (!GlobalDataStore.monitorTab.listView.isGroupExpanded(i)) {
                            this.allExpanded = false;
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < groupCount; i++) {
                        if (GlobalDataStore.monitorTab.listView.isGroupExpanded(i)) {
                            this.allExpanded = true;
                            break;
                        }
                    }
                }
            }
        }
        if (this.allExpanded) {
            findItem.setTitle(R.string.menuCollapseAll);
            findItem.setIcon(R.drawable.icon_sync);
        } else {
            findItem.setTitle(R.string.menuExpandAll);
            findItem.setIcon(R.drawable.icon_message);
        }
        if (GlobalDataStore.packageTypeId == 15) {
            // Item 7 exists only for package type 15, since onCreateOptionsMenu adds it only
            // there.
            menu.findItem(7).setEnabled(!GlobalDataStore.activityReady);
        }
        if (GlobalDataStore.staffAssessmentUrl.length() == 0) {
            menu.findItem(9).setVisible(false);
        }
        if (GlobalDataStore.packageTypeId == 4) {
            // findItem returns null when sign-off and email were not added in duty manager mode,
            // and the catch absorbs the resulting exception.
            try {
                menu.findItem(4).setVisible(false);
                menu.findItem(34).setVisible(false);
            } catch (Exception th) {
            }
        }
        return true;
    }

    /**
     * Records the action and, unless the screen is read-only, runs the save on a new thread. That
     * thread writes answers when dirty is set, always recomputes the score, and ends by posting to
     * saveFinishedHandler, which carries out the action.
     */
    public void saveData(String action) {
        Logger.log("CyMonitor SaveData " + GlobalDataStore.activityReady + " / " + dirty);
        this.pendingAction = action;
        // With activityReady set, nothing is saved and saving is left as it was, so callers go on
        // with their action directly.
        if (!GlobalDataStore.activityReady) {
            this.saving = true;
            // Only saves that carry an action show the blocking dialog; plain auto-saves run
            // silently.
            if (action.length() > 0) {
                this.progressDialog.setMessage(getString(R.string.lblSaving));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (CyMonitor.dirty) {
                        CyMonitor.this.saved = true;
                        try {
                            // For a record still at status 1, types 2, 8, 10 and 15 get a new
                            // Lnk_PackageLocations row at status 2 with Rec_Status 3. Other types
                            // update their existing row to status 2 with a start time. Either way
                            // packageLocationStatusId becomes 2, so this step runs once per
                            // record.
                            if (GlobalDataStore.packageLocationStatusId == 1) {
                                switch (GlobalDataStore.packageTypeId) {
                                    case 2:
                                    case 8:
                                    case 10:
                                    case 15:
                                        // Copy the source package location into a new record for this inspection
                                        GlobalDataStore.database.executeNonQuery("INSERT INTO Lnk_PackageLocations (PackageLocationGuid, Rec_Id, PackageGuid ,LocationGuid,PackageLocationStatusId,UserGuid,PackagestatusId ,UserFullName,HideClosedOnPDA,AreaGuid, NextDate, Rec_Status, ModifiedOn, DurationStartDate) SELECT '" + GlobalDataStore.currentRecordGuid + "', '" + GlobalDataStore.currentRecordGuid + "', PackageGuid,LocationGuid,2,'" + GlobalDataStore.userGuid + "',PackagestatusId ,'" + CommonUtils.escapeSql(GlobalDataStore.userFullName) + "',HideClosedOnPDA,AreaGuid, NextDate, 3, '" + DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "' FROM Lnk_PackageLocations WHERE PackageLocationGuid = '" + GlobalDataStore.sourcePackageLocationGuid + "'");
                                        // The inserted row starts at Rec_Status 3, and
                                        // selectedRecStatus follows it.
                                        GlobalDataStore.selectedRecStatus = 3;
                                        GlobalDataStore.packageLocationStatusId = 2;
                                        break;
                                    default:
                                        GlobalDataStore.database.executeNonQuery("UPDATE Lnk_PackageLocations SET DurationStartDate = '" + DateUtils.getNowIso() + "', PackageLocationStatusID = 2, Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "')");
                                        break;
                                }
                                GlobalDataStore.packageLocationStatusId = 2;
                                CyMonitor.this.saved = true;
                            }
                            GlobalDataStore.saveFlag = true;
                            CyMonitor.this.saveQuestionnaires();
                            CyMonitor.this.calculateScore();
                            String resultTable;
                            switch (GlobalDataStore.packageTypeId) {
                                case 4:
                                    resultTable = "SpotCheckResults ";
                                    break;
                                case 15:
                                    resultTable = "CLResults ";
                                    break;
                                default:
                                    resultTable = "SurveyResults ";
                                    break;
                            }
                            // ItemCount counts this record's result rows whose ItemData is not
                            // empty or is NULL, leaving out rows with Rec_Status 5.
                            String itemCountClause = ", ItemCount = (SELECT COUNT(Rec_Id) FROM " + resultTable + "WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' AND (Itemdata != '' OR ItemData IS NULL) AND Rec_Status <> 5) ";
                            // The normalized status is computed first and stored only after the
                            // update succeeds, so a failed update leaves selectedRecStatus
                            // unchanged.
                            int normalizeType = CommonUtils.normalizeType(GlobalDataStore.selectedRecStatus);
                            GlobalDataStore.database.executeNonQuery("UPDATE Lnk_PackageLocations SET PackageLocationStatusID = " + GlobalDataStore.packageLocationStatusId + " , DurationEndDate = '" + DateUtils.getNowIso() + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END , TotalScore = '" + CyMonitor.this.totalScore + "', TotalWeight = '" + CyMonitor.this.totalWeight + "', Flavour = '" + CommonUtils.escapeSql(GlobalDataStore.selectedFlavourName) + "' , FlavourId = '" + CommonUtils.escapeSql(GlobalDataStore.activeFlagName) + "' " + itemCountClause + "WHERE (PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "')");
                            GlobalDataStore.selectedRecStatus = normalizeType;
                            // dirty is cleared only after every write succeeded. A
                            // DatabaseException leaves it set, so the next save writes again.
                            CyMonitor.dirty = false;
                        } catch (CypDatabase.DatabaseException ex3) {
                        }
                    } else {
                        CyMonitor.this.calculateScore();
                    }
                    // Save Template copies blocks and rooms even when there were no edits to
                    // write.
                    if (CyMonitor.this.pendingAction.equalsIgnoreCase("SaveTemplate")) {
                        CyMonitor.this.saveCleaningTemplate();
                    }
                    // Hands pendingAction back to the main thread, where the progress dialog is
                    // closed and saving is cleared.
                    CyMonitor.this.saveFinishedHandler.sendEmptyMessage(0);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }
}
