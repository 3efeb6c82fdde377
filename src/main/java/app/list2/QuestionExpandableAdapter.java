/*
 * Binds a list of question sections to an expandable list. Each child row is one question, laid
 * out as a horizontal strip of cells, one cell per entry in CyKitListFlavours.flavourRows, and
 * each cell shows the choice whose guid matches that entry. Rendering and editing both work on the
 * same QuestionItem objects held in groups, so an edit changes the model, marks the section dirty
 * and calls notifyDataSetChanged to redraw. A cell click first records the section, question,
 * choice and cell holder in shared adapter fields, and the dialogs, the shared date picker and the
 * nested listeners read those fields when the user confirms. Yes/no choices (types 4 and 51) go
 * through RowClickListener, which cycles the answer or offers an icon popup, and may start another
 * activity with request code 6.
 */
package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyActionDetails;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitEventForm;
import com.zalvevel.kit.CyKitListFlavours;
import com.zalvevel.kit.CyKitMonitor;

import app.util2.ActionMenuPopup;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.PopupMenuItem;
import app.util2.Row;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * groups holds QuestionSection objects. Their items are QuestionItem questions, and those
 * questions' choices are QuestionItem cells. The raw lists are cast at each use, so any other
 * element type throws ClassCastException at that point.
 */
public class QuestionExpandableAdapter extends BaseExpandableListAdapter {
    Activity activity;
    public ArrayList groups;
    public QuestionSection selectedGroup = null;

    /**
     * Edit context for the cell being edited: its section, question, choice and cell holder. A row
     * click sets these before opening an editor, and the dialog callbacks, the shared date
     * listener and RowClickListener's popup options read them later. There is one set per adapter,
     * so a later click replaces them, and an editor that is still open then writes its answer to
     * the newer choice.
     */
    public QuestionSection parentGroup = null;
    public QuestionItem parentQuestion = null;
    public QuestionItem question = null;
    public RowHolder rowHolder = null;

    /**
     * Reassigned each time a number or text editor opens; the OK and Cancel handlers close
     * whichever Dialog this field holds when they run.
     */
    private Dialog dialog;
    /**
     * Replaced by a fresh builder for each list dialog (drop-down, rating scale, linked choices),
     * so no title or items carry over from an earlier dialog.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Created once from the activity and reused for every row cell and group header.
     */
    private LayoutInflater inflater;

    /**
     * Builds the single DatePickerDialog shared by all date cells, preset to today's year, month
     * and day. dateSetListener is a field initializer, and Java runs field initializers before the
     * constructor body, so the listener is already non-null when it is passed here. The activity
     * is kept for inflating layouts, building dialogs and starting other screens.
     */
    public QuestionExpandableAdapter(Activity activity, ArrayList groups) {
        this.activity = activity;
        this.groups = groups;
        inflater = LayoutInflater.from(activity);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker = new DatePickerDialog(this.activity, dateSetListener, year, month, day);
    }

    // Date selector
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // Combines the picked day with Calendar.getInstance(), so the time of day stays
                // the current one; the month is zero-based in both Calendar and DatePicker, so it
                // passes through unchanged. The stored answer and the cell text come from the same
                // Date, through formatIso for storage and formatDateShort for display. Any
                // exception is printed and swallowed, so a failure after the answer is set leaves
                // the bookkeeping below undone.
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        Date mydate = cal.getTime();

                        // question and rowHolder are the fields set by the row click that opened
                        // the picker; the dialog itself holds no reference to the cell.
                        question.answer = DateUtils.formatIso(mydate);
                        rowHolder.valueText.setText(DateUtils.formatDateShort(mydate, false));

                        // The same bookkeeping follows every edit in this adapter: mark the
                        // section dirty, normalise the choice's flags, stamp the time, then mark the
                        // form changed (on the event form, set while it is open, also recomputing
                        // the totals over all groups).
                        parentGroup.dirtyFlag = 1;
                        question.flags = CommonUtils.normalizeType(question.flags);
                        question.timestamp = DateUtils.getNowIso();

