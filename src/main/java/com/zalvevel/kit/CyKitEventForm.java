/*
 * Runs one kit event form: it loads a questionnaire and a grid of item choices from the local
 * database, shows them in a two-tab ViewPager, writes answers back to KitResults and the event's
 * row in Lnk_KitActivityStatus, and controls sign-off. onCreate posts to loadHandler, which runs
 * loadQuestionnaire and then loadFlavoursAndItems on a worker thread, and updateHandler attaches
 * the pager adapter on the main thread once both are done. Back, complete and camera actions go
 * through submitAction, which saves on a worker thread and posts finishHandler; finishHandler then
 * acts on the name kept in unSavedAction. Most state is shared through static fields here, in
 * GlobalDataStore and in CyKitMonitor.anyChanges, so the order of these calls matters.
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
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.list2.BaseActivity;
import app.list2.ExpandableGroup;
import app.list2.QuestionItem;
import app.list2.QuestionSection;
import app.list2.TabPagerAdapter;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;
import app.util2.TextPair;

public class CyKitEventForm extends BaseActivity{

    /**
     * Set in onCreate before the load starts, because the static calculateTotals and the dialog
     * and finish calls in the handlers go through it rather than through this.
     */
    public static Activity hostActivity;
    /**
     * Filled once, when the class is initialized, rather than each time the form opens; nothing in
     * this class assigns it again. It is written as AssignedDateTime on the status row and on
     * every KitResults insert.
     */
    public static String assignedDateTime = DateUtils.getNowIso();
    /**
     * Holds the single "Items" section built by loadFlavoursAndItems; saveItemResults walks it to
     * write choice rows and calculateTotals walks it to price them.
     */
    public static java.util.ArrayList questionGroups = new java.util.ArrayList();
    /**
     * Two-decimal total from calculateTotals, shown as a disabled menu item when displayMode is 3
     * and written to TotalValue on each save.
     */
    public static String totalValue = "0.00";
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private String[] tabTitles = new String[]{"Details", "Items"};
    /**
     * Created in onCreate; shown while loading or saving and dismissed by updateHandler or
     * finishHandler, so both handlers need onCreate to have run.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Number of questions with responseType 2, 3 or 4, counted while loadQuestionGroups builds the
     * questionnaire; sign-off is refused until criticalAnswered equals it.
     */
    private int criticalTotal = 0;
    /**
     * Recounted by collectIncompleteGroups after a save or by countScoredItems before a direct
     * sign-off, from the answers then held in memory.
     */
    private int criticalAnswered = 0;
    /**
     * Rebuilt by collectIncompleteGroups: the questionnaire description followed by
     * two-space-indented titles of incomplete groups. It stays null until the first save or check,
     * which the sign-off code treats as no warnings.
     */
    private ArrayList warnings;
    /**
     * Name of the step finishHandler runs after a save: "Back", "SignOff", "Camera" or
     * "FORCE_EXIT_APP", matched without regard to case. A failed save sets it to "" so the handler
     * only dismisses the dialog.
     */
    private String unSavedAction = "";
    /**
     * True from the start of submitAction until finishHandler runs; onKeyDown and confirmSignOff
     * check it so that closing and the sign-off checks are left to finishHandler while a save is
     * in progress.
     */
    private boolean saving = false;
    /**
     * Set once a save found changes or the event was cancelled; on closing it makes the form
     * return result 13.
     */
    public Boolean changed = false;
    /**
     * Filled by the load thread; it is the Heading written on the first status insert (cut to 255
     * characters) and the title of a disabled menu item when displayMode is 3.
     */
    private String heading = "";

    /**
     * Runs on the main thread once the save thread posts. It dismisses the dialog and clears
     * saving before any branch, so a dialog shown here is not blocked by the progress dialog.
     */
    final Handler finishHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            saving = false;

            // Passes result 999 back and closes, after the pending changes were written.
            if (unSavedAction.equalsIgnoreCase("FORCE_EXIT_APP"))
            {
                hostActivity.setResult(999);
                hostActivity.finish();
            }

            // Closing after a back-press save; result 13 is set only when this or an earlier save
            // found changes.
            if (unSavedAction.equalsIgnoreCase("Back")) //on close / back press
            {
                if ((changed)) {
                    setResult(13);
                }
                GlobalDataStore.selectedQuestionGuid = "";
                hostActivity.finish();
            }
            // Sign-off runs its checks here, after the save, because collectIncompleteGroups in
            // the save thread has just rebuilt warnings and criticalAnswered from the saved
            // answers.
            if (unSavedAction.equalsIgnoreCase("SignOff")) //on complete press
            {
                int i = 0;
                String txt = "";
                // Joins the warnings with newlines and shows them in one dialog; with 10 warnings
                // only the first 8 appear. Any warning stops the sign-off.
                if (warnings != null && warnings.size() > 0) {

                    for (Object string : warnings) {
                        i++;
                        if (txt.length() == 0)
                            txt = (String) string;
                        else
                            txt = txt + "\n" + (String) string;

                        // Counting starts at 1 and the break follows the append, so exactly eight
                        // lines are kept.
                        if (i == 8) break;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
                    alert.setTitle(R.string.validationWarnings);
                    alert.setMessage(txt);

                    alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                        }
                    });
                    alert.show();
                    return;
                }

                // All critical questions must be answered; for example 5 counted at load with 4
                // answered shows the incomplete-criticals dialog and stops here.
                if (criticalTotal != criticalAnswered) {
                    i = R.string.criticalsIncomplete;
                    AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);

                    alert.setTitle(R.string.criticalsIncompleteTitle);
                    alert.setMessage(i);

                    alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                        }
                    });
                    alert.show();
                    return;
                }

                // For status 2 the user confirms, and the status row moves to 3. The rows are not
                // signed off at this step, and the form closes.
                if (GlobalDataStore.activityStatusId == 2) {
                    i = R.string.cwit;
                    AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
                    alert.setTitle(R.string.confirmyears);
                    alert.setMessage(i);

                    alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            try {
                                // AreaGuid takes the alternate user guid when pinChangeAllowed is
                                // set, otherwise the signed-in user guid. The CASE moves a
                                // Rec_Status of -1 to 4 and leaves any other value as it is, the
                                // same as in the other updates in this class.
                                String txt = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = '" + 3 + "', AreaGuid = '";
                                if (GlobalDataStore.pinChangeAllowed)
                                    txt = txt + GlobalDataStore.alternateUserGuid;
                                else
                                    txt = txt + GlobalDataStore.userGuid;
                                txt += "', " +
                                        "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SignoffDate = '" + DateUtils.getNowIso() + "' WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "'";

                                // If the update throws, the trace is printed and the form stays
                                // open with the global status unchanged.
                                GlobalDataStore.database.executeNonQuery(txt);
                                setResult(13);
                                // The in-memory status changes only after the write succeeded, so
                                // onPrepareOptionsMenu then shows the Resume title.
                                GlobalDataStore.activityStatusId = 3;
                                hostActivity.finish();
                            } catch (DatabaseException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                        }
                    });
                    alert.show();
                    return;
                }

                // A positive signoffOption hands sign-off to CySignoff with request code 4;
                // onActivityResult closes this form when that screen returns 14.
                if (GlobalDataStore.signoffOption > 0) {
                    GlobalDataStore.signoffDone = false;
                    Intent intent = new Intent(hostActivity, CySignoff.class);
                    hostActivity.startActivityForResult(intent, 4);

                } else
                {
                    // Status 4 needs no further confirmation, so nothing more happens.
                    if (GlobalDataStore.activityStatusId == 4)
                        return;

                    AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
                    alert.setTitle(R.string.confirmen);
                    alert.setMessage(R.string.cwsnr);

                    // On confirmation the status row is set to 4 with the current SignoffDate,
                    // then the form closes with result 13; a database error leaves it open.
                    alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                            try {
                                String txt = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = '4', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SignoffDate = '" + DateUtils.getNowIso() + "' WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                                GlobalDataStore.database.executeNonQuery(txt);

                                setResult(13);
                                hostActivity.finish();
                            } catch (DatabaseException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int i) {
                        }
                    });
                    alert.show();
                }
            }

            // Records a photo taken for the selected question once any pending answers are saved.
            if (unSavedAction.equalsIgnoreCase("Camera"))
            {

                // The image file is named after photoGuid and resized before its row is written.
                // The same value is used as file name, Rec_Id and ImageGuid.
                String fileName = GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png";
                GlobalDataStore.resizeCameraImage(fileName);
                try{

                    // The image row ties the photo to the current record, location and selected
                    // question, with ZOrder 0, Rec_Status 3 and DownloadToPDA 1; the user guid
                    // follows the same pinChangeAllowed choice as the other writes.
                    String txt = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid)"
                            + " VALUES('" + GlobalDataStore.currentRecordGuid + "', '" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.selectedQuestionGuid + "'";
                    txt += ", '";
                    if (GlobalDataStore.pinChangeAllowed)
                        txt = txt + GlobalDataStore.alternateUserGuid;
                    else txt = txt + GlobalDataStore.userGuid;
                    txt += "', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.packageGuid + "', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', 0, '" + GlobalDataStore.photoGuid + "', '3', 1, '" + DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "', '" + GlobalDataStore.photoGuid + "'";
                    txt += ")";
                    GlobalDataStore.database.executeNonQuery(txt);

                    // Flags the question's row in SurveyResults as having an image, with the usual
                    // -1 to 4 Rec_Status step.
                    txt = "UPDATE SurveyResults SET SpareString2 = '1', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE SurveyQuestionGuid = '" + GlobalDataStore.selectedQuestionGuid + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                    GlobalDataStore.database.executeNonQuery(txt);
                    // required is written as ImagePresent 1 on the question's next KitResults
                    // write; notifyDataSetChanged redraws the list so the image mark shows.
                    GlobalDataStore.selectedQuestion.required = true;
                    GlobalDataStore.openQuestionnaire.owner.notifyDataSetChanged();
                }catch(DatabaseException ex){
                    Toast.makeText(hostActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Posted once from onCreate. The database reads run on a new worker thread so the main thread
     * can keep showing the progress dialog.
     */
    final Handler loadHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    // An event that was never saved (status 1) gets "TMP-" and a file stamp as
                    // heading in place of the last-modified date.
                    heading = GlobalDataStore.lastModifiedDate;
                    if (GlobalDataStore.activityStatusId == 1) {
                        heading = "TMP-" + DateUtils.getNowFileStamp();
                    }

                    // loadQuestionnaire must run first. It resets the critical counters and
                    // rebuilds GlobalDataStore.openQuestionnaire, which the details tab and later saves
                    // read.
                    loadQuestionnaire();
                    loadFlavoursAndItems();
                    // Returns to the main thread, where updateHandler attaches the adapter once
                    // both loads are done.
                    updateHandler.sendEmptyMessage(0);
                }
            });
            thr.setPriority(Thread.MAX_PRIORITY);
            thr.start();
        }
    };

    /**
     * Finishes the load on the main thread.
     */
    final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // The load does not count as an edit, so CyKitMonitor.anyChanges is cleared once the data is
            // shown.
            CyKitMonitor.anyChanges = false;
            // The adapter is set only after loading, so the tabs are built once openQuestionnaire
            // and questionGroups are filled.
            viewPager.setAdapter(pagerAdapter);
            progressDialog.dismiss();
        }
    };

    /**
     * Walks openQuestionnaire and rebuilds warnings and criticalAnswered. Every question counts
     * toward total except type 50, and a question counts as answered when its answer is not empty,
     * so answer must be non-null. Example: a group holding an unanswered type 50 row and two
     * answered questions has total 2 and answered 2, so it is complete.
     */
    private void collectIncompleteGroups() {
        int answered = 0;
        int total = 0;
        boolean flag = false;
        criticalAnswered = 0;
        warnings = new ArrayList();
        ExpandableGroup surveyConfig = GlobalDataStore.openQuestionnaire;

        // Critical answers are counted in every group, before the viewType test, so groups that
        // are not validated still count toward criticalAnswered.
        for (QuestionSection group : (ArrayList<QuestionSection>) surveyConfig.groups) {
            answered = 0;
            total = 0;
            for (QuestionItem question : (ArrayList<QuestionItem>) group.items) {
                if (question.type != 50)
                    total++;

                if (question.answer.length() > 0) {
                    answered++;
                    switch (question.responseType) {
                        case 2:   //critical
                        case 3:   //critical
                        case 4:   //critical
                            criticalAnswered++;
                            break;
                    }
                }
            }

            // Only groups with viewType 1 can produce warnings; loadQuestionGroups gives a group
            // with no ValidationTypeId viewType 2, so such a group is never reported.
            if (group.viewType != 1) {
                continue;
            }

            // The description header is added once, before the first incomplete group, and each
            // incomplete group then adds its indented title.
            if (answered != total) {
                if (!flag) {
                    flag = true;
                    warnings.add(surveyConfig.description + ":");
                }
                warnings.add("  " + group.title);
            }
        }
    }

    /**
     * Handles results from screens started here; the request code is not checked, only the result
     * code. Any other result code leaves the form open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Makes this form the current activity again after the child screen closes.
        GlobalDataStore.currentActivity2 = this;
        switch (resultCode) {
            case 14:
                setResult(13);
                hostActivity.finish();
                break;

            // Result 999 is passed on to the caller. If there are unsaved changes and
            // activityReady is false, they are saved first and finishHandler passes the 999 on;
            // otherwise the form closes at once.
            case 999:
                if (!GlobalDataStore.activityReady) {
                    if (CyKitMonitor.anyChanges) {
                        submitAction("FORCE_EXIT_APP");
                    } else {
                        hostActivity.setResult(999);
                        hostActivity.finish();
                    }
                } else {
                    hostActivity.setResult(999);
                    hostActivity.finish();
                }
                break;
        }
    }

    /**
     * Prices the item grid. For each item, every choice with category 1 and a numeric answer adds
     * the item's latitude (SalePrice) times that answer. Example: price 2.50 with choices answered
     * "3" and "4" gives 17.50, which is stored as "17.50" in the item's Value row and added to
     * totalValue. Answers that do not parse are skipped.
     */
    public static void calculateTotals(java.util.ArrayList groups) {
        double total = 0;

        for (Object grp : groups) {
            QuestionSection group = (QuestionSection) grp;
            for (Object itm : group.items) {
                QuestionItem item = (QuestionItem) itm;
                QuestionItem it = null;
                double subtotal = 0;

                for (Object choice : item.choices) {
                    QuestionItem itemB = (QuestionItem) choice;

                    try {
                        // Category comes from the Weighting column of the template row, so only
                        // templates weighted 1 add to the total.
                        if (itemB.category == 1)
                            if (itemB.answer != null && itemB.answer.length() > 0) {
                                subtotal += item.latitude * Double.parseDouble(itemB.answer);
                                total += item.latitude * Double.parseDouble(itemB.answer);
                            }
                    } catch (Exception ex) {
                    }

                    // the appended "Value" row has an empty guid and receives the subtotal
                    if (itemB.questionGuid == "")
                        it = itemB;
                }
                // An item whose choices include no Value row gets no subtotal written, though its
                // amounts still count toward the total.
                if (it != null)
                    it.answer = String.format("%1.2f", subtotal);
            }
        }
        // "%1.2f" rounds to two decimals using the default locale, and this string is what the
        // menu shows and what the save writes to TotalValue.
        totalValue = String.format("%1.2f", total);
        // Rebuilds the menu so the total item shows the new value; hostActivity must already be
        // set, which onCreate does before starting the load.
        hostActivity.invalidateOptionsMenu();
    }

    /**
     * Zeroes the score of every question in the group whose history is the given type 51 guid. The
     * type 51 question has its own guid as history, so it is included. Both dirty flags are set so
     * that saveChanges writes the changed rows.
     */
    private void resetQuestionsLinkedTo(ExpandableGroup surveyConfig, QuestionSection group, String questionGuid) {

        surveyConfig.dirtyFlag = 1;
        group.dirtyFlag = 1;
        for (QuestionItem item : (ArrayList<QuestionItem>) group.items) {
            // history was assigned while loading, from the most recent type 51 question at or
            // above this one in ZOrder.
            if (item.history.equalsIgnoreCase(questionGuid)) {
                item.version = 0;
                if (item.flags != 0)
                    item.flags = CommonUtils.normalizeType(item.flags);
            }
        }
    }

    /**
     * Zeroes the score of every question in the group and marks the group and questionnaire for
     * saving; flags are passed through CommonUtils.normalizeType only when non-zero, as in the
     * other reset helpers.
     */
    private void resetAllAnswers(ExpandableGroup surveyConfig, QuestionSection group) {

        surveyConfig.dirtyFlag = 1;
        group.dirtyFlag = 1;
        for (QuestionItem item : (ArrayList<QuestionItem>) group.items) {
            item.version = 0;
            if (item.flags != 0)
                item.flags = CommonUtils.normalizeType(item.flags);
        }
    }

    /**
     * Zeroes questions in the flavour section headed by the type 50 anchor key. The anchor has its
     * own guid as extraOne, so the key test is what leaves the anchor out.
     */
    private void resetQuestionsWithFlavour(ExpandableGroup surveyConfig, QuestionSection group, String key) {

        surveyConfig.dirtyFlag = 1;
        group.dirtyFlag = 1;
        for (QuestionItem item : (ArrayList<QuestionItem>) group.items) {
            if (item.extraOne.equalsIgnoreCase(key) && !item.key.equalsIgnoreCase(key)) {
                item.version = 0;
                if (item.flags != 0)
                    item.flags = CommonUtils.normalizeType(item.flags);
            }
        }
    }

    /**
     * Recounts answered critical questions (responseType 2 to 4) across openQuestionnaire only.
     * criticalTotal is left as set at load.
     */
    private void countScoredItems() {
        // Unlike collectIncompleteGroups, this neither rebuilds warnings nor looks at viewType;
        // confirmSignOff calls it only when no save is run first.
        criticalAnswered = 0;

        for (QuestionSection group : (ArrayList<QuestionSection>) GlobalDataStore.openQuestionnaire.groups) {
            for (QuestionItem question : (ArrayList<QuestionItem>) group.items) {
                if (question.answer.length() > 0) {
                    switch (question.responseType) {
                        case 2:   //critical
                        case 3:   //critical
                        case 4:   //critical
                            criticalAnswered++;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both counters are zeroed before loadQuestionGroups adds to criticalTotal. If no
     * questionnaire row is found, openQuestionnaire is not replaced.
     */
    private void loadQuestionnaire() {
        // QuestionnaireZorder and Rec_Status are constant 0 in this query, so loadQuestionGroups
        // sets selectedChild, selectedGroup and each group's selectedIndex to 0.
        String txt = "SELECT KitQuestionnaires.QuestionnaireGuid, 0 AS QuestionnaireZorder, 0 AS Rec_Status, KitQuestionnaires.ShortDescription, KitQuestionnaires.LongDescription "
                + "FROM KitQuestionnaires WHERE KitQuestionnaires.QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'";

        criticalTotal = 0;
        criticalAnswered = 0;
        ArrayList rows = GlobalDataStore.database.executeQuery(txt);
        // Only the first matching row is used.
        if (!rows.isEmpty()) {
            loadQuestionGroups((Row) rows.get(0));
        }
    }

    /**
     * Builds questionGroups: one "Items" section with an item per row of KitQuestionnaireFlavours
     * for this questionnaire, and under each item one choice per template row from
     * Ref_EventQuestions. Each choice takes its answer from KitResults rows stored under the
     * item's flavour guid, and prices are worked out at the end.
     */
    private void loadFlavoursAndItems() {
        String txt = "SELECT QuestionGuid AS FlavourGuid, QuestionTypeId, LongQuestion AS Description, MinVal, MaxVal, Attributes, Weighting FROM Ref_EventQuestions WHERE QuestionnaireGuid = '00000000-0000-0000-0000-000000000000' ORDER BY ZOrder";
        // The template rows are kept in CyKitListFlavours.flavourRows, in ZOrder, and the extra
        // row below is appended to that same list.
        CyKitListFlavours.flavourRows = GlobalDataStore.database.executeQuery(txt);

        // The appended "Value" row has an empty FlavourGuid and type -1; calculateTotals finds it
        // by that empty guid and stores the item's subtotal in it. It has no Weighting field, so
        // its category is not set from data.
        Row row = new Row();
        TextPair pair = new TextPair();
        pair.label = "FlavourGuid";
        pair.value = "";
        row.addField(pair);
        pair = new TextPair();
        pair.label = "QuestionTypeId";
        pair.value = "-1";
        row.addField(pair);
        pair = new TextPair();
        pair.label = "Description";
        pair.value = "Value";
        row.addField(pair);
        pair = new TextPair();
        pair.label = "MinVal";
        pair.value = "0";
        row.addField(pair);
        pair = new TextPair();
        pair.label = "MaxVal";
        pair.value = "0";
        row.addField(pair);
        pair = new TextPair();
        pair.label = "Attributes";
        pair.value = "0";
        row.addField(pair);
        CyKitListFlavours.flavourRows.add(row);

        // The old list is emptied before a new one is assigned, so anything still holding the old
        // reference sees an empty list.
        questionGroups.clear();
        questionGroups = null;
        questionGroups = new java.util.ArrayList();

        QuestionSection detailGroup = new QuestionSection();
        detailGroup.title = "Items";

        // Choice results are stored with QuestionGroupGuid set to the flavour guid; the
        // placeholder is replaced for each flavour further down.
        String KitResultsTxt = "SELECT Rec_Id, QuestionGuid, ItemData, Rec_Status, ModifiedDateTime FROM KitResults WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionGroupGuid = '@QuestionGroupGuid'";
        String SQL = "SELECT FlavourGuid, Description, CostPrice, SalePrice FROM KitQuestionnaireFlavours WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' ORDER BY ZOrder";
        ArrayList rows = GlobalDataStore.database.executeQuery(SQL);
        if (!rows.isEmpty()) {

            for (Object obj : rows) {
                Row flavourRow = (Row) obj;
                QuestionItem detailItem = new QuestionItem();
                detailItem.key = flavourRow.getValue("FlavourGuid");
                detailItem.questionText = flavourRow.getValue("Description");
                detailItem.questionPrompt = flavourRow.getValue("Description");

                // SalePrice becomes latitude, the unit price in calculateTotals, and CostPrice
                // becomes longitude; an empty or missing price leaves the field at its default.
                SQL = flavourRow.getValue("SalePrice");
                if (SQL != null && SQL.length() > 0)
                    detailItem.latitude = Double.parseDouble(SQL);

                SQL = flavourRow.getValue("CostPrice");
                if (SQL != null && SQL.length() > 0)
                    detailItem.longitude = Double.parseDouble(SQL);

                // One KitResults query per flavour, matched below to each choice by QuestionGuid.
                String resultsTxt = KitResultsTxt.replace("@QuestionGroupGuid", detailItem.key);
                ArrayList rowsA = GlobalDataStore.database.executeQuery(resultsTxt);

                // Every item gets the same choices in template order, with the Value row last.
                for (Object objA : CyKitListFlavours.flavourRows) {
                    Row rowA = (Row) objA;

                    QuestionItem item = new QuestionItem();
                    item.questionGuid = rowA.getValue("FlavourGuid");
                    item.subtitle = rowA.getValue("Description");
                    item.questionPrompt = rowA.getValue("Description");
                    item.questionText = rowA.getValue("Description");
                    item.title = rowA.getValue("ZOrder");
                    item.key = detailItem.key;

                    SQL = rowA.getValue("QuestionTypeId");
                    // This parse has no guard, so each template row needs an integer
                    // QuestionTypeId or the load thread stops with an exception.
                    item.type = Integer.parseInt(SQL);

                    // As for questions, MaxVal is stored in latitude and MinVal in longitude.
                    SQL = rowA.getValue("MaxVal");
                    if (SQL != null && SQL.length() > 0)
                        item.latitude = Double.parseDouble(SQL);

                    SQL = rowA.getValue("MinVal");
                    if (SQL != null && SQL.length() > 0)
                        item.longitude = Double.parseDouble(SQL);

                    // Sets category, which calculateTotals tests for 1.
                    SQL = rowA.getValue("Weighting");
                    if (SQL != null && SQL.length() > 0)
                        item.category = Integer.parseInt(SQL);

                    item.value = rowA.getValue("Attributes");

                    // The first result row with the same QuestionGuid fills the choice. A choice
                    // with no row keeps its default flags and sequence, so saveItemResults writes
                    // it only when flags is 3 or 4.
                    if (!rowsA.isEmpty()) {
                        for (Object objB : rowsA) {
                            Row rowB = (Row) objB;
                            String rg = rowB.getValue("QuestionGuid");
                            if (rg.equalsIgnoreCase(item.questionGuid)) {
                                item.answer = rowB.getValue("ItemData");
                                // flags -1 marks a value read from the database; saveItemResults
                                // updates such a choice by Rec_Id only once flags is above -1, and
                                // Rec_Status 3 or 4 in sequence sends it down that update path.
                                item.flags = -1;
                                item.code = rowB.getValue("Rec_Id");
                                try {
                                    item.sequence = Integer.parseInt(rowB.getValue("Rec_Status"));
                                } catch (Exception ex) {
                                }

                                if (rowB.getValue("ModifiedDateTime") != null)
                                    item.timestamp = rowB.getValue("ModifiedDateTime");
                                break;
                            }
                        }
                    }
                    // The choice is added whether or not a saved result was found.
                    detailItem.choices.add(item);
                }

                detailGroup.items.add(detailItem);
            }
        }

        // The section is added even when no flavour rows exist, so the Items tab then has a
        // section with no items.
        questionGroups.add(detailGroup);
        // Runs on the load thread; it fills the Value rows and totalValue before updateHandler
        // shows the tabs.
        calculateTotals(questionGroups);
    }

    /**
     * Replaces GlobalDataStore.openQuestionnaire with a fresh set of groups and questions for the
     * questionnaire in row.
     */
    private void loadQuestionGroups(Row row) {
        // The new questionnaire is placed in GlobalDataStore at once and filled in place, so later
        // code reads this object.
        ExpandableGroup surveyConfig = GlobalDataStore.openQuestionnaire = new ExpandableGroup();
        surveyConfig.name = row.getValue("QuestionnaireGuid");
        surveyConfig.description = row.getValue("ShortDescription");

        // A value that does not parse stops the rest of this block and leaves the remaining fields
        // at their defaults.
        try {
            String temp = row.getValue("QuestionnaireZorder");
            if (temp == null || temp.length() == 0)
                temp = "0";
            surveyConfig.selectedChild = Integer.parseInt(temp);
            GlobalDataStore.selectedChildIndex = surveyConfig.selectedChild;
            temp = row.getValue("Rec_Status");
            surveyConfig.selectedGroup = Integer.parseInt(temp);
        } catch (Exception ex) {
        }

        row.getValue("ShortDescription");
        // Groups are loaded in ZOrder, and the rank each one gets decides QuestionGroupZOrder in
        // saved rows.
        String txt = "SELECT GroupGuid, ShortDescription, ZOrder, ValidationTypeId ,Rec_Status FROM KitQuestionGroups WHERE QuestionnaireGuid = '" + row.getValue("QuestionnaireGuid") + "' ORDER BY ZOrder";
        ArrayList rows = GlobalDataStore.database.executeQuery(txt);

        if (!rows.isEmpty()) {
            for (Object obj : rows) {
                Row groupRow = (Row) obj;
                QuestionSection group = new QuestionSection();
                group.guid = groupRow.getValue("GroupGuid");
                group.title = groupRow.getValue("ShortDescription");

                // A group with no ValidationTypeId defaults to 2 and so is skipped by the
                // completeness check.
                String temp = groupRow.getValue("ValidationTypeId");
                if (temp == null || temp.length() == 0)
                    temp = "2";

                // ZOrder defaults to "0". After the loop, scrollPosition holds the ZOrder of the
                // last group parsed. A parse failure skips every assignment after it in this
                // block.
                try {
                    txt = groupRow.getValue("ZOrder");
                    if (txt == null || txt.length() == 0)
                        txt = "0";

                    surveyConfig.scrollPosition = Integer.parseInt(txt);
                    group.rank = Integer.parseInt(txt);

                    // row here is the questionnaire row, whose Rec_Status is selected as constant
                    // 0.
                    group.selectedIndex = Integer.parseInt(row.getValue("Rec_Status"));
                    group.viewType = Integer.parseInt(temp);
                } catch (Exception ex) {
                }

                // The left outer join returns every question of the group. The KitResults columns
                // are null when this record has no stored result for the question, and result rows
                // with Rec_Status 5 are left out of the join.
                String SQL = "SELECT KitQuestions.QuestionGuid AS SurveyQuestionGuid, LongQuestion, KitQuestions.AutoAction, KitQuestions.QuestionTypeId, Attributes, KitResults.Notes, KitResults.ItemData AS ItemData, " +
                        "KitQuestions.Weighting, KitQuestions.Criticality, KitResults.ImagePresent, KitResults.Rec_Id, '' AS AtRiskFailed, KitResults.CalculateScore, KitResults.Rec_Status, KitResults.ModifiedDateTime, KitQuestions.SpareInt1 AS TimerCount, " +
                        "KitQuestions.Note AS Criteria, KitQuestions.ZOrder AS QuestionZOrder, KitQuestions.MinVal, KitQuestions.MaxVal, KitQuestions.YesPhrase, KitQuestions.SpareString2 AS FileName, '' AS File, '' AS Doc, KitResults.SpareBinary1 AS NewFileName " +
                        "FROM KitQuestions LEFT OUTER JOIN KitResults ON KitResults.QuestionGuid = KitQuestions.QuestionGuid AND KitResults.QuestionGroupGuid = '" + group.guid + "' AND KitResults.SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND KitResults.Rec_Status <> 5 " +
                        "WHERE KitQuestions.GroupGuid = '" + group.guid + "' ORDER BY KitQuestions.ZOrder";

                // Counts actions per question at the current location, leaving out Rec_Status 5; a
                // question with at least one is locked below.
                String actionSQL = " SELECT COUNT(CreatedDate) AS ActionCount, QuestionGuid "
                        + " FROM Actions "
                        + " WHERE (QuestionGuid IS NOT NULL) AND "
                        + " (Actions.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "') "
                        + " AND (Actions.Rec_Status <> '5') "
                        + " GROUP BY QuestionGuid "
                        + " ORDER BY QuestionGuid ";

                ArrayList questionRows = GlobalDataStore.database.executeQuery(SQL);
                ArrayList actions = GlobalDataStore.database.executeQuery(actionSQL);

                if (!questionRows.isEmpty()) {
                    // Both guids carry from row to row in ZOrder. For rows [50 A, 4 B, 51 C, 4 D,
                    // 50 E, 4 F], B gets extraOne A with no history, C and D get extraOne A and
                    // history C, and E and F get extraOne E with history cleared.
                    String historyGuid = "";
                    String flavourGuid = "";

                    for (Object obj2 : questionRows) {
                        QuestionItem question = null;
                        Row questionRow = (Row) obj2;
                        // QuestionTypeId and Weighting are parsed without a guard, so a question
                        // row missing either stops loading at that point.
                        int type = Integer.parseInt(questionRow.getValue("QuestionTypeId"));

                        switch (type) {
                            case 50:// flavour anchor
                                flavourGuid = questionRow.getValue("SurveyQuestionGuid");
                                historyGuid = "";
                                break;
                            case 51:
                                historyGuid = questionRow.getValue("SurveyQuestionGuid");
                                break;
                        }

                        question = new QuestionItem();
                        question.extraOne = flavourGuid;
                        question.history = historyGuid;
                        question.key = questionRow.getValue("SurveyQuestionGuid");
                        question.questionText = questionRow.getValue("LongQuestion");
                        question.questionPrompt = questionRow.getValue("LongQuestion");
                        question.type = type;
                        question.value = questionRow.getValue("Attributes");

                        if (question.value == null)
                            question.value = "0";
                        // Weighting becomes category.
                        question.category = Integer.parseInt(questionRow.getValue("Weighting"));

                        try {
                            question.responseType = Integer.parseInt(questionRow.getValue("Criticality"));
                        } catch (Exception ex) {
                        }

                        question.position = 0;
                        try {
                            question.position = Integer.parseInt(questionRow.getValue("QuestionZOrder"));
                        } catch (Exception ex) {
                        }

                        question.remarks = questionRow.getValue("Criteria");

                        // Every critical question counts toward criticalTotal, whether answered or
                        // not, in groups that are kept and in groups dropped below for having no
                        // questions.
                        switch (question.responseType) {
                            case 2:
                            case 3:
                            case 4:
                                criticalTotal++;
                                break;
                        }

                        String responseValue = questionRow.getValue("ItemData");

                        // For package type 15 a missing result becomes an empty answer, so the
                        // question goes through the stored-result branch below with flags -1.
                        if (GlobalDataStore.packageTypeId == 15 && responseValue == null)
                            responseValue = "";

                        question.rank = -1;
                        try {
                            question.level = Integer.parseInt(questionRow.getValue("CMRec_Status"));
                        } catch (Exception ex) {
                        }

                        // A stored result gives the answer, flags -1 (loaded, not edited), the
                        // row's Rec_Id as code, and its Rec_Status as sequence; saveChanges uses
                        // sequence 3 or 4 to update by that Rec_Id.
                        if (responseValue != null) {
                            question.answer = responseValue;
                            question.flags = -1;
                            question.code = questionRow.getValue("Rec_Id");
                            try {
                                question.sequence = Integer.parseInt(questionRow.getValue("Rec_Status"));
                            } catch (Exception ex) {
                            }

                            if (questionRow.getValue("ModifiedDateTime") != null)
                                question.timestamp = questionRow.getValue("ModifiedDateTime");

                            // Types 11 and 6 carry an attachment. pendingValue is the full path
                            // under ZalvevelImages/Docs and stays unset when there is no stored file
                            // name.
                            if (question.type == 11 || question.type == 6) {
                                // The fixed hint for type 6 is replaced further down whenever the
                                // FileName column is not null.
                                if (question.type == 6)
                                    question.hint = "saman.png";
                                question.pendingComment = questionRow.getValue("NewFileName");

                                if (question.pendingComment != null && question.pendingComment.length() > 0) {
                                    question.pendingValue = GlobalDataStore.storagePath + "/ZalvevelImages/Docs/" + question.pendingComment;
                                }
                            }
                        } else {
                            // With no stored result and package type 8, flags and sequence are 0,
                            // so saveChanges writes the question only after flags becomes 3
                            // (insert) or 4 (update).
                            if (GlobalDataStore.packageTypeId == 8) {
                                question.flags = 0;
                                question.sequence = 0;
                            }
                        }

                        // FileName from the question definition replaces any hint set above.
                        responseValue = questionRow.getValue("FileName");
                        if (responseValue != null) {
                            question.hint = responseValue;
                        }

                        responseValue = questionRow.getValue("Notes");
                        if (responseValue != null) {
                            question.comment = responseValue;
                        }

                        // ImagePresent greater than 0 sets required, which saveChanges writes back
                        // as ImagePresent 1, keeping the mark through each save.
                        if (questionRow.getValue("ImagePresent") != null)
                            try {
                                if (Integer.parseInt(questionRow.getValue("ImagePresent")) > 0)
                                    question.required = true;
                            } catch (Exception ex) {
                            }

                        if (questionRow.getValue("AtRiskFailed") != null)
                            try {
                                if (Integer.parseInt(questionRow.getValue("AtRiskFailed")) > 0)
                                    question.changed = true;
                            } catch (Exception ex) {
                            }

                        // checkLimits is set when either MaxVal or MinVal parses as a number.
                        responseValue = questionRow.getValue("MaxVal");
                        if (responseValue != null) {
                            try {
                                question.latitude = Double.parseDouble(responseValue);
                                question.checkLimits = true;
                            } catch (Exception ex) {
                            }
                        }

                        responseValue = questionRow.getValue("MinVal");
                        if (responseValue != null) {
                            try {
                                question.longitude = Double.parseDouble(responseValue);
                                question.checkLimits = true;
                            } catch (Exception ex) {
                            }
                        }

                        // enabledFlag is set only when AutoAction reads "true" in any letter case.
                        question.enabledFlag = false;
                        responseValue = questionRow.getValue("AutoAction");
                        if (responseValue != null) {
                            try {
                                if (responseValue.equalsIgnoreCase("true"))
                                    question.enabledFlag = true;
                            } catch (Exception ex) {
                            }
                        }

                        // version defaults to 1 and a stored CalculateScore replaces it;
                        // saveChanges resets it to 1 and zeroes it again from the current answers.
                        question.version = 1;
                        if (questionRow.getValue("CalculateScore") != null) {
                            try {
                                question.version = Integer.parseInt(questionRow.getValue("CalculateScore"));
                            } catch (Exception ex) {
                            }
                        }

                        // TimerCount sets depth; without it a type 12 question gets depth 1 and
                        // other types keep the default.
                        if (questionRow.getValue("TimerCount") != null) {
                            try {
                                question.depth = Integer.parseInt(questionRow.getValue("TimerCount"));
                            } catch (Exception ex) {
                            }
                        } else {
                            if (type == 12) {
                                question.depth = 1;
                            }
                        }
                        responseValue = questionRow.getValue("YesPhrase");
                        if (responseValue != null) {
                            question.defaultValue = responseValue;
                        }

                        // The first action row with the question's guid locks the question and is
                        // then removed, so later questions search a shorter list. The list is
                        // queried again for each group.
                        if (!actions.isEmpty()) {

                            Row found = null;

                            for (Object act : actions) {
                                Row r3 = (Row) act;
                                String qid = r3.getValue("QuestionGuid");
                                if (qid.equalsIgnoreCase(question.key)) {
                                    question.locked = true;
                                    found = r3;
                                    break;
                                }
                            }

                            if (found != null)
                                actions.remove(found);
                        }

                        group.items.add(question);
                    }
                }

                // Groups with no questions are dropped, except for package type 8.
                if (group.items.size() > 0 || (GlobalDataStore.packageTypeId == 8)) {
                    surveyConfig.groups.add(group);
                }
            }
        }
    }

    /**
     * Puts every score in the group back to 1 so that saveChanges can zero them again from the
     * current answers. A question changed from "0" to "1" therefore no longer zeroes its
     * neighbours.
     */
    private void resetGroupScores(QuestionSection group) {
        for (QuestionItem item : (ArrayList<QuestionItem>) group.items) {
            item.version = 1;
        }
    }

    /**
     * Saves pending changes on a worker thread and then lets finishHandler carry out saveAction.
     */
    private void submitAction(String saveAction) {

        // The action is recorded even when activityReady makes this method return at once; in that
        // case nothing is saved and finishHandler is not posted.
        unSavedAction = saveAction;
        if (GlobalDataStore.activityReady) return;
        // Set before the thread starts, so a caller that checks saving right after this call sees
        // it as true.
        saving = true;
        progressDialog.setMessage(getString(R.string.savingDetails));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thr = new Thread(new Runnable() {
            public void run() {
                // With no changes, only the warnings and critical count are rebuilt for
                // finishHandler.
                if (CyKitMonitor.anyChanges) {
                    changed = true;

                    try {
                        // Only session mode 0 inserts or updates the status row and requests a
                        // sync.
                        if (GlobalDataStore.sessionMode == 0) {
                            if (assignedDateTime.length() == 0)
                                Log.v("ZalvevelSQM", "sAssignedDateTime blank");

                            // Status 1 is the first save of this event. The status row is inserted
                            // only when packageTypeId is 2, but activityStatus moves to 2 either way,
                            // so later saves skip this block.
                            if (GlobalDataStore.activityStatusId == 1) {

                                if (GlobalDataStore.packageTypeId == 2) {
                                    // The heading is cut to its first 255 characters before it is
                                    // inserted.
                                    if (heading != null && heading.length() > 255)
                                        heading = heading.substring(0, 255);

                                    // The status row uses the record guid as both SetGuid and
                                    // Rec_Id, and is created with ActivityStatusId 2, Rec_Status
                                    // 3, HideClosedOnPDA 'false', and a keep-until date
                                    // storeOnPdaDays days ahead.
                                    String mainInsert = "INSERT INTO Lnk_KitActivityStatus (SetGuid,Rec_Id,LocationGuid,QuestionnaireGuid,ActivityStatusId,AssignedDateTime,StoreOnPdaUntilDateTime,UserGuid,DurationStartDate,UserFullName,HideClosedOnPDA,ModifiedOn,Rec_Status,Heading) VALUES ('" + GlobalDataStore.currentRecordGuid + "','" + GlobalDataStore.currentRecordGuid + "','" + GlobalDataStore.currentLocationGuid + "','" + GlobalDataStore.questionnaireGuid + "'," + 2 + ",'" + assignedDateTime + "','" + DateUtils.nowPlusDays(GlobalDataStore.storeOnPdaDays) + "','";

                                    if (GlobalDataStore.pinChangeAllowed)
                                        mainInsert += GlobalDataStore.alternateUserGuid + "','" + DateUtils.getNowIso() + "','" + CommonUtils.escapeSql(GlobalDataStore.userFullName) + "','false', '" + DateUtils.getNowIso() + "',3, '" + heading + "' )";
                                    else
                                        mainInsert += GlobalDataStore.userGuid + "','" + DateUtils.getNowIso() + "','" + CommonUtils.escapeSql(GlobalDataStore.userFullName) + "','false', '" + DateUtils.getNowIso() + "',3, '" + heading + "' )";
                                    GlobalDataStore.database.executeNonQuery(mainInsert);
                                    // savedActivityStatus starts at 3 for a newly inserted status
                                    // row.
                                    GlobalDataStore.savedActivityStatus = 3;
                                    GlobalDataStore.activityStatusId = 2;
                                }

                                GlobalDataStore.activityStatusId = 2;
                                changed = true;
                            }

                            // Set on every mode 0 save that found changes, before the writes run.
                            GlobalDataStore.syncRequested = true;
                        }

                        // Each of the two calls commits its own transaction, so if saveItemResults
                        // fails, the question rows written by saveChanges stay saved.
                        saveChanges();
                        saveItemResults();

                        // Called after the writes so the warnings and criticalAnswered that
                        // finishHandler checks match the saved answers.
                        collectIncompleteGroups();

                        if (GlobalDataStore.sessionMode == 0) {
                            // The normalized status is read before the update and stored after it.
                            // The update writes the current activityStatusId, an end date and
                            // totalValue to the record's status row.
                            int status = CommonUtils.normalizeType(GlobalDataStore.savedActivityStatus);
                            String SQL_u = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = " + GlobalDataStore.activityStatusId + " , DurationEndDate = '" + DateUtils.getNowIso() + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END , TotalValue = '" + totalValue + "' " +
                                    "WHERE (SetGuid = '" + GlobalDataStore.currentRecordGuid + "')";
                            GlobalDataStore.database.executeNonQuery(SQL_u);
                            GlobalDataStore.savedActivityStatus = status;
                        }
                        // Cleared only once the writes above succeeded, so a failed save is
                        // retried by the next back press or sign off.
                        CyKitMonitor.anyChanges = false;
                    } catch (Exception ex) {
                        // On any failure the action is dropped and every dirty flag is set again,
                        // because saveChanges clears them inside a transaction that was rolled
                        // back; the next save then writes every group again.
                        Log.e("ZalvevelSQM", "Save failed", ex);
                        unSavedAction = "";
                        GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
                        for (QuestionSection group : (ArrayList<QuestionSection>) GlobalDataStore.openQuestionnaire.groups)
                            group.dirtyFlag = 1;
                    }

                } else {
                    collectIncompleteGroups();
                }

                // Posted on every path, including failure, so the dialog is always dismissed and
                // saving cleared.
                finishHandler.sendEmptyMessage(0);
            }
        });

        thr.setPriority(Thread.MAX_PRIORITY);
        thr.start();
    }

    /**
     * First zeroes scores in dirty groups from the current answers, then writes each question of
     * each dirty group to KitResults in one transaction. Database errors reach the caller, and the
     * transaction is then rolled back.
     */
    private void saveChanges() throws DatabaseException {

        ExpandableGroup surveyConfig = GlobalDataStore.openQuestionnaire;

        // The scoring pass runs only for dirty groups; a question marked zero here dirties its
        // group again.
        if (surveyConfig.dirtyFlag == 1) {
            for (QuestionSection group : (ArrayList<QuestionSection>) surveyConfig.groups) {
                if (group.dirtyFlag == 1) {
                    resetGroupScores(group);
                    for (QuestionItem question : (ArrayList<QuestionItem>) group.items) {

                        // Only type 4 and type 51 questions answered "0" and still at version 1
                        // trigger a reset. A question an earlier reset already zeroed is skipped,
                        // so in a group where a non-flavour responseType 2 question at the top
                        // answers "0", every later question is skipped.
                        if (question.version == 1) {
                            if (question.type == 4 || question.type == 51) {
                                if (question.answer.equalsIgnoreCase("0")) {
                                    // A question under a type 50 anchor has a non-empty extraOne,
                                    // and then its reset is limited to that flavour section or
                                    // type 51 chain.
                                    boolean flavour = question.extraOne.length() != 0 ? true : false;

                                    // responseType decides how far a "0" reaches: 1 zeroes only
                                    // this question; 2 and 3 zero the chain, the flavour section
                                    // or the whole group; 4 does the same unless changed is set,
                                    // which widens it to the whole group.
                                    switch (question.responseType) {
                                        // Only this question's score is zeroed, and its flags are
                                        // normalized so the row is written.
                                        case 1:
                                            question.version = 0;
                                            group.dirtyFlag = 1;
                                            question.flags = CommonUtils.normalizeType(question.flags);
                                            surveyConfig.dirtyFlag = 1;
                                            break;
                                        // A type 51 question resets its chain by history;
                                        // otherwise the flavour section is reset by extraOne.
                                        case 2:
                                        case 3:
                                            if (flavour) {
                                                if (question.type == 51)
                                                    resetQuestionsLinkedTo(surveyConfig, group, question.history);
                                                else
                                                    resetQuestionsWithFlavour(surveyConfig, group, question.extraOne);
                                            } else {
                                                resetAllAnswers(surveyConfig, group);
                                            }
                                            break;
                                        // changed comes from AtRiskFailed at load; when true, the
                                        // whole group is zeroed, even for a question inside a
                                        // flavour section.
                                        case 4:
                                            if (question.changed)
                                            {
                                                resetAllAnswers(surveyConfig, group);
                                            } else {
                                                if (flavour) {
                                                    if (question.type == 51)
                                                        resetQuestionsLinkedTo(surveyConfig, group, question.history);
                                                    else
                                                        resetQuestionsWithFlavour(surveyConfig, group, question.extraOne);
                                                } else
                                                    resetAllAnswers(surveyConfig, group);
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

        // xm is taken once, so every insert in this save has the same ModifiedOn.
        String txt, xm = DateUtils.getNowIso(), fileValue;
        ArrayList<QuestionItem> inserted = new ArrayList<>();
        try {
            // The dirty flags are cleared inside the transaction, so submitAction's failure path
            // has to set them again after a rollback.
            GlobalDataStore.database.database.beginTransaction();
            if (surveyConfig.dirtyFlag == 1) {
                surveyConfig.dirtyFlag = 0;
                // the encoded file content is reset for each question
                fileValue = "";
                for (QuestionSection group : (ArrayList<QuestionSection>) surveyConfig.groups) {
                    if (group.dirtyFlag == 1) {
                        group.dirtyFlag = 0;
                        for (QuestionItem question : (ArrayList<QuestionItem>) group.items) {
                            fileValue = "";
                            // sequence 3 or 4 means the row already exists and is updated by
                            // Rec_Id; any other sequence goes by flags, where 3 inserts, 4 updates
                            // by record, questionnaire, question and group guid, and any other
                            // value writes nothing.
                            switch (question.sequence) {
                                case 3:
                                case 4:
                                    // existing record, updated by its Rec_Id
                                    txt = "UPDATE KitResults SET ItemData = '" + CommonUtils.escapeSql(question.answer) + "', Notes = '" + CommonUtils.escapeSql(question.comment)
                                            + "', ModifiedDateTime = '" + question.timestamp + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, CalculateScore = '" + question.version + "', QuestionTypeId = '" + question.type + "', QuestionNote = '" + CommonUtils.escapeSql(question.remarks)
                                            + "', QuestionZOrder = '" + question.position + "', QuestionGroupZOrder = '" + group.rank + "', ImagePresent = '" + (question.required ? 1 : 0)
                                            + "' WHERE (Rec_Id = '" + question.code + "' )";
                                    // Types 11 and 6 also write the file name to SpareBinary1 and
                                    // the Base64 file content to Doc.
                                    if (question.type == 11 || question.type == 6) {
                                        // With no file path the answer and file name are cleared,
                                        // so the row is written with no attachment.
                                        if (question.pendingValue.length() <= 0) {
                                            question.pendingComment = "";
                                            question.answer = "";
                                        } else {
                                            // The whole file is read into one array sized to its
                                            // length; any read error is ignored and leaves
                                            // fileValue empty, so Doc is written empty.
                                            try {
                                                File file = new File(question.pendingValue);
                                                byte[] byteArray = new byte[(int) file.length()];
                                                FileInputStream inputStream = new FileInputStream(file);
                                                inputStream.read(byteArray);
                                                inputStream.close();
                                                fileValue = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        // This statement takes the place of the plain update built
                                        // above.
                                        txt = "UPDATE KitResults SET ItemData = '" + CommonUtils.escapeSql(question.answer) + "', Notes = '" + CommonUtils.escapeSql(question.comment)
                                                + "', ModifiedDateTime = '" + question.timestamp + "', CalculateScore = '" + question.version + "', QuestionTypeId = '" + question.type + "', QuestionNote = '" + CommonUtils.escapeSql(question.remarks)
                                                + "', QuestionZOrder = '" + question.position + "', QuestionGroupZOrder = '" + group.rank + "', ImagePresent = '" + (question.required ? 1 : 0)
                                                + "', SpareBinary1 = '" + question.pendingComment + "', Doc = '" + fileValue + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (Rec_Id = '" + question.code + "' )";
                                    }
                                    // A question still at flags -1 has not been edited since
                                    // loading, so its update is skipped.
                                    if (question.flags > -1) {
                                        GlobalDataStore.database.executeNonQuery(txt);
                                    }
                                    break;
                                default:
                                    // Without a stored Rec_Id the row is located by flags: 3
                                    // creates a new one and 4 updates by natural key.
                                    switch (question.flags) {
                                        case 3:
                                            // A new Rec_Id is generated for each insert; if the
                                            // transaction rolls back, the next save generates
                                            // another one, because sequence has not changed yet.
                                            String id = UUID.randomUUID().toString();
                                            txt = "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, QuestionGroupGuid, QuestionGroupDesc, QuestionGuid, QuestionDesc, UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, ImagePresent, Notes, ModifiedOn, QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Rec_Status) VALUES('"
                                                    + id + "', '" + GlobalDataStore.currentRecordGuid + "', '" + surveyConfig.name + "', '" + GlobalDataStore.currentLocationGuid
                                                    + "', '" + CommonUtils.escapeSql(surveyConfig.description) + "', '" + group.guid + "', '" + CommonUtils.escapeSql(group.title)
                                                    + "', '" + question.key + "', '" + CommonUtils.escapeSql(question.questionPrompt)
                                                    + "', '" + (GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                                                    + "', '" + CommonUtils.escapeSql(question.answer) + "', '" + question.timestamp + "', '" + question.timestamp + "', '" + assignedDateTime
                                                    + "', " + question.version + ", '" + (question.required ? 1 : 0) + "', '" + CommonUtils.escapeSql(question.comment)
                                                    + "', '" + xm + "', '" + question.type + "', '" + CommonUtils.escapeSql(question.remarks)
                                                    + "', '" + question.position + "', '" + group.rank + "', 3)";
                                            if (question.type == 11 || question.type == 6) {
                                                if (question.pendingValue.length() > 0) {
                                                    try {
                                                        File file = new File(question.pendingValue);
                                                        byte[] byteArray = new byte[(int) file.length()];
                                                        FileInputStream inputStream = new FileInputStream(file);
                                                        inputStream.read(byteArray);
                                                        inputStream.close();
                                                        fileValue = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                                    } catch (Exception ex) {
                                                    }
                                                } else {
                                                    question.pendingComment = "";
                                                    question.answer = "";
                                                }
                                                txt = "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, QuestionGroupGuid, QuestionGroupDesc, QuestionGuid, QuestionDesc, UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, ImagePresent, Notes, ModifiedOn, Rec_Status, SpareBinary1, QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Doc) VALUES('"
                                                        + id + "', '" + GlobalDataStore.currentRecordGuid + "', '" + surveyConfig.name + "', '" + GlobalDataStore.currentLocationGuid
                                                        + "', '" + CommonUtils.escapeSql(surveyConfig.description) + "', '" + group.guid + "', '" + CommonUtils.escapeSql(group.title)
                                                        + "', '" + question.key + "', '" + CommonUtils.escapeSql(question.questionPrompt)
                                                        + "', '" + (GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid)
                                                        + "', '" + CommonUtils.escapeSql(question.answer) + "', '" + question.timestamp + "', '" + question.timestamp + "', '" + assignedDateTime
                                                        + "', " + question.version + ", '" + (question.required ? 1 : 0) + "', '" + CommonUtils.escapeSql(question.comment)
                                                        + "', '" + xm + "', 3, '" + question.pendingComment + "', '" + question.type + "', '" + CommonUtils.escapeSql(question.remarks)
                                                        + "', '" + question.position + "', '" + group.rank + "', '" + fileValue + "')";
                                            }
                                            GlobalDataStore.database.executeNonQuery(txt);
                                            // Kept so that sequence is set to 3 only after commit;
                                            // on the next save the question then takes the update
                                            // branch with the Rec_Id stored in code.
                                            inserted.add(question);
                                            question.code = id;
                                            break;
                                        // Updates the row that matches this record, questionnaire,
                                        // question and group, which covers rows whose Rec_Id was
                                        // never loaded.
                                        case 4:
                                            txt = "UPDATE KitResults SET ItemData = '" + CommonUtils.escapeSql(question.answer) + "', Notes = '" + CommonUtils.escapeSql(question.comment)
                                                    + "', ModifiedDateTime = '" + question.timestamp + "', CalculateScore = '" + question.version + "', QuestionTypeId = '" + question.type + "', QuestionNote = '" + CommonUtils.escapeSql(question.remarks)
                                                    + "', QuestionZOrder = '" + question.position + "', QuestionGroupZOrder = '" + group.rank + "', ImagePresent = '" + (question.required ? 1 : 0)
                                                    + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionnaireGuid = '" + surveyConfig.name + "' AND QuestionGuid = '" + question.key + "' AND QuestionGroupGuid = '" + group.guid + "' )";
                                            // The file handling matches the insert branch: an
                                            // empty path clears the answer and file name, and
                                            // otherwise the file content goes to Doc.
                                            if (question.type == 11 || question.type == 6) {
                                                if (question.pendingValue.length() > 0) {
                                                    try {
                                                        File file = new File(question.pendingValue);
                                                        byte[] byteArray = new byte[(int) file.length()];
                                                        FileInputStream inputStream = new FileInputStream(file);
                                                        inputStream.read(byteArray);
                                                        inputStream.close();
                                                        fileValue = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                                    } catch (Exception ex) {
                                                    }
                                                } else {
                                                    question.pendingComment = "";
                                                    question.answer = "";
                                                }
                                                txt = "UPDATE KitResults SET ItemData = '" + CommonUtils.escapeSql(question.answer) + "', Notes = '" + CommonUtils.escapeSql(question.comment)
                                                        + "', ModifiedDateTime = '" + question.timestamp + "', CalculateScore = '" + question.version + "', QuestionTypeId = '" + question.type + "', QuestionNote = '" + CommonUtils.escapeSql(question.remarks)
                                                        + "', QuestionZOrder = '" + question.position + "', QuestionGroupZOrder = '" + group.rank + "', ImagePresent = '" + (question.required ? 1 : 0)
                                                        + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SpareBinary1 = '" + question.pendingComment + "', Doc = '" + fileValue + "' WHERE (SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionnaireGuid = '" + surveyConfig.name + "' AND QuestionGuid = '" + question.key + "' AND QuestionGroupGuid = '" + group.guid + "' )";
                                            }
                                            GlobalDataStore.database.executeNonQuery(txt);
                                            break;
                                    }

                                    break;
                            }
                        }
                    }
                }
            }
            // If any statement throws first, this is skipped and endTransaction rolls every write
            // of this save back.
            GlobalDataStore.database.database.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, so an exception leaves no transaction open when it
            // reaches the caller.
            GlobalDataStore.database.database.endTransaction();
        }
        // Set only once the writes are committed, so a rolled-back insert is inserted again.
        for (QuestionItem q : inserted) q.sequence = 3;
    }

    /**
     * Writes item choices the same way saveChanges writes questions, but for every choice on each
     * save with no dirty check. Any exception rolls the whole batch back and is passed on to the caller.
     */
    private void saveItemResults() {
        // Choices inserted in this batch; their sequence is set to 3 only after commit, as in
        // saveChanges.
        ArrayList<QuestionItem> inserted = new ArrayList<>();
        try {
            GlobalDataStore.database.database.beginTransaction();
            for (QuestionSection group : (ArrayList<QuestionSection>) CyKitEventForm.questionGroups) {
                for (QuestionItem mainItem : (ArrayList<QuestionItem>) group.items) {
                    for (QuestionItem choice : (ArrayList<QuestionItem>) mainItem.choices) {

                        // The same dispatch as saveChanges: sequence 3 or 4 updates by Rec_Id,
                        // otherwise flags 3 inserts and flags 4 updates by key.
                        switch (choice.sequence) {
                            case 3:
                            case 4:
                                // Rec_Id comes from the KitResults row matched when the items were
                                // loaded, or from an insert made in an earlier save.
                                String updateTxt = "UPDATE KitResults SET ItemData = '" + CommonUtils.escapeSql(choice.answer) + "', Notes = '" + CommonUtils.escapeSql(choice.comment)
                                        + "', ModifiedDateTime = '" + choice.timestamp + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, CalculateScore = '" + choice.version + "', QuestionTypeId = '" + choice.type + "', QuestionNote = '" + CommonUtils.escapeSql(choice.remarks)
                                        + "', QuestionZOrder = '" + choice.position + "', QuestionGroupZOrder = '" + group.rank + "', ImagePresent = '" + (choice.required ? 1 : 0)
                                        + "' WHERE (Rec_Id = '" + choice.code + "' )";
                                // Choices loaded from the database stay at flags -1 and are
                                // skipped until flags rises above -1.
                                if (choice.flags > -1) {
                                    GlobalDataStore.database.executeNonQuery(updateTxt);
                                    Log.v("ZalvevelSQM", "Update A");
                                }
                                break;
                            default:
                                // Choices with flags other than 3 or 4 are not written.
                                switch (choice.flags) {
                                    case 3: //save item results
                                        // The choice row stores the item's flavour guid as
                                        // QuestionGroupGuid and the choice's template guid as
                                        // QuestionGuid, the same pair loadFlavoursAndItems matches
                                        // when it reads results.
                                        String id = UUID.randomUUID().toString();
                                        String txt = "INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionnaireDesc, QuestionGroupGuid, QuestionGroupDesc, QuestionGuid, QuestionDesc, UserGuid, ItemData, CreatedDateTime, ModifiedDateTime, AssignedDateTime, CalculateScore, ImagePresent, Notes, ModifiedOn, QuestionTypeId, QuestionNote, QuestionZOrder, QuestionGroupZOrder, Rec_Status) VALUES('"
                                                + id
                                                + "', '" + GlobalDataStore.currentRecordGuid + "', '" + GlobalDataStore.openQuestionnaire.name + "', '" + GlobalDataStore.currentLocationGuid + "'"
                                                + ", '" + CommonUtils.escapeSql(GlobalDataStore.openQuestionnaire.description)
                                                + "', '" + mainItem.key + "', '" + CommonUtils.escapeSql(mainItem.questionText)
                                                + "', '" + choice.questionGuid + "', '" + CommonUtils.escapeSql(choice.questionPrompt) + "'"
                                                + ", '"; if (GlobalDataStore.pinChangeAllowed) txt += GlobalDataStore.alternateUserGuid; else txt += GlobalDataStore.userGuid;
                                        txt += "', '" + CommonUtils.escapeSql(choice.answer) + "', '" + choice.timestamp + "', '" + choice.timestamp + "', '" + assignedDateTime + "'"
                                                + ", " + choice.version + ", '" + (choice.required ? 1 : 0)
                                                + "', '" + CommonUtils.escapeSql(choice.comment)
                                                + "', '" + DateUtils.getNowIso() + "', '" + choice.type
                                                + "', '" + CommonUtils.escapeSql(choice.remarks)
                                                + "', '" + choice.position + "', '" + group.rank + "', 3"
                                                + ")";
                                        GlobalDataStore.database.executeNonQuery(txt);
                                        Log.v("ZalvevelSQM", "New ");
                                        // code is set right away, but sequence changes only after
                                        // commit, so a rolled-back insert is repeated with a new
                                        // id.
                                        inserted.add(choice);
                                        choice.code = id;
                                        break;

                                    // Matches the row by record, flavour guid and choice guid,
                                    // since no Rec_Id is known.
                                    case 4: //update items result
                                        txt = "UPDATE KitResults SET ItemData = '" + CommonUtils.escapeSql(choice.answer) + "', Notes = '" + CommonUtils.escapeSql(choice.comment)
                                                + "', ModifiedDateTime = '" + choice.timestamp + "', CalculateScore = '" + choice.version + "', QuestionTypeId = '" + choice.type + "', QuestionNote = '" + CommonUtils.escapeSql(choice.remarks)
                                                + "', QuestionZOrder = '" + choice.position + "', QuestionGroupZOrder = '" + group.rank + "', ImagePresent = '" + (choice.required ? 1 : 0)
                                                + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE (SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND QuestionGroupGuid = '" + mainItem.key + "' AND QuestionGuid = '" + choice.questionGuid + "' )";
                                        Log.v("ZalvevelSQM", "Update ");
                                        GlobalDataStore.database.executeNonQuery(txt);
                                        break;
                                }
                                break;

                        }
                    }
                }
            }
            GlobalDataStore.database.database.setTransactionSuccessful();
        } catch (Exception ex) {
            // Wrapped so the exception reaches the catch in submitAction; the finally block still
            // ends the transaction, which then rolls back.
            throw new RuntimeException(ex);
        } finally {
            GlobalDataStore.database.database.endTransaction();
        }
        // Runs only when the commit succeeded, because an exception leaves the method before this
        // line.
        for (QuestionItem q : inserted) q.sequence = 3;
    }

    /**
     * Starts sign-off from the Complete menu item.
     */
    private void confirmSignOff() {

        // When activityReady is false, a save starts with "SignOff" and sets saving, so this
        // method returns at the next line and finishHandler runs the same checks after the save.
        if (!GlobalDataStore.activityReady)
            submitAction("SignOff");

        // Reached with saving false only when activityReady is set; then no save runs and the
        // checks continue here.
        if (saving) return;

        // Recounts critical answers from memory; warnings keep whatever the last
        // collectIncompleteGroups produced and stay null if no save or check has run.
        countScoredItems();

        int i = 0;
        String txt = "";
        if (warnings != null && warnings.size() > 0) {
            for (Object string : warnings) {
                i++;
                if (txt.length() == 0)
                    txt = (String) string;
                else
                    txt = txt + "\n" + (String) string;

                if (i == 8) break;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
            alert.setTitle(R.string.validationWarnings);
            alert.setMessage(txt);

            alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                }
            });
            alert.show();
            return;
        }

        // The critical check matches finishHandler, but this path has no separate step for
        // activityStatusId 2.
        if (criticalTotal != criticalAnswered) {
            i = R.string.criticalsIncomplete;
            AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);

            alert.setTitle(R.string.criticalsIncompleteTitle);
            alert.setMessage(i);

            alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v, int i) {
                }
            });
            alert.show();
            return;
        }

        // As in finishHandler, a positive signoffOption opens CySignoff, and otherwise the user
        // confirms moving the status to 4.
        if (GlobalDataStore.signoffOption > 0) {
            GlobalDataStore.signoffDone = false;
            Intent intent = new Intent(hostActivity, CySignoff.class);
            hostActivity.startActivityForResult(intent, 4);
        } else {
            // Status 4 ends the sign-off here.
            if (GlobalDataStore.activityStatusId == 4)
                return;

            AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
            alert.setTitle(R.string.confirmen);
            alert.setMessage(R.string.cwsnr);

            alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int i) {
                try {
                    String txt = "UPDATE Lnk_KitActivityStatus SET ActivityStatusId = '4', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, SignoffDate = '" + DateUtils.getNowIso() + "' WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                    GlobalDataStore.database.executeNonQuery(txt);
                    // As in the finishHandler branch, the form closes with result 13 only when
                    // the status update succeeded.
                    setResult(13);
                    hostActivity.finish();
                } catch (DatabaseException ex) {
                    ex.printStackTrace();
                }
            }
        });

            alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int i) {
            }
        });

            alert.show();
        }
    }

    /**
     * Builds the two-tab pager and starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kit_event_form_activity);

        GlobalDataStore.isSyncing = true;

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        progressDialog = new ProgressDialog(this);

        {
            // Set before the load is posted because calculateTotals, run on the load thread, calls
            // hostActivity.invalidateOptionsMenu.
            hostActivity = this;
            GlobalDataStore.currentActivity2 = hostActivity;
            this.setTitle("Event: " + GlobalDataStore.formTitle);
            GlobalDataStore.skipSync = false;
            GlobalDataStore.eventFormOpen = true;

            progressDialog.setMessage(getString(R.string.preparingQuestions));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // Stays up until updateHandler dismisses it after the load.
            progressDialog.show();
            loadHandler.sendEmptyMessage(0);
            // Cleared here and again in updateHandler, so the load itself does not count as
            // unsaved changes.
            CyKitMonitor.anyChanges = false;

            GlobalDataStore.shutdownAutoLogoutExecutor();
        }
    }

    /**
     * Item 4 is Complete and item 6 is Cancel; onOptionsItemSelected and onPrepareOptionsMenu
     * refer to them by these ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi;

        mi = menu.add(0, 4, 0, R.string.button_complete);
        mi.setIcon(R.drawable.tick2_icon);

        mi = menu.add(0, 6, 0, R.string.button_cancel);
        mi.setIcon(R.drawable.cancel2_icon);

        // In display mode 3 the heading and the total are shown as disabled items that are always
        // visible; calculateTotals rebuilds the menu so the total stays current.
        if (GlobalDataStore.displayMode == 3) {

            mi = menu.add(0, 22, 0, heading);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setEnabled(false);

            // The total is shown with a pound sign in front.
            mi = menu.add(0, 23, 0, "\u00A3" + totalValue);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles back; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When pendingCount is 999, back follows the same path as result 999 in
            // onActivityResult.
            if (GlobalDataStore.pendingCount == 999) {
                if (!GlobalDataStore.activityReady) {
                    if (CyKitMonitor.anyChanges) {
                        submitAction("FORCE_EXIT_APP");
                    } else {
                        hostActivity.setResult(999);
                        hostActivity.finish();
                    }
                } else {
                    hostActivity.setResult(999);
                    hostActivity.finish();
                }
            } else {
                // Unsaved changes start a save, and finishHandler closes the form when it is done.
                // With no changes, saving is false and the form closes at once.
                if (!GlobalDataStore.activityReady) {
                    if (CyKitMonitor.anyChanges)
                        submitAction("Back");
                }
                if (!saving)       // while saving, the finish handler closes the form
                {
                    if (changed)
                        setResult(13);
                    GlobalDataStore.selectedQuestionGuid = "";
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles Complete and Cancel; for every item, including these two, the default handling also
     * runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 4:   //complete
                confirmSignOff();
                break;
            case 6:   //cancel the event
                // Cancel asks for confirmation and then removes or releases everything saved under
                // this record.
                AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
                alert.setTitle(R.string.confirmcl);
                alert.setMessage(R.string.cwicli);

                alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface v, int i) {
                        // The four statements run in one transaction, so either all of them take
                        // effect or none does.
                        GlobalDataStore.database.database.beginTransaction();
                        try {
                            // Status rows at Rec_Status 3 are deleted before the rest are marked
                            // 5; marking first would leave nothing at 3 for this delete to find.
                            String txt = "DELETE FROM Lnk_KitActivityStatus WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
                            GlobalDataStore.database.executeNonQuery(txt);

                            txt = "UPDATE Lnk_KitActivityStatus SET Rec_Status = '5' WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                            GlobalDataStore.database.executeNonQuery(txt);

                            // In the same way, result rows at Rec_Status 3 are deleted before the
                            // rest are updated, because the update would move them to -1 first.
                            txt = "DELETE FROM KitResults WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
                            GlobalDataStore.database.executeNonQuery(txt);

                            // The remaining result rows are moved off this record's SetGuid and
                            // set to Rec_Status -1.
                            txt = "UPDATE KitResults SET Rec_Status = '-1', SetGuid = '00000000-0000-0000-0000-000000000000' WHERE SetGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                            GlobalDataStore.database.executeNonQuery(txt);
                            GlobalDataStore.database.database.setTransactionSuccessful();
                            // The form closes with result 13 only after the transaction is marked
                            // successful.
                            changed = true;
                            setResult(13);
                            hostActivity.finish();
                        } catch (DatabaseException ex) {
                            // On a database error the toast shows the message, the transaction
                            // rolls back in finally, and the form stays open.
                            Toast.makeText(hostActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
                        } finally {
                            GlobalDataStore.database.database.endTransaction();
                        }
                    }
                });
                alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface v, int i) {
                    }
                });
                alert.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adjusts the menu each time it is shown, from the current activity status.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Cancel is hidden when activityReady is set or the status is above 2.
        if (GlobalDataStore.activityReady || GlobalDataStore.activityStatusId > 2) {
            MenuItem mi = menu.findItem(6);
            mi.setVisible(false);
        }

        // Statuses 1 and 2 label item 4 as Save and status 3 as Resume; any other status,
        // including 4, keeps the Complete label.
        switch (GlobalDataStore.activityStatusId) {
            case 1:
                menu.findItem(4).setTitle(R.string.menu_save);
                break;
            case 2:
                menu.findItem(4).setTitle(R.string.menu_save);
                break;
            case 3:
                menu.findItem(4).setTitle(R.string.button_resume);
                break;
        }

        return true;
    }
}
