/*
 * Shows the entries of the selected section one at a time and lets the user answer each one with
 * an input widget chosen by the entry's index value. The answer is written back into that entry
 * object. loadQuestion reads the entry at GlobalDataStore.currentIndex and sets up the widgets;
 * saveQuestion reads the widgets back into groupName (plus header or formatName for some types)
 * and marks the section and monitor as changed. The arrows, the back key and the menu all call
 * saveQuestion first, and the arrows load another entry only when that save succeeds. Menu items
 * open an action list, a note dialog, a camera or an image viewer, and onActivityResult writes
 * image rows to the database and updates the indicator views. GlobalDataStore.activityReady puts
 * the screen in read-only mode: widgets are disabled, and saveQuestion and the result handlers
 * return before changing data.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import app.list.BaseQuestionTask;
import app.list.ListAnswerArrayAdapter;
import app.util2.AttendanceState;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;

/**
 * One screen instance edits many entries in turn. loadQuestion and saveQuestion both work on the
 * entry at GlobalDataStore.currentIndex, and the navigation handlers change that index only
 * between a successful save and the next load.
 */
public class CyDetailedQuestion extends BaseQuestionTask {
    // class-level objects to manage updates
    private ArrayList<String> answerItems = null;
    /**
     * Stored values for the option case (index 3), kept position by position in step with
     * answerItems. saveQuestion copies the value at the chosen position into groupName.
     */
    private ArrayList<String> answerValues = null;
    /**
     * Adapter created by the latest list load. saveQuestion reads its selectedPosition, items and
     * topCount, so it must belong to the entry currently shown.
     */
    private ListAnswerArrayAdapter answerAdapter = null;

    // class-level objects to manage view
    private Activity activity;
    /**
     * Entry currently on screen, taken from the section in loadQuestion. saveQuestion, the note
     * dialog and onActivityResult change its fields in place.
     */
    private AttendanceState question;

    private TextView descriptionView;
    /**
     * Shows the entry's minimum field after the 'Weighting: ' prefix.
     */
    private TextView weightingView;

    /**
     * Indicators that mirror entry flags: images follows isActive, notes follows a non-empty
     * header, and actions follows isSelected. onActivityResult and the note dialog update them
     * together with those flags.
     */
    private View imagesIndicator;
    private View notesIndicator;
    private View actionsIndicator;

    private ImageButton prevButton;
    private Button criteriaButton;
    private ImageButton nextButton;
    private EditText answerEdit;
    private ListView answerList;
    private DatePicker datePicker;
    /**
     * Set by the date picker listener and cleared at the end of the date load. saveQuestion uses
     * it to tell whether the user moved the picker since the entry was shown.
     */
    private boolean dateChanged = false;
    private ScrollView timerScrollView;

    /**
     * Timer rows in display order, rebuilt by showTimer. saveQuestion joins their texts in this
     * order, and showTimer restores them from the stored answer in the same order.
     */
    private ArrayList<TimerRow> timerRows;
    /**
     * Summary chronometer. On each tick its text is replaced by the mean of the row timers.
     */
    private Chronometer totalTimer;
    /**
     * Last dialog created, either the criteria dialog or the note dialog. The note dialog's
     * listeners close and configure whatever this field holds when they run.
     */
    private Dialog dialog;
    private AlertDialog.Builder phrasesBuilder;