                        if (GlobalDataStore.isSyncing) {
                            CyKitMonitor.anyChanges = true;
                            CyKitEventForm.calculateTotals(groups);
                        } else {
                            CyKitMonitor.anyChanges = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * One picker is reused by every date cell, and it keeps the last date it showed, which matters
     * when a cell with an empty answer is opened.
     */
    private DatePickerDialog datePicker;



    /**
     * Looks up the group and then the child by position. The only bounds checks are the lists'
     * own, so a position past either list throws IndexOutOfBoundsException.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        QuestionSection pGroup = (QuestionSection) groups.get(groupPosition);
        QuestionItem item = (QuestionItem) pGroup.items.get(childPosition);
        return item;
    }

    /**
     * Every child id is 0; because hasStableIds returns false, the list does not rely on these
     * ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }


    /**
     * View references for one cell of a child row, plus guid, the flavour guid the cell was built
     * for. getChildView matches this guid against each question's choices to pick the choice the
     * cell shows, so it must not change after the row is built. The empty default matches only a
     * choice whose questionGuid is also empty.
     */
    public static class RowHolder {
        public RelativeLayout row;
        public TextView valueText;
        public ImageView choiceIcon;
        public View flagIcon;
        public View noteIcon;

        public View alertIcon;

        public String guid;

        public LinearLayout iconPanel;
        public LinearLayout choicePanel;
        public LinearLayout textPanel;

        public RowHolder() {
            guid = "";
        }
    }

    /**
     * Cached header views, so a recycled header skips the findViewById lookups.
     */
    public static class GroupHolder {
        public TextView label;
        public ImageView icon;
    }

    /**
     * Builds a row on first use and reuses it afterwards, then binds every cell to the matching
     * choice of the question at childPosition. Binding resets each cell to a neutral state,
     * applies the marker icons and a type-specific rendering, and then installs the click
     * listener. The reset is needed because a recycled row still shows the icons, colours and text
     * of the question it last displayed.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        RowHolder holder;
        ArrayList rowItems;

        // A new row gets one inflated cell per flavour row, placed side by side, and the holders
        // are stored in the row's tag in the same order. A recycled row reuses that list, which
        // assumes flavourRows has not changed since the row was built. When flavourRows is null
        // the row has no cells and nothing is bound.
        if (convertView == null) {
            rowItems = new ArrayList();
            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

            if (CyKitListFlavours.flavourRows != null) {
                for (Row row : CyKitListFlavours.flavourRows) {
                    View item = inflater.inflate(R.layout.expandable_child_item, null, false);
                    top.addView(item);

                    holder = new RowHolder();
                    // The guid read here ties this cell to a choice. The cell's layout depends on
                    // the same flavour's QuestionTypeId.
                    holder.guid = row.getValue("FlavourGuid");

                    holder.row = (RelativeLayout) item.findViewById(R.id.expandableChildLayer);
                    holder.valueText = (TextView) item.findViewById(R.id.expandableChildFlavourLabel);
                    holder.choiceIcon = (ImageView) item.findViewById(R.id.expandableChildFlavourIcon);
                    holder.flagIcon = item.findViewById(R.id.expandableChildFlavourImg);
                    holder.noteIcon = item.findViewById(R.id.expandableChildNoteImg);
                    holder.alertIcon = item.findViewById(R.id.expandableAlertImg);

                    holder.iconPanel = (LinearLayout) item.findViewById(R.id.expandableChildIconLayer);
                    holder.choicePanel = (LinearLayout) item.findViewById(R.id.expandableChildChoiceLayer);
                    holder.textPanel = (LinearLayout) item.findViewById(R.id.expandableChildTextLayer);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0, 0, 0, 0);

                    holder.valueText.setGravity(Gravity.CENTER);
                    // A flavour with QuestionTypeId -1 gets its value right-aligned with a
                    // 10-pixel right margin; all others are centred with no margin. The string
                    // test here accepts any text, but the Integer.parseInt below throws
                    // NumberFormatException for a QuestionTypeId that is not a number.
                    if (row.getValue("QuestionTypeId").equalsIgnoreCase("-1")) {
                        layoutParams.setMargins(0, 0, 10, 0);
                        holder.valueText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }

                    holder.valueText.setLayoutParams(layoutParams);

                    // Cell width comes from the top_margin dimension and height from size, both
                    // read through GlobalDataStore.currentActivity2 rather than this adapter's
                    // activity. QuestionTypeId 1 takes its width from top_margin_large instead.
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) GlobalDataStore.currentActivity2.getResources().getDimension(R.dimen.top_margin), (int) GlobalDataStore.currentActivity2.getResources().getDimension(R.dimen.size));
                    if (Integer.parseInt(row.getValue("QuestionTypeId")) == 1) {
                        rl = new RelativeLayout.LayoutParams((int) GlobalDataStore.currentActivity2.getResources().getDimension(R.dimen.top_margin_large), (int) GlobalDataStore.currentActivity2.getResources().getDimension(R.dimen.size));
                    }

                    holder.row.setLayoutParams(rl);

                    rowItems.add(holder);
                }
            }
            top.setTag(rowItems);
            convertView = top;
        } else {
            rowItems = (ArrayList) convertView.getTag();
        }

        // The row background goes back to white on every bind and turns FieldColor only when the
        // question itself has type 50.
        convertView.setBackgroundResource(R.color.White);

        QuestionSection group = (QuestionSection) groups.get(groupPosition);
        final QuestionItem groupQuestion = (QuestionItem) group.items.get(childPosition);

        if (groupQuestion.type == 50) {
            convertView.setBackgroundResource(R.color.FieldColor);
        }

        QuestionItem c;
        // Each cell shows the first choice whose questionGuid equals the cell's guid, ignoring
        // case; later choices with the same guid are never reached.
        for (Object obj : rowItems) {
            final RowHolder item = (RowHolder) obj;

            c = null;
            for (Object qc : groupQuestion.choices) {
                QuestionItem choice = (QuestionItem) qc;
                if (choice.questionGuid.equalsIgnoreCase(item.guid)) {
                    c = choice;
                    break;
                }
            }

            // Reset block: text visible and blank, icons hidden and cleared, and every background
            // white. All the rendering below assumes it starts from this state, since a recycled
            // cell may last have shown a different type.
            item.valueText.setVisibility(View.VISIBLE);

            item.choiceIcon.setVisibility(View.GONE);
            item.choiceIcon.setImageResource(0);

            item.flagIcon.setVisibility(View.GONE);
            item.noteIcon.setVisibility(View.GONE);

            item.alertIcon.setVisibility(View.GONE);

            item.row.setBackgroundResource(R.color.White);
            item.valueText.setBackgroundResource(R.color.White);
            item.choiceIcon.setBackgroundResource(R.color.White);

            item.iconPanel.setBackgroundResource(R.color.White);


            // Three independent markers: flagIcon when the choice is required, noteIcon when it
            // has a non-empty comment, and alertIcon when it is locked. Any combination can show
            // at once.
            if (c.required) {
                item.flagIcon.setVisibility(View.VISIBLE);
            }

            if (c.comment.length() > 0) {
                item.noteIcon.setVisibility(View.VISIBLE);
            }

            if (c.locked) {
                item.alertIcon.setVisibility(View.VISIBLE);
            }

            item.valueText.setText("");


            // The choice's type decides how the answer is shown. Types 1, 2, 8, 9 and 10 show the
            // raw answer followed by a space, with a pound sign in front for type 8. An empty
            // answer leaves the cell blank.
            switch (c.type) {
                case 2:
                case 1:
                case 9:
                case 10:
                case 8:
                    //value
                    if (c.answer.length() > 0) {
                        item.valueText.setText(c.answer);

                        if (c.type == 8) {
                            try {
                                item.valueText.setText(String.format("\u00A3%1.2f", Double.parseDouble(c.answer)));
                            } catch (Exception e) {

                            }
                        }


                        if (c.type == 8) {
                            item.valueText.setText("\u00A3" + c.answer + " ");
                        } else {
                            item.valueText.setText(c.answer + " ");
                        }
                    }
                    break;
                // Type 12 shows the first field of an answer split on pipes or semicolons, and
                // only when the answer is longer than six characters. For example "abc|def|ghi"
                // shows "abc", while "ab|cd" shows nothing. The result is also written to c.note,
                // so binding changes the model.
                case 12:
                    c.note = "";
                    if (c.answer.length() > 6) {
                        try {
                            c.note = c.answer.replace("|", ";").split(";")[0];
                        } catch (Exception e) {

                        }
                    }
                    item.valueText.setText(c.note);
                    break;
                // Type -1 shows the answer rounded to two decimals, so "3.456" is shown as "3.46".
                case -1:
                    if (c.answer.length() > 0) {
                        item.valueText.setText(String.format("%1.2f", Double.parseDouble(c.answer)));
                    }
                    break;
                // Type 5 holds a date string, which is parsed and shown in short form. If parsing
                // fails, the stack trace is printed and the cell stays blank from the reset.
                case 5:
                    //date value
                    if (c.answer.length() > 0) {
                        try {
                            Date mydate = DateUtils.parseDate(c.answer);
                            item.valueText.setText(DateUtils.formatDateShort(mydate, false));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    break;

                // Type 3 looks up the answer's label in c.value, a semicolon-separated list of
                // Label*Key entries; an entry without '*' is doubled so it is its own label and
                // key. Example: with value "Good*G;Poor" and answer "poor", the second entry
                // becomes "Poor*Poor" and then "Poor;Poor", its key matches ignoring case, and
                // "Poor" is shown. An answer that matches no key leaves the cell blank.
                case 3:
                    //value from selected choice
                    String values = c.value;
                    if (values != null) {
                        if (c.answer.length() > 0) {
                            for (String value : values.split(";")) {

                                if (value.indexOf('*') < 0) {
                                    value = value + "*" + value;
                                }

                                value = value.replace("*", ";");

                                String[] vals = TextUtils.split(value, ";");

                                if (vals[1].equalsIgnoreCase(c.answer)) {
                                    item.valueText.setText(vals[0]);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // Types 4 and 51 show an icon instead of text: "1" a cross, "0" the grey smiley
                // and "-1" the fail smiley, each in its _alt form when altIconSet is on. Any other
                // answer, empty included, keeps the image cleared by the reset. RowClickListener
                // sets the same icons when it changes these answers.
                case 4:
                case 51:
                    //yes/no icons
                    item.iconPanel.setVisibility(View.VISIBLE);
                    item.choiceIcon.setVisibility(View.VISIBLE);
                    item.valueText.setVisibility(View.GONE);

                    if (c.answer.length() > 0) {

                        if (c.answer.equalsIgnoreCase("1")) {
                            if (GlobalDataStore.altIconSet) {
                                item.choiceIcon.setImageResource(R.drawable.cross_alt);
                            } else {
                                item.choiceIcon.setImageResource(R.drawable.cross);
                            }
                        }

                        if (c.answer.equalsIgnoreCase("0")) {
                            if (GlobalDataStore.altIconSet) {
                                item.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_alt);
                            } else {
                                item.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd);
                            }
                        }

                        if (c.answer.equalsIgnoreCase("-1")) {
                            if (GlobalDataStore.altIconSet) {
                                item.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_fail_alt);
                            } else {
                                item.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_fail);
                            }
                        }
                    }
                    break;
                // Types 6 and 11 show a tick for any non-empty answer, whatever its value.
                case 6:
                case 11:
                    item.iconPanel.setVisibility(View.VISIBLE);
                    item.choiceIcon.setVisibility(View.VISIBLE);
                    item.valueText.setVisibility(View.GONE);
                    if (c.answer.length() > 0) {
                        if (GlobalDataStore.altIconSet) {
                            item.choiceIcon.setImageResource(R.drawable.black_tick_alt);
                        } else {
                            item.choiceIcon.setImageResource(R.drawable.black_tick);
                        }
                    }
                    break;
                // Type 50 shows no icon and colours only the text background, matching the
                // FieldColor row background used for type 50 questions.
                case 50:
                    item.choiceIcon.setVisibility(View.GONE);
                    item.valueText.setBackgroundResource(R.color.FieldColor);
                    break;
                // Type 7 stores "-1" for not applicable, which is shown here as "n/a"; any other
                // answer, a rating number included, is shown as stored. The rating dialog in the
                // click handler writes these values.
                case 7:
                    item.valueText.setText(c.answer);
                    if (c.answer.equalsIgnoreCase("-1")) {
                        item.valueText.setText("n/a");
                    }
                    break;
            }

            // Final copies let the anonymous listener below capture this binding's question and
            // choice, because c is reassigned for the next cell.
            final QuestionItem questionCopy = groupQuestion;
            final QuestionItem choiceCopy = c;

            // Built for every cell but installed only on type 4 and 51 choices, further down.
            RowClickListener yesNoListener = new RowClickListener(this, c, groupQuestion, group, item);

            View.OnClickListener rowClickListener = new View.OnClickListener() {

                // The four edit-context fields are written before any permission check, so even a
                // refused click replaces them. When appMode is 120, version 1 choices and userRole
                // 4 are refused. Otherwise readOnly refuses every type except 6 and 11, and
                // userRole 3 is refused for choices whose category is 0.
                @Override
                public void onClick(View rowView) {

                    parentGroup = group;
                    parentQuestion = questionCopy;
                    question = choiceCopy;
                    rowHolder = item;

                    if (GlobalDataStore.appMode == 120) {
                        if ((choiceCopy.version == 1) || (GlobalDataStore.userRole == 4)) {
                            return;
                        }
                    } else {
                        if ((choiceCopy.type == 6) || (choiceCopy.type == 11)) {

                        } else {
                            if (GlobalDataStore.readOnly) {
                                return;
                            }
                        }

                        if (GlobalDataStore.userRole == 3) {
                            if (question.category == 0) {
                                return;
                            }
                        }
                    }

                    // Each case opens the editor for the choice's type. On confirm it writes
                    // question.answer and runs the shared bookkeeping. A type with no case here
                    // does nothing on click.
                    switch (question.type) {
                        case 3: {
                            //drop down list
                            final String values = question.value;
                            if (values != null) {
                                // TextUtils.split keeps trailing empty fields, so an entry written
                                // as "Label*" gets an empty key. For example, "Yes*Y;No" gives lines
                                // [Yes, No, blank] and keys [Y, No, ""].
                                String[] vals = values.split(";");

                                // The extra last slot holds the "blank" entry, whose empty key
                                // clears the answer.
                                String[] lines = new String[vals.length + 1];
                                String[] keys = new String[vals.length + 1];

                                // An exception while splitting the entries abandons the click
                                // without showing a dialog.
                                try {
                                    int counter = 0;
                                    for (String val : vals) {
                                        if (val.indexOf('*') < 0) {
                                            lines[counter] = val;
                                            keys[counter] = val;
                                        } else {
                                            val = val.replace("*", ";");
                                            lines[counter] = TextUtils.split(val, ";")[0];
                                            keys[counter] = TextUtils.split(val, ";")[1];
                                        }

                                        counter++;
                                    }

                                    lines[vals.length] = "blank";
                                    keys[vals.length] = "";
                                } catch (Exception ex) {
                                    return;
                                }

                                dialogBuilder = new AlertDialog.Builder(activity);
                                dialogBuilder.setTitle(parentQuestion.questionText + " : " + question.questionText);

                                // which indexes both lines and keys, which are filled by the same
                                // counter, so the stored key and the shown label always come from
                                // the same entry.
                                dialogBuilder.setItems(lines, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        question.answer = keys[which];

                                        parentGroup.dirtyFlag = 1;
                                        question.flags = CommonUtils.normalizeType(question.flags);
                                        question.timestamp = DateUtils.getNowIso();

                                        if (GlobalDataStore.isSyncing) {
                                            CyKitMonitor.anyChanges = true;
                                            CyKitEventForm.calculateTotals(groups);
                                        } else {
                                            CyKitMonitor.anyChanges = true;
                                        }

                                        item.valueText.setText(lines[which]);

                                        // The cell text is set first for immediate feedback. The
                                        // refresh then redraws from the model, where the type 3
                                        // rendering finds the same label from the stored key.
                                        notifyDataSetChanged();

                                    }
                                });

                                final AlertDialog alert = dialogBuilder.create();
                                alert.show();
                            }

                            break;
                        }

                        // Opens the shared date picker. A stored date is loaded first:
                        // Date.getYear counts from 1900, hence the +1900, and getMonth is
                        // zero-based like the picker. With an empty or unparseable answer, the
                        // picker keeps whatever date it last showed, which starts as today.
                        case 5:
                            if (question.answer.length() > 0) {
                                try {
                                    Date selectedDate = DateUtils.parseDate(question.answer);
                                    datePicker.updateDate(selectedDate.getYear() + 1900, selectedDate.getMonth(), selectedDate.getDate());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            datePicker.show();

                            break;
                        // Offers a descending scale from category down to 1, then "0", "n/a" and
                        // "blank". For example, category 3 gives [3, 2, 1, 0, n/a, blank]. A
                        // category of 0 or less opens nothing.
                        case 7: {
                            String lines[] = new String[0];
                            String keys[] = new String[0];

                            final String dialogTitle = parentQuestion.questionText + " : " + question.questionText;

                            if (question.category > 0) {
                                lines = new String[question.category + 3];
                                keys = new String[question.category + 3];

                                for (int i = 0; i < question.category; i++) {
                                    lines[i] = Integer.toString(question.category - i);
                                    keys[i] = Integer.toString(question.category - i);
                                }

                                lines[question.category] = "0";
                                keys[question.category] = "0";
                                lines[question.category + 1] = "n/a";
                                keys[question.category + 1] = "n/a";
                                lines[question.category + 2] = "blank";
                                keys[question.category + 2] = "blank";
                            } else {
                                return;
                            }
                            final String[] lines2 = lines;
                            final String[] keys2 = keys;

                            dialogBuilder = new AlertDialog.Builder(activity);
                            dialogBuilder.setTitle(dialogTitle);

                            dialogBuilder.setItems(lines2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The chosen key is stored and then remapped: "blank" becomes
                                    // an empty answer and "n/a" becomes "-1", which the renderer
                                    // shows as "n/a". The cell shows the chosen line at once.
                                    question.answer = keys2[which];

                                    if (question.answer.equalsIgnoreCase("blank")) {
                                        question.answer = "";
                                    }

                                    if (keys2[which].equalsIgnoreCase("n/a")) {
                                        question.answer = "-1";
                                    }

                                    parentGroup.dirtyFlag = 1;
                                    question.flags = CommonUtils.normalizeType(question.flags);
                                    question.timestamp = DateUtils.getNowIso();

                                    if (GlobalDataStore.isSyncing) {
                                        CyKitMonitor.anyChanges = true;
                                        CyKitEventForm.calculateTotals(groups);
                                    } else {
                                        CyKitMonitor.anyChanges = true;
                                    }

                                    item.valueText.setText(lines2[which]);

                                    notifyDataSetChanged();
                                    return;
                                }
                            });

                            AlertDialog alert = dialogBuilder.create();
                            alert.show();

                            break;
                        }
                        // Inspects the other questions in the same section that point to this
                        // question through extraOne, compared with the parent question's guid
                        // ignoring case.
                        case 50: {
                            boolean answers = false;
                            boolean multiCheck = true;
                            String sum = "";

                            // The scan stops at the first linked question of type 4 or 51 and sets
                            // answers. Otherwise multiCheck stays true only if every linked
                            // question is type 3 or 50 and every type 3 one has the same value
                            // list, ignoring case; sum keeps that shared list. Example: two linked
                            // type 3 questions with "A*1;B*2" give sum "A*1;B*2" and multiCheck
                            // true, while any linked type 1 question makes multiCheck false.
                            for (Object object : parentGroup.items) {
                                QuestionItem lockingQuestion = (QuestionItem) object;

                                if (!lockingQuestion.extraOne.equalsIgnoreCase(parentQuestion.questionGuid)) {
                                    continue;
                                }

                                if ((lockingQuestion.type == 3) || (lockingQuestion.type == 50)) {
                                } else {
                                    multiCheck = false;
                                }

                                if ((lockingQuestion.type == 4) || (lockingQuestion.type == 51)) {
                                    answers = true;
                                    break;
                                }

                                if (lockingQuestion.type == 3) {
                                    if (sum.length() == 0) {
                                        sum = lockingQuestion.value;
                                    } else {
                                        if (!sum.equalsIgnoreCase(lockingQuestion.value)) {
                                            multiCheck = false;
                                        }
                                    }
                                }
                            }


                            // When a linked yes/no question exists, a three-item icon popup
                            // anchored on the clicked cell is shown, and each item closes the
                            // popup.
                            if (answers) {
                                final ActionMenuPopup groupPopup = new ActionMenuPopup(rowView);

                                PopupMenuItem setGoodItem = new PopupMenuItem();
                                setGoodItem.setLabel(null);
                                setGoodItem.setIcon(activity.getResources().getDrawable(R.drawable.cross));
                                setGoodItem.setListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        groupPopup.dismiss();
                                    }
                                });

                                PopupMenuItem setBadItem = new PopupMenuItem();
                                setBadItem.setLabel(null);
                                setBadItem.setIcon(activity.getResources().getDrawable(R.drawable.smiley_grey_seletecd_fail));
                                setBadItem.setListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        groupPopup.dismiss();
                                    }
                                });

                                PopupMenuItem clearMenuItem = new PopupMenuItem();
                                clearMenuItem.setLabel(null);
                                clearMenuItem.setListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        groupPopup.dismiss();
                                    }
                                });

                                groupPopup.addItem(setGoodItem);
                                groupPopup.addItem(setBadItem);
                                groupPopup.addItem(clearMenuItem);

                                groupPopup.show();


                            } else {
                                // Otherwise, when all linked questions share one drop-down list,
                                // that list is parsed as in case 3 and offered under the parent
                                // question's title. Here the key uses split with limit -1, so an
                                // entry "Yes*" keeps an empty key, while the label uses plain
                                // split.
                                if (multiCheck) {
                                    if ((sum != null) && (sum.length() > 0)) {
                                        String values = sum;

                                        String[] vals = values.split(";");

                                        String[] lines = new String[vals.length + 1];
                                        String[] keys = new String[vals.length + 1];

                                        try {
                                            int counter = 0;
                                            for (String val : vals) {
                                                if (val.indexOf('*') < 0) {
                                                    lines[counter] = val;
                                                    keys[counter] = val;
                                                } else {
                                                    val = val.replace("*", ";");
                                                    lines[counter] = val.split(";")[0];
                                                    keys[counter] = val.split(";", -1)[1];
                                                }

                                                counter++;
                                            }

                                            lines[vals.length] = "blank";
                                            keys[vals.length] = "";
                                        } catch (Exception ex) {
                                            return;
                                        }

                                        dialogBuilder = new AlertDialog.Builder(activity);
                                        dialogBuilder.setTitle(parentQuestion.questionText);

                                        dialogBuilder.setItems(lines, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                        final AlertDialog alert = dialogBuilder.create();
                                        alert.show();
                                    }
                                }
                            }

                            break;
                        }
                        // Edits a number in a CyNumberPicker dialog. Type 2 has its own block,
                        // ending in return, which can change the digit format and the sign rule
                        // from question.value and question.longitude. Types 8 and 10 skip it and
                        // use the general block after it.
                        case 10:
                        case 8:
                        case 2: {
                            String value = "0";

                            if (question.type == 2) {
                                value = "0";
                                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                                View promptsView = layoutInflater.inflate(R.layout.dialog_number_double_picker, null);

                                final CyNumberPicker picker = (CyNumberPicker) promptsView.findViewById(R.id.zalvevel_value_picker);
                                final Button okButton = (Button) promptsView.findViewById(R.id.zalvevel_value_picker_ok_button);
                                final Button cancelButton = (Button) promptsView.findViewById(R.id.zalvevel_value_picker_cancel_button);


                                // The picker's integer digits come from the longer of the two
                                // bounds' whole parts, signs dropped. Latitude 250 and longitude
                                // -10 give 3 and 2 digits, so the length string is "3,2".
                                // Throughout these number editors latitude is the upper bound and
                                // longitude the lower bound.
                                int upperAbs = (int) question.latitude;
                                if (upperAbs < 0) {
                                    upperAbs = upperAbs * -1;
                                }

                                int digits = String.valueOf(upperAbs).length();


                                int lowerAbs = (int) question.longitude;
                                if (lowerAbs < 0) {
                                    lowerAbs = lowerAbs * -1;
                                }

                                int lowerDigits = String.valueOf(lowerAbs).length();

                                if (lowerDigits > digits) {
                                    digits = lowerDigits;
                                }

                                picker.setLength(String.valueOf(digits) + ",2");

                                picker.setType(true);

                                // For type 2 a non-empty question.value replaces the decimal
                                // count, and a value of "0" also switches the picker off decimal
                                // with setType(false). Example: latitude 250 and value "0" give
                                // "3,0", and with latitude 0 or less the integer part is fixed at
                                // 4, giving "4,0". A negative lower bound turns on negative input.
                                if (question.type == 2) {
                                    if ((question.value != null) && (question.value.length() > 0)) {
                                        try {
                                            if (Integer.parseInt(question.value) == 0) {
                                                picker.setType(false);
                                            }
                                        } catch (Exception ex) {
                                        }
                                        if (question.latitude > 0) {
                                            picker.setLength(String.valueOf(String.valueOf((int) question.latitude).length()) + "," + question.value);
                                        } else {
                                            picker.setLength("4" + "," + question.value);
                                        }
                                    }
                                    if (question.longitude < 0) {
                                        picker.setNegativeAllowed(true);
                                    }
                                } else {
                                    picker.setNegativeAllowed(true);
                                }

                                // Prefills the picker from the answer with any pound sign removed.
                                // Whole numbers drop their decimals ("12.00" becomes "12") and
                                // others get two places ("3.456" becomes "3.46"). An unparseable
                                // answer leaves the picker at "0".
                                if (question.answer.length() > 0) {
                                    try {

                                        double parsedNumber = Double.parseDouble(question.answer.replace("\u00A3", ""));

                                        if (Math.rint(parsedNumber) == parsedNumber) {
                                            value = String.valueOf((int) parsedNumber);
                                        } else {
                                            value = String.format("%1.2f", parsedNumber);
                                        }

                                    } catch (Exception e) {

                                    }

                                }


                                picker.setValue(value);


                                dialog = new Dialog(activity);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                TextView popupTitle = (TextView) promptsView.findViewById(R.id.zalvevel_top_label);
                                popupTitle.setText(parentQuestion.questionText + " : " + question.questionText);

                                dialog.setContentView(promptsView);

                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // An empty picker gives an empty value, which clears the
                                        // answer. When question.value parses to 0, ".0" is removed
                                        // from the picker's decimal text, so 12.0 is stored as
                                        // "12".
                                        String value = "";

                                        if (!picker.isEmpty()) {
                                            value = String.valueOf(picker.getDecimal());

                                            if ((question.value != null) && (question.value.length() > 0)) {
                                                try {
                                                    if (Integer.parseInt(question.value) == 0) {
                                                        value = value.replace(".0", "");
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }

                                        // The range is checked only when question.checkLimits is true.
                                        // The bounds are inclusive, longitude to latitude. An
                                        // empty value skips the check, so clearing is always
                                        // allowed, and a value that does not parse counts as out
                                        // of range.
                                        boolean fail = false;

                                        if (question.checkLimits) {
                                            if (value.length() > 0) {
                                                try {
                                                    double valueNumber = Double.parseDouble(value);

                                                    if ((valueNumber < question.longitude) || (valueNumber > question.latitude)) {
                                                        fail = true;
                                                    }
                                                } catch (Exception ex) {
                                                    fail = true;
                                                }
                                            }
                                        }


                                        // On failure the out-of-range alert appears over the
                                        // picker, which stays open for another try, because
                                        // dialog.cancel runs only on success. The bounds in the
                                        // message are rounded to whole numbers, so limits 0 and
                                        // 99.6 read "0 and 100".
                                        if (fail) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                                            alert.setTitle(R.string.OutOfRange);
                                            alert.setMessage(activity.getString(R.string.BetweenText) + " " + String.format("%1.0f", question.longitude) + " and " + String.format("%1.0f", question.latitude));
                                            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            alert.show();
                                        } else {
                                            if (question.type == 8) {
                                                try {
                                                    question.answer = String.format("%1.2f", Double.parseDouble(value));
                                                } catch (Exception ex) {
                                                    question.answer = "";
                                                }
                                            } else {
                                                question.answer = value;
                                            }

                                            parentGroup.dirtyFlag = 1;
                                            question.flags = CommonUtils.normalizeType(question.flags);
                                            question.timestamp = DateUtils.getNowIso();

                                            if (GlobalDataStore.isSyncing) {
                                                CyKitMonitor.anyChanges = true;
                                                CyKitEventForm.calculateTotals(groups);
                                            } else {
                                                CyKitMonitor.anyChanges = true;
                                            }

                                            // The cell shows the picker text at once, before the
                                            // refresh redraws it from the stored answer.
                                            item.valueText.setText(value);

                                            notifyDataSetChanged();
                                            dialog.cancel();
                                        }
                                    }
                                });

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });

                                dialog.show();
                                return;
                            }

                            // General block for types 8 and 10. It computes the digit width from
                            // the bounds as above, always uses two decimals, and always allows
                            // negative numbers, whatever the lower bound.
                            LayoutInflater layoutInflater = LayoutInflater.from(activity);
                            View promptsView = layoutInflater.inflate(R.layout.dialog_number_double_picker, null);
                            final CyNumberPicker picker = (CyNumberPicker) promptsView.findViewById(R.id.zalvevel_value_picker);
                            final Button okButton = (Button) promptsView.findViewById(R.id.zalvevel_value_picker_ok_button);
                            final Button cancelButton = (Button) promptsView.findViewById(R.id.zalvevel_value_picker_cancel_button);


                            int upperAbs = (int) question.latitude;
                            if (upperAbs < 0) {
                                upperAbs = upperAbs * -1;
                            }

                            int digits = String.valueOf(upperAbs).length();


                            int lowerAbs = (int) question.longitude;
                            if (lowerAbs < 0) {
                                lowerAbs = lowerAbs * -1;
                            }

                            int lowerDigits = String.valueOf(lowerAbs).length();

                            if (lowerDigits > digits) {
                                digits = lowerDigits;
                            }

                            picker.setLength(String.valueOf(digits) + ",2");

                            picker.setType(true);

                            picker.setNegativeAllowed(true);

                            if (question.answer.length() > 0) {
                                try {

                                    double parsedNumber = Double.parseDouble(question.answer.replace("\u00A3", ""));

                                    if (Math.rint(parsedNumber) == parsedNumber) {
                                        value = String.valueOf((int) parsedNumber);
                                    } else {
                                        value = String.format("%1.2f", parsedNumber);
                                    }

                                } catch (Exception e) {

                                }

                            }

                            // Stays "0" unless the stored answer was parsed above.
                            picker.setValue(value);

                            dialog = new Dialog(activity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            TextView popupTitle = (TextView) promptsView.findViewById(R.id.zalvevel_top_label);
                            popupTitle.setText(parentQuestion.questionText + " : " + question.questionText);

                            dialog.setContentView(promptsView);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Handled as in the type 2 editor: an empty picker clears, a
                                    // question.value of 0 strips ".0", and checkLimits enforces
                                    // the inclusive range from longitude to latitude.
                                    String value = "";

                                    if (!picker.isEmpty()) {
                                        value = String.valueOf(picker.getDecimal());

                                        if ((question.value != null) && (question.value.length() > 0)) {
                                            try {
                                                if (Integer.parseInt(question.value) == 0) {
                                                    value = value.replace(".0", "");
                                                }
                                            } catch (Exception ex) {

                                            }
                                        }
                                    }

                                    boolean fail = false;

                                    if (question.checkLimits) {
                                        if (value.length() > 0) {
                                            try {
                                                double valueNumber = Double.parseDouble(value);

                                                if ((valueNumber < question.longitude) || (valueNumber > question.latitude)) {
                                                    fail = true;
                                                }
                                            } catch (Exception ex) {
                                                fail = true;
                                            }
                                        }
                                    }


                                    if (fail) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                                        alert.setTitle(R.string.OutOfRange);
                                        alert.setMessage(activity.getString(R.string.BetweenText) + " " + String.format("%1.0f", question.longitude) + " and " + String.format("%1.0f", question.latitude));
                                        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        alert.show();
                                    } else {
                                        // Type 8 stores exactly two decimals, so a picker value
                                        // "12.0" is saved as "12.00", and an unparseable value is
                                        // saved as empty. The cell shows the raw picker text until
                                        // notifyDataSetChanged redraws it from the stored answer
                                        // with the pound sign.
                                        if (question.type == 8) {
                                            try {
                                                question.answer = String.format("%1.2f", Double.parseDouble(value));
                                            } catch (Exception ex) {
                                                question.answer = "";
                                            }
                                        } else {
                                            question.answer = value;
                                        }

                                        parentGroup.dirtyFlag = 1;
                                        question.flags = CommonUtils.normalizeType(question.flags);
                                        question.timestamp = DateUtils.getNowIso();

                                        if (GlobalDataStore.isSyncing) {
                                            CyKitMonitor.anyChanges = true;
                                            CyKitEventForm.calculateTotals(groups);
                                        } else {
                                            CyKitMonitor.anyChanges = true;
                                        }

                                        item.valueText.setText(value);

                                        notifyDataSetChanged();
                                        dialog.cancel();
                                    }
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            dialog.show();
                            break;
                        }
                        // Edits free text. Type 1 is a single line with a length limit that
                        // capitalises sentence starts; type 9 is a six-line field with no limit.
                        case 9:
                        case 1: {
                            //free text
                            LayoutInflater layoutInflater = LayoutInflater.from(activity);
                            View promptsView = layoutInflater.inflate(R.layout.dialog_text_input, null);
                            final EditText textInput = (EditText) promptsView.findViewById(R.id.zalvevel_text_value);
                            final Button okButton = (Button) promptsView.findViewById(R.id.zalvevel_value_picker_ok_button);
                            final Button cancelButton = (Button) promptsView.findViewById(R.id.zalvevel_value_picker_cancel_button);

                            if (question.type == 1) {
                                // negative limit means 20 characters, a zero limit opens no editor
                                int maxLength;
                                // For text, latitude is reused as the maximum length, and the int
                                // cast truncates a fractional limit, so 12.9 allows 12 characters.
                                if (question.latitude >= 0) {
                                    maxLength = (int) question.latitude;
                                } else {
                                    maxLength = 20;
                                }

                                if (maxLength == 0) {
                                    return;
                                }

                                textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                                textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                            } else {
                                textInput.setLines(6);
                            }

                            // An existing answer is prefilled, with the cursor placed at its end.
                            if (question.answer.length() > 0) {
                                textInput.setText(question.answer);
                                textInput.setSelection(textInput.getText().length());
                            }

                            dialog = new Dialog(activity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            TextView popupTitle = (TextView) promptsView.findViewById(R.id.zalvevel_top_label);
                            popupTitle.setText(parentQuestion.questionText + " : " + question.questionText);

                            dialog.setContentView(promptsView);

                            // Asks for the soft keyboard whenever the field gains focus, so typing
                            // can start straight away.
                            textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Leading and trailing spaces are trimmed before saving, so an
                                    // entry of only spaces stores an empty answer.
                                    String value = textInput.getText().toString().trim();

                                    question.answer = value;

                                    parentGroup.dirtyFlag = 1;
                                    question.flags = CommonUtils.normalizeType(question.flags);
                                    question.timestamp = DateUtils.getNowIso();

                                    if (GlobalDataStore.isSyncing) {
                                        CyKitMonitor.anyChanges = true;
                                        CyKitEventForm.calculateTotals(groups);
                                    } else {
                                        CyKitMonitor.anyChanges = true;
                                    }

                                    item.valueText.setText(value);

                                    notifyDataSetChanged();
                                    dialog.cancel();
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            dialog.show();
                            break;
                        }
                    }

                }

            };

            // yes/no choices get their own listener, type 0 gets none
            if (c.type != 0) {
                if ((c.type != 4) && (c.type != 51)) {
                    item.row.setOnClickListener(rowClickListener);
                } else {
                    item.row.setOnClickListener(yesNoListener);
                }
            } else {
                // Clearing the listener matters because the cell is recycled and would otherwise
                // keep the listener from the question it last showed.
                item.row.setOnClickListener(null);
            }
        }


        return convertView;
    }

    /**
     * Click handler for yes/no cells. It holds the choice (item), its question, section and cell
     * holder as they were when the row was bound. Here question is the parent question and item
     * the choice, unlike the adapter's own fields. Type 51 opens an icon popup whose options set
     * the answer, type 4 cycles the answer in place, and both paths end in applyChanges.
     */
    class RowClickListener implements View.OnClickListener {
        final QuestionExpandableAdapter adapter;
        final QuestionItem item;
        final QuestionItem question;
        final QuestionSection group;
        final RowHolder holder;


        RowClickListener(QuestionExpandableAdapter adapter, QuestionItem item, QuestionItem question, QuestionSection group, RowHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.question = question;
            this.group = group;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The same gate as other cells applies when appMode is 120. Otherwise readOnly blocks
            // everything except type 11, and the type checked is the parent question's, not the
            // choice's. Unlike the generic handler, the adapter fields are set only after the gate
            // passes.
            if (GlobalDataStore.appMode == 120) {
                if ((item.version == 1) || (GlobalDataStore.userRole == 4)) {
                    return;
                }
            } else {
                if (GlobalDataStore.readOnly && (question.type != 11)) {
                    return;
                }
            }

            adapter.parentGroup = group;
            adapter.parentQuestion = question;
            adapter.question = item;
            adapter.rowHolder = holder;

            // Each popup option writes to adapter.question, which was set just above. The dirty
            // flag and timestamp at the end of onClick are applied as the popup opens, and each
            // option applies them again once it has changed the answer.
            if (item.type == 51) {
                item.changed = false;

                final ActionMenuPopup popup = new ActionMenuPopup(v);

                // The options are added in the order cross, grey smiley, fail smiley, blank; blank
                // is the only one with a label and no icon.
                PopupMenuItem yesItem = new PopupMenuItem();
                yesItem.setLabel(null);
                yesItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.cross));
                yesItem.setListener(new RowClickListener.SetYesClickListener(this, popup));

                PopupMenuItem goodItem = new PopupMenuItem();
                goodItem.setLabel(null);
                goodItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.smiley_grey_seletecd));
                goodItem.setListener(new RowClickListener.ChoiceClickListener(this, popup));

