/*
 * Shows one action or repair record, held in the shared GlobalDataStore.currentAction, in a form,
 * and writes edits back through that record's save method. onCreate replaces currentAction, reads
 * the intent extras and fills the status, priority, optional repair-type and type spinners from
 * reference tables. When an ActionGuid was given, it then loads the record and copies it into the
 * form; this order matters because loadData looks up each spinner position in the lists the
 * loaders filled. Edits set the changed flag, and saveData runs only when that flag is set: on the
 * back key, before opening the camera or image viewer, or when a child returns 999. The camera,
 * image viewer and phrase picker report back through onActivityResult under request codes 7, 8 and
 * 77.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalvevel.sqm.CyImageViewer;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

/**
 * Activity for viewing and editing the details of an action or a repair.
 */
public class CyActionDetails extends CyBaseActivity {

    /**
     * Each spinner's adapter is built from the matching list in the same order, so spinner
     * position i always stands for row i of statusList, priorityList, typeList or repairTypeList.
     */
    private Spinner typeSpinner, statusSpinner, prioritySpinner, repairTypeSpinner;
    private EditText noteInput, summaryInput, descriptionInput, dueDateInput, repairInput;

    /**
     * Set by text edits, the date picker, spinner selections after a first touch, and image link
     * changes; onCreate clears it at its end, so the text set while filling the form does not
     * count as an edit.
     */
    private boolean changed = false;
    /**
     * Reset at the start of each saveData and set when any step there throws; onKeyDown reads it
     * to choose between results 13 and 15.
     */
    private boolean saveFailed = false;
    /**
     * These flags make each spinner's item-selected listener get attached on the first touch only,
     * so selections made by code in onCreate do not reach those listeners.
     */
    private boolean typeSpinnerTouched = false;
    private boolean statusSpinnerTouched = false;
    private boolean repairSpinnerTouched = false;
    private boolean prioritySpinnerTouched = false;

    /**
     * An empty value means a new action; onCreate uses its length to choose between loading a
     * record and setting defaults.
     */
    private String actionGuid = "";

    /**
     * These values come from the intent extras in onCreate and are copied into currentAction
     * there.
     */
    private String packageLocationGuid = "";
    private String questionGuid = "";
    private String questionTextValue = "";
    private String locationGuid = "";

    /**
     * forRepairs comes from the "ThisIsForRepairs" extra. When it is true, the QuestionGuid extra
     * is stored as the asset GUID, the repair number fields are shown and the title changes.
     */
    private Boolean forRepairs = Boolean.FALSE, forRepairsAlias = Boolean.FALSE;
    /**
     * Read from the "Module" extra. A value of 2 switches the shown labels to the
     * AssetsDescription column, loads and shows the repair type spinner, and is also used to
     * filter the action types by ModuleId.
     */
    private int moduleId = 0;

    /**
     * Rows returned by executeQuery. repairTypeList stays null unless moduleId is 2, which is why
     * loadData and saveData check the module before reading it.
     */
    private ArrayList statusList;
    private ArrayList priorityList;
    private ArrayList typeList;
    private ArrayList repairTypeList;

    /**
     * Created once in onCreate and reused; each click on the due date moves it to the stored date
     * before it is shown.
     */
    private DatePickerDialog datePickerDialog;
    private ImageButton imageButton;
    private Button phrasesButton;

    private TextView questionText;
    private TextView repairLabel;
    private TextView roleLabel;
    private TextView titleText;
    private Activity activity;

    /**
     * DatePicker months are zero-based like Calendar.MONTH, so picking March gives monthOfYear 2
     * and is passed on unchanged. The time of day is kept from Calendar.getInstance. The value is
     * stored as ISO text and then parsed back for display, so the field shows what was stored.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Logger.log("CyActionDetails mDateSetListener");
                    try {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DATE, dayOfMonth);
                        Date mDueByDate = c.getTime();
                        GlobalDataStore.currentAction.dueByDate = DateUtils.formatIso(mDueByDate);
                        dueDateInput.setText(DateUtils.formatDateShort(DateUtils.parseDate(GlobalDataStore.currentAction.dueByDate), false));

                        changed = true;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * The position of the priority whose shown label equals "normal", ignoring case; if several
     * match, the last one wins, and if none match it stays 0. New actions preselect this position.
     */
    private int normalPriorityIndex = 0;

