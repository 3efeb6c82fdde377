/*
 * Drives an expandable list of question groups: each group is a ControlSection whose entries are
 * AttendanceState questions, and each question keeps its answer as text in groupName, read and
 * written according to its index code. The constructor copies every group into filteredGroups. The
 * list takes its sizes and child positions from those copies, while getChildView looks up the
 * original question by guid, so the answer dialogs opened from a row write into the originals.
 * Answer handlers need selectedGroup, selectedQuestion and selectedHolder set first. They then set
 * group.state to 1, monitorTab.childCount to 1 and CyMonitor.dirty, and call notifyDataSetChanged.
 * updateGroupStatus turns the answers into the group icon that getGroupView shows, and the group
 * titles open menus that launch edit screens or delete room and hazard rows through
 * GlobalDataStore.database.
 */
package app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util2.ActionItem;
import app.util2.ActionMenuPopup;
import app.util2.ActionPopup;
import app.util2.AttendanceState;
import app.util2.CommonUtils;
import app.util2.ControlSection;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.PopupMenuItem;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyAddEditControlMeasure;
import com.zalvevel.sqm.CyAddEditHazard;
import com.zalvevel.sqm.CyAddEditRoom;
import com.zalvevel.sqm.CyMonitor;
import com.zalvevel.sqm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * As a BaseExpandableListAdapter, the list calls getGroupCount, getChildrenCount, getGroupView and
 * getChildView whenever it draws. Each of these reads the adapter's lists at that moment, so
 * changes to the lists appear after notifyDataSetChanged.
 */
public class MonitorArrayAdapter extends BaseExpandableListAdapter {
    public Activity activity;
    /**
     * The group list given to the constructor. getGroupView reads it, and getChildView searches it
     * for the question objects that answers are written to. The counts and getGroupView use the
     * same position in this list and in filteredGroups, so the two must hold the same groups in
     * the same order.
     */
    public ArrayList groups;
    /**
     * Holds one ControlSection per group, built from it with the copy constructor. Its entries are
     * the rows that are shown: getChild and getChildrenCount read them. The toggle handler in
     * getChildView inserts and removes question copies here to show or hide linked questions, and
     * it leaves groups untouched.
     */
    public ArrayList filteredGroups;
    private LayoutInflater inflater;
    /**
     * Overwritten by every getChildView and getGroupView call, so it names the group bound last,
     * which need not be the group the user tapped.
     */
    public ControlSection currentGroup = null;
    /**
     * Set by the answer text tap in getChildView before it opens an editor. The editor callbacks,
     * dateSetListener, buildOptionMenu, applyToSubQuestions and propagateSharedAnswer all read it,
     * so each of them assumes a tap has already filled it.
     */
    public ControlSection selectedGroup = null;
    /**
     * The original question being answered. Handlers write its groupName, count and updatedOn. It
     * must be set before buildOptionMenu is called, because that method reads spareGuid while it
     * builds the popup.
     */
    public AttendanceState selectedQuestion = null;
    /**
     * Holder of the row that opened the editor. The text, number, option, date and timer handlers
     * write the new answer straight into its answerText and summaryText.
     */
    public ChildViewHolder selectedHolder = null;
    /**
     * A single Runnable shared by both title menus. It dismisses whatever popup actionMenu holds
     * when it runs.
     */
    HideActionsTask hideTask = new HideActionsTask();
    /**
     * Receives the row view from the most recent getChildView call.
     */
    public View view;
    /**
     * Each of these is built once in the constructor with a label and an icon.
     */
    ActionItem actionsItem, photoItem, noteItem, detailsItem;
    /**
     * Shared by all group rows. On every title tap, the room menu and the hazard menu each give
     * all three of these items new listeners, so the listeners refer to the group tapped last. The
     * hazard menu also relabels addItem as Add CM.
     */
    private ActionItem addItem, editItem, deleteItem;
    /**
     * addCmItem gets the label Add Hazard and a new listener on each hazard menu tap.
     */
    ActionItem addCmItem, editCmItem, deleteCmItem;
    /**
     * The label panel highlighted most recently. clearHighlightTask turns whatever view this field
     * holds white again when it runs.
     */
    private LinearLayout highlightedRow = null;
    /**
     * A single Timer whose background thread runs every highlight reset. Each highlighted bind
     * adds one more task to it.
     */
    private Timer timer = new Timer();
    /**
     * Made once in the constructor with today's date and dateSetListener. The date editor moves it
     * to the stored answer before showing it, and the listener writes the picked date back into
     * selectedQuestion.
     */
    private DatePickerDialog datePickerDialog;
    ActionPopup actionMenu;
    /**
     * Shared by the text and number editors. Their focus listeners and buttons reach the dialog
     * through this field, so each newly opened editor replaces the one held here.
     */
    Dialog dialog;
    /**
     * Reused by the option list, the score list and the sub-question list. Each tap creates a new
     * builder here.
     */
    AlertDialog.Builder dialogBuilder;
    /**
     * Builder for the timer dialog, created again on each timer tap.
     */
    private AlertDialog.Builder timerDialogBuilder;

    /**
     * When false, getGroupView sets no title listener, so no room or hazard menu can be opened.
     */
    boolean editable = true;

    /**
     * Copies every group into filteredGroups before any view is built, so the counts reported to
     * the list match groups from the start. All ActionItems and the date picker are made here once
     * and reused afterwards.
     */
    public MonitorArrayAdapter(Activity act, ArrayList list, boolean editable) {

        Logger.log("MonitorArrayAdapter MonitorArrayAdapter");

        this.editable = editable;

        activity = act;
        groups = list;
        // The capacity only presizes the list; its size grows as each copy is added.
        filteredGroups = new ArrayList(groups.size());
        // Copies are added in the same order as groups, which keeps the positions in the two lists
        // parallel.
        for (ControlSection group : (ArrayList<ControlSection>)groups) {
            filteredGroups.add(new ControlSection(group));
        }
        inflater = LayoutInflater.from(activity);

        actionsItem = new ActionItem();
        actionsItem.setLabel("Actions");
        actionsItem.setIcon(act.getResources().getDrawable(R.drawable.action_menu_icon));

        photoItem = new ActionItem();
        photoItem.setLabel("Photo");
        photoItem.setIcon(act.getResources().getDrawable(R.drawable.ic_action_camera));

        noteItem = new ActionItem();
        noteItem.setLabel("Note");
        noteItem.setIcon(act.getResources().getDrawable(R.drawable.icon_card));

        detailsItem = new ActionItem();
        detailsItem.setLabel("Details");
        detailsItem.setIcon(act.getResources().getDrawable(R.drawable.ic_action_t3));

        addItem = new ActionItem();
        addItem.setLabel("Add");
        addItem.setIcon(act.getResources().getDrawable(R.drawable.ic_add));

        editItem = new ActionItem();
        editItem.setLabel("Edit");
        editItem.setIcon(act.getResources().getDrawable(R.drawable.ic_edit));

        deleteItem = new ActionItem();
        deleteItem.setLabel("Delete");
        deleteItem.setIcon(act.getResources().getDrawable(R.drawable.ic_delete));


        addCmItem = new ActionItem();
        addCmItem.setLabel("Add CM");
        addCmItem.setIcon(act.getResources().getDrawable(R.drawable.ic_add));

        editCmItem = new ActionItem();
        editCmItem.setLabel("Edit");
        editCmItem.setIcon(act.getResources().getDrawable(R.drawable.ic_edit));

        deleteCmItem = new ActionItem();
        deleteCmItem.setLabel("Delete");
        deleteCmItem.setIcon(act.getResources().getDrawable(R.drawable.ic_delete));

        // Get current date
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, and so is the month DatePickerDialog expects, so the three
        // values are passed on unchanged; March, for example, gives 2.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // dateSetListener is a field with an initialiser, and instance initialisers run before the
        // constructor body, so the listener already exists here.
        datePickerDialog = new DatePickerDialog(activity, dateSetListener, year, month, day);

    }
    /**
     * Acts only when the selected question has index 51. It copies that question's answer to the
     * index-4 questions in selectedGroup whose width holds its guid, skipping the question itself.
     * A "0" answer becomes an empty one before copying: a parent answered "0" clears its children
     * and their header text, while a parent answered "1" gives each of them "1". Afterwards the
     * group icon colour is recomputed and the list is redrawn.
     */
    final void propagateSharedAnswer() {
        if (selectedQuestion.index == 51) {
            String shared = selectedQuestion.groupName;
            if (shared.equalsIgnoreCase("0")) shared = "";
            for (AttendanceState question : (ArrayList<AttendanceState>) selectedGroup.entries) {
                // The guid and width comparisons ignore case.
                if (question.width.equalsIgnoreCase(selectedQuestion.guid) && !question.guid.equalsIgnoreCase(selectedQuestion.guid) && question.index == 4) {
                    question.groupName = shared;
                    if (shared.length() == 0) question.header = "";
                    // count goes through CommonUtils.normalizeType and updatedOn gets the current
                    // ISO time, as with every answer change in this class.
                    question.count = CommonUtils.normalizeType(question.count);
                    question.updatedOn = DateUtils.getNowIso();
                }
            }
            updateGroupStatus(selectedGroup);
            notifyDataSetChanged();
        }

    }

