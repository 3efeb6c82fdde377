/*
 * Provides the screen that adds a new cleaning room to the current package location or edits an
 * existing one, saving it to the CLRooms table. onCreate loads the room-type and floor-type lists
 * into spinners, reads the block and room guids from the intent, and then either generates a new
 * room guid or fills the form from the stored row. Text watchers, spinner listeners and the time
 * picker set a shared changed flag, and pressing back saves through saveRoom when that flag is
 * set. A new room also gets one CLResults row per survey question of its room type, all in one
 * transaction, and an in-memory section in GlobalDataStore.newSection for the caller to pick up.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.list.BaseQuestionTask;
import app.util2.AttendanceState;
import app.util2.CommonUtils;
import app.util2.ControlSection;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

public class CyAddEditRoom extends BaseQuestionTask {

    //region DECLARATIONS
    private TimePickerDialog timePickerDialog;
    /**
     * Block guid from the intent extras, written into both the room row and each result row of a
     * new room.
     */
    private String blockGuid = "";
    private EditText nameEdit;
    private EditText cleanerEdit;
    private EditText areaEdit;
    private TextView hoursView;
    private EditText noteEdit;
    private Spinner roomTypeSpinner;
    private Spinner floorTypeSpinner;
    private Activity activity;
    /**
     * True once the user edits any field, picks a time or chooses a non-blank spinner entry, and
     * false after programmatic loading; back only saves while this is true.
     */
    private Boolean changed = false;
    /**
     * Set before the code changes the spinner's adapter or selection, so the resulting
     * onItemSelected callback does not count as a user edit; the listener clears it after that one
     * callback.
     */
    private Boolean ignoreRoomTypeSelect = false;
    private Boolean ignoreFloorTypeSelect = false;
    /**
     * Empty in the intent means a new room, which is then given a random UUID in onCreate.
     */
    private String roomGuid = "";
    private Boolean isNew = false;
    /**
     * Rows from Ref_FloorType in spinner order; spinner position p maps to element p-1 because
     * position 0 is a blank entry.
     */
    private ArrayList floorTypes;
    /**
     * Room-type rows in spinner order, offset by one like floorTypes.
     */
    private ArrayList roomTypes;
    /**
     * ISO timestamp of today carrying the chosen hour and minute, or empty when no time has been
     * set.
     */
    private String hoursToClean = "";
    private Boolean insertFlag = false;
    /**
     * Set by saveRoom on a database error and read straight afterwards by onKeyDown.
     */
    private Boolean saveFailed = false;
    /**
     * Keeps only the hour and minute the user picked, stored on today's date as an ISO string.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Logger.log("CyAddEditRoom mTimeStartSetListener ");
            try {
                Date date = DateUtils.parseDate(DateUtils.getNowIso());
                date.setHours(hourOfDay);
                date.setMinutes(minute);
                hoursToClean = DateUtils.formatIso(date);
                // The label is not zero-padded, so 9 hours and 5 minutes shows as "9:5".
                hoursView.setText(hourOfDay+":"+minute);
                changed = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };
    //endregion

    //region onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity registers itself again as the current activity when it returns to the
        // foreground.
        GlobalDataStore.currentActivity2 = this;
        // A child screen returning 999 makes this screen pass 999 on to its own caller and close,
        // so that result unwinds the whole stack.
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }
    //endregion

    //region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.log("CyAddEditRoom onCreate ");

        //---Specify content---

        setContentView(R.layout.activity_add_edit_room);

        //---Initialize---

        activity = this;

        roomTypeSpinner = (Spinner) this.findViewById(R.id.spCLRooms);
        floorTypeSpinner = (Spinner) this.findViewById(R.id.spCLFloors);

        // One shared watcher; any keystroke in the name, cleaner, area or note field marks the
        // form as changed.
        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }
        };

        //---Load types---

        loadTypes();

        //---Add text change listeners---

        nameEdit = (EditText) this.findViewById(R.id.txtCLName);
        nameEdit.addTextChangedListener(watcher);

        cleanerEdit = (EditText) this.findViewById(R.id.txtCLCleaner);
        cleanerEdit.addTextChangedListener(watcher);

        areaEdit = (EditText) this.findViewById(R.id.txtCLArea);
        areaEdit.addTextChangedListener(watcher);

        hoursView = (TextView) this.findViewById(R.id.txtCLHours);

        // Created once with a 24-hour clock and 00:00; each click moves it to the stored time
        // before showing it.
        timePickerDialog = new TimePickerDialog(activity, timeSetListener, 0, 0, true);

        hoursView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("CyAddEditRoom onCreate txtCLHours "+GlobalDataStore.activityReady);
                // While GlobalDataStore.activityReady is true the hours label ignores clicks,
                // matching loadRoom, which disables the other fields in that state.
                if (GlobalDataStore.activityReady)
                    return;
                else {
                    try {
                        // With no time stored yet, the picker starts at 00:00; hoursToClean then
                        // holds a midnight timestamp even if the user cancels the dialog.
                        if (hoursToClean.length() == 0) {
                            try {
                                Date date = DateUtils.parseDate(DateUtils.getNowIso());
                                date.setHours(0);
                                date.setMinutes(0);
                                hoursToClean = DateUtils.formatIso(date);
                            } catch (ParseException e) {
                            }
                        }
                        Date date = DateUtils.parseDate(hoursToClean);
                        timePickerDialog.updateTime(date.getHours(), date.getMinutes());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    timePickerDialog.show();
                }
            }
        });

        // Hides the soft keyboard before the spinner opens; returning false lets the spinner go on
        // handling the touch.
        roomTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.log("CyAddEditRoom onCreate spRoomTypes ");
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                return false;
            }
        });

        floorTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.log("CyAddEditRoom onCreate spFloorTypes ");
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                return false;
            }
        });

        noteEdit = (EditText) this.findViewById(R.id.txtCLNote);
        noteEdit.addTextChangedListener(watcher);

        //---Get parameters---

        Bundle b = getIntent().getExtras();
        // Reads all three extras without a null check on the bundle, so callers must always pass
        // them.
        blockGuid = b.getString("BlockGuid");
        roomGuid = b.getString("RoomGuid");
        insertFlag = b.getBoolean("Insert");

        //---Create new record---

        areaEdit.setText("0");

        // An empty RoomGuid extra means a new room: a fresh guid is generated and the room type
        // can be chosen.
        if (roomGuid.length() == 0) {
            isNew = true;
            roomGuid = UUID.randomUUID().toString();
            roomTypeSpinner.setEnabled(true);
        } else {

            // Called only after every view has been found, since it writes into all the fields,
            // including hoursView.
            loadRoom();
        }

        // Reset here because setText("0") on the area field and the field loading in loadRoom fire
        // the text watcher and would otherwise make an unedited form look changed.
        changed = false;
        GlobalDataStore.currentActivity2 = this;

    }
    //endregion

    //region loadRoom
    private void loadRoom()  {

        String sql;
        Row row;
        Date date;
        String groupGuid;
        int index ;
        int n ;
        // Both flags are raised so the setSelection calls below do not mark the form as changed.
        ignoreRoomTypeSelect = true;
        ignoreFloorTypeSelect = true;

        // The room is looked up by its guid within the current package location only.
        sql = "SELECT RoomName, RoomType, FloorTypeGuid, Note, Area, HoursToClean, Cleaner " +
                "FROM CLRooms WHERE RoomGuid = '"+sqlText(roomGuid)+"'" +
                " AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid+"'";

        ArrayList rows = GlobalDataStore.database.executeQuery(sql);

        Logger.log("CyAddEditRoom LoadRoom "+rows.isEmpty());

        // With no matching row the fields keep their defaults, but the enable states below are
        // still applied.
        if (!rows.isEmpty()) {
            row = (Row) rows.get(0);
            index = 0;
            n = 0;
            // Finds the room type by its ShortDescription, ignoring case; n ends equal to the list
            // size when nothing matches, leaving the blank entry selected.
            for (Object roomTypeRow : roomTypes) {
                if (((Row) roomTypeRow).getValue("ShortDescription").equalsIgnoreCase(row.getValue("RoomType"))) {
                    break;
                } else {
                    n++;
                }
            }
            if (n < roomTypes.size()) {
                // Adds one for the blank first entry; a match at list index 1 ("Office" after
                // "Kitchen") selects spinner position 2.
                roomTypeSpinner.setSelection(n+1);
            }
            // An existing room's type can never change, because the rows of survey results were
            // built from it when the room was created.
            roomTypeSpinner.setEnabled(false);
            nameEdit.setText(row.getValue("RoomName"));
            cleanerEdit.setText(row.getValue("Cleaner"));
            areaEdit.setText(row.getValue("Area"));
            hoursToClean = row.getValue("HoursToClean");
            // A null column is stored as empty so later length checks and the picker default work.
            if (hoursToClean == null) hoursToClean = "";
            if (hoursToClean.length() > 0) {
                try {
                    date = DateUtils.parseDate(hoursToClean);
                    // A value that cannot be parsed leaves the label blank and is silently
                    // ignored.
                    hoursView.setText(date.getHours()+":"+date.getMinutes());
                } catch (Exception e) {}
            }
            noteEdit.setText(row.getValue("Note"));
            groupGuid = row.getValue("FloorTypeGuid");
            if (groupGuid != null && groupGuid.length() > 0) {
                // Same lookup as for room types, matched on FloorTypeGuid, with index ending at
                // the list size when nothing matches.
                for (Object floorTypeRow : floorTypes) {
                    if (((Row) floorTypeRow).getValue("FloorTypeGuid").equalsIgnoreCase(row.getValue("FloorTypeGuid"))) {
                        break;
                    } else {
                        index++;
                    }
                }
                if (index < floorTypes.size()) {
                    floorTypeSpinner.setSelection((index+1));
                }
            }
        }

        // When activityReady is true every field except the already disabled room type becomes
        // read-only.
        nameEdit.setEnabled(!(GlobalDataStore.activityReady));
        nameEdit.setFocusableInTouchMode(!(GlobalDataStore.activityReady));
        cleanerEdit.setEnabled(!(GlobalDataStore.activityReady));
        cleanerEdit.setFocusableInTouchMode(!(GlobalDataStore.activityReady));
        areaEdit.setEnabled(!(GlobalDataStore.activityReady));
        areaEdit.setFocusableInTouchMode(!(GlobalDataStore.activityReady));
        hoursView.setEnabled(!(GlobalDataStore.activityReady));
        hoursView.setFocusableInTouchMode(!(GlobalDataStore.activityReady));
        noteEdit.setEnabled(!(GlobalDataStore.activityReady));
        noteEdit.setFocusableInTouchMode(!(GlobalDataStore.activityReady));
        floorTypeSpinner.setEnabled(!(GlobalDataStore.activityReady));

    }
    //endregion

    //region loadTypes
    private void loadTypes() {

        String sql;
        String[] source;
        int n;

        Logger.log("CyAddEditRoom LoadTypes ");

        // Raised because setting an adapter fires onItemSelected for position 0, which must not
        // count as an edit.
        ignoreRoomTypeSelect = true;
        ignoreFloorTypeSelect = true;

        // Room types are the question groups linked to the current location type and belonging to
        // questionnaires in the current package, sorted by name.
        sql = "SELECT SiteTypeQGroups.QuestionGroupGuid AS RoomTypeGuid, " +
                "SurveyQuestionGroups.ShortDescription " +
                "FROM " +
                "SiteTypeQGroups INNER JOIN SurveyQuestionGroups " +
                "ON SiteTypeQGroups.QuestionGroupGuid = SurveyQuestionGroups.GroupGuid " +
                "INNER JOIN Questionnaires " +
                "ON SiteTypeQGroups.QuestionnaireGuid = Questionnaires.QuestionnaireGuid " +
                "INNER JOIN Lnk_PackageQuestionnaires " +
                "ON SiteTypeQGroups.QuestionnaireGuid = Lnk_PackageQuestionnaires.QuestionnaireGuid " +
                "WHERE ( (LocationTypeGuid = '"+ GlobalDataStore.locationTypeGuid + "') " +
                "AND (Lnk_PackageQuestionnaires.PackageGuid = '" + GlobalDataStore.packageGuid + "')) " +
                "ORDER BY SurveyQuestionGroups.ShortDescription";

        roomTypes = GlobalDataStore.database.executeQuery(sql);
        Logger.log("CyAddEditRoom LoadTypes "+roomTypes.isEmpty());

        // With no room types the spinner gets no adapter, so its count stays 0 and onKeyDown lets
        // the user leave without saving.
        if (!roomTypes.isEmpty()) {
            n = roomTypes.size();
            // One slot more than the rows, since index 0 holds the blank "nothing chosen" entry.
            source = new String[n+1];
            source[0] = "";
            n = 1;
            for (Object roomTypeRow : roomTypes) {
                source[n] = ((Row) roomTypeRow).getValue("ShortDescription");
                n++;
            }
            ArrayAdapter<String> list = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, source);
            list.setDropDownViewResource(R.layout.spinner_dropdown_item);
            roomTypeSpinner.setAdapter(list);
            roomTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!ignoreRoomTypeSelect) {
                        // Choosing the blank entry does not count as a change, unlike the
                        // floor-type spinner, where any user selection does.
                        if (position != 0) {
                            changed = true;
                        }
                    }
                    // Cleared on every callback, so only the first callback after a programmatic
                    // change is skipped.
                    ignoreRoomTypeSelect = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        sql = "SELECT FloorTypeGuid, Description FROM Ref_FloorType ORDER BY Description";

        // Floor types are not filtered, and only their descriptions are shown.
        floorTypes = GlobalDataStore.database.executeQuery(sql);

        if (!floorTypes.isEmpty()) {
            n = floorTypes.size();
            source = new String[n+1];
            source[0] = "";
            n = 1;
            for (Object floorTypeRow : floorTypes) {
                source[n] = ((Row) floorTypeRow).getValue("Description");
                n++;
            }
            ArrayAdapter<String> list = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, source);
            list.setDropDownViewResource(R.layout.spinner_dropdown_item);
            floorTypeSpinner.setAdapter(list);
            floorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!ignoreFloorTypeSelect) {
                        // Here even the blank entry counts as a change, since clearing the floor
                        // type is a real edit saved as a null FloorTypeGuid.
                        changed = true;
                    }
                    ignoreFloorTypeSelect = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

    }
    //endregion

    //region onKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        Logger.log("CyAddEditRoom onKeyDown "+changed);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A pendingCount of 999 closes the screen at once with result 999 and without saving.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
                this.finish();
            } else {
                if (changed) {
                    // A room is only saved once a room type other than the blank entry is chosen.
                    if (roomTypeSpinner.getSelectedItemPosition() > 0) {
                        saveRoom();
                        // On failure the screen stays open, and the error dialog is shown instead
                        // of finishing.
                        if (saveFailed) {
                            // The next back press leaves without saving unless the user edits again.
                            saveFailed = false;
                            changed = false;
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(activity);
                            failDialog.setTitle(R.string.there_was_an_error_caption);
                            failDialog.setMessage(R.string.there_was_an_error);
                            failDialog.setPositiveButton(R.string.okay, null);
                            failDialog.show();
                            return true;
                        }
                        // Result codes tell the caller what happened: 20 for a new room, 22 for a
                        // new room when the Insert extra was true, 21 for an edited room.
                        if (isNew) {
                            this.setResult(20);
                            if (insertFlag) {
                                this.setResult(22);
                            }
                        } else {
                            this.setResult(21);
                        }
                        this.finish();
                    } else if (roomTypeSpinner.getCount() > 0) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(R.string.there_was_an_error_caption);
                        alertDialog.setMessage(R.string.there_was_an_error);
                        alertDialog.setPositiveButton(R.string.okay,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                });
                        alertDialog.show();
                    } else {
                        // With no room types to choose, the changes are dropped and the screen
                        // closes.
                        this.finish();
                    }
                } else {
                    this.finish();
                }
            }
            // Back is always consumed here, so the default back handling never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
    //endregion

    //region saveRoom
    private void saveRoom() {

        int n;
        String sql;
        String groupGuid;
        String header;
        String questionGuid;
        Row room;
        String statusGuid;
        String currentUuid;
        AttendanceState state;

        Logger.log("CyAddEditRoom SaveGroup "+isNew);

        // Text fields are trimmed, and an empty area is stored as "0".
        String name = nameEdit.getText().toString().trim();
        String cleaner = cleanerEdit.getText().toString().trim();
        String area = areaEdit.getText().toString().trim();
        if (area.length() == 0)
            area = "0";
        String hours = hoursToClean;
        String note = noteEdit.getText().toString().trim();

        String floorType;
        // floorType is already an SQL literal: the bare word null for the blank entry, otherwise
        // the quoted, escaped guid of row position-1.
        if (floorTypeSpinner.getSelectedItemPosition() == 0) {
            floorType = "null";
        } else {
            try {
                floorType = "'"+ sqlText(((Row) floorTypes.get(floorTypeSpinner.getSelectedItemPosition()-1)).getValue("FloorTypeGuid")) + "'";
            } catch (Exception e) {
                floorType = "null";
            }
        }

        if (isNew) {

            // onKeyDown only calls this with a position above 0, so n is a valid index into
            // roomTypes.
            n = roomTypeSpinner.getSelectedItemPosition() - 1;
            room = (Row) roomTypes.get(n);
            groupGuid = room.getValue("RoomTypeGuid");

            // Despite its name, statusGuid holds the room type's ShortDescription and is written
            // to the RoomType column.
            statusGuid = room.getValue("ShortDescription");

            // An empty name defaults to the room type's description, in both the insert and the
            // update branch.
            if (name.length() == 0)
                name = room.getValue("ShortDescription");

            // The new section is published through GlobalDataStore with marker 3 and the room
            // guid, and its entries are filled per question below.
            GlobalDataStore.newSection = null;
            ControlSection control = new ControlSection();
            GlobalDataStore.newSection = control;
            GlobalDataStore.newSection.guid = roomGuid;
            GlobalDataStore.newSection.name = name;
            GlobalDataStore.newSection.name = name;
            GlobalDataStore.newSection.marker = 3;

            ArrayList questions;

            try {

                GlobalDataStore.database.database.beginTransaction();
                // The incremented flatPosition becomes the new room's ZOrder.
                GlobalDataStore.monitorTab.flatPosition++;
                // Values map by position. ZOrder gets the just-incremented recId, RoomType gets
                // the room type's ShortDescription, Rec_Id gets the room guid, and Rec_Status is
                // '3'. This insert runs inside the transaction, so a later failure rolls it back.
                sql = "INSERT INTO CLRooms " +
                        "(PackageLocationGuid, LocationGuid, RoomGuid, GroupGuid, BlockGuid, " +
                        "RoomName, FloorTypeGuid, Note, Area, HoursToClean, Cleaner, ZOrder, RoomType, Rec_Id, " +
                        "Rec_Status, ModifiedOn) " +
                        "VALUES('"+GlobalDataStore.currentRecordGuid+"', " +
                        "'"+GlobalDataStore.currentLocationGuid+"', " +
                        "'"+sqlText(roomGuid)+"', " +
                        "'"+sqlText(groupGuid)+"', " +
                        "'"+sqlText(blockGuid)+"', " +
                        "'"+ CommonUtils.escapeSql(name)+"', " +
                        floorType+", " +
                        "'"+CommonUtils.escapeSql(note)+"', " +
                        "'"+CommonUtils.escapeSql(area)+"', " +
                        "'"+sqlText(hours)+"', " +
                        "'"+CommonUtils.escapeSql(cleaner)+"', " +
                        "'"+GlobalDataStore.monitorTab.flatPosition+"' , " +
                        "'"+sqlText(statusGuid)+"', " +
                        "'"+sqlText(roomGuid)+"', " +
                        "'3', " +
                        "'"+DateUtils.getNowIso()+"')";
                GlobalDataStore.database.executeNonQuery(sql);

                // Loads every question of the chosen room type in its ZOrder; types 50 and 51
                // below act as group markers.
                sql = "SELECT SurveyQuestions.SpareString1 AS Criticality, " +
                        "SurveyQuestions.QuestionTypeId, " +
                        "SurveyQuestions.LongQuestion AS ShortQuestion, " +
                        "SurveyQuestions.LongQuestion, " +
                        "SurveyQuestions.SpareString1 AS Criticality, " +
                        "SurveyQuestions.QuestionTypeId, " +
                        "SurveyQuestions.ZOrder AS QZOrder, " +
                        "SurveyQuestions.Note AS Criteria, " +
                        "SurveyQuestions.Weighting, " +
                        "SurveyQuestions.SpareInt2 AS Weighting2, " +
                        "SurveyQuestions.AtRiskLow, " +
                        "SurveyQuestions.YesPhrase, " +
                        "SurveyQuestions.MinVal, " +
                        "SurveyQuestions.MaxVal, " +
                        "SurveyQuestions.Attributes, " +
                        "SurveyQuestions.NoPhrases, " +
                        "SurveyQuestions.NAPhrases, " +
                        "SurveyQuestions.SpareInt1 AS TimerCount, " +
                        "SurveyQuestions.SurveyQuestionGuid " +
                        "FROM SurveyQuestions " +
                        "WHERE SurveyQuestions.GroupGuid = '"+sqlText(groupGuid)+"' " +
                        "ORDER BY SurveyQuestions.ZOrder";
                questions = GlobalDataStore.database.executeQuery(sql);

                header = "";
                questionGuid = "";

                // A DatabaseException from the room insert or the question query ends the
                // transaction unsuccessfully, so the room row is rolled back.

            } catch (CypDatabase.DatabaseException e) {
                GlobalDataStore.database.database.endTransaction();
                saveFailed = true;
                return;
            }

            // The transaction is only ended once it has been started
            try {

                // Each question gets one result row and one AttendanceState, and both share a
                // fresh UUID.
                for (Object object : questions) {
                    Row row = (Row)object;
                    groupGuid = UUID.randomUUID().toString();
                    state = new AttendanceState();
                    // QuestionTypeId must parse as an int, since the parse sits outside the catch
                    // for database errors.
                    n = Integer.parseInt(row.getValue("QuestionTypeId"));
                    // Type 50 starts a new heading and clears the sub-heading, and type 51 sets
                    // the sub-heading; every other row inherits the latest pair. For types 50(A),
                    // 51(B), 1(C), row C gets value A and width B.
                    switch (n) {
                        case 50:
                            header = row.getValue("SurveyQuestionGuid");
                            questionGuid = "";
                            break;
                        case 51:
                            questionGuid = row.getValue("SurveyQuestionGuid");
                            break;
                    }
                    state.value = header;
                    state.width = questionGuid;
                    state.guid = groupGuid;

                    state.category = row.getValue("ShortQuestion");
                    state.detail = row.getValue("LongQuestion");
                    state.index = n;
                    state.note = row.getValue("Attributes");
                    // A null Weighting or Criticality, as a heading row has, counts as 0, as when
                    // the inspection screen loads the questions.
                    state.minimum = Integer.parseInt(row.getValue("Weighting") == null ? "0" : row.getValue("Weighting"));
                    state.offset = Integer.parseInt(row.getValue("Criticality") == null ? "0" : row.getValue("Criticality"));
                    state.text = row.getValue("Criteria");
                    state.groupName = "";
                    state.count = -1;
                    state.title = groupGuid;
                    state.total = 3;
                    state.header = "";
                    state.isActive = false;
                    state.isLocked = false;
                    // MaxVal and MinVal are optional; isDirty is set only when one of them parses
                    // as a number, and otherwise ratio and scale keep their defaults.
                    try {
                        state.ratio = Double.parseDouble(row.getValue("MaxVal"));
                        state.isDirty = true;
                    } catch (Exception e) {
                    }
                    try {
                        state.scale = Double.parseDouble(row.getValue("MinVal"));
                        state.isDirty = true;
                    } catch (Exception e) {
                    }
                    state.mode = 1;
                    // A missing or non-numeric TimerCount leaves status at its default.
                    try {
                        state.status = Integer.parseInt(row.getValue("TimerCount"));
                    } catch (Exception e) {
                    }
                    String yesPhrase = row.getValue("YesPhrase");
                    if (yesPhrase != null) {
                        state.spareGuid = yesPhrase;
                    }
                    state.isSelected = false;

                    currentUuid = groupGuid;
                    // Rec_Id and CLResultGuid both take the state's guid, and ZOrder copies the
                    // question's order, with no image, not failed and status '3'.
                    sql = "INSERT INTO CLResults (Rec_Id, CLResultGuid, PackageGuid, " +
                            "PackageLocationGuid, BlockGuid, RoomGuid, LocationGuid, UserGuid, " +
                            "ZOrder, ImagePresent, AtRiskFailed, Rec_Status, ModifiedOn, SurveyQuestionGuid) " +
                            "VALUES('"+currentUuid+"', " +
                            "'"+currentUuid+"', " +
                            "'"+GlobalDataStore.packageGuid+"', " +
                            "'"+GlobalDataStore.currentRecordGuid+"', " +
                            "'"+sqlText(blockGuid)+"', " +
                            "'"+sqlText(roomGuid)+"', " +
                            "'"+GlobalDataStore.currentLocationGuid+"', " +
                            "'"+GlobalDataStore.userGuid+"', " +
                            "'"+sqlText(row.getValue("QZOrder"))+"', " +
                            "'0', '0', '3', " +
                            "'"+DateUtils.getNowIso()+"', " +
                            "'"+sqlText(row.getValue("SurveyQuestionGuid"))+"' " +
                            ")";
                    // Null values concatenated into the statement appear as the text null;
                    // removing every occurrence of that text turns them into empty quoted strings.
                    sql = sql.replace("null", "");
                    GlobalDataStore.database.executeNonQuery(sql);

                    GlobalDataStore.newSection.entries.add(state);

                }

                // Marking the transaction successful only after the last result row means the room
                // and all its results commit together or not at all.
                GlobalDataStore.database.database.setTransactionSuccessful();

            } catch (CypDatabase.DatabaseException e) {
                saveFailed = true;
                // On failure the partly built section is discarded so the caller sees no new room.
                GlobalDataStore.newSection = null;
            } finally {
                // Runs whether the loop succeeds or fails, ending the transaction opened before
                // the insert.
                GlobalDataStore.database.database.endTransaction();
            }

        } else {

            try {

                // For an existing room the type is fixed, and its row is used only to supply a
                // default name.
                n = roomTypeSpinner.getSelectedItemPosition() - 1;
                room = (Row) roomTypes.get(n);

                if (name.length() == 0)
                    name = room.getValue("ShortDescription");

                // The in-memory selectedControl is renamed only after the UPDATE succeeds.

                sql = "UPDATE CLRooms SET " +
                        "RoomName = '"+CommonUtils.escapeSql(name)+"', " +
                        "FloorTypeGuid = "+floorType+", " +
                        "Note = '"+CommonUtils.escapeSql(note)+"', " +
                        "Area = '"+CommonUtils.escapeSql(area)+"', " +
                        "HoursToClean = '"+sqlText(hours)+"', " +
                        "Cleaner = '"+CommonUtils.escapeSql(cleaner)+"', " +
                        "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                        "WHERE RoomGuid = '"+sqlText(roomGuid)+"' " +
                        "AND PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid+"' ";
                GlobalDataStore.database.executeNonQuery(sql);
                GlobalDataStore.selectedSection.name = name;
                // The marker of the in-memory selected section is passed through
                // CommonUtils.normalizeType after each successful edit.
                GlobalDataStore.selectedSection.marker = CommonUtils.normalizeType(GlobalDataStore.selectedSection.marker);

            } catch (CypDatabase.DatabaseException e) {
                saveFailed = true;
            }

        }

    }
    //endregion

    //region sqlText
    private static String sqlText(String value) {
        // A null value stays null, so when concatenated into SQL it becomes the text null rather
        // than an escaped string.
        return value == null ? null : CommonUtils.escapeSql(value);
    }
    //endregion

}