    /**
     * Hides every answer widget, loads the entry at currentIndex, and shows its indicators and
     * arrows. It then shows one widget chosen by the entry's index value: text for 1 and 9,
     * numeric text for 2, an option list for 3, a phrase list for 4 and 51, a date for 5, a score
     * list for 7 and timers for 12. Any other value, or a 3 or 7 entry without its data, leaves
     * only the description and buttons. Each list branch pre-selects the row that matches the
     * stored groupName.
     */
    private void loadQuestion() {
        Logger.log("CyDetailedQuestion LoadQuestion ");

        this.imagesIndicator.setVisibility(View.GONE);
        this.notesIndicator.setVisibility(View.GONE);
        this.actionsIndicator.setVisibility(View.GONE);
        this.criteriaButton.setVisibility(View.GONE);
        this.answerEdit.setVisibility(View.GONE);
        // Input type and layout are reset on every load because the numeric case changes them.
        // Otherwise a later text question would keep the numeric single-line setup.
        this.answerEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.answerEdit.setLayoutParams(fillParams);

        this.answerList.setVisibility(View.GONE);
        this.datePicker.setVisibility(View.GONE);
        this.timerScrollView.setVisibility(View.GONE);

        // The cast assumes every entry in the section is an AttendanceState, and currentIndex must
        // be inside the list.
        this.question = (AttendanceState)GlobalDataStore.selectedSection.entries.get(GlobalDataStore.currentIndex);
        // selectedQuestionGuid carries the current question's guid. The image and result SQL in
        // onActivityResult use it as QuestionGuid.
        GlobalDataStore.selectedQuestionGuid = this.question.guid;
        String title = this.question.detail;
        this.descriptionView.setText(title);
        this.weightingView.setText("Weighting: " + this.question.minimum);

        if (this.question.isSelected) {
            this.actionsIndicator.setVisibility(View.VISIBLE);
        }

        if (this.question.isActive) {
            this.imagesIndicator.setVisibility(View.VISIBLE);
        }

        if (this.question.header.length() > 0) {
            this.notesIndicator.setVisibility(View.VISIBLE);
        }

        String criteria = this.question.text;
        if ((criteria != null) && (criteria.length() > 0)) {
            this.criteriaButton.setVisibility(View.VISIBLE);
        }

        // Both arrows are shown first and then hidden at the ends. With five entries, index 0
        // hides the previous arrow and index 4 hides the next one; a single entry hides both.
        this.prevButton.setVisibility(View.VISIBLE);
        this.nextButton.setVisibility(View.VISIBLE);

        if (GlobalDataStore.currentIndex == 0) {
            this.prevButton.setVisibility(View.GONE);
        }

        if (GlobalDataStore.selectedSection.entries.size() - 1 == GlobalDataStore.currentIndex) {
            this.nextButton.setVisibility(View.GONE);
        }

        AttendanceState current = this.question;

        // The index field picks the answer widget. saveQuestion switches on the same values, so a
        // case added here needs a matching case there.
        int i = current.index;

        boolean found;
        ArrayList phrases;
        String tempStr;
        ListAnswerArrayAdapter adapter;
        switch (i) {
            case 1:
            case 2:
                this.answerEdit.setVisibility(View.VISIBLE);
                // groupName holds the stored answer text for every answer type.
                this.answerEdit.setText(this.question.groupName);

                // Index 2 turns the same field into a single-line decimal input, which
                // saveQuestion range-checks.
                if (i == 2) {
                    this.answerEdit.setSingleLine(true);

                    // Full width and wrap-content height for the single-line numeric field.
                    LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    this.answerEdit.setLayoutParams(wrapParams);

                    this.answerEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }

                // Input type TYPE_NULL stops the keyboard from editing in read-only mode. saveQuestion
                // also returns before reading the field then.
                if (GlobalDataStore.activityReady) {
                    this.answerEdit.setInputType(InputType.TYPE_NULL);
                }
                // Handled cases return here. A break is used only when the entry lacks the data
                // its widget needs, leaving no answer widget shown.
                return;

            case 3:
                // Without an option string there is nothing to list, so no widget is shown and
                // saveQuestion skips this entry as well.
                if (this.question.note == null) {
                    break;
                }

                this.answerList.setVisibility(View.VISIBLE);
                if (this.answerItems == null) {
                    this.answerItems = new ArrayList();
                } else {
                    this.answerItems.clear();
                }

                if (this.answerValues == null) {
                    this.answerValues = new ArrayList();
                } else {
                    this.answerValues.clear();
                }

                // each option is either "value" or "label*value"
                String[] options = this.question.note.split(";");
                int numberOfItems = options.length;

                for (int j = 0; j < numberOfItems; j++) {
                    String option = options[j];
                    // Options without '*' use the same text as label and value. For "Good*2" the
                    // label is "Good" and the value "2"; for "a*b*c" only "a" and "b" are kept.
                    if (option.indexOf('*') < 0) {
                        this.answerItems.add(option);
                        this.answerValues.add(option);
                    } else {
                        // Each option already came from a split on ';', so it contains no ';'.
                        // Swapping '*' for ';' lets the label and value be split apart. The -1
                        // limit keeps a trailing empty part, so "None*" gives the value "" instead
                        // of failing at index 1.
                        tempStr = option.replace("*", ";");
                        this.answerItems.add(tempStr.split(";")[0]);
                        this.answerValues.add(tempStr.split(";", -1)[1]);
                    }
                }

                // A final "blank" row with value "" lets the user clear the answer; saveQuestion
                // treats the last position as clearing.
                this.answerItems.add("blank");
                this.answerValues.add("");

                int selectedIndex = -1;

                if (this.question.groupName.length() > 0) {
                    try {
                        // Matching is on stored values, not labels. A stored value not among them
                        // leaves -1 (nothing selected), and a duplicate value selects its first
                        // row.
                        selectedIndex = this.answerValues.indexOf(this.question.groupName);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }

                adapter = this.answerAdapter = new ListAnswerArrayAdapter(this, this.answerItems, Boolean.FALSE, selectedIndex, 0);
                this.answerList.setAdapter(adapter);
                return;

            case 4:
            case 51:
                // The list built below has, in order: a top part, an empty separator, the
                // getPhrases500 phrases, "n/a" and "blank". With multipleYesPhrases the top part
                // is an empty row followed by the getPhrases540 phrases; otherwise it is the
                // single spareGuid row. With two yes phrases and phrases A and B the rows are "",
                // y1, y2, "", A, B, n/a, blank.
                this.answerList.setVisibility(View.VISIBLE);
                if (this.answerItems == null) {
                    this.answerItems = new ArrayList();
                } else {
                    this.answerItems.clear();
                }

                ArrayList yesPhrases = this.question.getPhrases540();
                if (GlobalDataStore.multipleYesPhrases) {
                    this.answerItems.add("");

                    if (yesPhrases.size() > 0) {
                        phrases = yesPhrases;
                        numberOfItems = phrases.size();
                        for (int k = 0; k < numberOfItems; k++)
                            this.answerItems.add((String) phrases.get(k));
                    }
                } else {
                    // In single mode the yes phrases are cleared. Their count is then zero in the
                    // position arithmetic below and in the top count given to the adapter.
                    yesPhrases.clear();
                    this.answerItems.add(this.question.spareGuid);
                }

                this.answerItems.add("");

                phrases = this.question.getPhrases500();
                if (phrases.size() > 0) {
                    numberOfItems = phrases.size();
                    for (int k = 0; k < numberOfItems; k++) {
                        this.answerItems.add((String) phrases.get(k));
                    }
                }

                this.answerItems.add("n/a");
                this.answerItems.add("blank");

                // Chooses the row to pre-select from groupName: "" selects nothing, "1" the top
                // part, "-1" the n/a row, and any other value the lower phrase list.
                i = -1;
                if (this.question.groupName.length() == 0) {
                    i = -1;
                } else if (this.question.groupName.equalsIgnoreCase("1")) {
                    if ((GlobalDataStore.multipleYesPhrases) && (yesPhrases.size() > 0)) {
                        tempStr = this.question.header;
                        found = false;
                        // The loop counts before comparing, so a match on the first yes phrase
                        // gives 1, which is that phrase's row. No match, or an empty header, falls
                        // back to row 0.
                        i = 0;

                        if (tempStr.length() > 0) {
                            String note = tempStr;
                            i = 0;
                            for (Iterator iterator = yesPhrases.iterator(); iterator.hasNext(); ) {
                                tempStr = (String) iterator.next();
                                i++;
                                if (tempStr.equalsIgnoreCase(note)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found)
                                i = 0;
                        }
                    } else {
                        i = 0;
                    }
                } else if (this.question.groupName.equalsIgnoreCase("-1")) {
                    // size - 2 is the "n/a" row because "blank" is last.
                    i = this.answerItems.size() - 2;
                } else {
                    // Starts at the separator row after the top part, and each phrase checked
                    // moves one row down, so a header that matches a phrase lands on that phrase's
                    // row. In the example above, header "B" starts at 3, then goes to 4 for A and
                    // 5 for B, which is B's row. No match resets to the separator.
                    i = 1 + yesPhrases.size();
                    if (phrases.size() > 0) {
                        tempStr = this.question.header;
                        found = false;
                        try {
                            if (tempStr.length() > 0) {
                                i = 1 + yesPhrases.size();
                                try {
                                    for (Iterator iterator = phrases.iterator(); iterator.hasNext(); ) {
                                        String phrase = (String) iterator.next();
                                        i++;
                                        if (phrase.equalsIgnoreCase(tempStr)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                } catch (Exception exception) {
                                }
                                if (!found)
                                    i = 1 + yesPhrases.size();
                            }
                        } catch (Exception exception) {
                        }
                    }
                }
                // The last argument is the count of yes phrases. saveQuestion reads
                // answerAdapter.topCount to tell top rows from the lower list.
                adapter = this.answerAdapter = new ListAnswerArrayAdapter(this, this.answerItems, Boolean.TRUE, i, yesPhrases.size());
                this.answerList.setAdapter(adapter);
                return;

            case 5:
                this.datePicker.setVisibility(View.VISIBLE);
                // The picker is re-enabled on every load because read-only mode disables it and
                // the widget is shared by all date entries.
                this.datePicker.setEnabled(true);
                if (GlobalDataStore.activityReady) {
                    this.datePicker.setEnabled(false);
                }

                try {
                    // java.util.Date counts years from 1900 and months from 0, the same month base
                    // DatePicker uses, so only the year needs adjusting. If parsing fails, the
                    // picker keeps the date it already showed.
                    Date date = DateUtils.parseDate(this.question.groupName);
                    this.datePicker.updateDate(date.getYear() + 1900,
                            date.getMonth(),
                            date.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Cleared after updateDate, which can notify the change listener, so only later
                // user edits mark the date as changed.
                this.dateChanged = false;
                return;

            case 7:
                // A score list needs a positive top score in minimum; otherwise no widget is
                // shown.
                if (this.question.minimum <= 0) {
                    break;
                }
                this.answerList.setVisibility(View.VISIBLE);

                if (this.answerItems == null) {
                    this.answerItems = new ArrayList();
                } else {
                    this.answerItems.clear();
                }

                // Scores run from minimum down to 1, then "0", "n/a" and "blank". With minimum 3
                // the rows are 3, 2, 1, 0, n/a, blank.
                for (i = 0; i < this.question.minimum; i++) {
                    this.answerItems.add(Integer.toString(this.question.minimum - i));
                }

                this.answerItems.add("0");
                this.answerItems.add("n/a");
                this.answerItems.add("blank");

                i = -1;
                if (this.question.groupName.length() > 0) {
                    try {
                        // The row position is minimum minus the stored score: with minimum 3, "2"
                        // gives row 1 and "0" gives row 3. A stored n/a is "-1", giving 3 - (-1) =
                        // 4, the n/a row. A non-numeric answer falls back to that row too.
                        i = this.question.minimum - Integer.parseInt(this.question.groupName);
                    } catch (Exception e) {
                        i = 1 + this.question.minimum;
                    }
                }

                adapter = this.answerAdapter = new ListAnswerArrayAdapter(this, this.answerItems, Boolean.FALSE, i, 0);
                this.answerList.setAdapter(adapter);
                return;

            case 9:
                // Shows the same text field as case 1, with the multi-line setup applied at the
                // top of this method.
                this.answerEdit.setVisibility(View.VISIBLE);
                this.answerEdit.setText(this.question.groupName);

                if (GlobalDataStore.activityReady) {
                    this.answerEdit.setInputType(InputType.TYPE_NULL);
                }
                return;

            case 12:
                // showTimer builds the timer rows and restores them from groupName.
                showTimer();
                return;


        }

    }

    /**
     * Copies the visible widget's value into the current entry according to its index. It returns
     * false only when a numeric (index 2) value fails parsing or the range check, after showing an
     * alert; callers then stay on the entry. A list with no selected row writes nothing. When a
     * value is taken, the entry and section are marked as changed at the end. In read-only mode it
     * returns true at once without reading any widget.
     */
    private boolean saveQuestion() {
        Logger.log("CyDetailedQuestion SaveQuestion ");

        if (GlobalDataStore.activityReady) {
            Logger.log("CyDetailedQuestion SaveQuestion return");
            return true;
        }

        boolean result = true;
        int i = this.question.index;

        Boolean isValid = false;

        switch (i) {
            case 1:
            case 9:
                this.question.groupName = this.answerEdit.getText().toString();
                isValid = true;
                break;
            case 2:
                double d;
                String s = this.answerEdit.getText().toString();

                isValid = true;
                // The value is checked only when isDirty is set and the field is non-empty;
                // otherwise it is accepted as it is. The bounds are inclusive, with scale as the
                // lowest and ratio as the highest value: with 1 and 10, "10" passes while "10.5"
                // and "abc" fail.
                if ((this.question.isDirty) && (s.length() > 0)) {
                    try {
                        d = Double.parseDouble(s);
                        if (!(d < this.question.scale) && !(d > this.question.ratio))
                            isValid = true;
                        else {
                            isValid = false;
                        }
                    } catch (Exception e) {
                        isValid = false;
                    }
                }

                if (isValid) {
                    this.question.groupName = this.answerEdit.getText().toString();
                }

                if (!isValid) {
                    result = false;

                    AlertDialog.Builder alertBox = new AlertDialog.Builder(this.activity);
                    alertBox.setTitle(R.string.cy_detailed_rate_this_question_alertdialog_title);
                    // %1.0f prints each bound with no decimals, so a fractional bound is shown
                    // rounded to a whole number.
                    alertBox.setMessage("Input value should be between " +
                            String.format("%1.0f", new Object[]{Double.valueOf(this.question.scale)}) +
                            " and " + String.format("%1.0f", new Object[]{Double.valueOf(this.question.ratio)})
                    );

                    // The OK button only closes the alert, so the entry stays on screen for
                    // correction.
                    alertBox.setPositiveButton(R.string.cy_parent_tab_bar_logOut_alertdialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertBox.show();
                }
                break;
            case 4:
            case 51:
                // selectedPosition is -1 when no row is chosen. In that case nothing is written
                // and isValid stays false.
                int optionIndex = this.answerAdapter.selectedPosition;
                int optionCount = this.answerList.getCount();
                String optionText;
                AttendanceState current;
                if (optionIndex > -1) {
                    isValid = true;

                    // Row 0 is the top row: the empty row in multiple mode, or spareGuid in single
                    // mode. Either way groupName becomes "1" and header takes that row's text.
                    if (optionIndex == 0) {
                        current = this.question;
                        current.groupName = "1";
                        current.header = this.answerItems.get(optionIndex);
                    } else {
                        // In multiple mode, rows 1 to topCount are the yes phrases; the chosen
                        // phrase becomes the header with answer "1".
                        if (GlobalDataStore.multipleYesPhrases && (this.answerAdapter.topCount > 0) && (optionIndex < 1 + this.answerAdapter.topCount)) {
                            current = this.question;
                            current.groupName = "1";
                            current.header = this.answerItems.get(optionIndex);
                        } else if (optionIndex == optionCount - 1) {
                            this.question.groupName = "";
                        } else if (optionIndex == optionCount - 2) {
                            this.question.groupName = "-1";
                        } else {
                            // Any other row, including the empty separator, stores "0". The phrase
                            // text replaces header only when the row is not empty, so choosing the
                            // separator keeps an existing header.
                            optionText = ((String) this.answerAdapter.items.get(optionIndex));
                            this.question.groupName = "0";

                            if (optionText.length() > 0) {
                                this.question.header = optionText;
                            }
                        }
                    }
                }
                break;

            case 3:
                if (this.question.note == null) {
                    break;
                }
                int j = this.answerAdapter.selectedPosition;
                int itemCount = this.answerList.getCount();

                if (j > -1) {
                    isValid = true;

                    // The last row is the added "blank" row. Other rows store the value paired
                    // with the label, not the label itself.
                    if (j == itemCount - 1)
                        this.question.groupName = "";
                    else {
                        this.question.groupName = this.answerValues.get(j);
                    }
                }

                break;

            case 5:
                // An entry with no stored date whose picker was not moved stays blank and is not
                // marked as changed.
                if ((this.question.groupName.length() == 0) && !this.dateChanged) {
                    break;
                }
                try {
                    // Starts from the current moment so the stored value keeps today's time of
                    // day.
                    Date now = DateUtils.parseDate(DateUtils.getNowIso());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(now);
                    // The picked date is combined with the current time of day. Both use 0-based months.
                    calendar.set(Calendar.YEAR, this.datePicker.getYear());
                    calendar.set(Calendar.MONTH, this.datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, this.datePicker.getDayOfMonth());
                    this.question.groupName = DateUtils.formatIso(calendar.getTime());
                } catch (ParseException e) {
                    // If the current time cannot be parsed, groupName is left as it was, but the
                    // entry is still marked as changed.
                    e.printStackTrace();
                }
                isValid = true;
                break;
            case 7:
                if (this.question.minimum <= 0) {
                    break;
                }
                int k = this.answerAdapter.selectedPosition;
                int rowCount = this.answerList.getCount();

                if (k > -1) {
                    isValid = true;

                    // Maps back to the strings loadQuestion reads: blank clears the answer, "n/a"
                    // is stored as "-1", and a score row stores its number, for example "2".
                    if (k == rowCount - 1) {
                        this.question.groupName = "";
                    } else {
                        this.question.groupName = ((String) this.answerAdapter.items.get(k));
                        if (((String) this.answerAdapter.items.get(k)).equalsIgnoreCase("n/a"))
                            this.question.groupName = "-1";
                    }
                }
                break;

            case 12:
                String total;
                String splits = "";
                // Each row timer is stopped and its mm:ss text is joined to the others with '|'.
                for (Iterator<TimerRow> it = timerRows.iterator(); it.hasNext(); ) {
                    Chronometer timer = it.next().timer;
                    timer.stop();
                    if (splits.length() == 0)
                        splits = timer.getText().toString();
                    else {
                        splits = splits + '|' + timer.getText().toString();
                    }

                }

                this.totalTimer.stop();
                total = this.totalTimer.getText().toString();
                // The stored answer is the summary text followed by every row, for example
                // "01:00|01:30|00:30" for two rows. formatName keeps the summary alone.
                total = total + '|' + splits;

                this.question.formatName = this.totalTimer.getText().toString();
                this.question.groupName = total;
                isValid = true;
                break;

            default:
                isValid = true;
        }

        // Marks the section, the monitor tab and CyMonitor as changed, and stamps updatedOn with
        // the current ISO time. The note dialog's OK button repeats the same sequence.
        if (isValid) {
            GlobalDataStore.selectedSection.state = 1;
            this.question.count = CommonUtils.normalizeType(this.question.count);
            this.question.updatedOn = DateUtils.getNowIso();
            GlobalDataStore.monitorTab.childCount = 1;
            CyMonitor.dirty = Boolean.valueOf(true);
        }

        return result;
    }

    /**
     * Builds one timer row per unit of question.status inside the main container and starts the
     * summary timer. Row timers count only while started by their buttons, and the summary shows
     * their mean. A stored answer is then split back onto the summary and the rows.
     */
    private void showTimer() {
        Logger.log("CyDetailedQuestion ShowTimer ");

        LayoutInflater inflater = LayoutInflater.from(this.activity);

        this.timerScrollView.setVisibility(View.VISIBLE);

        ViewGroup container = (ViewGroup) findViewById(R.id.CyDetailedQuestionMainContainer);
        // Clearing the container stops rows from a previous timer entry or reload from piling up.
        container.removeAllViews();

        this.timerRows = new ArrayList();

        ViewGroup totalTimerView = (ViewGroup) findViewById(R.id.CyDetailedQuestionScaleTimerItems);
        this.totalTimer = ((Chronometer) totalTimerView.findViewById(R.id.CyDetailedQuestionScaleTimerText));
        this.totalTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chronometer) {

                double d = 0.0D;

                // Each row's text is read back as mm:ss and summed in milliseconds, so restored
                // texts count even though their timers never ran. Rows showing 01:30 and 00:30
                // give 90000 + 30000 = 120000; divided by two timers that is 60000, shown as
                // "01:00".
                for (CyDetailedQuestion.TimerRow row : timerRows) {
                    String[] parts = row.timer.getText().toString()
                            .split(":");
                    d += 60000 * Double.parseDouble(parts[0])
                            + Double.parseDouble(parts[1]) * 1000;
                }

                // the total timer shows the average of the individual timers
                double average = d / question.status;
                // Integer division yields whole minutes, and the seconds part wraps at 60.
                chronometer.setText(String.format("%02.0f", new Object[]{Double.valueOf((int) average / 1000 / 60)})
                        + ":"
                        + String.format("%02.0f", new Object[]{Double.valueOf((int) (average / 1000d) % 60)}));
            }
        });

        this.totalTimer.start();
        totalTimerView.setVisibility(View.VISIBLE);
        // With a single timer the summary would equal that row, so it is hidden; it still runs and
        // is still saved.
        if (this.question.status == 1) {
            totalTimerView.setVisibility(View.GONE);
        }

        for (int j = 0; j < this.question.status; j++) {
            View rowView = inflater.inflate(R.layout.cy_detailed_question_timer_container, null);

            final Button toggleButton = (Button) rowView
                    .findViewById(R.id.CyDetailedQuestionScaleTimerToggleButton);
            final Chronometer timer = (Chronometer) rowView
                    .findViewById(R.id.CyDetailedQuestionTimerText);

            timer.setTextColor(ViewCompat.MEASURED_STATE_MASK);

            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                public void onChronometerTick(Chronometer chronometer) {
                    // Elapsed time since the base is shown as mm:ss. Minutes are not capped, so
                    // 3725 seconds shows as "62:05".
                    double minutes = ((double) ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000L / 60L));
                    double seconds = ((double) ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000L % 60L));
                    chronometer.setText(
                            String.format("%02.0f", new Object[]{Double.valueOf(minutes)})
                                    + ":"
                                    + String.format("%02.0f", new Object[]{Double.valueOf(seconds)})
                    );
                }
            });

            // The button's label is the only state: Start sets a fresh base and runs, Stop freezes
            // the shown time, and Reset stops the timer and shows 00:00. The labels are set from
            // string resources but compared, ignoring case, with the words Start, Stop and Reset.
            toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (toggleButton.getText().toString().equalsIgnoreCase("Start")) {
                        toggleButton.setText(R.string.cy_detailed_question_stop);
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();
                    } else if (toggleButton.getText().toString().equalsIgnoreCase("Stop")) {
                        toggleButton.setText(R.string.cy_detailed_question_reset);
                        timer.stop();
                    } else if (toggleButton.getText().toString().equalsIgnoreCase("Reset")) {
                        toggleButton.setText(R.string.cy_detailed_question_start);

                        timer.stop();

                        // Only the text is reset; the base is replaced at the next Start.
                        timer.setText("00:00");
                    }
                }
            });

            // Rows are added to the container and to timerRows in the same order, which the save
            // and restore steps rely on.
            container.addView(rowView);
            TimerRow row = new TimerRow();
            row.toggleButton = toggleButton;
            row.timer = timer;
            this.timerRows.add(row);
        }

        if (this.question.groupName.length() > 0) {
            try {
                // The answer "total|row1|row2" is split on '|' by first turning each '|' into ';'.
                // The summary text set here is replaced at the next tick by the mean of the
                // restored rows.
                String[] parts = this.question.groupName.replace("|", ";").split(";");

                this.totalTimer.setText(((CharSequence) parts[0]));

                int i = 1;
                for (TimerRow row : this.timerRows) {
                    row.timer.setText(((CharSequence) parts[i]));
                    // Restored rows stay stopped with the Reset label, so the next press clears
                    // them before a new start.
                    row.toggleButton.setText("Reset");
                    i++;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles results from the three screens launched from the menu: request 6 for the action
     * list, 7 for the camera and 8 for the image viewer. Image changes are written straight to the
     * LinkImages and SurveyResults tables and reflected on the entry and the indicators. Unless a
     * read-only return comes first, a result of 999 from any of them is passed on and closes this
     * screen as well.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyDetailedQuestion onActivityResult " + requestCode + " / " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Set again because this screen becomes current once more when the launched screen closes.
        GlobalDataStore.currentActivity2 = this;

        switch (requestCode) {
            case 7:
                // -1 is Activity.RESULT_OK. The photo was written to photoGuid + ".png", and
                // photoGuid is also used as Rec_Id and ImageGuid. SpareString2 '1' marks the
                // result as having images, and Rec_Status -1 becomes 4.
                if (resultCode != -1) {
                    break;
                }

                if (GlobalDataStore.activityReady) {
                    return;
                }

                try {
                    // Data and MediaFileName both hold photoGuid + ".png", the same name used in
                    // the output path given to the camera.
                    GlobalDataStore.database.executeNonQuery("INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES('" + sqlText(GlobalDataStore.currentRecordGuid) + "', '" + sqlText(GlobalDataStore.currentLocationGuid) + "', '" + sqlText(GlobalDataStore.selectedQuestionGuid) + "', '" + sqlText(GlobalDataStore.userGuid) + "', '" + sqlText(GlobalDataStore.photoGuid) + ".png', '" + sqlText(GlobalDataStore.photoGuid) + ".png', '" + sqlText(GlobalDataStore.packageGuid) + "', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', 0, '" + sqlText(GlobalDataStore.photoGuid) + "', '3', 1, '" + DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "', '" + sqlText(GlobalDataStore.photoGuid) + "')");

                    GlobalDataStore.database.executeNonQuery("UPDATE SurveyResults SET SpareString2 = '1', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE SurveyQuestionGuid = '" + sqlText(GlobalDataStore.selectedQuestionGuid) + "' AND PackageLocationGuid = '" + sqlText(GlobalDataStore.currentRecordGuid) + "'");

                    this.question.isActive = true;
                    this.imagesIndicator.setVisibility(View.VISIBLE);
                } catch (CypDatabase.DatabaseException e) {
                }
                break;

            case 8:
                // Only a result of 15 from the viewer clears the images flag, both in the table
                // and on the entry; other results change nothing.
                if (resultCode != 15) {
                    break;
                }

                if (GlobalDataStore.activityReady) {
                    return;
                }

                try {
                    GlobalDataStore.database.executeNonQuery("UPDATE SurveyResults SET SpareString2 = '0', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE SurveyQuestionGuid = '" + sqlText(GlobalDataStore.selectedQuestionGuid) + "' AND PackageLocationGuid = '" + sqlText(GlobalDataStore.currentRecordGuid) + "'");

                    this.question.isActive = false;
                    this.imagesIndicator.setVisibility(View.GONE);
                } catch (CypDatabase.DatabaseException e) {
                }
                break;
            case 6:
                if (GlobalDataStore.activityReady)
                    return;

                // Any return from the action list marks the entry as having actions, except a
                // result of 15, which clears the mark again.
                this.question.isSelected = true;
                this.actionsIndicator.setVisibility(View.VISIBLE);

                if (resultCode != 15)
                    break;
                this.question.isSelected = false;
                this.actionsIndicator.setVisibility(View.GONE);
        }

        if (resultCode == 999) {
            this.activity.setResult(999);
            this.activity.finish();
        }
    }

    /**
     * Views must be looked up after setContentView, and every view field must be set before
     * loadQuestion, which uses them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyDetailedQuestion onCreate ");

        setContentView(R.layout.cy_detailed_question_activity_main);

        setTitle(GlobalDataStore.locationAddress + " - " + GlobalDataStore.selectedSection.name);

        this.activity = this;

        this.answerEdit = ((EditText) findViewById(R.id.CyDetailedQuestionMainEditText));
        this.answerList = ((ListView) findViewById(R.id.cyDetailedQuestionMainListView));
        this.datePicker = ((DatePicker) findViewById(R.id.cyDetailedQuestionMainDatePicker));
        // init is called with the picker's own current date only to attach the change listener.
        this.datePicker.init(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                CyDetailedQuestion.this.dateChanged = true;
            }
        });
        this.timerScrollView = ((ScrollView) findViewById(R.id.cyDetailedQuestionScaleTimerScrollView1));

        this.descriptionView = ((TextView) findViewById(R.id.SurveyQ_Description));
        this.weightingView = ((TextView) findViewById(R.id.SurveyQ_Title));
        this.imagesIndicator = findViewById(R.id.SurveyQ_HasAttachedImages);
        this.notesIndicator = findViewById(R.id.SurveyQ_HasSurveyNotes);
        this.actionsIndicator = findViewById(R.id.SurveyQ_HasSelected);

        this.prevButton = ((ImageButton) findViewById(R.id.imageButton1));
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log("CyDetailedQuestion onCreate imgBtnQuestionPrev");

                // The guard repeats the arrow visibility rule. If saveQuestion rejects a numeric
                // value, the index and the screen stay unchanged.
                if (GlobalDataStore.currentIndex > 0) {
                    if (CyDetailedQuestion.this.saveQuestion()) {
                        GlobalDataStore.currentIndex--;

                        CyDetailedQuestion.this.loadQuestion();
                    }
                }
            }
        });

        this.criteriaButton = ((Button) findViewById(R.id.btnCriteria));
        // Shows the entry's criteria text in a plain dialog kept in the dialog field.
        this.criteriaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log("CyDetailedQuestion onCreate btnCriteria");

                LayoutInflater inflater = LayoutInflater.from(CyDetailedQuestion.this.activity);

                View dialogView = inflater.inflate(R.layout.cy_detailed_question_dialog, null);

                TextView criteriaText = (TextView) dialogView.findViewById(R.id.CyDetailedQuestionDialogText);
                criteriaText.setText(CyDetailedQuestion.this.question.text);
                CyDetailedQuestion.this.dialog = new Dialog(CyDetailedQuestion.this.activity);
                CyDetailedQuestion.this.dialog.setTitle(R.string.cy_detailed_question_criteria);
                CyDetailedQuestion.this.dialog.setContentView(dialogView);
                CyDetailedQuestion.this.dialog.show();
            }
        });

        this.nextButton = ((ImageButton) findViewById(R.id.imageButton2));
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log("CyDetailedQuestion onCreate imgBtnQuestionNext");

                // Moves forward only when a later entry exists and the current answer was saved.
                if (GlobalDataStore.selectedSection.entries.size() - 1 > GlobalDataStore.currentIndex) {
                    if (CyDetailedQuestion.this.saveQuestion()) {
                        GlobalDataStore.currentIndex++;

                        CyDetailedQuestion.this.loadQuestion();
                    }
                }
            }
        });

        // Fills the screen for the entry at currentIndex, which the caller sets through
        // GlobalDataStore.
        loadQuestion();

        GlobalDataStore.currentActivity2 = this;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("CyDetailedQuestion onCreateOptionsMenu ");

        getMenuInflater().inflate(R.menu.cy_detailed_question_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyDetailedQuestion onKeyDown");

        // Back first checks for 999 in pendingCount and, if found, closes with result 999 without
        // saving. Otherwise the answer is saved. On success result 16 is set and the superclass
        // handles back; a rejected numeric value consumes the key so the user stays on the entry.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
                finish();

                return true;
            }
            if (saveQuestion()) {
                setResult(16);
            } else {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.log("CyDetailedQuestion onOptionsItemSelected " + item.getItemId());

        // The answer is saved before any menu action and the return value is ignored, so a
        // rejected numeric value shows its alert but the action still goes ahead.
        saveQuestion();

        switch (item.getItemId()) {
            case R.id.cy_detailed_question_menu_action:
                // The guid is set again and passed in the extras so the action list and
                // onActivityResult both refer to this entry.
                GlobalDataStore.selectedQuestionGuid = this.question.guid;

                Bundle bundle = new Bundle();
                bundle.putString("QuestionGuid", GlobalDataStore.selectedQuestionGuid);
                bundle.putBoolean("ThisIsForRepairs", false);

                Intent intent = new Intent(this.activity, CyActionList.class);
                intent.putExtras(bundle);
                this.activity.startActivityForResult(intent, 6);
                break;

            case R.id.cy_detailed_question_menu_note:
                // Notes can be added only to an answered entry; otherwise a toast is shown, unless
                // the screen is read-only.
                if (this.question.groupName.length() > 0) {
                    LayoutInflater noteInflater = LayoutInflater.from(this.activity);

                    View noteView = noteInflater.inflate(R.layout.cy_question_note_dialog, null);

                    final EditText noteEdit = (EditText) noteView.findViewById(R.id.CyQuestionNoteDialogEditText);

                    final TextView questionText = (TextView) noteView.findViewById(R.id.CyQuestionNoteDialogText);
                    final Button okButton = (Button) noteView.findViewById(R.id.CyQuestionNoteDialogOkButton);

                    Button cancelButton = (Button) noteView.findViewById(R.id.CyQuestionNoteDialogCancelButton);

                    // Read-only mode keeps the note visible but not editable and hides OK, leaving
                    // only Cancel.
                    if (GlobalDataStore.activityReady) {
                        noteEdit.setRawInputType(InputType.TYPE_NULL);
                        okButton.setVisibility(View.GONE);
                    }

                    if (this.question.header.length() > 0) {
                        noteEdit.setText(this.question.header);
                    }

                    questionText.setText(this.question.detail);
                    this.dialog = new Dialog(this.activity);
                    this.dialog.requestWindowFeature(1);

                    ((TextView) noteView.findViewById(R.id.dialog_title)).setText("Note");
                    this.dialog.setContentView(noteView);

                    // Long-pressing appends the chosen phrase from GlobalDataStore.phrases to the
                    // end of the note and moves the cursor after it. Returning false leaves the
                    // default long-click handling in place.
                    noteEdit.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            if ((GlobalDataStore.phrases != null) && (GlobalDataStore.phrases.length > 0)) {
                                phrasesBuilder = new AlertDialog.Builder(activity);
                                phrasesBuilder.setTitle("Phrases");
                                phrasesBuilder.setItems(GlobalDataStore.phrases, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String str = noteEdit.getText().toString() + GlobalDataStore.phrases[which];
                                        noteEdit.setText(str);
                                        noteEdit.setSelection(str.length());
                                    }
                                });
                                phrasesBuilder.create().show();
                            }

                            return false;
                        }
                    });

                    noteEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if ((hasFocus) && (!GlobalDataStore.activityReady)) {
                                // The keyboard opens with the note field.
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The trimmed text becomes the header, so an empty note clears the
                            // header and hides the notes indicator.
                            String str = noteEdit.getText().toString().trim();

                            question.header = str;

                            GlobalDataStore.selectedSection.state = 1;
                            question.count = CommonUtils.normalizeType(question.count);
                            question.updatedOn = DateUtils.getNowIso();
                            GlobalDataStore.monitorTab.childCount = 1;
                            CyMonitor.dirty = Boolean.valueOf(true);

                            notesIndicator.setVisibility(View.GONE);

                            if (question.header.length() > 0) {
                                notesIndicator.setVisibility(View.VISIBLE);
                            }

                            dialog.cancel();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    this.dialog.show();
                } else if (!GlobalDataStore.activityReady) {
                    Toast toast = Toast.makeText(this.activity,
                            R.string.cy_detailed_question_menu_note_toast, Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.TOP, 0, 100);
                    toast.show();
                }

                break;

            case R.id.cy_detailed_question_menu_camera:
                GlobalDataStore.selectedQuestionGuid = this.question.guid;
                // Photos are only for answered entries. An entry that has images opens the viewer,
                // limited by the ImageLimit extra; an entry without images starts the camera,
                // unless the screen is read-only.
                if (this.question.groupName.length() > 0) {
                    if (this.question.isActive) {
                        Bundle imageBundle = new Bundle();
                        imageBundle.putString("QuestionGuid", GlobalDataStore.selectedQuestionGuid);
                        imageBundle.putString("PackageLocationGuid", GlobalDataStore.currentRecordGuid);
                        imageBundle.putString("PackageGuid", GlobalDataStore.packageGuid);
                        imageBundle.putString("ActionGuid", "00000000-0000-0000-0000-000000000000");
                        imageBundle.putString("AssetGuid", "00000000-0000-0000-0000-000000000000");
                        imageBundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                        imageBundle.putInt("ImageLimit", 3);

                        Intent viewerIntent = new Intent(this.activity, CyImageViewer.class);
                        viewerIntent.putExtras(imageBundle);

                        this.activity.startActivityForResult(viewerIntent, 8);
                    } else if (!GlobalDataStore.activityReady) {
                        // The new photoGuid is kept globally so onActivityResult can name the file
                        // and rows after the camera returns.
                        GlobalDataStore.photoGuid = UUID.randomUUID().toString();

                        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // From API 24 the file is shared through a FileProvider content URI with
                        // authority packageName + ".provider"; earlier versions pass a plain file
                        // URI.
                        captureIntent.putExtra("output", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this.activity, this.activity.getApplicationContext().getPackageName() + ".provider", new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png")) : Uri.fromFile(new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png")));

                        this.activity.startActivityForResult(captureIntent, 7);
                    }
                } else if (!GlobalDataStore.activityReady) {
                    Toast toast = Toast.makeText(this.activity,
                            R.string.cy_detailed_question_menu_camera_toast, Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.TOP, 0, 50);
                    toast.show();
                }

                break;
        }

        // Returned for every item, after any handled item has started its action.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, turning it's into
     * it''s. A null value becomes the text "null".
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Pairs a row's chronometer with its button so the restore step can set both.
     */
    private class TimerRow {
        public Chronometer timer;
        public Button toggleButton;
    }
}