    /**
     * Called only from the index-50 row handlers in getChildView. The popup passes type 4 with
     * "1", "-1" or "", and the option list passes type 3 with the picked value. Sub-questions are
     * the questions in selectedGroup whose value holds the header's guid. Unlike
     * applyAnswerToGroup, this overwrites existing answers without asking. Example: if header H
     * has linked questions with index 4, 51 and 3, type 4 with "-1" sets the first two to "-1" and
     * leaves the index-3 question as it was.
     */
    private void applyToSubQuestions(int type, String answer) {
        int questionIndex = 50;
        // Any other selected question leaves everything untouched, including the change markers.
        if (selectedQuestion.index == questionIndex) {
            for (AttendanceState subQuestion : (ArrayList<AttendanceState>) selectedGroup.entries) {
                if (subQuestion.value.equalsIgnoreCase(selectedQuestion.guid) && !subQuestion.guid.equalsIgnoreCase(selectedQuestion.guid)) {
                    if (type == 4) {
                        // Type 4 reaches both plain yes/no questions and index-51 parents. The
                        // children of those parents are not changed by this call.
                        if (subQuestion.index == 4 || subQuestion.index == 51) {
                            subQuestion.groupName = answer;
                            if (answer.length() == 0) subQuestion.header = "";
                            subQuestion.count = CommonUtils.normalizeType(subQuestion.count);
                            subQuestion.updatedOn = DateUtils.getNowIso();
                        }
                    }
                    if (type == 3) {
                        if (subQuestion.index == 3) {
                            subQuestion.groupName = answer;
                            if (answer.length() == 0) subQuestion.header = "";
                            subQuestion.count = CommonUtils.normalizeType(subQuestion.count);
                            subQuestion.updatedOn = DateUtils.getNowIso();
                        }
                    }
                }
            }
            // The three markers are set once, after the loop, even when no sub-question matched.
            selectedGroup.state = 1; // dirty
            GlobalDataStore.monitorTab.childCount = 1;
            CyMonitor.dirty = true;
            updateGroupStatus(selectedGroup);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the control measure whose guid is in GlobalDataStore.selectedMonitorItem. When maximum is 3
     * the row is deleted; otherwise Rec_Status is set to '5'. Assessment rows with Rec_Status '3'
     * are deleted before the rest are set to '5'. In the opposite order they would be marked '5'
     * first and the delete would match nothing. On a database error the message is logged and the
     * statements after it do not run.
     */
    final void deleteControlMeasure() {
        try {
            String sql = "";
            if (GlobalDataStore.selectedMonitorItem.maximum == 3) {
                sql = "DELETE FROM RiskControlMeasureData WHERE CMDataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "'";
            } else {
                sql = "UPDATE RiskControlMeasureData SET Rec_Status = '5' WHERE CMDataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "'";
            }
            GlobalDataStore.database.executeNonQuery(sql);
            sql = "DELETE FROM RiskAssessmentData WHERE Rec_Status = '3' AND DataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "'";
            GlobalDataStore.database.executeNonQuery(sql);
            sql = "UPDATE RiskAssessmentData SET Rec_Status = '5' WHERE DataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "'";
            GlobalDataStore.database.executeNonQuery(sql);
        } catch(CypDatabase.DatabaseException e) {
            Log.v("ZalvevelSQM", "Delete CM - " + e.getMessage());
        }

    }


    /**
     * Deletes the hazard in GlobalDataStore.selectedSection, its control measures, and its
     * assessment rows for the location in currentRecordGuid. Statements run one at a time. A
     * failure is logged and the rest are skipped, leaving earlier deletes in place.
     */
    private void deleteHazard() {
        try {
            String sql = "DELETE FROM RiskAssessmentItems WHERE RiskItemGuid = '" + GlobalDataStore.selectedSection.guid + "'";
            GlobalDataStore.database.executeNonQuery(sql);
            sql = "DELETE FROM RiskControlMeasureData WHERE RiskItemGuid = '" + GlobalDataStore.selectedSection.guid + "'";
            GlobalDataStore.database.executeNonQuery(sql);
            sql = "DELETE FROM RiskAssessmentData WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'" + " AND RiskItemGuid = '" + GlobalDataStore.selectedSection.guid + "'";
            GlobalDataStore.database.executeNonQuery(sql);
        } catch(CypDatabase.DatabaseException e) {
            Log.v("ZalvevelSQM", "Delete Hazard - " + e.getMessage());
        }

    }

    /**
     * A recordStatus of 3 deletes the room and its results. Any other status sets Rec_Status to
     * '5'. Both statements are limited to the current block, the location in currentRecordGuid and
     * the selected room. Database errors are ignored.
     */
    private void deleteRoom() {
        try {
            String sql = "";
            // The status tested is selectedSection.marker. The same test picks the CLResults
            // statement too, so the room and its results are either both deleted or both marked
            // '5'.
            if (GlobalDataStore.selectedSection.marker == 3) {
                sql = "DELETE FROM CLRooms WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'" + " AND RoomGuid = '" + GlobalDataStore.selectedSection.guid + "' ";
            } else {
                sql = "UPDATE CLRooms SET Rec_Status = '5' WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'" + " AND RoomGuid = '" + GlobalDataStore.selectedSection.guid + "' ";
            }
            GlobalDataStore.database.executeNonQuery(sql);
            if (GlobalDataStore.selectedSection.marker == 3) {
                sql = "DELETE FROM CLResults WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'" + " AND RoomGuid = '" + GlobalDataStore.selectedSection.guid + "' ";
            } else {
                sql = "UPDATE CLResults SET Rec_Status = '5' WHERE BlockGuid = '" + GlobalDataStore.monitorTab.title + "' AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'" + " AND RoomGuid = '" + GlobalDataStore.selectedSection.guid + "' ";
            }
            GlobalDataStore.database.executeNonQuery(sql);
        } catch(CypDatabase.DatabaseException e) {

        }
    }


    /**
     * The first pass writes the answer only into matching questions whose groupName is empty. Type
     * 4 matches index 4 and 51, and type 3 matches index 3. If at least one question was filled,
     * the group is marked changed without a prompt. If none was, because every matching question
     * already had an answer or no question matched, a dialog asks before the answer is written
     * over all matching questions. Example: answers "1", "" and "0" with "-1" silently become "1",
     * "-1", "0". Answers "1", "1" and "0" bring up the dialog, and Yes makes all three "-1".
     */
    final void applyAnswerToGroup(final ControlSection group, final int type, final String answer) {
        // ask stays true until a blank answer has been filled.
        boolean ask = true;
        for (AttendanceState question : (ArrayList<AttendanceState>) group.entries) {
            if (type == 4) {
                if (question.index == 4 || question.index == 51) {
                    if (question.groupName.length() == 0) {
                        question.groupName = answer;
                        if (answer.length() == 0) question.header = "";
                        question.count = CommonUtils.normalizeType(question.count);
                        question.updatedOn = DateUtils.getNowIso();
                        ask = false;
                    }
                }
            }
            if (type == 3) {
                if (question.index == 3) {
                    if (question.groupName.length() == 0) {
                        question.groupName = answer;
                        if (answer.length() == 0) question.header = "";
                        question.count = CommonUtils.normalizeType(question.count);
                        question.updatedOn = DateUtils.getNowIso();
                        ask = false;
                    }
                }
            }
        }
        // No leaves the group's answers and markers unchanged.
        if (ask) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Overwrite answers");
            builder.setMessage("Do you want to overwrite all existing answers within this question group (" + group.name + ")? ");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    for (AttendanceState question : (ArrayList<AttendanceState>) group.entries) {
                        if (type == 4) {
                            if (question.index == 4 || question.index == 51) {
                                question.groupName = answer;
                                if (answer.length() == 0) question.header = "";
                                question.count = CommonUtils.normalizeType(question.count);
                                question.updatedOn = DateUtils.getNowIso();
                            }
                        }
                        if (type == 3) {
                            if (question.index == 3) {
                                question.groupName = answer;
                                if (answer.length() == 0) question.header = "";
                                question.count = CommonUtils.normalizeType(question.count);
                                question.updatedOn = DateUtils.getNowIso();
                            }
                        }
                    }
                    updateGroupStatus(group);
                    group.state = 1; // dirty
                    GlobalDataStore.monitorTab.childCount = 1;
                    CyMonitor.dirty = true;
                    notifyDataSetChanged();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            updateGroupStatus(group);
            group.state = 1; // dirty
            GlobalDataStore.monitorTab.childCount = 1;
            CyMonitor.dirty = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Writes the picked date into selectedQuestion. The Calendar starts at the current moment, so
     * only the year, month and day come from the picker, and the time of day is the time of the
     * pick. groupName stores ISO text from DateUtils.formatIso, while the row shows
     * DateUtils.formatDateShort. The date case of getChildView reads the stored text back with
     * DateUtils.parseDate.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                Date date = cal.getTime();
                selectedQuestion.groupName = DateUtils.formatIso(date);
                // No notifyDataSetChanged or updateGroupStatus runs here. The row is updated
                // through selectedHolder's texts, and the group icon is recomputed the next time
                // getGroupView binds.
                selectedHolder.answerText.setText(DateUtils.formatDateShort(date, false));
                selectedHolder.summaryText.setText(DateUtils.formatDateShort(date, false));

                selectedGroup.state = 1; // dirty
                selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                selectedQuestion.updatedOn = DateUtils.getNowIso();
                GlobalDataStore.monitorTab.childCount = 1;
                CyMonitor.dirty = true;

            } catch (Exception e) {
                // Any exception, for example from a null selectedHolder, is printed, and the steps
                // after it are skipped.
                e.printStackTrace();
            }

        }
    };

    /**
     * Counts the questions in a group, skipping index-50 section rows, and counts into unanswered
     * how many of them have a non-empty groupName. Only the length is tested, so "0" and "-1"
     * count as given answers. Example: five rows, one of them index 50, with the other four
     * answered "1", "", "-1" and "" give a total of 4 with two answered, so color becomes 2. A
     * group with no countable rows gets color 0.
     */
    final void updateGroupStatus(ControlSection group) {
        int  total = 0, unanswered = 0;
        for (AttendanceState question : (ArrayList<AttendanceState>) group.entries) {
            if (question.index == 50) continue;
            total += 1;
            if (question.groupName.length() > 0) unanswered += 1;
        }

        group.color = 0; // nothing answered
        if (unanswered != 0) {
            if (total == unanswered) {
                group.color = 1; // tick
            } else {
                group.color = 2; // half-tick
            }
        }
    }