    /**
     * Wraps the value in single quotes and doubles any quote inside it, so O'Neil becomes
     * 'O''Neil'. A null value becomes the text 'null', because String.valueOf(null) returns
     * "null".
     */
    private static String sqlText(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


    /**
     * The query has no ORDER BY, so rows appear in the order the database returns them. With no
     * rows, the spinner gets no adapter; saveData's get on the empty list then throws, and the
     * save is recorded as failed.
     */
    private void loadRepairTypes() {
        Logger.log("CyActionDetails loadRepairTypes ");

        String SQL = "SELECT AssetRepairTypeGuid, Description FROM Ref_AssetRepairType";

        this.repairTypeList = GlobalDataStore.database.executeQuery(SQL);
        if (!this.repairTypeList.isEmpty()) {
            // connected databse return a list
            String[] list = new String[this.repairTypeList.size()];
            int i = 0;
            for (Object v : this.repairTypeList) {
                list[i] = ((Row) v).getValue("Description");
                i++;
            }

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.repairTypeSpinner.setAdapter(adapter);
        }
    }

    /**
     * Copies currentAction into the widgets. Note that whoNotified goes into the description field
     * and actionTaken into the summary field, matching saveData. Each spinner is set by a linear
     * search comparing ids while ignoring case. For example, a statusId of "3" in rows with ids 1,
     * 2 and 3 gives position 2. Setting text here fires the text watcher, and onCreate clears that
     * afterwards.
     */
    private void loadData() {

        Logger.log("CyActionDetails LoadData " + this.forRepairs);
        if (this.forRepairs) {
            this.repairInput.setText(GlobalDataStore.currentAction.jobId);
        }

        this.noteInput.setText(GlobalDataStore.currentAction.notes);
        this.descriptionInput.setText(GlobalDataStore.currentAction.whoNotified);
        this.summaryInput.setText(GlobalDataStore.currentAction.actionTaken);
        this.questionText.setText(GlobalDataStore.currentAction.shortQuestion);
        // The loaded record's question GUID replaces the one from the extras, so loadPhrases,
        // which runs after this, looks up phrases for the stored question.
        this.questionGuid = GlobalDataStore.currentAction.questionGuid;

        int i = 0;
        for (Object v : this.statusList) {
            if (((Row) v).getValue("ActionStatusId").equalsIgnoreCase(GlobalDataStore.currentAction.statusId)) break;
            i++;
        }
        // When no row matches, the loop ends with i equal to the list size, and the first entry is
        // shown instead of an out-of-range position.
        if (i == this.statusList.size()) i = 0;
        this.statusSpinner.setSelection(i);

        i = 0;
        for (Object v : this.priorityList) {
            if (((Row) v).getValue("PriorityId").equalsIgnoreCase(GlobalDataStore.currentAction.priorityId)) break;
            i++;
        }
        if (i == this.priorityList.size()) i = 0;
        this.prioritySpinner.setSelection(i);

        i = 0;
        for (Object v : this.typeList) {
            if (((Row) v).getValue("ActionTypeGuid").equalsIgnoreCase(GlobalDataStore.currentAction.actionTypeGuid)) break;
            i++;
        }
        if (i == this.typeList.size()) i = 0;
        this.typeSpinner.setSelection(i);

        // Repair types are only loaded when moduleId is 2, so the list would be null here
        // otherwise.
        if (moduleId == 2) {
            i = 0;
            for (Object v : this.repairTypeList) {
                if (((Row) v).getValue("AssetRepairTypeGuid").equalsIgnoreCase(GlobalDataStore.currentAction.assetRepairTypeGuid)) break;
                i++;
            }
            if (i == this.repairTypeList.size()) i = 0;
            this.repairTypeSpinner.setSelection(i);
        }

        // A null or empty due date leaves the field as it was.
        if (GlobalDataStore.currentAction.dueByDate != null && GlobalDataStore.currentAction.dueByDate.length() > 0) {
            try {
                this.dueDateInput.setText(DateUtils.formatDateShort(DateUtils.parseDate(GlobalDataStore.currentAction.dueByDate), false));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The icon is only switched to the camera image when the record has images; otherwise the
        // layout's image stays.
        if (GlobalDataStore.currentAction.hasImages) {
            imageButton.setImageResource(R.drawable.cy_camera24);
        }
    }

    /**
     * Clearing the static CyPhrases.phrases and hiding the button first means a question with no
     * phrases does not keep the previous question's list. The CyPhrases activity reads that static
     * list, ordered by Zorder.
     */
    private void loadPhrases() {
        Logger.log("CyActionDetails LoadPhrases ");

        CyPhrases.phrases = new ArrayList();
        phrasesButton.setVisibility(View.GONE);
        String SQL = "SELECT SpareString1 AS Phrase FROM phrases WHERE Category = 510 AND SpareGUID1 = " + sqlText(this.questionGuid) + " ORDER BY Zorder";
        ArrayList list = GlobalDataStore.database.executeQuery(SQL);
        if (!list.isEmpty()) {
            phrasesButton.setVisibility(View.VISIBLE);
            CyPhrases.phrases = list;
        }
    }

    private void loadPriorities() {
        Logger.log("CyActionDetails LoadPriority ");

        String SQL = "SELECT PriorityId, Description AS Priority, AssetsDescription FROM Ref_ActionPriority";

        this.priorityList = GlobalDataStore.database.executeQuery(SQL);
        if (!this.priorityList.isEmpty()) {
            // connected databse return a list
            String[] list = new String[this.priorityList.size()];
            int i = 0;
            for (Object v : this.priorityList) {
                // The shown label column depends on the module, the same way loadStatuses chooses
                // its labels.
                if (this.moduleId == 2)
                    list[i] = ((Row) v).getValue("AssetsDescription");
                else
                    list[i] = ((Row) v).getValue("Priority");

                if (list[i].equalsIgnoreCase("normal")) {
                    this.normalPriorityIndex = i;
                }
                i++;
            }

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.prioritySpinner.setAdapter(adapter);

            this.prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    private void loadStatuses() {
        Logger.log("CyActionDetails LoadStatus ");

        // Ordered by ActionStatusId, so the spinner order and the ids stay the same between runs.
        String SQL = "SELECT ActionStatusId, Description AS Status, AssetsDescription FROM Ref_ActionStatus ORDER BY ActionStatusId";

        this.statusList = GlobalDataStore.database.executeQuery(SQL);
        if (!this.statusList.isEmpty()) {
            // connected databse return a list
            String[] list = new String[this.statusList.size()];
            int i = 0;
            for (Object v : this.statusList) {
                if (this.moduleId == 2)
                    list[i] = ((Row) v).getValue("AssetsDescription");
                else
                    list[i] = ((Row) v).getValue("Status");
                i++;
            }

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.statusSpinner.setAdapter(adapter);
        }
    }

    private void loadTypes() {
        Logger.log("CyActionDetails LoadTypes ");

        // Returns the module's non-void types plus the voided type currently assigned, so an
        // existing action still finds its own type. This reads currentAction.actionTypeGuid, which
        // is why onCreate calls it only after load.
        String SQL = "SELECT ActionTypeGuid, Name, DaysToComplete FROM Ref_ActionType " +
                "WHERE ModuleId = " + this.moduleId + " AND ((Void = 'false' or void is null) " +
                "OR (Void = 'true' AND ActionTypeGuid = " + sqlText(GlobalDataStore.currentAction.actionTypeGuid) + ")) " +
                "ORDER BY Name";

        this.typeList = GlobalDataStore.database.executeQuery(SQL);
        if (!this.typeList.isEmpty()) {
            // connected databse return a list
            String[] list = new String[this.typeList.size()];
            int i = 0;
            for (Object v : this.typeList) {
                list[i] = ((Row) v).getValue("Name");
                i++;
            }

            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, list);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.typeSpinner.setAdapter(adapter);
        }
    }

    /**
     * Marks the record dirty, copies the trimmed text, and maps each spinner position back to its
     * row id before saving. Any exception is caught, including an empty list or a spinner with no
     * selection (position -1 makes get throw); this sets saveFailed, and fields copied before the
     * failure stay changed on currentAction. The due date is not copied here because the date and
     * type listeners write it directly.
     */
    private void saveData() {
        Logger.log("CyActionDetails SaveData ");

        this.saveFailed = false;
        try {
            GlobalDataStore.currentAction.dirty = true;
            GlobalDataStore.currentAction.notes = this.noteInput.getText().toString().trim();
            GlobalDataStore.currentAction.actionTaken = this.summaryInput.getText().toString().trim();
            int i = this.statusSpinner.getSelectedItemPosition();
            Row row = (Row) statusList.get(i);
            GlobalDataStore.currentAction.statusId = row.getValue("ActionStatusId");

            i = this.prioritySpinner.getSelectedItemPosition();
            row = (Row) priorityList.get(i);
            GlobalDataStore.currentAction.priorityId = row.getValue("PriorityId");

            i = this.typeSpinner.getSelectedItemPosition();
            row = (Row) typeList.get(i);
            GlobalDataStore.currentAction.actionTypeGuid = row.getValue("ActionTypeGuid");

            if (this.moduleId == 2) {
                i = this.repairTypeSpinner.getSelectedItemPosition();
                row = (Row) repairTypeList.get(i);
                GlobalDataStore.currentAction.assetRepairTypeGuid = row.getValue("AssetRepairTypeGuid");
            }

            GlobalDataStore.currentAction.whoNotified = this.descriptionInput.getText().toString().trim();

            GlobalDataStore.currentAction.save();
        } catch (Exception e) {
            this.saveFailed = true;
            Log.e("ZalvevelSQM", "CyActionDetails SaveData failed", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyActionDetails onActivityResult "+requestCode+" / "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A child activity may have changed currentActivity2, so it is pointed back at this screen
        // first.
        GlobalDataStore.currentActivity2 = CyActionDetails.this;
        // results from the camera, the image viewer and the phrases activity
        switch (requestCode) {
            case 7:
                if (resultCode == RESULT_OK) {
                    // The resized file path has to match the one given to the camera in the image
                    // button handler; both are built from getSdPath, ZalvevelImages and the shared
                    // photoGuid.
                    try {

                        //create link record for picture
                        GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
                        // photoGuid is the image file name and also the Rec_Id and ImageGuid.
                        // currentLocationGuid holds the location GUID stored in onCreate. If the insert
                        // throws, hasImages and the icon are left unchanged.
                        String SQL = "INSERT INTO LinkImages " +
                                "(PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id," +
                                " Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) " +
                                "VALUES('" + "00000000-0000-0000-0000-000000000000" + "', " +
                                sqlText(GlobalDataStore.currentLocationGuid) + ", '" +
                                "00000000-0000-0000-0000-000000000000" + "', '" +
                                GlobalDataStore.userGuid + "', '" +
                                GlobalDataStore.photoGuid + ".png', '" +
                                GlobalDataStore.photoGuid + ".png', '" +
                                "00000000-0000-0000-0000-000000000000" + "', " +
                                sqlText(GlobalDataStore.currentAction.actionGuid) + ", " +
                                sqlText(GlobalDataStore.assetGuid) + ", 0, '" +
                                GlobalDataStore.photoGuid + "', '3', 1, '" +
                                DateUtils.getNowIso() + "', '" +
                                DateUtils.getNowIso() + "', '" +
                                GlobalDataStore.photoGuid + "')";
                        GlobalDataStore.database.executeNonQuery(SQL);

                        // Setting changed makes the next exit save currentAction with hasImages
                        // set to true.
                        GlobalDataStore.currentAction.hasImages = true;
                        imageButton.setImageResource(R.drawable.cy_camera24);
                        changed = true;
                    } catch (CypDatabase.DatabaseException e) {
                        Log.e("ZalvevelSQM", "CyActionDetails image link insert failed", e);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Image");
                        builder.setMessage("The photo could not be linked to this action");
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                    }
                }
                break;
            case 8:
                // A result of 15 from the image viewer is treated as all images removed, so the
                // icon is cleared.
                if (resultCode == 15) {
                    GlobalDataStore.currentAction.hasImages = false;
                    imageButton.setImageResource(R.drawable.noicon);
                    changed = true;
                }
                break;
            case 77:
                // note phrases
                if (resultCode == 13) {
                    // add note phrase
                    String s = this.noteInput.getText().toString() + data.getStringExtra("Phrase");
                    this.noteInput.setText(s);
                }
                break;
        }
        // This check runs for every request code. A child returning 999 makes this screen save
        // when needed and also finish with 999, which passes the close on to the caller.
        if (resultCode == 999) {

            if (this.changed) this.saveData();
            this.activity.setResult(999);
            this.activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyActionDetails onCreate ");

        setContentView(R.layout.activity_action_details);

        this.activity = this;

        // fields only become focusable in touch mode once they are touched
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setFocusableInTouchMode(true);
                return false;
            }
        };

        // marks the form as changed on any text edit
        final TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // questionText is bound to the view with id role_label and roleLabel to repair_label; the
        // question text is written to the first, and module 2 sets the second to "Repairer".
        this.questionText = (TextView) findViewById(R.id.role_label);
        this.roleLabel = (TextView) findViewById(R.id.repair_label);
        this.phrasesButton = ((Button)findViewById(R.id.actiondetails_phrases_button));
        this.phrasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(CyActionDetails.this.activity, CyPhrases.class);
                CyActionDetails.this.activity.startActivityForResult(intent, 77);
            }
        });

        this.imageButton = ((ImageButton)findViewById(R.id.image_btn));
        // When isConnected2 is true, the button is disabled, so neither the camera nor the image
        // viewer can be opened from here.
        if (GlobalDataStore.isConnected2) this.imageButton.setEnabled(false);

        this.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("CyActionDetails onCreate imgBtnImageClick "+GlobalDataStore.currentAction.hasImages+" / "+CyActionDetails.this.changed);
                // With images, saves if needed and opens the viewer under request 8 with a limit
                // of 3. Without images, it requires a note first and then opens the camera under
                // request 7.
                if (GlobalDataStore.currentAction.hasImages) {
                    // go to image viewer
                    if (changed) saveData();

                    Bundle bundle = new Bundle();
                    bundle.putString("QuestionGuid", "00000000-0000-0000-0000-000000000000");
                    bundle.putString("PackageLocationGuid", "00000000-0000-0000-0000-000000000000");
                    bundle.putString("PackageGuid", GlobalDataStore.packageGuid);
                    bundle.putString("ActionGuid", GlobalDataStore.currentAction.actionGuid);
                    bundle.putString("AssetGuid", GlobalDataStore.assetGuid);
                    bundle.putString("LocationGuid", GlobalDataStore.currentAction.locationGuid);
                    bundle.putInt("ImageLimit", 3);

                    Intent intent = new Intent(activity, CyImageViewer.class);
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, 8);
                } else {
                    // Only the untrimmed length is checked, so a note of spaces passes.
                    if (noteInput.getText().toString().length() > 0) {
                        if (changed) saveData();
                        //add a random GUID to the photoGuid (temp variable) to be used as the image filename
                        GlobalDataStore.photoGuid = UUID.randomUUID().toString();
                        //call native camera
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String cameraFilePath = GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(activity, activity.getApplicationContext()
                                            .getPackageName() + ".provider", new File(cameraFilePath)));
                        } else {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
                        }
                        activity.startActivityForResult(cameraIntent, 7);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Note");
                        builder.setMessage("Enter note");

                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                }
            }
        });

        this.typeSpinner = (Spinner) findViewById(R.id.actiondetails_spin_type);
        this.statusSpinner = (Spinner) findViewById(R.id.actiondetails_spin_status);
        this.prioritySpinner = (Spinner) findViewById(R.id.actiondetails_spin_priority);
        this.repairTypeSpinner = (Spinner) findViewById(R.id.actiondetails_spin_repairtype);
        this.titleText = (TextView) findViewById(R.id.cy_label_repairtype);

        this.noteInput = (EditText) findViewById(R.id.actiondetails_txt_notes);
        this.summaryInput = (EditText) findViewById(R.id.actiondetails_txt_summarytaken);
        this.descriptionInput = (EditText) findViewById(R.id.actiondetails_txt_description);

        this.noteInput.addTextChangedListener(tw);
        this.noteInput.setFocusableInTouchMode(false);
        this.noteInput.setOnTouchListener(touchListener);

        this.descriptionInput.addTextChangedListener(tw);
        this.descriptionInput.setFocusableInTouchMode(false);
        this.descriptionInput.setOnTouchListener(touchListener);

        this.summaryInput.addTextChangedListener(tw);
        this.summaryInput.setFocusableInTouchMode(false);
        this.summaryInput.setOnTouchListener(touchListener);

        this.dueDateInput = (EditText) findViewById(R.id.actiondetails_txt_duedate);
        this.dueDateInput.setFocusableInTouchMode(false);
        this.dueDateInput.setOnTouchListener(touchListener);

        this.dueDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("CyActionDetails onCreate txtDueDate");
                try {
                    Date nowDate = DateUtils.parseDate(DateUtils.getNowIso());
                    // Starts from today, or from the stored due date when it is not empty.
                    // Date.getYear counts from 1900, hence the +1900, and getMonth is zero-based
                    // like the picker.
                    if (GlobalDataStore.currentAction.dueByDate.length() > 0) nowDate = DateUtils.parseDate(GlobalDataStore.currentAction.dueByDate);
                    datePickerDialog.updateDate(nowDate.getYear()+1900, nowDate.getMonth(), nowDate.getDate());
                    datePickerDialog.show();

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // The picker starts at today; each due-date click replaces this date.
        final Calendar c = Calendar.getInstance();

        int cYear = c.get(Calendar.YEAR);
        int cMonth = c.get(Calendar.MONTH);
        int cDay = c.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(this, this.dateSetListener, cYear, cMonth, cDay);

        // Every loader and listener reads and writes this shared object, so it is replaced before
        // any of them run.
        GlobalDataStore.currentAction = new ActionRecord();

        // collect data from previous activity and bundles
        Bundle bundle = this.getIntent().getExtras();
        this.actionGuid = bundle.getString("ActionGuid");

        this.packageLocationGuid = bundle.getString("PackageLocationGuid");

        // action recs need ids or guids
        this.locationGuid = bundle.getString("LocationGuid");
        this.questionGuid = bundle.getString("QuestionGuid");
        this.questionTextValue = bundle.getString("Question");
        // getBoolean returns false when the extra is missing, so the screen then treats the record
        // as an action.
        this.forRepairs = bundle.getBoolean("ThisIsForRepairs");

        try {
            // getInt returns 0 for a missing key, so moduleId stays 0 and the non-module-2 labels
            // are used.
            this.moduleId = bundle.getInt("Module");
            Log.v("ZalvevelSQM", "Action Module - " + String.valueOf(this.moduleId));
        } catch (Exception ignored) {}

        // Statuses and priorities must be loaded before loadData searches them.
        this.loadStatuses();
        this.loadPriorities();

        if (this.moduleId == 2) {
            this.roleLabel.setText("Repairer");
            this.loadRepairTypes();
            this.repairTypeSpinner.setVisibility(View.VISIBLE);
            this.titleText.setVisibility(View.VISIBLE);
        }

        this.repairLabel = (TextView) findViewById(R.id.label_repair);
        this.repairInput = (EditText) findViewById(R.id.input_repair_number);

        if (!this.forRepairs) {
            this.repairLabel.setVisibility(View.GONE);
            this.repairInput.setVisibility(View.GONE);
        }

        this.setTitle("Action Details");

        // In repair mode the QuestionGuid extra is stored as the asset GUID instead of the
        // question GUID.
        if (this.forRepairs) {
            this.setTitle("Repair Details");
            GlobalDataStore.currentAction.assetGuid = this.questionGuid;
        } else {
            GlobalDataStore.currentAction.questionGuid = this.questionGuid;
        }

        GlobalDataStore.currentAction.packageLocationGuid = this.packageLocationGuid;

        GlobalDataStore.currentAction.locationGuid = this.locationGuid;
        // currentLocationGuid carries the location GUID to the image link insert in onActivityResult.
        GlobalDataStore.currentLocationGuid = this.locationGuid;

        // An existing record is loaded by GUID. A new one shows the question text from the extras
        // and its default due date.
        if (this.actionGuid.length() > 0) GlobalDataStore.currentAction.load(this.actionGuid, this.forRepairs);
        else {
            this.questionText.setText(this.questionTextValue);
            try {
                this.dueDateInput.setText(DateUtils.formatDateShort(DateUtils.parseDate(GlobalDataStore.currentAction.dueByDate), false));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // loadTypes needs the loaded type GUID, loadData needs typeList, and loadPhrases needs the
        // question GUID that loadData sets, so this order is required.
        this.loadTypes();
        if (this.actionGuid.length() > 0) this.loadData();
        this.loadPhrases();

        // After the first touch, picking a type sets the due date to today plus that type's
        // DaysToComplete; for example, 14 gives a date two weeks ahead. If the value is not
        // numeric, parseInt throws and the exception is ignored, leaving the date and changed as
        // they were.
        this.typeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (typeSpinnerTouched) {
                    // DO NOTHING
                } else {
                    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                Row row = (Row) typeList.get(position);
                                int days = Integer.parseInt(row.getValue("DaysToComplete"));

                                GlobalDataStore.currentAction.dueByDate = DateUtils.nowPlusDays(days);
                                dueDateInput.setText(DateUtils.formatDateShort(DateUtils.parseDate(GlobalDataStore.currentAction.dueByDate), false));
                                changed = true;
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                typeSpinnerTouched = true;
                return false;
            }
        });

        // After the first touch, any status selection marks the form changed; the repair type and
        // priority spinners below follow the same pattern.
        this.statusSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (statusSpinnerTouched) {
                    // DO NOTHING
                } else {
                    statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            changed = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                statusSpinnerTouched = true;
                return false;
            }
        });

        this.repairTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (repairSpinnerTouched) {
                    // DO NOTHING
                } else {
                    repairTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            changed = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                repairSpinnerTouched = true;
                return false;
            }
        });

        this.prioritySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (prioritySpinnerTouched) {
                    // DO NOTHING
                } else {
                    prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            changed = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                prioritySpinnerTouched = true;
                return false;
            }
        });

        // A new action defaults its due date from the first type's DaysToComplete and preselects
        // the "normal" priority. If typeList is empty, get(0) throws and the date is left as it
        // was.
        if (this.actionGuid.length() == 0) {
            try {
                Row row = (Row) typeList.get(0);
                int days = Integer.parseInt(row.getValue("DaysToComplete"));

                GlobalDataStore.currentAction.dueByDate = DateUtils.nowPlusDays(days);
                dueDateInput.setText(DateUtils.formatDateShort(DateUtils.parseDate(GlobalDataStore.currentAction.dueByDate), false));
            } catch (Exception ignored) {
            }

            this.prioritySpinner.setSelection(normalPriorityIndex);
        }
        // This clears the flag set by the watcher during the setText calls above, so only user
        // edits count.
        changed = false;

        GlobalDataStore.currentActivity2 = CyActionDetails.this;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyActionDetails onKeyDown " + this.changed);

        // The result defaults to 15. It becomes 13 only when there were changes and the save
        // succeeded, and a pendingCount of 999 overrides both with 999. Returning true consumes
        // the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(15);
            if (this.changed) {
                this.saveData();
                // return a flag to the calling activity to indicate that data has been saved
                if (!this.saveFailed) this.setResult(13);
            }
            if (GlobalDataStore.pendingCount == 999) this.activity.setResult(999);
            this.finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