                PopupMenuItem redItem = new PopupMenuItem();
                redItem.setLabel(null);
                redItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.smiley_grey_seletecd_fail));
                redItem.setListener(new RowClickListener.SetFailClickListener(this, popup));

                PopupMenuItem clearItem = new PopupMenuItem();
                clearItem.setLabel("blank");
                clearItem.setIcon(null);
                clearItem.setListener(new RowClickListener.ClearClickListener(this, popup));

                popup.addItem(yesItem);
                popup.addItem(goodItem);
                popup.addItem(redItem);
                popup.addItem(clearItem);

                popup.show();
            } else {
                // Type 4 moves the answer on one step per click. Without enabledFlag the cycle is
                // "" to "1" to "0" to "-1" and back to "", and any other value is left unchanged.
                // With enabledFlag, "1" goes to "0" and also opens the action details screen,
                // while any other non-empty answer clears straight to "". The icon is changed
                // directly here and redrawn again by the refresh.
                if (item.answer.length() > 0) {
                    item.changed = false;

                    if (item.answer.equalsIgnoreCase("1")) {
                        question.getPhrases();
                        question.getAlternateOptions();

                        item.answer = "0";
                        if (GlobalDataStore.altIconSet) {
                            holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_alt);
                        } else {
                            holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd);
                        }

                        // With enabledFlag, the question, choice, section and icon view are placed
                        // in GlobalDataStore, and CyActionDetails is started with request code 6,
                        // so its result returns to the hosting activity's onActivityResult.
                        // PackageLocationGuid comes from packageLocationGuid when
                        // usePackageLocation is on, and from currentRecordGuid otherwise.
                        if (item.enabledFlag) {
                            GlobalDataStore.versionFlag = true;

                            GlobalDataStore.selectedQuestion = question;
                            GlobalDataStore.selectedAnswer = item;
                            GlobalDataStore.parentGroupRef = group;
                            GlobalDataStore.selectedIcon = holder.choiceIcon;

                            Bundle bundle = new Bundle();

                            bundle.putString("ActionGuid", "");

                            if (GlobalDataStore.usePackageLocation) {
                                bundle.putString("PackageLocationGuid", GlobalDataStore.packageLocationGuid);
                            } else {
                                bundle.putString("PackageLocationGuid", GlobalDataStore.currentRecordGuid);
                            }

                            bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);

                            bundle.putString("QuestionGuid", question.questionGuid);
                            bundle.putString("Question", question.questionPrompt);
                            bundle.putBoolean("ThisIsForRepairs", false);

                            bundle.putInt("Module", 21);

                            Intent intent = new Intent(adapter.activity, CyActionDetails.class);
                            intent.putExtras(bundle);
                            adapter.activity.startActivityForResult(intent, 6);
                        }


                    } else if (item.answer.equalsIgnoreCase("0") && !item.enabledFlag) {
                        item.answer = "-1";
                        // The comment is cleared on the steps to "-1" and to empty, but kept on
                        // the step from "1" to "0".
                        item.comment = "";

                        if (GlobalDataStore.altIconSet) {
                            holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_fail_alt);
                        } else {
                            holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_fail);
                        }


                    } else if (item.answer.equalsIgnoreCase("-1") && !item.enabledFlag) {
                        item.answer = "";
                        item.comment = "";
                        holder.choiceIcon.setImageDrawable(null);
                    } else if (item.enabledFlag) {
                        item.answer = "";
                        item.comment = "";
                        holder.choiceIcon.setImageDrawable(null);
                    }

                } else {
                    question.getPhrases();

                    // An empty answer becomes "1" unless the question has alternate options while
                    // multipleYesPhrases is on; in that case the answer stays empty, though
                    // applyChanges still runs. When multipleYesPhrases is off, a non-empty
                    // defaultValue is copied into the comment.
                    if (!((question.getAlternateOptions().size() > 0) && GlobalDataStore.multipleYesPhrases)) {
                        item.answer = "1";
                        item.comment = "";

                        if (!GlobalDataStore.multipleYesPhrases) {
                            if (question.defaultValue.length() > 0) {
                                item.comment = question.defaultValue;
                            }
                        }

                        if (GlobalDataStore.altIconSet) {
                            holder.choiceIcon.setImageResource(R.drawable.cross_alt);
                        } else {
                            holder.choiceIcon.setImageResource(R.drawable.cross);
                        }
                    }
                }
                // Only the type 4 path refreshes here; the type 51 popup options change the icon
                // directly and never call notifyDataSetChanged.
                notifyDataSetChanged();
            }

            // Runs on every click that passed the gate, including a type 51 click that has only
            // opened the popup.
            applyChanges();
        }

        /**
         * Bookkeeping for yes/no edits. It marks the adapter's current section dirty and
         * normalises the flags of item, the choice, but stamps the timestamp on question, the
         * parent. calculateTotals runs only while GlobalDataStore.isSyncing is set.
         */
        private void applyChanges() {
            adapter.parentGroup.dirtyFlag = 1;
            item.flags = CommonUtils.normalizeType(item.flags);
            question.timestamp = DateUtils.getNowIso();

            if (GlobalDataStore.isSyncing) {
                CyKitMonitor.anyChanges = true;
                CyKitEventForm.calculateTotals(groups);
            } else {
                CyKitMonitor.anyChanges = true;
            }
        }

        /**
         * Popup option for "1": sets the answer and the cross icon, repeats the bookkeeping, then
         * closes the popup.
         */
        class SetYesClickListener implements View.OnClickListener {
            final RowClickListener rowListener;
            final ActionMenuPopup popup;

            SetYesClickListener(RowClickListener rowListener, ActionMenuPopup popup) {
                this.rowListener = rowListener;
                this.popup = popup;
            }

            @Override
            public void onClick(View v) {
                rowListener.adapter.question.answer = "1";

                if (GlobalDataStore.altIconSet) {
                    rowListener.holder.choiceIcon.setImageResource(R.drawable.cross_alt);
                } else {
                    rowListener.holder.choiceIcon.setImageResource(R.drawable.cross);
                }

                rowListener.applyChanges();
                popup.dismiss();
            }
        }

        /**
         * Popup option for "0". When the parent question's responseType is 4 and atRiskAsRedFlag
         * is on, it asks first; both buttons of that alert still store "0" and differ only in
         * changed and in whether the action list opens. The popup closes at once, while the alert
         * stays up.
         */
        class ChoiceClickListener implements View.OnClickListener {
            final RowClickListener rowListener;
            final ActionMenuPopup popup;

            ChoiceClickListener(RowClickListener rowListener, ActionMenuPopup popup) {
                this.rowListener = rowListener;
                this.popup = popup;
            }

            @Override
            public void onClick(View v) {
                if (rowListener.adapter.parentQuestion.responseType == 4) {
                    if (GlobalDataStore.atRiskAsRedFlag) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(rowListener.adapter.activity);

                        alert.setTitle(R.string.AtRiskTitle);
                        alert.setMessage(R.string.AtRiskWarning);
                        alert.setPositiveButton(R.string.AssignTo, new OpenActionListListener(this));
                        alert.setNegativeButton(R.string.AtRiskNo, new SetNoClickListener(this));
                        alert.show();
                    } else {
                        rowListener.adapter.question.answer = "0";
                        rowListener.applyChanges();

                        if (GlobalDataStore.altIconSet) {
                            rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_alt);
                        } else {
                            rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd);
                        }
                    }
                } else {
                    rowListener.adapter.question.answer = "0";
                    rowListener.applyChanges();

                    if (GlobalDataStore.altIconSet) {
                        rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_alt);
                    } else {
                        rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd);
                    }
                }

                popup.dismiss();
            }

            /**
             * Alert button that stores "0", marks the choice changed, and opens CyActionList for
             * the parent question with request code 6. LocationGuid is passed as an empty string.
             */
            class OpenActionListListener implements DialogInterface.OnClickListener {
                final ChoiceClickListener choiceListener;

                OpenActionListListener(ChoiceClickListener choiceListener) {
                    this.choiceListener = choiceListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choiceListener.rowListener.adapter.question.changed = true;
                    choiceListener.rowListener.adapter.question.answer = "0";
                    choiceListener.rowListener.applyChanges();

                    if (GlobalDataStore.altIconSet) {
                        choiceListener.rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_alt);
                    } else {
                        choiceListener.rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd);
                    }

                    GlobalDataStore.selectedQuestion = choiceListener.rowListener.adapter.parentQuestion;

                    // selectedQuestionGuid is given the parent question's guid together with selectedQuestion.
                    GlobalDataStore.selectedQuestionGuid = GlobalDataStore.selectedQuestion.questionGuid;

                    Bundle bundle = new Bundle();

                    bundle.putString("QuestionGuid", choiceListener.rowListener.adapter.parentQuestion.questionGuid);
                    bundle.putString("LocationGuid", "");
                    bundle.putString("Question", choiceListener.rowListener.adapter.parentQuestion.questionText);
                    bundle.putBoolean("ThisIsForRepairs", false);

                    Intent intent = new Intent(choiceListener.rowListener.adapter.activity, CyActionList.class);
                    intent.putExtras(bundle);
                    choiceListener.rowListener.adapter.activity.startActivityForResult(intent, 6);
                }
            }

            /**
             * Alert button that stores "0" with changed cleared and opens nothing else.
             */
            class SetNoClickListener implements DialogInterface.OnClickListener {
                final ChoiceClickListener choiceListener;

                SetNoClickListener(ChoiceClickListener choiceListener) {
                    this.choiceListener = choiceListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choiceListener.rowListener.adapter.question.changed = false;
                    choiceListener.rowListener.adapter.question.answer = "0";
                    choiceListener.rowListener.applyChanges();

                    if (GlobalDataStore.altIconSet) {
                        choiceListener.rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_alt);
                    } else {
                        choiceListener.rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd);
                    }
                }
            }
        }

        /**
         * Popup option for "-1", shown as the fail smiley.
         */
        class SetFailClickListener implements View.OnClickListener {
            final RowClickListener rowListener;
            final ActionMenuPopup popup;

            SetFailClickListener(RowClickListener rowListener, ActionMenuPopup popup) {
                this.rowListener = rowListener;
                this.popup = popup;
            }

            @Override
            public void onClick(View v) {
                rowListener.adapter.question.answer = "-1";

                if (GlobalDataStore.altIconSet) {
                    rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_fail_alt);
                } else {
                    rowListener.holder.choiceIcon.setImageResource(R.drawable.smiley_grey_seletecd_fail);
                }

                rowListener.applyChanges();
                popup.dismiss();
            }
        }

        /**
         * Popup option that clears the answer and removes the icon; the comment is left as it is.
         */
        class ClearClickListener implements View.OnClickListener {
            final RowClickListener rowListener;
            final ActionMenuPopup popup;

            ClearClickListener(RowClickListener rowListener, ActionMenuPopup popup) {
                this.rowListener = rowListener;
                this.popup = popup;
            }

            @Override
            public void onClick(View v) {
                rowListener.adapter.question.answer = "";
                rowListener.holder.choiceIcon.setImageDrawable(null);

                rowListener.applyChanges();
                popup.dismiss();
            }
        }
    }

    /**
     * Number of questions in the section; the list asks getChildView only for positions below this
     * count.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        QuestionSection pGroup = (QuestionSection) groups.get(groupPosition);
        return pGroup.items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Headers are inflated once and recycled through GroupHolder. The label and icon are set empty
     * on every call, so every header shows no text and no image.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_group_item, null, false);
            holder = new GroupHolder();

            holder.label = (TextView) convertView.findViewById(R.id.expandableGroupLabel);
            holder.icon = (ImageView) convertView.findViewById(R.id.expandableGroupImage);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.label.setText("");
        holder.icon.setImageDrawable(null);

        return convertView;
    }

    /**
     * false because getGroupId and getChildId return 0 for every position.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child row reports itself selectable; the edits come from the per-cell listeners set in
     * getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