    /**
     * Without a file name in footer, a new one is made from a random UUID plus the extension of
     * comment, so plan.pdf gives <uuid>.pdf, and it is saved to footer. An empty
     * comment means there is nothing to open. In that case the blob is read from SurveyQuestions;
     * otherwise it is read from SurveyResults by title.
     */
    final void openDocument(AttendanceState question) {
        String filename = null;
        boolean attached = false;
        // footer holds the saved file name. Once this branch sets it, later opens of the same
        // question take the else branch and reuse that name.
        if (question.footer.length() == 0) {
            if (question.comment.length() == 0) return;
            filename = UUID.randomUUID().toString();
            // The extension is everything after the last '.'. A name with no dot makes lastIndexOf
            // return -1, so the whole comment becomes the extension: plan gives <uuid>.plan.
            filename += "." + question.comment.substring(question.comment.lastIndexOf('.') + 1);
            question.footer = filename;
            attached = true;
        } else {
            filename = question.footer;
        }
        String path = GlobalDataStore.storagePath + "/ZalvevelImages/Docs/" + filename;
        File file = new File(path);
        // The blob is written out when the file is missing, and also whenever activityReady is
        // true, even if the file exists. Otherwise the existing file is opened as it is.
        if (!file.exists() || GlobalDataStore.activityReady) {
            try {
                String sql = "";
                if (attached) {
                    sql = "SELECT Photo AS Doc FROM SurveyQuestions WHERE SurveyQuestionGuid = '" + question.guid + "'";
                } else {
                    sql = "SELECT Doc FROM SurveyResults WHERE Rec_Id = '" + question.title + "'";
                }
                Cursor cursor = GlobalDataStore.database.executeCursorQuery(sql);
                try {
                    // When no row matches, nothing is written, but the viewer is still launched
                    // with the path below.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        byte[] image = cursor.getBlob(cursor.getColumnIndex("Doc"));
                        // The column holds Base64 text, which is decoded with the DEFAULT flags
                        // before writing. FileOutputStream replaces any earlier content of the
                        // file.
                        byte[] byteArray = Base64.decode(image, Base64.DEFAULT);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(byteArray);
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    // Errors while reading, decoding or writing are logged by their message, and
                    // the intent below is sent regardless.
                    Log.v("ZalvevelSQM", e.getMessage());
                }

                cursor.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // extra and selectedMonitorItem are set before the viewer starts, so the path and the
        // question stay in shared state while it runs under request code 666.
        question.extra = path;
        GlobalDataStore.selectedMonitorItem = question;
        Uri uri = Uri.fromFile(file);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl takes the extension from the path, so .pdf gives pdf, and the
        // MIME type is looked up from that extension. An unknown extension yields a null type.
        String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        activity.startActivityForResult(intent, 666);
    }

    /**
     * Builds the answer popup for a yes/no question, anchored on subject. The stored values are
     * "1" for yes, "0" for no, "-1" for n/a and "" for blank. phrases adds extra yes entries and
     * options adds extra no entries; a phrase entry also stores its trimmed text in header.
     * Entries mark the group changed and redraw, except that the At Risk prompt leaves this to its
     * buttons.
     */
    final void buildOptionMenu(View subject, ArrayList options, ArrayList phrases) {

        final ActionMenuPopup popup = new ActionMenuPopup(subject);
        PopupMenuItem yesItem;
        // With multipleYesPhrases, an unlabelled yes entry comes first, followed by one yes entry
        // per phrase. Otherwise a single yes entry is labelled with spareGuid, and tapping it
        // stores that label as header when it is not blank.
        if (GlobalDataStore.multipleYesPhrases) { // yes phrases + yes or blank option
            yesItem = new PopupMenuItem();
            yesItem.setLabel("");
            yesItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_plus_green));
            yesItem.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedQuestion.groupName = "1";
                    selectedGroup.state = 1; // dirty
                    selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                    selectedQuestion.updatedOn = DateUtils.getNowIso();
                    GlobalDataStore.monitorTab.childCount = 1;
                    CyMonitor.dirty = true;
                    notifyDataSetChanged();
                    popup.dismiss();
                }
            });
            popup.addItem(yesItem);
            if (phrases.size() > 0) { // yes preset phrases
                for (String phrase : (ArrayList<String>)phrases) {
                    PopupMenuItem item = new PopupMenuItem();
                    item.setLabel(phrase);
                    item.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_plus_green));
                    item.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The label is read back from the tapped view's title TextView, not
                            // from the loop variable. A phrase made only of spaces trims to empty
                            // and leaves header as it was.
                            TextView label = (TextView) v.findViewById(R.id.title);
                            String remark = label.getText().toString().trim();
                            if (remark.length() > 0) selectedQuestion.header = remark;
                            selectedQuestion.groupName = "1";
                            selectedGroup.state = 1; // dirty
                            selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                            selectedQuestion.updatedOn = DateUtils.getNowIso();
                            GlobalDataStore.monitorTab.childCount = 1;
                            CyMonitor.dirty = true;
                            notifyDataSetChanged();
                            popup.dismiss();
                        }

                    });
                    popup.addItem(item);
                }

            }

        } else { // one phrase only option + yes or blank option
            yesItem = new PopupMenuItem();
            yesItem.setLabel(selectedQuestion.spareGuid);
            yesItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_plus_green));
            yesItem.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView label = (TextView) v.findViewById(R.id.title);
                    String remark = label.getText().toString().trim();
                    if (remark.length() > 0) selectedQuestion.header = remark;

                    selectedQuestion.groupName = "1";
                    selectedGroup.state = 1; // dirty
                    selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                    selectedQuestion.updatedOn = DateUtils.getNowIso();
                    GlobalDataStore.monitorTab.childCount = 1;
                    CyMonitor.dirty = true;
                    notifyDataSetChanged();
                    popup.dismiss();
                }
            });
            popup.addItem(yesItem);
        }
        // The plain no entry has no label and does not touch header.
        PopupMenuItem noItem = new PopupMenuItem();
        noItem.setLabel("");
        noItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_minus_red));
        noItem.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupName and isLocked change before any dialog appears. The markers and the
                // redraw follow in whichever branch runs.
                selectedQuestion.groupName = "0";
                selectedQuestion.isLocked = false;
                // Only questions with offset 4, and only when atRiskAsRedFlag is set, get the At
                // Risk prompt. Yes sets isLocked, stores the question and its guid in
                // GlobalDataStore and opens CyActionList with request code 6. No keeps isLocked
                // false.
                if (selectedQuestion.offset == 4) {
                    if (GlobalDataStore.atRiskAsRedFlag) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Failure");
                        builder.setMessage("Is this At Risk ? (If not, then it will be Red Flag)");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectedQuestion.isLocked = true;
                                selectedGroup.state = 1; // dirty
                                selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                selectedQuestion.updatedOn = DateUtils.getNowIso();
                                GlobalDataStore.monitorTab.childCount = 1;
                                CyMonitor.dirty = true;
                                notifyDataSetChanged();
                                // selectedQuestionGuid gets this question's guid, which makes getChildView
                                // highlight its row for five seconds on the next bind.
                                GlobalDataStore.selectedMonitorItem = selectedQuestion;
                                GlobalDataStore.selectedQuestionGuid = selectedQuestion.guid;
                                Bundle bundle = new Bundle();
                                bundle.putString("QuestionGuid", selectedQuestion.guid);
                                bundle.putString("LocationGuid", "");
                                bundle.putString("Question", selectedQuestion.category);
                                bundle.putBoolean("ThisIsForRepairs", false);
                                Intent intent = new Intent(activity, CyActionList.class);
                                intent.putExtras(bundle);
                                activity.startActivityForResult(intent, 6);
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectedQuestion.isLocked = false;
                                selectedGroup.state = 1; // dirty
                                selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                selectedQuestion.updatedOn = DateUtils.getNowIso();
                                GlobalDataStore.monitorTab.childCount = 1;
                                CyMonitor.dirty = true;
                                notifyDataSetChanged();
                            }
                        });
                        builder.show();
                    } else {
                        selectedGroup.state = 1; // dirty
                        selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                        selectedQuestion.updatedOn = DateUtils.getNowIso();
                        GlobalDataStore.monitorTab.childCount = 1;
                        CyMonitor.dirty = true;
                        notifyDataSetChanged();
                    }
                } else {
                    selectedGroup.state = 1; // dirty
                    selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                    selectedQuestion.updatedOn = DateUtils.getNowIso();
                    GlobalDataStore.monitorTab.childCount = 1;
                    CyMonitor.dirty = true;
                    notifyDataSetChanged();
                }
                // The popup closes right after the prompt is shown, without waiting for an answer.
                popup.dismiss();
            }
        });
        popup.addItem(noItem);
        // Adds one no entry per option. Each stores its trimmed label as header and then behaves
        // like the plain no entry, including the At Risk prompt.
        for (String phrase : (ArrayList<String>)options) {
            PopupMenuItem item = new PopupMenuItem();
            item.setLabel(phrase);
            item.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_minus_red));
            item.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView label = (TextView) v.findViewById(R.id.title);
                    String remark = label.getText().toString().trim();
                    if (remark.length() > 0) selectedQuestion.header = remark;
                    selectedQuestion.groupName = "0";
                    selectedQuestion.isLocked = false;
                    if (selectedQuestion.offset == 4) {
                        if (GlobalDataStore.atRiskAsRedFlag) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Failure");
                            builder.setMessage("Is this At Risk ? (If not, then it will be Red Flag)");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedQuestion.isLocked = true;
                                    selectedGroup.state = 1; // dirty
                                    selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                    selectedQuestion.updatedOn = DateUtils.getNowIso();
                                    GlobalDataStore.monitorTab.childCount = 1;
                                    CyMonitor.dirty = true;
                                    notifyDataSetChanged();
                                    GlobalDataStore.selectedMonitorItem = selectedQuestion;
                                    GlobalDataStore.selectedQuestionGuid = selectedQuestion.guid;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("QuestionGuid", selectedQuestion.guid);
                                    bundle.putString("LocationGuid", "");
                                    bundle.putString("Question", selectedQuestion.category);
                                    bundle.putBoolean("ThisIsForRepairs", false);
                                    Intent intent = new Intent(activity, CyActionList.class);
                                    intent.putExtras(bundle);
                                    activity.startActivityForResult(intent, 6);
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedQuestion.isLocked = false;
                                    selectedGroup.state = 1; // dirty
                                    selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                    selectedQuestion.updatedOn = DateUtils.getNowIso();
                                    GlobalDataStore.monitorTab.childCount = 1;
                                    CyMonitor.dirty = true;
                                    notifyDataSetChanged();
                                }
                            });

                            builder.show();

                        } else {
                            selectedGroup.state = 1; // dirty
                            selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                            selectedQuestion.updatedOn = DateUtils.getNowIso();
                            GlobalDataStore.monitorTab.childCount = 1;
                            CyMonitor.dirty = true;
                            notifyDataSetChanged();
                        }

                    } else {
                        selectedGroup.state = 1; // dirty
                        selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                        selectedQuestion.updatedOn = DateUtils.getNowIso();
                        GlobalDataStore.monitorTab.childCount = 1;
                        CyMonitor.dirty = true;
                        notifyDataSetChanged();
                    }
                    popup.dismiss();
                }
            });
            popup.addItem(item);
        }
        // n/a stores "-1". getChildView shows it with the n/a icon, and updateGroupStatus counts
        // it as answered.
        PopupMenuItem naItem = new PopupMenuItem();
        naItem.setLabel("n/a");
        naItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_na_gray));
        naItem.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedQuestion.groupName = "-1";
                selectedGroup.state = 1; // dirty
                selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                selectedQuestion.updatedOn = DateUtils.getNowIso();
                GlobalDataStore.monitorTab.childCount = 1;
                CyMonitor.dirty = true;
                notifyDataSetChanged();
                popup.dismiss();
            }
        });
        popup.addItem(naItem);

        // blank has no icon and empties the answer. The row then shows the gray plus again, and
        // the question no longer counts as answered.
        PopupMenuItem blankItem = new PopupMenuItem();
        blankItem.setLabel("blank");
        blankItem.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedQuestion.groupName = "";
                selectedGroup.state = 1; // dirty
                selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                selectedQuestion.updatedOn = DateUtils.getNowIso();
                GlobalDataStore.monitorTab.childCount = 1;
                CyMonitor.dirty = true;
                notifyDataSetChanged();
                popup.dismiss();
            }
        });

        popup.addItem(blankItem);

        popup.show();

    }

    /**
     * Posted with a 5000 ms delay from the title menus. It dismisses the popup held in actionMenu
     * at the moment it runs, and does nothing if no menu has been made yet.
     */
    class HideActionsTask implements Runnable {
        public HideActionsTask() {
        }
        @Override
        public void run() {
            if (actionMenu != null) actionMenu.dismiss();
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, and Android views may be changed only on the UI
     * thread, so the reset is handed to runOnUiThread.
     */
    private void scheduleClearHighlight() {
        activity.runOnUiThread(clearHighlightTask);
    }
    /**
     * Resets the label panel held in highlightedRow to white. It does nothing until some row has
     * been highlighted.
     */
    private Runnable clearHighlightTask = new Runnable() {
        @Override
        public void run() {
            if (highlightedRow != null) highlightedRow.setBackgroundResource(R.color.cyp_white);
        }
    };

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the shown copy from filteredGroups, not the original question that getChildView
        // writes to.
        ControlSection group = (ControlSection) filteredGroups.get(groupPosition);
        return group.entries.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child gets id 0, and hasStableIds returns false.
        return 0;
    }
    /**
     * Binds one question row. The child position indexes the copies in filteredGroup, but the
     * display and every handler use the original question from group, found by guid. Each bind
     * first resets visibility, colours and texts, because a recycled view still carries the
     * previous question's state. It then applies the layout flags, the row colour by index and
     * offset, the answer text for the question's index, the highlight, and new click listeners for
     * the icon, text, toggle and row.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, final ViewGroup parent) {
        view = convertView;
        ChildViewHolder holder;
        // A new view gets a ChildViewHolder stored as its tag, and a recycled view brings its
        // holder back, so findViewById runs once per view. Both layouts need every id looked up
        // here, because the holder fields are used without null checks.
        if (view == null) {
            if (GlobalDataStore.useV2Layout) {
                view = inflater.inflate(R.layout.monitor_child_item_v2, null, false);
            } else  {
                view = inflater.inflate(R.layout.monitor_child_item, null, false);

            }
            holder = new ChildViewHolder();
            holder.toggle = (TextView) view.findViewById(R.id.child_item_toggle);
            holder.label = (TextView) view.findViewById(R.id.child_item_label);
            holder.divider = view.findViewById(R.id.child_item_divider);
            holder.answerText = (TextView) view.findViewById(R.id.child_item_answer_text);
            holder.answerIcon = (ImageView) view.findViewById(R.id.child_item_answer_icon);
            holder.flagIcon = view.findViewById(R.id.child_item_flag_icon);
            holder.noteIcon = view.findViewById(R.id.child_item_note_icon);
            holder.attachIcon = view.findViewById(R.id.child_item_attach_icon);
            holder.summaryText = (TextView) view.findViewById(R.id.child_item_summary_text);
            holder.weightText = (TextView) view.findViewById(R.id.child_item_summary_weight);
            holder.labelPanel = (LinearLayout) view.findViewById(R.id.child_item_label_panel);
            holder.leftPanel = (RelativeLayout) view.findViewById(R.id.child_item_left_panel);

            holder.rightPanel = (LinearLayout) view.findViewById(R.id.child_item_right_panel);
            holder.rowLayout = (RelativeLayout) view.findViewById(R.id.child_item_all);
            holder.rowBackground = (RelativeLayout) view.findViewById(R.id.child_item_layout);

            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The summary text is hidden on every bind; the cases below only set its text.
        holder.summaryText.setVisibility(View.GONE);
        // With side panels, both panels are shown and the child_item_height dimensions are used;
        // without them, the child_item_height1 dimensions are used. New LayoutParams are made on
        // each bind, so a margin set for one row does not carry over to the next question that
        // reuses the view.
        if (GlobalDataStore.showSidePanels) {
            holder.leftPanel.setVisibility(View.VISIBLE);
            holder.rightPanel.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rl;
            if (GlobalDataStore.useV2Layout) {
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.child_item_height_v2));
            } else {
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.child_item_height));
            }
            // packageTypeId 8 rows get a 10 px left margin, since setMargins takes pixels. With side
            // panels their label may also wrap.
            if (GlobalDataStore.packageTypeId == 8) {
                holder.label.setSingleLine(false);
                rl.setMargins(10, 0, 0, 0);
            }
            holder.rowLayout.setLayoutParams(rl);
        } else {
            holder.leftPanel.setVisibility(View.GONE);
            holder.rightPanel.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rl;
            if (GlobalDataStore.useV2Layout) {
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.child_item_height1_v2));
            } else {
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.child_item_height1));
            }
            if (GlobalDataStore.packageTypeId == 8) {
                rl.setMargins(10, 0, 0, 0);
            }
            holder.rowLayout.setLayoutParams(rl);
        }

        // Both lists are read at the same groupPosition: filteredGroup for the shown copies and
        // group for the originals.
        final ControlSection filteredGroup = (ControlSection)filteredGroups.get(groupPosition);
        final ControlSection group = (ControlSection)groups.get(groupPosition);
        currentGroup = group;

        AttendanceState possible = (AttendanceState)filteredGroup.entries.get(childPosition);

        // the last question of the full group with the same guid as the displayed copy
        AttendanceState question = null;
        // If no original has the copy's guid, question stays null and the statements below fail.
        // Every shown copy therefore needs an original with the same guid.
        for (AttendanceState candidate : (ArrayList<AttendanceState>) currentGroup.entries) {
            if (candidate.guid.equalsIgnoreCase(possible.guid)) {
                question = candidate;
            }
        }
        final AttendanceState item = question;
        final int childIndex = childPosition;
        final View childView = view;

        // The original question keeps a reference to the row view it was last bound to.
        item.view = view;

        // category is the default label. wideDetailLabels switches the label to detail and widens
        // the panel, and useDetailLabels switches it to detail at the current width. With both
        // set, detail is shown in the wide panel.
        String label = question.category;
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.labelPanel.getLayoutParams();
        // The width is reset to the normal value first, because a recycled row may still hold the
        // wide one.
        rl.width = (int) activity.getResources().getDimension(R.dimen.child_item_label_panel_width);
        holder.labelPanel.setLayoutParams(rl);

        if (GlobalDataStore.wideDetailLabels) {
            label = question.detail;
            rl.width = (int) activity.getResources().getDimension(R.dimen.child_item_label_wide_panel_width);
            holder.labelPanel.setLayoutParams(rl);
        }
        if (GlobalDataStore.useDetailLabels) {
            label = question.detail;
        }

        holder.summaryText.setText("");
        holder.weightText.setText("");
        // A positive minimum is shown as a weight: minimum 3 gives w3.
        if(question.minimum > 0) {
            holder.weightText.setText("w" + question.minimum);
        }

        // packageTypeId 8 rows show the label as it is. Other rows pad it with two spaces.
        if (GlobalDataStore.packageTypeId == 8) {
            holder.label.setText(label);
        } else {
            holder.label.setText("  " + label);
        }

        holder.toggle.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.label.setBackgroundResource(R.color.cyp_white);
        holder.rowBackground.setBackgroundResource(R.color.cyp_white);
        holder.label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        holder.answerText.setVisibility(View.VISIBLE);
        holder.answerIcon.setVisibility(View.GONE);
        holder.answerIcon.setImageResource(R.drawable.icon_card_plus_gray);
        holder.flagIcon.setVisibility(View.GONE);
        holder.noteIcon.setVisibility(View.GONE);
        holder.attachIcon.setVisibility(View.GONE);

        view.setBackgroundResource(R.color.cyp_white);
        final View labelPanelView = holder.labelPanel;
        labelPanelView.setBackgroundResource(R.color.cyp_white);
        // The toggle shows "-" only when both isEnabled and isVisible are false. The toggle
        // handler flips isEnabled for index 50 and isVisible for index 51. A tap while the flag is
        // false hides the linked rows and sets the flag true, and a tap while it is true shows
        // them and sets it false.
        if (! question.isEnabled && ! question.isVisible) {
            holder.toggle.setText("-");
        } else {
            holder.toggle.setText("+");
        }

        // The flag icon follows isActive, the note icon a non-empty header, and the attach icon
        // isSelected.
        if (question.isActive) holder.flagIcon.setVisibility(View.VISIBLE);
        if (question.header.length() > 0) holder.noteIcon.setVisibility(View.VISIBLE);
        if (question.isSelected) holder.attachIcon.setVisibility(View.VISIBLE);

        // Index 50 rows are section headers: they have no divider, use the secondary colour on
        // every layer, and keep their toggle visible.
        if (question.index == 50) {
            holder.divider.setVisibility(View.GONE);
            view.setBackgroundResource(R.color.cyp_colorSecondary);
            labelPanelView.setBackgroundResource(R.color.cyp_colorSecondary);
            holder.label.setBackgroundResource(R.color.cyp_colorSecondary);
            holder.rowBackground.setBackgroundResource(R.color.cyp_colorSecondary);
        } else {
            // Offsets 1 to 4 colour the label and the row. Any other offset leaves them white from
            // the reset above.
            switch (question.offset) {
                case 1:
                    holder.label.setBackgroundResource(R.color.cyp_yellow);
                    holder.rowBackground.setBackgroundResource(R.color.cyp_yellow);
                    break;
                case 2:
                    holder.label.setBackgroundResource(R.color.cyp_cyan);
                    holder.rowBackground.setBackgroundResource(R.color.cyp_cyan);
                    break;
                case 3:
                    holder.label.setBackgroundResource(R.color.cyp_inspires_teal);
                    holder.rowBackground.setBackgroundResource(R.color.cyp_inspires_teal);
                    break;
                case 4:
                    holder.label.setBackgroundResource(R.color.cyp_green);
                    holder.rowBackground.setBackgroundResource(R.color.cyp_green);
                    break;
            }
            // Apart from section headers, only index 51 rows keep the toggle, and their label is
            // shown in italics.
            if (question.index != 51) {
                holder.toggle.setVisibility(View.GONE);
            } else {
                holder.label.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            }

        }

        holder.answerText.setText("");
        holder.answerText.setBackgroundResource(R.color.cyp_white);

        // The index code decides how groupName is shown. Indexes 1, 2 and 9 show text, 3 shows an
        // option label, and 4 and 51 show a yes, no or n/a icon. Index 5 shows a short date, 7 a
        // score, 11 a dial icon once answered, and 12 the first timer value.
        switch (item.index) {
            case 1:
            case 2:
                if (item.groupName.length() > 0) {
                    holder.answerText.setText(item.groupName);
                    holder.summaryText.setText(item.groupName);
                }
                break;
            case 3:
                // note holds the options as label*value pairs separated by ';', or as bare values
                // that serve as both label and value. With note "Good*G;Poor*P" and groupName "p",
                // the row shows "Poor", because the value match ignores case. With "Yes;No" and
                // answer "No", the entry becomes "No*No" and shows "No". An answer that matches no
                // option leaves the text empty.
                String values = item.note;
                if (values != null) {
                    if (item.groupName.length() > 0) {
                        String fields[] = values.split(";");
                        for (String field : fields) {
                            if (field.indexOf('*') < 0) {
                                field = field + "*" + field;
                            }
                            String[] label_value = TextUtils.split(field.replace("*", ";"), ";");
                            if (label_value[1].equalsIgnoreCase(item.groupName)) {
                                holder.answerText.setText(label_value[0]);
                                holder.summaryText.setText(label_value[0]);
                                break;
                            }
                        }
                    }

                }
                break;
            case 4:
            case 51:
                holder.answerIcon.setVisibility(View.VISIBLE);
                holder.answerText.setVisibility(View.GONE);
                // Only "1", "0" and "-1" change the icon and the summary; any other value keeps
                // the gray plus set in the reset. The V2 layout uses the plain drawables, and the
                // other layout the coloured ones.
                if (item.groupName.length() > 0) {
                    if (item.groupName.equalsIgnoreCase("1")) {
                        if (GlobalDataStore.useV2Layout) {
                            holder.answerIcon.setImageResource(R.drawable.icon_card_plus);
                        } else {
                            holder.answerIcon.setImageResource(R.drawable.icon_card_plus_green);
                        }
                        holder.summaryText.setText("Yes");
                    }
                    if (item.groupName.equalsIgnoreCase("0")) {
                        if (GlobalDataStore.useV2Layout) {
                            holder.answerIcon.setImageResource(R.drawable.icon_card_minus);
                        } else {
                            holder.answerIcon.setImageResource(R.drawable.icon_card_minus_red);
                        }
                        holder.summaryText.setText("No");
                    }
                    if (item.groupName.equalsIgnoreCase("-1")) {
                        if (GlobalDataStore.useV2Layout) {
                            holder.answerIcon.setImageResource(R.drawable.icon_card_na);
                        } else {
                            holder.answerIcon.setImageResource(R.drawable.icon_card_na_gray);
                        }

                        holder.summaryText.setText("n/a");
                    }
                }
                break;
            case 5:
                // A value that DateUtils.parseDate cannot read is printed, and the row stays
                // blank.
                if (item.groupName.length() > 0) {
                    try {
                        Date date = DateUtils.parseDate(item.groupName);
                        holder.answerText.setText(DateUtils.formatDateShort(date, false));
                        holder.summaryText.setText(DateUtils.formatDateShort(date, false));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 7:
                // Scores are shown as stored, except "-1", which is shown as n/a.
                holder.answerText.setText(item.groupName);
                holder.summaryText.setText(item.groupName);
                if (item.groupName.equalsIgnoreCase("-1")) {
                    holder.answerText.setText("n/a");
                    holder.summaryText.setText("n/a");

                }
                break;
            case 9:
                if (item.groupName.length() > 0) {
                    holder.answerText.setText(item.groupName);
                    holder.summaryText.setText(item.groupName);
                }
                break;
            case 11:
                holder.answerIcon.setVisibility(View.VISIBLE);
                holder.answerText.setVisibility(View.GONE);
                if (item.groupName.length() > 0) {
                    if (GlobalDataStore.useV2Layout) {
                        holder.answerIcon.setImageResource(R.drawable.icon_card_dial);
                    } else {
                        holder.answerIcon.setImageResource(R.drawable.icon_card_dial_blue);
                    }

                }
                break;
            case 12:
                // formatName is rebuilt on each bind from groupName, which the timer dialog stores
                // as total|row1|row2 and so on; only the total is shown. Because of the length
                // test, a lone value such as "01:30", which has five characters, shows nothing,
                // while "01:30|01:00" shows "01:30".
                item.formatName = "";
                if (item.groupName.length() > 6) {
                    try {
                        item.formatName = item.groupName.replace("|", ";").split(";")[0];
                    } catch (Exception e1) {}
                }
                holder.answerText.setText(item.formatName);
                holder.summaryText.setText(item.formatName);
                break;

            case 50:
                holder.answerIcon.setVisibility(View.GONE);
                holder.answerText.setBackgroundResource(R.color.cyp_colorSecondary);
                break;
        }

        labelPanelView.setBackgroundResource(R.color.cyp_white);
        // The question whose guid is in selectedQuestionGuid gets its label panel highlighted. The Timer fires
        // on its own thread after 5000 ms, so the reset is posted back to the UI thread through
        // scheduleClearHighlight. Every bind of that row schedules another reset.
        if (GlobalDataStore.selectedQuestionGuid != null) {
            if (GlobalDataStore.selectedQuestionGuid.equalsIgnoreCase(item.guid)) {
                highlightedRow = (LinearLayout) view.findViewById(R.id.child_item_label_panel);
                labelPanelView.setBackgroundResource(R.color.cyp_event_panel_background);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleClearHighlight();
                    }
                }, 5000);

            }
        }

        // Icon taps are handed to ItemClickListener together with this adapter, the original
        // question, its group and the holder.
        holder.answerIcon.setOnClickListener(new ItemClickListener(this, item, group, holder));

        // Nothing happens while activityReady is true. Otherwise the tapped row becomes the
        // selection, so the dialog callbacks below and dateSetListener write into this question
        // and holder, and the question's index picks the editor.
        holder.answerText.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     if (GlobalDataStore.activityReady) return;
                                                     selectedGroup = group;
                                                     selectedQuestion = item;
                                                     selectedHolder = holder;
                                                     switch (selectedQuestion.index) {
                                                         case 1:
                                                         case 9:
                                                             final View editTextDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_edit_text, null);
                                                             final EditText editText = (EditText) editTextDialog.findViewById(R.id.edit_text_dialog_edit_text);
                                                             final Button okButton = (Button) editTextDialog.findViewById(R.id.dialog_ok);
                                                             final Button cancelButton = (Button) editTextDialog.findViewById(R.id.dialog_cancel);
                                                             // Index 1 is single-line text, limited to ratio
                                                             // characters after truncation to an int, or to 20
                                                             // when ratio is not positive; ratio 50 allows 50
                                                             // characters and ratio 0 allows 20. Index 9 gets a
                                                             // six-line box with no length filter.
                                                             if (selectedQuestion.index == 1) {
                                                                 int len = 20;
                                                                 if (selectedQuestion.ratio > 0) len = (int) selectedQuestion.ratio;
                                                                 editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(len)});
                                                                 editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                                             } else {
                                                                 editText.setLines(6);
                                                             }
                                                             // The current answer is preloaded so it can be
                                                             // edited; an empty answer leaves the box empty.
                                                             if (selectedQuestion.groupName.length() > 0)
                                                                 editText.setText(selectedQuestion.groupName);
                                                             dialog = new Dialog(activity);
                                                             dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                             TextView title = (TextView) editTextDialog.findViewById(R.id.edit_text_dialog_title);
                                                             title.setText(selectedQuestion.category);
                                                             dialog.setContentView(editTextDialog);
                                                             // Once the box gains focus, the dialog asks for the
                                                             // keyboard to stay shown.
                                                             editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                                 @Override
                                                                 public void onFocusChange(View view, boolean hasFocus) {
                                                                     if (hasFocus) {
                                                                         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                                     }
                                                                 }
                                                             });
                                                             okButton.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View view) {
                                                                     // The trimmed text replaces the answer, and empty
                                                                     // text clears it. All three change markers are set:
                                                                     // the group, GlobalDataStore.monitorTab and
                                                                     // CyMonitor.dirty.
                                                                     String remark = editText.getText().toString().trim();
                                                                     selectedQuestion.groupName = remark;
                                                                     selectedGroup.state = 1; // dirty
                                                                     selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                                                     selectedQuestion.updatedOn = DateUtils.getNowIso();
                                                                     GlobalDataStore.monitorTab.childCount = 1;
                                                                     CyMonitor.dirty = true;
                                                                     holder.answerText.setText(remark);
                                                                     holder.summaryText.setText(remark);

                                                                     updateGroupStatus(selectedGroup);
                                                                     notifyDataSetChanged();
                                                                     dialog.cancel();
                                                                 }
                                                             });
                                                             cancelButton.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View view) {
                                                                     dialog.cancel();
                                                                 }
                                                             });
                                                             dialog.show();
                                                             break;
                                                         case 2:
                                                             final View numberDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_edit_text, null);
                                                             final EditText numberText = (EditText) numberDialog.findViewById(R.id.edit_text_dialog_edit_text);
                                                             final Button numberOk = (Button) numberDialog.findViewById(R.id.dialog_ok);
                                                             final Button numberCancel = (Button) numberDialog.findViewById(R.id.dialog_cancel);
                                                             // Accepts digits with a decimal point, at most seven
                                                             // characters, such as 1234.56.
                                                             numberText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                             numberText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                                                             if (selectedQuestion.groupName.length() > 0)
                                                                 numberText.setText(selectedQuestion.groupName);
                                                             dialog = new Dialog(activity);
                                                             dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                             TextView numberTitle = (TextView) numberDialog.findViewById(R.id.edit_text_dialog_title);
                                                             numberTitle.setText(selectedQuestion.category);
                                                             dialog.setContentView(numberDialog);
                                                             numberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                                 @Override
                                                                 public void onFocusChange(View view, boolean hasFocus) {
                                                                     if (hasFocus) {
                                                                         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                                     }
                                                                 }
                                                             });
                                                             numberOk.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View view) {
                                                                     String remark = numberText.getText().toString().trim();
                                                                     boolean valid = true;

                                                                     // range check only when the question has limits
                                                                     if (selectedQuestion.isDirty) {
                                                                         // The limits are scale and ratio, both inclusive:
                                                                         // with scale 0 and ratio 10, the value 10 is
                                                                         // accepted and 10.5 is rejected. Empty text skips
                                                                         // the check and clears the answer. Text that
                                                                         // Double.parseDouble cannot read counts as out of
                                                                         // range.
                                                                         if (remark.length() > 0) {
                                                                             try {
                                                                                 double value = Double.parseDouble(remark);
                                                                                 if (value < selectedQuestion.scale || value > selectedQuestion.ratio) valid = false;
                                                                             } catch (Exception e1) {
                                                                                 valid = false;
                                                                             }
                                                                             if (!valid) {
                                                                                 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                                                 builder.setTitle("Invalid input");
                                                                                 // %1.0f prints each limit rounded to a whole number,
                                                                                 // so a ratio of 7.6 appears as 8.
                                                                                 builder.setMessage("Input value should be between " + String.format("%1.0f", selectedQuestion.scale) + " and " + String.format("%1.0f", selectedQuestion.ratio));
                                                                                 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                                     }
                                                                                 });
                                                                                 builder.show();
                                                                                 // return leaves the number dialog open and the
                                                                                 // answer unchanged, so the value can be corrected.
                                                                                 return;
                                                                             }
                                                                         }
                                                                     }
                                                                     selectedQuestion.groupName = remark;
                                                                     selectedGroup.state = 1; // dirty
                                                                     selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                                                     selectedQuestion.updatedOn = DateUtils.getNowIso();
                                                                     GlobalDataStore.monitorTab.childCount = 1;
                                                                     CyMonitor.dirty = true;
                                                                     holder.answerText.setText(remark);
                                                                     holder.summaryText.setText(remark);

                                                                     updateGroupStatus(selectedGroup);
                                                                     notifyDataSetChanged();
                                                                     dialog.cancel();
                                                                 }
                                                             });
                                                             numberCancel.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View view) {
                                                                     dialog.cancel();
                                                                 }
                                                             });
                                                             dialog.show();
                                                             break;
                                                         case 3:
                                                             // Nothing opens when note is null.
                                                             if (selectedQuestion.note == null) break;
                                                             // The option arrays get one extra slot for blank,
                                                             // whose value is empty. "Good*G;Poor*P" gives the
                                                             // labels Good, Poor, blank and the values G, P, "".
                                                             String cards[] = selectedQuestion.note.split(";");
                                                             String labels[] = new String[cards.length + 1];
                                                             final String values[] = new String[cards.length + 1];
                                                             int index = 0;
                                                             try {
                                                                 for (String item : cards) {
                                                                     if (item.indexOf('*') < 0) {
                                                                         labels[index] = item;
                                                                         values[index] = item;
                                                                     } else {
                                                                         String[] label_value = item.replace("*", ";").split(";");
                                                                         labels[index] = label_value[0];
                                                                         values[index] = label_value[1];
                                                                     }
                                                                     index += 1;
                                                                 }
                                                             } catch (Exception e1) {
                                                                 // A pair with nothing after '*', such as "Good*",
                                                                 // splits into a single part because split drops
                                                                 // trailing empty strings. Reading its value then
                                                                 // throws, and this break leaves the switch without
                                                                 // showing a list.
                                                                 break;
                                                             }
                                                             labels[cards.length] = "blank";
                                                             values[cards.length] = "";
                                                             final String optionLabels[] = labels;
                                                             dialogBuilder = new AlertDialog.Builder(activity);
                                                             dialogBuilder.setTitle(selectedQuestion.category);
                                                             dialogBuilder.setItems(labels, new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int item) {
                                                                     // The picked option's value is stored, while the row
                                                                     // shows its label.
                                                                     selectedQuestion.groupName = values[item];
                                                                     selectedGroup.state = 1; // dirty
                                                                     selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                                                     selectedQuestion.updatedOn = DateUtils.getNowIso();
                                                                     GlobalDataStore.monitorTab.childCount = 1;
                                                                     CyMonitor.dirty = true;
                                                                     holder.answerText.setText(optionLabels[item]);
                                                                     holder.summaryText.setText(optionLabels[item]);
                                                                     updateGroupStatus(selectedGroup);
                                                                     notifyDataSetChanged();
                                                                 }
                                                             });
                                                             AlertDialog dialog = dialogBuilder.create();
                                                             dialog.show();
                                                             break;
                                                         case 5:
                                                             // Date.getYear counts from 1900 and getMonth counts
                                                             // from zero, which matches the picker's zero-based
                                                             // month, so only the year needs 1900 added. Without
                                                             // an answer, the picker opens on the last date it
                                                             // held, which is today at first.
                                                             if (selectedQuestion.groupName.length() > 0) {
                                                                 try {
                                                                     Date date = DateUtils.parseDate(selectedQuestion.groupName);
                                                                     datePickerDialog.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
                                                                 } catch (ParseException e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             }
                                                             datePickerDialog.show();
                                                             break;
                                                         case 7:
                                                             // Nothing opens unless minimum is positive.
                                                             if (selectedQuestion.minimum <= 0) break;
                                                             // Builds minimum + 3 entries: minimum down to 1,
                                                             // then 0, n/a and blank. Minimum 3 gives 3, 2, 1, 0,
                                                             // n/a, blank.
                                                             String counts[] = new String[selectedQuestion.minimum + 3];
                                                             labels = new String[selectedQuestion.minimum + 3];

                                                             for (int i = 0; i<selectedQuestion.minimum; i++) {
                                                                 counts[i] = Integer.toString(selectedQuestion.minimum - i);
                                                                 labels[i] = Integer.toString(selectedQuestion.minimum - i);
                                                             }
                                                             counts[selectedQuestion.minimum] = "0";
                                                             labels[selectedQuestion.minimum] = "0";
                                                             counts[selectedQuestion.minimum + 1] = "n/a";
                                                             labels[selectedQuestion.minimum + 1] = "n/a";
                                                             counts[selectedQuestion.minimum + 2] = "blank";
                                                             labels[selectedQuestion.minimum + 2] = "blank";

                                                             final String scoreLabels[] = labels;
                                                             dialogBuilder = new AlertDialog.Builder(activity);
                                                             dialogBuilder.setTitle(selectedQuestion.category);
                                                             dialogBuilder.setItems(counts, new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int item) {
                                                                     // blank is stored as "" and n/a as "-1"; numbers are
                                                                     // stored as shown. The row first shows the picked
                                                                     // label, and the redraw then shows the stored value.
                                                                     selectedQuestion.groupName = scoreLabels[item];
                                                                     if (selectedQuestion.groupName.equalsIgnoreCase("blank")) selectedQuestion.groupName = "";
                                                                     if (scoreLabels[item].equalsIgnoreCase("n/a")) {
                                                                         selectedQuestion.groupName = "-1";
                                                                     }
                                                                     selectedGroup.state = 1; // dirty
                                                                     selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                                                     selectedQuestion.updatedOn = DateUtils.getNowIso();
                                                                     GlobalDataStore.monitorTab.childCount = 1;
                                                                     CyMonitor.dirty = true;
                                                                     holder.answerText.setText(counts[item]);
                                                                     holder.summaryText.setText(counts[item]);
                                                                     updateGroupStatus(selectedGroup);
                                                                     notifyDataSetChanged();
                                                                 }
                                                             });
                                                             AlertDialog scoreDialog = dialogBuilder.create();
                                                             scoreDialog.show();

                                                             break;
                                                         case 12:
                                                             LayoutInflater inflater = LayoutInflater.from(activity);
                                                             final View timerRowsDialog = inflater.inflate(R.layout.dialog_timer_multiple, null);
                                                             // rows keeps one TimerRow per stopwatch so the
                                                             // total, the restore step and the Ok button can all
                                                             // read them.
                                                             final ViewGroup timerRows = (ViewGroup) timerRowsDialog.findViewById(R.id.timer_rows);
                                                             final ArrayList rows = new ArrayList();
                                                             final ViewGroup totalTimer = (ViewGroup) timerRowsDialog.findViewById(R.id.timer_total);
                                                             final Chronometer overallTimer = (Chronometer) totalTimer.findViewById(R.id.timer_total_counter);
                                                             // shows the average of the rows that have a time
                                                             overallTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                                                 @Override
                                                                 public void onChronometerTick(Chronometer c) {
                                                                     // Each tick sums the rows' mm:ss texts in
                                                                     // milliseconds and divides by the number of rows
                                                                     // showing a non-zero time. Rows of 01:00, 02:00 and
                                                                     // 00:00 give 180000 ms over 2 rows, so 90000 ms
                                                                     // shows as 01:30. With no timed row the total is
                                                                     // 00:00.
                                                                     double average = 0;
                                                                     int cycles = 0;
                                                                     for (TimerRow timerRow : (ArrayList<TimerRow>)rows) {
                                                                         String value = timerRow.timerView.getText().toString();
                                                                         String[] time = value.split(":");
                                                                         double minutes = Double.parseDouble(time[0]);
                                                                         double seconds = Double.parseDouble(time[1]);
                                                                         average +=  minutes * 60 * 1000 + seconds * 1000;
                                                                         if (minutes + seconds > 0) cycles += 1;
                                                                     }
                                                                     if (cycles > 0) average /= cycles;
                                                                     c.setText(String.format("%02.0f",Double.valueOf((int)average/1000/60)) + ":" + String.format("%02.0f",Double.valueOf((int)(average/1000) % 60)));
                                                                 }
                                                             });
                                                             // The total timer is started only to get a tick
                                                             // every second. Its own elapsed time is never shown,
                                                             // because each tick replaces the text.
                                                             overallTimer.start();
                                                             totalTimer.setVisibility(View.VISIBLE);
                                                             // With a single stopwatch the total row is hidden.
                                                             if (selectedQuestion.status == 1) totalTimer.setVisibility(View.GONE);
                                                             // Creates one row for each unit of status; a status
                                                             // of 0 gives no rows.
                                                             for (int t = 0; t < selectedQuestion.status; t++) {
                                                                 View row = inflater.inflate(R.layout.dialog_timer_multiple_row, null);
                                                                 final Button button = (Button) row.findViewById(R.id.timer_button);
                                                                 final Chronometer c = (Chronometer) row.findViewById(R.id.timer_single_counter);
                                                                 c.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                                                     @Override
                                                                     public void onChronometerTick(Chronometer chronometer) {
                                                                         // Elapsed time since base is split by integer
                                                                         // division: 95000 ms gives 01:35. Minutes are not
                                                                         // capped, so 75 minutes give 75:00.
                                                                         long elapsed = SystemClock.elapsedRealtime() - c.getBase();
                                                                         double minutes = elapsed/1000/60;
                                                                         double seconds = (elapsed/1000) % 60;
                                                                         chronometer.setText(String.format("%02.0f",minutes) + ":" + String.format("%02.0f",seconds));
                                                                     }
                                                                 });
                                                                 button.setOnClickListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         // The button text holds the row's state. Start sets
                                                                         // the base to now and runs the stopwatch. Stop
                                                                         // freezes the time and changes the button to Reset,
                                                                         // and Reset shows 00:00 and changes it back to
                                                                         // Start. A stopped row cannot resume; starting again
                                                                         // counts from zero.
                                                                         if (button.getText().toString().equalsIgnoreCase("Start")) {
                                                                             button.setText("Stop");
                                                                             c.setBase(SystemClock.elapsedRealtime());
                                                                             c.start();
                                                                         } else if (button.getText().toString().equalsIgnoreCase("Stop")) {
                                                                             button.setText("Reset");
                                                                             c.stop();
                                                                         } else if (button.getText().toString().equalsIgnoreCase("Reset")) {
                                                                             button.setText("Start");
                                                                             c.stop();
                                                                             c.setText("00:00");
                                                                         }
                                                                     }
                                                                 });

                                                                 timerRows.addView(row);
                                                                 TimerRow entry = new TimerRow();
                                                                 entry.actionButton = button;
                                                                 entry.timerView = c;
                                                                 rows.add(entry);
                                                             }

                                                             // A stored answer is split on '|'. The first part
                                                             // goes to the total and the rest go to the rows in
                                                             // order, and each restored row's button reads Reset;
                                                             // "01:30|01:00|02:00" fills a total and two rows.
                                                             // With fewer parts than rows, the exception is
                                                             // swallowed and the later rows keep their initial
                                                             // text.
                                                             if (selectedQuestion.groupName.length() > 0) {
                                                                 try {
                                                                     final String[] timers = selectedQuestion.groupName.replace("|", ";").split(";");
                                                                     overallTimer.setText(timers[0]);
                                                                     int s = 1;
                                                                     for (Object row : rows) {
                                                                         TimerRow entry = (TimerRow) row;
                                                                         entry.timerView.setText(timers[s]);
                                                                         entry.actionButton.setText("Reset");
                                                                         s+=1;
                                                                     }
                                                                 } catch (Exception e1) {}
                                                             }

                                                             timerDialogBuilder = new AlertDialog.Builder(activity);
                                                             timerDialogBuilder.setTitle(selectedQuestion.category);
                                                             timerDialogBuilder.setIcon(null);
                                                             timerDialogBuilder.setView(timerRowsDialog);
                                                             // Ok stops every row, joins their texts with '|' and
                                                             // puts the total first, as in 01:30|01:00|02:00.
                                                             // formatName keeps the total, which getChildView
                                                             // shows.
                                                             timerDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int item) {

                                                                     String duration = "";
                                                                     for (Object row : rows) {
                                                                         TimerRow entry = (TimerRow) row;
                                                                         Chronometer c = entry.timerView;
                                                                         c.stop();
                                                                         if (duration.length() == 0) {
                                                                             duration = c.getText().toString();
                                                                         } else {
                                                                             duration += "|" + c.getText().toString();
                                                                         }
                                                                     }
                                                                     overallTimer.stop();
                                                                     String value = overallTimer.getText().toString();
                                                                     value += "|" + duration;
                                                                     selectedQuestion.formatName = overallTimer.getText().toString();
                                                                     selectedQuestion.groupName = value;
                                                                     selectedGroup.state = 1; // dirty
                                                                     selectedQuestion.count = CommonUtils.normalizeType(selectedQuestion.count);
                                                                     selectedQuestion.updatedOn = DateUtils.getNowIso();
                                                                     GlobalDataStore.monitorTab.childCount = 1;
                                                                     CyMonitor.dirty = true;
                                                                     holder.answerText.setText(selectedQuestion.formatName);
                                                                     holder.summaryText.setText(selectedQuestion.formatName);
                                                                     updateGroupStatus(selectedGroup);
                                                                     notifyDataSetChanged();
                                                                 }
                                                             });
                                                             // Cancel stores nothing.
                                                             timerDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int which) {
                                                                 }
                                                             });
                                                             AlertDialog timerDialog = timerDialogBuilder.create();
                                                             timerDialog.show();
                                                             break;
                                                         case 50:
                                                             // Scans the questions linked to this header by
                                                             // value. Any index 4 or 51 question marks a pathway
                                                             // and ends the scan. Otherwise consistent stays true
                                                             // only if every linked question is index 3 or 50 and
                                                             // all the index-3 questions share the same note,
                                                             // which becomes the option list.
                                                             boolean pathway = false;
                                                             String option = "";
                                                             boolean consistent = true;
                                                             for (AttendanceState q : (ArrayList<AttendanceState>) selectedGroup.entries) {
                                                                 if (! q.value.equalsIgnoreCase(selectedQuestion.guid)) continue;
                                                                 if (q.index != 3 && q.index != 50) consistent = false;
                                                                 if (q.index == 4 || q.index == 51) {
                                                                     pathway = true;
                                                                     break;
                                                                 }
                                                                 if (q.index == 3) {
                                                                     if (option.length() == 0) {
                                                                         option = q.note;
                                                                     } else {
                                                                         if (! option.equalsIgnoreCase(q.note)) consistent = false;
                                                                     }
                                                                 }
                                                             }
                                                             // For a pathway, an icon-only popup offers yes, n/a
                                                             // and blank, which apply "1", "-1" or "" to the
                                                             // linked yes/no questions.
                                                             if (pathway) {
                                                                 final ActionMenuPopup menu = new ActionMenuPopup(v);
                                                                 PopupMenuItem yesItem = new PopupMenuItem();
                                                                 yesItem.setLabel(null); //Yes
                                                                 yesItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_plus_green));
                                                                 yesItem.setListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         applyToSubQuestions(4, "1");
                                                                         menu.dismiss();
                                                                     }
                                                                 });
                                                                 PopupMenuItem noItem = new PopupMenuItem();
                                                                 noItem.setLabel(null); //n/a
                                                                 noItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_card_na_gray));
                                                                 noItem.setListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         applyToSubQuestions(4, "-1");
                                                                         menu.dismiss();
                                                                     }
                                                                 });
                                                                 PopupMenuItem blankItem = new PopupMenuItem();
                                                                 blankItem.setLabel(null); //Blank
                                                                 blankItem.setListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         applyToSubQuestions(4, "");
                                                                         menu.dismiss();
                                                                     }
                                                                 });
                                                                 menu.addItem(yesItem);
                                                                 menu.addItem(noItem);
                                                                 menu.addItem(blankItem);
                                                                 menu.show();
                                                                 break;
                                                             }
                                                             // Two linked index-3 questions with note "A*1;B*2"
                                                             // give the list A, B, blank, and picking B applies
                                                             // "2" to both. If their notes differ, nothing opens.
                                                             if (consistent && option != null && option.length() > 0) {
                                                                 cards = option.split(";");
                                                                 labels = new String[cards.length + 1];
                                                                 final String subQuestionValues[] = new String[cards.length + 1];
                                                                 index = 0;
                                                                 try {
                                                                     for (String item : cards) {
                                                                         if (item.indexOf('*') < 0) {
                                                                             labels[index] = item;
                                                                             subQuestionValues[index] = item;
                                                                         } else {
                                                                             String[] label_value = item.replace("*", ";").split(";");
                                                                             labels[index] = label_value[0];
                                                                             subQuestionValues[index] = label_value[1];
                                                                         }
                                                                         index += 1;
                                                                     }
                                                                 } catch (Exception e1) {
                                                                     // A malformed pair ends the case without a list, as
                                                                     // in the single-question option editor.
                                                                     break;
                                                                 }
                                                                 labels[cards.length] = "blank";
                                                                 subQuestionValues[cards.length] = "";
                                                                 dialogBuilder = new AlertDialog.Builder(activity);
                                                                 dialogBuilder.setTitle(selectedQuestion.category);
                                                                 dialogBuilder.setItems(labels, new DialogInterface.OnClickListener() {
                                                                     public void onClick(DialogInterface dialog, int item) {
                                                                         applyToSubQuestions(3, subQuestionValues[item]);
                                                                     }
                                                                 });
                                                                 AlertDialog subQuestionDialog = dialogBuilder.create();
                                                                 subQuestionDialog.show();
                                                             }
                                                             break;
                                                     }
                                                 }
                     }

        );

        // expand or collapse the questions that belong to a section or parent question
        holder.toggle.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // Index 50 rows link their questions by value, and index 51 rows by width; the
                // row's own guid is skipped.
                if (item.index == 50) {
                    String value = item.guid;
                    boolean enabled = item.isEnabled;
                    int insertionIndex = childIndex + 1;
                    // Hiding first collects the linked copies and removes them after the scan,
                    // because removing from the list during a for-each over it throws
                    // ConcurrentModificationException.
                    ArrayList linked = new ArrayList();
                    if (!enabled) {
                        for (AttendanceState question : (ArrayList<AttendanceState>) filteredGroup.entries) {
                            if (question.value.equalsIgnoreCase(value) && !question.guid.equalsIgnoreCase(value)) {
                                linked.add(question);
                            }
                        }
                        for (AttendanceState question : (ArrayList<AttendanceState>) linked) {
                            filteredGroup.entries.remove(question);
                        }
                    } else {
                        // Showing inserts new copies of the originals, in their original order,
                        // right after this row: a row at position 2 with three linked questions
                        // gets copies at 3, 4 and 5. The originals in group are never removed or
                        // reordered.
                        for (AttendanceState question : (ArrayList<AttendanceState>) group.entries) {
                            if (question.value.equalsIgnoreCase(value) && !question.guid.equalsIgnoreCase(value)) {
                                AttendanceState copy = new AttendanceState(question);
                                filteredGroup.entries.add(insertionIndex, copy);
                                insertionIndex += 1;
                            }
                        }
                    }
                    item.isEnabled = !enabled;
                    notifyDataSetChanged();
                }
                // Works the same way as the index 50 branch, but keyed on width and isVisible.
                if (item.index == 51) {
                    String value = item.guid;
                    boolean enabled = item.isVisible;
                    int insertionIndex = childIndex + 1;
                    ArrayList linked = new ArrayList();
                    if (!enabled) {
                        for (AttendanceState question : (ArrayList<AttendanceState>) filteredGroup.entries) {
                            if (question.width.equalsIgnoreCase(value) && !question.guid.equalsIgnoreCase(value)) {
                                linked.add(question);
                            }
                        }
                        for (AttendanceState question : (ArrayList<AttendanceState>) linked) {
                            filteredGroup.entries.remove(question);
                        }
                    } else {
                        for (AttendanceState question : (ArrayList<AttendanceState>) group.entries) {
                            if (question.width.equalsIgnoreCase(value) && !question.guid.equalsIgnoreCase(value)) {
                                AttendanceState copy = new AttendanceState(question);
                                filteredGroup.entries.add(insertionIndex, copy);
                                insertionIndex += 1;
                            }
                        }
                    }
                    item.isVisible = !enabled;
                    notifyDataSetChanged();
                }
            }

        });


        // Taps on the rest of the row go to QuestionClickListener, which receives the row's
        // position as shown in filteredGroup.
        holder.rowBackground.setOnClickListener(new QuestionClickListener(this, group, item, holder, childView, childPosition));

        return view;


    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the shown copies, so showing or hiding linked questions changes the result.
        ControlSection group = (ControlSection) filteredGroups.get(groupPosition);
        return group.entries.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return filteredGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count also comes from filteredGroups, while getGroupView reads groups, so both
        // lists must keep the same length and order.
        return this.filteredGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group gets id 0.
        return 0;
    }

    /**
     * Caches the title and status icon of a group row, stored as the view's tag.
     */
    public static class GroupViewHolder {
        public TextView titleText;
        public ImageView statusIcon;
    }
    /**
     * Caches the views of one child row. The holder moves with a recycled view, and selectedHolder
     * points at the holder whose answer is being edited.
     */
    public static class ChildViewHolder {

        public TextView toggle;
        public TextView label;
        public View divider;
        public TextView answerText;
        public ImageView answerIcon;
        public View flagIcon;
        public View noteIcon;
        public View attachIcon;
        public TextView summaryText;
        public TextView weightText;
        public LinearLayout labelPanel;
        public RelativeLayout leftPanel;
        public LinearLayout rightPanel;
        public RelativeLayout rowLayout;
        public RelativeLayout rowBackground;

    }
    /**
     * Binds a group header from groups, not filteredGroups. It recomputes the status icon through
     * updateGroupStatus on every bind, records the position in the group's order field, and, when
     * the adapter is editable, attaches the room or hazard menu to the title.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             final ViewGroup parent) {
        GroupViewHolder groupHolder;
        View groupView = convertView;
        if (groupView == null) {
            if (GlobalDataStore.useV2Layout) {
                groupView = inflater.inflate(R.layout.monitor_group_item_v2, null, false);
            } else {
                groupView = inflater.inflate(R.layout.monitor_group_item, null, false);
            }
            groupHolder = new GroupViewHolder();
            groupHolder.titleText = (TextView) groupView.findViewById(R.id.group_item_title_text);
            groupHolder.statusIcon = (ImageView) groupView.findViewById(R.id.group_item_status_icon);
            groupView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) groupView.getTag();
        }

        // The status icon is sized like the child rows' label panel, and uses the wide size when
        // wideDetailLabels is set.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) groupHolder.statusIcon.getLayoutParams();
        rl.width = (int) activity.getResources().getDimension(R.dimen.child_item_label_panel_width);
        groupHolder.statusIcon.setLayoutParams(rl);
        if (GlobalDataStore.wideDetailLabels) {
            rl.width = (int) activity.getResources().getDimension(R.dimen.child_item_label_wide_panel_width);
            groupHolder.statusIcon.setLayoutParams(rl);
        }

        ControlSection group = (ControlSection) groups.get(groupPosition);
        currentGroup = group;
        currentGroup.order = groupPosition;
        String groupName = group.name;
        groupHolder.titleText.setText(groupName);

        // The icon is cleared first because a recycled header may show another group's icon. Color
        // 0 leaves it empty, 1 shows check2 and 2 shows tick_question.
        groupHolder.statusIcon.setImageDrawable(null);
        updateGroupStatus(currentGroup);
        switch (currentGroup.color) {
            case 0: // nothing answered
                groupHolder.statusIcon.setImageDrawable(null);
                break;
            case 1: // ticked (all)
                groupHolder.statusIcon.setImageResource(R.drawable.check2);
                break;
            case 2: // tick?
                groupHolder.statusIcon.setImageResource(R.drawable.tick_question);
                break;
        }

        final ControlSection controlGroup = group;
        final View headerView = groupView;
        // The status icon opens ScoreMenuClickListener for this group whether or not the adapter
        // is editable.
        groupHolder.statusIcon.setOnClickListener(new ScoreMenuClickListener(this, controlGroup));
        // Title taps open a menu only when editable. packageTypeId 15 gives the room menu and
        // packageTypeId 8 the hazard menu. The ActionItems are shared by all rows, so their listeners
        // are set again on every tap to point at the tapped group.
        if (GlobalDataStore.packageTypeId == 15 && editable) {
            groupHolder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedSection is set on the title tap, before any menu entry is chosen;
                    // deleteRoom and deleteHazard read it from there.
                    GlobalDataStore.selectedSection = group;
                    // Each tap creates a new popup anchored on the header. The room menu adds only
                    // the edit and delete items.
                    actionMenu = new ActionPopup(headerView);

                    addItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionMenu.dismiss();
                            Bundle bundle = new Bundle();
                            bundle.putString("BlockGuid", GlobalDataStore.monitorTab.title);
                            bundle.putString("RoomGuid", "");
                            bundle.putBoolean("Insert", true);
                            Intent intent = new Intent(activity, CyAddEditRoom.class);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 4);
                        }
                    });

                    editItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionMenu.dismiss();
                            Bundle bundle = new Bundle();
                            bundle.putString("BlockGuid", GlobalDataStore.monitorTab.title);
                            bundle.putString("RoomGuid", group.guid);
                            bundle.putBoolean("Insert", false);
                            Intent intent = new Intent(activity, CyAddEditRoom.class);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 4);
                        }
                    });

                    deleteItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionMenu.dismiss();
                            // Deleting is offered only while activityReady is false; otherwise the
                            // tap just closes the menu.
                            if (!GlobalDataStore.activityReady) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Delete Room");
                                builder.setMessage("Do you want to delete room " + group.name + " ?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteRoom();
                                        // The group is removed from monitorTab.groups, and its
                                        // copy from filteredGroups. The copy is a different
                                        // object, so it is matched by guid, ignoring case.
                                        GlobalDataStore.monitorTab.groups.remove(group);
                                        ControlSection remove = null;
                                        for (ControlSection candidate : (ArrayList<ControlSection>) filteredGroups) {
                                            if (candidate.guid.equalsIgnoreCase(group.guid)) {
                                                remove = candidate;
                                                break;
                                            }
                                        }
                                        if (remove != null) filteredGroups.remove(remove);
                                        notifyDataSetChanged();
                                        // After the removal, the last group is collapsed and
                                        // expanded again and all views are invalidated so the list
                                        // redraws at once.
                                        int groupCount = GlobalDataStore.monitorTab.listView.getExpandableListAdapter().getGroupCount();
                                        if (groupCount > 0) {
                                            GlobalDataStore.monitorTab.listView.collapseGroup(groupCount - 1);
                                            GlobalDataStore.monitorTab.listView.expandGroup(groupCount - 1);
                                        }
                                        GlobalDataStore.monitorTab.listView.invalidateViews();
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.show();
                            }

                        }
                    });
                    actionMenu.addItem(editItem);
                    actionMenu.addItem(deleteItem);

                    // Both menus use setPosition(4) and the 5000 ms hideTask. Pending callbacks
                    // are removed first, so repeated taps restart the delay instead of stacking
                    // dismissals.
                    actionMenu.setPosition(4);
                    actionMenu.show();
                    v.removeCallbacks(hideTask);
                    v.postDelayed(hideTask, 5000);
                }
            });
        }

        if (GlobalDataStore.packageTypeId == 8 && editable) {
            groupHolder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalDataStore.selectedSection = group;
                    actionMenu = new ActionPopup(headerView);

                    // The shared items are relabelled on each tap: addCmItem becomes Add Hazard
                    // and addItem becomes Add CM. Both insert screens get selectedItemIndex -1,
                    // this group as selectedSection and Insert true, with request code 4.
                    addCmItem.setLabel("Add Hazard");
                    addCmItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionMenu.dismiss();
                            GlobalDataStore.selectedItemIndex = -1;
                            GlobalDataStore.selectedSection = group;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("Insert", true);
                            Intent intent = new Intent(activity, CyAddEditHazard.class);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 4);
                        }
                    });

                    addItem.setLabel("Add CM");
                    addItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionMenu.dismiss();
                            GlobalDataStore.selectedItemIndex = -1;
                            GlobalDataStore.selectedSection = group;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("Insert", true);
                            Intent intent = new Intent(activity, CyAddEditControlMeasure.class);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 4);
                        }
                    });

                    // Edit passes only Insert false in the bundle, with no guid; this tap has
                    // already set selectedSection to the group.
                    editItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionMenu.dismiss();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("Insert", false);
                            Intent intent = new Intent(activity, CyAddEditHazard.class);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 4);
                        }
                    });


                    deleteItem.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionMenu.dismiss();
                            if (!GlobalDataStore.activityReady) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Delete Hazard");
                                builder.setMessage("Do you want to delete hazard " + group.name + " ?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteHazard();
                                        // The copy in filteredGroups is found by guid, and the
                                        // group is then removed from monitorTab.groups. The list
                                        // redraws in the same way as after a room delete.
                                        ControlSection remove = null;
                                        for (ControlSection candidate : (ArrayList<ControlSection>) filteredGroups) {
                                            if (candidate.guid.equalsIgnoreCase(group.guid)) {
                                                remove = candidate;
                                                break;
                                            }
                                        }
                                        GlobalDataStore.monitorTab.groups.remove(group);
                                        if (remove != null) filteredGroups.remove(remove);
                                        notifyDataSetChanged();
                                        int groupCount = GlobalDataStore.monitorTab.listView.getExpandableListAdapter().getGroupCount();
                                        if (groupCount > 0) {
                                            GlobalDataStore.monitorTab.listView.collapseGroup(groupCount - 1);
                                            GlobalDataStore.monitorTab.listView.expandGroup(groupCount - 1);
                                        }
                                        GlobalDataStore.monitorTab.listView.invalidateViews();
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.show();
                            }

                        }
                    });

                    // Without allowHazardEdits the menu holds only Edit. With it, the order is Add
                    // Hazard, Edit, Delete, Add CM.
                    if (GlobalDataStore.allowHazardEdits) {
                        actionMenu.addItem(addCmItem);
                    }
                    actionMenu.addItem(editItem);
                    if (GlobalDataStore.allowHazardEdits) {
                        actionMenu.addItem(deleteItem);
                        actionMenu.addItem(addItem);
                    }

                    actionMenu.setPosition(4);
                    actionMenu.show();
                    v.removeCallbacks(hideTask);
                    v.postDelayed(hideTask, 5000);

                }
            });
        }


        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, in line with the 0 ids returned for every group and child.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, so row taps reach the list.
        return true;
    }

    /**
     * Pairs each stopwatch with its button so the restore step can set both and the Ok button can
     * stop and read every row.
     */
    private class TimerRow {
        public Button actionButton;
        public Chronometer timerView;
    }
}
